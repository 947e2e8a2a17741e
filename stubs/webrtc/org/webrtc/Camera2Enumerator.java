// Stand-in for WebRTC's Camera2Enumerator (see MediaStreamTrack): a front camera "0" and a back
// camera "1"; there are no cameras on this JVM.
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(Context context) {
    }

    /**
     * Always true here; WebRTC's version checks the device's Camera2 hardware support level and
     * can answer false.
     */
    public static boolean isSupported(Context context) {
        return true;
    }

    @Override
    public String[] getDeviceNames() {
        return new String[]{"0", "1"};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName.equals("0");
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return deviceName.equals("1");
    }

    @Override
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        return new ArrayList<>();
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera2Capturer(null, deviceName, eventsHandler);
    }
}
