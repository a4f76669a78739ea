package com.cysafen.bleControl.Ble;

/**
 * 设置语言
 */
public class BleDataForLangue extends BleBaseDataManage {
    public static final byte toDevice = 0x27;

    private static BleDataForLangue instance;

    public static synchronized BleDataForLangue getInstance() {
        if (instance == null) {
            instance = new BleDataForLangue();
        }
        return instance;
    }

    /** Payload: the language code. */
    public void setLanguage(int language) {
        sendToDevice(toDevice, new byte[]{(byte) language});
    }
}
