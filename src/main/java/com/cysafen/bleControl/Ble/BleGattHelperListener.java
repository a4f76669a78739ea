/*
 * UI listener: one method delivers a device, its GATT, a UUID and bytes; the other reports
 * connection success and state.
 */
package com.cysafen.bleControl.Ble;

import android.bluetooth.BluetoothGatt;

/**
 * 状态界面
 */
public interface BleGattHelperListener {

    void onDeviceStateChangeUI(LocalDeviceEntity device, BluetoothGatt mGatt, String uuid, byte[] data);

    void onDeviceConnectedChangeUI(LocalDeviceEntity device, boolean isSuccess, boolean isConnected);

}
