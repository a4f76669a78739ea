package com.cysafen.bleControl.Ble;

/**
 * 同步时间
 */
public class BleDataforSyn extends BleBaseDataManage {
    public static final byte toDevice = 0x21;

    private static BleDataforSyn instance;

    public static synchronized BleDataforSyn getSynInstance() {
        if (instance == null) {
            instance = new BleDataforSyn();
        }
        return instance;
    }

    /** Payload: the phone's time as the bracelet's clock, seconds since 1970 UTC, low byte first. */
    public void syncCurrentTime() {
        long seconds = System.currentTimeMillis() / 1000L;
        byte[] payload = new byte[4];
        for (int i = 0; i < 4; i++) {
            payload[i] = (byte) (seconds >> (8 * i));
        }
        sendToDevice(toDevice, payload);
    }
}
