/*
 * Keeps one process-wide WebSocket to the server, opened with OkHttp, and reports its life to
 * React Native JS through device events. The listener sets and clears mWebSocket and
 * connectingListener, which together let connection() start at most one handshake at a time. Each
 * incoming frame is parsed into a SocketMessage whose data field is itself JSON. A kick-down is
 * forwarded to JS; an ack runs the callback stored under its messageId; any other non-zero command
 * goes to JS, then to every registered ISocketCommand handler. Outgoing calls wrap their payload
 * the same way. init must supply the React context and command table, and startConnection must set
 * the url, before connection() is used.
 */
package com.tellefen.android.wgt.websocket;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tellefen.android.wgt.base.EnumData;
import com.tellefen.android.wgt.base.NotificationTool;
import com.tellefen.android.wgt.location.Position;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class KeepAliveWebSocket {

    private static final String TAG = "KeepAliveWebSocket";
    private int retry = 0;
    private Date lastSendTime;
    /**
     * A new instance is made for each connection attempt, so comparing it with connectingListener,
     * and its socket with mWebSocket, tells a stale socket's callbacks from the current one's.
     */
    private final class EchoWebSocketListener extends WebSocketListener {
        /**
         * Cleared on a kick-down so this listener's later close or failure does not also emit
         * native-socket-fail; onOpen sets it back to true.
         */
        private boolean isSendSocketFailEvent = true;
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Log.d(TAG,"onOpen: ");
            isSendSocketFailEvent = true;
            // mWebSocket is set only after the handshake. Until then, sends take the connection()
            // path, which opens nothing more while this handshake is pending.
            mWebSocket = webSocket;
            // Ends the pending state, so once this socket later goes away connection() may open
            // another.
            if (connectingListener == this) connectingListener = null;
            WritableMap map = Arguments.createMap();
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("native-socket-connect", map);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Log.d(TAG,"onMessage: " + text);
            // 判断 收到的消息类型
            //1.服务器回复的 ackmessage
            //2.服务器主动发送的message
            try {
                // The frame's data field is a JSON string of its own; it is parsed into
                // messageData in a second step below.
                SocketMessage socketMessage = JsonUtils.getObject(text, SocketMessage.class);
                // The id of the receiveEventPush entry marks the pushes that raise a notification
                // while the app is in the background.
                EnumData commandEnum = EnumData.getByCode(socketCommand, "receiveEventPush");
                HashMap<String,Object> messageData;
                // Null or empty data becomes an empty map, so handlers and ack callbacks still get
                // a map to read.
                if (socketMessage.getData() == null || socketMessage.getData().equals("")){
                    messageData = new HashMap<String,Object>();
                }else{
                    messageData = JsonUtils.getObject(socketMessage.getData(), HashMap.class);
                }
                //KICK_DOWN
                if(socketMessage.getCommandId()== 101){
                    //表示已经被踢掉
                    isSendSocketFailEvent = false;
                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("native-socket-kickdown", socketMessage.getData());
                    return;
                }
                //ACK_MSG
                if(socketMessage.getCommandId()== 100){
                    WritableMap writableMap2 = Arguments.createMap();
                    writableMap2.putString("messageId", socketMessage.getMessageId());
                    writableMap2.putString("messageData", socketMessage.getData());
                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("native-socket-ack", writableMap2);
                    String messageId = socketMessage.getMessageId();
                    if (ackMessageCallbackMap.containsKey(messageId)){
                        AckMessageCallback ackMessageCallback = ackMessageCallbackMap.get(messageId);
                        ackMessageCallback.callback(messageData);
                        ackMessageCallbackMap.remove(messageId);
                    }
                }else{
                    // Frames with command id 0 raise no event and reach no handler.
                    if(socketMessage.getCommandId() != 0){
                        WritableMap writableMap = Arguments.createMap();
                        writableMap.putInt("commandId", socketMessage.getCommandId());
                        writableMap.putString("messageData", socketMessage.getData());
                        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("native-socket-receive", writableMap);
                        // Handlers run after the JS event, in the order they were added.
                        for (ISocketCommand socketCommandItem : socketCommandList) {
                            socketCommandItem.handle(socketMessage.getCommandId(),messageData);
                        }
                        // Notifies only when setIsbackground(true) was called last and the command
                        // is the receiveEventPush id.
                        if(KeepAliveWebSocket.getInstance().isbackground && socketMessage.getCommandId() == commandEnum.getId()) {
                            Log.d(TAG, "onMessage: 你有新的事件待处理");
                            NotificationTool.getInstance(context).sendNotification("wgt001",mainActivity,"新消息","你有新的事件待处理");
                        }
                    }
                }
            }catch (Exception ex){
                Log.e(TAG, "onMessage: " + text, ex);
            }
        }

        @Override public void onClosing(WebSocket webSocket, int code, String reason) {
            Log.d(TAG,"onClosing: ");
            // Answering the server's close frame completes the close, so onClosed runs.
            webSocket.close(code, reason);
        }

        /**
         * Emits native-socket-fail unless kicked down, and clears mWebSocket only if it still
         * points at this socket, so a newer socket is not forgotten.
         */
        @Override public void onClosed(WebSocket webSocket, int code, String reason) {
            Log.d(TAG,"onClosed: ");
            if (isSendSocketFailEvent){
                WritableMap writableMap = Arguments.createMap();
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("native-socket-fail", writableMap);
            }
            if(KeepAliveWebSocket.this.mWebSocket == webSocket){
                KeepAliveWebSocket.this.mWebSocket = null;
            }
        }

        /**
         * Runs for a failed handshake as well as a broken open socket; clearing connectingListener
         * here is what lets the next connection() call try again.
         */
        @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.d(TAG,"onFailure: " + t + "," + response);
            if (isSendSocketFailEvent){
                WritableMap writableMap = Arguments.createMap();
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("native-socket-fail", writableMap);
            }
            if (connectingListener == this) connectingListener = null;

            if(KeepAliveWebSocket.this.mWebSocket == webSocket){
                KeepAliveWebSocket.this.mWebSocket = null;
            }
        }
    }

    /**
     * Set only between onOpen and the close, failure or stopConnection that ends it; every sender
     * tests it to decide whether the socket can be used.
     */
    private WebSocket mWebSocket;
    /**
     * Listener of the handshake in progress, or null. It is volatile because connection() sets it
     * on the caller's thread and the listener clears it on OkHttp's.
     */
    private volatile EchoWebSocketListener connectingListener;
    private Object waitSendObject;
    /**
     * Command table from init; entries are found by code, such as sendPoint, sendOffline and
     * receiveEventPush, to get their numeric ids.
     */
    private List<EnumData> socketCommand;
    private ReactApplicationContext context;
    public List<ISocketCommand> socketCommandList = new ArrayList<>();
    private String token;
    /**
     * Socket URL with "?token=" and the token appended, built by startConnection and reused by
     * every later connection() call.
     */
    private String url;
    private Activity mainActivity;
    private ISocketConnectionCallback iSocketConnectionCallback;
    /**
     * Keyed by generated messageId; an entry leaves only when its ack arrives. Callbacks must not
     * be null, because ConcurrentHashMap rejects null values.
     */
    private Map<String,AckMessageCallback> ackMessageCallbackMap;
    private boolean isbackground;
    /**
     * Incremented for each generated ack id, so ids made within the same second still differ.
     */
    private int ackCount;

    //*****************************单例模式 begin*****************************
    private static volatile KeepAliveWebSocket instance;
    private KeepAliveWebSocket(){

    }
    public void setIsbackground(boolean isbackground) {
        this.isbackground = isbackground;
    }

    public String getToken() {
        return token;
    }

    public void setActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }
    /**
     * Duplicates are allowed, so a handler added twice is called twice for each push.
     */
    public void addSocketHandle(ISocketCommand socketCommand){
        if(socketCommandList==null) socketCommandList=new ArrayList<>();
        socketCommandList.add(socketCommand);
    }
    /**
     * ArrayList.remove drops only the first matching entry.
     */
    public void removeSocketHandle(ISocketCommand socketCommand){

        socketCommandList.remove(socketCommand);
    }

    /**
     * With no open socket this starts a connection instead, and this message is not sent.
     */
    public void sendMessage(String message){
        if(mWebSocket != null){
            mWebSocket.send(message);
        }else{
            connection();
        }
    }

    /**
     * Lazily creates the single instance and its ack map under the class lock.
     */
    public static KeepAliveWebSocket getInstance() {
        if (instance == null) {
            synchronized (KeepAliveWebSocket.class){
                if (instance == null){
                    instance = new KeepAliveWebSocket();
                    instance.init();
                }
            }
        }
        return instance;
    }
    private void init(){
        this.ackMessageCallbackMap = new ConcurrentHashMap<String,AckMessageCallback>();
    }
    //*****************************单例模式 end*****************************

    public void init(ReactApplicationContext reactApplicationContext, List<EnumData> socketCommand ,Activity mainActivity){
        // The listener emits all its JS events through this context, and senders look up command
        // ids in socketCommand.
        this.context = reactApplicationContext;
        this.socketCommand = socketCommand;
        setActivity(mainActivity);
    }
    public void startConnection(SocketBean socketBean){
        this.token = socketBean.getToken();
        // A socket URL U and token "t1" give "U?token=t1"; the token is appended as given.
        this.url = socketBean.getSocketUrl() + "?token=" + socketBean.getToken();
        Log.d(TAG,"startConnection: " + socketBean.getSocketUrl());
        // If a socket is already open or pending this does nothing, so a new token is only used at
        // the next reconnect.
        connection();
    }
    /**
     * Does nothing while a socket is open or its handshake is pending.
     */
    public void connection() {
        if (mWebSocket == null && connectingListener == null){
            EchoWebSocketListener listener = new EchoWebSocketListener();
            connectingListener = listener;
            Request.Builder builder = new Request.Builder();
            Request request = builder.url(url).build();
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.newWebSocket(request, listener);
            // shutdown() still runs work already submitted, such as this handshake, but the client
            // takes no further calls.
            okHttpClient.dispatcher().executorService().shutdown();
        }
    }
    /**
     * Sends close code 1000 and clears mWebSocket at once. The listener's onClosed then still
     * emits native-socket-fail unless a kick-down came first. A handshake still pending is not
     * stopped here.
     */
    public void stopConnection() {
        if(mWebSocket != null){
            mWebSocket.close(1000, "主动关闭");
            mWebSocket = null;
        }
    }
    public void sendCurrentPosition(Position position) {
        Log.d(TAG,"sendCurrentPosition: " + position);
        // Returns silently when no position is known or init has not supplied the command table.
        if (position == null || socketCommand == null) return;
        CurrentPositionMessage currentPositionMessage = new CurrentPositionMessage();
        // Longitude comes before latitude: lon 116.3 and lat 39.9 give "POINT(116.3 39.9)".
        String point = "POINT(" + position.getLon() + " " + position.getLat() + ")";
        currentPositionMessage.setPoint(point);
        EnumData commandEnum = EnumData.getByCode(socketCommand,"sendPoint");
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setCommandId(commandEnum.getId());
        socketMessage.setData(JsonUtils.getJson(currentPositionMessage));
        sendMessage(JsonUtils.getJson(socketMessage));
    }

    /**
     * Returns 0 for an unknown code, the same id that onMessage ignores on incoming frames.
     */
    public int getCommandId(String code){
        EnumData matchEnumData = EnumData.getByCode(socketCommand,code);
        if(matchEnumData==null) return 0;
        return  matchEnumData.getId();
    }
    /**
     * The data is the JSON of an empty SignOutMessage, "{}".
     */
    public void sendSignOut() {
        SignOutMessage signOutMessage = new SignOutMessage();
        EnumData commandEnum = EnumData.getByCode(socketCommand,"sendOffline");
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setCommandId(commandEnum.getId());
        socketMessage.setData(JsonUtils.getJson(signOutMessage));
        sendMessage(JsonUtils.getJson(socketMessage));
    }
    /**
     * Unlike sendMessage, this never starts a reconnect; JS gets native-socket-noconnect with an
     * empty string instead.
     */
    public void sendNotAckMessage(int commandId, Object data){
        if (mWebSocket == null){
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("native-socket-noconnect", "");
            return;
        }
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setCommandId(commandId);
        socketMessage.setData(JsonUtils.getJson(data));
        sendMessage(JsonUtils.getJson(socketMessage));
    }
    /**
     * The string is sent as the data field unchanged, while the Object overload would JSON-encode
     * it into a quoted string.
     */
    public void sendNotAckMessage(int commandId, String data){
        if (mWebSocket == null){
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("native-socket-noconnect", "");
            return;
        }
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setCommandId(commandId);
        socketMessage.setData(data);
        sendMessage(JsonUtils.getJson(socketMessage));
    }

    /**
     * Replies under a messageId chosen by the caller. The noconnect event carries that id, so JS
     * can tell which reply was not sent.
     */
    public void sendAckMessage(int commandId, String messageId, String data){
        if (mWebSocket == null){
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("native-socket-noconnect", messageId);
            return;
        }
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setMessageId(messageId);
        socketMessage.setCommandId(commandId);
        socketMessage.setData(data);
        sendMessage(JsonUtils.getJson(socketMessage));
    }
    public void sendAckMessage(int commandId, String data, AckMessageCallback ackMessageCallback){
        // The id is the token, "_", Date.toString(), "_" and a count. For example, token "t1" gives
        // "t1_" followed by the second-resolution time text and "_1": two acks asked for within
        // one second keep their own callbacks.
        String messageId = this.token+"_"+(new Date()).toString()+"_"+(++ackCount);
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setMessageId(messageId);
        socketMessage.setCommandId(commandId);
        socketMessage.setData(data);
        // Registered before sending: the ack may come back before sendMessage returns.
        ackMessageCallbackMap.put(messageId, ackMessageCallback);
        // With no open socket this only starts a connection; the callback stays registered until
        // an ack with this id arrives.
        sendMessage(JsonUtils.getJson(socketMessage));
    }


    /**
     * Same as the String overload, except the payload is JSON-encoded first.
     */
    public void sendAckMessage(int commandId, Object data, AckMessageCallback ackMessageCallback){
        String messageId = this.token+"_"+(new Date()).toString()+"_"+(++ackCount);
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setMessageId(messageId);
        socketMessage.setCommandId(commandId);
        socketMessage.setData(JsonUtils.getJson(data));
        // Registered before sending: the ack may come back before sendMessage returns.
        ackMessageCallbackMap.put(messageId, ackMessageCallback);
        sendMessage(JsonUtils.getJson(socketMessage));
    }
}
