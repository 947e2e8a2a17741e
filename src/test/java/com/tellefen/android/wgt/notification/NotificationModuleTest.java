/*
 * Posts notification 5 through NotificationModule and reads it back from Robolectric's
 * notification manager. It checks the title and text in the extras and that the content intent's
 * saved intent targets Activity. deleteNotification works both before anything is posted and
 * after, when it removes the notification.
 */
package com.tellefen.android.wgt.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import com.tellefen.android.wgt.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** createNotification / deleteNotification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationModuleTest {

    @Test
    public void postsANotificationThatOpensTheMainClassAndDeletesIt() {
        NotificationModule module = new ReactHost().module(NotificationModule.class);
        ShadowNotificationManager manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));

        // a new process where JS deletes first
        ReflectionHelpers.setStaticField(NotificationModule.class, "notificationManager", null);
        module.deleteNotification(5);
        module.createNotification(5, "巡查任务", "有新的任务");
        Notification notification = manager.getNotification(5);
        assertEquals("巡查任务", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("有新的任务", notification.extras.getString(Notification.EXTRA_TEXT));
        // The content intent's saved intent names Activity as its component.
        assertEquals(Activity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        module.deleteNotification(5);
        // After the delete, id 5 is no longer posted.
        assertNull(manager.getNotification(5));
    }
}
