// Stand-in for WebRTC's Camera2Capturer (see Camera2Enumerator): starts and stops, switches between
// the front and the back camera; it captures no frames.
package org.webrtc;

import android.content.Context;

public class Camera2Capturer implements CameraVideoCapturer {
    private String cameraName;
    private CapturerObserver observer;

    public Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
        this.cameraName = cameraName;
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        observer.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        observer.onCapturerStopped();
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /** Goes to the other camera; the handler hears whether it is the front one. */
    @Override
    public void switchCamera(CameraSwitchHandler handler) {
        switchCamera(handler, cameraName.equals("0") ? "1" : "0");
    }

    @Override
    public void switchCamera(CameraSwitchHandler handler, String cameraName) {
        this.cameraName = cameraName;
        if (handler != null) handler.onCameraSwitchDone(cameraName.equals("0"));
    }
}
