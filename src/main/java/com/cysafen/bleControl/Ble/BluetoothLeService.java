package com.cysafen.bleControl.Ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;

import com.cysafen.bleControl.BleGattHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 手环蓝牙服务: one GATT link at a time, to the device last passed to connect.
 */
public class BluetoothLeService extends Service {

    /** The bracelet's profile: commands go to WRITE, its replies come on NOTIFY. */
    public static final UUID VENDOR_SERVICE = UUID.fromString("8b2d1a00-5c3e-4f6a-9d21-3a7c5e0b9f40");
    public static final UUID WRITE = UUID.fromString("8b2d1a01-5c3e-4f6a-9d21-3a7c5e0b9f40");
    public static final UUID NOTIFY = UUID.fromString("8b2d1a02-5c3e-4f6a-9d21-3a7c5e0b9f40");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BluetoothLeService instance;

    private final CopyOnWriteArrayList<BleGattHelper> callbacks = new CopyOnWriteArrayList<>();
    private final Queue<BluetoothGattCharacteristic> toEnable = new LinkedList<>();
    private volatile BluetoothGatt mGatt;
    private volatile LocalDeviceEntity mDevice;
    /** The GATT link is up. */
    private volatile boolean mLinked;
    /** Services found and notifications switched on: commands can go out. */
    private volatile boolean mReady;

    public static BluetoothLeService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        close();
        instance = null;
        super.onDestroy();
    }

    /**
     * Drops any other link and starts connecting; false when the address can't be connected.
     */
    public synchronized boolean connect(LocalDeviceEntity device) {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        String address = device.getAddress();
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        if (isDeviceConnected(device)) {
            return true;
        }
        close();
        mDevice = device;
        mGatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return mGatt != null;
    }

    public boolean isDeviceConnected(LocalDeviceEntity device) {
        LocalDeviceEntity current = mDevice;
        return mReady && current != null && current.equals(device);
    }

    public List<LocalDeviceEntity> getConnectedDevices() {
        List<LocalDeviceEntity> devices = new ArrayList<>();
        if (mLinked) {
            devices.add(mDevice);
        }
        return devices;
    }

    public synchronized void disconnect() {
        if (mLinked && mGatt != null) {
            mGatt.disconnect();
        } else {
            close();
        }
    }

    public void addCallback(BleGattHelper helper) {
        callbacks.addIfAbsent(helper);
    }

    /**
     * Writes a command frame to the bracelet; false when the write can't start.
     */
    public synchronized boolean writeCommand(byte[] frame) {
        BluetoothGattCharacteristic characteristic = characteristic(VENDOR_SERVICE, WRITE);
        return characteristic != null && characteristic.setValue(frame) && mGatt.writeCharacteristic(characteristic);
    }

    public synchronized boolean readBatteryLevel() {
        BluetoothGattCharacteristic characteristic = characteristic(BATTERY_SERVICE, BATTERY_LEVEL);
        return characteristic != null && mGatt.readCharacteristic(characteristic);
    }

    private BluetoothGattCharacteristic characteristic(UUID service, UUID uuid) {
        BluetoothGattService gattService = mReady && mGatt != null ? mGatt.getService(service) : null;
        return gattService == null ? null : gattService.getCharacteristic(uuid);
    }

    private synchronized void close() {
        if (mGatt != null) {
            mGatt.close();
        }
        mGatt = null;
        mLinked = false;
        mReady = false;
    }

    /**
     * Switches on the notifications one descriptor write at a time; the link is ready after the
     * last.
     */
    private void enableNext(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = toEnable.poll();
        if (characteristic == null) {
            mReady = true;
            return;
        }
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null || !descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                || !gatt.writeDescriptor(descriptor)) {
            enableNext(gatt);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mLinked = newState == BluetoothProfile.STATE_CONNECTED;
            if (mLinked) {
                gatt.discoverServices();
            } else {
                close();
            }
            for (BleGattHelper helper : callbacks) {
                helper.onConnectionChange(mDevice, status == BluetoothGatt.GATT_SUCCESS, mLinked);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            toEnable.clear();
            UUID[][] notified = {{VENDOR_SERVICE, NOTIFY}, {HEART_RATE_SERVICE, HEART_RATE_MEASUREMENT}};
            for (UUID[] uuids : notified) {
                BluetoothGattService service = gatt.getService(uuids[0]);
                if (service != null && service.getCharacteristic(uuids[1]) != null) {
                    toEnable.add(service.getCharacteristic(uuids[1]));
                }
            }
            enableNext(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            enableNext(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (BleGattHelper helper : callbacks) {
                helper.onCharacteristicResult(characteristic, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (BleGattHelper helper : callbacks) {
                helper.onCharacteristicResult(characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            for (BleGattHelper helper : callbacks) {
                helper.onCharacteristicChanged(mDevice, gatt, characteristic);
            }
        }
    };
}
