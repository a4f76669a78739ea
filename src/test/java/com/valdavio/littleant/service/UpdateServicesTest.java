/*
 * Checks the update services and the APK download dialogs under Robolectric.
 * KeepUpdateAliveService must start CheckAndUpdateAppService. With no processes running, that
 * service schedules an alarm, and firing the alarm launches MainActivity. The service then checks
 * the platform's newer APK and deletes it when its signature does not match. The last test points
 * both Updater download methods at an unreachable address and expects the failure message in a
 * dialog that back closes.
 */
package com.valdavio.littleant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.valdavio.littleant.Box;
import com.valdavio.littleant.CardApp;
import com.valdavio.littleant.activity.MainActivity;
import com.valdavio.littleant.utils.Updater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Collections;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateServicesTest {

    /**
     * Its shadow records started services and activities. The tests take those records one at a
     * time.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void keepAliveStartsTheWatchdog() throws Exception {
        ServiceController<KeepUpdateAliveService> keepAlive = Robolectric.buildService(KeepUpdateAliveService.class).create();
        // A one-element array lets the lambda hand back the intent it found. getNextStartedService
        // removes each intent it returns, so the first non-null one must be kept.
        Intent[] started = new Intent[1];
        assertTrue(Box.runUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null, 10000));
        assertEquals(CheckAndUpdateAppService.class.getName(), started[0].getComponent().getClassName());
        keepAlive.destroy();
    }

    @Test
    public void watchdogStartsTheMissingAppAndDeletesAnUpdateSignedOtherwise() throws Exception {
        // Started here and stopped at the end of this test, since the class has no @After.
        PlatformServer server = Box.platform();
        // An empty process list makes the app look not running, which is the case that must start
        // MainActivity.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        ServiceController<CheckAndUpdateAppService> watchdog = Robolectric.buildService(CheckAndUpdateAppService.class).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue(Box.runUntil(() -> alarms.peekNextScheduledAlarm() != null, 10000));
        // Firing the scheduled alarm by hand runs its work at once instead of at its set time.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // the check follows the first 10 s pause; the platform's newer APK is no signed package
        assertTrue(Box.runUntil(() -> ShadowLog.getLogsForTag("keeplive").stream().anyMatch(l -> l.msg.contains("签名不匹配")), 30000));
        // The rejected file must be gone from the save folder.
        assertFalse(new File(CardApp.getSaveFolder(), "classcard_update.apk").exists());
        // MainActivity was already taken from the queue above, so null means nothing else, such as
        // an installer, was started.
        assertNull(shadowOf(app).getNextStartedActivity());
        watchdog.destroy();
        server.stop();
    }

    @Test
    public void aFailedApkDownloadSaysSoAndBackClosesItsDialog() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Updater.downloadApk(screen, "http://127.0.0.1:1/a.apk");
        closesAfterFailure();
        Updater.downloadNewApk(screen, "http://127.0.0.1:1/a.apk");
        closesAfterFailure();
    }

    private static void closesAfterFailure() throws Exception {
        // Runs Box first so the download's dialog exists before getLatestDialog reads it.
        Box.run(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message turns into the failure text only when the failure callback arrives, so the
        // test waits on the message rather than on the dialog.
        assertTrue(Box.runUntil(() -> "不知道为什么，下载失败了!".equals(shadowOf(dialog).getMessage()), 10000));
        // Back is expected to dismiss the dialog rather than be ignored.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }
}
