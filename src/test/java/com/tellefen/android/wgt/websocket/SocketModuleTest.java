/*
 * Tests SocketModule and the KeepAliveWebSocket singleton against BackendServer on loopback, with
 * ReactHost recording the events sent to JS by name. Each test starts a new backend with users 1
 * and 2 and gets the module, then logs the host in as user 1. Peer connects as a second client, so
 * relayed commands can be checked at both ends. Command codes are mapped to numeric ids by the
 * backend. An await call with a count waits until that many events of the name have arrived.
 */
package com.tellefen.android.wgt.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.LocationManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.JavaOnlyMap;
import com.tellefen.android.wgt.Peer;
import com.tellefen.android.wgt.ReactHost;
import com.tellefen.android.wgt.backend.BackendServer;
import com.tellefen.android.wgt.location.LocationModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SocketModule and KeepAliveWebSocket against the backend replacement on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SocketModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private ReactHost host;
    private SocketModule module;

    @Before
    public void start() throws Exception {
        backend = new BackendServer().start();
        backend.addUser(1, "Wang", null, "t1");
        backend.addUser(2, "Li", null, "t2");
        host = new ReactHost();
        // The module is taken before login because each test calls host.start itself, one of them
        // with an Activity.
        module = host.module(SocketModule.class);
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    /**
     * Maps a command name to the backend's numeric command id.
     */
    private int id(String code) {
        return backend.commandId(code);
    }

    @Test
    public void connectAcksRelaysAndHandlers() {
        host.start(null, backend, 1, "t1").await("native-socket-connect");
        List<Object[]> handled = new ArrayList<>();
        // The native handler sees every received command with its data, so handler calls can be
        // compared with the JS events.
        KeepAliveWebSocket.getInstance().addSocketHandle((commandId, data) -> handled.add(new Object[]{commandId, data}));

        // User 2 isn't connected yet, so the ack for message m-1 carries status notOnline.
        module.sendACKMessage(id("Calling"), "m-1", "{\"userId\":2}");
        JavaOnlyMap ack = (JavaOnlyMap) host.await("native-socket-ack");
        assertEquals("m-1", ack.getString("messageId"));
        assertEquals("{\"status\":\"notOnline\"}", ack.getString("messageData"));

        Peer peer = new Peer(backend, "t2");
        // The backend relays SendSDP to user 1 as GetSDP, with userId set to the sender, 2. The
        // JSON is compared parsed, so key order is ignored, and the handler gets the data as a
        // HashMap.
        peer.send("SendSDP", "{\"userId\":1,\"sdp\":\"v=0\"}");
        JavaOnlyMap received = (JavaOnlyMap) host.await("native-socket-receive");
        assertEquals(id("GetSDP"), received.getInt("commandId"));
        assertEquals(JSON.parseObject("{\"sdp\":\"v=0\",\"userId\":2}"), JSON.parseObject(received.getString("messageData")));
        assertEquals(id("GetSDP"), handled.get(0)[0]);
        assertEquals("v=0", ((HashMap<?, ?>) handled.get(0)[1]).get("sdp"));

        module.sendMessage(id("AcceptCall"), "{\"userId\":2}");
        // The peer receives GetAcceptCall with userId 1, the sender.
        assertEquals(1, peer.await("GetAcceptCall").getIntValue("userId"));

        // A push with command id 0 and a candidate follow. When the second receive event arrives,
        // exactly two handler calls and two receive events must exist.
        backend.push(1, 0, null, "{}");
        peer.send("SendCandidate", "{\"userId\":1}");
        host.await("native-socket-receive", 2);
        assertEquals(2, handled.size());
        assertEquals(2, host.events("native-socket-receive").size());
    }

    @Test
    public void nativeAckCallbackRunsOnceWithTheData() {
        host.start(null, backend, 1, "t1").await("native-socket-connect");
        new Peer(backend, "t2");
        // With user 2 online, Calling is acked with waitAccept.
        ReactHost.until(() -> backend.isOnline(2));
        List<HashMap<String, Object>> acks = new ArrayList<>();
        JSONObject call = new JSONObject();
        call.put("userId", 2);
        KeepAliveWebSocket.getInstance().sendAckMessage(id("Calling"), call, acks::add);
        JavaOnlyMap ack = (JavaOnlyMap) host.await("native-socket-ack");
        assertEquals("{\"status\":\"waitAccept\"}", ack.getString("messageData"));
        ReactHost.until(() -> !acks.isEmpty());
        assertEquals("waitAccept", acks.get(0).get("status"));

        // A second ack with the same messageId still reaches JS, but the native callback must not
        // run again. idle gives a late callback time to show up.
        backend.push(1, BackendServer.ACK, ack.getString("messageId"), "{\"status\":\"busy\"}");
        host.await("native-socket-ack", 2);
        ReactHost.idle(100);
        assertEquals(1, acks.size());
    }

    @Test
    public void signInSendsTheLastPointAndSignOutGoesOffline() {
        // Location permission and an enabled GPS provider let LocationModule register its
        // listener.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.start(null, backend, 1, "t1").await("native-socket-connect");
        // Sign-in before any position is known leaves the backend with no stored point.
        module.sendSignIn();
        ReactHost.idle(300);
        assertNull(backend.lastPoint(1));

        host.module(LocationModule.class).startLocation();
        ReactHost.awaitGpsListener();
        ReactHost.gpsFix(30.2, 120.1);
        JavaOnlyMap fix = (JavaOnlyMap) host.await("native-location-changed");
        module.sendSignIn();
        module.sendSignOut();
        ReactHost.until(() -> !backend.isOnline(1));
        // The point is stored as text with longitude before latitude.
        assertEquals("POINT(" + fix.getDouble("lon") + " " + fix.getDouble("lat") + ")", backend.lastPoint(1));
        assertFalse(backend.isOnline(1));
    }

    @Test
    public void kickDownServerCloseNoConnectAndReconnect() {
        // Not awaited, so the two sends below happen while the handshake is pending; only one
        // connect event may follow.
        host.start(null, backend, 1, "t1");
        // sends while the handshake is pending open no second socket
        KeepAliveWebSocket.getInstance().sendMessage("{}");
        KeepAliveWebSocket.getInstance().sendMessage("{}");
        host.await("native-socket-connect");
        // A second login with the same token makes the backend kick user 1. That must produce
        // kickdown with no fail event and no reconnect.
        Peer secondLogin = new Peer(backend, "t1");
        host.await("native-socket-kickdown");
        ReactHost.idle(300);
        assertTrue(host.events("native-socket-fail").isEmpty());
        assertEquals(1, host.events("native-socket-connect").size());

        // Only an explicit connect reopens the socket after a kick.
        module.connect();
        host.await("native-socket-connect", 2);
        // A server-side close yields fail. A send after that emits noconnect with an empty string
        // instead of being delivered.
        backend.close(1);
        host.await("native-socket-fail");
        module.sendMessage(id("AcceptCall"), "{\"userId\":2}");
        assertEquals("", host.await("native-socket-noconnect"));
        module.connect();
        host.await("native-socket-connect", 3);
        secondLogin.close();
    }

    @Test
    public void eventPushNotifiesOnlyWhileInTheBackground() {
        // Passing an Activity gives the host a foreground activity, so pushes count as foreground.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host.start(activity, backend, 1, "t1").await("native-socket-connect");
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        backend.push(1, id("receiveEventPush"), null, "{\"event\":1}");
        host.await("native-socket-receive");
        ReactHost.idle(100);
        // A push while in the foreground reaches JS without any notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // After onHostPause, the next push must post a notification whose content intent opens the
        // host activity's class.
        host.context.onHostPause();
        backend.push(1, id("receiveEventPush"), null, "{\"event\":2}");
        ReactHost.until(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("新消息", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Activity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
