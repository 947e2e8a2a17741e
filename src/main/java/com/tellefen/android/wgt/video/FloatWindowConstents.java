/*
 * Static slot that passes the remote video renderer to the floating window.
 */
package com.tellefen.android.wgt.video;

import org.webrtc.SurfaceViewRenderer;

public class FloatWindowConstents {

    public static SurfaceViewRenderer mRemoteSurfaceView;//远端视频View
}
