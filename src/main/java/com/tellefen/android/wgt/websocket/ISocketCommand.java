/*
 * Handler given the command id and decoded data of each server push.
 */
package com.tellefen.android.wgt.websocket;

import java.util.HashMap;

public interface ISocketCommand {
    void handle(int commandId, HashMap<String,Object> data);
}
