/*
 * Drives the box's admin commands end to end under Robolectric. Each test pushes a
 * braceletBoxAdmin command over the platform server's socket, lets MainActivity handle it, and
 * reads the box's replies back from what the server received. openBoard binds the box and waits
 * for a fresh handshake before any test runs, so every pushed command reaches a connected board.
 * stop tears the activity down before it stops the server. answers and last read the replies in
 * arrival order, and started drains the application's queue of started activities to find an
 * install request.
 */
package com.valdavio.littleant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import com.alibaba.fastjson.JSONObject;
import com.cysafen.bleControl.Ble.BluetoothLeService;
import com.valdavio.littleant.Box;
import com.valdavio.littleant.CardApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class AdminCommandsTest {

    private PlatformServer server;
    /**
     * Controller of the current MainActivity; start replaces it when the restart test launches the
     * activity again.
     */
    private ActivityController<MainActivity> box;

    /** A bound box whose board has sent its handshake. */
    @Before
    public void openBoard() throws Exception {
        server = Box.boundPlatform();
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private void start(Intent intent) throws Exception {
        // The BLE service is created before the activity is built, so the service exists when the
        // activity starts.
        Robolectric.setupService(BluetoothLeService.class);
        // Handshakes are counted before the build, so the wait passes only on one sent by this
        // activity. After a restart, for example, the count is already 1 and the new board must
        // bring it to 2.
        int handshakes = Box.handshakes(server).size();
        box = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertTrue(Box.runUntil(() -> Box.handshakes(server).size() > handshakes, 20000));
    }

    @After
    public void stop() {
        // The activity goes first so its board closes while the server is still up.
        box.pause().stop().destroy();
        server.stop();
    }

    /** The box's answers to admin commands, in order. */
    private List<String> answers() {
        List<String> answers = new ArrayList<>();
        // Every reply must carry the bound type-1 box's MAC; a reply from any other address fails
        // the test.
        for (JSONObject m : Box.sent(server, "braceletBoxAdmin")) {
            assertEquals(Box.BOUND_TYPE_1, m.getString("macAddress"));
            answers.add(m.getString("responseMessage"));
        }
        return answers;
    }

    private String last() {
        List<String> answers = answers();
        // Null until the box has answered, so the equals checks in runUntil keep waiting instead
        // of throwing.
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }

    private static Intent started(String action) {
        // getNextStartedActivity removes each intent it returns, so intents with other actions are
        // consumed and lost; the method returns null once the queue is empty.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    private void admin(String command, String file) {
        // With file null the URL ends in "/files/null"; ping and restart pass null.
        server.push("{\"command\":\"braceletBoxAdmin\",\"adminCommand\":\"" + command
                + "\",\"updateUrl\":\"" + CardApp.BASE_URL + "/files/" + file + "\"}");
    }

    @Test
    public void pingAnswers() throws Exception {
        admin("ping", null);
        assertTrue(Box.runUntil(() -> "ping成功".equals(last()), 10000));
        // after a platform error the board connects anew, and the box still answers
        server.push("{\"statusCode\":-1,\"message\":\"出错了\"}");
        assertTrue(Box.runUntil(() -> Box.handshakes(server).size() == 2, 20000));
        admin("ping", null);
        // Only the number of answers is checked here, since both answers have the same text.
        assertTrue(Box.runUntil(() -> answers().size() == 2, 10000));
    }

    @Test
    public void updateReportsProgressInstallsAndJudgesTheFileBySize() throws Exception {
        File big = new File(server.uploadDir, "big.apk");
        // Seven MB of zeros. This file reaches install, while the platform's smaller classcard.apk
        // is rejected after its download.
        Files.write(big.toPath(), new byte[7 * 1024 * 1024]);
        admin("update", "big.apk");
        // A one-element array lets the lambda hand the found intent out.
        Intent[] install = new Intent[1];
        assertTrue(Box.runUntil(() -> (install[0] = started("com.valdavio.apkinstall")) != null, 20000));
        // The install intent names the local classcard.apk even though the file served was
        // big.apk.
        assertTrue(install[0].getStringExtra("apkPath").endsWith("classcard.apk"));
        assertTrue(Box.runUntil(() -> "100%".equals(last()), 10000));
        // At least one progress percentage comes before the final 100%.
        assertTrue(answers().size() >= 2 && answers().get(0).matches("\\d+%"));
        big.delete();
        // the platform's classcard.apk is under 6 MB; a missing file fails the download
        admin("update", "classcard.apk");
        assertTrue(Box.runUntil(() -> "下载失败".equals(last()), 20000));
        // The answer before the failure is 100%, so the whole file arrived and was then judged by
        // its size.
        assertEquals("100%", answers().get(answers().size() - 2));
        // The count is compared instead of the text, because the last answer already reads the
        // same failure text.
        int answered = answers().size();
        admin("update", "missing.apk");
        assertTrue(Box.runUntil(() -> answers().size() > answered, 20000));
        assertEquals("下载失败", last());
    }

    @Test
    public void restartSavesFlagSchedulesStartAndTheNewBoardAnswers() throws Exception {
        admin("restart", null);
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences flag = RuntimeEnvironment.getApplication().getSharedPreferences("adminCommand", 0);
        // The flag is saved before the process is killed.
        assertTrue(Box.runUntil(() -> flag.getBoolean("restart", false), 10000));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // The alarm's PendingIntent holds the intent that starts MainActivity again.
        Intent restart = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // the process is gone: its board closes, and the alarm starts the app anew
        box.pause().stop().destroy();
        Box.run(500);
        Box.reset();
        // The new activity starts from the alarm's own intent, as the system would start it.
        start(restart);
        assertTrue(Box.runUntil(() -> "重启成功".equals(last()), 20000));
        // The default is true, so this passes only if the flag was written back as false.
        assertFalse(flag.getBoolean("restart", true));
    }

    /** What the 30-minute timer of MainActivity runs: its task, made as startDownloadApkTimer makes it. */
    @Test
    public void periodicCheckDownloadsNewerApkAndStartsItsInstall() throws Exception {
        // Walks MainActivity's anonymous classes $1, $2, … until one is declared inside
        // startDownloadApkTimer. If none matches, Class.forName throws once the numbering runs
        // out.
        TimerTask check = null;
        for (int i = 1; check == null; i++) {
            Class<?> type = Class.forName(MainActivity.class.getName() + "$" + i);
            if (type.getEnclosingMethod() != null && type.getEnclosingMethod().getName().equals("startDownloadApkTimer")) {
                // The anonymous class's constructor takes the enclosing MainActivity as its
                // argument.
                Constructor<?> made = type.getDeclaredConstructors()[0];
                made.setAccessible(true);
                check = (TimerTask) made.newInstance(box.get());
            }
        }
        // Runs the task at once on the test thread instead of waiting for the timer.
        check.run();
        Intent[] install = new Intent[1];
        assertTrue(Box.runUntil(() -> (install[0] = started("com.valdavio.apkinstall")) != null, 20000));
        assertTrue(install[0].getStringExtra("apkPath").endsWith("classcard.apk"));
        // The install request also names this app's package.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), install[0].getStringExtra("appPackageName"));
    }
}
