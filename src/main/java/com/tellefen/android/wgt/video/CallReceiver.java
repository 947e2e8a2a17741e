/*
 * Turns two package-scoped broadcasts into call screens: an incoming one-to-one call opens the
 * audio or video call activity in receive mode, and a room invitation opens VideoRoomActivity with
 * the room, user, inviter and token copied from the broadcast.
 */
package com.tellefen.android.wgt.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tellefen.android.wgt.video.room.VideoRoomActivity;

public class CallReceiver extends BroadcastReceiver {
    private static final String TAG = "CallReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        //判断是否为收到媒体呼叫广播
        if (intent.getAction().equals(context.getPackageName() + ".action.incomingcall")) {
            //活动界面类型--语音or视频
            String type = intent.getStringExtra("type");
            Intent intentCall = new Intent(context, VideoCallActivity.class);
            // Any type other than "audio", including a missing one, opens the video screen.
            if ("audio".equals(type)) {
                intentCall = new Intent(context, AudioCallActivity.class);
            }
            intentCall.putExtra("activityType", "receive");//类型设为接收
            intentCall.putExtra("userName", intent.getStringExtra("userName"));
            // A missing callUserId arrives as 0; the room branch below also defaults its ids to 0.
            intentCall.putExtra("callUserId", intent.getIntExtra("callUserId",0));
            // Needed because a receiver's context is not an activity, and starting an activity
            // from such a context requires a new task.
            intentCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.d(TAG, "onReceive: " + intent.getStringExtra("userName"));
            context.startActivity(intentCall);
        //判断是否为收到房间呼叫广播
        } else if (intent.getAction().equals(context.getPackageName() + ".action.roomIncomingcall")) {
            // The ids are read as long here, unlike callUserId above, which is read as an int.
            Long userId=intent.getLongExtra("userId",0L);
            String userName=intent.getStringExtra("userName");
            Long roomId=intent.getLongExtra("roomId",0L);
            String token=intent.getStringExtra("token");
            Long inviterId=intent.getLongExtra("inviterId",0L);
            String inviterName=intent.getStringExtra("inviterName");
            Intent intentVideo = new Intent(context, VideoRoomActivity.class);
            intentVideo.putExtra("roomId",roomId);
            intentVideo.putExtra("userId",userId);
            intentVideo.putExtra("userName",userName);
            intentVideo.putExtra("inviterId",inviterId);
            intentVideo.putExtra("token",token);
            intentVideo.putExtra("inviterName",inviterName);
            intentVideo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentVideo);
        }
    }
}
