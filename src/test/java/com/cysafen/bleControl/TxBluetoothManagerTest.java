/*
 * Checks TxBluetoothManager against the Bracelet class under Robolectric. Each test connects a
 * fresh LocalDeviceEntity, and a shared listener writes "cmd status data" strings to results and
 * "id cmd status" strings to the static batch list. The assertions pin the codes: connect 1001,
 * battery 1002, text 1003, heart rate 1004, time sync 1005. tearDown disconnects after every test
 * so the next one starts with no link.
 */
package com.cysafen.bleControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.cysafen.bleControl.Ble.BluetoothLeService;
import com.cysafen.bleControl.Ble.LocalDeviceEntity;
import com.cysafen.bleControl.Entity.ResultsMessage;
import com.cysafen.bleControl.Utils.ByteHelp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubbracelet.Bracelet;

@RunWith(RobolectricTestRunner.class)
public class TxBluetoothManagerTest {

    /**
     * Per test instance, so each test sees only its own direct results.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    /** Static: the batch thread keeps the listener of the first test that starts it. */
    private static final List<String> batch = new CopyOnWriteArrayList<>();
    /**
     * Reports use the RSSI -60, which matches the device built in setUp.
     */
    private final TxBluetoothManager.OnBraceletMessageListener listener = new TxBluetoothManager.OnBraceletMessageListener() {
        public void onBraceletMessage(ResultsMessage m) {
            results.add(m.getCmd() + " " + m.getStatus() + " " + m.getData());
        }

        public Integer getDeviceRssi(String id) {
            return -60;
        }

        public void setMessageResults(LocalDeviceEntity device, Collection<ResultsMessage> collection) {
            for (ResultsMessage m : collection) {
                batch.add(m.getId() + " " + m.getCmd() + " " + m.getStatus());
            }
        }
    };
    private Bracelet bracelet;
    private LocalDeviceEntity device;

    @Before
    public void setUp() {
        // Cleared before each test because the list is static and would otherwise carry over
        // earlier batches.
        batch.clear();
        // The service is created only when none exists, so an existing instance is reused rather
        // than replaced.
        if (BluetoothLeService.getInstance() == null) {
            Robolectric.setupService(BluetoothLeService.class);
        }
        TxBluetoothManager.getInstance(RuntimeEnvironment.getApplication());
        bracelet = new Bracelet("AA:00:00:00:01:01");
        device = new LocalDeviceEntity("bracelet", bracelet.address, -60, null);
    }

    @After
    public void tearDown() {
        TxBluetoothManager.disconnect();
    }

    @Test
    public void scanKeepsAnotherVendorsShortManufacturerData() {
        final List<LocalDeviceEntity> found = new ArrayList<>();
        TxBluetoothManager.TxLeScanCallback scan = new TxBluetoothManager.TxLeScanCallback() {
            public void onLeScanDevice(LocalDeviceEntity device) {
                found.add(device);
            }
        };
        // A 31-byte record whose second structure has length 5, so it holds the 0xFF type, the
        // 0xB8 byte and only three more bytes, then zeros.
        byte[] record = new byte[31];
        System.arraycopy(new byte[]{0x02, 0x01, 0x06, 0x05, (byte) 0xFF, (byte) 0xB8, 0x01, 0x02, 0x03}, 0, record, 0, 9);
        // Calls onLeScan directly, without a scan running, with RSSI -70.
        scan.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bracelet.address), -70, record);
        assertEquals(1, found.size());
        // The device must still be reported once, but with no health data parsed from the short
        // record.
        assertNull(found.get(0).getHealthy());
    }

    @Test
    public void connectReportsConnected() {
        assertTrue(TxBluetoothManager.connect(device, listener));
        // Connecting must report exactly one result: 1001, status 0, no data.
        assertEquals("[1001 0 null]", results.toString());
    }

    @Test
    public void batteryLevelIsReported() {
        // The level is set before connecting, so the reply to getBattery carries 57.
        bracelet.battery(57);
        TxBluetoothManager.connect(device, listener);
        TxBluetoothManager.getBattery();
        assertTrue(results.toString(), results.contains("1002 0 57"));
    }

    @Test
    public void timeSyncSendsTheClockAndReports() {
        TxBluetoothManager.connect(device, listener);
        TxBluetoothManager.syncTime();
        assertTrue(results.toString(), results.contains("1005 0 null"));
        // The last frame the bracelet received must be the time frame.
        byte[] frame = bracelet.received.get(bracelet.received.size() - 1);
        // Bytes 2 to 5 are read back as a millisecond time, which must be within 5000 ms of now.
        long sent = ByteHelp.byteToTimeLong(frame[2], frame[3], frame[4], frame[5]);
        assertTrue(Math.abs(System.currentTimeMillis() - sent) < 5000);
        // The time sync ends by dropping the link.
        assertFalse(BluetoothLeService.getInstance().isDeviceConnected(device));
    }

    @Test
    public void heartRateNotificationIsReported() {
        TxBluetoothManager.connect(device, listener);
        // The notification needs no request, and its value appears as the data of 1004.
        bracelet.heartRate(88);
        assertTrue(results.toString(), results.contains("1004 0 88"));
    }

    @Test
    public void textReachesTheBracelet() {
        TxBluetoothManager.connect(device, listener);
        TxBluetoothManager.sendMessage("hello");
        assertTrue(results.toString(), results.contains("1003 0 null"));
        byte[] frame = bracelet.received.get(bracelet.received.size() - 1);
        // The text is looked for as UTF-8 inside the last frame.
        assertTrue(new String(frame, StandardCharsets.UTF_8).contains("hello"));
    }

    @Test
    public void sendingAfterADisconnectDoesNotThrow() {
        TxBluetoothManager.connect(device, listener);
        TxBluetoothManager.disconnect();
        TxBluetoothManager.sendMessage("hello");
        // new String(new char[145]) holds 145 NUL characters, and replace turns them into 145
        // 'x's: a longer message, also sent with no link.
        TxBluetoothManager.sendMessage(new String(new char[145]).replace('\0', 'x'));
        // After the disconnect, neither send may throw or add a result.
        assertEquals("[1001 0 null]", results.toString());
    }

    @Test
    public void oneShotSendLeavesNoTimeoutForTheNextConnection() throws Exception {
        TxBluetoothManager.sendMessageToBracelet(device, "hello", listener);
        TxBluetoothManager.disconnect();
        TxBluetoothManager.connect(device, listener);
        // Waits 31 s so anything the one-shot send left scheduled has time to fire. The asserts
        // then require no further result and the second link still up.
        Thread.sleep(31000);
        assertEquals("[1001 0 null, 1003 0 null, 1001 0 null]", results.toString());
        assertTrue(BluetoothLeService.getInstance().isDeviceConnected(device));
    }

    private void awaitBatch(int count) throws InterruptedException {
        // Polls every 20 ms up to 1500 times, so it gives up after about 30 s without failing and
        // leaves the assert to report.
        for (int i = 0; i < 1500 && batch.size() < count; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void batchAfterALinkLostBetweenBatchesConnectsAgain() throws Exception {
        MessageMap.putMessgae(device, 1, "one");
        TxBluetoothManager.startSendMessageThread(listener);
        // Waits up to 500 × 10 ms = 5 s until MessageMap.nextAddress() returns "-1", so that
        // message two is queued after the batch thread has taken message one.
        for (int i = 0; i < 500 && !"-1".equals(MessageMap.nextAddress()); i++) {
            Thread.sleep(10);
        }
        // queued while the first batch is sent: the link is kept for it, then drops
        MessageMap.putMessgae(device, 2, "two");
        awaitBatch(1);
        // Drops the link in the service after message one is reported, while message two is still
        // outstanding.
        BluetoothLeService.getInstance().disconnect();
        awaitBatch(2);
        MessageMap.putMessgae(device, 3, "three");
        awaitBatch(3);
        // Message two must be reported as 1001 with status -2, and message three, queued later,
        // must still be sent with 1003 status 0.
        assertEquals("[1 1003 0, 2 1001 -2, 3 1003 0]", batch.toString());
    }

    @Test
    public void batchReportsEachMessage() throws Exception {
        MessageMap.putMessgae(device, 1, "one");
        MessageMap.putMessgae(device, 2, "two");
        TxBluetoothManager.startSendMessageThread(listener);
        awaitBatch(2);
        // Both messages must be reported in queue order, each as 1003 with status 0.
        assertEquals("[1 1003 0, 2 1003 0]", batch.toString());
    }
}
