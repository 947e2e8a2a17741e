/*
 * Receives the login session from JavaScript and passes its parts to the native services. It
 * stores the URL and user, starts sign-in and location, builds the socket command table, connects
 * the keep-alive socket, and sets up video and the optional offline map path. It also follows the
 * host activity's lifecycle, so that pausing and resuming flips the socket's background flag.
 */
package com.tellefen.android.wgt.app;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.tellefen.android.wgt.base.EnumData;
import com.tellefen.android.wgt.base.User;
import com.tellefen.android.wgt.location.LocationService;
import com.tellefen.android.wgt.mapview.MBTilesReaderInstance;
import com.tellefen.android.wgt.signIn.SignInService;
import com.tellefen.android.wgt.video.VideoConfiguration;
import com.tellefen.android.wgt.websocket.KeepAliveWebSocket;
import com.tellefen.android.wgt.websocket.SocketBean;

import java.util.ArrayList;
import java.util.List;

/**
 * JS hands the logged-in session to the services here, once after login. While the host is paused
 * the socket counts as in the background.
 */
public class SessionModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    public SessionModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Without this registration the onHost callbacks below never run, and the socket's
        // background flag would never change.
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return "SessionModule";
    }

    /**
     * session: baseUrl, user {id, name, regionNo}, socketUrl, token, commands [{id, code}],
     * janusUrl, stun, turn ("url;user;password"), and optionally mbtiles (the offline map file).
     */
    @ReactMethod
    public void init(ReadableMap session) {
        ReactApplicationContext context = getReactApplicationContext();
        ReadableMap userMap = session.getMap("user");
        // Only id and regionNo are read from the user map; the name in the session is not kept.
        User user = new User(userMap.getInt("id"), userMap.getString("regionNo"));
        ApplicationInstance.getInstance().setBaseUrl(session.getString("baseUrl"));
        ApplicationInstance.getInstance().setLoginUser(user);
        SignInService.getInstance().init(context, user);
        LocationService.getInstance().init(context);

        // The command table is copied in array order. EnumData.getByCode returns the first match,
        // so if a code appears twice, the earlier entry wins.
        ReadableArray table = session.getArray("commands");
        List<EnumData> commands = new ArrayList<>();
        for (int i = 0; i < table.size(); i++) {
            ReadableMap command = table.getMap(i);
            commands.add(new EnumData(command.getInt("id"), command.getString("code")));
        }
        // init comes before startConnection, so the socket has its command table and context
        // before it connects. getCurrentActivity is null when no activity is in the foreground.
        KeepAliveWebSocket.getInstance().init(context, commands, getCurrentActivity());
        KeepAliveWebSocket.getInstance().startConnection(new SocketBean(session.getString("socketUrl"), session.getString("token")));

        VideoConfiguration.getInstance().setJanusServerUrl(session.getString("janusUrl"));
        VideoConfiguration.getInstance().setStun(session.getString("stun"));
        VideoConfiguration.getInstance().setTurn(session.getString("turn"));
        // mbtiles is optional; when the key is absent, dbPath keeps whatever value it already had.
        if (session.hasKey("mbtiles")) MBTilesReaderInstance.dbPath = session.getString("mbtiles");
    }

    @Override
    public void onHostResume() {
        // The host activity is back in the foreground, so the socket is no longer treated as in
        // the background.
        KeepAliveWebSocket.getInstance().setIsbackground(false);
    }

    @Override
    public void onHostPause() {
        KeepAliveWebSocket.getInstance().setIsbackground(true);
    }

    @Override
    public void onHostDestroy() {
    }
}
