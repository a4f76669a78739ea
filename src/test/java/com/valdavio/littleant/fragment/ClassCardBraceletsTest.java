/*
 * Drives a started board through a stub platform server and stub bracelet advertisements, then
 * checks what the board sent back. Each test gets a fresh board bound to a new server in
 * startBoard, and stopBoard closes both. Most tests first call connect, which pushes the connect
 * command and waits for the first step report as the sign that the command took hold. Bracelets
 * are faked by handing Bracelet.advertise a MAC, a signal strength and a record built by health.
 * Results are read from the server's attendance list and from the messages that Box.sent collects
 * under each message name.
 */
package com.valdavio.littleant.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.Box;
import com.valdavio.littleant.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.stream.Collectors;

import stubbracelet.Bracelet;
import stubserver.PlatformServer;

/** What the board does with bracelets: the type-1 box of room 101, whose students wear W1 and W2. */
@RunWith(RobolectricTestRunner.class)
public class ClassCardBraceletsTest {

    /**
     * The three MACs differ only in their last byte; no test here puts TEACHER in braceletMacs.
     */
    private static final String W1 = "C8:0F:10:00:00:01";
    private static final String W2 = "C8:0F:10:00:00:02";
    private static final String TEACHER = "C8:0F:10:00:00:21";

    private PlatformServer server;
    private ActivityController<MainActivity> box;

    @Before
    public void startBoard() throws Exception {
        server = Box.boundPlatform();
        box = Box.board(server);
    }

    @After
    public void stopBoard() throws Exception {
        Box.close(box, server);
    }

    /** Pushes braceletBoxConnect with these fields and a 1 s step report, and waits until it is applied. */
    private void connect(String fields) throws Exception {
        server.push("{\"command\":\"braceletBoxConnect\",\"stepInterval\":\"1\"" + fields + "}");
        // With a stepInterval of 1, the first bracelet_sport_steps message shows that the connect
        // command was applied; 10000 is the limit passed to runUntil.
        assertTrue(Box.runUntil(() -> !Box.sent(server, "bracelet_sport_steps").isEmpty(), 10000));
    }

    /** A scan record with the vendor's health data at offset 8; a subject type and answer if given. */
    private static byte[] health(int rate, int steps, int... answer) {
        // The record is always 62 bytes, and every byte past the head and the answer bytes stays
        // zero.
        byte[] record = new byte[62];
        // Index 7 grows with the answer count as 20 plus its length, the rate sits at index 10 and
        // steps are little-endian over indices 11 to 13; for example, 1234 is 0x04D2 and gives D2,
        // 04, 00. Rates above 127 wrap to negative bytes on the cast.
        byte[] head = {2, 1, 6, 3, 2, 0x0D, 0x18, (byte) (20 + answer.length), -1, -72, (byte) rate,
                (byte) steps, (byte) (steps >> 8), (byte) (steps >> 16)};
        System.arraycopy(head, 0, record, 0, head.length);
        // Answer bytes start at index 26, subject type first, so health(80, 0, 2, 0x11) puts 2 at
        // index 26 and 0x11 at index 27.
        for (int i = 0; i < answer.length; i++) {
            record[26 + i] = (byte) answer[i];
        }
        return record;
    }

    @Test
    public void listedBraceletsAttendAndTimersReportRateStepsAndDistance() throws Exception {
        // Only W1 is listed, together with a class table id and a vid; W2 is advertised below but
        // not listed.
        connect(",\"braceletMacs\":[\"" + W1 + "\"],\"classTableId\":\"5501\",\"vid\":\"7001\"");
        // The condition re-advertises both bracelets on every poll, so the board keeps seeing them
        // until all three kinds of report have arrived.
        assertTrue(Box.runUntil(() -> {
            Bracelet.advertise(W1, -60, health(80, 1234));
            Bracelet.advertise(W2, -75, health(90, 55));
            return server.attendance().size() >= 2 && !Box.sent(server, "bracelet_student_List_location").isEmpty()
                    && Box.sent(server, "bracelet_heart_analysis").stream().anyMatch(m -> m.getString("stepData").contains(W1));
        }, 25000));
        // Each attendance call is keyed by vid when it has one, else by cid. distinct and sorted
        // collapse repeated calls, so the test expects one call of each method for W1 and none for
        // the unlisted W2.
        assertEquals("[attendByBracelet 7001 " + W1 + ", attendByBraceletRoomVersion 5501 " + W1 + "]",
                server.attendance().stream().map(a -> a.getString("method") + " " + a.getString(a.containsKey("vid") ? "vid" : "cid")
                        + " " + a.getString("mac")).distinct().sorted().collect(Collectors.toList()).toString());
        String location = Box.sent(server, "bracelet_student_List_location").get(0).getString("locationList");
        // W1's -60 is expected to appear as distance 1.0 and W2's -75 as 10.0; both are located,
        // although only W1 attends.
        assertTrue(location, location.contains("\"distance\":1.0,\"machine\":\"" + W1)
                && location.contains("\"distance\":10.0,\"machine\":\"" + W2));
        List<JSONObject> steps = Box.sent(server, "bracelet_sport_steps");
        // Only the latest step report is checked, since the 1 s interval may have produced
        // several.
        assertTrue(steps.get(steps.size() - 1).getString("stepData")
                .contains("{\"macAddress\":\"" + W1 + "\",\"step\":\"1234\"}"));
        List<JSONObject> rates = Box.sent(server, "bracelet_heart_analysis");
        JSONObject rate = rates.get(rates.size() - 1);
        // The heart-rate report carries connect's classTableId as tableId.
        assertEquals("5501", rate.getString("tableId"));
        assertTrue(rate.getString("stepData").contains("{\"heartRate\":\"80\",\"macAddress\":\"" + W1 + "\"}"));
    }

    @Test
    public void classCloseStopsAttendance() throws Exception {
        // There is no vid here, so a failure could only come from the room-version attendance
        // call.
        connect(",\"braceletMacs\":[\"" + W1 + "\"],\"classTableId\":\"5501\"");
        Bracelet.advertise(W1, -60, health(80, 0));
        server.push("{\"command\":\"brand_class_close\"}");
        // 22 rounds of 500 give 11 s of advertising by a listed bracelet after the close.
        for (int i = 0; i < 22; i++) {
            // past the attendance timer's 10 s
            Bracelet.advertise(W1, -60, health(80, 0));
            Box.run(500);
        }
        // Zero calls show that the close stopped attendance before its timer fired.
        assertEquals(0, server.attendance().size());
    }

    @Test
    public void openClassPushesEachAnswerOncePerSubjectAndHandsUp() throws Exception {
        // This record is sent before connect, and none of the expected pushes comes from it.
        Bracelet.advertise(W2, -60, health(80, 0, 1, 1));
        connect(",\"vid\":\"7001\"");
        // The same record is sent twice but must give only one push, the first entry of the
        // expected list.
        Bracelet.advertise(W1, -60, health(80, 0, 1, 5));
        Bracelet.advertise(W1, -60, health(80, 0, 1, 5));
        Bracelet.advertise(W2, -60, health(80, 0, 2, 0x11));
        // The test expects TEACHER's type-3 record on the next line to raise pushHandsUp rather
        // than an answer push.
        Bracelet.advertise(TEACHER, -60, health(80, 0, 2, 0x12));
        Bracelet.advertise(TEACHER, -60, health(80, 0, 3, 0x30));
        // W1 changes its answer to the one W2 gave
        Bracelet.advertise(W1, -60, health(80, 0, 2, 0x11));
        assertTrue(Box.runUntil(() -> !Box.sent(server, "pushHandsUp").isEmpty(), 10000));
        // Before this push the subjectId is empty, which is why the expected strings have a double
        // space. After it, W1's unchanged answer is pushed once more under s2.
        server.push("{\"command\":\"teacher_push_subject_braceletbox\",\"subjectId\":\"s2\"}");
        assertTrue(Box.runUntil(() -> {
            Bracelet.advertise(W1, -60, health(80, 0, 2, 0x11));
            return Box.sent(server, "braceletBoxPushAnswer").size() > 4;
        }, 10000));
        // The extra run lets any late sixth push reach the list, where it would fail the equality
        // check.
        Box.run(500);
        // The expected order is W1's first answer, W2, TEACHER, W1's changed answer, and then W1
        // again under s2.
        assertEquals("[AC 7001  " + W1 + ", 正确 7001  " + W2 + ", 错误 7001  " + TEACHER + ", 正确 7001  " + W1 + ", 正确 7001 s2 " + W1 + "]",
                Box.sent(server, "braceletBoxPushAnswer").stream().map(m -> m.getString("answer") + " " + m.getString("vid") + " "
                        + m.getString("subjectId") + " " + m.getString("machine")).collect(Collectors.toList()).toString());
        JSONObject handsUp = Box.sent(server, "pushHandsUp").get(0);
        assertEquals(TEACHER + " 7001", handsUp.getString("machine") + " " + handsUp.getString("vid"));
    }

    @Test
    public void closedBoardStopsScanning() {
        // Taking the activity through pause, stop and destroy must leave the shadow adapter with
        // no LE scan callbacks registered.
        box.pause().stop().destroy();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void studentRateAboveThresholdAlarmsOncePerInterval() throws Exception {
        // The threshold is 140, so only rates strictly above it count.
        connect(",\"highHeartRate\":\"140\"");
        // 150 bpm is 0x96 in the record: a byte from 0x80 up
        assertTrue(Box.runUntil(() -> {
            Bracelet.advertise(W1, -60, health(150, 0));
            return !Box.sent(server, "bracelet_heart_alarm").isEmpty();
        }, 10000));
        // These four arrive after the first alarm. W1's 160 is expected to stay quiet within the
        // interval, W2's 140 is not above the threshold, TEACHER's 200 gives no alarm, and W2's
        // 141 gives the second alarm.
        Bracelet.advertise(W1, -60, health(160, 0));
        Bracelet.advertise(W2, -60, health(140, 0));
        Bracelet.advertise(TEACHER, -60, health(200, 0));
        Bracelet.advertise(W2, -60, health(141, 0));
        assertTrue(Box.runUntil(() -> Box.sent(server, "bracelet_heart_alarm").size() > 1, 5000));
        Box.run(500);
        // Each alarm carries the rate that raised it, so W1 appears with 150 and not with its
        // later 160.
        assertEquals("[" + W1 + " 150, " + W2 + " 141]", Box.sent(server, "bracelet_heart_alarm").stream()
                .map(m -> m.getString("macAddress") + " " + m.getString("heartRate")).collect(Collectors.toList()).toString());
    }
}
