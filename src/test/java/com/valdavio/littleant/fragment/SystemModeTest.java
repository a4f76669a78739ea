/*
 * Runs the board as the system user, with an install-helper package installed and a saved type of
 * 1, then waits for activities the box starts on its own. startAsSystem sets the uid, registers
 * the helper with the shadow package manager and writes the preference, all before MainActivity
 * starts, so they are in place from its first step. Each test drains started intents through
 * started until one matches. next computes the expected power-switch times from the wall clock,
 * and the first test compares them with the intent's extras.
 */
package com.valdavio.littleant.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.valdavio.littleant.Box;
import com.valdavio.littleant.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.Predicate;

import stubserver.PlatformServer;

/** A box whose system build runs the app as the system user, with an old install helper that isn't running. */
@RunWith(RobolectricTestRunner.class)
public class SystemModeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;
    private ActivityController<MainActivity> box;

    @Before
    public void startAsSystem() throws Exception {
        ShadowProcess.setUid(Process.SYSTEM_UID);
        server = Box.boundPlatform();
        PackageInfo helper = new PackageInfo();
        helper.packageName = "com.valdavio.apkinstallhelper";
        helper.versionCode = 18;
        helper.applicationInfo = new ApplicationInfo();
        helper.applicationInfo.packageName = helper.packageName;
        helper.applicationInfo.uid = 10077;
        // Only the package record is registered; no process for the helper is started by this
        // test.
        shadowOf(app.getPackageManager()).installPackage(helper);
        // as the admin screen's lock saves it
        app.getSharedPreferences("type", 0).edit().putInt("type", 1).commit();
        box = Box.startMainActivity();
    }

    @After
    public void stop() {
        box.pause().stop().destroy();
        server.stop();
    }

    /** Runs the box until it starts an activity that matches; the timers first run 5 and 10 s on. */
    private Intent started(Predicate<Intent> wanted) throws Exception {
        // The one-element array lets the lambda store its match, since a lambda cannot assign a
        // local.
        Intent[] found = new Intent[1];
        assertTrue(Box.runUntil(() -> {
            // Every started intent is drained on each poll and the last match is kept; intents
            // that don't match are dropped for good.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (wanted.test(i)) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }, 25000));
        return found[0];
    }

    /**
     * Gives the first moment at hour:minute strictly after `after`, formatted and followed by its
     * millis after a slash. At 23:10, 22:00 on the same day is not later, so the next day's 22:00
     * is used; at 21:00, the same day's 22:00 is used.
     */
    private static String next(int hour, int minute, long after) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(after);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= after) {
            c.add(Calendar.DATE, 1);
        }
        // The millis part lets a caller start a second search from this time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime()) + "/" + c.getTimeInMillis();
    }

    @Test
    public void powerScheduleOfTheSchoolBecomesTheSwitchIntent() throws Exception {
        Intent i = started(s -> "com.valdavio.timeswitchmachine".equals(s.getAction()));
        // school 1 of the platform: off at 22:00, on at 06:30 after that
        String[] off = next(22, 0, System.currentTimeMillis()).split("/");
        // Each extra is a separate string, so the joined text only matches if the month, day, hour
        // and minute are zero-padded the way the format pads them.
        assertEquals(off[0], i.getStringExtra("offYear") + "-" + i.getStringExtra("offmonth") + "-" + i.getStringExtra("offDay")
                + " " + i.getStringExtra("offHour") + ":" + i.getStringExtra("offminute"));
        // The on time is searched from the off time, so it falls on the morning after the off
        // time.
        assertEquals(next(6, 30, Long.parseLong(off[1])).split("/")[0], i.getStringExtra("openYear") + "-" + i.getStringExtra("openmonth")
                + "-" + i.getStringExtra("openDay") + " " + i.getStringExtra("openHour") + ":" + i.getStringExtra("openminute"));
    }

    @Test
    public void oldInstallHelperIsDownloadedAndHandedToTheInstaller() throws Exception {
        Intent i = started(s -> Intent.ACTION_VIEW.equals(s.getAction()));
        // The downloaded file must be handed to ACTION_VIEW with the package-archive MIME type.
        assertTrue(i.getData().getPath().endsWith("apkinstallhelper.apk"));
        assertEquals("application/vnd.android.package-archive", i.getType());
    }

    @Test
    public void stoppedInstallHelperGetsTheSavedSystemUiStateAgain() throws Exception {
        // Finding the intent is the whole check, because started fails the assertion if none
        // arrives within 25000.
        started(s -> "com.valdavio.hideorshowsystemui".equals(s.getAction()) && s.getIntExtra("ishide", 0) == 1);
    }
}
