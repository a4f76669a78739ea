/*
 * Tests the board's WebViewFragment and the pages opened from it, through Robolectric's WebView
 * shadow. The shadow records the loaded URLs and data, the JavaScript interfaces and the clients
 * instead of rendering anything. openBoard waits until the fragment in fl_web_container has a
 * WebView that has loaded some URL. call sends JSON requests through the "phone" interface, and
 * open uses openNewPage and then waits until the new top fragment has loaded exactly that URL.
 * Answers to the page show up as javascript: URLs in getLastLoadedUrl.
 */
package com.valdavio.littleant.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.pili.pldroid.playerdemo.classcard.NewClassCardVideoPlayFragment;
import com.valdavio.littleant.Box;
import com.valdavio.littleant.CardApp;
import com.valdavio.littleant.activity.ClassCardNewPLVideoPlayActivity;
import com.valdavio.littleant.activity.MainActivity;
import com.valdavio.littleant.inf.JSInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import littleant.valdavio.com.littleant_classcard.R;
import stubserver.PlatformServer;

/** The board's page and the pages it opens: the JS bridge, the whitelist, links, dialogs, errors. */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    private PlatformServer server;
    private MainActivity activity;
    private WebViewFragment board;

    @Before
    public void openBoard() throws Exception {
        server = Box.boundPlatform();
        activity = Box.startMainActivity().get();
        assertTrue(Box.runUntil(() -> (board = (WebViewFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fl_web_container)) != null && board.mWeb != null
                && shadowOf(board.mWeb).getLastLoadedUrl() != null, 30000));
    }

    @After
    public void stopPlatform() {
        server.stop();
    }

    private static void call(WebViewFragment page, String json) {
        ((JSInterface) shadowOf(page.mWeb).getJavascriptInterface("phone")).callHandler(json);
    }

    private static String loaded(WebViewFragment page) {
        return shadowOf(page.mWeb).getLastLoadedUrl();
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private WebViewFragment open(String url) throws Exception {
        call(board, "{\"method\":\"openNewPage\",\"url\":\"" + url + "\"}");
        // Equality with the requested URL means any rewrite of it would make the wait fail.
        assertTrue(Box.runUntil(() -> top() instanceof WebViewFragment && url.equals(loaded((WebViewFragment) top())), 10000));
        return (WebViewFragment) top();
    }

    @Test
    public void startPlayerOpensLoopingPlayerAndClosePlayerEndsIt() throws Exception {
        call(board, "{\"method\":\"startPlayer\",\"url\":\"" + CardApp.BASE_URL + "/files/clip.mp4\",\"isClick\":false}");
        Intent started;
        // Implicit intents started before the player are skipped, and the first intent with a
        // component is taken.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (started.getComponent() == null);
        assertEquals(ClassCardNewPLVideoPlayActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("isClick", true));
        // The player is built from the captured intent, because Robolectric records the start but
        // does not run the activity.
        Activity player = Robolectric.buildActivity(ClassCardNewPLVideoPlayActivity.class, started).setup().get();
        Box.run(200);
        android.app.Fragment playing = player.getFragmentManager().findFragmentById(R.id.relative_latyout);
        assertEquals(NewClassCardVideoPlayFragment.class, playing.getClass());
        assertEquals(CardApp.BASE_URL + "/files/clip.mp4", playing.getArguments().getString("videoPath"));
        // Looping is expected to be on although isClick was false.
        assertTrue(playing.getArguments().getBoolean("islooper"));
        call(board, "{\"method\":\"closePlayer\"}");
        // closePlayer goes to the board, not to the player, and must still finish the player.
        assertTrue(Box.runUntil(player::isFinishing, 5000));
    }

    @Test
    public void unknownMethodAnswersErrorCallbackAndHandledOneItsCallback() throws Exception {
        call(board, "{\"method\":\"noSuchMethod\",\"callbackId\":\"c0\",\"errorbackId\":\"e1\"}");
        // An unknown method is answered on its errorbackId with a message that names the method,
        // loaded as a javascript: call.
        assertTrue(Box.runUntil(() -> "javascript:Bridge.cb[\"e1\"](\"没有找到noSuchMethod处理逻辑！\");".equals(loaded(board)), 5000));
        call(board, "{\"method\":\"closePlayer\",\"callbackId\":\"c1\",\"errorbackId\":\"e2\"}");
        // responseJSCallBack answers the callbackId of the request just handled, which is c1.
        board.responseJSCallBack("ok");
        assertTrue(Box.runUntil(() -> "javascript:Bridge.cb[\"c1\"](\"ok\");".equals(loaded(board)), 5000));
    }

    @Test
    public void openNewPageGivesPlatformPagesTheBridgeAndLocationAndOtherHostsNone() throws Exception {
        WebViewFragment page = open(CardApp.BASE_URL + "/classcard/publish.html?page=1");
        // A platform page must be a plain WebViewFragment and not the InWebFragment subclass.
        assertEquals(WebViewFragment.class, page.getClass());
        call(page, "{\"method\":\"finish\"}");
        assertTrue(Box.runUntil(() -> top() instanceof ClassCardFragment, 5000));
        WebViewFragment other = open("http://other.example/page");
        // A page from another host gets no "phone" interface at all.
        assertNull(shadowOf(other.mWeb).getJavascriptInterface("phone"));
        List<String> located = new ArrayList<>();
        GeolocationPermissions.Callback locate = (origin, allow, retain) -> located.add(origin + " " + allow + " " + retain);
        shadowOf(other.mWeb).getWebChromeClient().onGeolocationPermissionsShowPrompt(CardApp.BASE_URL, locate);
        shadowOf(other.mWeb).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://other.example", locate);
        // The location prompt is granted for the platform origin only, and retain is false in both
        // cases.
        assertEquals("[" + CardApp.BASE_URL + " true false, http://other.example false false]", located.toString());
    }

    @Test
    public void pageGivenAsBytesKeepsPercentAndHash() throws Exception {
        // Without base64, loadData would read % as an escape and # as the start of a fragment; the
        // test expects base64 so that both survive.
        String html = "<p>100% #1</p>";
        activity.startFragment(new WebViewFragment(html.getBytes()));
        assertTrue(Box.runUntil(() -> top() instanceof WebViewFragment && ((WebViewFragment) top()).mWeb != null
                && shadowOf(((WebViewFragment) top()).mWeb).getLastLoadData() != null, 10000));
        ShadowWebView.LoadData data = shadowOf(((WebViewFragment) top()).mWeb).getLastLoadData();
        assertEquals(html + " base64", new String(Base64.decode(data.data, Base64.DEFAULT)) + " " + data.encoding);
    }

    @Test
    public void linkOpensInnerPageOutsideTheBoard() throws Exception {
        String link = CardApp.BASE_URL + "/classcard/index.html?inner=1";
        // False means the board loads the inner link in its own view rather than opening a page.
        assertFalse(shadowOf(board.mWeb).getWebViewClient().shouldOverrideUrlLoading(board.mWeb, link));
        WebViewFragment page = open(CardApp.BASE_URL + "/classcard/publish.html");
        WebView web = page.mWeb;
        // A tel: link is not taken over by the opened page either.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
        // On an opened platform page the inner link is taken over and opened as an InWebFragment
        // on top.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertTrue(Box.runUntil(() -> top() instanceof WebViewFragment.InWebFragment && link.equals(loaded((WebViewFragment) top())), 10000));
    }

    @Test
    public void confirmAsksWithOkAndCancelAndLoadingShowsADialog() throws Exception {
        List<Boolean> confirmed = new ArrayList<>();
        List<JsResult> results = new ArrayList<>();
        // Each round answers one confirm, first with the positive button and then with the
        // negative one.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            results.add(new JsResult(result -> confirmed.add(result.getResult())));
            assertTrue(shadowOf(board.mWeb).getWebChromeClient().onJsConfirm(board.mWeb, loaded(board), "提交吗?", results.get(results.size() - 1)));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("提交吗?", shadowOf(dialog).getMessage().toString());
            assertEquals(button == AlertDialog.BUTTON_POSITIVE ? "确定" : "取消", dialog.getButton(button).getText().toString());
            dialog.getButton(button).performClick();
            Box.run(100);
            assertFalse(dialog.isShowing());
        }
        // Only the positive button reaches confirm, which records true; the negative one must
        // cancel the result instead.
        assertEquals("[true]", confirmed.toString());
        assertTrue(shadowOf(results.get(1)).wasCancelled());
        JSInterface bridge = (JSInterface) shadowOf(board.mWeb).getJavascriptInterface("phone");
        // showLoading and dismissLoading are called on the bridge object directly, not through
        // callHandler.
        bridge.showLoading();
        assertTrue(Box.runUntil(() -> ShadowDialog.getLatestDialog().isShowing(), 5000));
        bridge.dismissLoading();
        assertTrue(Box.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
    }

    @Test
    public void loadErrorShowsReloadControlThatReloads() throws Exception {
        View errorView = board.getView().findViewById(R.id.ll_error);
        // Error -2 with a name-not-resolved description is reported for the board's loaded URL.
        shadowOf(board.mWeb).getWebViewClient().onReceivedError(board.mWeb, -2, "net::ERR_NAME_NOT_RESOLVED", loaded(board));
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(View.GONE, board.mWeb.getVisibility());
        board.getView().findViewById(R.id.tv_reload).performClick();
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals(View.VISIBLE, board.mWeb.getVisibility());
        // The reload control must trigger exactly one reload.
        assertEquals(1, shadowOf(board.mWeb).getReloadInvocations());
    }
}
