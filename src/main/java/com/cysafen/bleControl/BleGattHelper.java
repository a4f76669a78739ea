package com.cysafen.bleControl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.cysafen.bleControl.Ble.BleBaseDataManage;
import com.cysafen.bleControl.Ble.BleGattHelperListener;
import com.cysafen.bleControl.Ble.BluetoothLeService;
import com.cysafen.bleControl.Ble.LocalDeviceEntity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns the link's GATT events into BleGattHelperListener calls and hands each write's or read's
 * outcome to the command that made it. One helper, shared by every listener that asks for it.
 */
public class BleGattHelper {

    private static BleGattHelper instance;

    private final Context context;

    private final CopyOnWriteArrayList<BleGattHelperListener> listeners = new CopyOnWriteArrayList<>();

    private BleGattHelper(Context context) {
        this.context = context;
    }

    public static synchronized BleGattHelper getInstance(Context context, BleGattHelperListener listener) {
        if (instance == null) {
            instance = new BleGattHelper(context);
        }
        instance.listeners.addIfAbsent(listener);
        return instance;
    }

    public void onConnectionChange(LocalDeviceEntity device, boolean isSuccess, boolean isConnected) {
        for (BleGattHelperListener listener : listeners) {
            listener.onDeviceConnectedChangeUI(device, isSuccess, isConnected);
        }
    }

    public void onCharacteristicChanged(LocalDeviceEntity device, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (BluetoothLeService.NOTIFY.equals(characteristic.getUuid())) {
            BleBaseDataManage.onDeviceData(context, value);
        }
        for (BleGattHelperListener listener : listeners) {
            listener.onDeviceStateChangeUI(device, gatt, characteristic.getUuid().toString(), value);
        }
    }

    public void onCharacteristicResult(BluetoothGattCharacteristic characteristic, int status) {
        BleBaseDataManage.onResult(characteristic.getValue(), status == BluetoothGatt.GATT_SUCCESS);
    }
}
