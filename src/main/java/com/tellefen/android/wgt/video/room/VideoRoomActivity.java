/*
 * Runs a multi-party video room over a Janus server's WebSocket API, either opening a new room or
 * joining the one its intent names. Setup is a chain of replies: create session, attach the
 * publisher handle, create the room if master, join, publish, then subscribe to each publisher
 * already in the room. Each Janus message arrives on the socket thread, is moved to the main
 * thread, and is matched by its transaction id to the callback that send stored, so the maps are
 * read and written on the main thread. Room events later add subscriptions or tear them down;
 * hanging up leaves the room, destroys the session and finishes the activity.
 */
package com.tellefen.android.wgt.video.room;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tellefen.android.wgt.base.DensityUtil;
import com.tellefen.android.wgt.base.R;
import com.tellefen.android.wgt.video.RtcInit;
import com.tellefen.android.wgt.video.VideoCallActivity;
import com.tellefen.android.wgt.video.VideoConfiguration;
import com.tellefen.android.wgt.video.entity.userItem;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * A multi-party video room on the Janus server (videoroom plugin over its WebSocket API). Started by
 * VideoCallModule.roomcall, this user opens a new room (the master); started by CallReceiver, an
 * invited user joins roomId. Every participant has a CallVideoItem tile keyed by its Janus handle
 * id; the selected one fills the full view. CallFragment holds the controls.
 */
public class VideoRoomActivity extends BaseAppCompatActivity implements CallFragment.OnCallEvents {
    private static final String TAG = "VideoRoomActivity";
    /**
     * Lets onActivityResult tell the user list's result apart from any other.
     */
    private static final int USER_LIST_REQUEST = 1;
    /**
     * Janus ends a session that stays silent past its timeout, so once the session exists a
     * keepalive goes out every 25 s.
     */
    private static final long KEEPALIVE_MS = 25000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Replies awaited, by Janus transaction; everything Janus sends is handled on the main thread. */
    private final Map<String, Consumer<JSONObject>> transactions = new HashMap<>();
    /**
     * Insertion-ordered, with the local tile first. Its size is the participant count: the local
     * user plus one per subscribed feed.
     */
    private final Map<BigInteger, CallVideoItem> tiles = new LinkedHashMap<>();
    /** Subscriber handle -> the publisher (user) id it receives. */
    private final Map<BigInteger, Long> feeds = new HashMap<>();
    /**
     * Subscriber handle to its receiving connection; closed in removeFeed and onDestroy.
     */
    private final Map<BigInteger, PeerConnection> subscriptions = new HashMap<>();
    /**
     * Filled only when a subscription's video track arrives, so select finds null for a feed whose
     * video has not started yet.
     */
    private final Map<BigInteger, VideoTrack> videoTracks = new HashMap<>();
    /** Tiles of invited users, until they join. */
    private final Map<Long, CallVideoItem> invited = new HashMap<>();

    private WebSocket janus;
    private RtcInit rtcInit;
    private CallFragment callFragment;
    private SurfaceViewRenderer fullView;
    private LinearLayout itemsLayout;
    private CallVideoItem localItem;
    private VideoTrack fullViewTrack;
    private boolean isMaster;
    private long userId;
    private String userName;
    private long msgRoomId;
    /**
     * Zero until the create reply arrives, so send leaves session_id out of the create request
     * itself.
     */
    private long sessionId;
    /**
     * Null until the first attach reply, which onCallHangUp checks before sending leave.
     */
    private BigInteger publisherHandle;
    /**
     * Returned by the publisher join and sent with every subscriber join, so Janus ties those
     * subscriptions to this participant.
     */
    private Long privateId;
    /**
     * Zero means this user opens a new room; in that case createSession replaces it with the room
     * id that Janus created.
     */
    long room;
    PeerConnection publisherConnection;

    /**
     * Re-posts itself every time it runs; only onDestroy's removeCallbacks stops the loop.
     */
    private final Runnable keepAlive = new Runnable() {
        @Override
        public void run() {
            send(janusMessage("keepalive"), null);
            handler.postDelayed(this, KEEPALIVE_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_room);
        Intent intent = getIntent();
        // Missing extras default to 0; a missing roomId therefore makes this user the master of a
        // new room.
        userId = intent.getLongExtra("userId", 0);
        userName = intent.getStringExtra("userName");
        msgRoomId = intent.getLongExtra("msgRoomId", 0);
        room = intent.getLongExtra("roomId", 0);
        // An invitation names its room; roomcall opens a new one.
        isMaster = room == 0;
        fullView = findViewById(R.id.full_view);
        itemsLayout = findViewById(R.id.layout_items);
        findViewById(R.id.btn_hangup_call).setOnClickListener(v -> onCallHangUp());

        // addItem runs while rtcInit is still null, so it skips renderer init, and the local
        // renderer goes to rtcInit.init instead.
        localItem = addItem(userName);
        rtcInit = new RtcInit(this, "");
        rtcInit.init(localItem.getRenderer(), fullView);
        rtcInit.getVideoTrack().addSink(localItem.getRenderer());
        // The full view starts out on the local camera, until the user selects another tile.
        showInFullView(rtcInit.getVideoTrack());
        // Captures at 1280×720 and 30 fps; onCaptureFormatChange can change this later.
        rtcInit.getVideoCapturer().startCapture(1280, 720, 30);

        callFragment = new CallFragment();
        getFragmentManager().beginTransaction().add(R.id.call_fragment_container, callFragment).commit();

        // Janus's WebSocket transport expects the janus-protocol subprotocol on the upgrade
        // request.
        Request request = new Request.Builder().url(VideoConfiguration.getInstance().getJanusServerUrl())
                .header("Sec-WebSocket-Protocol", "janus-protocol").build();
        janus = new OkHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // OkHttp calls back on its own thread, so session setup is posted to the main
                // thread along with every other step that touches state.
                runOnUiThread(() -> createSession());
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Parsing happens on the main thread inside the posted task, before the message is
                // dispatched.
                runOnUiThread(() -> onJanusMessage(JSON.parseObject(text)));
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.d(TAG, "onFailure: " + t);
                // A failed connection only shows a toast; the activity stays open with the local
                // video.
                runOnUiThread(() -> logAndToast("视频服务器连接失败"));
            }
        });
    }

    /** The fragment's views exist from here on. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        callFragment.setUsername(userName);
        callFragment.initGroupInfo(isMaster);
        // Only the local user is counted until subscribe raises the number.
        callFragment.setGroupInfo(1);
    }

    private void createSession() {
        send(janusMessage("create"), reply -> {
            // The keepalive can start only now, since send stamps it with this session id.
            sessionId = reply.getJSONObject("data").getLongValue("id");
            handler.postDelayed(keepAlive, KEEPALIVE_MS);
            attach(handle -> {
                publisherHandle = handle;
                localItem.setHandleId(handle);
                // The local tile is keyed by the publisher handle, which is how select knows to
                // show the local track for it.
                tiles.put(handle, localItem);
                if (isMaster) {
                    JSONObject create = new JSONObject();
                    create.put("request", "create");
                    // A create request without a room id lets Janus pick one; the room id in its
                    // reply is what joinAsPublisher then joins.
                    message(handle, create, null, created -> {
                        room = pluginData(created).getLongValue("room");
                        joinAsPublisher();
                    });
                } else {
                    joinAsPublisher();
                }
            });
        });
    }

    private void joinAsPublisher() {
        JSONObject join = new JSONObject();
        join.put("request", "join");
        join.put("ptype", "publisher");
        join.put("room", room);
        // Joins with the app's user id, so other participants see that id as this user's feed id;
        // the invited map and the user list rely on this.
        join.put("id", userId);
        join.put("display", userName);
        message(publisherHandle, join, null, joined -> {
            JSONObject data = pluginData(joined);
            privateId = data.getLong("private_id");
            // Publishing starts before the existing publishers are subscribed, so the join reply's
            // list is handled after the offer is under way.
            publish();
            onPublishers(data.getJSONArray("publishers"));
        });
    }

    /** Offers the local tracks; Janus's answer is applied to the publisher connection. */
    private void publish() {
        publisherConnection = rtcInit.createPeerConnection(new RoomObserver(publisherHandle));
        // createOffer calls back on a WebRTC thread, which is why the publish message is posted
        // back to the main thread.
        publisherConnection.createOffer(new VideoCallActivity.SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription offer) {
                publisherConnection.setLocalDescription(new VideoCallActivity.SimpleSdpObserver(), offer);
                JSONObject body = new JSONObject();
                body.put("request", "publish");
                body.put("audio", true);
                body.put("video", true);
                runOnUiThread(() -> message(publisherHandle, body, jsep(offer), configured -> {
                    // The event that answers publish carries Janus's SDP answer in jsep; it
                    // completes the offer/answer exchange on the publisher connection.
                    JSONObject answer = configured.getJSONObject("jsep");
                    if (answer != null) {
                        publisherConnection.setRemoteDescription(new VideoCallActivity.SimpleSdpObserver(),
                                new SessionDescription(SessionDescription.Type.ANSWER, answer.getString("sdp")));
                    }
                }));
            }
        }, new MediaConstraints());
    }

    private void onPublishers(JSONArray publishers) {
        if (publishers == null) return;
        for (int i = 0; i < publishers.size(); i++) {
            JSONObject publisher = publishers.getJSONObject(i);
            long feed = publisher.getLongValue("id");
            // Skips this user's own feed and any feed that already has a subscriber handle. For
            // example, given publishers with ids [7, userId], only 7 is subscribed.
            if (feed != userId && !feeds.containsValue(feed)) subscribe(feed, publisher.getString("display"));
        }
    }

    /** A handle of its own per publisher: join as its subscriber, answer its offer, start. */
    private void subscribe(long feed, String display) {
        attach(handle -> {
            feeds.put(handle, feed);
            // An invitee's waiting tile is reused as their live tile: the invited map is keyed by
            // user id, which is the same value as the feed id.
            CallVideoItem item = invited.remove(feed);
            if (item != null) {
                item.HideInviterView();
            } else {
                item = addItem(display);
            }
            item.SetUsername(display);
            item.setHandleId(handle);
            tiles.put(handle, item);
            // The count includes the local tile, so one remote feed shows as 2.
            callFragment.setGroupInfo(tiles.size());

            JSONObject join = new JSONObject();
            join.put("request", "join");
            join.put("ptype", "subscriber");
            join.put("room", room);
            join.put("feed", feed);
            join.put("private_id", privateId);
            message(handle, join, null, attached -> {
                JSONObject offer = attached.getJSONObject("jsep");
                // Without an offer there is nothing to answer; the tile stays in place without
                // video.
                if (offer == null) return;
                PeerConnection connection = rtcInit.createPeerConnection(new RoomObserver(handle));
                subscriptions.put(handle, connection);
                // The remote offer must be set before createAnswer, or WebRTC has nothing to
                // answer.
                connection.setRemoteDescription(new VideoCallActivity.SimpleSdpObserver(),
                        new SessionDescription(SessionDescription.Type.OFFER, offer.getString("sdp")));
                connection.createAnswer(new VideoCallActivity.SimpleSdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription answer) {
                        connection.setLocalDescription(new VideoCallActivity.SimpleSdpObserver(), answer);
                        JSONObject start = new JSONObject();
                        start.put("request", "start");
                        start.put("room", room);
                        // start carries the answer; after it Janus begins sending the feed's media
                        // on this handle.
                        runOnUiThread(() -> message(handle, start, jsep(answer), null));
                    }
                }, new MediaConstraints());
            });
        });
    }

    /**
     * Tears down one subscription: it removes the tile, closes the connection, detaches the Janus
     * handle and lowers the participant count.
     */
    private void removeFeed(long feed) {
        for (Map.Entry<BigInteger, Long> entry : feeds.entrySet()) {
            if (entry.getValue() != feed) continue;
            BigInteger handle = entry.getKey();
            feeds.remove(handle);
            itemsLayout.removeView(tiles.remove(handle));
            PeerConnection connection = subscriptions.remove(handle);
            if (connection != null) connection.close();
            // If the departing feed was in the full view, the view falls back to the local camera.
            if (fullViewTrack != null && fullViewTrack == videoTracks.remove(handle)) select(publisherHandle);
            JSONObject detach = janusMessage("detach");
            detach.put("handle_id", handle);
            send(detach, null);
            callFragment.setGroupInfo(tiles.size());
            // Returning right after feeds.remove means the loop never goes on to iterate a map it
            // has just changed.
            return;
        }
    }

    private void onJanusMessage(JSONObject message) {
        String type = message.getString("janus");
        // Janus first acks a message and only later sends the event for the same transaction, so
        // acks return here before the callback is consumed.
        if ("ack".equals(type)) return;
        String transaction = message.getString("transaction");
        JSONObject data = pluginData(message);
        // An error is either a top-level Janus error or an error field in the plugin's data, and
        // both end up in a toast.
        String error = "error".equals(type) ? message.getJSONObject("error").getString("reason")
                : data != null && data.containsKey("error") ? data.getString("error") : null;
        // The callback is removed even when the reply is an error, so a failed step ends its setup
        // chain at that point.
        Consumer<JSONObject> reply = transaction == null ? null : transactions.remove(transaction);
        if (error != null) {
            logAndToast(error);
        } else if (reply != null) {
            reply.accept(message);
        } else if ("event".equals(type) && data != null) {
            // news of the room: publishers that came, went or stopped publishing
            onPublishers(data.getJSONArray("publishers"));
            // Only a numeric leaving or unpublished value names a feed to drop; any other value is
            // ignored by the instanceof check.
            Object gone = data.containsKey("leaving") ? data.get("leaving") : data.get("unpublished");
            if (gone instanceof Number) removeFeed(((Number) gone).longValue());
        }
    }

    /**
     * Null for messages that carry no plugin data, such as the replies to create and attach.
     */
    private static JSONObject pluginData(JSONObject message) {
        JSONObject plugin = message.getJSONObject("plugindata");
        return plugin == null ? null : plugin.getJSONObject("data");
    }

    private JSONObject janusMessage(String type) {
        JSONObject message = new JSONObject();
        message.put("janus", type);
        return message;
    }

    private void send(JSONObject message, Consumer<JSONObject> reply) {
        // Each message gets a fresh random transaction id, which onJanusMessage uses to find the
        // waiting callback.
        String transaction = UUID.randomUUID().toString();
        message.put("transaction", transaction);
        if (sessionId != 0) message.put("session_id", sessionId);
        // Messages sent without a callback leave no entry behind, so their replies fall through to
        // the event branch.
        if (reply != null) transactions.put(transaction, reply);
        janus.send(message.toJSONString());
    }

    private void attach(Consumer<BigInteger> attached) {
        JSONObject attach = janusMessage("attach");
        attach.put("plugin", "janus.plugin.videoroom");
        // Janus replies with the new handle's id in data.id. It is read as BigInteger, the key
        // type of tiles, feeds and subscriptions.
        send(attach, reply -> attached.accept(reply.getJSONObject("data").getBigInteger("id")));
    }

    private void message(BigInteger handle, JSONObject body, JSONObject jsep, Consumer<JSONObject> reply) {
        JSONObject message = janusMessage("message");
        message.put("handle_id", handle);
        message.put("body", body);
        if (jsep != null) message.put("jsep", jsep);
        send(message, reply);
    }

    private static JSONObject jsep(SessionDescription description) {
        JSONObject jsep = new JSONObject();
        // canonicalForm gives the lowercase type names, "offer" or "answer", that Janus expects in
        // jsep.
        jsep.put("type", description.type.canonicalForm());
        jsep.put("sdp", description.description);
        return jsep;
    }

    /** Trickles a handle's candidates to Janus and renders the video a subscription brings. */
    private class RoomObserver implements PeerConnection.Observer {
        /**
         * Set when the observer is created, so its candidates go to this handle and its track goes
         * to this handle's tile.
         */
        private final BigInteger handle;

        RoomObserver(BigInteger handle) {
            this.handle = handle;
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            JSONObject json = new JSONObject();
            json.put("candidate", candidate.sdp);
            json.put("sdpMid", candidate.sdpMid);
            json.put("sdpMLineIndex", candidate.sdpMLineIndex);
            // WebRTC reports candidates on its own thread, so sending is posted to the main
            // thread.
            runOnUiThread(() -> trickle(json));
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            if (state == PeerConnection.IceGatheringState.COMPLETE) {
                JSONObject completed = new JSONObject();
                // completed: true tells Janus that this handle has no more candidates to trickle.
                completed.put("completed", true);
                runOnUiThread(() -> trickle(completed));
            }
        }

        private void trickle(JSONObject candidate) {
            JSONObject trickle = janusMessage("trickle");
            trickle.put("handle_id", handle);
            trickle.put("candidate", candidate);
            send(trickle, null);
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            // Only video is routed to a renderer; audio tracks are left alone here.
            if (!(receiver.track() instanceof VideoTrack)) return;
            VideoTrack track = (VideoTrack) receiver.track();
            runOnUiThread(() -> {
                CallVideoItem item = tiles.get(handle);
                // The feed may have been removed before its track arrived; in that case the track
                // is not recorded.
                if (item == null) return;
                videoTracks.put(handle, track);
                track.addSink(item.getRenderer());
            });
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            Log.d(TAG, "onIceConnectionChange: " + handle + " " + state);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }

    private CallVideoItem addItem(String name) {
        CallVideoItem item = new CallVideoItem(this);
        item.SetUsername(name);
        // Each tile's renderer needs the shared EGL context once rtcInit exists. The local tile,
        // created earlier, is set up by rtcInit.init instead.
        if (rtcInit != null) item.getRenderer().init(rtcInit.getEglBase().getEglBaseContext(), null);
        item.setItemClick(this::select);
        // A click passes the tile's handle to select. A waiting invitee's tile is not in tiles, so
        // clicking it does nothing.
        item.setOnClickListener(v -> item.getItemClick().click(item.getHandleId()));
        // 90 dp wide: 180 px at density 2.0, and as tall as the strip.
        itemsLayout.addView(item, new LinearLayout.LayoutParams(DensityUtil.dip2px(this, 90), LinearLayout.LayoutParams.MATCH_PARENT));
        return item;
    }

    /** The participant of that handle fills the full view, with its name and mic state. */
    private void select(BigInteger handle) {
        CallVideoItem item = tiles.get(handle);
        if (item == null) return;
        // For a remote feed the track is null until onAddTrack, and showing null simply empties
        // the full view.
        showInFullView(handle.equals(publisherHandle) ? rtcInit.getVideoTrack() : videoTracks.get(handle));
        callFragment.setUsername(item.GetUsername());
        callFragment.setMicImageDrawable(item.GetAudioIv().getDrawable());
    }

    private void showInFullView(VideoTrack track) {
        // The old track is detached first, so it stops drawing into the full view before the new
        // one is attached.
        if (fullViewTrack != null) fullViewTrack.removeSink(fullView);
        fullViewTrack = track;
        if (track != null) track.addSink(fullView);
    }

    @Override
    public void onCallHangUp() {
        // publisherHandle is null when hang-up comes before the first attach reply; then there is
        // no room to leave.
        if (publisherHandle != null) {
            JSONObject leave = new JSONObject();
            leave.put("request", "leave");
            message(publisherHandle, leave, null, null);
        }
        // Destroying the session releases every handle it holds on the server. finish then leads
        // to onDestroy, which closes the local connections.
        send(janusMessage("destroy"), null);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back works as hang-up, so leaving the screen always leaves the room.
        onCallHangUp();
    }

    @Override
    public void onCameraSwitch() {
        rtcInit.getVideoCapturer().switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFront) {
                rtcInit.setCurrentCameraFront(isFront);
            }

            @Override
            public void onCameraSwitchError(String error) {
                Log.d(TAG, "onCameraSwitchError: " + error);
            }
        });
    }

    @Override
    public void onVideoScalingSwitch(RendererCommon.ScalingType scalingType) {
        fullView.setScalingType(scalingType);
        // The same scaling is applied to every tile's renderer and to the full view alike.
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            ((CallVideoItem) itemsLayout.getChildAt(i)).getRenderer().setScalingType(scalingType);
        }
    }

    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {
        rtcInit.getVideoCapturer().changeCaptureFormat(width, height, framerate);
    }

    @Override
    public boolean onToggleMic() {
        AudioTrack audio = rtcInit.getAudioTrack();
        // Returns the new state; the local tile's mic icon follows it.
        audio.setEnabled(!audio.enabled());
        localItem.setHandleIdMicEnabled(audio.enabled());
        localItem.GetAudioIv().setImageResource(audio.enabled() ? R.drawable.ic_mic_white_24dp : R.drawable.ic_mic_off_white_24dp);
        return audio.enabled();
    }

    @Override
    public boolean onToggleVid() {
        VideoTrack video = rtcInit.getVideoTrack();
        video.setEnabled(!video.enabled());
        return video.enabled();
    }

    /** The chat room's users, to invite; those in the room (this user and the feeds) are marked. */
    @Override
    public void onOpenUserList() {
        // Ids are strings: this user plus one per subscribed feed, which the list marks as already
        // in the room.
        ArrayList<String> inRoom = new ArrayList<>();
        inRoom.add(String.valueOf(userId));
        for (Long feed : feeds.values()) inRoom.add(String.valueOf(feed));
        Intent intent = new Intent(this, UserListActivity.class);
        intent.putStringArrayListExtra("userlist", inRoom);
        intent.putExtra("msgRoomId", msgRoomId);
        intent.putExtra("roomId", room);
        startActivityForResult(intent, USER_LIST_REQUEST);
    }

    /** Invited users (result 1, extra "user") get a tile that waits for them. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 from the user-list request with data counts as an invitation.
        if (requestCode != USER_LIST_REQUEST || resultCode != 1 || data == null) return;
        for (userItem user : (ArrayList<userItem>) data.getSerializableExtra("user")) {
            CallVideoItem item = addItem(user.name);
            item.ShowInviterView(user.name + " 等待接听…");
            // Keyed by user id, so subscribe can find this tile when that user's feed appears.
            invited.put(user.userId, item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the keepalive first, so no message is sent on a socket that is about to close.
        handler.removeCallbacks(keepAlive);
        for (PeerConnection connection : subscriptions.values()) connection.close();
        if (publisherConnection != null) publisherConnection.close();
        // 1000 is the normal WebSocket close code.
        janus.close(1000, null);
        try {
            // stopCapture can be interrupted; the error is only printed, and dispose still runs.
            rtcInit.getVideoCapturer().stopCapture();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        rtcInit.dispose();
    }
}
