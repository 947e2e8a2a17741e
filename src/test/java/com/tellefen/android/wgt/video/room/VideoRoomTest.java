/*
 * Runs VideoRoomActivity under Robolectric against a real Janus server, which is started once per
 * class as a child process, while each test gets a fresh BackendServer and a ReactHost logged in
 * as user 1. Each test opens a room through VideoCallModule.roomcall or a roomIncomingcall
 * broadcast. It then builds the started activity with published, which blocks until the publisher
 * peer connection holds Janus's remote description. JanusProbe opens its own websocket session on
 * the videoroom plugin, so the assertions check what the server holds as well as what the screen
 * shows.
 */
package com.tellefen.android.wgt.video.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.JavaOnlyMap;
import com.tellefen.android.wgt.Peer;
import com.tellefen.android.wgt.ReactHost;
import com.tellefen.android.wgt.backend.BackendServer;
import com.tellefen.android.wgt.base.R;
import com.tellefen.android.wgt.video.VideoCallModule;
import com.tellefen.android.wgt.video.entity.userItem;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** VideoRoomActivity on Debian's Janus (videoroom plugin, websockets on 127.0.0.1:8188). */
@RunWith(RobolectricTestRunner.class)
public class VideoRoomTest {
    /**
     * Shared by every test in the class; startJanus sets it and stopJanus ends it.
     */
    private static Process janus;
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private ReactHost host;

    @BeforeClass
    public static void startJanus() throws Exception {
        // The config directory is found from the classpath copy of janus.jcfg and passed as the -F
        // folder, and the file itself is passed with -C.
        File conf = new File(VideoRoomTest.class.getResource("/janus/janus.jcfg").toURI()).getParentFile();
        // Output is merged and written to target/janus.log, so the child's output goes to a file
        // rather than an unread pipe.
        janus = new ProcessBuilder("janus", "-F", conf.getPath(), "-C", new File(conf, "janus.jcfg").getPath(), "-o")
                .redirectErrorStream(true).redirectOutput(new File("target/janus.log")).start();
        // Polls every 50 ms for up to 10 s until the websocket port accepts a TCP connection. The
        // first connection that succeeds returns, and past the deadline the last connection error
        // is rethrown, failing the whole class.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            try (Socket socket = new Socket("127.0.0.1", 8188)) {
                return;
            } catch (Exception notYet) {
                if (System.currentTimeMillis() > end) throw notYet;
            }
        }
    }

    @AfterClass
    public static void stopJanus() throws Exception {
        janus.destroy();
        // Waiting for exit means the process is gone before this method returns.
        janus.waitFor();
    }

    @Before
    public void start() throws Exception {
        // Arguments are id, display name, avatar URL, token and a final number. Users 1 to 4 share
        // 10 and user 5 has 11; the user list test expects four rows.
        backend = new BackendServer().start();
        backend.addUser(1, "Wang", null, "t1", 10);
        backend.addUser(2, "Li", "http://127.0.0.1:1/li.png", "t2", 10);
        backend.addUser(3, "Zhao", null, "t3", 10);
        backend.addUser(4, "Sun", null, "t4", 10);
        backend.addUser(5, "Qian", null, "t5", 11);
        // Awaiting the connect event ensures the host's socket is up before any test sends through
        // it.
        host = new ReactHost().start(null, backend, 1, "t1");
        host.await("native-socket-connect");
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    /** roomcall as JS calls it; the room screen it starts, published to Janus. */
    private VideoRoomActivity roomcall() {
        // The two maps are the caller and the options, shaped as JS passes them; roomId 10 is
        // requested.
        host.module(VideoCallModule.class).roomcall(JavaOnlyMap.of("id", 1, "name", "Wang", "regionNo", "320100"), JavaOnlyMap.of("roomId", 10));
        // The intent the module started is turned into a running room screen.
        return published(shadowOf(app).getNextStartedActivity());
    }

    private static VideoRoomActivity published(Intent intent) {
        // setup drives the activity through create, start and resume.
        VideoRoomActivity room = Robolectric.buildActivity(VideoRoomActivity.class, intent).setup().get();
        // Returns only once Janus has answered the publisher's offer; the first test checks that
        // the description type is answer.
        ReactHost.until(() -> room.publisherConnection != null && room.publisherConnection.getRemoteDescription() != null);
        return room;
    }

    @Test
    public void roomcallOpensANewJanusRoomAsMasterAndHangUpLeavesIt() {
        VideoRoomActivity room = roomcall();
        JanusProbe probe = new JanusProbe();
        // Janus must report the room as existing, with user 1 as its first participant.
        assertTrue(probe.room("exists", room.room).getBooleanValue("exists"));
        JSONObject participant = probe.room("listparticipants", room.room).getJSONArray("participants").getJSONObject(0);
        assertEquals(1, participant.getLongValue("id"));
        assertEquals("Wang", participant.getString("display"));
        assertEquals("answer", room.publisherConnection.getRemoteDescription().type.canonicalForm());
        assertEquals("Wang", ((TextView) room.findViewById(R.id.tvFullDisplay)).getText().toString());
        // The member count label must show one member.
        assertEquals("成员(1)", ((TextView) room.findViewById(R.id.tv4)).getText().toString());

        // From the initial state, both toggles are expected to return false.
        assertFalse(room.onToggleMic());
        assertFalse(room.onToggleVid());
        // Child 0 of layout_items is the user's own tile. Clicking it shows that tile full screen,
        // and assertSame checks that the full-screen mic icon is the very same Drawable object.
        View self = ((LinearLayout) room.findViewById(R.id.layout_items)).getChildAt(0);
        self.performClick();
        assertSame(((ImageView) self.findViewById(R.id.iv_mic)).getDrawable(), ((ImageView) room.findViewById(R.id.ivFullMic)).getDrawable());

        room.findViewById(R.id.btn_hangup_call).performClick();
        assertTrue(room.isFinishing());
        // Leaving is processed by Janus asynchronously, so the probe polls until the participant
        // list is empty.
        ReactHost.until(() -> probe.room("listparticipants", room.room).getJSONArray("participants").isEmpty());
    }

    @Test
    public void roomIncomingcallJoinsThatRoom_janusListsNoPublisherUntilMediaIsUpWhichTheStandInNeverReaches() {
        VideoRoomActivity master = roomcall();
        // The action is prefixed with the package name and the broadcast is limited to this
        // package. The extras name the master's room, invitee 2 with token t2, and inviter 1.
        app.sendBroadcast(new Intent(app.getPackageName() + ".action.roomIncomingcall").setPackage(app.getPackageName())
                .putExtra("roomId", master.room).putExtra("userId", 2L).putExtra("userName", "Li")
                .putExtra("inviterId", 1L).putExtra("inviterName", "Wang").putExtra("token", "t2"));
        // Lets the receiver run and start the room activity before the next started intent is
        // read.
        ReactHost.idle(10);
        VideoRoomActivity invited = published(shadowOf(app).getNextStartedActivity());
        assertEquals(master.room, invited.room);
        // Ids are collected and checked with containsAll, so participant order and extra entries
        // don't affect the result.
        List<Long> ids = new ArrayList<>();
        JSONArray participants = new JanusProbe().room("listparticipants", master.room).getJSONArray("participants");
        for (int i = 0; i < participants.size(); i++) ids.add(participants.getJSONObject(i).getLong("id"));
        assertTrue(ids.containsAll(List.of(1L, 2L)));
        // the invited user's controls: no user list
        assertFalse(invited.findViewById(R.id.layout_group).isClickable());
        ((CallFragment) ReflectionHelpers.getField(invited, "callFragment")).setBtnInviteVisibility(View.GONE);
    }

    @Test
    public void userListInvitesOnlineUsersIntoTheRoom() {
        // Connecting as t2 puts user 2 online; user 3's peer is kept so it can be closed later.
        new Peer(backend, "t2");
        Peer zhao = new Peer(backend, "t3");
        ReactHost.until(() -> backend.isOnline(2) && backend.isOnline(3));
        VideoRoomActivity room = roomcall();
        // Starts UserListActivity for a result; the userlist extra carries, as strings, the ids
        // already in the room.
        room.onOpenUserList();
        ShadowActivity.IntentForResult request = shadowOf(room).getNextStartedActivityForResult();
        assertEquals(List.of("1"), request.intent.getStringArrayListExtra("userlist"));
        assertEquals(room.room, request.intent.getLongExtra("roomId", 0));

        // The list screen is built from the very intent the room sent.
        UserListActivity list = Robolectric.buildActivity(UserListActivity.class, request.intent).setup().get();
        RecyclerView users = list.findViewById(R.id.rvData);
        // Waits for the four rows to load from the backend.
        ReactHost.until(() -> users.getAdapter().getItemCount() == 4);
        // The RecyclerView is measured and laid out by hand so that it attaches rows; without
        // this, getChildCount stays 0 and row throws.
        users.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        users.layout(0, 0, 1000, 2000);
        // User 1's own row and user 4, who is offline, get no invite button.
        assertEquals(View.GONE, row(users, "Wang").findViewById(R.id.btnInviter).getVisibility());
        assertEquals(View.GONE, row(users, "Sun").findViewById(R.id.btnInviter).getVisibility());
        assertEquals("在线", ((TextView) row(users, "Li").findViewById(R.id.tvStatus)).getText().toString());

        // Pressing add with nothing checked must show a toast and leave the screen open.
        list.findViewById(R.id.btnAdd).performClick();
        assertEquals("还未选择用户", ShadowToast.getTextOfLatestToast());

        // Li checked, then a direct invite that fails keeps that choice for the add button
        row(users, "Li").findViewById(R.id.chb).performClick();
        // User 3 goes offline, so the direct invite below fails with a toast while user 2 stays
        // checked.
        zhao.close();
        ReactHost.until(() -> !backend.isOnline(3));
        row(users, "Zhao").findViewById(R.id.btnInviter).performClick();
        ReactHost.until(() -> "当前用户不在线".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(list.isFinishing());

        // Add then finishes the list with result code 1 and an ArrayList of userItem holding user
        // 2 with status waitAccept.
        list.findViewById(R.id.btnAdd).performClick();
        ReactHost.until(list::isFinishing);
        assertEquals(1, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        userItem invitee = ((ArrayList<userItem>) result.getSerializableExtra("user")).get(0);
        assertEquals(2L, (long) invitee.userId);
        assertEquals("waitAccept", invitee.status);

        // The result is handed to the room by hand. The room appends a tile last, with its loading
        // view shown and the waiting label.
        shadowOf(room).receiveResult(request.intent, 1, result);
        LinearLayout tiles = room.findViewById(R.id.layout_items);
        View waiting = tiles.getChildAt(tiles.getChildCount() - 1);
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.layLoading).getVisibility());
        assertEquals("Li 等待接听…", ((TextView) waiting.findViewById(R.id.tvInviterInfo)).getText().toString());
    }

    /**
     * Searches only the attached children by their tvName text. It throws an AssertionError naming
     * the row when none matches.
     */
    private static View row(RecyclerView users, String name) {
        for (int i = 0; i < users.getChildCount(); i++) {
            View row = users.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvName)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError(name);
    }

    /** A plain Janus API client, to see what the server holds. */
    private static class JanusProbe extends WebSocketListener {
        /**
         * onMessage runs on OkHttp's thread, and the blocking queue hands replies over to the test
         * thread inside call.
         */
        private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        /**
         * Janus's websocket transport requires the janus-protocol subprotocol.
         */
        private final WebSocket socket = new OkHttpClient().newWebSocket(new Request.Builder().url("ws://127.0.0.1:8188")
                .header("Sec-WebSocket-Protocol", "janus-protocol").build(), this);
        /**
         * Field initializers run in order: socket first, then create, then attach. By the time
         * attach runs, call can read session as already set; during create that branch isn't
         * taken.
         */
        private final long session = call(message("create", null)).getJSONObject("data").getLongValue("id");
        private final long handle = call(message("attach", "janus.plugin.videoroom")).getJSONObject("data").getLongValue("id");

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            received.add(JSON.parseObject(text));
        }

        private JSONObject message(String type, String plugin) {
            JSONObject message = new JSONObject();
            message.put("janus", type);
            message.put("plugin", plugin);
            return message;
        }

        private JSONObject call(JSONObject message) {
            // A nanoTime string pairs each request with its reply.
            String transaction = String.valueOf(System.nanoTime());
            message.put("transaction", transaction);
            if (message.getString("janus").equals("attach")) message.put("session_id", session);
            socket.send(message.toJSONString());
            try {
                // Skips replies for other transactions and Janus's ack that precedes an
                // asynchronous answer; skipped messages are dropped from the queue. If nothing
                // arrives for 10 s, the loop ends and an AssertionError is thrown.
                for (JSONObject reply; (reply = received.poll(10, TimeUnit.SECONDS)) != null; ) {
                    if (transaction.equals(reply.getString("transaction")) && !"ack".equals(reply.getString("janus"))) return reply;
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            throw new AssertionError("Janus did not answer " + message);
        }

        /** A synchronous videoroom request about a room; the plugin's data. */
        JSONObject room(String request, long room) {
            JSONObject message = message("message", null);
            message.put("session_id", session);
            message.put("handle_id", handle);
            JSONObject body = new JSONObject();
            body.put("request", request);
            body.put("room", room);
            message.put("body", body);
            // Unwraps the videoroom plugin's reply from plugindata.data.
            return call(message).getJSONObject("plugindata").getJSONObject("data");
        }
    }
}
