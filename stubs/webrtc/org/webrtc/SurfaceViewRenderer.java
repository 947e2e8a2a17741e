// Stand-in for WebRTC's SurfaceViewRenderer (see MediaStreamTrack): no GL renderer runs on this
// JVM. A frame listener gets one plain bitmap of the view's size.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    }

    public void release() {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setMirror(boolean mirror) {
    }

    public void pauseVideo() {
    }

    public void clearImage() {
    }

    public void disableFpsReduction() {
    }

    /**
     * Unlike WebRTC, which waits for a rendered frame, this fires at once on a new thread; a 0×0
     * view still yields a 1×1 bitmap.
     */
    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (getWidth() * scale)), Math.max(1, (int) (getHeight() * scale)), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        new Thread(() -> listener.onFrame(bitmap), "EglRenderer").start();
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }
}
