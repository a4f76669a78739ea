/*
 * Runs a classroom board screen that scans nearby Bluetooth LE wristbands and reports what they
 * send. It turns their advertisements into attendance, answers, hand-raises, heart-rate alarms,
 * step counts and RSSI positions, and sends these over a socket connection and web requests.
 * onActivityPrepared starts everything in order: the BLE service, the listeners, the owner-list
 * fetch, the socket handshake, the scan, the page and a set of java.util.Timer jobs; onDestroy
 * cancels the timers, stops the scan and drops the connection. The scan callback only records data
 * into shared maps and lists, and the timers drain them on fixed periods, so those collections are
 * written by the callback and read from timer threads. Commands arriving in onMessageBracelet
 * switch the modes and intervals that the scan callback and the timers consult, and in system mode
 * further timers watch and update an installer helper app and fetch power off/on times.
 */
package com.valdavio.littleant.fragment;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.lannora.accessibility.AppInstaller;
import com.valdavio.littleant.CardApp;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.client.ClassCardMsgConnection;
import com.valdavio.littleant.inf.JSInterface;
import com.valdavio.littleant.listener.OnWSListener;
import com.valdavio.littleant.model.ClassRoom;
import com.valdavio.littleant.model.Users;
import com.valdavio.littleant.protocol.ClassCardProtocol;
import com.valdavio.littleant.protocol.JsonProtocol;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.BleUtil;
import com.valdavio.littleant.utils.InstallApkUtils;
import com.valdavio.littleant.utils.PassWordDialog;
import com.valdavio.littleant.utils.SystemUtil;
import com.valdavio.littleant.utils.Updater;
import com.cysafen.bleControl.Ble.BluetoothLeService;
import com.jaldero.bleControl.Ble.ExDeviceEntity;
import com.jaldero.bleControl.Entity.HealthyData;
import com.jaldero.bleControl.ExBleManager;
import com.jaldero.bleControl.Utils.LogCatUtils;
import com.jaldero.bleControl.Utils.RssiUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import littleant.valdavio.com.littleant_classcard.R;

/**
 * The classroom and box flag come in through the constructor rather than through arguments, hence
 * the lint suppression. The fragment is also the BLE manager's send-result callback: initListener
 * registers it and onDestroy removes it.
 */
@SuppressLint("ValidFragment")
public class ClassCardFragment extends BaseFragment implements ExBleManager.BleMessageSendCallback {

    /**
     * Created in initListener, which must run before onActivityPrepared adds it to the socket
     * connection; otherwise a null listener would be registered.
     */
    private MessageConnectListener messageConnectListener;

    /**
     * Drives the page URL and the school id. A default bound class with a nonzero id selects the
     * class-card page; otherwise the publish page is used.
     */
    private ClassRoom classRoom;
    /**
     * Last page URL built by initWebFragment; the version timer also logs it and the admin screen
     * receives it.
     */
    private String mUrl = "";
    /**
     * Current question id from teacher_push_subject_braceletbox. It is sent with each answer and
     * reset to empty when the matching lesson closes.
     */
    private String subjectId = "";

    /**
     * 设备列表
     */
    private List<String> mDeviceList;
    /**
     * Id of the open lesson, with 0 meaning none. It is sent with answers and hand-raises, and a
     * nonzero value triggers the second attendance call.
     */
    private long vid;
    /**
     * Class table id from the server. While it is empty no attendance is collected, and heart-rate
     * alarms are limited to student watches.
     */
    private String timeTableId = "";

    /**
     * True only between a lesson open and its matching close; answers and hand-raises are ignored
     * while it is false.
     */
    private boolean isClassOpen;
    /**
     * Set when the server sends an attendance MAC list; the attendance timer cancels itself once
     * this turns false.
     */
    private boolean isCanSendKaoqin = false;
    /**
     * Attendance batch holding the addresses seen since the last 10-second flush. It is a
     * synchronized list because the scan callback adds to it while the timer reads and clears it
     * under its lock.
     */
    private List<String> mKaoqinWathers;
    /**
     * 答案：如果重复的mac地址不发送答案
     */

    private Map<String, String> mAnswerMap;


    /**
     * RSSI of each address seen with health data since the last location report; the location
     * timer empties it after every run.
     */
    private Map<String, Integer> mRecordPositionMap = new ConcurrentHashMap<String, Integer>();
    private Timer mLocationTime;


    private Timer mHeartRateTimer;
    private static final int heartRateSendTime = 15;                                                 // 心率发送间隔时间15秒。

    /**
     * A heart rate above this value triggers an alarm, and a zero reading never does. A
     * highHeartRate string from the server replaces it.
     */
    private int sendHighHeartRate = 90;

    private LinearLayout versionLayout;
    private Timer mStepsTimer;
    /**
     * Steps report period in seconds, 600 by default. A stepInterval string from the server
     * replaces it and restarts the steps timer.
     */
    private int stepsSendTime = 10 * 60;
    /**
     * Watch MACs of users whose type is STUD. Only these get step records, and outside the
     * attendance list only these get heart-rate alarms.
     */
    private List<String> mSendMessageWathersMac;
    /**
     * Watch MACs of every managed user, refilled together with the student list by getAllWatcher.
     */
    private List<String> mSendMessageMacAddress;


    /**
     * Minimum gap in milliseconds between two alarms for one address: 10 * 60 * 1000 = 600000, ten
     * minutes. A heartInterval string from the server is used as is, in the same unit.
     */
    private int sendHeartRateTime = 10 * 60 * 1000;
    /**
     * Time of the last alarm per address, read by sendHeartRate to hold off repeats.
     */
    private Map<String, Long> mHeartRateTimeMap = new ConcurrentHashMap<String, Long>();
    /**
     * Latest heart rate per address. It is never cleared, so each 15-second report repeats the
     * last value of every wristband seen.
     */
    private Map<String, Integer> mHeartRateMap = new ConcurrentHashMap<String, Integer>();
    /**
     * Filled only by setSwitchMachineTimer, so it stays empty outside system mode or when there is
     * no bound class.
     */
    private String schoolId = "";


    private ClassCardWebViewFragment webFragment;
    private FrameLayout fl_web_container;

    /**
     * When true the web page is never loaded and a text view is shown in its place.
     */
    private boolean isBox = false;
    private TextView boxText;
    private FrameLayout refreshLayout;
    private FrameLayout guanliyuan;
    /**
     * Time of the last accepted refresh, used by the two-minute throttle; starting at 0 means the
     * first click is always accepted.
     */
    private long lastRefreshTime = 0;
    /**
     * Refused refresh clicks since the last accepted one; it caps the warning toast at five.
     */
    private int count = 0;

    /**
     * Latest step count per student watch. It is never cleared, so each report carries the last
     * known count.
     */
    private Map<String, Integer> mStepsMap = new ConcurrentHashMap<String, Integer>();
    private ExBleManager.ExLeScanCallback txLeScanCallback;
    /**
     * Bound to the looper of the thread that constructs the fragment; it runs the double-press
     * exit check.
     */
    private Handler mHandler;

    /**
     * Only allocates the collections and the handler; views, listeners and timers wait for
     * onCreateContentView and onActivityPrepared.
     */
    public ClassCardFragment(ClassRoom classRoom, boolean isBox) {
        this.classRoom = classRoom;
        this.isBox = isBox;
        mKaoqinWathers = Collections.synchronizedList(new ArrayList<String>());
        mDeviceList = new ArrayList<>();
        mAnswerMap = new HashMap<>();
        mSendMessageWathersMac = new ArrayList<>();
        mSendMessageMacAddress = new ArrayList<>();
        mHandler = new Handler();
    }

    /**
     * Wristband MACs the server expects for attendance; a scanned address joins the batch only if
     * it is listed here.
     */
    private List<String> mAllNeedKaoqinWathersMac = new ArrayList<>();

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.clazz_brand_layout, container, false);
        boxText = (TextView) view.findViewById(R.id.boxText);
        refreshLayout = (FrameLayout) view.findViewById(R.id.refreshLayout);
        guanliyuan = (FrameLayout) view.findViewById(R.id.guanliyuan);
        fl_web_container = (FrameLayout) view.findViewById(R.id.fl_web_container);
        versionLayout = (LinearLayout) view.findViewById(R.id.versionLayout);
        version = (TextView) view.findViewById(R.id.version);
        image_version = (ImageView) view.findViewById(R.id.image_version);
        // Shows the installed version name, or 1.0 when the lookup fails.
        version.setText("版本: v" + getVersionName(getActivity()));
        // Tapping the version bar toggles the version text and switches the arrow icon to match.
        versionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (version.getVisibility() == View.VISIBLE) {
                    version.setVisibility(View.GONE);
                    image_version.setImageResource(R.drawable.icon_class_card_top);
                } else {
                    version.setVisibility(View.VISIBLE);
                    image_version.setImageResource(R.drawable.icon_class_card_bottom);
                }
            }
        });

        //点击刷新页面
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long newTime = System.currentTimeMillis();

                // Accepts a refresh only when 120000 ms, two minutes, have passed since the last
                // accepted one. Example: after a refresh at 0 s, a click at 30 s is refused, shows
                // a toast and raises the count to 1. The first five refused clicks show a toast
                // and later ones are silent until the next accepted refresh resets the count.
                if (newTime - lastRefreshTime >= 120000) {
                    initWebFragment();
                    lastRefreshTime = newTime;
                    count = 0;
                } else {
                    if (count < 5) {
                        Toast.makeText(getActivity(), "请勿频繁刷新..", Toast.LENGTH_SHORT).show();
                    }
                    count++;
                }


            }
        });
        //显示密码
        guanliyuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPassWordDialog();
            }
        });
        return view;
    }

    /**
     * Rebuilds the page so that its URL matches the new orientation; any orientation other than
     * landscape or portrait keeps the current page.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            initWebFragment();
        } else if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            initWebFragment();
        }
    }

    private TextView version;
    /**
     * Time of the previous back press, used for the two-second double-press exit.
     */
    private long lastTime;
    private ImageView image_version;

    //初始化
    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        // Order matters here. initListener creates both the socket listener and the scan callback,
        // so it must run before the listener is added and before startSearchDevice uses the
        // callback.
        LogCatUtils.getInstance();

        Intent intent = new Intent(getActivity(), BluetoothLeService.class);
        // Starts the BLE service only when no instance exists, then blocks this thread for one
        // second before ExBleManager.init runs.
        if (BluetoothLeService.getInstance() == null) {
            getActivity().startService(intent);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ExBleManager.getInstance().init(getActivity().getApplicationContext());
        //设置屏幕常亮
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initListener();
        ClassCardMsgConnection.getInstance(getActivity()).addWSListener(messageConnectListener);
        //获得所有手环
        getAllWatcher();
        connectMessage();

        //开始搜索
        startSearchDevice();
        // In box mode the page is never built, so mUrl stays empty until a refresh or an
        // orientation change builds it.
        if (!isBox) {
            initWebFragment();
            fl_web_container.setVisibility(View.VISIBLE);
            boxText.setVisibility(View.GONE);
        } else {
            fl_web_container.setVisibility(View.GONE);
            boxText.setVisibility(View.VISIBLE);
        }

        //启动心率测量定时发送
        periodHeartRate();
        //启动位置测量
        startLocationTimer();

        // The installer watchdog, the power schedule and the installer update run only in system
        // mode.
        if (SystemUtil.isSystemMode()) {
            // 设置开关机
            setSwitchMachineTimer();
            geVersionNameTimer();
            startRunningTimer();
        }
        // Reports a completed restart to the server when the stored flag asks for it.
        sharedCommandRestart();
        Log.d("zgc5", "onActivityPrepared-SchoolId:" + schoolId);
    }


    /**
     * 每5秒检查一次静默安装器是否在运行。
     */
    private Timer mRunningTimer;
    /**
     * Period in seconds of the installer watchdog; it is also used as the initial delay.
     */
    private static final int ISRunningTimer = 5;
    /**
     * Period of the power schedule fetch in seconds, fifteen minutes.
     */
    private static final int switchMachineTimer = 15 * 60;
    private Timer mSwitchMachineTimer;
    /**
     * Period of the installer version check in seconds, ten minutes.
     */
    private static final int versionNameTimer = 10 * 60;
    private Timer mVersionNameTimer;

    private void startRunningTimer() {
        try {

            // Cancels any earlier watchdog, so repeated calls leave a single timer running.
            if (mRunningTimer != null) {
                mRunningTimer.cancel();
                mRunningTimer = null;
            }
            mRunningTimer = new Timer();
            mRunningTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    if (getActivity() == null) {
                        Log.d("zgc5", "getActivity() == null");
                        return;
                    }
                    // Package watched by this timer and installed by the version timer below.
                    String pName = "com.valdavio.apkinstallhelper";

                    /**
                     * 判断进程是否正在运行。
                     */
                    int uid = getPackageUid(getActivity(), pName);
                    // A uid of -1 means the package is missing or the lookup failed, and then
                    // nothing is checked. The app counts as running if a task's base activity
                    // belongs to it or a running service carries its uid.
                    if (uid > 0) {
                        boolean rstA = isAppRunning(getActivity(), pName);
                        boolean rstB = isProcessRunning(getActivity(), uid);
                        if (!rstA && !rstB) {
                            // 上次设置的类型
                            SharedPreferences preferences = getActivity().getSharedPreferences("type", Context.MODE_PRIVATE);
                            int type = preferences.getInt("type", 0);
                            /**
                             * 按上次设置的类型恢复导航栏和状态栏。
                             */
                            InstallApkUtils.setHideOrShowSystemUi(getActivity(), type);
                            LogCatUtils.getInstance().log("静默安装器重新运行");
                        } else {
                            LogCatUtils.getInstance().log("静默安装器正在运行");
                        }
                    }

                }
            }, ISRunningTimer * 1000, ISRunningTimer * 1000);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获得版本号
     */
    public String getVersionName(Context context) {
        // Returned when the package lookup throws NameNotFoundException.
        String versionName = "1.0";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 设置开关机时间
     */
    private void setSwitchMachineTimer() {

        // Resolves schoolId once, before scheduling: from the creator when present, otherwise from
        // the bound class, and only when a bound class with a nonzero id exists. In any other case
        // the request carries an empty id.
        if (classRoom != null && classRoom.getDefaultBindedClazz() != null && classRoom.getDefaultBindedClazz().getId() != 0) {
            if (classRoom.getCreator() != null) {
                schoolId = String.valueOf(classRoom.getCreator().getSchoolId());
            } else if (classRoom.getDefaultBindedClazz() != null) {
                schoolId = String.valueOf(classRoom.getDefaultBindedClazz().getSchoolId());
            }
        }
        try {

            if (mSwitchMachineTimer != null) {
                mSwitchMachineTimer.cancel();
                mSwitchMachineTimer = null;
            }
            mSwitchMachineTimer = new Timer();
            // The first fetch runs after 5 s and then every fifteen minutes; each response
            // reprograms the power times through InstallApkUtils.
            mSwitchMachineTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    WebService.getInsance(getActivity()).getClazzPlanTimeBySchoolId(new ObjectRequest<JSONObject, QXResponse<JSONObject>>() {
                        @Override
                        public void onResponse(QXResponse<JSONObject> response) {
                            super.onResponse(response);
                            LogCatUtils.getInstance().log("开关机学校id" + schoolId);
                            if (response.getResult() != null) {

                                Log.d("ZGC", "ClazzPlanTimeBySchoolId" + String.valueOf(response.getResult()));
                                // OffTime and UpTime arrive as strings of epoch milliseconds.
                                // Formatting them in the device's default time zone gives
                                // "yyyy-MM-dd HH:mm:ss", which the splits below cut into year,
                                // month, day, hour and minute. A missing or non-numeric field
                                // throws out of onResponse.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                String OffTime = format.format(new Date(Long.valueOf(response.getResult().getString("OffTime"))));
                                String UpTime = format.format(new Date(Long.valueOf(response.getResult().getString("UpTime"))));
                                LogCatUtils.getInstance().log("关机时间:" + OffTime);
                                LogCatUtils.getInstance().log("开机时间:" + UpTime);

                                String OffTimestrArray[];
                                String yearormonthorday;
                                String hourorminute;

                                // Splitting on whitespace yields the date part first and the time
                                // part second.
                                OffTimestrArray = OffTime.split("\\s");
                                yearormonthorday = OffTimestrArray[0];
                                hourorminute = OffTimestrArray[1];

                                String offyear;
                                String offmonth;
                                String offDay;
                                String offHour;
                                String offminute;

                                String[] offyearormonthorday = yearormonthorday.split("-");
                                offyear = offyearormonthorday[0];
                                offmonth = offyearormonthorday[1];
                                offDay = offyearormonthorday[2];

                                // The time part is split on ':' and its third piece, the seconds,
                                // is dropped. Example: "18:30:00" gives hour "18" and minute "30".
                                String[] offhourorminute = hourorminute.split(":");
                                offHour = offhourorminute[0];
                                offminute = offhourorminute[1];


                                String UpTimestrArray[];
                                String upyearormonthorday;
                                String uphourorminute;

                                UpTimestrArray = UpTime.split("\\s");
                                upyearormonthorday = UpTimestrArray[0];
                                uphourorminute = UpTimestrArray[1];

                                String upyear;
                                String upmonth;
                                String upDay;
                                String upHour;
                                String upminute;

                                String[] upoffyearormonthorday = upyearormonthorday.split("-");
                                upyear = upoffyearormonthorday[0];
                                upmonth = upoffyearormonthorday[1];
                                upDay = upoffyearormonthorday[2];

                                String[] uphourorminutearray = uphourorminute.split(":");
                                upHour = uphourorminutearray[0];
                                upminute = uphourorminutearray[1];
                                // The arguments go in off-then-on order as strings, each keeping
                                // the zero padding from the format, such as "08".
                                InstallApkUtils.timeswitchMachine(getActivity(), offyear, offmonth, offDay, offHour, offminute, upyear, upmonth, upDay, upHour, upminute);

                            } else {
                                // A null result leaves any previously programmed times untouched.
                                LogCatUtils.getInstance().log("开关机时间未设置" + String.valueOf(response.getResult()));
                                Log.d("ZGC", "ClazzPlanTimeBySchoolId" + String.valueOf(response.getResult()));

                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                        }
                    }, schoolId);
                }
            }, 5000, switchMachineTimer * 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * 定时检查静默安装器版本，过旧时下载安装
     */
    private void geVersionNameTimer() {

        // Runs after 10 s and then every ten minutes. It downloads and installs the helper
        // whenever its installed version code is below 19, the same number it logs as the version
        // being downloaded. A missing package reads as version 0, so in that case the download
        // always happens.
        LogCatUtils.getInstance().log("geVersionNameTimer");

        try {

            if (mVersionNameTimer != null) {
                mVersionNameTimer.cancel();
                mVersionNameTimer = null;
            }
            mVersionNameTimer = new Timer();
            mVersionNameTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    try {

                        float installedVersionCode = getPackageManagerVersionCode(getActivity(), "com.valdavio.apkinstallhelper");
                        LogCatUtils.getInstance().log("当前已安装的静默安装器版本:" + installedVersionCode);
                        LogCatUtils.getInstance().log("当前学校url" + mUrl);
                        LogCatUtils.getInstance().log("开关机学校id" + schoolId);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {


                        if (getPackageManagerVersionCode(getActivity(), "com.valdavio.apkinstallhelper") < 19) {

                            int versionCode = 19;
                            LogCatUtils.getInstance().log("当前正在下载的静默安装器版本:" + versionCode);

                            LogCatUtils.getInstance().log("正在下载静默安装器");
                            HttpUtils http = new HttpUtils();

                            File file = new File(CardApp.getSaveFolder(), "apkinstallhelper.apk");

                            // Any earlier file is deleted first so the download writes a fresh
                            // copy at the same path.
                            if (file.exists()) {
                                file.delete();
                            }

                            http.download(CardApp.BASE_URL + "/upload9/2018-12-17/14/07aad293-6028-49d3-a20d-ecd3e05d04b5.apk",
                                    file.getAbsolutePath(), false, false, new RequestCallBack<File>() {
                                @Override
                                public void onSuccess(ResponseInfo<File> responseInfo) {

                                    LogCatUtils.getInstance().log("静默安装器下载成功");

                                    // Installs only while the fragment is still attached, because
                                    // AppInstaller is given the activity.
                                    if (getActivity() != null) {
                                        LogCatUtils.getInstance().log("静默安装器正在安装");
                                        AppInstaller.getDefault(getActivity()).install(responseInfo.result.getAbsolutePath());
                                    }
                                }

                                @Override
                                public void onFailure(HttpException e, String msg) {
                                    LogCatUtils.getInstance().log("下载失败");
                                }
                            });
                        } else {
                            LogCatUtils.getInstance().log("当前静默安装器版本与线上一致");

                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, 10000, versionNameTimer * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 启动定位
     */
    private void startLocationTimer() {
        // Runs every 10 s after a 10 s delay. It sends the RSSI readings gathered since the last
        // run as a bracelet_student_List_location message, with one LocationItem per address
        // carrying this classroom's id.
        try {
            if (mLocationTime != null) {
                mLocationTime.cancel();
                mLocationTime = null;
            }
            mLocationTime = new Timer();
            mLocationTime.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        Log.d("zgc5", "getActivity() == null");
                        return;
                    }
                    // With no readings the run ends here, before anything is posted to the UI
                    // thread.
                    if (mRecordPositionMap.size() == 0) {
                        Log.d("zgc5", "mRecordPositionMap.size() == 0");
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ArrayList<LocationItem> locationItems = new ArrayList<>();
                                for (Map.Entry<String, Integer> entries : mRecordPositionMap.entrySet()) {
                                    LocationItem locationItem = new LocationItem();

                                    locationItem.setClassRoomId(classRoom.getId() + "");
                                    // RssiUtil returns -1 when it cannot estimate a distance; the
                                    // item then keeps the default 0.0.
                                    if (RssiUtil.getDistance(entries.getValue()) != -1) {
                                        Log.d("xgw2", "位置:" + entries.getKey() + "距离:" + RssiUtil.getDistance(entries.getValue()));
                                        locationItem.setDistance(RssiUtil.getDistance(entries.getValue()));
                                    }

                                    locationItem.setMachine(entries.getKey());
                                    locationItems.add(locationItem);
                                }

                                if (locationItems.size() == 0) {
                                    return;
                                }
                                Log.d("xgw2", "发送size :" + locationItems.size());
                                Log.d("zgc5", "位置发送");
                                ClassCardProtocol classCardProtocol = new ClassCardProtocol("bracelet_student_List_location");
                                classCardProtocol.put("locationList", locationItems);
                                ClassCardMsgConnection.getInstance(getActivity()).send(classCardProtocol);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                LogCatUtils.getInstance().log("位置服务==清理==" + mRecordPositionMap.size());
                                mRecordPositionMap.clear();
                            }
                        }
                    });
                }
            }, 10 * 1000, 10 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("zgc5", "位置发送错误" + e.getMessage());
        }
    }

    /**
     * 退出
     */
    @Override
    public boolean back() {
        // Back is always consumed. When this app is the home launcher nothing more happens;
        // otherwise the double-press check runs. A null launcher name, meaning there is no default
        // home, counts as another app.
        if (!("littleant.valdavio.com.littleant_classcard").equals(getLauncherPackageName(getActivity()))) {
            postFinish();
        }
        return true;
    }

    protected void postFinish() {
        mHandler.post(finishRunnable);
    }

    /**
     * Example: a press at t=0 shows the toast and stores t. A press at t=1.5 s finishes the
     * activity, while a press at t=2.5 s only restarts the two-second window.
     */
    private Runnable finishRunnable = new Runnable() {

        @Override
        public void run() {
            if (System.currentTimeMillis() - lastTime < 2000) {
                finishActivity();
            } else {
                lastTime = System.currentTimeMillis();
                Toast.makeText(getActivity(), getString(R.string.press_the_exit_procedure_again), Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * 获取系统桌面
     */
    public static String getLauncherPackageName(Context context) {
        // Resolves the activity for a HOME intent and returns its package; null means there is no
        // default home app.
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
        // 如果用户的系统没有默认桌面，那么系统会弹出桌面选择
        if (res.activityInfo == null || res.activityInfo.packageName.equals("android")) {
            return null;
        } else {
            return res.activityInfo.packageName;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels every timer, including the attendance and steps timers that server commands
        // start, then unregisters the send callback, stops the scan and closes the socket. A
        // cancelled Timer cannot be rescheduled, so a restart must go through the start methods
        // again.
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mStepsTimer != null) {
            mStepsTimer.cancel();
            mStepsTimer = null;
        }
        if (mHeartRateTimer != null) {
            mHeartRateTimer.cancel();
            mHeartRateTimer = null;
        }
        if (mLocationTime != null) {
            mLocationTime.cancel();
            mLocationTime = null;
        }
        if (mRunningTimer != null) {
            mRunningTimer.cancel();
            mRunningTimer = null;
        }
        if (mSwitchMachineTimer != null) {
            mSwitchMachineTimer.cancel();
            mSwitchMachineTimer = null;
        }
        if (mVersionNameTimer != null) {
            mVersionNameTimer.cancel();
            mVersionNameTimer = null;
        }
        ExBleManager.getInstance().removeBleMessageSendCallback(this);
        stopSearchDevice();
        //断开连接
        if (getActivity() != null) {
            ClassCardMsgConnection.getInstance(getActivity()).disconnect();
            ClassCardMsgConnection.getInstance(getActivity()).removeWSListener(messageConnectListener);
        }

    }


    private void initListener() {

        // Registers this fragment for the BLE manager's connect and send results.
        ExBleManager.getInstance().addBleMessageSendCallback(this);
        messageConnectListener = new MessageConnectListener();


        // Runs for each scanned wristband. Every entity records its advertised name. With health
        // data it also records RSSI, marks the address as reachable for text messages, stores
        // steps and heart rate, and then either collects attendance (type 0) or handles an answer.
        // Without health data only attendance is collected.
        txLeScanCallback = new ExBleManager.ExLeScanCallback() {
            @Override
            public void onLeScanDevice(BluetoothDevice bleDevice, ExDeviceEntity localDeviceEntity) {

                if (localDeviceEntity != null) {
                    String name = BleUtil.parseAdertisedData(localDeviceEntity.getScanRecord()).getName();
                    String address = localDeviceEntity.getAddress();


                    // Maps an address to its advertised name; onMessageBracelet compares that name
                    // with userInfo when forwarding a text.
                    mBleDevice.put(address, name);

                    HealthyData healthy = localDeviceEntity.getHealthy();

                    if (healthy != null) {


                        //每当有新的位置信息 就更新位置
                        mRecordPositionMap.put(address, localDeviceEntity.getRssi());
                        //记录手环的位置
                        if (mLocationMap.containsKey(localDeviceEntity.getAddress())) {
                            mLocationMap.remove(localDeviceEntity.getAddress());
                            mLocationMap.put(localDeviceEntity.getAddress(), localDeviceEntity.getRssi());
                        } else {
                            mLocationMap.put(localDeviceEntity.getAddress(), localDeviceEntity.getRssi());
                        }

                        // Only addresses seen with health data can receive forwarded text
                        // messages.
                        if (!mDeviceList.contains(address)) {
                            mDeviceList.add(address);
                        }


                        //记录可以上报步数的手环步数
                        recordStep(localDeviceEntity, address);
                        recordHearRate(localDeviceEntity, address);


                        // Type 0 takes the attendance path. Types 1, 2 and 3 are decoded below,
                        // and any other nonzero type sends nothing.
                        int subjectType = healthy.getSubjectType();
                        if (subjectType == 0) {
                            // The address joins the batch only while attendance is on, a class
                            // table id is set and the address is on the expected list; duplicates
                            // within one batch are skipped.
                            if (isCanSendKaoqin) {
                                if (timeTableId != null && !"".equals(timeTableId)) {
                                    if (mAllNeedKaoqinWathersMac.contains(address)) {
                                        if (!mKaoqinWathers.contains(address)) {
                                            mKaoqinWathers.add(address);
                                        }
                                    }

                                }
                            }

                        } else {

                            //开启发送答案
                            Log.d("zgc", "发送答案");
                            Log.d("zgc222", localDeviceEntity.getAddress() + "address");


                            // Returns from the whole callback while no lesson is open, so answers
                            // and hand-raises are dropped.
                            if (!isClassOpen) {
                                LogCatUtils.getInstance().log("没开课");
                                return;
                            }


                            String answer = "";
                            // Type 1 answers are bit sums of A=1, B=2, C=4 and D=8, decoded into
                            // letters. Example: 5 = 1 + 4 gives AC and 15 gives ABCD. Any other
                            // value, such as 0 or 16, leaves the answer empty and nothing is sent.
                            if (subjectType == 1) {
                                if (healthy.getAnswer() == 1) {
                                    answer = "A";
                                } else if (healthy.getAnswer() == 2) {
                                    answer = "B";
                                } else if (healthy.getAnswer() == 4) {
                                    answer = "C";
                                } else if (healthy.getAnswer() == 8) {
                                    answer = "D";
                                } else if (healthy.getAnswer() == 3) {
                                    answer = "AB";
                                } else if (healthy.getAnswer() == 5) {
                                    answer = "AC";
                                } else if (healthy.getAnswer() == 9) {
                                    answer = "AD";
                                } else if (healthy.getAnswer() == 6) {
                                    answer = "BC";
                                } else if (healthy.getAnswer() == 10) {
                                    answer = "BD";
                                } else if (healthy.getAnswer() == 12) {
                                    answer = "CD";
                                } else if (healthy.getAnswer() == 7) {
                                    answer = "ABC";
                                } else if (healthy.getAnswer() == 11) {
                                    answer = "ABD";
                                } else if (healthy.getAnswer() == 13) {
                                    answer = "ACD";
                                } else if (healthy.getAnswer() == 14) {
                                    answer = "BCD";
                                } else if (healthy.getAnswer() == 15) {
                                    answer = "ABCD";
                                }
                            } else if (subjectType == 2) {
                                // Type 2 accepts only 17 and 18, mapped to the two judgment
                                // strings; every other value sends nothing.
                                if (healthy.getAnswer() == 17) {
                                    answer = "正确";
                                } else if (healthy.getAnswer() == 18) {
                                    answer = "错误";
                                }

                            } else if (subjectType == 3) {
                                //开始发送抢答提交
                                ClassCardProtocol classCardProtocol = new ClassCardProtocol("pushHandsUp");
                                // Type 3 sends pushHandsUp with this address and the lesson id for
                                // each such advertisement. The answer stays empty, so the answer
                                // step below sends nothing.
                                classCardProtocol.put("machine", address);
                                classCardProtocol.put("vid", vid + "");
                                ClassCardMsgConnection.getInstance(getActivity()).send(classCardProtocol);
                                LogCatUtils.getInstance().log("抢答vid" + vid + "抢答用户" + address);
                            }

                            // An answer is sent when the address has none recorded for this
                            // question or when it has changed. Example: AC arriving many times is
                            // sent once; a later B is sent and replaces AC.
                            if (!"".equals(answer)) {
                                if (!mAnswerMap.containsKey(address)) {
                                    ClassCardProtocol smartBraceletProtocol = new ClassCardProtocol("braceletBoxPushAnswer");
                                    smartBraceletProtocol.put("answer", answer);
                                    smartBraceletProtocol.put("vid", vid + "");
                                    smartBraceletProtocol.put("subjectId", subjectId + "");
                                    smartBraceletProtocol.put("machine", address);
                                    ClassCardMsgConnection.getInstance(getActivity()).send(smartBraceletProtocol);
                                    LogCatUtils.getInstance().log("发送答案" + answer + "提交用户" + address);
                                    mAnswerMap.put(address, answer);
                                } else {
                                    if (!answer.equals(mAnswerMap.get(address))) {
                                        ClassCardProtocol smartBraceletProtocol = new ClassCardProtocol("braceletBoxPushAnswer");
                                        smartBraceletProtocol.put("answer", answer);
                                        smartBraceletProtocol.put("vid", vid + "");
                                        smartBraceletProtocol.put("subjectId", subjectId + "");
                                        smartBraceletProtocol.put("machine", address);
                                        ClassCardMsgConnection.getInstance(getActivity()).send(smartBraceletProtocol);
                                        LogCatUtils.getInstance().log("发送答案" + answer + "提交用户" + address);
                                        mAnswerMap.put(address, answer);

                                    }
                                }
                            }


                        }
                    } else {
                        if (isCanSendKaoqin) {
                            if (timeTableId != null && !"".equals(timeTableId)) {

                                if (mAllNeedKaoqinWathersMac.contains(address)) {
                                    if (!mKaoqinWathers.contains(address)) {
                                        mKaoqinWathers.add(address);
                                    }
                                }
                            }

                        }


                    }

                }

            }
        };
    }

    /**
     * Stops the attendance timer only; the batch and the expected list are left as they are.
     */
    private void cancelKaoqin() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Keeps the latest step count for student watches only; removing and then putting has the same
     * effect as a plain put.
     */
    private void recordStep(ExDeviceEntity localDeviceEntity, String address) {
        if (localDeviceEntity.getHealthy() != null) {
            if (mSendMessageWathersMac.contains(address)) {
                if (mStepsMap.containsKey(address)) {
                    mStepsMap.remove(address);
                    mStepsMap.put(address, localDeviceEntity.getHealthy().getSteps());
                } else {
                    mStepsMap.put(address, localDeviceEntity.getHealthy().getSteps());
                }
            }


        }
    }

    /**
     * Stores the latest heart rate for every address with health data, then checks for an alarm.
     * With a class table id, addresses on the attendance list or the student list qualify; without
     * one, only student watches do.
     */
    private void recordHearRate(ExDeviceEntity localDeviceEntity, String address) {
        if (localDeviceEntity.getHealthy() != null) {
            if (mHeartRateMap.containsKey(address)) {
                mHeartRateMap.remove(address);
                mHeartRateMap.put(address, localDeviceEntity.getHealthy().getHeartRate());
            } else {
                mHeartRateMap.put(address, localDeviceEntity.getHealthy().getHeartRate());
            }

            if (timeTableId != null && !"".equals(timeTableId)) {
                if (mAllNeedKaoqinWathersMac.contains(address)) {
                    sendHeartRate(address, localDeviceEntity);
                } else if (mSendMessageWathersMac.contains(address)) {
                    sendHeartRate(address, localDeviceEntity);
                }
            } else if (mSendMessageWathersMac.contains(address)) {
                sendHeartRate(address, localDeviceEntity);
            }


        }
    }

    /**
     * 发送心率报警
     *
     * @param address
     * @param localDeviceEntity
     */
    private void sendHeartRate(String address, ExDeviceEntity localDeviceEntity) {
        // Sends bracelet_heart_alarm when the rate exceeds sendHighHeartRate, at most once per
        // sendHeartRateTime for each address. Example with defaults: 95 at time T alarms, 97 at T
        // + 5 min is held back, and 96 at T + 11 min alarms again and restarts the wait. A current
        // time that is not later than the stored one sends nothing.
        int heartRate = localDeviceEntity.getHealthy().getHeartRate();
        Log.d("kk", "sendHeartRate: timeTableId" + timeTableId);

        if (heartRate != 0 && heartRate > sendHighHeartRate) {
            Log.d("kk", "sendHeartRate: ");

            if (mHeartRateTimeMap.containsKey(address)) {
                Long aLong = mHeartRateTimeMap.get(address);
                long l = System.currentTimeMillis();
                Log.d("kk", "aLong: " + aLong + "l:" + l + "..间隔" + (l - aLong));
                if (l > aLong) {
                    if (l - aLong > sendHeartRateTime) {
                        ClassCardProtocol classCardProtocol = new ClassCardProtocol("bracelet_heart_alarm");
                        classCardProtocol.put("macAddress", address);
                        classCardProtocol.put("heartRate", heartRate + "");
                        // tableId goes out even when it is empty, because only null is left out.
                        if (timeTableId != null) {
                            classCardProtocol.put("tableId", timeTableId);
                        }

                        ClassCardMsgConnection.getInstance(getActivity()).send(classCardProtocol);
                        mHeartRateTimeMap.put(address, System.currentTimeMillis());
                    }

                }

            } else {

                ClassCardProtocol classCardProtocol = new ClassCardProtocol("bracelet_heart_alarm");
                classCardProtocol.put("macAddress", address);
                classCardProtocol.put("heartRate", heartRate + "");
                if (timeTableId != null) {
                    classCardProtocol.put("tableId", timeTableId);
                }

                ClassCardMsgConnection.getInstance(getActivity()).send(classCardProtocol);
                mHeartRateTimeMap.put(address, System.currentTimeMillis());

            }

        }


    }

    /**
     * 周期性上传心率数据
     */
    private void periodHeartRate() {
        // Runs every 15 s after a 15 s delay. It sends all stored heart rates as a JSON array of
        // Healthy entries under the key stepData in a bracelet_heart_analysis message, with the
        // class table id when it is not null. Serialising happens on the timer thread, and only
        // the send is posted to the UI thread.
        Log.d("kk", "periodHeartRate: ");
        try {
            if (mHeartRateTimer != null) {
                mHeartRateTimer.cancel();
                mHeartRateTimer = null;
            }
            mHeartRateTimer = new Timer();
            mHeartRateTimer.schedule(new TimerTask() {
                @Override
                public void run() {


                    Log.d("kk", "periodHeartRate:send... ");
                    ArrayList<ClassCardFragment.Healthy> heartRateList = new ArrayList<>();
                    // Iterating the concurrent map while the scan callback writes does not throw;
                    // a value may come from just before or just after a write.
                    for (Map.Entry<String, Integer> entries : mHeartRateMap.entrySet()) {
                        ClassCardFragment.Healthy heartRate = new ClassCardFragment.Healthy();
                        heartRate.setMacAddress(entries.getKey());
                        heartRate.setHeartRate(entries.getValue() + "");
                        heartRateList.add(heartRate);
                    }

                    final String heartRateJsonString = JSON.toJSONString(heartRateList);
                    Log.d("xgw2", heartRateJsonString);
                    final ClassCardProtocol jsonProtocol = new ClassCardProtocol("bracelet_heart_analysis");
                    jsonProtocol.put("stepData", heartRateJsonString);
                    if (timeTableId != null) {
                        jsonProtocol.put("tableId", timeTableId);
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ClassCardMsgConnection.getInstance(getActivity()).send(jsonProtocol);

                        }
                    });


                }
            }, heartRateSendTime * 1000, heartRateSendTime * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends all stored step counts as a JSON array under stepData in a bracelet_sport_steps
     * message, every stepsSendTime seconds after an equal first delay. Only a stepInterval from
     * the server starts it, and each call replaces the earlier timer. Example: "300" sends every
     * 300000 ms; 0 or less makes schedule throw, which is caught and leaves no steps timer.
     */
    private void periodSteps() {
        try {
            if (mStepsTimer != null) {
                mStepsTimer.cancel();
                mStepsTimer = null;
            }
            mStepsTimer = new Timer();
            mStepsTimer.schedule(new TimerTask() {
                @Override
                public void run() {


                    ArrayList<ClassCardFragment.Healthy> stepList = new ArrayList<>();
                    for (Map.Entry<String, Integer> entries : mStepsMap.entrySet()) {
                        ClassCardFragment.Healthy steps = new ClassCardFragment.Healthy();
                        steps.setMacAddress(entries.getKey());
                        steps.setStep(entries.getValue() + "");
                        stepList.add(steps);
                    }

                    final String stepJsonString = JSON.toJSONString(stepList);
                    Log.d("xgw2", stepJsonString);
                    final ClassCardProtocol jsonProtocol = new ClassCardProtocol("bracelet_sport_steps");
                    jsonProtocol.put("stepData", stepJsonString);

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ClassCardMsgConnection.getInstance(getActivity()).send(jsonProtocol);

                            }
                        });
                    }


                }
            }, stepsSendTime * 1000, stepsSendTime * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs every 10 s after a 10 s delay and flushes the attendance batch. The addresses are
     * joined with commas and sent with the class table id, and also with the lesson id when one is
     * open; then the batch is cleared. The timer cancels itself once attendance is switched off.
     */
    private void periodKaoQin() {
        try {

            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!isCanSendKaoqin) {
                        cancelKaoqin();
                        return;
                    }
                    if (timeTableId == null || timeTableId.equals("") || getActivity() == null) {

                        return;
                    }
                    // Holding the list's lock across the whole read-send-clear stops the scan
                    // callback from adding an address that the clear would then drop unsent.
                    if (mKaoqinWathers != null) synchronized (mKaoqinWathers) {
                        if (mKaoqinWathers.size() != 0) {
                            String kaoqinMacs = "";
                            for (int i = 0; i < mKaoqinWathers.size(); i++) {
                                kaoqinMacs += (mKaoqinWathers.get(i) + ",");
                            }
                            if (!"".equals(kaoqinMacs)) {
                                // Example: batch [m1, m2] builds "m1,m2," and cutting at the last
                                // comma gives "m1,m2".
                                if (kaoqinMacs.endsWith(",")) {
                                    kaoqinMacs = kaoqinMacs.substring(0, kaoqinMacs.lastIndexOf(","));
                                    WebService.getInsance(getActivity()).attendByBraceletRoomVersion(new ObjectRequest<>(), timeTableId, kaoqinMacs);


                                    if (vid != 0) {
                                        WebService.getInsance(getActivity()).attendByBracelet(new ObjectRequest<>(), vid + "", kaoqinMacs);
                                    }
                                }
                            }

                            mKaoqinWathers.clear();
                        }
                    }
                }
            }, 10 * 1000, 10 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Attendance timer. Server commands start it, and it is cancelled by brand_class_close, by
     * itself when attendance is off, or on destroy.
     */
    private Timer mTimer;
    /**
     * Latest RSSI per address; unlike the position map it is never cleared.
     */
    private Map<String, Integer> mLocationMap = new ConcurrentHashMap<>();
    /**
     * Plain HashMap written by the scan callback and read when a text message arrives.
     */
    private Map<String, String> mBleDevice = new HashMap<>();


    /**
     * Builds the page URL from the classroom and the orientation, then replaces the web container
     * with a new page. Landscape picks NEW_CLASS_CARD_URL and portrait the vertical URL, with the
     * school id taken from the creator or else the bound class. Without a bound class with a
     * nonzero id, the publish URL carries only room, MAC and versions; an orientation that is
     * neither keeps the previous mUrl.
     */
    @SuppressLint("ValidFragment")
    private void initWebFragment() {
        if (getActivity() != null) {
            // The version is held as a double, so a whole-number code such as 12 appears in the
            // URL as version=12.0.
            double version = Updater.getVersionCode(getActivity());
            if (classRoom != null && classRoom.getDefaultBindedClazz() != null && classRoom.getDefaultBindedClazz().getId() != 0) {
                if (classRoom.getCreator() != null) {
                    if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mUrl = CardApp.NEW_CLASS_CARD_URL + "?clazzId=" + classRoom.getDefaultBindedClazz().getId() + "&roomId=" + classRoom.getId() + "&mac=" + CardApp.getLocalMacAddressFromWifiInfo(getActivity()) + "&schoolId=" + classRoom.getCreator().getSchoolId() + "&v=2&version=" + version;
                    } else if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mUrl = CardApp.NEW_CLASS_CARD_VERTICAL_URL + "?clazzId=" + classRoom.getDefaultBindedClazz().getId() + "&roomId=" + classRoom.getId() + "&mac=" + CardApp.getLocalMacAddressFromWifiInfo(getActivity()) + "&schoolId=" + classRoom.getCreator().getSchoolId() + "&v=2&version=" + version;

                    }
                } else if (classRoom.getDefaultBindedClazz() != null) {
                    if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mUrl = CardApp.NEW_CLASS_CARD_URL + "?clazzId=" + classRoom.getDefaultBindedClazz().getId() + "&roomId=" + classRoom.getId() + "&mac=" + CardApp.getLocalMacAddressFromWifiInfo(getActivity()) + "&schoolId=" + classRoom.getDefaultBindedClazz().getSchoolId() + "&v=2&version=" + version;
                    } else if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mUrl = CardApp.NEW_CLASS_CARD_VERTICAL_URL + "?clazzId=" + classRoom.getDefaultBindedClazz().getId() + "&roomId=" + classRoom.getId() + "&mac=" + CardApp.getLocalMacAddressFromWifiInfo(getActivity()) + "&schoolId=" + classRoom.getDefaultBindedClazz().getSchoolId() + "&v=2&version=" + version;

                    }
                } else {
                    if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mUrl = CardApp.NEW_CLASS_CARD_URL + "?clazzId=" + classRoom.getDefaultBindedClazz().getId() + "&roomId=" + classRoom.getId() + "&mac=" + CardApp.getLocalMacAddressFromWifiInfo(getActivity()) + "&v=2&version=" + version;
                    } else if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mUrl = CardApp.NEW_CLASS_CARD_VERTICAL_URL + "?clazzId=" + classRoom.getDefaultBindedClazz().getId() + "&roomId=" + classRoom.getId() + "&mac=" + CardApp.getLocalMacAddressFromWifiInfo(getActivity()) + "&v=2&version=" + version;
                    }
                }

            } else if (classRoom != null) {

                mUrl = CardApp.CLASS_CARD_PUBLISH_URL + "?roomId=" + classRoom.getId() + "&mac=" + CardApp.getLocalMacAddressFromWifiInfo(getActivity()) + "&v=2&version=" + version;

            }


            // A new page object is created on every call, so each refresh or rotation reloads the
            // page from its URL.
            webFragment = new BoardWebFragment(this, mUrl);

            try {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // commitAllowingStateLoss lets the swap go through even after the activity has
                // saved its state, as can happen after a rotation or a late click; the swap may
                // then be lost if that saved state is restored.
                ft.replace(R.id.fl_web_container, webFragment).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    @Override
    public void onConnectSuccess(String macAddress, String name) {

    }

    /**
     * When a connection to a wristband fails, the UUIDs of its pending messages that have no
     * newName are reported in one braceletMsgSendFail. They are joined with the trailing comma
     * kept, as in "u1,u2,". Null entries are skipped, and if none qualify nothing is sent.
     */
    @Override
    public void onConnectFail(String macAddress, List<ExBleManager.DeviceMessage> failedToSendMessages) {

        String uuids = "";
        for (ExBleManager.DeviceMessage msg : failedToSendMessages) {
            if (msg != null) {
                if (!"syncTime".equals(msg.newName) && (msg.newName == null || "".equals(msg.newName))) {
                    uuids += (msg.messageUUID + ",");
                }
            }
        }
        if (uuids.trim().equals("")) {
            return;
        }
        ClassCardProtocol sendFailResponse = new ClassCardProtocol("braceletMsgSendFail");
        sendFailResponse.put("uuids", uuids);
        sendFailResponse.put("braceletMacAdrress", macAddress);
        ClassCardMsgConnection.getInstance(getActivity()).send(sendFailResponse);
    }

    @Override
    public void onSendSuccess(String macAdrress, ExBleManager.DeviceMessage msg) {

    }

    /**
     * Reports a single failed message the same way; a null message, or one with a newName, is not
     * reported.
     */
    @Override
    public void onSendFail(String macAdrress, ExBleManager.DeviceMessage msg) {
        if (msg == null) {
            return;
        }
        if (!"syncTime".equals(msg.newName) && (msg.newName == null || "".equals(msg.newName))) {
            ClassCardProtocol sendFailResponse = new ClassCardProtocol("braceletMsgSendFail");
            sendFailResponse.put("uuids", msg.messageUUID);
            sendFailResponse.put("braceletMacAdrress", macAdrress);
            ClassCardMsgConnection.getInstance(getActivity()).send(sendFailResponse);
        }
    }


    /**
     * Socket listener: every message goes to onMessageBracelet, and an error resets the session
     * and reconnects.
     */
    private class MessageConnectListener implements OnWSListener {

        @Override
        public void onWarn(String msg) {

        }

        @Override
        public void onMessage(JsonProtocol protocol) {
            onMessageBracelet(protocol);
        }

        /**
         * Disconnects at once. After 5 s it turns off lesson and attendance state, empties the
         * batch and owner lists, fetches the owners again, adds the listener back and repeats the
         * handshake. The timers keep running, and the attendance timer then cancels itself because
         * attendance is off.
         */
        @Override
        public void onError(String error) {
            Log.e("wsconn", "onEror:" + error);
            ClassCardMsgConnection.getInstance(getActivity()).disconnect();
            //清理手环
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    isCanSendKaoqin = false;
                    isClassOpen = false;
                    mKaoqinWathers.clear();
                    mSendMessageWathersMac.clear();
                    mSendMessageMacAddress.clear();
                    //获得所有手环
                    getAllWatcher();
                    //重新连接
                    ClassCardMsgConnection.getInstance(getActivity()).addWSListener(messageConnectListener);
                    connectMessage();
                }
            }, 5000);

        }

        @Override
        public void onClose() {

        }

        @Override
        public void onConnect(boolean isReconnect) {

        }
    }

    /**
     * Dispatches on the command name and ignores unknown commands. A vid that is not a number
     * makes Long.parseLong throw out of this method.
     */
    private void onMessageBracelet(JsonProtocol protocol) {
        Log.d("xgw2", "---command+" + protocol.getCommand());

        if (protocol.getCommand().equals("bracelet_class_open")) {
            // Only a command that carries vid opens a lesson.
            if (protocol.has("vid")) {
                vid = Long.parseLong(protocol.get("vid") + "");
                Log.d("xgw2", "vid___" + vid);
                isClassOpen = true;
            }
        } else if (protocol.getCommand().equals("bracelet_class_close")) {
            if (protocol.has("vid")) {
                long closeVid = Long.parseLong(protocol.get("vid") + "");
                // A close for any other lesson id is ignored, so it cannot end the current lesson.
                if (vid == closeVid) {
                    vid = 0;
                    subjectId = "";
                    isClassOpen = false;
                }

            }


        } else if (protocol.getCommand().equals("bracelet_text_message")) {

            // Forwards a text to a wristband only if it has been seen with health data and its
            // advertised name is known. userInfo is passed only when it differs from that name,
            // otherwise an empty string is passed. Without a messageUUID an empty UUID is sent.
            // Example: name "N1" with userInfo "N1" sends "" as userInfo.
            LogCatUtils.getInstance().log("后台已收到Command");
            Object macAddress = protocol.get("machine");
            String messageContent = (String) protocol.get("messageContent");
            String userInfo = (String) protocol.get("userInfo");
            if (protocol.has("messageUUID")) {

                String messageUUID = (String) protocol.get("messageUUID");
                if (macAddress != null && macAddress instanceof String) {
                    if (mDeviceList.contains(macAddress)) {

                        String bleDevice = mBleDevice.get(macAddress);
                        LogCatUtils.getInstance().log("开始连接设备");
                        if (bleDevice != null) {

                            /**
                             * 发送UUID消息
                             */

                            if (!bleDevice.equals(userInfo)) {
                                ExBleManager.getInstance().sendMessage((String) macAddress, messageUUID, messageContent, bleDevice, userInfo);
                            } else {

                                ExBleManager.getInstance().sendMessage((String) macAddress, messageUUID, messageContent, bleDevice, "");
                            }
                        }
                    }

                }


            } else {
                if (macAddress != null && macAddress instanceof String) {
                    if (mDeviceList.contains(macAddress)) {
                        LogCatUtils.getInstance().log("开始连接设备");
                        String bleDevice = mBleDevice.get(macAddress);
                        if (bleDevice != null) {
                            if (!bleDevice.equals(userInfo)) {

                                ExBleManager.getInstance().sendMessage((String) macAddress, "", messageContent, bleDevice, userInfo);
                            } else {


                                ExBleManager.getInstance().sendMessage((String) macAddress, "", messageContent, bleDevice, "");
                            }
                        }

                    }

                }


            }


        } else if (protocol.getCommand().equals("teacher_push_subject_braceletbox")) {
            // A new question clears earlier answers, so each wristband may answer it once again.
            subjectId = (String) protocol.get("subjectId");
            mAnswerMap.clear();

        } else if (protocol.getCommand().equals("braceletBoxConnect")) {
            // A braceletMacs field switches attendance on, and a non-empty list replaces the
            // expected list, empties the batch and restarts the attendance timer. Without the
            // field attendance is off. Interval and threshold fields apply only when they are
            // strings, and a non-numeric string throws NumberFormatException. Whether vid is
            // present decides if a lesson is open.
            if (protocol.has("braceletMacs")) {
                isCanSendKaoqin = true;

                List<String> userMac = protocol.getArray("braceletMacs", String.class);
                if (protocol.has("classTableId")) {
                    timeTableId = protocol.get("classTableId") + "";
                }

                if (userMac != null && userMac.size() != 0) {
                    mAllNeedKaoqinWathersMac.clear();
                    mKaoqinWathers.clear();
                    mAllNeedKaoqinWathersMac.addAll(userMac);
                    periodKaoQin();
                }
            } else {
                isCanSendKaoqin = false;
            }
            if (protocol.has("stepInterval")) {
                Object stepInterval = protocol.get("stepInterval");
                if (stepInterval != null) {

                    if (stepInterval instanceof String) {
                        stepsSendTime = Integer.parseInt((String) stepInterval);

                        periodSteps();
                    }

                }
            }
            if (protocol.has("heartInterval")) {

                Object heartInterval = protocol.get("heartInterval");

                if (heartInterval != null) {
                    if (heartInterval instanceof String) {
                        sendHeartRateTime = Integer.parseInt((String) heartInterval);
                    }

                }
            }

            if (protocol.has("highHeartRate")) {

                Object highHeartRate = protocol.get("highHeartRate");
                if (highHeartRate != null) {
                    if (highHeartRate instanceof String) {
                        sendHighHeartRate = Integer.parseInt((String) highHeartRate);
                    }

                }
            }

            if (protocol.has("vid")) {
                vid = Long.parseLong(protocol.get("vid") + "");
                isClassOpen = true;
            } else {
                isClassOpen = false;
            }


        } else if (protocol.getCommand().equals("brand_class_open")) {
            // Switches attendance on and adds the listed MACs to the expected list without
            // clearing it first, then restarts the timer; an empty or missing list leaves the
            // timer as it was.
            isCanSendKaoqin = true;
            List<String> userMac = protocol.getArray("braceletMacs", String.class);
            if (protocol.has("classTableId")) {
                timeTableId = protocol.get("classTableId") + "";
            }

            if (userMac != null && userMac.size() != 0) {

                Log.d("xgw2", "开课");
                mAllNeedKaoqinWathersMac.addAll(userMac);
                periodKaoQin();
            }
        } else if (protocol.getCommand().equals("brand_class_close")) {
            // Turns attendance off, empties both lists and the table id, and cancels the timer.
            isCanSendKaoqin = false;
            mAllNeedKaoqinWathersMac.clear();
            mKaoqinWathers.clear();
            timeTableId = "";
            cancelKaoqin();

        } else if (protocol.getCommand().equals("refresh_bracelet")) {
            // Fetches the owner list again and forgets which wristbands were seen, so a text waits
            // until its wristband is scanned with health data again.
            getAllWatcher();
            mDeviceList.clear();
        } else if (protocol.getCommand().equals("refresh_bracelet_box")) {

            // Disconnects, stops the scan, finishes the activity and asks the app to reboot, in
            // that order; nothing happens while the fragment is detached.
            if (getActivity() != null) {
                ClassCardMsgConnection.getInstance(getActivity()).disconnect();
                stopSearchDevice();
                finishActivity();
                CardApp.getInstance(getActivity()).reboot();
            }

        }
    }

    /**
     * Starts the scan only when checkBluetooth passes; otherwise the scan callback never runs for
     * this fragment.
     */
    private void startSearchDevice() {

        if (ExBleManager.getInstance().checkBluetooth()) {
            Log.d("xgw2", "手环判断连接成功");

            ExBleManager.getInstance().startLeScan(txLeScanCallback);
        }
    }

    /**
     * Stops with the same callback object the scan was started with.
     */
    private void stopSearchDevice() {

        if (ExBleManager.getInstance().checkBluetooth()) {
            Log.d("xgw2", "手环判断连接成功");

            ExBleManager.getInstance().stopLeScan(txLeScanCallback);
        }


    }

    /**
     * After 2 s, opens the socket with a braceletBoxConnect handshake that carries the app version
     * code, this device's MAC and type "android". Nothing happens while the fragment is detached,
     * and incoming braceletBoxConnect commands are handled in onMessageBracelet.
     */
    private void connectMessage() {
        if (getActivity() != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    String msgConnectUrl = CardApp.SMART_BRACELET_MESSAWEGE_WS_URL;
                    ClassCardProtocol protocol = new ClassCardProtocol("braceletBoxConnect");
                    protocol.put("version", Updater.getVersionCode(getActivity()));
                    protocol.put("machine", CardApp.getLocalMacAddressFromWifiInfo(getActivity()));
                    protocol.put("type", "android");
                    ClassCardMsgConnection.getInstance(getActivity()).connect(msgConnectUrl, protocol);
                }
            }, 2000);
        }
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    /**
     * 获得手环所有者
     */
    private void getAllWatcher() {
        // Fetches the users managed by this box, keyed by this device's MAC. A non-empty result
        // replaces both lists: every user's watch MAC goes into mSendMessageMacAddress, and the
        // watch MACs of STUD users also go into mSendMessageWathersMac. A null or empty result
        // keeps the previous lists, and an error shows its message as a toast.
        WebService.getInsance(getActivity()).getAllUserManagedByBox(new ObjectRequest<Users, QXResponse<List<Users>>>() {
            @Override
            public void onResponse(QXResponse<List<Users>> response) {
                super.onResponse(response);
                if (response.getResult() != null) {
                    if (response.getResult().size() != 0) {

                        mSendMessageWathersMac.clear();
                        mSendMessageMacAddress.clear();
                        Log.d("xgw2", "response size:" + response.getResult().size());
                        for (int i = 0; i < response.getResult().size(); i++) {

                            if (response.getResult().get(i).getWatch() != null) {
                                Log.d("xgw2", "response sendMessage:" + response.getResult().get(i).getWatch().getName());
                            }
                            Log.d("xgw2", "response name:" + response.getResult().get(i).getName());
                            if (response.getResult().get(i).getColUtype().equals("STUD")) {

                                if (response.getResult().get(i).getWatch() != null) {
                                    mSendMessageWathersMac.add(response.getResult().get(i).getWatch().getMacAddress());
                                }

                            }

                            if (response.getResult().get(i).getWatch() != null) {
                                mSendMessageMacAddress.add(response.getResult().get(i).getWatch().getMacAddress());
                            }

                        }

                    }
                }


            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                Log.d("xgw2", "error:" + error.getMessage());
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, CardApp.getLocalMacAddressFromWifiInfo(getActivity()), "0");
    }

    /**
     * 获得指定包的版本号
     */
    public int getPackageManagerVersionCode(Context context, String packageName) throws Exception {
        // Returns 0 when the package is not installed; the version timer treats 0 as older than
        // the required version.
        PackageManager packageManager = context.getPackageManager();

        int versionCode = 0;

        try {
            PackageInfo pi = packageManager.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * One entry of a location report: the wristband address, its estimated distance (0.0 when
     * RssiUtil gives -1) and the classroom id as a string.
     */
    private class LocationItem {
        private String machine;
        private double distance;
        private String classRoomId;

        public String getMachine() {
            return machine;
        }

        public void setMachine(String machine) {
            this.machine = machine;
        }


        public double getDistance() {
            return distance;
        }

        public void setDistance(double distance) {
            this.distance = distance;
        }

        public String getClassRoomId() {
            return classRoomId;
        }

        public void setClassRoomId(String classRoomId) {
            this.classRoomId = classRoomId;
        }
    }

    /**
     * Report entry shared by the heart-rate and steps reports; each report fills only its own
     * value field and leaves the other one null.
     */
    private class Healthy {
        private String macAddress;
        private String step;
        private String heartRate;

        public String getMacAddress() {
            return macAddress;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        public String getStep() {
            return step;
        }

        public void setStep(String step) {
            this.step = step;
        }

        public String getHeartRate() {
            return heartRate;
        }

        public void setHeartRate(String heartRate) {
            this.heartRate = heartRate;
        }
    }


    /**
     * 密码输入框
     */
    private void showPassWordDialog() {
        // The left button with text is the confirm. A match against the admin_password resource
        // opens the administrator screen with the current page URL, or an empty string when none
        // was built, and closes the dialog. A mismatch shows a toast and keeps the dialog open,
        // and the right button closes it.
        PassWordDialog exDialogUtils = new PassWordDialog(getActivity());
        exDialogUtils.setEditDialogAndShow(true, InputType.TYPE_CLASS_TEXT);
        exDialogUtils.setMessage("请输入管理员密码");
        exDialogUtils.setOnDiaLogClickListener(new PassWordDialog.OnDiaLogClickListener() {
            @Override
            public void onLeftButtonClick(AlertDialog dialog) {

            }

            @Override
            public void onLeftButtonClick(AlertDialog dialog, String editTextInfo) {
                //输入密码
                if (editTextInfo.equals(getString(R.string.admin_password))) {
                    if (mUrl == null || "".equals(mUrl)) {
                        startFragment(new ClassAdministrators(""));
                    } else {

                        startFragment(new ClassAdministrators(mUrl));
                    }
                    dialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), "密码输入错误", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onRightButtonClick(AlertDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightButtonClick(AlertDialog dialog, String editTextInfo) {

            }
        });
    }


    /**
     * 检测应用程序是否在运行
     *
     * @param mContext
     * @param packageName 应用程序的包名
     * @return
     */
    public static boolean isAppRunning(Context mContext, String packageName) {
        // True when any of up to 100 running tasks has a base activity from the package. Since API
        // 21 getRunningTasks is limited mostly to the caller's own tasks, so this can be false for
        // another app that is running; the watchdog also checks services by uid.
        boolean isAppRunning = false;
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
        if (list.size() <= 0) {
            return false;
        }
        for (ActivityManager.RunningTaskInfo info : list) {
            if (info.baseActivity.getPackageName().equals(packageName)) {
                isAppRunning = true;
                break;
            }
        }
        return isAppRunning;
    }


    /**
     * Returns the package's uid, or -1 when the package is missing or the lookup throws for any
     * reason.
     */
    public static int getPackageUid(Context context, String packageName) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (applicationInfo != null) {
                Log.d("zgc6", applicationInfo.uid + "");
                return applicationInfo.uid;
            }
        } catch (Exception e) {

        }
        return -1;
    }


    /**
     * 检测应用程序是否在运行进程ID
     *
     * @param context
     * @param uid
     * @return
     */
    public static boolean isProcessRunning(Context context, int uid) {
        // Checks running services, not processes: true when any of up to 200 services carries the
        // uid. A null context gives false.
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> runningAppProcessInfo = am.getRunningServices(200);
            if (runningAppProcessInfo.size() > 0) {
                for (ActivityManager.RunningServiceInfo appProcess : runningAppProcessInfo) {

                    if (uid == appProcess.uid) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The board's page: a named public static class, as the support library adds no other kind.
     */
    public static class BoardWebFragment extends ClassCardWebViewFragment {
        /**
         * Kept because MyJsInterface is an inner class, and creating one needs this outer fragment
         * instance.
         */
        private final ClassCardFragment board;

        public BoardWebFragment(ClassCardFragment board, String url) {
            super(url);
            this.board = board;
        }

        @Override
        public boolean refreshable() {
            return false;
        }

        @Override
        public boolean hasProgress() {
            return false;
        }

        @Override
        protected JSInterface onCreateJsInterface() {
            return board.new MyJsInterface(this);
        }
    }

    /**
     * JS回调
     */
    private class MyJsInterface extends JSInterface {

        public MyJsInterface(BaseFragment fragment) {
            super(fragment);
        }

        @Override
        protected void openNewPager(JSONObject data) {
            // Reads the url field from the page's JSON; a missing field gives null, which is
            // passed on unchanged.
            String url = data.getString("url");
            startFragment(new WebViewFragment(url));
        }

        @Override
        public void gotoNFC(JSONObject data) {
            startFragment(new WriteNFCFragment());
        }

        @Override
        public void timeCheck() {
            startFragment(new SyncDeviceTimeFragment());
        }
    }

    /**
     * 重启后通知服务器重启成功
     */
    private void sharedCommandRestart() {
        // When the restart flag in the adminCommand preferences is true, waits 5 s, longer than
        // the 2 s handshake delay, then sends braceletBoxAdmin with this device's MAC and a
        // success message. The flag is then cleared with a synchronous commit so the report is not
        // repeated on the next start.
        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("adminCommand", Context.MODE_PRIVATE);
        boolean restart = sharedPreferences.getBoolean("restart", false);
        Log.d("zgc8", "restart:+" + restart);
        if (restart) {
            postDelayed(new Runnable() {
                @Override
                public void run() {

                    final ClassCardProtocol adminResponse = new ClassCardProtocol("braceletBoxAdmin");
                    adminResponse.put("macAddress", CardApp.getLocalMacAddressFromWifiInfo(getActivity()));
                    adminResponse.put("responseMessage", "重启成功");
                    ClassCardMsgConnection.getInstance(getActivity()).send(adminResponse);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("restart", false);
                    Log.d("zgc8", "command:+braceletBoxAdmin");
                    editor.commit();
                }
            }, 5000);

        }

    }


}
