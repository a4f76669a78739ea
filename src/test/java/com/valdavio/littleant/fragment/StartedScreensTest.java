package com.valdavio.littleant.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.cysafen.bleControl.Ble.BluetoothLeService;
import com.valdavio.littleant.activity.MainActivity;
import com.valdavio.littleant.inf.JSInterface;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import littleant.valdavio.com.littleant_classcard.R;
import stubbracelet.Bracelet;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class StartedScreensTest {

    private static PlatformServer server;
    private MainActivity activity;

    @BeforeClass
    public static void startPlatform() throws Exception {
        server = PlatformServer.start(8080, 8081, new File("stubs/server/data.json"));
    }

    @AfterClass
    public static void stopPlatform() {
        server.stop();
    }

    /** The box bound to room 101, whose class wears C8:0F:10:00:00:01 and others. */
    @Before
    public void startBox() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("AA:BB:CC:00:00:01");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        if (BluetoothLeService.getInstance() == null) {
            Robolectric.setupService(BluetoothLeService.class);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the bracelet queue starts 5 s after the app first asks for it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private boolean await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return done.call();
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The class card page calls the box's JS bridge. */
    private void callPage(String method) throws Exception {
        assertTrue(await(() -> top() instanceof ClassCardFragment && find(top().getView(), WebView.class) != null));
        WebView web = (WebView) find(top().getView(), WebView.class);
        ((JSInterface) shadowOf(web).getJavascriptInterface("phone")).callHandler("{\"method\":\"" + method + "\"}");
    }

    @Test
    public void pageOpensNfcCardWriting() throws Exception {
        callPage("gotoNFCbyKK");
        assertTrue(await(() -> top() instanceof WriteNFCFragment));
    }

    @Test
    public void timeSyncScreenShowsTheBraceletSynced() throws Exception {
        new Bracelet("C8:0F:10:00:00:01");
        callPage("timeCheck");
        assertTrue(await(() -> top() instanceof SyncDeviceTimeFragment));
        ListView lines = (ListView) top().getView().findViewById(R.id.recyclerview_text);
        assertTrue(await(() -> lines.getAdapter().getCount() > 0
                && String.valueOf(lines.getAdapter().getItem(lines.getAdapter().getCount() - 1)).contains("C8:0F:10:00:00:01手环校对成功")));
    }

    @Test
    public void adminSendsTextToBraceletAndRefusesEmptyMac() throws Exception {
        Bracelet bracelet = new Bracelet("C8:0F:10:00:00:02");
        activity.findViewById(R.id.guanliyuan).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_message)).setText("ADMIN_PASSWORD_PLACEHOLDER");
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_sure).performClick();
        assertTrue(await(() -> top() instanceof ClassAdministrators));
        top().getView().findViewById(R.id.sendMessageLayout).performClick();
        assertTrue(await(() -> top() instanceof SendMessageToDeviceFragment));
        View form = top().getView();
        ((EditText) form.findViewById(R.id.et_messageContent)).setText("上课了");
        form.findViewById(R.id.bt_send).performClick();
        assertEquals("请输入手环MAC地址", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_macAddress)).setText(bracelet.address);
        form.findViewById(R.id.bt_send).performClick();
        assertTrue(await(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, bracelet.received.stream().filter(f -> new String(f, StandardCharsets.UTF_8).contains("上课了")).count());
    }
}
