/*
 * Tests the type-1 board's page controls and the commands it takes from the platform, with
 * Bracelet simulating BLE bracelets. Each test gets a bound platform and a running board from Box,
 * keeps the MainActivity, and reads the page fragment through page. The bracelet test advertises
 * packets built by advert and reads the frames a bracelet received. The restart test checks the
 * process kill and the alarm that starts MainActivity again.
 */
package com.valdavio.littleant.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jaldero.bleControl.ExBleManager;
import com.sun.net.httpserver.HttpServer;
import com.valdavio.littleant.Box;
import com.valdavio.littleant.CardApp;
import com.valdavio.littleant.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import littleant.valdavio.com.littleant_classcard.R;
import stubbracelet.Bracelet;
import stubserver.PlatformServer;

/** The board of the type-1 box of room 101, against the platform and bracelet stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ClassCardBoardTest {

    private PlatformServer server;
    private ActivityController<MainActivity> box;
    private MainActivity activity;

    @Before
    public void startBoard() throws Exception {
        server = Box.boundPlatform();
        box = Box.board(server);
        activity = box.get();
    }

    @After
    public void stopBoard() throws Exception {
        Box.close(box, server);
    }

    private Fragment page() {
        // The page fragment is replaced on reload, so identity shows whether a reload happened.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_web_container);
    }

    /** An advertisement with health data and the bracelet's name (hex). */
    private static byte[] advert(String nameHex) {
        String hex = "02010603020D1814FFB850E8030000007850623201000000003C5A000409" + nameHex + "0000000000";
        // Each pair of hex digits becomes one byte, so "02" gives 2. nameHex is inserted as given
        // and must have an even length.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Test
    public void refreshReloadsOnceThenAsksToWait() throws Exception {
        Fragment first = page();
        activity.findViewById(R.id.refreshLayout).performClick();
        // The first refresh replaces the fragment within 200 ms. A second one right after keeps
        // the fragment and toasts instead.
        Box.run(200);
        Fragment reloaded = page();
        assertNotSame(first, reloaded);
        activity.findViewById(R.id.refreshLayout).performClick();
        Box.run(200);
        assertSame(reloaded, page());
        assertEquals("请勿频繁刷新..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionRowTogglesTheVersionText() {
        TextView version = (TextView) activity.findViewById(R.id.version);
        // The version text starts visible and begins with the version label.
        assertTrue(version.isShown() && version.getText().toString().startsWith("版本: v"));
        activity.findViewById(R.id.versionLayout).performClick();
        assertEquals(View.GONE, version.getVisibility());
        activity.findViewById(R.id.versionLayout).performClick();
        assertEquals(View.VISIBLE, version.getVisibility());
    }

    @Test
    public void textGoesToTheBraceletWithItsRenameAndTimeAndAnUnreachableOneIsReported() throws Exception {
        Bracelet near = new Bracelet("C8:0F:10:00:00:02");
        Bracelet away = new Bracelet("C8:0F:10:00:00:01");
        // This bracelet refuses connections, so its message must fail.
        away.connectable = false;
        Bracelet.advertise(near.address, -60, advert("573032"));
        Bracelet.advertise(away.address, -70, advert("573031"));
        // one 3 s connection try instead of the SDK's three of 10 s
        ExBleManager.getInstance().setReconnectCount(1).setReconnectInterval(3000);
        server.push("{\"command\":\"bracelet_text_message\",\"machine\":\"C8:0F:10:00:00:02\",\"messageContent\":\"交作业\","
                + "\"messageUUID\":\"u1\",\"userInfo\":\"e69d8ee5b08fe7baa2\"}");
        server.push("{\"command\":\"bracelet_text_message\",\"machine\":\"C8:0F:10:00:00:01\",\"messageContent\":\"放学\","
                + "\"messageUUID\":\"u2\",\"userInfo\":\"W01\"}");
        // Waits for the failure report; the reachable bracelet's message is checked afterward.
        assertTrue(Box.runUntil(() -> !Box.sent(server, "braceletMsgSendFail").isEmpty(), 40000));
        List<JSONObject> fails = Box.sent(server, "braceletMsgSendFail");
        assertEquals(1, fails.size());
        // The uuids field ends with a comma and lists only the failed message.
        assertEquals("u2,", fails.get(0).getString("uuids"));
        assertEquals(away.address, fails.get(0).getString("braceletMacAdrress"));
        String frames = near.received.stream().map(f -> new String(f, StandardCharsets.UTF_8)).collect(Collectors.joining("|"));
        // The joined frames serve as the failure message. They must hold the message text and the
        // name.
        assertTrue(frames, frames.contains("交作业") && frames.contains("李小红"));
        // At least one frame starts with the bytes 0x21 and 4.
        assertTrue(near.received.stream().anyMatch(f -> f[0] == 0x21 && f[1] == 4));
    }

    @Test
    public void refreshBraceletFetchesTheWatchesAgainAndShowsAnErrorReply() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port. The handler records each request body and
        // replies with a failure carrying an error message.
        HttpServer platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        platform.createContext("/", ex -> {
            asked.add(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            byte[] reply = "{\"success\":false,\"error\":{\"message\":\"班牌未授权\"}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        platform.start();
        try {
            CardApp.WEBSERVICE_URL = "http://127.0.0.1:" + platform.getAddress().getPort() + "/webservice";
            server.push("{\"command\":\"refresh_bracelet\"}");
            // The reply's error message is shown as a toast.
            assertTrue(Box.runUntil(() -> "班牌未授权".equals(ShadowToast.getTextOfLatestToast()), 15000));
            // The request must ask for getAllUserManagedByBox.
            assertTrue(asked.get(0), asked.get(0).contains("getAllUserManagedByBox"));
        } finally {
            platform.stop(0);
        }
    }

    @Test
    public void refreshBraceletBoxRestartsTheApp() throws Exception {
        server.push("{\"command\":\"refresh_bracelet_box\"}");
        // This command kills the process and finishes the activity.
        assertTrue(Box.runUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 15000));
        assertTrue(activity.isFinishing());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The operation is checked for null before its intent is read; some scheduled alarm must
        // start MainActivity.
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> a.operation != null
                && MainActivity.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));
    }
}
