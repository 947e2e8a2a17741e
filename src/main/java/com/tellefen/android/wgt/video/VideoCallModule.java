/*
 * React Native bridge module that lets JavaScript start one-to-one audio or video calls and open a
 * room call. callAudio and call both go through callBase, which sends a "Calling" command over the
 * shared KeepAliveWebSocket singleton and reacts to the acknowledgement's status: "waitAccept"
 * opens a call screen, while "notOnline" and "busy" resolve the JavaScript promise with that
 * status as msg. roomcall does not use the socket; it opens VideoRoomActivity straight from the
 * two maps passed in from JavaScript.
 */
package com.tellefen.android.wgt.video;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.tellefen.android.wgt.base.R;
import com.tellefen.android.wgt.video.room.VideoRoomActivity;
import com.tellefen.android.wgt.websocket.AckMessageCallback;
import com.tellefen.android.wgt.websocket.KeepAliveWebSocket;

import java.util.HashMap;

public class VideoCallModule extends ReactContextBaseJavaModule {
    private static final String TAG="VideoCallModule";

    /**
     * Loads the defaults from the preferences XML; with the last argument false, defaults already
     * applied once are not applied again on later module creation.
     */
    public VideoCallModule(ReactApplicationContext reactContext) {
        super(reactContext);
        PreferenceManager.setDefaultValues(reactContext, R.xml.preferences, false);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact string, so it must match the name used on
        // the JavaScript side.
        return "VideoCallModule";
    }
    @ReactMethod
    public void callAudio(final String userName,final Integer userId,final Promise promise){
        callBase(userName,userId,"audio",promise);
    }

    @ReactMethod
    public void call(final String userName,final Integer userId,final Promise promise) {
        // An empty type selects the video screen, because callBase switches to AudioCallActivity
        // only when type is exactly "audio".
        callBase(userName,userId,"",promise);
    }

    private void callBase(final String userName,final Integer userId,final String type,final Promise promise){
        CallMessage bean=new CallMessage();
        bean.setUserName(userName);
        bean.setUserId(userId);
        bean.setType(type);
        // The command id is looked up by the name "Calling" on the socket singleton and passed
        // with the message so the matching acknowledgement reaches this callback.
        int commandID= KeepAliveWebSocket.getInstance().getCommandId("Calling");
        KeepAliveWebSocket.getInstance().sendAckMessage(commandID,bean, new AckMessageCallback() {
            @Override
            public void callback(HashMap<String, Object> map) {
                // The promise is resolved only for "notOnline" and "busy"; on "waitAccept" an
                // activity is started and the promise is left as is, and any other status does
                // nothing here.
                String status=map.get("status").toString();
                WritableMap resultMap= Arguments.createMap();

                if(status.equals("waitAccept")){
                    // VideoCallActivity is the default target and is replaced when the type is
                    // "audio", so one set of extras serves both screens.
                    Intent intent=new Intent(getReactApplicationContext(), VideoCallActivity.class);
                    if("audio".equals(type)){
                        intent=new Intent(getReactApplicationContext(), AudioCallActivity.class);
                    }
                    intent.putExtra("activityType", "call");
                    intent.putExtra("callUserId", userId);
                    intent.putExtra("userName", userName);
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than from an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getReactApplicationContext().startActivity(intent);
                }
                if(status.equals("notOnline")){

                    resultMap.putString("msg","notOnline");
                    promise.resolve(resultMap);
                }
                if(status.equals("busy")){
                    resultMap.putString("msg","busy");
                    promise.resolve(resultMap);
                }
            }
        });
    }

    @ReactMethod
    public void roomcall(  final ReadableMap userMap, final ReadableMap roomMap) {
        // The ids come in as ints and are converted with Long.valueOf before putExtra, so the room
        // activity receives them as long extras, not int extras.
        Integer userId=userMap.getInt("id");
        String userName= userMap.getString("name");
        String regionNo= userMap.getString("regionNo");
        Integer roomId=roomMap.getInt("roomId");

        Intent intent=new Intent(getReactApplicationContext(), VideoRoomActivity.class);
        intent.putExtra("userName", userName);
        intent.putExtra("userId", Long.valueOf(userId));
        intent.putExtra("regionNo",regionNo);
        intent.putExtra("msgRoomId",Long.valueOf(roomId));

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(intent);

    }

}
