package com.tellefen.android.wgt;

import static org.mockito.Mockito.mock;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** No media player runs here, so getRingtone gives a recording ringtone; the last one is kept. */
@Implements(RingtoneManager.class)
public class ShadowRingtoneManager {
    public static Ringtone last;

    @Implementation
    protected static Ringtone getRingtone(Context context, Uri ringtoneUri) {
        last = mock(Ringtone.class);
        return last;
    }
}
