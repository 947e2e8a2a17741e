/*
 * A mutable bean for one location fix, written through setters and read through getters. Because
 * it is Serializable, the whole object, time included, can travel as a single intent extra.
 */
package com.tellefen.android.wgt.location;

import java.io.Serializable;
import java.util.Date;

/**
 * One location fix. Serializable, so it travels as the "position" extra of GetLocationAction.
 */
public class Position implements Serializable {
    private double lon;
    private double lat;
    private float speed;
    private float bearing;
    private float accuracy;
    /**
     * A plain int that this class does not interpret.
     */
    private int type;
    /**
     * A Date, so the fix time is carried as milliseconds since the epoch, and it is null until
     * setTime is called.
     */
    private Date time;

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
