/*
 * Runs TxBluetoothManager through a whole session against the Bracelet class under Robolectric,
 * printing results instead of asserting. The session goes scan, connect, battery, heart rate, time
 * sync, reconnect, language, text and disconnect, then a two-message batch on the send thread.
 * Results arrive through one listener, and the test waits on a latch for the batch report. Finally
 * it prints, in hex, every frame the bracelet received.
 */
package com.cysafen.bleControl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.cysafen.bleControl.Ble.BluetoothLeService;
import com.cysafen.bleControl.Ble.LocalDeviceEntity;
import com.cysafen.bleControl.Entity.ResultsMessage;
import com.cysafen.bleControl.Utils.ByteHelp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubbracelet.Bracelet;

/**
 * What TxBluetoothManager does against the stand-in bracelet, printing every result:
 * mvn test -Dtest=TxBluetoothManagerExample
 */
@RunWith(RobolectricTestRunner.class)
public class TxBluetoothManagerExample {

    /**
     * A count of one, released by the first setMessageResults call, which lets run() wait for the
     * batch.
     */
    private final CountDownLatch batchDone = new CountDownLatch(1);

    private final TxBluetoothManager.OnBraceletMessageListener listener = new TxBluetoothManager.OnBraceletMessageListener() {
        public void onBraceletMessage(ResultsMessage m) {
            print(m);
        }

        public Integer getDeviceRssi(String id) {
            // A fixed RSSI of -62, the same value the scan below advertises.
            return -62;
        }

        public void setMessageResults(LocalDeviceEntity device, Collection<ResultsMessage> collection) {
            System.out.println("batch results for " + device.getAddress() + ":");
            for (ResultsMessage m : collection) {
                print(m);
            }
            batchDone.countDown();
        }
    };

    private static void print(ResultsMessage m) {
        System.out.println("ResultsMessage cmd=" + m.getCmd() + " status=" + m.getStatus() + " id=" + m.getId()
                + " message=" + m.getMessage() + " data=" + m.getData());
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TxBluetoothManager.getInstance(app);
        // Robolectric only records startService: create the service it asked for
        Robolectric.buildService(BluetoothLeService.class, shadowOf(app).getNextStartedService()).create();
        // The same address is used for advertising and for the frames collected in
        // bracelet.received.
        Bracelet bracelet = new Bracelet("C0:11:22:33:44:55");

        // A one-element array lets the anonymous callback store the scanned device, since a
        // captured local must be effectively final.
        final LocalDeviceEntity[] found = new LocalDeviceEntity[1];
        TxBluetoothManager.TxLeScanCallback scan = new TxBluetoothManager.TxLeScanCallback() {
            public void onLeScanDevice(LocalDeviceEntity device) {
                System.out.println("scanned " + device + " healthy=" + device.getHealthy());
                found[0] = device;
            }
        };
        // The advertisement is sent between starting and stopping the scan, so the callback sees
        // it and fills found[0] for the connect below.
        TxBluetoothManager.startLeScan(scan);
        Bracelet.advertise(bracelet.address, -62, scanRecord());
        TxBluetoothManager.stopLeScan(scan);

        TxBluetoothManager.connect(found[0], listener);
        // The level is set before getBattery, so the reply reports 81.
        bracelet.battery(81);
        TxBluetoothManager.getBattery();
        // A heart rate pushed while connected reaches onBraceletMessage without a request.
        bracelet.heartRate(76);
        TxBluetoothManager.syncTime();
        // the time sync ends with a disconnect
        TxBluetoothManager.connect(found[0], listener);
        TxBluetoothManager.setLangue(1);
        TxBluetoothManager.sendMessage("Hello from the class card");
        TxBluetoothManager.disconnect();

        // Queues messages 1 and 2 for the scanned device, which startSendMessageThread then sends
        // as one batch.
        MessageMap.putMessgae(found[0], 1, "first of the batch");
        MessageMap.putMessgae(found[0], 2, "second of the batch");
        TxBluetoothManager.startSendMessageThread(listener);
        // await returns false after 60 s instead of throwing, so the frames are printed even when
        // no batch report came.
        batchDone.await(60, TimeUnit.SECONDS);

        System.out.println("the bracelet received:");
        for (byte[] frame : bracelet.received) {
            System.out.println("  " + ByteHelp.byteToHexStr(frame));
        }
    }

    /** Flags, then the health data as manufacturer data (0xFF, 0xB8, ...) at offset 4. */
    private static byte[] scanRecord() {
        // Seconds since the epoch, of which only the low 32 bits are written below.
        long now = System.currentTimeMillis() / 1000L;
        // 31 bytes, with the 26-byte head copied in and the last five left at zero.
        byte[] record = new byte[31];
        // The first record has length 2. The second has length 22, which covers indices 4 to 25
        // and ends exactly at the head's end. The time is written low byte first at indices 17 to
        // 20.
        byte[] head = {0x02, 0x01, 0x06, 22, (byte) 0xFF, (byte) 0xB8,
                72, 0x10, 0x27, 0x00, 0x00, 0x00, 120, 80, 98, 45, 3,
                (byte) now, (byte) (now >> 8), (byte) (now >> 16), (byte) (now >> 24), 60, 0, 0, 88, 0};
        System.arraycopy(head, 0, record, 0, head.length);
        return record;
    }
}
