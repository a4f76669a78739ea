/*
 * Drives ExBleManager's message queue against stub Bracelet devices under Robolectric and checks
 * what it reports. setUp makes sure a BluetoothLeService exists and configures the manager
 * singleton with one reconnect try and short intervals. It also registers a callback that turns
 * each outcome into a string in a shared list, then advances the main looper past the manager's
 * delayed start. Each send test queues one message and polls that list with awaitEvents. The scan
 * test calls a scan callback directly, with no manager involved.
 */
package com.jaldero.bleControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.cysafen.bleControl.Ble.BluetoothLeService;
import com.jaldero.bleControl.Ble.ExDeviceEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubbracelet.Bracelet;

@RunWith(RobolectricTestRunner.class)
public class ExBleManagerTest {

    /**
     * Outcomes recorded as "kind mac content/newName" strings. Copy-on-write lets the test read
     * the list while callbacks append to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // The service is set up only when getInstance returns null, so an instance left by an
        // earlier test is reused.
        if (BluetoothLeService.getInstance() == null) {
            Robolectric.setupService(BluetoothLeService.class);
        }
        // Settings: one reconnect attempt, a 500 ms reconnect interval and a 200 ms disconnect
        // interval. These keep the connect-failure test short.
        ExBleManager.getInstance().setReconnectCount(1).setReconnectInterval(500).setDisconnectInterval(200)
                .addBleMessageSendCallback(new ExBleManager.BleMessageSendCallback() {
                    public void onSendFail(String mac, ExBleManager.DeviceMessage m) {
                        events.add("fail " + mac + " " + m.messageContent + "/" + m.newName);
                    }

                    public void onSendSuccess(String mac, ExBleManager.DeviceMessage m) {
                        events.add("sent " + mac + " " + m.messageContent + "/" + m.newName);
                    }

                    public void onConnectFail(String mac, List<ExBleManager.DeviceMessage> messages) {
                        events.add("connectFail " + mac + " " + messages.size());
                    }

                    public void onConnectSuccess(String mac, String name) {
                    }
                });
        // the manager hooks into the service and starts its queue 5 s after it is made
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /**
     * Polls up to 300 rounds of 100 ms, about 30 s, until count events exist. It sleeps in real
     * time and drains the main looper each round so posted work runs. On time-out it returns
     * quietly and leaves the assertions to fail.
     */
    private void awaitEvents(int count) throws InterruptedException {
        for (int i = 0; i < 300 && events.size() < count; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void queuedTextReachesTheBraceletAndReportsSent() throws Exception {
        Bracelet bracelet = new Bracelet("AA:00:00:00:00:01");
        ExBleManager.getInstance().sendMessage(bracelet.address, "m1", "hello", bracelet.address, "");
        // One queued text yields two successes, so the test waits for two events.
        awaitEvents(2);
        assertTrue(events.toString(), events.contains("sent AA:00:00:00:00:01 hello/"));
        // The second success is a message whose newName is syncTime and whose content is the same
        // text.
        assertTrue(events.toString(), events.contains("sent AA:00:00:00:00:01 hello/syncTime"));
        boolean textReceived = false;
        for (byte[] frame : bracelet.received) {
            textReceived |= new String(frame, StandardCharsets.UTF_8).contains("hello");
        }
        assertTrue(textReceived);
    }

    @Test
    public void refusedWriteReportsFail() throws Exception {
        Bracelet bracelet = new Bracelet("AA:00:00:00:00:02");
        bracelet.refuseWrites(true);
        ExBleManager.getInstance().sendMessage(bracelet.address, "m2", "refused", bracelet.address, "");
        awaitEvents(2);
        // Two events are awaited, but only the first is checked: it must be the failure of the
        // text itself. The stub must also have received nothing.
        assertEquals("fail AA:00:00:00:00:02 refused/", events.get(0));
        assertTrue(bracelet.received.isEmpty());
    }

    @Test
    public void braceletThatNeverConnectsFailsAllItsMessages() throws Exception {
        Bracelet bracelet = new Bracelet("AA:00:00:00:00:03");
        bracelet.connectable = false;
        ExBleManager.getInstance().sendMessage(bracelet.address, "m3", "lost", bracelet.address, "");
        awaitEvents(1);
        // With a single reconnect try the manager gives up and reports both queued messages at
        // once: the text and its syncTime follow-up, hence the count of 2.
        assertEquals("[connectFail AA:00:00:00:00:03 2]", events.toString());
    }

    @Test
    public void scanListKeepsOneEntryPerBracelet() {
        final List<ExDeviceEntity> found = new ArrayList<>();
        // onLeScan turns each raw advertisement into an ExDeviceEntity and passes it to
        // onLeScanDevice, where the test keeps its own list.
        ExBleManager.ExLeScanCallback scan = new ExBleManager.ExLeScanCallback() {
            public void onLeScanDevice(BluetoothDevice device, ExDeviceEntity entity) {
                // Deduplication rests on ExDeviceEntity equality. Two advertisements from one
                // address with different RSSI must therefore give equal entities.
                if (!found.contains(entity)) {
                    found.add(entity);
                }
            }
        };
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:00:00:00:00:04");
        scan.onLeScan(device, -60, new byte[31]);
        scan.onLeScan(device, -62, new byte[31]);
        assertEquals(1, found.size());
    }
}
