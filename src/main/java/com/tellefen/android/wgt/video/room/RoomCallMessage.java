/*
 * Payload bean for "InviteJoinRoom", filled from the socket message's JSON.
 */
package com.tellefen.android.wgt.video.room;

/**
 * Data of "InviteJoinRoom": the invitee, the Janus room, the inviter's token and the chat room.
 */
public class RoomCallMessage {
    /**
     * Every id here is a boxed Long that stays null when its key is missing from the message, and
     * unboxing a null one throws NullPointerException.
     */
    private Long inviteeId;
    private Long roomId;
    private String token;
    private Long chatRoomId;

    public Long getInviteeId() {
        return inviteeId;
    }

    public void setInviteeId(Long inviteeId) {
        this.inviteeId = inviteeId;
    }

    public Long getRoomId() {
        return roomId;
    }

    public void setRoomId(Long roomId) {
        this.roomId = roomId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Long getChatRoomId() {
        return chatRoomId;
    }

    public void setChatRoomId(Long chatRoomId) {
        this.chatRoomId = chatRoomId;
    }
}
