/*
 * Callbacks for a connection's life: connect (flagging reconnects), each incoming JsonProtocol,
 * error or warning text, and close.
 */
package com.valdavio.littleant.listener;

import com.valdavio.littleant.protocol.JsonProtocol;

public interface OnWSListener {

    public void onConnect(boolean isReconnect) ;

    public void onMessage(JsonProtocol result);

    public void onError(String message) ;

    public void onWarn(String message);

    public void onClose() ;
}
