/*
 * Builds the local WebRTC side of a call: one shared EGL context, a peer connection factory, an
 * audio track, and for video a camera capturer, video track and two renderers, plus a STUN and a
 * TURN server from VideoConfiguration. init or initAudio must run before createPeerConnection,
 * which reads the factory, tracks and server list they fill. initAudio leaves the video track
 * null, and createPeerConnection adds that track only when callType is empty. dispose releases the
 * capturer, texture helper, factory and EGL context.
 */
package com.tellefen.android.wgt.video;

import android.content.Context;

import java.util.LinkedList;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class RtcInit {
    private Context mContext;
    private PeerConnectionFactory mPeerConnectionFactory;
    private EglBase mRootEglBase;
    private CameraVideoCapturer mVideoCapturer;
    private VideoTrack mVideoTrack;
    private AudioTrack mAudioTrack;
    private SurfaceTextureHelper mSurfaceTextureHelper;

    /**
     * Filled by init and initAudio; each call appends two more servers, so calling either twice on
     * one instance lists each server twice.
     */
    private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
    /**
     * An empty string makes createPeerConnection add the video track; any other value leaves it
     * out.
     */
    private String callType = "";

    /**
     * Set true by createCameraCapturer when it tries a front camera; the setter lets callers
     * change it.
     */
    private boolean isCurrentCameraFront;

    public void setCurrentCameraFront(boolean currentCameraFront) {
        isCurrentCameraFront = currentCameraFront;
    }

    public boolean isCurrentCameraFront() {
        return isCurrentCameraFront;
    }

    /**
     * callType is stored as given, and only createPeerConnection reads it.
     */
    public RtcInit(Context mContext, String callType) {
        this.mContext = mContext;
        this.callType = callType;
    }

    public EglBase getEglBase() {
        return mRootEglBase;
    }

    public CameraVideoCapturer getVideoCapturer() {
        return mVideoCapturer;
    }

    public VideoTrack getVideoTrack() {
        return mVideoTrack;
    }

    public AudioTrack getAudioTrack() {
        return mAudioTrack;
    }

    public void init(SurfaceViewRenderer localView, SurfaceViewRenderer remoteView) {
        // Created first because createPeerConnectionFactory builds its codec factories on this
        // context, and both renderers below share it too.
        mRootEglBase = EglBase.create();
        mPeerConnectionFactory = createPeerConnectionFactory();

        //视频Track
        mVideoCapturer = createVideoCapturer();
        mSurfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", mRootEglBase.getEglBaseContext());
        // false marks the source as a camera source, not a screencast.
        VideoSource videoSource = mPeerConnectionFactory.createVideoSource(false);
        // Frames go through the helper's texture thread into videoSource. Capture itself is not
        // started here. A device with no usable camera has no capturer, and the track stays empty.
        if (mVideoCapturer != null) mVideoCapturer.initialize(mSurfaceTextureHelper, mContext, videoSource.getCapturerObserver());
        mVideoTrack = mPeerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        mVideoTrack.setEnabled(true);

        //音频Track
        AudioSource audioSource = mPeerConnectionFactory.createAudioSource(new MediaConstraints());
        mAudioTrack = mPeerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        mAudioTrack.setEnabled(true);
        mAudioTrack.setVolume(50);

        //视频显示
        localView.init(mRootEglBase.getEglBaseContext(), null);
        localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        localView.setEnableHardwareScaler(false);
        // Places the local surface above other media surfaces, so it stays visible when laid over
        // the remote view, which does not set this.
        localView.setZOrderMediaOverlay(true);

        remoteView.init(mRootEglBase.getEglBaseContext(), null);
        remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        // As with the local view, the remote renderer crops to fill its view and leaves the
        // surface's hardware scaler off.
        remoteView.setEnableHardwareScaler(false);

        //iceServer
        PeerConnection.IceServer.Builder stunBuilder = PeerConnection.IceServer.builder(VideoConfiguration.getInstance().getStun());
        stunBuilder.setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE);
        PeerConnection.IceServer stunServer = stunBuilder.createIceServer();
        iceServers.add(stunServer);

        PeerConnection.IceServer.Builder turnBuilder = PeerConnection.IceServer.builder(VideoConfiguration.getInstance().getTurnUrl());
        turnBuilder.setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE);
        turnBuilder.setUsername(VideoConfiguration.getInstance().getTurnUserName());
        turnBuilder.setPassword(VideoConfiguration.getInstance().getTurnPassword());
        PeerConnection.IceServer turnServer = turnBuilder.createIceServer();
        iceServers.add(turnServer);
    }

    //仅创建音频Track
    public void initAudio() {
        // Same setup as init minus the camera, video track and renderers; the EGL context is still
        // needed for the factory's codec factories.
        mRootEglBase = EglBase.create();
        mPeerConnectionFactory = createPeerConnectionFactory();
        //音频Track
        AudioSource audioSource = mPeerConnectionFactory.createAudioSource(new MediaConstraints());
        mAudioTrack = mPeerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        mAudioTrack.setEnabled(true);
        mAudioTrack.setVolume(50);

        //iceServer
        PeerConnection.IceServer.Builder stunBuilder = PeerConnection.IceServer.builder(VideoConfiguration.getInstance().getStun());
        stunBuilder.setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE);
        PeerConnection.IceServer stunServer = stunBuilder.createIceServer();
        iceServers.add(stunServer);

        PeerConnection.IceServer.Builder turnBuilder = PeerConnection.IceServer.builder(VideoConfiguration.getInstance().getTurnUrl());
        turnBuilder.setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE);
        turnBuilder.setUsername(VideoConfiguration.getInstance().getTurnUserName());
        turnBuilder.setPassword(VideoConfiguration.getInstance().getTurnPassword());
        PeerConnection.IceServer turnServer = turnBuilder.createIceServer();
        iceServers.add(turnServer);
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
        final VideoEncoderFactory encoderFactory;
        final VideoDecoderFactory decoderFactory;

        // Intel VP8 encoding is off and H.264 high profile is on; both factories work on the root
        // EGL context, so mRootEglBase must be set before this runs.
        encoderFactory = new DefaultVideoEncoderFactory(
                mRootEglBase.getEglBaseContext(),  /* enableIntelVp8Encoder */false,  /* enableH264HighProfile */true);
        decoderFactory = new DefaultVideoDecoderFactory(mRootEglBase.getEglBaseContext());
        // The internal tracer enabled here is stopped and shut down again in dispose.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(mContext)
                .setEnableInternalTracer(true)
                .createInitializationOptions());
        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory);
        builder.setOptions(null);
        return builder.createPeerConnectionFactory();
    }

    private CameraVideoCapturer createVideoCapturer() {
        if (Camera2Enumerator.isSupported(mContext)) {
            return createCameraCapturer(new Camera2Enumerator(mContext));
        } else {
            // Camera1 is the fallback when Camera2 is unsupported; true asks it to capture to
            // textures.
            return createCameraCapturer(new Camera1Enumerator(true));
        }
    }

    private CameraVideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();
        // First, try to find front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                isCurrentCameraFront = true;
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Null when no camera yields a capturer; init then leaves the video source without a
        // capturer feeding it.
        return null;
    }

    /**
     * 释放资源
     */
    public void dispose() {
        // Released in reverse of creation: the capturer, then the texture helper it was bound to,
        // then the factory, and the EGL context last.
        if (mVideoCapturer != null) {
            mVideoCapturer.dispose();
        }
        if (mSurfaceTextureHelper != null) {
            mSurfaceTextureHelper.dispose();
        }
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
        if (mPeerConnectionFactory != null) {
            mPeerConnectionFactory.dispose();
        }
        if (mRootEglBase != null) {
            mRootEglBase.release();
        }
    }

    /**
     * 创建连接管理器
     *
     * @param observer
     * @return
     */
    public PeerConnection createPeerConnection(PeerConnection.Observer observer) {
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // When the factory returns null, no tracks are added and the caller gets null.
        PeerConnection connection = mPeerConnectionFactory.createPeerConnection(rtcConfig, observer);
        if (connection == null) {
            return null;
        }
        // Audio is added to every connection.
        connection.addTrack(mAudioTrack);
        if (callType.equals("")) {
            connection.addTrack(mVideoTrack);
        }
        return connection;
    }


    /**
     * Ids given to every video and audio track this class creates.
     */
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
}
