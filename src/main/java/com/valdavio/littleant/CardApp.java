package com.valdavio.littleant;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Process;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;

import littleant.valdavio.com.littleant_classcard.R;

/**
 * The application. Its platform addresses come from the settings platform_base_url and
 * platform_ws_url (res/values/settings.xml).
 */
public class CardApp extends Application {

    /**
     * Set in onCreate, which runs in each process of the app before any of its components.
     */
    public static String BASE_URL;
    public static String WEBSERVICE_URL;
    public static String UPLOAD_URL_NEW;
    public static String NEW_CLASS_CARD_URL;
    public static String NEW_CLASS_CARD_VERTICAL_URL;
    public static String CLASS_CARD_PUBLISH_URL;
    public static String SMART_BRACELET_MESSAWEGE_WS_URL;

    private static CardApp sInstance;

    private VolleyUtils mVolleyUtils;

    @Override
    public void onCreate() {
        sInstance = this;
        setPlatform(getString(R.string.platform_base_url), getString(R.string.platform_ws_url));
        super.onCreate();
    }

    /**
     * Derives the platform's addresses from its base URL and its WebSocket URL.
     */
    public static void setPlatform(String baseUrl, String wsUrl) {
        BASE_URL = baseUrl;
        WEBSERVICE_URL = BASE_URL + "/webservice";
        UPLOAD_URL_NEW = BASE_URL + "/upload";
        NEW_CLASS_CARD_URL = BASE_URL + "/classcard/index.html";
        NEW_CLASS_CARD_VERTICAL_URL = BASE_URL + "/classcard/vertical.html";
        CLASS_CARD_PUBLISH_URL = BASE_URL + "/classcard/publish.html";
        SMART_BRACELET_MESSAWEGE_WS_URL = wsUrl;
    }

    public static CardApp getInstance(Context context) {
        return context == null ? sInstance : (CardApp) context.getApplicationContext();
    }

    public static Context getContext() {
        return sInstance;
    }

    /**
     * The box's Wi-Fi MAC, which the platform knows the box by; null when Wi-Fi gives none.
     */
    public static String getLocalMacAddressFromWifiInfo(Context context) {
        Context app = context == null ? sInstance : context.getApplicationContext();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }

    /**
     * The download folder (the app's external downloads, else its own files), created when
     * missing.
     */
    public static File getSaveFolder() {
        File folder = sInstance.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (folder == null) {
            folder = new File(sInstance.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Relaunches the app, then ends this process.
     */
    public void reboot() {
        runApp(getPackageName(), true);
        Process.killProcess(Process.myPid());
    }

    /**
     * Starts the package's launch activity; with byAlarm, through the alarm manager a second
     * from now, so that the start outlives a process kill that follows. An unknown package is
     * not started.
     */
    public void runApp(String packageName, boolean byAlarm) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (byAlarm) {
            PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pending);
        } else {
            startActivity(intent);
        }
    }

    public synchronized VolleyUtils getVolleyUtils() {
        if (mVolleyUtils == null) {
            mVolleyUtils = new VolleyUtils(this);
        }
        return mVolleyUtils;
    }

    /**
     * Holds the app's one Volley request queue.
     */
    public static class VolleyUtils {

        private final RequestQueue mRequestQueue;

        VolleyUtils(Context context) {
            mRequestQueue = Volley.newRequestQueue(context);
        }

        public RequestQueue getRequestQueue() {
            return mRequestQueue;
        }
    }
}
