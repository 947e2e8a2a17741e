/*
 * Declares hooks for a socket connection opening, closing and failing.
 */
package com.tellefen.android.wgt.websocket;

public interface ISocketConnectionCallback {
    void open();

    void close();

    void fail();
}
