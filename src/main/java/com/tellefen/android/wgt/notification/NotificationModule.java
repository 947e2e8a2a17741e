/*
 * React Native module that posts and removes system notifications by numeric id. Both bridge
 * methods first call createNotificationManager, which fetches the NotificationManager once and, on
 * Android 8 and later, registers the "newNotification" channel at that same moment. The context
 * and activity class are static, so the most recently constructed module's values serve every
 * call. Tapping a notification opens that activity class.
 */
package com.tellefen.android.wgt.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tellefen.android.wgt.base.R;

public class NotificationModule extends ReactContextBaseJavaModule {
    /**
     * Static and overwritten by each constructor call, so all instances share the latest context.
     */
    private static ReactApplicationContext context;
    /**
     * Activity class launched when a notification is tapped.
     */
    private static Class<?> mainClass;
    /**
     * Set on the first createNotification or deleteNotification call.
     */
    private static NotificationManager notificationManager;

    public NotificationModule(ReactApplicationContext reactContext, Class<?> mainClazz) {
        super(reactContext);
        context = reactContext;
        mainClass = mainClazz;
    }

    // 创建系统通知
    @ReactMethod
    public void createNotification (Integer id, String title, String content) {
        // 获取系统通知服务
        createNotificationManager(context, "newNotification", "消息通知栏");
        // 创建Intent对象
        Intent intent =new Intent(context, mainClass);
        // 创建PendingIntent对象
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        // 创建 Notification 通知
        Notification notification = new NotificationCompat.Builder(context, "newNotification")
                .setAutoCancel(true)  //打开程序后自动消失
                .setContentTitle(title)  //这里的内容,通知出来的标题
                .setContentText(content)  //这里的内容,通知出来的标题情况下面的内容
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)  //通知系统左上角的图标
                .setContentIntent(pendingIntent)  //通知打开的Activity
                .build();
        //发送通知
        notificationManager.notify(id, notification);
    }
    // 删除系统通知
    @ReactMethod
    public void deleteNotification(Integer id) {
        // cancel needs the manager set, so this runs even when no notification was created earlier
        // in the process.
        createNotificationManager(context, "newNotification", "消息通知栏");
        notificationManager.cancel(id);
    }

    private static void createNotificationManager(Context context, String channelId, String channelName) {
        // Because of this null check, the channel is registered only once per process. Later calls
        // with another channel id would not register that channel.
        if(notificationManager==null){
            //获取系统通知服务
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // 创建通知中心，8.0必须写
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Notification channels exist only from API 26. On older versions the notification is
            // posted without one.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                createNotificationChannel(context, channelId.equals(null) ? "newNotification" : channelId, channelName.equals(null) ? "消息通知栏" : channelName, importance);
            }
        }

    }

    /**
     * Only reached on API 26 and up, from inside createNotificationManager.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context, String channelId, String channelName, int importance) {
        //第三个参数表示通知的重要程度
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

        // Relies on notificationManager having just been assigned by createNotificationManager.
        notificationManager.createNotificationChannel(notificationChannel);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under the name NotificationModule.
        return "NotificationModule";
    }
}
