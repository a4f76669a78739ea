/*
 * Runs the class-card board's single full-screen activity. On creation it starts the keep-alive
 * and BLE services, registers a listener on the shared message connection, and asks the web
 * service whether this device's Wi-Fi MAC is bound to a classroom, repeating the check every 10 s
 * until a response arrives. It then shows either the class card or the binding screen. Two
 * separate update paths write the same APK file: a 30-minute poll for a newer version, and remote
 * "update" admin commands that download from a given URL and report progress back over the
 * connection. The back key first goes through the nested fragment chain, then pops the back stack
 * or asks for a second press to exit.
 */
package com.valdavio.littleant.activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.valdavio.littleant.CardApp;
import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.client.ClassCardMsgConnection;
import com.valdavio.littleant.fragment.ClassAdministrators;
import com.valdavio.littleant.fragment.ClassBindingFragment;
import com.valdavio.littleant.fragment.ClassCardFragment;
import com.valdavio.littleant.listener.OnWSListener;
import com.valdavio.littleant.model.Apk;
import com.valdavio.littleant.model.ClassRoom;
import com.valdavio.littleant.protocol.ClassCardProtocol;
import com.valdavio.littleant.protocol.JsonProtocol;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.KeepUpdateAliveService;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.InstallApkUtils;
import com.valdavio.littleant.utils.PassWordDialog;
import com.valdavio.littleant.utils.Updater;
import com.cysafen.bleControl.Ble.BluetoothLeService;
import com.jaldero.bleControl.ExBleManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import littleant.valdavio.com.littleant_classcard.R;

public class MainActivity extends BaseActivity {

    /**
     * Time in ms of the last back press that showed the exit toast. finishRunnable compares
     * against it for the 2-second double-press window. It starts at 0, so the first press always
     * shows the toast.
     */
    private long lastTime;
    private Handler mHandler = new Handler();
    /**
     * Used as both initial delay and period: 30 * 60 * 1000 = 1,800,000 ms, so the first update
     * check happens 30 minutes after onCreate.
     */
    private static final int dowaLoadApkTimer = 30 * 60 * 1000;//30分钟
    private Timer mDownLoadApkTimer;
    /**
     * Gate for the polling path only. It is cleared when a polled download starts and set again on
     * success or failure, so timer ticks during a download skip the server check.
     */
    private boolean isCanDownLoadApk = true;
    private MessageConnectListener messageConnectListener;
    /**
     * Repeats the bind check every 10 s. The first bind response of any kind cancels and nulls it,
     * and onDestroy cancels it too.
     */
    private Timer timer;
    /**
     * Gate for command-triggered downloads, where true means idle. startCommandDownloadApk clears
     * it and both download callbacks set it back, so update commands that arrive mid-download are
     * ignored.
     */
    private boolean isCommandDownApkLoaded = true;



    /**
     * Wrapped in a catch so a failure to start the service is only logged and onCreate carries on.
     */
    private void startKeepUpadteAliveService() {
        try {
            Intent keepUpdateAliveIntent = new Intent();
            keepUpdateAliveIntent.setClass(this, KeepUpdateAliveService.class);
            startService(keepUpdateAliveIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.class_card_activity_layout);
        startKeepUpadteAliveService();
        messageConnectListener = new MessageConnectListener();
        // Registered on the singleton connection before anything else, so ping, update and restart
        // commands are handled from startup. onDestroy removes the same instance.
        ClassCardMsgConnection.getInstance(MainActivity.this).addWSListener(messageConnectListener);
        startDownloadApkTimer();

        Intent intent = new Intent(MainActivity.this, BluetoothLeService.class);
        // The BLE service is started, followed by a one-second sleep, only when no instance exists
        // yet. ExBleManager.init runs afterwards in both cases.
        if (BluetoothLeService.getInstance() == null) {
            startService(intent);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ExBleManager.getInstance().init(getApplicationContext());
        // The admin entry view opens the password dialog. Only a match against the admin_password
        // string resource opens the administrators fragment.
        View guanliyuan = findViewById(R.id.guanliyuan);
        guanliyuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showPassWordDialog();

            }
        });
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Runs the bind check once right away. startCheckTimer below then repeats it every 10 s
        // until a response cancels the timer.
        checkRepeatBindBox();

        //判断当前app是否是launcher
        if (getIsLuacher()) {
            InstallApkUtils.setHideOrShowSystemUi(MainActivity.this, 1);
        } else {
            InstallApkUtils.setHideOrShowSystemUi(MainActivity.this, 2);
        }
        startCheckTimer();
    }

    /**
     * Shows an editable text dialog. Only the text-carrying left handler acts, and the plain right
     * handler just dismisses the dialog.
     */
    @SuppressLint("ValidFragment")
    private void showPassWordDialog() {
        PassWordDialog exDialogUtils = new PassWordDialog(this);
        exDialogUtils.setEditDialogAndShow(true, InputType.TYPE_CLASS_TEXT);
        exDialogUtils.setMessage("请输入管理员密码");
        exDialogUtils.setOnDiaLogClickListener(new PassWordDialog.OnDiaLogClickListener() {
            @Override
            public void onLeftButtonClick(AlertDialog alertDialog) {

            }

            @Override
            public void onLeftButtonClick(AlertDialog alertDialog, String txtContain) {
                // Exact, case-sensitive comparison with the resource string. On a match,
                // isOpenAdmin makes onBackPressed pop the back stack directly, and the fragment's
                // finish listener clears it again. On a mismatch the dialog stays open and a toast
                // is shown.
                if (txtContain.equals(getString(R.string.admin_password))) {
                    isOpenAdmin = true;
                    ClassAdministrators administrators = new ClassAdministrators("");
                    administrators.setOnFinishListener(new BaseFragment.OnFinishListener() {

                        @Override
                        public void onFinish() {
                            isOpenAdmin = false;
                        }
                    });
                    startFragment(administrators);
                    alertDialog.dismiss();
                } else {
                    Toast.makeText(MainActivity.this, "密码输入错误", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRightButtonClick(AlertDialog alertDialog, String txtContain) {

            }

            @Override
            public void onRightButtonClick(AlertDialog alertDialog) {
                alertDialog.dismiss();
            }
        });
    }


    /**
     * True only when ClassCardFragment reports this app's own package as the launcher.
     * onBackPressed repeats the same comparison to decide whether back at the root may exit.
     */
    private boolean getIsLuacher() {
        if ("littleant.valdavio.com.littleant_classcard".equals(ClassCardFragment.getLauncherPackageName(MainActivity.this))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Removing the listener stops the singleton connection from calling into a destroyed activity.
     * Cancelling both timers stops further bind checks and update polls.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ClassCardMsgConnection.getInstance(MainActivity.this).removeWSListener(messageConnectListener);
        if (mDownLoadApkTimer != null) {
            mDownLoadApkTimer.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Any previous timer is cancelled first, so repeated calls never leave two repeating checks.
     * TimerTask.run executes on the Timer's own background thread, first after 10 s and then every
     * 10 s.
     */
    private void startCheckTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkRepeatBindBox();
                }
            }, 10 * 1000, 10 * 1000);//10秒重复执行一次
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected int getStatusBarColor() {
        return Color.parseColor("#4a9ce4");
    }

    /**
     * Set while the administrators fragment is open. It is cleared by that fragment's finish
     * callback and also by every bind-check response.
     */
    private boolean isOpenAdmin = false;

    /**
     * Receives every message from ClassCardMsgConnection. Only command braceletBoxAdmin with an
     * adminCommand field is acted on; everything else is logged and dropped.
     */
    private class MessageConnectListener implements OnWSListener {
        @Override
        public void onWarn(String warn) {

        }

        @Override
        public void onError(String error) {
            // An error drops the connection, and the board connects a new one 5 s later: listen on that one.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ClassCardMsgConnection.getInstance(MainActivity.this).addWSListener(messageConnectListener);
                }
            }, 5000);
        }

        @Override
        public void onClose() {

        }

        @Override
        public void onConnect(boolean isReconnect) {

        }

        @Override
        public void onMessage(final JsonProtocol protocol) {
            onMessageBracelet(protocol);
        }

        /**
         * Any exception from reading fields or sending a reply is caught and logged here, so a
         * malformed message never propagates back into the connection.
         */
        private void onMessageBracelet(JsonProtocol protocol) {
            Log.d("zgc8", "---command+" + protocol.getCommand());
            try {
                if (protocol.getCommand().equals("braceletBoxAdmin")) {
                    if (protocol.has("adminCommand")) {
                        if (protocol.get("adminCommand").equals("ping")) {
                            // The ping reply echoes the adminCommand and adds this device's Wi-Fi
                            // MAC, so the server can tell which box answered.
                            ClassCardProtocol adminResponse = new ClassCardProtocol("braceletBoxAdmin");
                            adminResponse.put("adminCommand", protocol.get("adminCommand"));
                            adminResponse.put("macAddress", CardApp.getLocalMacAddressFromWifiInfo(MainActivity.this));
                            adminResponse.put("responseMessage", "ping成功");
                            ClassCardMsgConnection.getInstance(MainActivity.this).send(adminResponse);
                        } else if (protocol.get("adminCommand").equals("update")) {
                            //下载更新包，安装到手环盒子，此不能一直下载
                            Log.d("zgc8", "---update+" + protocol.get("adminCommand"));
                            // The cast assumes updateUrl is a string. A missing or non-string
                            // value throws and ends in the catch below.
                            final String url = (String) protocol.get("updateUrl");
                            startCommandDownloadApk(url, protocol);
                        } else if (protocol.get("adminCommand").equals("restart")) {
                            //保存启动页面标志，重启盒子
                            SharedPreferences sharedPreferences = getSharedPreferences("adminCommand", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("restart", true);
                            editor.commit();

                            Intent intent = new Intent(MainActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            PendingIntent restartIntent = PendingIntent.getActivity(MainActivity.this, 0, intent, 0);

                            AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            // The process is killed right after this call, so this RTC alarm one
                            // second ahead is what brings MainActivity back.
                            mAlarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用

                            //kill current process, the alarm restarts the app.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * In admin mode one back-stack entry is popped directly. Otherwise the chain is collected
     * outermost-first and reversed. Example: collected [A, B, C] with A outermost becomes [C, B,
     * A]. The intercept loop, walking from the end, asks A, then B, then C, and only the first
     * fragment that intercepts gets back(). If none intercepts, the second loop asks C, then B,
     * then A, and the first back() returning true consumes the press.
     */
    @Override
    public void onBackPressed() {
        if (isOpenAdmin) {
            FragmentManager manager = getSupportFragmentManager();
            checkOnsaved(manager);
            manager.popBackStack();
        } else {
            List<BaseFragment> con = new ArrayList<>();
            getCurrrentFragment((BaseFragment) getSupportFragmentManager().findFragmentById(android.R.id.content), con);
            Collections.reverse(con);
            boolean back = true;
            boolean intercepte = false;
            Log.d("zgc6", "con" + con);
            if (con.size() > 0) {
                for (int i = con.size() - 1; i >= 0; i--) {
                    BaseFragment f = con.get(i);
                    if (f.intercepteBack()) {
                        intercepte = true;
                        if (f.back()) {
                            back = false;
                        }
                        break;
                    }
                }
            }
            if (!intercepte) {
                for (BaseFragment f : con) {
                    if (f.back()) {
                        back = false;
                        break;
                    }
                }
            }
            // Unconsumed back at the root (count at most 1) goes to the double-press exit, but
            // only when this app is not the launcher; as launcher, back at the root does nothing.
            // Deeper stacks pop one entry.
            if (back) {
                int count = getSupportFragmentManager().getBackStackEntryCount();
                if (count <= 1) {
                    if (!"littleant.valdavio.com.littleant_classcard".equals(ClassCardFragment.getLauncherPackageName(this))) {
                        postFinish();
                        Log.d("zgc6", "count" + count);
                    }
                } else {
                    FragmentManager manager = getSupportFragmentManager();
                    checkOnsaved(manager);
                    manager.popBackStack();
                }
            }
        }
    }

    /**
     * Clears the FragmentManager's private mStateSaved flag by reflection before popBackStack,
     * which would otherwise throw IllegalStateException after state has been saved. If the manager
     * class does not declare the field, the exception is logged and the pop still runs with the
     * real flag.
     */
    @Override
    protected void checkOnsaved(FragmentManager manager) {
        try {
            Field mStateSaved = manager.getClass().getDeclaredField("mStateSaved");
            mStateSaved.setAccessible(true);
            mStateSaved.set(manager, false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two presses within 2000 ms finish the activity. Example: a press at t=10,000 sets lastTime;
     * a press at 11,500 gives 1,500 < 2000 and finishes; a press at 12,500 instead shows the toast
     * again and resets lastTime.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() - lastTime < 2000) {
                finish();
            } else {
                lastTime = System.currentTimeMillis();
                Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * mHandler was created on the main thread with the activity, so the runnable runs on the main
     * looper after the current event.
     */
    @Override
    protected void postFinish() {
        mHandler.post(finishRunnable);
    }

    /**
     * Depth-first: appends top and then recurses through findContentFragment. The list ends up
     * ordered outermost to innermost, and a null top or a null child ends the walk.
     */
    protected void getCurrrentFragment(BaseFragment top, List<BaseFragment> con) {
        if (top != null) {
            con.add(top);
            BaseFragment fr = top.findContentFragment();
            if (fr != null) {
                getCurrrentFragment(fr, con);
            }
        }
    }


    /**
     * Sends this device's Wi-Fi MAC and "0". Any response, even one with a null result, stops the
     * repeating timer, while an error response leaves it running, so the check is retried 10 s
     * later.
     */
    private void checkRepeatBindBox() {
        WebService.getInsance(MainActivity.this.getApplicationContext()).checkRepeatBindBox(new ObjectRequest<ClassRoom, QXResponse<ClassRoom>>() {
            @Override
            public void onRequestStart() {
                super.onRequestStart();
            }

            @Override
            public void onResponse(QXResponse<ClassRoom> response) {
                super.onResponse(response);

                //停止定时任务
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                isOpenAdmin = false;
                // A non-null result opens ClassCardFragment for the first box whose MAC equals
                // this device's. The second argument is true only for type 3 and false for type 1
                // or any other type. With an empty list or no matching box, nothing is shown.
                if (response.getResult() != null) {
                    ClassRoom classRoom = response.getResult();

                    if (classRoom == null || classRoom.getBoxList() == null || classRoom.getBoxList().size() == 0) {
                    } else {
                        for (int i = 0; i < classRoom.getBoxList().size(); i++) {
                            if (classRoom.getBoxList().get(i).getMacAddress().equals(CardApp.getLocalMacAddressFromWifiInfo(getApplicationContext()))) {
                                if (classRoom.getBoxList().get(i).getType() == 1) {
                                    startFragment(new ClassCardFragment(classRoom, false));
                                } else if (classRoom.getBoxList().get(i).getType() == 3) {
                                    startFragment(new ClassCardFragment(classRoom, true));
                                }else {
                                    startFragment(new ClassCardFragment(classRoom, false));
                                }
                                break;

                            }
                        }
                    }

                } else {
                    //绑定手环盒子
                    startFragment(new ClassBindingFragment());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
            }
        }, CardApp.getLocalMacAddressFromWifiInfo(getApplicationContext()), "0");

    }

    /**
     * Cancels any earlier timer first, like startCheckTimer. Each tick skips the server call while
     * a polled download is running.
     */
    private void startDownloadApkTimer() {
        try {
            if (mDownLoadApkTimer != null) {
                mDownLoadApkTimer.cancel();
                mDownLoadApkTimer = null;
            }
            mDownLoadApkTimer = new Timer();
            mDownLoadApkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isCanDownLoadApk) {
                    WebService.getInsance(MainActivity.this).checkForUpdates2(new ObjectRequest<Apk, QXResponse<Apk>>() {
                        @Override
                        public void onRequestStart() {
                            super.onRequestStart();
                        }

                        @Override
                        public void onResponse(QXResponse<Apk> response) {
                            super.onResponse(response);
                            if (response.getResult() != null) {
                                // A download starts only when the server version is strictly
                                // greater than the installed versionCode. An equal or lower
                                // version leaves the gate open and does nothing.
                                if (response.getResult().getVersion() > Updater.getVersionCode(MainActivity.this)) {
                                    isCanDownLoadApk = false;
                                    HttpUtils http = new HttpUtils();
                                    // Both download paths use classcard.apk in the save folder.
                                    // Any old copy is deleted first so the download starts from an
                                    // empty file.
                                    File file = new File(CardApp.getSaveFolder(), "classcard.apk");
                                    if (file.exists()) {
                                        file.delete();
                                    }

                                    // The two false arguments turn off resume and auto-rename, so
                                    // the file lands at exactly the path that is later handed to
                                    // the installer.
                                    http.download(response.getResult().getWebPath(), file.getAbsolutePath(), false, false, new RequestCallBack<File>() {

                                        @Override
                                        public void onSuccess(ResponseInfo<File> responseInfo) {

                                            Log.d("xgw2", "下载成功");
                                            if (MainActivity.this != null) {
                                                // Re-opens the polling gate before the installer is
                                                // launched, so the next tick can check again.
                                                isCanDownLoadApk = true;
                                                InstallApkUtils.installApk(MainActivity.this, "蚂蚁班牌", responseInfo.result.getAbsolutePath());
                                            }

                                        }

                                        @Override
                                        public void onFailure(HttpException e, String s) {
                                            // A failed download only re-opens the gate; the next
                                            // 30-minute tick tries again.
                                            isCanDownLoadApk = true;
                                        }
                                    });
                                }
                            }
                        }
                    }, "16");
                    }
                }
            }, dowaLoadApkTimer, dowaLoadApkTimer);//30分钟重复执行一次
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Every outcome is reported as a braceletBoxAdmin message carrying the original adminCommand
     * and this device's MAC. A call made while a command download is running returns without doing
     * anything.
     */
    public void startCommandDownloadApk(final String url, final JsonProtocol protocol) {
        if (isCommandDownApkLoaded) {
            isCommandDownApkLoaded = false;
            HttpUtils http = new HttpUtils();
            File file = new File(CardApp.getSaveFolder(), "classcard.apk");
            if (file.exists()) {
                file.delete();
            }
            Log.d("zgc8", "开始下载");
            http.download(url, file.getAbsolutePath(), false, false, new RequestCallBack<File>() {

                private long preSendTime = -1;

                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {

                    Log.d("zgc8", "下载成功");
                    if (MainActivity.this != null) {
                        isCommandDownApkLoaded = true;

                        try {
                            //判断时候下载成功
                            if (new File(responseInfo.result.getAbsolutePath()).length() <= 6 * 1024 * 1024) {
                                ClassCardProtocol adminResponse = new ClassCardProtocol("braceletBoxAdmin");
                                adminResponse.put("adminCommand", protocol.get("adminCommand"));
                                adminResponse.put("macAddress", CardApp.getLocalMacAddressFromWifiInfo(MainActivity.this));
                                adminResponse.put("responseMessage", "下载失败");
                                ClassCardMsgConnection.getInstance(MainActivity.this).send(adminResponse);

                            } else {
                                InstallApkUtils.installApk(MainActivity.this, "蚂蚁班牌", responseInfo.result.getAbsolutePath());
                                ClassCardProtocol adminResponse = new ClassCardProtocol("braceletBoxAdmin");
                                adminResponse.put("adminCommand", protocol.get("adminCommand"));
                                adminResponse.put("macAddress", CardApp.getLocalMacAddressFromWifiInfo(MainActivity.this));
                                adminResponse.put("responseMessage", "100%");
                                ClassCardMsgConnection.getInstance(MainActivity.this).send(adminResponse);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // A network failure resets the gate and sends the same failure reply as an
                    // undersized file.
                    isCommandDownApkLoaded = true;
                    ClassCardProtocol adminResponse = new ClassCardProtocol("braceletBoxAdmin");
                    adminResponse.put("adminCommand", protocol.get("adminCommand"));
                    adminResponse.put("macAddress", CardApp.getLocalMacAddressFromWifiInfo(MainActivity.this));
                    adminResponse.put("responseMessage", "下载失败");
                    ClassCardMsgConnection.getInstance(MainActivity.this).send(adminResponse);
                }

                // Sends at most one progress report every 2 s; preSendTime starts at -1, so the
                // first callback always sends. The percentage uses long integer division: current
                // 3,000,000 of total 8,000,000 gives 300,000,000 / 8,000,000 = 37%.
                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    super.onLoading(total, current, isUploading);
                    if (System.currentTimeMillis() - preSendTime >= 2000) {
                        preSendTime = System.currentTimeMillis();

                        ClassCardProtocol adminResponse = new ClassCardProtocol("braceletBoxAdmin");
                        adminResponse.put("adminCommand", protocol.get("adminCommand"));
                        adminResponse.put("macAddress", CardApp.getLocalMacAddressFromWifiInfo(MainActivity.this));
                        adminResponse.put("responseMessage", (current * 100) / total + "%");

                        Log.d("zgc8", "下载进度：" + ((current * 100) / total) + "%");
                        ClassCardMsgConnection.getInstance(MainActivity.this).send(adminResponse);
                    }
                }
            });
        }
    }
}
