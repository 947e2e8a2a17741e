/*
 * Signs in as user 9 and checks the paths SignInModule resolves and how it reads the track file JS
 * writes. The record directory ends in a folder named from the user id and today's date.
 * getSignRecord turns seven lines into four points, and dingPosRecord reports the line count with
 * its points. updatePosRecord(2) marks the first two lines with a trailing #, after which
 * dingPosRecord leaves them out.
 */
package com.tellefen.android.wgt.signIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.tellefen.android.wgt.ReactHost;
import com.tellefen.android.wgt.backend.BackendServer;
import com.tellefen.android.wgt.base.DateUtils;
import com.tellefen.android.wgt.base.FileUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;

/** The sign-in record paths and the track file that JS writes. */
@RunWith(RobolectricTestRunner.class)
public class SignInModuleTest {

    @Test
    public void pathsAndTrackRecords() throws Exception {
        BackendServer backend = new BackendServer().start();
        backend.addUser(9, "Zhao", null, "t9");
        ReactHost host = new ReactHost().start(null, backend, 9, "t9");
        SignInModule module = host.module(SignInModule.class);

        // The folder name is the user id, an underscore and today's yyyy-MM-dd date, for example
        // 9_ followed by the date.
        String directory = (String) resolved(module::getSignInRecordFileDirectory);
        assertTrue(directory.endsWith("/com.tellefen.android.wgt.base/9_" + DateUtils.getString(new Date(), "yyyy-MM-dd") + "/"));
        assertEquals(directory + "signInLog.txt", resolved(module::getSignInLineFile));
        assertEquals(directory + "signIn.txt", resolved(module::getSignInFile));

        // time,lon,lat,speed,bearing,accuracy as JS writes them
        FileUtils.setFileData(directory + "signInLog.txt", List.of(
                "1,120.0000,30.0000,0,0,5",
                "2,120.0010,30.0000,0,0,5",
                "3,120.0020,30.0000,0,0,50",
                "4,120.0010,30.0100,0,0,5",
                "short,line",
                "6,120.0020,30.0150,0,0,5",
                "7,120.0030,30.0200,0,0,5"));
        // Four of the seven lines give points; the line with accuracy 50 and the two-field line
        // are among those left out.
        assertEquals(List.of("120.0,30.0", "120.001,30.0", "120.001,30.01", "120.003,30.02"),
                points((JavaOnlyArray) resolved(module::getSignRecord)));

        JavaOnlyMap ding = (JavaOnlyMap) resolved(module::dingPosRecord);
        // line is 7: every line in the file is counted, including those that give no point.
        assertEquals(7, ding.getInt("line"));
        assertEquals(4, ding.getArray("points").size());

        Promise update = mock(Promise.class);
        module.updatePosRecord(2, update);
        verify(update).resolve(JavaOnlyMap.of("status", true));
        List<String> lines = FileUtils.getFileLine(directory + "signInLog.txt");
        assertEquals(List.of("1,120.0000,30.0000,0,0,5#", "2,120.0010,30.0000,0,0,5#", "3,120.0020,30.0000,0,0,50"), lines.subList(0, 3));

        ding = (JavaOnlyMap) resolved(module::dingPosRecord);
        assertEquals(7, ding.getInt("line"));
        assertEquals(List.of("120.001,30.01", "120.003,30.02"), points(ding.getArray("points")));
        backend.shutdown();
    }

    /**
     * Formats each point as lon,lat through Double's toString, so 120.0010 reads 120.001 and
     * 30.0000 reads 30.0.
     */
    private static List<String> points(Object array) {
        List<String> points = new ArrayList<>();
        JavaOnlyArray list = (JavaOnlyArray) array;
        for (int i = 0; i < list.size(); i++) {
            points.add(list.getMap(i).getDouble("lon") + "," + list.getMap(i).getDouble("lat"));
        }
        return points;
    }

    /**
     * Runs a promise-taking call with a mock promise and returns the value it resolved; verify
     * fails unless resolve was called exactly once.
     */
    private static Object resolved(java.util.function.Consumer<Promise> call) {
        Promise promise = mock(Promise.class);
        call.accept(promise);
        ArgumentCaptor<Object> value = ArgumentCaptor.forClass(Object.class);
        verify(promise).resolve(value.capture());
        return value.getValue();
    }
}
