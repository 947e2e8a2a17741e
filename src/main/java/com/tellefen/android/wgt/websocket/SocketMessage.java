package com.tellefen.android.wgt.websocket;

/**
 * The envelope of every socket frame: {commandId, messageId, data}, data itself a JSON string.
 */
public class SocketMessage {
    private int commandId;
    private String messageId;
    private String data;

    public int getCommandId() {
        return commandId;
    }

    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
