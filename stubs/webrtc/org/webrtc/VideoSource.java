// Stand-in for WebRTC's VideoSource (see MediaStreamTrack): no frames come from the stand-in camera.
package org.webrtc;

public class VideoSource extends MediaSource {
    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            @Override
            public void onCapturerStarted(boolean success) {
            }

            @Override
            public void onCapturerStopped() {
            }

            @Override
            public void onFrameCaptured(VideoFrame frame) {
            }
        };
    }
}
