// Stand-in for the bracelet (the device itself), over Robolectric's Bluetooth shadows.
package stubbracelet;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.cysafen.bleControl.Ble.BluetoothLeService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Bracelet {

    public final String address;
    /** Every frame the bracelet accepted, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    /** False: the bracelet never answers a connection. */
    public volatile boolean connectable = true;

    private final List<BluetoothGattService> services = new ArrayList<>();
    private final BluetoothGattCharacteristic level;
    private final BluetoothGattCharacteristic rate;
    private volatile boolean refuseWrites;
    private volatile BluetoothGatt gatt;

    public Bracelet(String address) {
        this.address = address;
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluetoothLeService.WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                if (!refuseWrites) {
                    received.add(value);
                }
                return super.setValue(value);
            }
        };
        service(BluetoothLeService.VENDOR_SERVICE, write, notified(BluetoothLeService.NOTIFY));
        level = new BluetoothGattCharacteristic(BluetoothLeService.BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        service(BluetoothLeService.BATTERY_SERVICE, level);
        rate = notified(BluetoothLeService.HEART_RATE_MEASUREMENT);
        service(BluetoothLeService.HEART_RATE_SERVICE, rate);
        battery(100);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(g -> {
            if (connectable) {
                ShadowBluetoothGatt shadow = shadowOf(g);
                for (BluetoothGattService service : services) {
                    shadow.addDiscoverableService(service);
                    for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                        shadow.allowCharacteristicNotification(c);
                    }
                }
                gatt = g;
                refuseWrites(refuseWrites);
                shadow.notifyConnection(address);
            }
        });
    }

    /** Hands an advertisement to every registered LE scan callback. */
    public static void advertise(String address, int rssi, byte[] scanRecord) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(adapter.getRemoteDevice(address), rssi, scanRecord);
        }
    }

    public void refuseWrites(boolean refuse) {
        refuseWrites = refuse;
        if (gatt != null) {
            shadowOf(gatt).setWriteCharacteristicResult(refuse ? BluetoothGatt.GATT_WRITE_NOT_PERMITTED : BluetoothGatt.GATT_SUCCESS);
        }
    }

    public void battery(int percent) {
        level.setValue(new byte[]{(byte) percent});
    }

    /** Sends a Heart Rate Measurement notification (flags 0, 8-bit rate) on the current link. */
    public void heartRate(int bpm) {
        rate.setValue(new byte[]{0, (byte) bpm});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rate);
    }

    private BluetoothGattCharacteristic notified(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    private void service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        services.add(service);
    }
}
