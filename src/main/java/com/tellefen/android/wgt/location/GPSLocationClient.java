package com.tellefen.android.wgt.location;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Location from the GPS provider of Android's LocationManager alone. Fixes reach the listener on
 * the main thread; the caller needs the location permission.
 */
@SuppressLint("MissingPermission")
public class GPSLocationClient {
    private final Context context;
    private final LocationManager locationManager;
    private GpsLocationOption option = new GpsLocationOption();
    private LocationListener listener;
    private int backgroundNotificationId = -1;

    public GPSLocationClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(GpsLocationOption option) {
        this.option = option;
    }

    public void setMyLocationListener(LocationListener listener) {
        this.listener = listener;
    }

    /**
     * One fix in once mode, else a fix every option interval.
     */
    public void startLocation() {
        if (option.isOnceLocation()) {
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, Looper.getMainLooper());
        } else {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.getInterval(), 0, listener, Looper.getMainLooper());
        }
    }

    public void stopLocation() {
        locationManager.removeUpdates(listener);
    }

    /**
     * Shows the notification under id while locating goes on in the background.
     */
    public void enableBackgroundLocation(int id, Notification notification) {
        backgroundNotificationId = id;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }

    public void disableBackgroundLocation() {
        if (backgroundNotificationId != -1) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(backgroundNotificationId);
            backgroundNotificationId = -1;
        }
    }
}
