package com.valdavio.littleant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cysafen.bleControl.Ble.BluetoothLeService;
import com.jaldero.bleControl.ExBleManager;
import com.jaldero.bleControl.Utils.LogCatUtils;
import com.valdavio.littleant.activity.MainActivity;
import com.valdavio.littleant.client.ClassCardMsgConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import de.tavendo.autobahn.client.ReconnectingWebSocketClient;
import stubserver.PlatformServer;

/**
 * What the box's host gives the app under Robolectric: its Wi-Fi MAC, a home screen, the platform
 * stand-in, and a main looper that runs along with real time. Tests and the start use it.
 */
public final class Box {

    /**
     * Wi-Fi MACs passed to host. StartApp falls back to UNBOUND when start.mac is not given.
     */
    public static final String BOUND_TYPE_1 = "AA:BB:CC:00:00:01";
    public static final String BOUND_TYPE_3 = "AA:BB:CC:00:00:03";
    public static final String UNBOUND = "AA:BB:CC:00:00:09";

    private Box() {
    }

    /** The Wi-Fi MAC the platform knows the box by, and the device's home screen. */
    public static void host(String mac, String homePackage) {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress(mac);
        // Robolectric's WifiManager now returns this connection info, so the app reads mac as its
        // own Wi-Fi MAC.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = homePackage;
        home.activityInfo.name = homePackage + ".Home";
        // Registers homePackage's activity as the answer to a HOME intent, which is how the app
        // learns the device's home screen.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    /** Starts the platform stand-in on free ports of this machine and points the app at it. */
    public static PlatformServer platform() throws Exception {
        int http = freePort();
        int ws = freePort();
        PlatformServer server = PlatformServer.start(http, ws, new File("stubs/server/data.json"));
        // Loopback URLs, with the socket on the /braceletBoxMsg path. This runs before the
        // activity starts, so the app's first connection goes here.
        CardApp.setPlatform("http://127.0.0.1:" + http, "ws://127.0.0.1:" + ws + "/braceletBoxMsg");
        return server;
    }

    /** A new process of the bound type-1 box, the launcher its home, and the platform stand-in started. */
    public static PlatformServer boundPlatform() throws Exception {
        // reset runs first so singletons from an earlier test carry no old state or open sockets
        // into this one.
        reset();
        host(BOUND_TYPE_1, "com.android.launcher3");
        return platform();
    }

    /** Starts the bracelet service and the box's MainActivity. */
    public static ActivityController<MainActivity> startMainActivity() {
        // The bracelet service is created before the activity, so it exists when MainActivity
        // starts.
        Robolectric.setupService(BluetoothLeService.class);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Starts the box and waits until its board has sent the platform its one handshake. */
    public static ActivityController<MainActivity> board(PlatformServer server) throws Exception {
        ActivityController<MainActivity> box = startMainActivity();
        // Waits up to 20 s. The condition is exactly one handshake, so a second handshake before
        // the check makes it time out and the assertion fail.
        assertTrue(runUntil(() -> handshakes(server).size() == 1, 20000));
        return box;
    }

    /** Closes the board unless it closed itself, lets its looper settle and stops the platform. */
    public static void close(ActivityController<MainActivity> box, PlatformServer server) throws Exception {
        // A board that finished itself is already destroyed, and its lifecycle is not driven
        // again.
        if (!box.get().isDestroyed()) {
            box.pause().stop().destroy();
        }
        run(100);
        server.stop();
    }

    /** The box's socket messages to the platform with this command. */
    public static List<JSONObject> sent(PlatformServer server, String command) {
        return server.wsMessages().stream().map(JSON::parseObject)
                .filter(m -> command.equals(m.getString("command"))).collect(Collectors.toList());
    }

    /** The board's handshakes to the platform, in order. */
    public static List<JSONObject> handshakes(PlatformServer server) {
        return sent(server, "braceletBoxConnect");
    }

    /**
     * The app's singletons outlive a test's application: drop them so that each test starts as a
     * new process would.
     */
    public static void reset() throws Exception {
        // If a manager exists, its mExit field is set to true before sManager is nulled, so the
        // old instance can see the flag.
        Field manager = ExBleManager.class.getDeclaredField("sManager");
        manager.setAccessible(true);
        if (manager.get(null) != null) {
            Field exit = ExBleManager.class.getDeclaredField("mExit");
            exit.setAccessible(true);
            exit.set(manager.get(null), true);
        }
        manager.set(null, null);
        // Clearing instance means BluetoothLeService.getInstance gives null until a service is set
        // up again, as ExBleManagerTest's setUp expects.
        Field service = BluetoothLeService.class.getDeclaredField("instance");
        service.setAccessible(true);
        service.set(null, null);
        Field connections = ClassCardMsgConnection.class.getDeclaredField("sConnections");
        connections.setAccessible(true);
        Field socket = ClassCardMsgConnection.class.getDeclaredField("mSocketConnection");
        socket.setAccessible(true);
        // The socket client of each stored connection is disconnected before the map is cleared,
        // so no earlier client stays connected.
        for (Object connection : ((Map<?, ?>) connections.get(null)).values()) {
            if (socket.get(connection) != null) {
                ((ReconnectingWebSocketClient) socket.get(connection)).disconnect();
            }
        }
        ((Map<?, ?>) connections.get(null)).clear();
        // Listeners added to the LogCatUtils singleton by earlier activities are dropped from its
        // list.
        Field listeners = LogCatUtils.class.getDeclaredField("mListener");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(LogCatUtils.getInstance())).clear();
    }

    /** Runs the main looper along with real time until the condition holds; false on time-out. */
    public static boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
        // Checks before each 50 ms slice and once more after the last, so a condition that turns
        // true in the final slice still counts. With millis 0 it checks just once.
        for (long waited = 0; waited < millis; waited += 50) {
            if (condition.call()) {
                return true;
            }
            run(50);
        }
        return condition.call();
    }

    /** Runs the main looper (its clock too) for this long, in real time. */
    public static void run(long millis) throws InterruptedException {
        // Each slice advances the looper clock by 50 ms, then sleeps as long, keeping the fake
        // clock and real threads roughly in step. millis is rounded up to whole slices: 120 runs
        // three slices, 150 ms.
        for (long ran = 0; ran < millis; ran += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
