package com.tellefen.android.wgt.websocket;

/**
 * Where startConnection connects: the socket URL and the login token.
 */
public class SocketBean {
    private String socketUrl;
    private String token;

    public SocketBean(String socketUrl, String token) {
        this.socketUrl = socketUrl;
        this.token = token;
    }

    public String getSocketUrl() {
        return socketUrl;
    }

    public String getToken() {
        return token;
    }
}
