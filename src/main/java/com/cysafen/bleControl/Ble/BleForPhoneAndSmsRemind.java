package com.cysafen.bleControl.Ble;

/**
 * 打开短信提醒
 */
public class BleForPhoneAndSmsRemind extends BleBaseDataManage {
    public static final byte toDevice = 0x25;

    private static BleForPhoneAndSmsRemind instance;

    public static synchronized BleForPhoneAndSmsRemind getInstance() {
        if (instance == null) {
            instance = new BleForPhoneAndSmsRemind();
        }
        return instance;
    }

    /** Payload: the reminder kind, then 1 on or 0 off. */
    public void openSmsRemind(byte kind, byte state) {
        sendToDevice(toDevice, new byte[]{kind, state});
    }
}
