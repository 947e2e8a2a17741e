/*
 * Runs one side of a one-to-one WebRTC audio call, with signaling carried by the shared
 * KeepAliveWebSocket. The intent's activityType picks the role. The caller ("call") waits for
 * GetAcceptCall, then creates the peer connection and sends an offer; the callee ("receive")
 * accepts, answers the incoming offer and starts a stats monitor thread. chatStatus is the shared
 * state: socket messages, buttons and Back change it, updateButton shows it, and onDestroy reads
 * it to tell the peer about a local reject or hang-up. A ringtone plays from creation until the
 * speaker is switched on or the screen is destroyed.
 */
package com.tellefen.android.wgt.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONException;
import com.tellefen.android.wgt.base.R;
import com.tellefen.android.wgt.websocket.ISocketCommand;
import com.tellefen.android.wgt.websocket.JsonUtils;
import com.tellefen.android.wgt.websocket.KeepAliveWebSocket;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * Holds one call per instance: mPeerConnection is created lazily by the first socket message that
 * needs it, and onDestroy closes it and sets it to null.
 */
public class AudioCallActivity extends AppCompatActivity {

    private static final int VIDEO_RESOLUTION_WIDTH = 1280;

    private static final int VIDEO_RESOLUTION_HEIGHT = 720;

    private static final int VIDEO_FPS = 30;

    /**
     * Log tag used by the activity and also by the static SimpleSdpObserver.
     */
    private static final String TAG = "CallActivity";

    /**
     * Receives lines appended by logcatOnUI, only when the app's BuildConfig.DEBUG is true.
     */
    private TextView mLogcatView;


    /**
     * Null until the first GetAcceptCall, GetSDP or GetCandidate message; each of those branches
     * creates it through rtcInit if it is still null, so whichever arrives first creates it. The
     * monitor thread reads it without locking.
     */
    private PeerConnection mPeerConnection;

    /**
     * Created in onCreate in "audio" mode. It supplies the peer connections and the local audio
     * track that the mute icon toggles, and it is disposed in onDestroy.
     */
    RtcInit rtcInit;

    private VideoTrack remoteVideoTrack;


    /**
     * Registered with the socket singleton in onCreate and removed in onDestroy, so messages stop
     * reaching this instance once it is destroyed.
     */
    ISocketCommand chatSocketMessageHandle;


    /**
     * Starts as waitAccept for a caller and incoming for a callee. onDestroy sends RejectCall only
     * for myReject and StopVideoChat only for myHandup.
     */
    private VideoChatStatus chatStatus;

    AudioManager audioManager;


    /**
     * Set to null once openSpeakerOn or doStartCall stops it; the restart timer checks for null,
     * so that also ends the restart loop.
     */
    Ringtone ringtone;
    Timer timer;

    /**
     * Id of the other party, read from the intent (0 when the extra is absent), and put in every
     * outgoing signaling message.
     */
    int callUserId;

    String userName;

    private ImageView muteImageView;
    private ImageView handFreeImageView;

    boolean isMuteState = false;

    /**
     * False while the speaker is meant to be on, which matches the speaker being switched on
     * during call setup, so the first tap on the hands-free icon turns it off.
     */
    boolean isHandOnState = false;
    boolean isVoice = false;


    /**
     * Holds the answer and reject controls; it is visible only while a callee is still in the
     * incoming state.
     */
    private LinearLayout comingCallLayout;


    private Button mAnswerBtn;
    private TextView callStateTextView;
    private TextView nickNameTextView;
    private Button mHandUpBtn;

    /**
     * Replaced in onCreate by the intent extra; only "call" and "receive" lead to a status and a
     * button layout.
     */
    private String activityType = "call";

    /**
     * The intent is read before the status is chosen, and the ringtone starts before any
     * signaling, so it sounds for both roles while they wait.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_call);
        activityType = getIntent().getStringExtra("activityType");
        callUserId = getIntent().getIntExtra("callUserId", 0);
        userName = getIntent().getStringExtra("userName");
        Log.d(TAG, "onCreate: " + callUserId);
        // Any other activityType leaves chatStatus null, so updateButton and onDestroy take none
        // of their branches.
        if (activityType.equals("call")) {
            chatStatus = VideoChatStatus.waitAccept;
        }

        if (activityType.equals("receive")) {
            chatStatus = VideoChatStatus.incoming;
        }


        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The ringtone is a raw resource of this app, addressed by an android.resource URI built
        // from the package name and the resource id.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ringtone1);


        // Ring mode lasts until openSpeakerOn or doStartCall switches the mode, or until onDestroy
        // resets it to normal.
        audioManager.setMode(AudioManager.MODE_RINGTONE);

        ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.ringtone.setLooping(true);
            this.ringtone.play();
        } else {
            // Looping is unavailable before API 28, so restart the ringtone whenever it stops
            timer = new Timer();
            // The check starts after one second and repeats every 100 ms, so a finished ringtone
            // restarts within about a tenth of a second; the null check lets openSpeakerOn end the
            // loop by clearing ringtone.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (ringtone != null && !ringtone.isPlaying()) {
                        ringtone.play();
                    }
                }
            }, 1000, 100);
        }


        // Every incoming socket message passes through all the branches below; cmd is compared
        // with the id the socket singleton returns for each command name.
        chatSocketMessageHandle = new ISocketCommand() {
            @Override
            public void handle(int cmd, HashMap<String, Object> info) {

                // Caller side: the callee accepted, so the connection is created if needed and the
                // offer is sent.
                if (cmd == KeepAliveWebSocket.getInstance().getCommandId("GetAcceptCall")) {

                    chatStatus = VideoChatStatus.acceptCall;
                    updateButton();

                    if (mPeerConnection == null) {
                        mPeerConnection = rtcInit.createPeerConnection(mPeerConnectionObserver);
                    }
                    doStartCall();
                }


                // The peer declined. finish runs on the UI thread, and onDestroy sends nothing
                // because rejectCall is neither myReject nor myHandup.
                if (cmd == KeepAliveWebSocket.getInstance().getCommandId("GetRejectCall")) {
                    chatStatus = VideoChatStatus.rejectCall;
                    updateButton();
                    runOnUiThread(() -> {
                        Toast.makeText(AudioCallActivity.this, "对方拒绝接听", Toast.LENGTH_LONG).show();
                        finish();
                    });

                }

                // The peer hung up. handup is not myHandup, so onDestroy does not send a
                // StopVideoChat back.
                if (cmd == KeepAliveWebSocket.getInstance().getCommandId("GetStopVideoChat")) {
                    chatStatus = VideoChatStatus.handup;
                    updateButton();
                    runOnUiThread(() -> {
                        Toast.makeText(AudioCallActivity.this, "对方已挂断", Toast.LENGTH_LONG).show();
                        finish();
                    });
                }


                // Callee side: the offer arrives as a JSON string under "sdp", and its own "sdp"
                // field holds the session text. It is set as the remote description before
                // doAnswerCall creates the answer.
                if (cmd == KeepAliveWebSocket.getInstance().getCommandId("GetSDP")) {
                    chatStatus = VideoChatStatus.chating;
                    updateButton();
                    logcatOnUI("Receive Remote Call ...");
                    if (mPeerConnection == null) {
                        mPeerConnection = rtcInit.createPeerConnection(mPeerConnectionObserver);
                    }
                    openSpeakerOn();
                    HashMap sdpMap = JsonUtils.getObject(info.get("sdp").toString(), HashMap.class);
                    String sdp = (String) sdpMap.get("sdp");
                    Log.d(TAG, "handle: " + sdp);
                    mPeerConnection.setRemoteDescription(new SimpleSdpObserver(),
                            new SessionDescription(SessionDescription.Type.OFFER, sdp));
                    doAnswerCall();
                }


                // Caller side: the answer completes negotiation. Unlike the other branches, this
                // one does not create a connection, so it relies on GetAcceptCall having done so.
                if (cmd == KeepAliveWebSocket.getInstance().getCommandId("GetAnswerSDP")) {
                    chatStatus = VideoChatStatus.chating;
                    updateButton();
                    logcatOnUI("Receive Remote Answer ...");
                    HashMap sdpMap = JsonUtils.getObject(info.get("sdp").toString(), HashMap.class);
                    String sdp = (String) sdpMap.get("sdp");

                    Log.d(TAG, "handle: " + sdp);
                    mPeerConnection.setRemoteDescription(new SimpleSdpObserver(),
                            new SessionDescription(SessionDescription.Type.ANSWER, sdp));
                }
                // The candidate JSON uses the keys that onIceCandidate below writes: "id" is
                // sdpMid, "label" is sdpMLineIndex and "candidate" is the SDP line. Only
                // JSONException is caught here.
                if (cmd == KeepAliveWebSocket.getInstance().getCommandId("GetCandidate")) {
                    logcatOnUI("Receive Remote Candidate ...");
                    try {
                        String candidateStr = info.get("candidate").toString();
                        HashMap candidateJson = JsonUtils.getObject(candidateStr, HashMap.class);
                        String sdpMid = candidateJson.get("id").toString();
                        // label may arrive as a JSON number or a string; it is parsed from its
                        // text form, e.g. 0 → "0" → 0.
                        int sdpMLineIndex = Integer.valueOf(candidateJson.get("label").toString());
                        String sdp = candidateJson.get("candidate").toString();
                        Log.d(TAG, "handle: " + sdpMid + sdpMLineIndex + candidateStr);
                        IceCandidate rc = new IceCandidate(sdpMid,
                                sdpMLineIndex, sdp);
                        // A candidate can arrive before the offer, so the connection is created
                        // here as well.
                        if (mPeerConnection == null) {
                            mPeerConnection = rtcInit.createPeerConnection(mPeerConnectionObserver);
                        }
                        mPeerConnection.addIceCandidate(rc);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        KeepAliveWebSocket.getInstance().addSocketHandle(chatSocketMessageHandle);

        monitorTextView = findViewById(R.id.tv_call_monitor);
        mLogcatView = findViewById(R.id.LogcatView);
        comingCallLayout = findViewById(R.id.ll_coming_call);
        mHandUpBtn = findViewById(R.id.btn_hangup_call);
        muteImageView = findViewById(R.id.iv_mute);
        handFreeImageView = findViewById(R.id.iv_handsfree);
        mAnswerBtn = findViewById(R.id.btn_answer_call);
        callStateTextView = findViewById(R.id.tv_call_state);
        nickNameTextView = findViewById(R.id.tv_nick);
        nickNameTextView.setText(userName);
        // Built in "audio" mode; the peer connections created in the socket handler above come
        // from this instance.
        rtcInit = new RtcInit(this, "audio");
        rtcInit.initAudio();

        muteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both icons do nothing until a peer connection exists, that is, before the call
                // is set up.
                if (mPeerConnection != null) {
                    if (isMuteState == true) {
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

        // Each tap flips isHandOnState and then applies the new value: false opens the speaker,
        // true closes it.
        handFreeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPeerConnection != null) {
                    if (isHandOnState == true) {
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

        // Shows the answer and reject panel only for an incoming call; every other case shows just
        // the hang-up button.
        updateButton();

    }

    /**
     * volatile because stopMonitor writes it on the UI thread while the monitor thread reads it.
     */
    private volatile boolean monitor = true;

    /**
     * Starts a background thread that requests stats every 2 s and shows the receive loss rate and
     * connection type. The thread ends when stopMonitor clears the flag or the connection has been
     * nulled; a sleep interrupted early just starts the next round.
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
                    Log.d(TAG, "run: " + connection.getReceivers().size() + " " + connection.getSenders().size());
                    // getStats delivers its report asynchronously, so the UI update below may show
                    // values from an earlier report.
                    connection.getStats(new RTCStatsCollectorCallback() {
                        @Override
                        public void onStatsDelivered(RTCStatsReport report) {

                            // Any relay candidate in the report makes it relay.
                            connectType = "direct";
                            for (RTCStats item : report.getStatsMap().values()) {
                                Log.d(TAG, "onStatsDelivered: " + item.getType());
                                Log.d(TAG, "onStatsDelivered: " + item.getId() + ":" + item.getMembers());
                                if (item.getType().equals("remote-candidate")) {

                                    if (item.getMembers().containsKey("candidateType") && item.getMembers().get("candidateType").toString().equals("relay")) {
                                        connectType = "relay";
                                    }
                                }

                                if (item.getType().equals("local-candidate")) {
                                    if (item.getMembers().containsKey("candidateType") && item.getMembers().get("candidateType").toString().equals("relay")) {
                                        connectType = "relay";
                                    }
                                }

                                if (item.getType().equals("inbound-rtp")) {
                                    if (item.getMembers().containsKey("mediaType") && item.getMembers().get("mediaType").toString().equals("audio")) {

                                        remoteAudioPacketsReceived = Integer.parseInt(item.getMembers().get("packetsReceived").toString());
                                        remoteAudioPacketsLost = Integer.parseInt(item.getMembers().get("packetsLost").toString());
                                        // Skipping a round with no new packets avoids division by
                                        // zero and keeps the previous rate.
                                        if (remoteAudioPacketsReceived - remoteAudioLastPacketsReceived != 0) {
                                            // Loss over the last round in integer arithmetic:
                                            // received 100→200 and lost 2→5 gives 3*100/100 = 3,
                                            // while 1 lost in 150 gives 100/150 = 0.
                                            remoteAudioPacketsLostrate = (remoteAudioPacketsLost - remoteAudioLastPacketsLost) * 100 / (remoteAudioPacketsReceived - remoteAudioLastPacketsReceived);
                                        }
                                        // Stored as the base for the next round's difference.
                                        remoteAudioLastPacketsReceived = Integer.parseInt(item.getMembers().get("packetsReceived").toString());
                                        remoteAudioLastPacketsLost = Integer.parseInt(item.getMembers().get("packetsLost").toString());
                                    }
                                }

                                // The id of the audio outbound record is kept so that the matching
                                // remote-inbound-rtp record can be found through its localId.
                                if (item.getType().equals("outbound-rtp")) {
                                    if (item.getMembers().containsKey("mediaType") && item.getMembers().get("mediaType").equals("audio")) {
                                        localAudioPacketsSent = Integer.parseInt(item.getMembers().get("packetsSent").toString());
                                        localAudioId = item.getId();
                                    }

                                }

                                if (item.getType().equals("remote-inbound-rtp")) {
                                    if (item.getMembers().containsKey("kind") && (item.getMembers().get("kind").toString().equals("audio"))) {

                                        // Matches against localAudioId, which may have been set by
                                        // this report or by an earlier one.
                                        if (item.getMembers().get("localId").toString().equals(localAudioId)) {

                                            localAudioPacketsLost = Integer.parseInt(item.getMembers().get("packetsLost").toString());
                                            if (localAudioPacketsSent - localAudioLastPacketsSent != 0) {
                                                // Computed in float, so 1 packet lost of 150 sent
                                                // gives about 0.67 percent.
                                                localAudioPacketsLostrate = (localAudioPacketsLost - localAudioLastPacketsLost) * 100f / (localAudioPacketsSent - localAudioLastPacketsSent);
                                            }
                                            localAudioLastPacketsSent = localAudioPacketsSent;
                                            localAudioLastPacketsLost = localAudioPacketsLost;
                                        }
                                    }
                                }
                            }

                        }
                    });

                    // Only the receive-side loss rate and the connection type are shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            monitorTextView.setText("Lost：" + remoteAudioPacketsLostrate + "%\nconnectType：" + connectType);
                        }
                    });

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }).start();
    }


    private TextView monitorTextView;
    int videoWidth = 0;
    int VideoHeight = 0;


    /**
     * Written by the stats callback and read by the UI update. The Last fields hold the previous
     * report's totals, so each rate covers a single monitor round.
     */
    public int localAudioPacketsLost = 0;
    public int localAudioPacketsSent = 0;
    public float localAudioPacketsLostrate = 0;

    public float remoteVideoPacketsLostrate = 0;
    public int remoteAudioPacketsLost = 0;
    public int remoteAudioPacketsReceived = 0;
    public float remoteAudioPacketsLostrate = 0;
    public int remoteAudioLastPacketsLost = 0;
    public int remoteAudioLastPacketsReceived = 0;
    public int localAudioLastPacketsLost = 0;
    public int localAudioLastPacketsSent = 0;
    /**
     * Starts empty, so the first screen update can show no type until a report has been delivered.
     */
    public String connectType = "";
    public float totalEncodeTime = 0;
    public int totalEncodedBytesTarget = 0;
    public float localVideoTargetBps = 0;


    public String localAudioId = "";

    int surfaceState;

    /**
     * The thread sees the flag only at its next loop check, so one more round, up to 2 s later,
     * can still run.
     */
    void stopMonitor() {
        monitor = false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * When super.onBackPressed finishes the activity, onDestroy runs after this method returns, so
     * the status set here still decides what onDestroy sends. For a caller, waiting or talking
     * becomes myHandup; for a callee, ringing becomes myReject and talking becomes myHandup. Any
     * other state is left unchanged, so nothing is sent.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (activityType.equals("call")) {
            if (chatStatus == VideoChatStatus.waitAccept) {
                chatStatus = VideoChatStatus.myHandup;
            }
            if (chatStatus == VideoChatStatus.chating) {
                chatStatus = VideoChatStatus.myHandup;
            }
        }

        if (activityType.equals("receive")) {

            if (chatStatus == VideoChatStatus.incoming) {
                chatStatus = VideoChatStatus.myReject;
            }

            if (chatStatus == VideoChatStatus.chating) {
                chatStatus = VideoChatStatus.myHandup;
            }
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleanup begins with the monitor so that its next loop check stops it.
        stopMonitor();

        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        if (timer != null) {
            timer.cancel();
        }

        // Resets the audio mode used for ringing or the call to normal and unmutes the microphone,
        // whatever state the call ended in.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setMicrophoneMute(false);


        // Removed before the connection is closed, so from here on no signaling message can create
        // a new connection through the handler.
        KeepAliveWebSocket.getInstance().removeSocketHandle(chatSocketMessageHandle);

        // The connection, if any, is closed before rtcInit is disposed, and nulled so the monitor
        // and handlers see no live connection. rtcInit is disposed also when no call connected.
        if (mPeerConnection != null) {
            mPeerConnection.close();
        }
        rtcInit.dispose();
        mPeerConnection = null;

        // Only statuses set by a local action send a message. States that come from the peer
        // (rejectCall, handup) send nothing, so a hang-up is not echoed back.
        if (this.chatStatus == VideoChatStatus.myReject) {
            BaseVideoSocketMessage be = new BaseVideoSocketMessage();
            be.setUserId(this.callUserId);
            KeepAliveWebSocket.getInstance().sendNotAckMessage(KeepAliveWebSocket.getInstance().getCommandId("RejectCall"), be);
        }

        if (this.chatStatus == VideoChatStatus.myHandup) {
            BaseVideoSocketMessage be = new BaseVideoSocketMessage();
            be.setUserId(this.callUserId);
            KeepAliveWebSocket.getInstance().sendNotAckMessage(KeepAliveWebSocket.getInstance().getCommandId("StopVideoChat"), be);
        }

    }


    /**
     * Besides logging, only onIceCandidate and onIceCandidatesRemoved change anything.
     */
    private PeerConnection.Observer mPeerConnectionObserver = new PeerConnection.Observer() {

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.i(TAG, "onSignalingChange: " + signalingState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            Log.i(TAG, "onIceConnectionChange: " + iceConnectionState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            Log.i(TAG, "onIceConnectionChange: " + b);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Log.i(TAG, "onIceGatheringChange: " + iceGatheringState);
        }

        // Each locally gathered candidate is sent at once as JSON, using the same label, id and
        // candidate keys that the GetCandidate branch reads, together with the peer's userId.
        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            Log.i(TAG, "onIceCandidate: " + iceCandidate);
            Map<String, Object> candidateJson = new HashMap<>();
            candidateJson.put("label", iceCandidate.sdpMLineIndex);
            candidateJson.put("id", iceCandidate.sdpMid);
            candidateJson.put("candidate", iceCandidate.sdp);

            HashMap hashMap = new HashMap();
            hashMap.put("userId", callUserId);
            hashMap.put("candidate", JsonUtils.getJson(candidateJson));
            Log.d(TAG, "onIceCandidate: " + iceCandidate.sdp);
            KeepAliveWebSocket.getInstance().sendNotAckMessage(KeepAliveWebSocket.getInstance().getCommandId("SendCandidate"), hashMap);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            for (int i = 0; i < iceCandidates.length; i++) {
                Log.i(TAG, "onIceCandidatesRemoved: " + iceCandidates[i]);
            }
            // Applies the removals that WebRTC reports to this connection as well.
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

            rtpReceiver.track();

        }
    };


    /**
     * Always logs. It appends to the on-screen log only when the app's BuildConfig.DEBUG, read by
     * reflection, is Boolean true, so a null result from a missing class counts as false. The
     * append runs on the UI thread, so callers on any thread can use it.
     */
    private void logcatOnUI(final String msg) {
        Log.i(TAG, msg);
        if (Boolean.TRUE.equals(getBuildConfigValue(this, "DEBUG"))) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CharSequence logcatText = mLogcatView.getText() + "\n" + msg;
                    mLogcatView.setText(logcatText);
                }
            });
        }
    }


    /**
     * Switches to communication mode and turns the speakerphone off if it is on; any exception is
     * only printed, and the mode stays as far as the steps got.
     */
    protected void closeSpeakerOn() {

        try {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides routing sound to the speaker, it ends the ringtone: the ringtone is stopped and
     * nulled and the restart timer is cancelled. Call setup on either side goes through here.
     */
    protected void openSpeakerOn() {
        logcatOnUI("on speaker on");
        try {
            // The call mode is always set; the speaker changes only when it is off.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
            }

            if (this.ringtone != null) {
                this.ringtone.stop();
                this.ringtone = null;
                if (this.timer != null) {
                    this.timer.cancel();
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

    }



    /**
     * 更新按钮的状态
     */
    private void updateButton() {


        // Every change goes through runOnUiThread because the socket handler calls this too. A
        // callee sees the accept and reject panel only while the status is incoming; a caller
        // always sees only the hang-up button.
        if (this.activityType.equals("receive")) {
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

        if (this.activityType.equals("call")) {
            runOnUiThread(() -> {
                comingCallLayout.setVisibility(View.GONE);
                mHandUpBtn.setVisibility(View.VISIBLE);
            });
        }

    }


    /**
     * Callee step, run after the offer has been set as the remote description. It creates the
     * answer with empty constraints, sets it locally and sends it as JSON {type: answer, sdp}
     * under SendAnswerSDP. startMonitor runs at once, not after the answer has been created.
     */
    public void doAnswerCall() {
        openSpeakerOn();
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        mPeerConnection.createAnswer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                Log.i(TAG, "Create answer success !");
                mPeerConnection.setLocalDescription(new SimpleSdpObserver(), sessionDescription);

                HashMap hashMap = new HashMap();
                hashMap.put("userId", callUserId);
                Map<String, Object> sdpJson = new HashMap<>();
                sdpJson.put("type", "answer");
                sdpJson.put("sdp", sessionDescription.description);
                hashMap.put("sdp", JsonUtils.getJson(sdpJson));
                KeepAliveWebSocket.getInstance().sendNotAckMessage(KeepAliveWebSocket.getInstance().getCommandId("SendAnswerSDP"), hashMap);
            }
        }, sdpMediaConstraints);
        startMonitor();
    }


    /**
     * Caller step, run after GetAcceptCall. The ringtone is stopped, openSpeakerOn then sets
     * communication mode, and the offer, which asks to receive audio and video, is set locally and
     * sent as JSON under SendSDP.
     */
    public void doStartCall() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setMicrophoneMute(false);


        if (this.ringtone != null) {
            this.ringtone.stop();
            this.ringtone = null;
            if (this.timer != null) {
                this.timer.cancel();
            }
        }
        openSpeakerOn();
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        sdpMediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        mPeerConnection.createOffer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                Log.i(TAG, "Create local offer success");
                mPeerConnection.setLocalDescription(new SimpleSdpObserver(), sessionDescription);

                HashMap hashMap = new HashMap();
                hashMap.put("userId", callUserId);
                Map<String, Object> sdpJson = new HashMap<>();
                sdpJson.put("type", "offer");
                sdpJson.put("sdp", sessionDescription.description);
                hashMap.put("sdp", JsonUtils.getJson(sdpJson));
                KeepAliveWebSocket.getInstance().sendNotAckMessage(KeepAliveWebSocket.getInstance().getCommandId("SendSDP"), hashMap);

            }
        }, sdpMediaConstraints);
    }

    /**
     * The button is disabled so that a second tap sends no second AcceptCall. The status stays
     * incoming until the offer arrives as GetSDP, so the accept panel stays visible until then.
     */
    public void onClickAccept(View view) {

        mAnswerBtn.setEnabled(false);
        BaseVideoSocketMessage be = new BaseVideoSocketMessage();
        be.setUserId(this.callUserId);
        KeepAliveWebSocket.getInstance().sendNotAckMessage(KeepAliveWebSocket.getInstance().getCommandId("AcceptCall"), be);

    }

    /**
     * myReject makes onDestroy send RejectCall to the peer.
     */
    public void onClickReject(View view) {
        this.chatStatus = VideoChatStatus.myReject;
        this.finish();

    }


    /**
     * myHandup makes onDestroy send StopVideoChat to the peer.
     */
    public void onClickStop(View view) {
        this.chatStatus = VideoChatStatus.myHandup;
        this.finish();

    }


    /**
     * An SdpObserver that only logs. The anonymous subclasses above override onCreateSuccess to
     * set and send the description, and failures are only logged.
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
        public void onCreateFailure(String msg) {
            Log.e(TAG, "SdpObserver onCreateFailure: " + msg);
        }

        @Override
        public void onSetFailure(String msg) {
            Log.e(TAG, "SdpObserver onSetFailure: " + msg);
        }
    }


    /**
     * Loads <packageName>.BuildConfig by reflection and reads the named public static field. It
     * returns null when the class or the field is missing or cannot be accessed.
     */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            //通过包名拿到该app的BuildConfig类
            Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
            //通过Class 拿到相应的变量
            // BuildConfig.DEBUG 为boolean类型  其他可以为int String float double等
            Field field = clazz.getField(fieldName);
            //获取变量值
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

}
