package com.cysafen.bleControl.Ble;

/**
 * 消息提醒: a text, or the bracelet's new name.
 */
public class BleDataForQQAndOtherRemine extends BleBaseDataManage {
    public static final byte toDevice = 0x23;
    public static final byte renameToDevice = 0x24;

    private static BleDataForQQAndOtherRemine instance;

    public static synchronized BleDataForQQAndOtherRemine getIntance() {
        if (instance == null) {
            instance = new BleDataForQQAndOtherRemine();
        }
        return instance;
    }

    /** Payload: the message type, then the text. */
    public void sendMessageToDevice(byte type, byte[] text) {
        byte[] payload = new byte[text.length + 1];
        payload[0] = type;
        System.arraycopy(text, 0, payload, 1, text.length);
        sendToDevice(toDevice, payload);
    }

    /** Payload: the new name. */
    public void sendMessageToDevice(byte[] name) {
        sendToDevice(renameToDevice, name);
    }
}
