/*
 * Posts a notification on a named channel whose tap opens a new instance of a given activity's
 * class. It is a process-wide singleton built from the application context. The notification id
 * comes from the channel id, so a second post on the same channel replaces the first instead of
 * stacking.
 */
package com.tellefen.android.wgt.base;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Posts notifications that open a given activity. One notification per channel: a new one
 * replaces the last.
 */
public class NotificationTool {
    private static volatile NotificationTool instance;
    private final Context context;
    private final NotificationManager notificationManager;

    private NotificationTool(Context context) {
        // Keeps the application context, so the singleton never holds on to whichever activity
        // happened to call getInstance first.
        this.context = context.getApplicationContext();
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The context is used only on the first call; the contexts passed on later calls are ignored.
     */
    public static NotificationTool getInstance(Context context) {
        if (instance == null) {
            synchronized (NotificationTool.class) {
                if (instance == null) {
                    instance = new NotificationTool(context);
                }
            }
        }
        return instance;
    }

    public void sendNotification(String channelId, Activity activity, String title, String content) {
        // Channels exist only from API 26 onward. Creating a channel again with an id that already
        // exists does not add a second one. The title doubles as the channel's display name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Only the activity's class is used, so a tap starts a new instance of that class rather
        // than returning to this particular activity object.
        Intent intent = new Intent(context, activity.getClass());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .build();
        // The id is derived from the channel id. For example, two posts on channel "call" share
        // "call".hashCode(), so the second replaces the first.
        notificationManager.notify(channelId.hashCode(), notification);
    }
}
