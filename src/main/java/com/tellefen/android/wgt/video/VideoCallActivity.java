/*
 * Runs one side of a one-to-one WebRTC video call screen: it rings, reacts to signaling commands
 * from the shared KeepAliveWebSocket, exchanges an SDP offer and answer plus ICE candidates with
 * the peer, and renders the local and remote video. onCreate reads the intent extras (activityType
 * "call" or "receive", callUserId, userName), starts the ringtone and the unanswered-call timer,
 * registers the socket handler and sets up RtcInit with the two renderers. On the calling side a
 * GetAcceptCall command creates the PeerConnection and doStartCall sends an offer; on the
 * receiving side a GetSDP command sets the remote offer and doAnswerCall sends the answer. Both
 * paths then start background threads that poll connection statistics for an on-screen quality
 * line and a talking indicator. onDestroy tears everything down and, depending on chatStatus,
 * tells the peer that the call was rejected or stopped.
 */
package com.tellefen.android.wgt.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONException;
import com.tellefen.android.wgt.base.AudioOutputUtil;
import com.tellefen.android.wgt.base.HeadSetManager;
import com.tellefen.android.wgt.base.ImageUtil;
import com.tellefen.android.wgt.base.R;
import com.tellefen.android.wgt.websocket.ISocketCommand;
import com.tellefen.android.wgt.websocket.JsonUtils;
import com.tellefen.android.wgt.websocket.KeepAliveWebSocket;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglRenderer;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * Holds view references, call state and statistics counters that are shared by the main thread,
 * the socket handler, the WebRTC observer callbacks and the monitor threads.
 */
public class VideoCallActivity extends AppCompatActivity {

    private TextView callStateTextView;//屏幕最上方的通话时长
    private TextView nickNameTextView;//呼叫对方的昵称
    private Button mHandUpBtn;//挂断按钮
    private Button mAnswerBtn;//接听按钮
    private Button mSwitchCameraBtn;//切换摄像头按钮
    private ImageView muteImageView;//静音按钮
    private ImageView iv_voice_video;//切换语音通话按钮
    private TextView monitorTextView;//视频通话时的网络质量监测
    private ImageView handFreeImageView;//切换扬声器按钮
    private LinearLayout comingCallLayout;//正在呼入布局
    private TextView networkStatusView;// 页面中心提示语
    private ImageView mIcon_mute;//静音标志
    private ImageView mIcon_talking;//通话中标志

    /**
     * Both tracks feed these proxies rather than the renderers directly, so swapping views only
     * changes each proxy's target and never adds or removes sinks on a track.
     */
    ProxyVideoSink localProxyVideoSink = new ProxyVideoSink();
    ProxyVideoSink remoteProxyVideoSink = new ProxyVideoSink();
    private SurfaceViewRenderer mLocalSurfaceView;
    private SurfaceViewRenderer mRemoteSurfaceView;
    /**
     * Created lazily by whichever of GetAcceptCall, GetSDP or GetCandidate arrives first; the
     * stats threads read it on every pass and stop once onDestroy sets it back to null.
     */
    private PeerConnection mPeerConnection;
    /**
     * isMuteState tracks the mute button; isHandOnState is true while audio goes to the handset or
     * a headset and false while it goes to the speakerphone.
     */
    boolean isMuteState = false;
    boolean isHandOnState = false;
    private VideoTrack remoteVideoTrack;
    private TextView mLogcatView;
    private TextView tv_voice_video;
    AudioManager audioManager;
    private static final String TAG = "CallActivity";
    ISocketCommand chatSocketMessageHandle;
    private VideoChatStatus chatStatus;
    /**
     * Replaced in onCreate by the intent extra; "call" marks the side that places the call and
     * "receive" the side being called, and later branches compare against exactly these two
     * strings.
     */
    private String activityType = "call";//呼出，即主动call，receive，呼入，由远端发起call。
    /**
     * Volatile because the two stats threads poll it in their loop conditions while stopMonitor
     * clears it from the main thread.
     */
    private volatile boolean monitor = true;
    /**
     * Loop flag of the callMonitor thread; cleared when the call is answered on either side, when
     * the 60 second limit is reached, or in onDestroy.
     */
    private boolean timeoutloop = true;
    RtcInit rtcInit;
    /**
     * 0 means the local camera is drawn in mLocalSurfaceView and the remote feed in
     * mRemoteSurfaceView; 1 means the two are swapped. Read by onAddTrack and by the screenshot
     * handler.
     */
    int surfaceState;
    /**
     * Set to null once openSpeakerOn or doStartCall stops it, so a null value also tells the
     * headset listener that ringing has ended.
     */
    Ringtone ringtone;
    int callUserId;
    String userName;
    /**
     * Only created below API 28, where it keeps restarting the ringtone to make it loop.
     */
    Timer timer;
    boolean isVoice = false;

    /**
     * Filled from the receiver "track" entry of each stats report and shown in the monitor line.
     */
    int videoWidth = 0;//通话中，对方视频的宽度
    int VideoHeight = 0;//通话中，对方视频的高度

    /**
     * The counters below hold the newest cumulative values from the stats reports; the "Last"
     * fields keep the previous report's values so loss rates cover only the interval between two
     * reports.
     */
    public int localVideoPacketsLost = 0;
    public int localVideoPacketsSent = 0;
    public float localVideoPacketsLostrate = 0;

    public int localAudioPacketsLost = 0;
    public int localAudioPacketsSent = 0;
    public int localAudioPacketsLostrate = 0;

    public int remoteVideoPacketsLost = 0;
    public int remoteVideoPacketsReceived = 0;
    public float remoteVideoPacketsLostrate = 0;

    public int remoteAudioPacketsLost = 0;
    public int remoteAudioPacketsReceived = 0;
    public int remoteAudioPacketsLostrate = 0;

    public int remoteVideoLastPacketsLost = 0;
    public int remoteVideoLastPacketsReceived = 0;

    public int localVideoLastPacketsLost = 0;
    public int localVideoLastPacketsSent = 0;

    public String connectType = "";

    /**
     * Previous cumulative encoder totals, kept so localVideoTargetBps is computed from the
     * difference between two reports.
     */
    public float totalEncodeTime = 0;
    public int totalEncodedBytesTarget = 0;

    /**
     * Derived as (encoded bytes target delta) / (encode time delta) / 1000, see the outbound-rtp
     * branch of startMonitor.
     */
    public float localVideoTargetBps = 0;

    /**
     * Written by the second stats thread and compared with 0.05 to pick the talking or the mute
     * icon.
     */
    public float audioLevel = 0;

    public List<IceCandidate> candidateList = new ArrayList<IceCandidate>();

    /**
     * Id of the local outbound video stats entry, used to find the matching remote-inbound-rtp
     * entry whose localId points back to it.
     */
    public String localVideoId = "";
    /**
     * Capture format passed to startCapture in onResume: 1280x720 at 30 frames per second.
     */
    private static final int VIDEO_RESOLUTION_WIDTH = 1280;
    private static final int VIDEO_RESOLUTION_HEIGHT = 720;
    private static final int VIDEO_FPS = 30;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static int getSystemUiVisibility() {
        // From KitKat on, IMMERSIVE_STICKY lets a swipe show the system bars only briefly before
        // they hide again; older versions get only the hide and fullscreen flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
    }

    /**
     * Kept in a field so onDestroy can remove the same listener instance it registered.
     */
    HeadSetManager.OnHeadSetListener onHeadSetListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //展现在窗口包括锁屏窗口
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(getSystemUiVisibility());

        setContentView(R.layout.video_call);
        networkStatusView = findViewById(R.id.tv_network_status);

        // An activityType other than "call" or "receive" matches neither branch below and leaves
        // chatStatus null.
        activityType = getIntent().getStringExtra("activityType");

        callUserId = getIntent().getIntExtra("callUserId", 0);
        userName = getIntent().getStringExtra("userName");
        Log.d(TAG, "onCreate: " + callUserId);

        // Caller side: waits for the peer ("waiting for the other side to respond") and after 60
        // seconds the monitor shows that the other side has not answered for a long time.
        if (activityType.equals("call")) {
            chatStatus = VideoChatStatus.waitAccept;
            networkStatusView.setText("等待对方回应……");
            callMonitor("对方长时间未应答");
        }
        // Callee side: the incoming state makes updateButton show the answer and reject layout
        // instead of the hang-up button.
        if (activityType.equals("receive")) {
            chatStatus = VideoChatStatus.incoming;
            callMonitor("长时间未应答");
        }
        // No headset routes audio to the speaker, a wired or Bluetooth headset routes it to the
        // headset; changeToSpeaker runs only when ringtone is null, that is once the ringing has
        // been stopped. The listener touches handFreeImageView and audioManager, which are
        // assigned later in onCreate, before the listener is registered at its end.
        onHeadSetListener = status -> {

            if (status == HeadSetManager.HEADSET_STATUS_NO) {

                if (ringtone == null) {
                    AudioOutputUtil.changeToSpeaker(VideoCallActivity.this);
                }
                isHandOnState = false;
                handFreeImageView.setImageResource(R.drawable.icon_speaker_on);
                audioManager.setSpeakerphoneOn(true);

            } else if (status == HeadSetManager.HEADSET_STATUS_WIRED) {

                //手持状态
                AudioOutputUtil.changeToHeadset(VideoCallActivity.this, true);
                isHandOnState = true;
                handFreeImageView.setImageResource(R.drawable.icon_speaker_normal);
                audioManager.setSpeakerphoneOn(false);

            } else if (status == HeadSetManager.HEADSET_STATUS_BLUETOOTH) {

                //手持状态
                AudioOutputUtil.changeToHeadset(VideoCallActivity.this);
                isHandOnState = true;
                handFreeImageView.setImageResource(R.drawable.icon_speaker_normal);
                audioManager.setSpeakerphoneOn(false);

            }
        };

        // Must be set before the ringtone code below calls setMode and before the headset listener
        // can fire.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        //播放来电铃声
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ringtone1);
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(this.getApplicationContext(), uri);
        // Ringtone.setLooping exists only from API 28; on older versions the timer emulates
        // looping.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringtone.setLooping(true);
            ringtone.play();
        } else {
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (ringtone != null) {
                        if (!ringtone.isPlaying()) {
                            ringtone.play();
                        }
                    }
                }
            };
            // First check after 1000 ms, then every 100 ms; each check replays the ringtone if it
            // has finished, so a gap between plays lasts at most about 100 ms.
            timer.scheduleAtFixedRate(task, 1000L, 100L);
        }

        // Called for every socket command; each block compares commandId with an id looked up by
        // name, and view changes go through runOnUiThread because the handler is not tied to the
        // main thread.
        chatSocketMessageHandle = new ISocketCommand() {
            @Override
            public void handle(int commandId, HashMap<String, Object> data) {

                //接受通话，对方接听
                if (commandId == KeepAliveWebSocket.getInstance().getCommandId("GetAcceptCall")) {
                    chatStatus = VideoChatStatus.acceptCall;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            networkStatusView.setText("正在建立连接……");
                        }
                    });
                    updateButton();
                    if (mPeerConnection == null) {
                        mPeerConnection = rtcInit.createPeerConnection(mPeerConnectionObserver);
                    }
                    doStartCall();
                    timeoutloop = false;
                }
                //接受通话，对方拒绝接听
                if (commandId == KeepAliveWebSocket.getInstance().getCommandId("GetRejectCall")) {
                    chatStatus = VideoChatStatus.rejectCall;
                    updateButton();
                    runOnUiThread(() -> {
                        Toast.makeText(VideoCallActivity.this, "对方拒绝接听", Toast.LENGTH_LONG).show();
                        finish();

                    });
                }
                //对方挂断通话
                if (commandId == KeepAliveWebSocket.getInstance().getCommandId("GetStopVideoChat")) {
                    chatStatus = VideoChatStatus.handup;
                    updateButton();
                    runOnUiThread(() -> {
                        Toast.makeText(VideoCallActivity.this, "对方已挂断", Toast.LENGTH_LONG).show();
                        finish();

                    });
                }
                //接受通话，远程SDP
                if (commandId == KeepAliveWebSocket.getInstance().getCommandId("GetSDP")) {
                    chatStatus = VideoChatStatus.chating;
                    updateButton();
                    logcatOnUI("Receive Remote Call ...");
                    if (mPeerConnection == null) {
                        mPeerConnection = rtcInit.createPeerConnection(mPeerConnectionObserver);
                    }
                    openSpeakerOn();
                    HashMap sdpDescription = JsonUtils.getObject(data.get("sdp").toString(), HashMap.class);
                    Log.d(TAG, "handle: " + (String) sdpDescription.get("sdp"));
                    mPeerConnection.setRemoteDescription(new SimpleSdpObserver(),
                            new SessionDescription(SessionDescription.Type.OFFER, (String) sdpDescription.get("sdp")));
                    doAnswerCall();

                }
                //接受通话，远程Answer
                if (commandId == KeepAliveWebSocket.getInstance().getCommandId("GetAnswerSDP")) {
                    chatStatus = VideoChatStatus.chating;
                    updateButton();
                    logcatOnUI("Receive Remote Answer ...");
                    HashMap sdpDescription = JsonUtils.getObject(data.get("sdp").toString(), HashMap.class);
                    Log.d(TAG, "handle: " + (String) sdpDescription.get("sdp"));
                    mPeerConnection.setRemoteDescription(new SimpleSdpObserver(),
                            new SessionDescription(SessionDescription.Type.ANSWER, (String) sdpDescription.get("sdp")));

                }
                //Candidate Offer
                //Candidate Answer
                if (commandId == KeepAliveWebSocket.getInstance().getCommandId("GetCandidate")) {
                    logcatOnUI("Receive Remote Candidate ...");
                    try {
                        String candidateJson = data.get("candidate").toString();
                        HashMap candidate = JsonUtils.getObject(candidateJson, HashMap.class);
                        String sdpMid = candidate.get("id").toString();
                        // The label travels as text, for example "0", and is parsed into the int
                        // m-line index 0.
                        int label = Integer.valueOf(candidate.get("label").toString());
                        String sdp = candidate.get("candidate").toString();
                        Log.d(TAG, "handle: " + sdpMid + label + candidateJson);
                        IceCandidate remoteIceCandidate = new IceCandidate(sdpMid, label, sdp);
                        if (mPeerConnection == null) {
                            mPeerConnection = rtcInit.createPeerConnection(mPeerConnectionObserver);
                        }
                        mPeerConnection.addIceCandidate(remoteIceCandidate);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // The peer switched between voice and video; "audio" disables the local and remote
                // video tracks and hides the camera switch, any other type turns them back on.
                // Unlike changeChatType this sends nothing, so the two sides do not echo the
                // change back and forth.
                if (commandId == KeepAliveWebSocket.getInstance().getCommandId("GetChangeChatType")) {
                    String type = data.get("type").toString();
                    isVoice = "audio".equals(type);
                    Log.d("GetChangeChatType", String.valueOf(isVoice));
                    if (isVoice) {
                        rtcInit.getVideoTrack().setEnabled(false);
                        if (remoteVideoTrack != null) {
                            remoteVideoTrack.setEnabled(false);
                        }
                        runOnUiThread(() -> {
                            iv_voice_video.setImageResource(R.drawable.icon_video_normal);
                            tv_voice_video.setText(R.string.switch_video);
                            mSwitchCameraBtn.setVisibility(View.INVISIBLE);
                        });
                    } else {
                        rtcInit.getVideoTrack().setEnabled(true);
                        if (remoteVideoTrack != null) {
                            remoteVideoTrack.setEnabled(true);
                        }
                        runOnUiThread(() -> {
                            iv_voice_video.setImageResource(R.drawable.icon_voice_normal);
                            tv_voice_video.setText(R.string.switch_voice);
                            mSwitchCameraBtn.setVisibility(View.VISIBLE);
                        });
                    }
                }
                // The call was accepted ("answered elsewhere") or rejected ("rejected elsewhere")
                // in another client; chatStatus is left as it is, so onDestroy sends RejectCall or
                // StopVideoChat only if the status was already myReject or myHandup.
                if (commandId == KeepAliveWebSocket.getInstance().getCommandId("AccpetCallInOtherClient")) {
                    runOnUiThread(() -> {
                        Toast.makeText(VideoCallActivity.this, "已在其它地方接听", Toast.LENGTH_LONG).show();
                        finish();
                    });
                }
                if (commandId == KeepAliveWebSocket.getInstance().getCommandId("RejectCallInOtherClient")) {
                    runOnUiThread(() -> {
                        Toast.makeText(VideoCallActivity.this, "已在其它地方拒绝接听", Toast.LENGTH_LONG).show();
                        finish();
                    });
                }

            }
        };
        // Registered with this exact instance so onDestroy can remove it again.
        KeepAliveWebSocket.getInstance().addSocketHandle(chatSocketMessageHandle);
        monitorTextView = findViewById(R.id.tv_call_monitor);
        mLogcatView = findViewById(R.id.LogcatView);

        comingCallLayout = findViewById(R.id.ll_coming_call);
        mHandUpBtn = findViewById(R.id.btn_hangup_call);
        mLocalSurfaceView = findViewById(R.id.LocalSurfaceView);
        mRemoteSurfaceView = findViewById(R.id.RemoteSurfaceView);
        // Shared through a static field so onResume can move the remote renderer back into this
        // layout from wherever it was placed.
        FloatWindowConstents.mRemoteSurfaceView = mRemoteSurfaceView;
        muteImageView = findViewById(R.id.iv_mute);
        handFreeImageView = findViewById(R.id.iv_handsfree);
        mAnswerBtn = findViewById(R.id.btn_answer_call);
        callStateTextView = findViewById(R.id.tv_call_state);
        nickNameTextView = findViewById(R.id.tv_nick);
        iv_voice_video = findViewById(R.id.iv_voice_video);
        tv_voice_video = findViewById(R.id.tv_voice_video);
        mSwitchCameraBtn = findViewById(R.id.btn_switch_camera);
        mIcon_mute = findViewById(R.id.icon_mute);
        mIcon_talking = findViewById(R.id.icon_talking);
        nickNameTextView.setText(userName);
        // init sets up both renderers; the local video track then feeds the local proxy, which
        // starts out targeting the local view (surfaceState 0).
        rtcInit = new RtcInit(this, "");
        rtcInit.init(mLocalSurfaceView, mRemoteSurfaceView);
        localProxyVideoSink.setTarget(mLocalSurfaceView);
        rtcInit.getVideoTrack().addSink(localProxyVideoSink);

        // The flag is flipped first and changeChatType acts on the new value; without a peer
        // connection changeChatType does nothing.
        iv_voice_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isVoice = !isVoice;
                changeChatType(isVoice);
            }
        });

        // Only acts once a peer connection exists; the audio track is enabled or disabled and the
        // icon switched accordingly.
        muteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPeerConnection != null) {
                    if (isMuteState) {
                        isMuteState = false;
                        rtcInit.getAudioTrack().setEnabled(true);
                        muteImageView.setImageResource(R.drawable.icon_mute_normal);
                    } else {
                        isMuteState = true;
                        isMuteState = rtcInit.getAudioTrack().setEnabled(false);
                        muteImageView.setImageResource(R.drawable.icon_mute_on);
                    }
                }
            }
        });
        // While isHandOnState is true the tap moves audio to the speaker through openSpeakerOn,
        // otherwise back to the earpiece through closeSpeakerOn; nothing happens before a peer
        // connection exists.
        handFreeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPeerConnection != null) {
                    if (isHandOnState) {
                        isHandOnState = false;
                        handFreeImageView.setImageResource(R.drawable.icon_speaker_on);
                        openSpeakerOn();
                    } else {

                        isHandOnState = true;
                        handFreeImageView.setImageResource(R.drawable.icon_speaker_normal);
                        closeSpeakerOn();
                    }
                }
            }
        });
        // Tapping the local view swaps which renderer shows which feed. Both renderers are
        // released and initialised again with the shared EGL context, the proxies are retargeted
        // and surfaceState toggles between 0 and 1.
        mLocalSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mLocalSurfaceView.release();
                mRemoteSurfaceView.release();
                mLocalSurfaceView.init(rtcInit.getEglBase().getEglBaseContext(), null);
                mRemoteSurfaceView.init(rtcInit.getEglBase().getEglBaseContext(), null);

                if (surfaceState == 0) {
                    surfaceState = 1;
                    localProxyVideoSink.setTarget(mRemoteSurfaceView);
                    remoteProxyVideoSink.setTarget(mLocalSurfaceView);
                } else {
                    surfaceState = 0;
                    localProxyVideoSink.setTarget(mLocalSurfaceView);
                    remoteProxyVideoSink.setTarget(mRemoteSurfaceView);
                }
                // pauseVideo stops drawing while the targets change; after 250 ms the old image is
                // cleared and disableFpsReduction lets both renderers draw every frame again.
                mRemoteSurfaceView.pauseVideo();
                mLocalSurfaceView.pauseVideo();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRemoteSurfaceView.clearImage();
                                mLocalSurfaceView.clearImage();
                                mLocalSurfaceView.disableFpsReduction();
                                mRemoteSurfaceView.disableFpsReduction();
                            }
                        });

                    }
                }, 250);

            }
        });
        // Sets the initial button layout for the activity type and state chosen above; the headset
        // listener is registered last so every field it touches is already assigned.
        updateButton();
        HeadSetManager.getInstance().register(this);
        HeadSetManager.getInstance().addListener(onHeadSetListener);
    }

    /**
     * Only acts once a peer connection exists: it enables or disables both video tracks, updates
     * the toggle icon, text and camera switch, and sends ChangeChatType with the peer's userId and
     * "audio" or "video" so the peer's GetChangeChatType handler mirrors the change.
     */
    private void changeChatType(boolean isVoice) {

        if (mPeerConnection != null) {
            if (isVoice) {
                rtcInit.getVideoTrack().setEnabled(false);
                if (remoteVideoTrack != null) {
                    remoteVideoTrack.setEnabled(false);
                }
                runOnUiThread(() -> {
                    iv_voice_video.setImageResource(R.drawable.icon_video_normal);
                    tv_voice_video.setText(R.string.switch_video);
                    mSwitchCameraBtn.setVisibility(View.INVISIBLE);
                });
                HashMap<String, Object> map = new HashMap<>();
                map.put("userId", callUserId);
                map.put("type", "audio");
                KeepAliveWebSocket.getInstance().sendNotAckMessage(KeepAliveWebSocket.getInstance().getCommandId("ChangeChatType"), map);
            } else {
                rtcInit.getVideoTrack().setEnabled(true);
                if (remoteVideoTrack != null) {
                    remoteVideoTrack.setEnabled(true);
                }
                runOnUiThread(() -> {
                    iv_voice_video.setImageResource(R.drawable.icon_voice_normal);
                    tv_voice_video.setText(R.string.switch_voice);
                    mSwitchCameraBtn.setVisibility(View.VISIBLE);
                });
                HashMap<String, Object> map = new HashMap<>();
                map.put("userId", callUserId);
                map.put("type", "video");
                KeepAliveWebSocket.getInstance().sendNotAckMessage(KeepAliveWebSocket.getInstance().getCommandId("ChangeChatType"), map);

                Log.d("changeChatType_0", String.valueOf(callUserId));
            }
        }
    }

    /**
     * Seconds counted by the callMonitor thread; it is never reset.
     */
    private int callTimeOutSecond = 0;

    /**
     * Runs a background loop that sleeps one second per pass; when the count reaches 60 it shows
     * tipMess in the status view and ends. It only shows the text and does not end the call, and a
     * cleared timeoutloop stops the loop after the current sleep.
     */
    private void callMonitor(final String tipMess) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (timeoutloop) {
                    // The check runs before the increment, so it fires on the pass after the 60th
                    // sleep, about 60 seconds after the thread started.
                    if (callTimeOutSecond == 60) {
                        timeoutloop = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                networkStatusView.setText(tipMess);
                            }
                        });
                    }
                    try {
                        Thread.sleep(1000);
                        callTimeOutSecond++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * The monitor thread notices the cleared flag after its current one-second sleep.
     */
    void stopCallMonitor() {
        timeoutloop = false;
    }

    /**
     * Starts two threads that loop while monitor is true: one every 1.5 s for the quality line,
     * one every 300 ms for the talking indicator. getStats delivers its report later through the
     * callback, so the UI update posted right after the request shows values from earlier reports.
     * Each call starts a new pair of threads.
     */
    private void startMonitor() {
        monitor = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (monitor) {
                    // onDestroy may null the connection after the flag was read.
                    PeerConnection connection = mPeerConnection;
                    if (connection == null) break;
                    connection.getStats(new RTCStatsCollectorCallback() {
                        @Override
                        public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
                            // Any relay candidate in the report makes it relay.
                            connectType = "direct";
                            for (RTCStats rtcStats : rtcStatsReport.getStatsMap().values()) {
                                Log.d(TAG, "onStatsDelivered: " + rtcStats.getType());
                                Log.d(TAG, "onStatsDelivered: " + rtcStats.getId() + ":" + rtcStats.getMembers());
                                if (rtcStats.getType().equals("remote-candidate")) {
                                    if (rtcStats.getMembers().containsKey("candidateType")) {
                                        if (rtcStats.getMembers().get("candidateType").toString().equals("relay")) {
                                            connectType = "relay";
                                        }
                                    }

                                }
                                if (rtcStats.getType().equals("local-candidate")) {
                                    if (rtcStats.getMembers().containsKey("candidateType")) {
                                        if (rtcStats.getMembers().get("candidateType").toString().equals("relay")) {
                                            connectType = "relay";
                                        }
                                    }

                                }
                                // The frame size of the received video comes from a "track" entry
                                // whose id contains "receiver".
                                if (rtcStats.getType().equals("track")) {
                                    if (rtcStats.getId().contains("receiver")) {
                                        if (rtcStats.getMembers().containsKey("frameWidth")) {
                                            videoWidth = Integer.parseInt((rtcStats.getMembers().get("frameWidth")).toString());
                                            VideoHeight = Integer.parseInt((rtcStats.getMembers().get("frameHeight")).toString());
                                        }
                                    }

                                }

                                // Loss rate over the last interval: with 1000 received and 10 lost
                                // before and 1200 received and 16 lost now, the rate is (16 - 10)
                                // * 100 / (1200 - 1000) = 3.0 percent. When no new packets arrived
                                // the previous rate stays.
                                if (rtcStats.getType().equals("inbound-rtp")) {

                                    if (rtcStats.getMembers().containsKey("mediaType")) {
                                        if (rtcStats.getMembers().get("mediaType").toString().equals("video")) {

                                            remoteVideoPacketsReceived = Integer.parseInt((rtcStats.getMembers().get("packetsReceived")).toString());
                                            remoteVideoPacketsLost = Integer.parseInt((rtcStats.getMembers().get("packetsLost")).toString());
                                            if (remoteVideoPacketsReceived - remoteVideoLastPacketsReceived != 0)
                                                remoteVideoPacketsLostrate = (remoteVideoPacketsLost - remoteVideoLastPacketsLost) * 100.0F / (remoteVideoPacketsReceived - remoteVideoLastPacketsReceived);
                                            // The current totals become the base for the next
                                            // report's interval.
                                            remoteVideoLastPacketsReceived = Integer.parseInt((rtcStats.getMembers().get("packetsReceived")).toString());
                                            remoteVideoLastPacketsLost = Integer.parseInt((rtcStats.getMembers().get("packetsLost")).toString());
                                        }
                                    }

                                }
                                // Records the sent packet count and the id of the local video
                                // stream. With the bytes target going from 500000 to 800000 and
                                // encode time from 10.0 to 12.0 seconds, the rate is 300000 / 2.0
                                // / 1000 = 150, bytes per second of encode time divided by 1000.
                                if (rtcStats.getType().equals("outbound-rtp")) {
                                    if (rtcStats.getMembers().containsKey("mediaType")) {
                                        if (rtcStats.getMembers().get("mediaType").equals("video")) {
                                            localVideoPacketsSent = Integer.parseInt((rtcStats.getMembers().get("packetsSent")).toString());
                                            localVideoId = rtcStats.getId();
                                            if ((Float.parseFloat(rtcStats.getMembers().get("totalEncodeTime").toString()) - totalEncodeTime) != 0)
                                                localVideoTargetBps = (Integer.parseInt(rtcStats.getMembers().get("totalEncodedBytesTarget").toString()) - totalEncodedBytesTarget) / (Float.parseFloat(rtcStats.getMembers().get("totalEncodeTime").toString()) - totalEncodeTime) / 1000;
                                            totalEncodedBytesTarget = Integer.parseInt(rtcStats.getMembers().get("totalEncodedBytesTarget").toString());
                                            totalEncodeTime = Float.parseFloat(rtcStats.getMembers().get("totalEncodeTime").toString());
                                        }
                                    }

                                }
                                // The peer's report about the video this side sends, matched
                                // through localId; localVideoId may come from this report or an
                                // earlier one, depending on the order in which the stats map is
                                // iterated. The loss rate uses the same interval rule as the
                                // inbound branch.
                                if (rtcStats.getType().equals("remote-inbound-rtp")) {

                                    if (rtcStats.getMembers().containsKey("kind")) {
                                        if (rtcStats.getMembers().get("kind").toString().equals("video")) {
                                            if (rtcStats.getMembers().get("localId").toString().equals(localVideoId)) {
                                                localVideoPacketsLost = Integer.parseInt((rtcStats.getMembers().get("packetsLost")).toString());
                                                if (localVideoPacketsSent - localVideoLastPacketsSent != 0)
                                                    localVideoPacketsLostrate = (localVideoPacketsLost - localVideoLastPacketsLost) * 100.0F / (localVideoPacketsSent - localVideoLastPacketsSent);
                                                localVideoLastPacketsSent = localVideoPacketsSent;
                                                localVideoLastPacketsLost = localVideoPacketsLost;
                                            }
                                        }
                                    }

                                }
                            }

                        }
                    });
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Shows the remote frame size, the inbound video loss rate, the
                            // derived local bitrate and the connection type.
                            monitorTextView.setText("WidthxHeight：" + videoWidth + "x" + VideoHeight + "\nLost：" + remoteVideoPacketsLostrate + "%\nLocalBitrate：" + localVideoTargetBps + "\nconnectType：" + connectType);
                        }
                    });

                    try {
                        // Paces the quality poll at one report every 1.5 seconds.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        // Reads the receiver "track" audioLevel, a value between 0 and 1 in WebRTC stats, and
        // toggles the talking and mute icons every 300 ms.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (monitor) {
                    PeerConnection connection = mPeerConnection;
                    if (connection == null) break;
                    connection.getStats(new RTCStatsCollectorCallback() {
                        @Override
                        public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
                            for (RTCStats rtcStats : rtcStatsReport.getStatsMap().values()) {

                                if (rtcStats.getType().equals("track")) {
                                    if (rtcStats.getId().contains("receiver")) {
                                        if (rtcStats.getMembers().containsKey("audioLevel")) {
                                            // The key can be present with a null value, which
                                            // would make the parse fail.
                                            if (rtcStats.getMembers().get("audioLevel") != null) {
                                                audioLevel = Float.parseFloat((rtcStats.getMembers().get("audioLevel")).toString());
                                            }
                                        }
                                    }

                                }
                            }

                        }
                    });

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (audioLevel > 0.05) {
                                mIcon_talking.setVisibility(View.VISIBLE);
                                mIcon_mute.setVisibility(View.GONE);
                            } else {
                                mIcon_talking.setVisibility(View.GONE);
                                mIcon_mute.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Both stats threads see the cleared flag at their next pass; they also stop when
     * mPeerConnection becomes null.
     */
    void stopMonitor() {
        monitor = false;
    }

    /**
     * 清空SurfaceView上的图像。<br>
     *
     * @param sfv 要清空的SurfaceView
     */
    public void clearVideo(SurfaceViewRenderer sfv) {

        //创建新位图，设置背景为黑色
        Bitmap bg = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bg.eraseColor(Color.parseColor("#000000"));

        Paint mPaint = new Paint();

        //获取回执SurfaceView的canvas
        Canvas mCanvas = sfv.getHolder().lockCanvas(null);

        //绘图逻辑
        if (mCanvas != null) {
            //清空画布
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mCanvas.drawPaint(mPaint);

            //绘制背景
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            mCanvas.drawBitmap(bg, 0, 0, mPaint);

            sfv.getHolder().unlockCanvasAndPost(mCanvas);//结束锁定画图，并提交改变。
        }

    }

    /**
     * Restarts camera capture at 1280x720 and 30 fps, stops the floating window service and moves
     * the remote renderer from its current parent back into layout_surface_container, filling it
     * and added as its last child.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (rtcInit.getVideoCapturer() != null) rtcInit.getVideoCapturer().startCapture(VIDEO_RESOLUTION_WIDTH, VIDEO_RESOLUTION_HEIGHT, VIDEO_FPS);
        Intent intent1 = new Intent(this, FloatingViewService.class);
        stopService(intent1);
        RelativeLayout ll = findViewById(R.id.layout_surface_container);
        if (FloatWindowConstents.mRemoteSurfaceView != null) {
            if (FloatWindowConstents.mRemoteSurfaceView.getParent() != null) {
                ((ViewGroup) FloatWindowConstents.mRemoteSurfaceView.getParent()).removeView(FloatWindowConstents.mRemoteSurfaceView);
                RelativeLayout.LayoutParams mRemoteViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                FloatWindowConstents.mRemoteSurfaceView.setLayoutParams(mRemoteViewParams);
                ll.addView(FloatWindowConstents.mRemoteSurfaceView);
            }
        }


    }

    /**
     * Stops the camera while the screen is hidden and shows the remote video in a floating window;
     * stopCapture can throw InterruptedException, which is only printed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (rtcInit.getVideoCapturer() != null) rtcInit.getVideoCapturer().stopCapture();
            showFloatingView(this);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


    }

    /**
     * super.onBackPressed finishes the activity first; the status set afterwards is what onDestroy
     * reads. A caller still waiting or chatting becomes myHandup and sends StopVideoChat; a callee
     * still ringing becomes myReject and sends RejectCall.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (activityType.equals("call")) {
            if (chatStatus == VideoChatStatus.waitAccept)
                chatStatus = VideoChatStatus.myHandup;
            if (chatStatus == VideoChatStatus.chating)
                chatStatus = VideoChatStatus.myHandup;

        }
        if (activityType.equals("receive")) {
            if (chatStatus == VideoChatStatus.incoming)
                chatStatus = VideoChatStatus.myReject;
            if (chatStatus == VideoChatStatus.chating)
                chatStatus = VideoChatStatus.myHandup;
        }


    }

    /**
     * Teardown order: monitor flags and ringing stop, audio mode returns to normal, the socket
     * handler is removed so no command reaches a closed call, capture stops, then connection,
     * renderers and rtcInit are released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopMonitor();
        stopCallMonitor();
        if (ringtone != null) {
            if (ringtone.isPlaying()) ringtone.stop();
        }
        if (timer != null) timer.cancel();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setMicrophoneMute(false);
        KeepAliveWebSocket.getInstance().removeSocketHandle(chatSocketMessageHandle);
        try {
            if (rtcInit.getVideoCapturer() != null) rtcInit.getVideoCapturer().stopCapture();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A peer connection, if one was created, is closed first. Renderers and rtcInit are
        // disposed either way, also for a call that never connected.
        if (mPeerConnection != null) {
            mPeerConnection.close();
        }
        mLocalSurfaceView.release();
        mRemoteSurfaceView.release();
        rtcInit.dispose();
        // With the field null, each stats thread breaks out of its loop on its next pass.
        mPeerConnection = null;
        // Only ends started on this side notify the peer: myReject sends RejectCall, myHandup
        // sends StopVideoChat, each carrying just the peer's userId.
        if (chatStatus == VideoChatStatus.myReject) {
            BaseVideoSocketMessage baseChatMessage = new BaseVideoSocketMessage();
            baseChatMessage.setUserId(callUserId);
            KeepAliveWebSocket.getInstance().sendNotAckMessage(KeepAliveWebSocket.getInstance().getCommandId("RejectCall"), baseChatMessage);
        }
        if (chatStatus == VideoChatStatus.myHandup) {
            BaseVideoSocketMessage baseChatMessage = new BaseVideoSocketMessage();
            baseChatMessage.setUserId(callUserId);
            KeepAliveWebSocket.getInstance().sendNotAckMessage(KeepAliveWebSocket.getInstance().getCommandId("StopVideoChat"), baseChatMessage);
        }
        HeadSetManager.getInstance().removeListener(onHeadSetListener);
        HeadSetManager.getInstance().unRegister(this);
        Intent intent1 = new Intent(this, FloatingViewService.class);
        stopService(intent1);
    }

    /**
     * Always writes to the log; the message is also appended to the on-screen log view when the
     * app's BuildConfig.DEBUG is true, and a failed lookup returns null, which counts as not
     * debug.
     */
    private void logcatOnUI(String msg) {
        Log.i(TAG, msg);
        if (Boolean.TRUE.equals(getBuildConfigValue(VideoCallActivity.this, "DEBUG"))) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String output = mLogcatView.getText() + "\n" + msg;
                    mLogcatView.setText(output);
                }
            });
        }
    }

    /**
     * Puts the audio manager into call mode (IN_COMMUNICATION from API 11, IN_CALL before) and
     * turns the speakerphone off if it is on.
     */
    protected void closeSpeakerOn() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
            if (audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides routing to the speaker, stops and drops the ringtone and its timer, so answering or
     * starting a call ends the ringing; once ringtone is null the headset listener may switch to
     * the speaker itself.
     */
    protected void openSpeakerOn() {
        logcatOnUI("on speaker on");
        try {
            // The call mode is always set; the speaker changes only when it is off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
            }
            if (ringtone != null) {
                ringtone.stop();//关闭来电铃声
                ringtone = null;
                if (timer != null) timer.cancel();//关闭来电铃声
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A callee whose call is still incoming sees the answer and reject layout with the hang-up
     * button hidden; in every other state, and always for the caller, only the hang-up button
     * shows. Each change is posted to the UI thread because the socket handler calls this too.
     */
    private void updateButton() {
        //界面上的某些操作只能在UI线程中完成。
        if (activityType.equals("receive")) {
            if (chatStatus == VideoChatStatus.incoming) {
                runOnUiThread(() -> {
                    comingCallLayout.setVisibility(View.VISIBLE);
                    mHandUpBtn.setVisibility(View.GONE);
                });
            } else {
                runOnUiThread(() -> {
                    comingCallLayout.setVisibility(View.GONE);
                    mHandUpBtn.setVisibility(View.VISIBLE);
                });
            }
        }
        if (activityType.equals("call")) {
            runOnUiThread(() -> {
                comingCallLayout.setVisibility(View.GONE);
                mHandUpBtn.setVisibility(View.VISIBLE);
            });
        }
    }

    /**
     * Forwards frames to a target that can be changed while frames are arriving; both methods lock
     * the sink so a retarget never happens in the middle of a frame, and frames are dropped while
     * no target is set.
     */
    public static class ProxyVideoSink implements VideoSink {
        private VideoSink mTarget;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (mTarget == null) {
                Log.d(TAG, "Dropping frame in proxy because target is null.");
                return;
            }
            mTarget.onFrame(frame);
        }

        synchronized void setTarget(VideoSink target) {
            this.mTarget = target;
        }
    }

    /**
     * Only logs each result; doStartCall and doAnswerCall subclass it to send the created
     * description to the peer.
     */
    public static class SimpleSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            Log.i(TAG, "SdpObserver: onCreateSuccess !");
        }

        @Override
        public void onSetSuccess() {
            Log.i(TAG, "SdpObserver: onSetSuccess");
        }

        @Override
        public void onCreateFailure(String s) {
            Log.e(TAG, "SdpObserver onCreateFailure: " + s);
        }

        @Override
        public void onSetFailure(String s) {
            Log.e(TAG, "SdpObserver onSetFailure: " + s);
        }
    }


    /**
     * Callee side, run after the remote offer is set: creates an answer with empty constraints,
     * sets it as the local description and sends SendAnswerSDP with the peer's userId and an "sdp"
     * JSON string of type "answer", the shape the peer's GetAnswerSDP handler parses. It then
     * starts the stats threads and routes audio by headset state.
     */
    public void doAnswerCall() {
        openSpeakerOn();
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        mPeerConnection.createAnswer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                Log.i(TAG, "Create answer success !");
                mPeerConnection.setLocalDescription(new SimpleSdpObserver(), sessionDescription);
                //send answer sdp

                HashMap<String, Object> map = new HashMap<>();
                map.put("userId", callUserId);
                HashMap<String, Object> subMap = new HashMap<>();
                subMap.put("type", "answer");
                subMap.put("sdp", sessionDescription.description);
                map.put("sdp", JsonUtils.getJson(subMap));
                KeepAliveWebSocket.getInstance().sendNotAckMessage(KeepAliveWebSocket.getInstance().getCommandId("SendAnswerSDP"), map);

            }
        }, sdpMediaConstraints);
        startMonitor();

        // The headset state is read on the current thread and applied on the UI thread with the
        // same three cases as the headset listener, except that changeToSpeaker always runs here.
        int headSetStatus = HeadSetManager.getInstance().getHeadSetStatus(this);
        runOnUiThread(() -> {
            if (headSetStatus == HeadSetManager.HEADSET_STATUS_NO) {

                AudioOutputUtil.changeToSpeaker(VideoCallActivity.this);
                isHandOnState = false;
                handFreeImageView.setImageResource(R.drawable.icon_speaker_on);
                audioManager.setSpeakerphoneOn(true);
            } else if (headSetStatus == HeadSetManager.HEADSET_STATUS_WIRED) {

                //手持状态
                AudioOutputUtil.changeToHeadset(VideoCallActivity.this, true);
                isHandOnState = true;
                handFreeImageView.setImageResource(R.drawable.icon_speaker_normal);
                audioManager.setSpeakerphoneOn(false);
            } else if (headSetStatus == HeadSetManager.HEADSET_STATUS_BLUETOOTH) {

                //手持状态
                AudioOutputUtil.changeToHeadset(VideoCallActivity.this);
                isHandOnState = true;
                handFreeImageView.setImageResource(R.drawable.icon_speaker_normal);
                audioManager.setSpeakerphoneOn(false);
            }
        });


    }

    /**
     * Caller side, run after the peer accepts: resets the audio mode and microphone, stops the
     * ringtone, and builds an offer that asks to receive audio and video. On success it sets the
     * local description and sends SendSDP with an "sdp" JSON string of type "offer", which the
     * peer's GetSDP handler parses.
     */
    public void doStartCall() {

        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setMicrophoneMute(false);
        if (ringtone != null) {
            ringtone.stop();//关闭来电铃声
            ringtone = null;
            if (timer != null) timer.cancel();//关闭来电铃声
        }

        // openSpeakerOn finds ringtone already null here and so only switches the mode and the
        // speaker.
        openSpeakerOn();
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        sdpMediaConstraints.optional.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        mPeerConnection.createOffer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                Log.i(TAG, "Create local offer success");
                mPeerConnection.setLocalDescription(new SimpleSdpObserver(), sessionDescription);
                HashMap<String, Object> map = new HashMap<>();
                map.put("userId", callUserId);
                HashMap<String, Object> subMap = new HashMap<>();
                subMap.put("type", "offer");
                subMap.put("sdp", sessionDescription.description);
                map.put("sdp", JsonUtils.getJson(subMap));
                KeepAliveWebSocket.getInstance().sendNotAckMessage(KeepAliveWebSocket.getInstance().getCommandId("SendSDP"), map);

            }
        }, sdpMediaConstraints);
        startMonitor();
    }


    public void onClickSwitchCamera(View view) {

        // Does nothing when RtcInit has no video capturer.
        if (rtcInit.getVideoCapturer() != null) rtcInit.getVideoCapturer().switchCamera(new switchCamera());
    }

    /**
     * Handler for each camera switch; switch errors are ignored.
     */
    public class switchCamera implements CameraVideoCapturer.CameraSwitchHandler {
        @Override
        public void onCameraSwitchDone(boolean isFrontCamera) {
            // When the switch lands on a back camera and the stored flag is also not front, the
            // capturer switches once more. The flag is then set to isFrontCamera.
            if (!isFrontCamera)//isFrontCamera true是摄像头前置
            {
                if (!rtcInit.isCurrentCameraFront()) {
                    rtcInit.getVideoCapturer().switchCamera(new switchCamera());
                }
            }
            rtcInit.setCurrentCameraFront(isFrontCamera);

        }

        @Override
        public void onCameraSwitchError(String s) {

        }
    }

    //截图
    public void onClickShotsCamera(View view) {

        //截图
        SurfaceViewRenderer finalSfvRenderer;
        // Picks whichever renderer currently shows the local camera: mRemoteSurfaceView after a
        // swap (state 1), otherwise mLocalSurfaceView.
        if (surfaceState == 1) {
            finalSfvRenderer = mRemoteSurfaceView;
        } else {
            finalSfvRenderer = mLocalSurfaceView;
        }
        Context context = this;
        // At scale 1f the listener receives the next rendered frame as a full-size bitmap; it is
        // saved to the gallery on the UI thread and the listener then removes itself, so a tap
        // takes one picture.
        finalSfvRenderer.addFrameListener(new EglRenderer.FrameListener() {

            @Override
            public void onFrame(final Bitmap bitmap) {
                runOnUiThread(() -> {
                    ImageUtil.saveImageToGallery(context, bitmap);
                    finalSfvRenderer.removeFrameListener(this);
                });
            }
        }, 1f);
    }

    //接听
    public void onClickAccept(View view) {
        // Callee side: stops the unanswered-call timer, disables the answer button so AcceptCall
        // goes out only once, and sends it; the caller then sends its offer, which arrives as
        // GetSDP.
        networkStatusView.setText("正在建立连接……");
        timeoutloop = false;
        mAnswerBtn.setEnabled(false);
        BaseVideoSocketMessage baseChatMessage = new BaseVideoSocketMessage();
        baseChatMessage.setUserId(callUserId);
        KeepAliveWebSocket.getInstance().sendNotAckMessage(KeepAliveWebSocket.getInstance().getCommandId("AcceptCall"), baseChatMessage);

    }

    //拒绝
    public void onClickReject(View view) {
        // finish leads to onDestroy, which sends RejectCall because of this status.
        chatStatus = VideoChatStatus.myReject;
        finish();
    }

    //挂断
    public void onClickStop(View view) {

        // finish leads to onDestroy, which sends StopVideoChat because of this status.
        chatStatus = VideoChatStatus.myHandup;
        finish();
    }

    /**
     * Reads a static field of the class named package name + ".BuildConfig" through reflection;
     * returns null when the class or field is missing or cannot be accessed.
     */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
            Field field = clazz.getField(fieldName);
            return field.get(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * WebRTC calls these callbacks off the main thread, so status text changes are posted with
     * runOnUiThread.
     */
    private PeerConnection.Observer mPeerConnectionObserver = new PeerConnection.Observer() {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.i(TAG, "onSignalingChange: " + signalingState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            Log.i(TAG, "onIceConnectionChange: " + iceConnectionState);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Connected or completed clears the status text, failed shows "network
                    // connection failed"; any other state leaves the text as it is.
                    if (PeerConnection.IceConnectionState.COMPLETED == iceConnectionState || PeerConnection.IceConnectionState.CONNECTED == iceConnectionState) {
                        networkStatusView.setText("");
                    }
                    if (PeerConnection.IceConnectionState.FAILED == iceConnectionState) {
                        networkStatusView.setText("网络连接失败");
                    }


                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            Log.i(TAG, "onIceConnectionChange: " + b);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Log.i(TAG, "onIceGatheringChange: " + iceGatheringState);
        }

        // Each local candidate is sent as SendCandidate with the peer's userId and a JSON string
        // of label, id and candidate, the keys the peer's GetCandidate handler reads; for example
        // an sdpMid of "0" and m-line index 0 travel as id "0" and label 0.
        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            Log.i(TAG, "onIceCandidate: " + iceCandidate);
            HashMap<String, Object> map = new HashMap<>();
            map.put("label", iceCandidate.sdpMLineIndex);
            map.put("id", iceCandidate.sdpMid);
            map.put("candidate", iceCandidate.sdp);


            HashMap<String, Object> candidateMap = new HashMap<>();
            candidateMap.put("userId", callUserId);
            candidateMap.put("candidate", JsonUtils.getJson(map));
            Log.d(TAG, "onIceCandidate: " + iceCandidate.sdp);
            KeepAliveWebSocket.getInstance().sendNotAckMessage(KeepAliveWebSocket.getInstance().getCommandId("SendCandidate"), candidateMap);


        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            for (int i = 0; i < iceCandidates.length; i++) {
                Log.i(TAG, "onIceCandidatesRemoved: " + iceCandidates[i]);
            }
            // Candidates the connection reports as removed are logged and then passed back to
            // removeIceCandidates.
            mPeerConnection.removeIceCandidates(iceCandidates);
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            Log.i(TAG, "onAddStream: " + mediaStream.videoTracks.size());

        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            Log.i(TAG, "onRemoveStream");

        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            Log.i(TAG, "onDataChannel");

        }

        @Override
        public void onRenegotiationNeeded() {
            Log.i(TAG, "onRenegotiationNeeded");

        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

            MediaStreamTrack track = rtpReceiver.track();
            // Only video tracks are handled here; received audio tracks need no sink.
            if (track instanceof VideoTrack) {
                Log.i(TAG, "onAddVideoTrack");
                remoteVideoTrack = (VideoTrack) track;
                // The remote sink targets the view that the current swap state gives the remote
                // feed, so a swap made before this track arrived is kept.
                remoteProxyVideoSink.setTarget(surfaceState == 0 ? mRemoteSurfaceView : mLocalSurfaceView);

                remoteVideoTrack.addSink(remoteProxyVideoSink);


            }

        }
    };


    /**
     * Up to API 22 the floating window service starts directly; from API 23 it starts only if
     * overlay permission has been granted, otherwise a toast says that the floating window
     * permission is not enabled and nothing starts.
     */
    private void showFloatingView(Context context) {
        //使用Service 开启悬浮窗
        Log.i(TAG, "手机系统版本：" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {//API 22低版本 不用申请权限
            context.startService(new Intent(context, FloatingViewService.class));
        } else {

            if (!Settings.canDrawOverlays(this)) {
                //若没有权限，提示获取.
                Toast.makeText(this, "未开启悬浮窗权限", Toast.LENGTH_SHORT).show();
            } else { //已含有权限
                context.startService(new Intent(context, FloatingViewService.class));
            }
        }
    }
}
