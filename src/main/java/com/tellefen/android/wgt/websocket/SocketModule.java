/*
 * React Native bridge module, found from JS under the name getName returns, whose methods forward
 * calls to the shared KeepAliveWebSocket. The send methods report a missing connection back
 * through native-socket-noconnect rather than reconnecting.
 */
package com.tellefen.android.wgt.websocket;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tellefen.android.wgt.location.LocationService;

public class SocketModule extends ReactContextBaseJavaModule {

    public SocketModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void sendSignIn() {
        // Sends the last known position from LocationService; if there is none yet, nothing is
        // sent.
        KeepAliveWebSocket.getInstance().sendCurrentPosition(LocationService.getInstance().getLastPosition());
    }

    @ReactMethod
    public void sendSignOut() {
        KeepAliveWebSocket.getInstance().sendSignOut();
    }

    //连接
    @ReactMethod
    public void connect() {
        // Opens a socket only when none is open or pending, reusing the url from the last
        // startConnection.
        KeepAliveWebSocket.getInstance().connection();
    }

    @ReactMethod
    public void sendMessage(int commandId, String data) {
        KeepAliveWebSocket.getInstance().sendNotAckMessage(commandId,data);
    }
    @ReactMethod
    public void sendACKMessage(int commandId,String messageId, String data) {
        // The messageId is the one the server sent, so the reply can be matched to it.
        KeepAliveWebSocket.getInstance().sendAckMessage(commandId, messageId, data);
    }

    //必须要重写，否则改类在js中中找不到
    @Override
    public String getName() {
        return "SocketModule";
    }
}
