// Stand-in for the app's backend, which can't be had here: a small working replacement of its
// socket and REST parts, written from what the client code sends and reads. Run in-process by the
// tests and the example, on 127.0.0.1, over okhttp's MockWebServer.
package com.tellefen.android.wgt.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Sockets at /socket?token=T, where the token names a user; frames are {commandId, messageId,
 * data}, data a JSON string. REST: POST /api/chat/getRoomUsers/{chatRoomId} with header zeus-token.
 */
public class BackendServer {
    public static final int ACK = 100;
    public static final int KICK_DOWN = 101;
    /** The command table: the same one the client gets from the session init. */
    public static final String[] CODES = {"sendPoint", "sendOffline", "receiveEventPush", "Calling",
            "InviteJoinRoom", "AcceptCall", "GetAcceptCall", "RejectCall", "GetRejectCall", "StopVideoChat",
            "GetStopVideoChat", "ChangeChatType", "GetChangeChatType", "SendSDP", "GetSDP", "SendAnswerSDP",
            "GetAnswerSDP", "SendCandidate", "GetCandidate", "AccpetCallInOtherClient", "RejectCallInOtherClient"};
    /** Relayed commands and what the addressee gets. */
    private static final String[][] RELAYS = {{"AcceptCall", "GetAcceptCall"}, {"RejectCall", "GetRejectCall"},
            {"StopVideoChat", "GetStopVideoChat"}, {"ChangeChatType", "GetChangeChatType"}, {"SendSDP", "GetSDP"},
            {"SendAnswerSDP", "GetAnswerSDP"}, {"SendCandidate", "GetCandidate"}};

    private static class User {
        int id;
        String nickname;
        String avatar;
        Set<Long> chatRooms = new HashSet<>();
        boolean signedOut;
        String lastPoint;
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Integer> commandIds = new LinkedHashMap<>();
    private final Map<Integer, String> commandCodes = new HashMap<>();
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    /** Open sockets by token: one per token, a user may have several tokens (clients). */
    private final Map<String, WebSocket> sockets = new HashMap<>();
    /** Users in a call (ringing or talking) and their peers. */
    private final Map<Integer, Integer> calls = new HashMap<>();

    public BackendServer() {
        for (int i = 0; i < CODES.length; i++) {
            commandIds.put(CODES[i], i + 1);
            commandCodes.put(i + 1, CODES[i]);
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return BackendServer.this.dispatch(request);
            }
        });
    }

    public BackendServer start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return this;
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    public String baseUrl() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public String socketUrl() {
        return baseUrl().replace("http://", "ws://") + "/socket";
    }

    public Map<String, Integer> commands() {
        return commandIds;
    }

    public int commandId(String code) {
        return commandIds.get(code);
    }

    public synchronized void addUser(int id, String nickname, String avatar, String token, long... chatRooms) {
        User user = new User();
        user.id = id;
        user.nickname = nickname;
        user.avatar = avatar;
        for (long room : chatRooms) user.chatRooms.add(room);
        users.put(id, user);
        tokens.put(token, user);
    }

    /** Another client (token) of the same user. */
    public synchronized void addToken(String token, int userId) {
        tokens.put(token, users.get(userId));
    }

    /** Online: an open socket and not signed out. */
    public synchronized boolean isOnline(int userId) {
        User user = users.get(userId);
        return !user.signedOut && !socketsOf(user, null).isEmpty();
    }

    public synchronized String lastPoint(int userId) {
        return users.get(userId).lastPoint;
    }

    /** Sends a frame to every socket of the user, as the backend does for its own events. */
    public synchronized void push(int userId, int commandId, String messageId, String data) {
        for (WebSocket socket : socketsOf(users.get(userId), null)) {
            send(socket, commandId, messageId, data);
        }
    }

    /** Closes every socket of the user from the server's side. */
    public synchronized void close(int userId) {
        for (WebSocket socket : socketsOf(users.get(userId), null)) {
            socket.close(1001, "server closed");
        }
    }

    private synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if (path.equals("/socket")) {
            String token = request.getRequestUrl().queryParameter("token");
            if (token == null || !tokens.containsKey(token)) return new MockResponse().setResponseCode(401);
            return new MockResponse().withWebSocketUpgrade(new Connection(token));
        }
        if (request.getMethod().equals("POST") && path.startsWith("/api/chat/getRoomUsers/")) {
            return json(roomUsers(request.getHeader("zeus-token"), Long.parseLong(path.substring(path.lastIndexOf('/') + 1))));
        }
        return new MockResponse().setResponseCode(404);
    }

    private JSONObject roomUsers(String token, long chatRoomId) {
        JSONObject result = new JSONObject();
        if (token == null || !tokens.containsKey(token)) {
            result.put("status", false);
            result.put("code", 401);
            return result;
        }
        JSONArray list = new JSONArray();
        for (User user : users.values()) {
            if (!user.chatRooms.contains(chatRoomId)) continue;
            JSONObject item = new JSONObject();
            item.put("id", user.id);
            item.put("avatar", user.avatar);
            item.put("nickname", user.nickname);
            item.put("isOnline", isOnline(user.id));
            list.add(item);
        }
        JSONObject data = new JSONObject();
        data.put("users", list);
        result.put("status", true);
        result.put("code", 200);
        result.put("data", data);
        return result;
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toJSONString());
    }

    private List<WebSocket> socketsOf(User user, WebSocket except) {
        List<WebSocket> list = new ArrayList<>();
        for (Map.Entry<String, WebSocket> entry : sockets.entrySet()) {
            if (tokens.get(entry.getKey()) == user && entry.getValue() != except) list.add(entry.getValue());
        }
        return list;
    }

    private static void send(WebSocket socket, int commandId, String messageId, String data) {
        JSONObject frame = new JSONObject();
        frame.put("commandId", commandId);
        frame.put("messageId", messageId);
        frame.put("data", data);
        socket.send(frame.toJSONString());
    }

    private void endCall(int userId) {
        Integer peer = calls.remove(userId);
        if (peer != null) calls.remove(peer);
    }

    private synchronized void opened(String token, WebSocket socket) {
        WebSocket older = sockets.put(token, socket);
        if (older != null) {
            send(older, KICK_DOWN, null, "{}");
            older.close(1000, "kicked down");
        }
        tokens.get(token).signedOut = false;
    }

    private synchronized void closed(String token, WebSocket socket) {
        if (sockets.get(token) == socket) {
            sockets.remove(token);
            User user = tokens.get(token);
            if (socketsOf(user, null).isEmpty()) endCall(user.id);
        }
    }

    private synchronized void received(String token, WebSocket socket, String text) {
        User sender = tokens.get(token);
        JSONObject frame = JSON.parseObject(text);
        String code = commandCodes.get(frame.getIntValue("commandId"));
        String messageId = frame.getString("messageId");
        String dataText = frame.getString("data");
        JSONObject data = dataText == null || dataText.isEmpty() ? new JSONObject() : JSON.parseObject(dataText);
        if (code == null) return;
        switch (code) {
            case "sendPoint":
                sender.lastPoint = data.getString("point");
                return;
            case "sendOffline":
                sender.signedOut = true;
                endCall(sender.id);
                return;
            case "Calling":
            case "InviteJoinRoom": {
                int calleeId = code.equals("Calling") ? data.getIntValue("userId") : data.getIntValue("inviteeId");
                String status;
                if (!users.containsKey(calleeId) || !isOnline(calleeId)) {
                    status = "notOnline";
                } else if (calls.containsKey(calleeId)) {
                    status = "busy";
                } else {
                    status = "waitAccept";
                    if (code.equals("Calling")) {
                        calls.put(sender.id, calleeId);
                        calls.put(calleeId, sender.id);
                    }
                }
                send(socket, ACK, messageId, "{\"status\":\"" + status + "\"}");
                return;
            }
            default:
        }
        for (String[] relay : RELAYS) {
            if (!relay[0].equals(code)) continue;
            User addressee = users.get(data.getIntValue("userId"));
            if (code.equals("RejectCall") || code.equals("StopVideoChat")) endCall(sender.id);
            data.put("userId", sender.id);
            if (addressee != null) {
                for (WebSocket target : socketsOf(addressee, null)) send(target, commandIds.get(relay[1]), null, data.toJSONString());
            }
            String other = code.equals("AcceptCall") ? "AccpetCallInOtherClient" : code.equals("RejectCall") ? "RejectCallInOtherClient" : null;
            if (other != null) {
                for (WebSocket target : socketsOf(sender, socket)) send(target, commandIds.get(other), null, "{}");
            }
        }
    }

    private class Connection extends WebSocketListener {
        private final String token;

        Connection(String token) {
            this.token = token;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            opened(token, webSocket);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            received(token, webSocket, text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            closed(token, webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            closed(token, webSocket);
        }
    }
}
