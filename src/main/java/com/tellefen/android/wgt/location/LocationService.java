/*
 * Runs an AMap location client as a singleton that locates either once or at a fixed interval.
 * Each result goes to a stored lastPosition, to a broadcast within the app's package and to React
 * Native events. init must run first with the React context. After that, start,
 * startSeriesLocation and resetToOnceLocation each call initLocation, so they rebuild the client
 * after stop. A single option object is shared across clients and rewritten in place when
 * switching modes, while isSeriesLocation keeps start from disturbing a running series.
 */
package com.tellefen.android.wgt.location;

import android.app.Notification;
import android.content.Intent;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationService {
    private static final String TAG = "LocationService";
    private AMapLocationClient mLocationClient = null;
    private AMapLocationClientOption mLocationOption = null;
    public static final String GET_LOCATION_ACTION = "GetLocationAction";
    private boolean isSeriesLocation = false;
    /**
     * Declared volatile and assigned under the class lock, so the double-checked test in
     * getInstance only sees a fully built object; the private constructor leaves getInstance as
     * the only way to get one.
     */
    private static volatile LocationService instance;

    /**
     * Null until the first fix with error code 0, and each later success replaces it.
     */
    private Position lastPosition;
    private float mAngle;
    private String filePath;

    public Position getLastPosition() {
        return lastPosition;
    }

    private ReactApplicationContext context;


    private LocationService() {
    }

    public void init(ReactApplicationContext context) {
        this.context = context;
        initLocation();
    }

    public static LocationService getInstance() {
        if (instance == null) {
            synchronized (LocationService.class) {
                if (instance == null) {
                    instance = new LocationService();
                }
            }
        }
        return instance;
    }

    List<SensorListener> allSensorListeners = new ArrayList<>();


    /**
     * 初始化定位
     */
    public void initLocation() {
        // Defaults are high-accuracy mode, GPS tried first for up to 15000 ms, a 15000 ms network
        // timeout, and a single fix that waits for the latest result with the cache off. The
        // option is built only once, so a client made after stop takes whatever mode it was last
        // set to.
        if (mLocationOption == null) {
            mLocationOption = new AMapLocationClientOption();
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mLocationOption.setGpsFirst(true);
            mLocationOption.setGpsFirstTimeout(15000);
            mLocationOption.setHttpTimeOut(15000);
            mLocationOption.setOnceLocation(true);
            mLocationOption.setOnceLocationLatest(true);
            mLocationOption.setLocationCacheEnable(false);

        }
        // The client is created when there is none: at init and again by the calls that start
        // locating after stop. A failure is only printed, and that call then does nothing.
        if (mLocationClient == null) {
            try {
                mLocationClient = new AMapLocationClient(context);
                mLocationClient.setLocationListener(locationListener);
                mLocationClient.setLocationOption(mLocationOption);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开始定位
     */
    public void start() {
        initLocation();
        // While a series runs, the client already exists, so nothing is rebuilt and the series is
        // not restarted.
        if (null != mLocationClient && !isSeriesLocation) {
            mLocationClient.startLocation();
        }
    }

    /**
     * 结束定位
     */
    public void stop() {
        if (null != mLocationClient) {
            // onDestroy releases the client, so it is discarded. initLocation makes a new one,
            // and series mode ends with it.
            mLocationClient.onDestroy();
            mLocationClient = null;
            isSeriesLocation = false;
        }

    }


    /**
     * 启动连续定位
     *
     * @param second 定位间隔（秒）
     */

    public void startSeriesLocation(int second) {
        initLocation();
        if (mLocationClient != null) {
            isSeriesLocation = true;
            // The client is stopped, given the rewritten option and started again so the new mode
            // takes effect. The interval is in milliseconds, so second 10 gives 10000, and the
            // cache is turned on for repeated fixes.
            mLocationClient.stopLocation();
            mLocationOption.setOnceLocation(false);
            mLocationOption.setOnceLocationLatest(false);
            mLocationOption.setInterval(second * 1000);
            mLocationOption.setLocationCacheEnable(true);
            mLocationClient.setLocationOption(mLocationOption);
            mLocationClient.startLocation();
        }
    }

    public void resetToOnceLocation() {
        initLocation();
        if (mLocationClient != null) {
            Log.d(TAG, "resetToOnceLocation: ");
            isSeriesLocation = false;
            mLocationClient.stopLocation();
            // Restores the once-only settings that initLocation starts with.
            mLocationOption.setOnceLocation(true);
            mLocationOption.setOnceLocationLatest(true);
            mLocationOption.setLocationCacheEnable(false);
            mLocationClient.setLocationOption(mLocationOption);
            mLocationClient.startLocation();
        }
    }

    public void tracePhoneAngle() {
        new SensorListener(allSensorListeners, context).addListener();
    }

    public void unTracePhoneAngle() {
        if (allSensorListeners.size() > 0) {
            int index = allSensorListeners.size() - 1;
            // Only the newest listener is removed, and the one before it takes over reporting; an
            // empty list leaves nothing to do.
            allSensorListeners.get(index).removeListener();
        }
    }

    public void disableBackgroundLocation() {
        if (mLocationClient != null) {
            // Does not call initLocation, so it is ignored after stop until another call rebuilds
            // the client.
            mLocationClient.disableBackgroundLocation(true);
        }
    }

    /**
     * 开启后台定位
     */
    public void enableBackgroundLocation(Notification notification) {
        if (null != mLocationClient) {
            // Passes the fixed id 2002 with the caller's notification; ignored while there is no
            // client.
            mLocationClient.enableBackgroundLocation(2002, notification);
        }
    }

    /**
     * 定位回调
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        // Error code 0 counts as success; the fix is stored, broadcast with the extra "position"
        // and emitted as "native-location-changed" with lon and lat. A nonzero code emits
        // "native-location-error" with the code as a double under "error". A null result emits the
        // same event with an empty map, so JavaScript tells the two apart by whether "error" is
        // present.
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (null != amapLocation) {
                Log.d(TAG, "errorCode: " + amapLocation.getErrorCode() + ",accuracy=" + amapLocation.getAccuracy() + "lonlat=" + amapLocation.getLongitude() + "," + amapLocation.getLatitude());
                if (amapLocation.getErrorCode() == 0) {
                    //定位成功
                    Position position = new Position();
                    position.setLon(amapLocation.getLongitude());
                    position.setLat(amapLocation.getLatitude());
                    position.setSpeed(amapLocation.getSpeed());
                    position.setBearing(amapLocation.getBearing());
                    position.setAccuracy(amapLocation.getAccuracy());
                    position.setType(amapLocation.getLocationType());
                    // Time of receipt on the device, not the fix time reported by AMap.
                    position.setTime(new Date());

                    // getInstance returns this same singleton, so this is the field that
                    // getLastPosition reads.
                    LocationService.getInstance().lastPosition = position;
                    Log.d(TAG, "onLocationChanged: " + position);
                    Intent intent = new Intent();
                    intent.setAction(GET_LOCATION_ACTION);
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("position", position);
                    context.sendBroadcast(intent);

                    WritableMap map = Arguments.createMap();
                    map.putDouble("lon", amapLocation.getLongitude());
                    map.putDouble("lat", amapLocation.getLatitude());
                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("native-location-changed", map);
                } else {
                    //定位失败;
                    WritableMap map = Arguments.createMap();
                    map.putDouble("error", amapLocation.getErrorCode());

                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("native-location-error", map);
                }
            } else {
                WritableMap map = Arguments.createMap();
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("native-location-error", map);
            }
        }
    };

}
