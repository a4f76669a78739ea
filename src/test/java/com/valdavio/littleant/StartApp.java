/*
 * Runs the app as a box for a set number of seconds and prints what happens. start sets up the
 * host from system properties and merges the ads and actions files into one list of timed events.
 * It then launches the first activity and loops in 100 ms ticks: it fires events whose second has
 * come, creates the services and activities the app asked for, runs the looper, and prints new log
 * lines, screen text and toasts. act, top and startWhatTheAppAsked share the activity list, the
 * bracelet map and the service map across ticks. At the end the top view is drawn into a PNG.
 */
package com.valdavio.littleant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lannora.accessibility.AutoInstallService;
import com.valdavio.littleant.activity.MainActivity;
import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.fragment.BoundedParentFragment;
import com.valdavio.littleant.inf.JSInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubbracelet.Bracelet;

/**
 * The box's start, with Robolectric as its host: does the host's part and no more. It launches
 * MainActivity (or start.activity, another launcher activity of the app), creates each service and activity of the app that the app asks to start, keeps the
 * main looper running, hands bracelet advertisements to the app's scan callbacks, prints the texts on
 * screen and the app's log lines as they change, and saves a PNG of the screen at the end.
 * Options (-D): start.seconds (default 60), start.mac (the box's Wi-Fi MAC), start.home (the
 * device's home screen package; the app's own: launcher mode), start.ads (a file of
 * advertisements, a line each: "second address rssi scanRecordHex"), start.actions (a file of what a
 * person does, a line each: "second click idName", "second type idName text", "second back",
 * "second unreachable braceletMac" (an advertised bracelet stops answering connections),
 * "second item idName position", "second press|release idName [recordedFile]", "second parents braceletMac",
 * "second accessibility on" (turns the app's auto-install service on, as the accessibility settings do); on the
 * page: "second js {json}" calls its bridge, "second link url" follows a link, "second error" fails its load),
 * start.png (default target/screen.png), start.ports ("httpPort,wsPort" of another platform stand-in),
 * start.system (runs as the system user, with an install helper of this version code).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Every activity built so far, in start order. Index 0 is the launcher activity that page and
     * parents events use; top searches from the end.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * Stub bracelets by MAC, made on an address's first advertisement. An unreachable line looks
     * its bracelet up here, so it must come after that address's first advertisement.
     */
    private final Map<String, Bracelet> bracelets = new HashMap<>();
    /**
     * One controller per service class, so each service is created once and later starts reuse it.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Latches the process-killed notice so it prints once.
     */
    private boolean killed;

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With neither property set, the box is UNBOUND and its home is the stock launcher.
        Box.host(System.getProperty("start.mac", Box.UNBOUND), System.getProperty("start.home", "com.android.launcher3"));
        if (System.getProperty("start.ports") != null) {
            // a platform stand-in of one's own: "httpPort,wsPort"
            String[] ports = System.getProperty("start.ports").split(",");
            // The value must be two ports joined by a comma; with no comma, ports[1] throws.
            CardApp.setPlatform("http://127.0.0.1:" + ports[0], "ws://127.0.0.1:" + ports[1] + "/braceletBoxMsg");
        }
        if (System.getProperty("start.system") != null) {
            // the box's system build: the app runs as the system user, beside an install helper of this version that isn't running
            ShadowProcess.setUid(android.os.Process.SYSTEM_UID);
            android.content.pm.PackageInfo helper = new android.content.pm.PackageInfo();
            helper.packageName = "com.valdavio.apkinstallhelper";
            // start.system must be an integer, which becomes the helper's version code.
            helper.versionCode = Integer.parseInt(System.getProperty("start.system"));
            helper.applicationInfo = new android.content.pm.ApplicationInfo();
            helper.applicationInfo.packageName = helper.packageName;
            helper.applicationInfo.uid = 10077;
            shadowOf(app.getPackageManager()).installPackage(helper);
        }
        List<String[]> events = new ArrayList<>();
        // Both files feed one list, so either file may hold either kind of line. Each line fires
        // by its own second, not by its place in the file.
        for (String key : new String[]{"start.ads", "start.actions"}) {
            if (System.getProperty(key) != null) {
                for (String line : Files.readAllLines(new File(System.getProperty(key)).toPath(), StandardCharsets.UTF_8)) {
                    // Blank lines are skipped, and so are lines whose # is in the first column; a
                    // # after leading spaces is not a comment.
                    if (!line.trim().isEmpty() && !line.startsWith("#")) {
                        // At most four fields, so the last one keeps its inner spaces: "12.5 type
                        // name Ann Lee" gives [12.5, type, name, Ann Lee].
                        events.add(line.trim().split("\\s+", 4));
                    }
                }
            }
        }
        String launcher = System.getProperty("start.activity", MainActivity.class.getName());
        // start.activity must name an Activity subclass on the classpath. Class.forName or
        // asSubclass throws otherwise.
        activities.add(Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class)).setup().get());
        long seconds = Long.parseLong(System.getProperty("start.seconds", "60"));
        String shown = "";
        int logs = 0;
        Toast toast = null;
        // Ticks are 100 ms, so 60 seconds makes 600 ticks.
        for (long tick = 0; tick < seconds * 10; tick++) {
            // Iterates over a copy so fired events can be removed from the list. An event fires in
            // the first tick at or after its second: 2.35 gives 23.5, so it fires at tick 24.
            for (String[] event : new ArrayList<>(events)) {
                if (Double.parseDouble(event[0]) * 10 <= tick) {
                    events.remove(event);
                    act(event);
                }
            }
            // Runs after the events, so anything an action started is created in the same tick.
            startWhatTheAppAsked(app);
            // Two 50 ms looper slices with a real sleep after each, so a tick takes at least 100
            // ms of wall time.
            Box.run(100);
            List<ShadowLog.LogItem> items = ShadowLog.getLogs();
            // logs counts the log items already printed, so each line prints once.
            for (; logs < items.size(); logs++) {
                System.out.println("log  " + items.get(logs).tag + ": " + items.get(logs).msg);
            }
            String now = texts(top());
            // Screen text prints only when it changes, not on every tick.
            if (!now.equals(shown)) {
                System.out.println("screen " + now);
                shown = now;
            }
            // Compared by identity, so a new toast with the same text still prints.
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("toast  " + ShadowToast.getTextOfLatestToast());
            }
        }
        View root = top();
        // Width and height are at least 1, so a view that was never laid out still gives a valid
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    /** Robolectric records startService and startActivity: create what is the app's own. */
    private void startWhatTheAppAsked(Context app) throws Exception {
        Intent intent;
        // Alarms are only printed, never fired; a saved intent is shown when the alarm has a
        // pending intent.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        if (alarm != null) {
            System.out.println("alarm  " + (alarm.operation == null ? alarm : shadowOf(alarm.operation).getSavedIntent()));
        }
        if (ShadowProcess.wasKilled(android.os.Process.myPid()) && !killed) {
            killed = true;
            System.out.println("process killed");
        }
        // Drains every recorded startService. Intents that don't name a loadable class are
        // consumed and dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = own(intent);
            if (type != null && !services.containsKey(type)) {
                System.out.println("start service " + type.getSimpleName());
                // create runs only once per class. Every start, including the first, then goes
                // through startCommand with flags 0 and start id 1.
                services.put(type, Robolectric.buildService(type.asSubclass(Service.class), intent).create());
            }
            if (type != null) {
                // a service that runs already is created once and gets each start
                services.get(type).withIntent(intent).startCommand(0, 1);
            }
        }
        // Every started activity is printed, including intents for other screens such as system
        // settings. Only the app's own classes are built and added on top.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Class<?> type = own(intent);
            System.out.println("start activity " + intent + " " + intent.getExtras());
            if (type != null) {
                activities.add(Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get());
            }
        }
    }

    /**
     * The class an explicit intent names, or null for an implicit intent or a class not on the
     * classpath.
     */
    private static Class<?> own(Intent intent) {
        ComponentName component = intent.getComponent();
        try {
            return component == null ? null : Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * A showing dialog covers all. Otherwise the newest activity that isn't finishing is used, and
     * if every one is finishing, the first. The list is never empty after start's launch.
     */
    private View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i).getWindow().getDecorView();
            }
        }
        return activities.get(0).getWindow().getDecorView();
    }

    private void act(String[] event) throws Exception {
        System.out.println("do   " + String.join(" ", event));
        if (event[1].equals("parents")) {
            // no caller in the app: the parents of a bracelet, started with its MAC
            ((BaseActivity) activities.get(0)).startFragment(new BoundedParentFragment(event[2], null));
            return;
        }
        if (event[1].equals("accessibility")) {
            // what a person does on the accessibility settings screen
            Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    RuntimeEnvironment.getApplication().getPackageName() + "/" + AutoInstallService.class.getName());
            return;
        }
        if (event[1].equals("unreachable")) {
            bracelets.get(event[2]).connectable = false;
            return;
        }
        if (event[1].equals("back")) {
            // Back goes to the newest activity that isn't finishing; if none is left, nothing
            // happens.
            for (int i = activities.size() - 1; i >= 0; i--) {
                if (!activities.get(i).isFinishing()) {
                    activities.get(i).onBackPressed();
                    return;
                }
            }
            return;
        }
        // A 17-character MAC in the command field marks an advertisement line: "second address
        // rssi scanRecordHex". The stub is made once per address, and a missing record becomes an
        // empty array.
        if (event[1].matches("[0-9A-Fa-f:]{17}")) {
            if (!bracelets.containsKey(event[1])) {
                bracelets.put(event[1], new Bracelet(event[1]));
            }
            Bracelet.advertise(event[1], Integer.parseInt(event[2]), hex(event.length > 3 ? event[3] : ""));
            return;
        }
        // Page events go to the first WebView in the first activity's window, found depth first,
        // so that screen must hold one.
        if (event[1].matches("js|link|error")) {
            WebView web = web(activities.get(0).getWindow().getDecorView());
            // Rejoins everything after the command, since the four-field split may have cut JSON
            // with spaces: "3 js {"a": 1}" gives back {"a": 1}.
            String arg = event.length > 2 ? String.join(" ", java.util.Arrays.copyOfRange(event, 2, event.length)) : "";
            // The bridge is looked up under the name phone, the name the page calls it by.
            Object bridge = shadowOf(web).getJavascriptInterface("phone");
            if (event[1].equals("js")) {
                System.out.println(bridge == null ? "js   no phone interface on " + web.getUrl() : "js   to " + web.getUrl());
                if (bridge != null) ((JSInterface) bridge).callHandler(arg);
            } else if (event[1].equals("link")) {
                // Prints whether the app's WebViewClient claims the link rather than letting the
                // WebView load it.
                System.out.println("link handled by the app: " + shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, arg));
            } else {
                // Reports a host lookup failure (-2 in WebViewClient's error codes) for the page's
                // current URL.
                shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", web.getUrl());
            }
            return;
        }
        View root = top();
        // Other commands name a view by its id name in the app's package. find picks the last
        // shown match inside the top view.
        View view = find(root, root.getResources().getIdentifier(event[2], "id", RuntimeEnvironment.getApplication().getPackageName()));
        if (event[1].equals("type")) {
            ((EditText) view).setText(event.length > 3 ? event[3] : "");
        } else if (event[1].equals("press") || event[1].equals("release")) {
            // The fourth field is a file path; without it, nothing is copied and only the touch is
            // sent.
            if (event.length > 3) {
                // what the microphone recorded (Robolectric's recorder writes no file)
                Files.copy(new File(event[3]).toPath(), new File(view.getContext().getCacheDir(), "record.amr").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // A bare DOWN or UP at (0,0) with zero times. Press and release are separate lines, so
            // the hold lasts from one line's second to the other's.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, event[1].equals("press") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 0, 0, 0));
        } else if (event[1].equals("item")) {
            AdapterView<?> list = (AdapterView<?>) view;
            int i = Integer.parseInt(event[3]);
            // The child is found relative to the first visible row: position 7 with row 5 shown
            // first is child 2. An off-screen position gives a null view.
            list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
        } else {
            view.performClick();
        }
    }

    /**
     * Depth-first search returning the first WebView found, or null if the tree has none.
     */
    private static WebView web(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = web(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }

    /** The topmost shown view with this id (a page's own, not the start screen's under it). */
    private static View find(View view, int id) {
        // A child's match replaces its parent's, and later children replace earlier ones, so the
        // deepest, last-drawn shown view wins.
        View found = view.getId() == id && view.isShown() ? view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = find(((ViewGroup) view).getChildAt(i), id);
            found = child != null ? child : found;
        }
        return found;
    }

    private static String texts(View view) {
        // A shown TextView with text ends the descent. Hidden or empty ones, EditTexts included,
        // add nothing.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            return "[" + ((TextView) view).getText() + "]";
        }
        // Non-text views contribute their children's texts in tree order, each in brackets, with
        // no separator between them.
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static byte[] hex(String text) {
        // Two hex digits per byte, either case. An odd trailing digit is dropped and an empty
        // string gives an empty array: "0201ff" gives {2, 1, -1}.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
