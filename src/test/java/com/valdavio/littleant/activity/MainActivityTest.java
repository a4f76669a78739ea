/*
 * Tests MainActivity's screens under Robolectric, with native graphics so that the QR bitmap has
 * real pixels to decode. Each test calls start, which sets the box's MAC and default home app
 * through Box.host and builds a fresh activity after destroying any earlier one; tearDown destroys
 * the last. The current screen is the support fragment in android.R.id.content, read by top, and
 * shows polls until it is of the expected class or absent. password fills in and confirms the
 * admin dialog, and systemUi captures the intent that a system-UI button starts.
 */
package com.valdavio.littleant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.cysafen.bleControl.Ble.BluetoothLeService;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jaldero.bleControl.Utils.LogCatUtils;
import com.valdavio.littleant.Box;
import com.valdavio.littleant.CardApp;
import com.valdavio.littleant.adapter.EXBaseAdapter;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.fragment.ClassAdministrators;
import com.valdavio.littleant.fragment.ClassBindingFragment;
import com.valdavio.littleant.fragment.ClassCardFragment;
import com.valdavio.littleant.fragment.LogTextContentFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import littleant.valdavio.com.littleant_classcard.R;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Default home package. Passing the app's own package instead makes the app the launcher,
     * which changes how Back behaves.
     */
    private static final String HOME = "com.android.launcher3";
    private PlatformServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        Box.reset();
        server = Box.platform();
        Robolectric.setupService(BluetoothLeService.class);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void unboundBoxShowsItsMacAsQrCodeAndOpensTheBoardOnceBound() throws Exception {
        start(Box.UNBOUND, HOME);
        assertTrue(shows(ClassBindingFragment.class));
        Bitmap qr = ((BitmapDrawable) ((ImageView) view(R.id.image)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The QR code must decode to exactly the unbound box's MAC.
        assertEquals(Box.UNBOUND, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        view(R.id.clickstart).performClick();
        // Starting an unbound box only shows a not-bound toast.
        assertTrue(Box.runUntil(() -> "班牌还未绑定教室".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // Binding on the server switches to the board without restarting the activity.
        server.bind(Box.UNBOUND, 101L, 1);
        assertTrue(shows(ClassCardFragment.class));
    }

    @Test
    public void boundBoxOpensThePageOfItsTypeRoomAndOrientation() throws Exception {
        // The type-1 box uses this query in both orientations. startsWith is used because the URL
        // continues after "version=".
        String query = "?clazzId=11&roomId=101&mac=" + Box.BOUND_TYPE_1 + "&schoolId=1&v=2&version=";
        assertTrue(page(Box.BOUND_TYPE_1).startsWith(CardApp.NEW_CLASS_CARD_VERTICAL_URL + query));
        // This box is sent to the publish page with only roomId and mac.
        assertTrue(page("AA:BB:CC:00:00:04").startsWith(CardApp.CLASS_CARD_PUBLISH_URL + "?roomId=102&mac=AA:BB:CC:00:00:04&v=2&version="));
        // "+land" turns the device to landscape, so the same box gets the horizontal page.
        RuntimeEnvironment.setQualifiers("+land");
        assertTrue(page(Box.BOUND_TYPE_1).startsWith(CardApp.NEW_CLASS_CARD_URL + query));
        // The type-3 box loads no page. Its text shows and the web container is hidden; view reads
        // the screen of the last box started.
        assertNull(page(Box.BOUND_TYPE_3));
        assertEquals(View.VISIBLE, view(R.id.boxText).getVisibility());
        assertEquals(View.GONE, view(R.id.fl_web_container).getVisibility());
    }

    @Test
    public void startScreenPasswordOpensTheAdminThatLocksUnlocksAndResetsTheSystemUi() throws Exception {
        // Points the platform at a port with no listener, so the admin screens work without a
        // platform.
        CardApp.setPlatform("http://127.0.0.1:1", "ws://127.0.0.1:1/braceletBoxMsg");
        MainActivity activity = start(Box.BOUND_TYPE_1, HOME);
        activity.findViewById(R.id.guanliyuan).performClick();
        // An empty entry keeps the dialog open and toasts. The wrong password closes it, which is
        // why the button is clicked again before the right one.
        password("");
        assertEquals(activity.getString(R.string.Please_enter_correctly), ShadowToast.getTextOfLatestToast());
        password("1234");
        assertEquals("密码输入错误", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.guanliyuan).performClick();
        password("ADMIN_PASSWORD_PLACEHOLDER");
        assertTrue(shows(ClassAdministrators.class));
        // Lock sends ishide 1 and stores type 1; unlock sends 2 and stores 2; reset sends isReset
        // true.
        assertEquals(1, systemUi(R.id.lock_layout).getIntExtra("ishide", 0));
        assertEquals(1, activity.getSharedPreferences("type", Context.MODE_PRIVATE).getInt("type", 0));
        assertEquals(2, systemUi(R.id.unlock_layout).getIntExtra("ishide", 0));
        assertEquals(2, activity.getSharedPreferences("type", Context.MODE_PRIVATE).getInt("type", 0));
        assertTrue(systemUi(R.id.resetLayout).getBooleanExtra("isReset", false));
        activity.onBackPressed();
        // Back from the admin screen opened on the start screen leaves no fragment in content, yet
        // the activity stays open.
        assertTrue(shows(null));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void boardPasswordOpensTheLogOfItsPageAndBackTwiceLeaves() throws Exception {
        MainActivity activity = start(Box.BOUND_TYPE_1, HOME);
        assertTrue(shows(ClassCardFragment.class));
        view(R.id.guanliyuan).performClick();
        password("ADMIN_PASSWORD_PLACEHOLDER");
        assertTrue(shows(ClassAdministrators.class));
        view(R.id.log_layout).performClick();
        assertTrue(shows(LogTextContentFragment.class));
        EXBaseAdapter<?> lines = (EXBaseAdapter<?>) ((ListView) view(R.id.recyclerview_text)).getAdapter();
        // The log's first line is the URL of the page the board loaded.
        assertTrue(((String) lines.getItem(0)).startsWith(CardApp.NEW_CLASS_CARD_VERTICAL_URL + "?clazzId=11"));
        LogCatUtils.getInstance().log("新的一行");
        // Searching from index 1 requires the new line to be added after the existing ones.
        assertTrue(Box.runUntil(() -> lines.getDatas().indexOf("新的一行") > 0, 5000));
        activity.onBackPressed();
        assertTrue(shows(ClassAdministrators.class));
        // After leaving the log screen, new log lines no longer reach its adapter, so the count
        // stays the same.
        int count = lines.getCount();
        LogCatUtils.getInstance().log("关闭后的一行");
        Box.run(100);
        assertEquals(count, lines.getCount());
        activity.onBackPressed();
        assertTrue(shows(ClassCardFragment.class));
        // On the board, the first Back only toasts "press again" and the second one finishes the
        // activity.
        activity.onBackPressed();
        Box.run(100);
        assertEquals(activity.getString(R.string.press_the_exit_procedure_again), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(Box.runUntil(activity::isFinishing, 1000));
    }

    @Test
    public void bindingScreenPasswordOpensTheAdminAndBackNeverLeavesInLauncherMode() throws Exception {
        // The app is its own home here.
        MainActivity activity = start(Box.UNBOUND, "littleant.valdavio.com.littleant_classcard");
        assertTrue(shows(ClassBindingFragment.class));
        view(R.id.guanliyuan).performClick();
        password("<ADMIN_PASSWORD>");
        assertTrue(shows(ClassAdministrators.class));
        activity.onBackPressed();
        assertTrue(shows(ClassBindingFragment.class));
        // Back from the binding screen never finishes the activity and never toasts.
        activity.onBackPressed();
        Box.run(100);
        activity.onBackPressed();
        Box.run(100);
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answeredPermissionRequestReachesTheScreensListeners() throws Exception {
        MainActivity activity = start(Box.UNBOUND, HOME);
        int[] answered = new int[1];
        // The listener keeps the request code so the test can see it arrived.
        activity.addRequestPermissionsListener((code, permissions, results) -> answered[0] = code);
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(7, answered[0]);
    }

    @Test
    public void runAppOpensTheLauncherActivityOfAnAppWithSeveralMainOnes() throws Exception {
        start(Box.UNBOUND, HOME);
        assertTrue(shows(ClassBindingFragment.class));
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Gives the app two MAIN activities, only one of which, Home, is in the LAUNCHER category.
        for (String name : new String[]{"About", "Home"}) {
            ComponentName activity = new ComponentName("com.example.reader", "com.example.reader." + name);
            IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
            main.addCategory(name.equals("Home") ? Intent.CATEGORY_LAUNCHER : Intent.CATEGORY_DEFAULT);
            apps.addActivityIfNotPresent(activity);
            apps.addIntentFilterForActivity(activity, main);
        }
        // Cleared so the next started activity is the one runApp launches.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // runApp is private in BaseFragment, so it is reached by reflection and invoked on the
        // current screen.
        Method runApp = BaseFragment.class.getDeclaredMethod("runApp", String.class);
        runApp.setAccessible(true);
        runApp.invoke(top(), "com.example.reader");
        assertEquals("com.example.reader.Home",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    private MainActivity start(String mac, String home) {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Box.host(mac, home);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The URL the board's web page loads, or null when the board shows no page. */
    private String page(String mac) throws Exception {
        start(mac, HOME);
        assertTrue(shows(ClassCardFragment.class));
        // The wait's result is ignored. For a box with no page it times out after 3 s and page
        // returns null.
        Box.runUntil(() -> web(view(R.id.fl_web_container)) != null && web(view(R.id.fl_web_container)).getUrl() != null, 3000);
        WebView web = web(view(R.id.fl_web_container));
        return web == null ? null : web.getUrl();
    }

    private Fragment top() {
        return controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private boolean shows(Class<?> page) throws Exception {
        // A null class means the content must hold no fragment. The limit is 25 s.
        return Box.runUntil(() -> page == null ? top() == null : page.isInstance(top()), 25000);
    }

    private View view(int id) {
        return top().getView().findViewById(id);
    }

    private static WebView web(View view) {
        // Searches depth-first in child order and returns the first WebView found; the view itself
        // is checked after its children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = web(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }

    private static void password(String text) throws Exception {
        // Acts on the most recently shown dialog, so a dialog must already be open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_message)).setText(text);
        dialog.findViewById(R.id.edit_sure).performClick();
        // Lets the click's handlers and posted work run.
        Box.run(100);
    }

    private Intent systemUi(int id) {
        // The queue is cleared before the click, so the intent read is the one this click started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        view(id).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.valdavio.hideorshowsystemui", intent.getAction());
        return intent;
    }
}
