/*
 * Callback for a send's outcome: success with the bytes, failure, or completion.
 */
package com.cysafen.bleControl.Ble;

public interface DataSendCallback {
    void sendSuccess(byte[] data);
    void sendFailed();
    void sendFinished();
}
