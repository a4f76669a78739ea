package com.cysafen.bleControl.Ble;

import android.content.Context;

/**
 * 打开消息提醒
 */
public class BleForQQWeiChartFacebook extends BleBaseDataManage {
    public static final byte toDevice = 0x26;

    private static BleForQQWeiChartFacebook instance;

    private DataSendCallback dataBack;

    public static synchronized BleForQQWeiChartFacebook getInstance() {
        if (instance == null) {
            instance = new BleForQQWeiChartFacebook();
        }
        return instance;
    }

    /** Payload: the reminder kind, then 1 on or 0 off. */
    public void openRemind(byte kind, byte state) {
        sendToDevice(toDevice, new byte[]{kind, state});
    }

    /** Hears the bracelet's replies. */
    public void setOnDeviceDataBack(DataSendCallback callback) {
        dataBack = callback;
    }

    /** Hears the outcome of each write. */
    public void setOnDeviceCheckBack(DataSendCallback callback) {
        setCallbackListener(callback);
    }

    @Override
    public void dealOutLineMovementData(Context mContext, byte[] data, int dataLength) {
        if (dataBack != null) {
            dataBack.sendSuccess(data);
        }
    }
}
