/*
 * Tracks the phone's heading from the orientation sensor and emits it to React Native as
 * "native-phone-angle-changed", with "angle" in degrees from 0 up to 360. Each instance joins a
 * shared list on construction; addListener registers it, and removeListener unregisters it and
 * takes it off the list. Only the instance last in the list emits, at most once per 100 ms, so
 * callers that stack up pass reporting back as they add and remove.
 */
package com.tellefen.android.wgt.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Date;
import java.util.List;

public class SensorListener {
  private static final String TAG = "SensorListener";
  private List<SensorListener> allListener;

  public SensorListener(List<SensorListener> allListener, ReactApplicationContext context) {
    this.allListener = allListener;
    this.context = context;
    // Reporting looks up the current position in the shared list, since a removal shifts the
    // listeners after it.
    allListener.add(this);
    // Because the clock starts at construction, events in the first 100 ms after creation are
    // dropped.
    lastTrigger = new Date();
  }

  private Date lastTrigger;
  private ReactApplicationContext context;

  SensorEventListener eventListener;

  public void addListener() {
    SensorManager sManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    Sensor sensor = sManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    // A fresh SensorEventListener is made on each call, and removeListener unregisters only the
    // latest one.
    eventListener = createListener();
    sManager.registerListener(eventListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
  }

  public void removeListener() {
    SensorManager sManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    Sensor sensor = sManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    sManager.unregisterListener(eventListener, sensor);
    allListener.remove(this);
  }

  private boolean isRestore = false;

  private SensorEventListener createListener() {
    return new SensorEventListener() {


      @Override
      public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        if (sensor.getType() == Sensor.TYPE_ORIENTATION) {
          // 只有最新注册的监听器回调，且间隔需超过100ms
          Date now = new Date();
          long diff = now.getTime() - lastTrigger.getTime();
          if ((allListener.indexOf(SensorListener.this) + 1) != allListener.size()) {
            return;
          }
          if (diff <= 100) {
            return;
          }
          // lastTrigger moves only when an event is emitted, so skipped events do not restart the
          // 100 ms window.
          lastTrigger = now;

          float mAngle = event.values[0];// 获取手机绕Z轴旋转(偏航)的角度。
          // Adds the screen rotation so the heading follows the screen: a raw 350 with the screen
          // at 90 gives 440, then 80 after % 360.
          mAngle += getScreenRotationOnPhone(SensorListener.this.context);
          mAngle = mAngle % 360;
          // Java's % keeps the sign, so a negative sum stays negative. Folding into -180..180 and
          // then adding 360 to negatives lands every angle in 0 up to 360: a raw 10 with rotation
          // -90 gives -80, then 280.
          if (mAngle > 180) {
            mAngle -= 360;
          } else if (mAngle < -180) {
            mAngle += 360;
          }

          if (mAngle < 0) {
            mAngle += 360f;
          }
          SensorListener.this.mAngle = mAngle;

          WritableMap map = Arguments.createMap();
          map.putDouble("angle", mAngle);
          context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit("native-phone-angle-changed", map);
        }
      }

      @Override
      public void onAccuracyChanged(Sensor sensor, int accuracy) {
      }
    };
  }

  /**
   * 获取屏幕在手机上旋转的角度
   *
   * @param context 上下文
   * @return 角度(0,90,180,-90)
   */
  private int getScreenRotationOnPhone(Context context) {
    final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    switch (display.getRotation()) {
      case Surface.ROTATION_0:
        return 0;
      case Surface.ROTATION_90:
        return 90;
      case Surface.ROTATION_180:
        return 180;
      case Surface.ROTATION_270:
        return -90;
    }
    // Any unmatched rotation value is treated as 0.
    return 0;
  }

  private float mAngle;
}
