/*
 * Checks the install path of the accessibility helper under Robolectric. pressInstall builds and
 * resumes a new MainActivity and clicks its install button. What follows depends on the secure
 * settings: with AutoInstallService not listed as enabled, the accessibility settings screen
 * opens; with it listed, a toast is shown and nothing starts. The last test checks that
 * AppInstaller.install turns a file path into a VIEW intent for the system installer.
 */
package com.lannora.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppInstallerTest {

    /**
     * Each call builds a fresh activity, so every test starts from a new screen.
     */
    private MainActivity pressInstall() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.main_install).performClick();
        return activity;
    }

    @Test
    public void buttonOpensAccessibilitySettingsWhileServiceIsOff() {
        MainActivity activity = pressInstall();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void buttonReportsServiceAlreadyOn() {
        Application app = RuntimeEnvironment.getApplication();
        // Both settings are needed: the global enabled flag and the colon-separated service list.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // The app's service is listed second, after another package's entry, so the check must
        // look past the first entry of the list.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other.pkg/.Service:" + app.getPackageName() + "/" + AutoInstallService.class.getName());
        MainActivity activity = pressInstall();
        // The toast text is compared literally, so changing that string in the app breaks this
        // test.
        assertEquals("已开启", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installHandsApkToSystemInstaller() {
        Application app = RuntimeEnvironment.getApplication();
        AppInstaller.getDefault(app).install("/sdcard/helper.apk");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The path is expected as a file URI, with the APK MIME type set alongside it.
        assertEquals(Uri.parse("file:///sdcard/helper.apk"), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }
}
