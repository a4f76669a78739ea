package com.cysafen.bleControl.Ble;

/**
 * 电量: read from the standard Battery Level characteristic, the level in byte 0.
 */
public class BleDataForBattery extends BleBaseDataManage {

    private static BleDataForBattery instance;

    public static synchronized BleDataForBattery getInstance() {
        if (instance == null) {
            instance = new BleDataForBattery();
        }
        return instance;
    }

    public void setBatteryListener(DataSendCallback callback) {
        setCallbackListener(callback);
    }

    public void getBatteryPx() {
        BleBaseDataManage previous = begin();
        BluetoothLeService service = BluetoothLeService.getInstance();
        if (service == null || !service.readBatteryLevel()) {
            notStarted(previous);
        }
    }
}
