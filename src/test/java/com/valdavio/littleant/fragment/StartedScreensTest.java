/*
 * Opens screens reached from the board's web page bridge and from the admin entry, and checks each
 * against stub bracelets and the stub server. openBoard waits up to 30000 until the class card is
 * on top and its web fragment in fl_web_container has a WebView. The WebView must exist because
 * callBridge reaches the page's "phone" JavaScript interface through it. A Bracelet created in a
 * test is the device that the time sync and the text sending reach.
 */
package com.valdavio.littleant.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jaldero.bleControl.ExBleManager;
import com.jaldero.bleControl.Utils.LogCatUtils;
import com.valdavio.littleant.Box;
import com.valdavio.littleant.activity.MainActivity;
import com.valdavio.littleant.adapter.EXBaseAdapter;
import com.valdavio.littleant.inf.JSInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import littleant.valdavio.com.littleant_classcard.R;
import stubbracelet.Bracelet;
import stubserver.PlatformServer;

/** The screens the board's page and the admin open: NFC cards, bracelet time sync, a text to a bracelet. */
@RunWith(RobolectricTestRunner.class)
public class StartedScreensTest {

    private PlatformServer server;
    private MainActivity activity;

    @Before
    public void openBoard() throws Exception {
        server = Box.boundPlatform();
        activity = Box.startMainActivity().get();
        // Sets the BLE manager, before any test connects, to one reconnect, 500 between tries and
        // 200 for disconnects.
        ExBleManager.getInstance().setReconnectCount(1).setReconnectInterval(500).setDisconnectInterval(200);
        assertTrue(Box.runUntil(() -> top() instanceof ClassCardFragment && board() != null && board().mWeb != null, 30000));
    }

    @After
    public void stopPlatform() {
        server.stop();
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private WebViewFragment board() {
        return (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_web_container);
    }

    private void callBridge(String method) {
        ((JSInterface) shadowOf(board().mWeb).getJavascriptInterface("phone")).callHandler("{\"method\":\"" + method + "\"}");
    }

    @Test
    public void pageOpensNfcCardWriting() throws Exception {
        callBridge("gotoNFCbyKK");
        assertTrue(Box.runUntil(() -> top() instanceof WriteNFCFragment, 10000));
    }

    @Test
    public void timeSyncScreenShowsOnlySyncLinesOfTheClassBracelets() throws Exception {
        // This is the only bracelet present, so it is the only one whose sync line can appear.
        new Bracelet("C8:0F:10:00:00:01");
        callBridge("timeCheck");
        assertTrue(Box.runUntil(() -> top() instanceof SyncDeviceTimeFragment, 10000));
        EXBaseAdapter<?> lines = (EXBaseAdapter<?>) ((ListView) top().getView().findViewById(R.id.recyclerview_text)).getAdapter();
        // A plain line logged through the same logger must not reach the sync screen's list; that
        // is checked only after the sync line has arrived.
        LogCatUtils.getInstance().log("普通日志");
        assertTrue(Box.runUntil(() -> lines.getDatas().contains("C8:0F:10:00:00:01手环校对成功"), 30000));
        assertFalse(lines.getDatas().contains("普通日志"));
    }

    @Test
    public void adminFormRefusesEmptyMacAndSendsTheText() throws Exception {
        Bracelet bracelet = new Bracelet("C8:0F:10:00:00:02");
        // The admin entry opens a dialog, and confirming it with the typed text is expected to
        // lead to ClassAdministrators.
        top().getView().findViewById(R.id.guanliyuan).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_message)).setText("ADMIN_PASSWORD_PLACEHOLDER");
        dialog.findViewById(R.id.edit_sure).performClick();
        assertTrue(Box.runUntil(() -> top() instanceof ClassAdministrators, 10000));
        top().getView().findViewById(R.id.sendMessageLayout).performClick();
        assertTrue(Box.runUntil(() -> top() instanceof SendMessageToDeviceFragment, 10000));
        View form = top().getView();
        ((EditText) form.findViewById(R.id.et_messageContent)).setText("上课了");
        // With the MAC field still empty, sending must stop at the toast.
        form.findViewById(R.id.bt_send).performClick();
        assertEquals("请输入手环MAC地址", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_macAddress)).setText(bracelet.address);
        form.findViewById(R.id.bt_send).performClick();
        assertTrue(Box.runUntil(() -> ShadowToast.showedToast("发送成功"), 30000));
        // Exactly one frame received by the bracelet, decoded as UTF-8, must carry the text, so a
        // resend would fail this check.
        assertEquals(1, bracelet.received.stream().filter(f -> new String(f, StandardCharsets.UTF_8).contains("上课了")).count());
        // The logo returns from the form to the admin screen.
        form.findViewById(R.id.logo_container).performClick();
        assertTrue(Box.runUntil(() -> top() instanceof ClassAdministrators, 5000));
    }
}
