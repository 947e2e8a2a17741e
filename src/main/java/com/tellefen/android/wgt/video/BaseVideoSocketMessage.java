package com.tellefen.android.wgt.video;

/**
 * Data of the call commands that name only the peer: {"userId":n}.
 */
public class BaseVideoSocketMessage {
    private int userId;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
