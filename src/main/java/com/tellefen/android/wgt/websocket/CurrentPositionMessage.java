/*
 * Holds the point string sent with a position update, read and written through plain accessors.
 */
package com.tellefen.android.wgt.websocket;

/**
 * Data of sendPoint: {"point":"POINT(lon lat)"}.
 */
public class CurrentPositionMessage {
    private String point;

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }
}
