/*
 * Shows an ongoing call as a floating window: on start it moves the shared remote video renderer
 * out of its current screen into a small frame, adds a button that reopens VideoCallActivity, and
 * hands the view to FloatingViewManager. The manager field marks whether a window is showing. When
 * the manager reports the window finished, the service stops itself and onDestroy removes every
 * floating view.
 */
package com.tellefen.android.wgt.video;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tellefen.android.wgt.base.DensityUtil;
import com.tellefen.android.wgt.base.R;
import com.tellefen.android.wgt.floatingview.FloatingViewListener;
import com.tellefen.android.wgt.floatingview.FloatingViewManager;

public class FloatingViewService extends Service implements FloatingViewListener {

    private static final String TAG="FloatingViewService";
    private FloatingViewManager mFloatingViewManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A repeat start while the window exists adds nothing.
        if (mFloatingViewManager != null) {
            return START_STICKY;
        }

        Log.d(TAG,"悬浮窗Service已启动");

        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.call_float_view, null, false);
        FrameLayout rootLayout = contentView.findViewById(R.id.call_float_root_view);

        ImageView scaleImgView = rootLayout.findViewById(R.id.ivScale);//缩放按钮
        // Taken out now and added back after the video, so it sits above the renderer in the
        // FrameLayout's drawing order; with no renderer it stays out.
        rootLayout.removeView(scaleImgView);

        // A view can have only one parent, so the renderer is detached from its call screen before
        // being added here; with no renderer or no parent, the window shows no video.
        if (FloatWindowConstents.mRemoteSurfaceView != null && FloatWindowConstents.mRemoteSurfaceView.getParent() != null) {
            ((ViewGroup)FloatWindowConstents.mRemoteSurfaceView.getParent()).removeView(FloatWindowConstents.mRemoteSurfaceView);
            int width = DensityUtil.dip2px(this,90);
            int height = DensityUtil.dip2px(this,120);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            FloatWindowConstents.mRemoteSurfaceView.setLayoutParams(params);
            rootLayout.addView(FloatWindowConstents.mRemoteSurfaceView);//添加远端视频

            scaleImgView.setOnClickListener(new View.OnClickListener() {//添加放大按钮点击事件
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(FloatingViewService.this, VideoCallActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            rootLayout.addView(scaleImgView);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        mFloatingViewManager = new FloatingViewManager(this, this);
        FloatingViewManager.Configs configs = new FloatingViewManager.Configs();
        // The window starts at half the width and a quarter of the height: on a 1080x2340 screen
        // at density 3 that is x 540 and y 585, with overMargin -24.
        configs.floatingViewX = displayMetrics.widthPixels / 2;
        configs.floatingViewY = displayMetrics.heightPixels / 4;
        configs.overMargin = -(int) (8 * displayMetrics.density);
        mFloatingViewManager.addFloatingView(contentView, configs);

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        destroyFloatingView();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        /*不支持绑定的Service*/
        return null;
    }

    @Override
    public void onFinishFloatingView() {
        stopSelf();
    }

    private void destroyFloatingView() {
        if (mFloatingViewManager != null) {
            mFloatingViewManager.removeAllFloatingView();
            // Cleared so a later start builds a new window instead of returning early.
            mFloatingViewManager = null;
        }
        Log.d(TAG,"悬浮窗已销毁");
    }

}
