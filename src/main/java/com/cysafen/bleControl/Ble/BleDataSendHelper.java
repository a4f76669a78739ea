/*
 * Holds a Handler that passes messages to the base class; the no-argument Handler constructor
 * binds it to the constructing thread's Looper.
 */
package com.cysafen.bleControl.Ble;

import android.os.Handler;
import android.os.Message;

public class BleDataSendHelper {

    private final int SEND_DATA_HELPER = 0;

    private Handler sendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    public BleDataSendHelper() {

    }

    public void sendData() {

    }

}
