/*
 * Acts as a second socket client in the tests. It connects to the test backend's socket URL with
 * the token as a query parameter, and stores every incoming frame as parsed JSON. It sends frames
 * whose commandId it looks up by code. await polls through ReactHost.until, which runs the main
 * looper, until the n-th frame of a command has arrived, then parses that frame's data string.
 */
package com.tellefen.android.wgt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tellefen.android.wgt.backend.BackendServer;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** The other user's app in the tests: a plain WebSocket client of the backend replacement. */
public class Peer extends WebSocketListener {
    private final BackendServer backend;
    /**
     * OkHttp's listener thread writes this list and the test thread reads it, so both go through
     * synchronized methods.
     */
    private final List<JSONObject> frames = new ArrayList<>();
    private final WebSocket socket;

    public Peer(BackendServer backend, String token) {
        this.backend = backend;
        socket = new OkHttpClient().newWebSocket(new Request.Builder().url(backend.socketUrl() + "?token=" + token).build(), this);
    }

    @Override
    public synchronized void onMessage(WebSocket webSocket, String text) {
        frames.add(JSON.parseObject(text));
    }

    public void send(String code, String data) {
        JSONObject frame = new JSONObject();
        // No messageId is set, and data goes in as a string, not as a nested object.
        frame.put("commandId", backend.commandId(code));
        frame.put("data", data);
        socket.send(frame.toJSONString());
    }

    /** Waits for the n-th frame of that command; its data, parsed. */
    public JSONObject await(String code, int n) {
        ReactHost.until(() -> frames(code).size() >= n);
        // n is 1-based: await(code, 2) gives the data of the second matching frame.
        return JSON.parseObject(frames(code).get(n - 1).getString("data"));
    }

    public JSONObject await(String code) {
        return await(code, 1);
    }

    public synchronized List<JSONObject> frames(String code) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject frame : frames) {
            if (frame.getIntValue("commandId") == backend.commandId(code)) list.add(frame);
        }
        return list;
    }

    public void close() {
        // Code 1000 is the WebSocket normal-closure status.
        socket.close(1000, null);
    }
}
