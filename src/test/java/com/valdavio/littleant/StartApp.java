package com.valdavio.littleant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavio.littleant.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubbracelet.Bracelet;

/**
 * The box's start, with Robolectric as its host: does the host's part and no more. It launches
 * MainActivity, creates each service and activity of the app that the app asks to start, keeps the
 * main looper running, hands bracelet advertisements to the app's scan callbacks, prints the texts on
 * screen and the app's log lines as they change, and saves a PNG of the screen at the end.
 * Options (-D): start.seconds (default 60), start.mac (the box's Wi-Fi MAC), start.home (the
 * device's home screen package; the app's own: launcher mode), start.ads (a file of
 * advertisements, a line each: "second address rssi scanRecordHex"), start.actions (a file of what a
 * person does, a line each: "second click idName", "second type idName text", "second back"),
 * start.png (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final List<Activity> activities = new ArrayList<>();
    private final Map<String, Bracelet> bracelets = new HashMap<>();

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Box.host(System.getProperty("start.mac", Box.UNBOUND), System.getProperty("start.home", "com.android.launcher3"));
        List<String[]> events = new ArrayList<>();
        for (String key : new String[]{"start.ads", "start.actions"}) {
            if (System.getProperty(key) != null) {
                for (String line : Files.readAllLines(new File(System.getProperty(key)).toPath(), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty() && !line.startsWith("#")) {
                        events.add(line.trim().split("\\s+", 4));
                    }
                }
            }
        }
        activities.add(Robolectric.buildActivity(MainActivity.class).setup().get());
        long seconds = Long.parseLong(System.getProperty("start.seconds", "60"));
        String shown = "";
        int logs = 0;
        Toast toast = null;
        for (long tick = 0; tick < seconds * 10; tick++) {
            for (String[] event : new ArrayList<>(events)) {
                if (Double.parseDouble(event[0]) * 10 <= tick) {
                    events.remove(event);
                    act(event);
                }
            }
            startWhatTheAppAsked(app);
            Box.run(100);
            List<ShadowLog.LogItem> items = ShadowLog.getLogs();
            for (; logs < items.size(); logs++) {
                System.out.println("log  " + items.get(logs).tag + ": " + items.get(logs).msg);
            }
            String now = texts(top());
            if (!now.equals(shown)) {
                System.out.println("screen " + now);
                shown = now;
            }
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("toast  " + ShadowToast.getTextOfLatestToast());
            }
        }
        View root = top();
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
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = own(intent);
            if (type != null) {
                System.out.println("start service " + type.getSimpleName());
                Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Class<?> type = own(intent);
            System.out.println("start activity " + intent);
            if (type != null) {
                activities.add(Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get());
            }
        }
    }

    private static Class<?> own(Intent intent) {
        ComponentName component = intent.getComponent();
        try {
            return component == null ? null : Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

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

    private void act(String[] event) {
        System.out.println("do   " + String.join(" ", event));
        if (event[1].equals("back")) {
            Activity activity = (Activity) top().getContext();
            activity.onBackPressed();
            return;
        }
        if (event[1].matches("[0-9A-Fa-f:]{17}")) {
            if (!bracelets.containsKey(event[1])) {
                bracelets.put(event[1], new Bracelet(event[1]));
            }
            Bracelet.advertise(event[1], Integer.parseInt(event[2]), hex(event.length > 3 ? event[3] : ""));
            return;
        }
        View root = top();
        View view = root.findViewById(root.getResources().getIdentifier(event[2], "id", RuntimeEnvironment.getApplication().getPackageName()));
        if (event[1].equals("type")) {
            ((EditText) view).setText(event.length > 3 ? event[3] : "");
        } else {
            view.performClick();
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
