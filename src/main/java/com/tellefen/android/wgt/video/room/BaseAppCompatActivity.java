/*
 * Base activity whose subclasses log a message at debug level and show it as a toast. The previous
 * toast is cancelled first, so messages replace each other rather than queue.
 */
package com.tellefen.android.wgt.video.room;

import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class BaseAppCompatActivity extends AppCompatActivity {
    private static final String TAG = "BaseAppCompatActivity";

    private Toast logToast;

    /**
     * 打印并吐丝弹窗，打印级别为Log.d
     *
     * @param msg 需要打印的信息
     */
    protected void logAndToast(String msg) {
        Log.d(TAG, msg);
        if (logToast != null) {
            logToast.cancel();
        }
        logToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        logToast.show();
    }

    /**
     * Same as the one-argument form, but time goes straight to Toast.makeText as the toast
     * duration.
     */
    protected void logAndToast(String msg, int time) {
        Log.d(TAG, msg);
        if (logToast != null) {
            logToast.cancel();
        }
        logToast = Toast.makeText(this, msg, time);
        logToast.show();
    }
}
