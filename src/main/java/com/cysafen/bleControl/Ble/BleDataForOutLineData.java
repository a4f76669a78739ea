/*
 * Subclass of BleBaseDataManage with two static direction bytes; its offline movement handler only
 * calls TimeZone.getDefault() and ignores the result.
 */
package com.cysafen.bleControl.Ble;

import android.content.Context;

import java.util.TimeZone;

class BleDataForOutLineData extends BleBaseDataManage {
    public static byte formDevice = (byte) 0xA2;
    public static byte toDevice = 0x22;

    public BleDataForOutLineData() {
    }


    @Override
    public void dealOutLineMovementData(Context mContext, byte[] data, int dataLength) {
        TimeZone.getDefault();
    }


}
