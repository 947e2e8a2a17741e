/*
 * Callback that receives the decoded data map of a server's ack reply.
 */
package com.tellefen.android.wgt.websocket;

import java.util.HashMap;

public interface AckMessageCallback {
      void callback(HashMap<String,Object> data);
}
