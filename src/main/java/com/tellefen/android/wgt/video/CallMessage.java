/*
 * Payload bean for the "Calling" command.
 */
package com.tellefen.android.wgt.video;

/**
 * Data of "Calling": who is called, and "audio" or "" for video.
 */
public class CallMessage {
    private String userName;
    /**
     * Boxed, so it stays null when the JSON carries no userId; unboxing it then throws.
     */
    private Integer userId;
    private String type;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
