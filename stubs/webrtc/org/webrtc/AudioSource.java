// Stand-in for WebRTC's AudioSource (see MediaStreamTrack).
package org.webrtc;

public class AudioSource extends MediaSource {
}
