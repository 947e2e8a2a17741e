// Stand-in for WebRTC's MediaSource (see MediaStreamTrack).
package org.webrtc;

public class MediaSource {
    public void dispose() {
    }
}
