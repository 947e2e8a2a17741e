/*
 * Wraps a GPSLocationClient as a single shared instance that locates either once or at a fixed
 * interval. Each fix is sent to a broadcast, to React Native events and to the lastPosition field.
 * init must run first: it stores the React context that the client, the sensor listeners and the
 * callback all use, and it builds the client with a once-only option. start, startSeriesLocation
 * and resetToOnceLocation act only while that client exists, so after stop they do nothing until
 * initLocation runs again.
 */
package com.tellefen.android.wgt.location;

import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationGpsService {

    private static final String TAG = "LocationGpsService";

    private GPSLocationClient mGPSLocationClient = null;
    private GpsLocationOption mLocationOption = null;
    public static final String GET_LOCATION_ACTION = "GetLocationAction";
    private boolean isSeriesLocation = false;
    /**
     * Declared volatile and assigned under the class lock, so the double-checked null test in
     * getInstance only ever sees a fully built object.
     */
    private static volatile LocationGpsService instance;

    public Position getLastPosition() {
        return lastPosition;
    }

    /**
     * Null until the first non-null fix arrives; the callback writes it through getInstance rather
     * than this.
     */
    public Position lastPosition;

    private ReactApplicationContext context;

    public static LocationGpsService getInstance() {
        if (instance == null) {
            synchronized (LocationGpsService.class) {
                if (instance == null) {
                    instance = new LocationGpsService();
                }
            }
        }
        return instance;
    }


    public void init(ReactApplicationContext context) {
        this.context = context;
        initLocation();
    }

    /**
     * Shared with each SensorListener, which adds itself when constructed and leaves in
     * removeListener; only the last entry reports angles.
     */
    List<SensorListener> allSensorListeners = new ArrayList<>();


    /**
     * 初始化定位
     */
    public void initLocation() {
        // A client is built only while none exists, but the option is created just once and then
        // reused, so mode changes made by the series and reset calls carry over to a later client.
        // An exception is only printed and leaves the client null.
        if (mGPSLocationClient == null) {
            try {
                if (mLocationOption == null) {
                    mLocationOption = new GpsLocationOption();
                    mLocationOption.setOnceLocation(true);
                }
                mGPSLocationClient = new GPSLocationClient(context);
                //设置定位参数
                mGPSLocationClient.setLocationOption(mLocationOption);
                // 设置定位监听
                mGPSLocationClient.setMyLocationListener(locationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开始定位
     */
    public void start() {
        // In series mode this does nothing, since the client is already locating at an interval.
        if (null != mGPSLocationClient && !isSeriesLocation) {
            mGPSLocationClient.startLocation();
        }
    }

    /**
     * 结束定位
     */
    public void stop() {
        if (null != mGPSLocationClient) {
            mGPSLocationClient.stopLocation();
            // After this, every call guarded by a non-null client is a no-op until initLocation
            // builds a new one; isSeriesLocation keeps its value.
            mGPSLocationClient = null;
        }

    }


    /**
     * 启动连续定位
     *
     * @param second 定位间隔（秒）
     */

    public void startSeriesLocation(int second) {
        if (mGPSLocationClient != null) {
            isSeriesLocation = true;
            // Locating is stopped before the option changes and started again afterwards; the
            // interval is in milliseconds, so second 5 gives 5000.
            mGPSLocationClient.stopLocation();
            mLocationOption.setOnceLocation(false);
            mLocationOption.setInterval(second * 1000);
            mGPSLocationClient.startLocation();
        }
    }

    public void resetToOnceLocation() {
        if (mGPSLocationClient != null) {
            Log.d(TAG, "resetToOnceLocation: ");
            isSeriesLocation = false;
            mGPSLocationClient.stopLocation();
            mLocationOption.setOnceLocation(true);
            // The rewritten option is handed to the client again before restarting.
            mGPSLocationClient.setLocationOption(mLocationOption);
            mGPSLocationClient.startLocation();
        }
    }

    public void tracePhoneAngle() {
        // The constructor appends the new listener to allSensorListeners before it registers,
        // which makes it the one that reports.
        new SensorListener(allSensorListeners, context).addListener();
    }

    public void unTracePhoneAngle() {
        // Only the newest listener is removed, and the one before it takes over reporting; an
        // empty list leaves nothing to do.
        if (allSensorListeners.size() > 0) {
            int index = allSensorListeners.size() - 1;
            allSensorListeners.get(index).removeListener();
        }
    }

    public void disableBackgroundLocation() {
        if (mGPSLocationClient != null) {
            mGPSLocationClient.disableBackgroundLocation();
        }
    }

    /**
     * 开启后台定位
     */
    public void enableBackgroundLocation(Notification notification) {
        if (null != mGPSLocationClient) {
            // Passes the fixed id 2002 with the caller's notification; ignored while there is no
            // client.
            mGPSLocationClient.enableBackgroundLocation(2002, notification);
        }
    }

    /**
     * 定位回调
     */
    LocationListener locationListener = new LocationListener() {
        // A non-null fix becomes a Position with the raw longitude and latitude. It is stored as
        // lastPosition, broadcast only to this app's package under GET_LOCATION_ACTION with the
        // extra "position", and emitted as "native-location-changed" with lon and lat. A null fix
        // emits "native-location-error" with an empty map.
        @Override
        public void onLocationChanged(Location location) {
            if (null != location) {
                //定位成功
                double lng = location.getLongitude();
                double lat = location.getLatitude();
                GPSConverterUtils.gps84_To_Gcj02(lat, lng);
                Log.d(TAG, "accuracy=" + location.getAccuracy() + "lonlat=" + location.getLongitude() + "," + location.getLatitude());

                Position position = new Position();
                position.setLon(location.getLongitude());
                position.setLat(location.getLatitude());
                position.setSpeed(location.getSpeed());
                position.setBearing(location.getBearing());
                position.setAccuracy(location.getAccuracy());
                // Time of receipt on the device, not the time carried by location.
                position.setTime(new Date());

                LocationGpsService.getInstance().lastPosition = position;
                Log.d(TAG, "onLocationChanged: " + position);
                Intent intent = new Intent();
                intent.setAction(GET_LOCATION_ACTION);
                intent.setPackage(context.getPackageName());
                intent.putExtra("position", position);
                context.sendBroadcast(intent);

                WritableMap map = Arguments.createMap();
                map.putDouble("lon", location.getLongitude());
                map.putDouble("lat", location.getLatitude());
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("native-location-changed", map);
                // Clearing before posting keeps at most one GPS_LOCATION message queued, and each
                // fix pushes it 6000 ms further out.
                mHandler.removeMessages(GPS_LOCATION);
                mHandler.sendEmptyMessageDelayed(GPS_LOCATION, 6000);
            } else {
                WritableMap map = Arguments.createMap();
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("native-location-error", map);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    private static final int GPS_LOCATION = 1;

    /**
     * Runs on the main looper; GPS_LOCATION is matched but no work is done for it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GPS_LOCATION:
                    break;
                }
            }
        };
    }
