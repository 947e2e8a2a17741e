package com.tellefen.android.wgt.location;

/**
 * Options of GPSLocationClient: one fix, or a fix every interval ms.
 */
public class GpsLocationOption {
    private boolean onceLocation = true;
    private long interval = 2000;

    public boolean isOnceLocation() {
        return onceLocation;
    }

    public void setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }
}
