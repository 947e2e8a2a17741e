/*
 * Exposes location and phone-angle calls to React Native under the name "LocationModule", and each
 * call forwards to the LocationService singleton. That service needs its context from init before
 * these calls can locate. Fixes and angles reach JavaScript as emitted events; only the stored
 * last fix comes back through a promise.
 */
package com.tellefen.android.wgt.location;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

/**
 * 获取手机倾斜角度
 * Return value: 单位 °， 认为北方向为0度
 * Return type: Number
 *
 * 获取用户位置
 * Return value:
 * lon: 经度
 * lat: 纬度
 * Return type: Object
 */
public class LocationModule extends ReactContextBaseJavaModule {
  /**
   * The same action string the services use for their fix broadcasts.
   */
  public final static String GET_LOCATION_ACTION = "GetLocationAction";

  public LocationModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "LocationModule";
  }

  @ReactMethod
  public void getLastPosition(Promise promise) {
    // Resolves with a lon/lat map once a fix has been stored, and with the string "noLocation"
    // before that; it never rejects.
    if (LocationService.getInstance().getLastPosition() != null) {
      WritableMap map = Arguments.createMap();
      map.putDouble("lon", LocationService.getInstance().getLastPosition().getLon());
      map.putDouble("lat", LocationService.getInstance().getLastPosition().getLat());
      promise.resolve(map);
    } else {
      promise.resolve("noLocation");
    }
  }

  @ReactMethod
  public void startLocation() {
    LocationService.getInstance().start();
  }

  @ReactMethod
  public void stopLocation() {
    LocationService.getInstance().stop();
  }

  @ReactMethod
  public void startSeriesLocation(int second) {
    LocationService.getInstance().startSeriesLocation(second);

  }

  @ReactMethod
  public void resetToOnceLocation() {
    LocationService.getInstance().resetToOnceLocation();
  }

  @ReactMethod
  public void getAccuracyPosition() {
  }

  @ReactMethod
  public void tracePhoneAngle() {
    LocationService.getInstance().tracePhoneAngle();
  }

  @ReactMethod
  public void unTracePhoneAngle() {
    LocationService.getInstance().unTracePhoneAngle();
  }

}
