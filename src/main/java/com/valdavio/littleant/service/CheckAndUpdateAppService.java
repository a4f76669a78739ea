/*
 * Watchdog service that keeps the main app running and updated. A background thread loops every 10
 * seconds until onDestroy. On each pass it looks up the main app's process id and schedules a
 * relaunch of its MainActivity when the process is gone or its pid has changed. Every 10 minutes
 * it also asks the web service for a newer package, which is downloaded, checked to be signed like
 * the installed main app, and only then installed. When destroyed, the service restarts itself
 * after 5 seconds.
 */
package com.valdavio.littleant.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.valdavio.littleant.CardApp;
import com.valdavio.littleant.model.Apk;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.utils.InstallApkUtils;
import com.valdavio.littleant.utils.Updater;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class CheckAndUpdateAppService extends Service {

    private String TAG = "keeplive" ;

    /**
     * Volatile because the polling thread reads it while onDestroy sets it on the main thread;
     * once true the loop ends after its current sleep.
     */
    private volatile boolean isOnDestroyed = false ;

    private Handler mHandler = new Handler() ;

    /**
     * Last pid seen for the main app; -1 until it is first found, and left unchanged while the app
     * is missing.
     */
    private int preMainAppPid = -1 ;

    /**
     * -1 makes the first update check happen on the first loop pass, after its sleep, since now
     * minus -1 far exceeds the 600000 ms interval.
     */
    private long preCheckUpdateTime = -1 ;

    private int checkUpadteInterval = 10*60*1000 ;

    public CheckAndUpdateAppService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 轮询主应用进程，必要时重启，并定期检测更新
        new Thread(){
            public void run() {
                while (!isOnDestroyed){
                    Log.e(TAG, "invoke "+System.currentTimeMillis()+"----"+this);
                    getAppProcess() ;
                    int pid = getMainAppPid() ;
                    if(pid==-1) {
                        Log.e(TAG, "正在重启主服务.....");
                        startMainApp() ;
                    }
                    else {
                        // A pid different from the previous one means the process was restarted,
                        // so MainActivity is launched again. Because preMainAppPid is not reset
                        // while the app is missing, a crash triggers two launches. For example,
                        // pid 1234 is seen, the app dies and -1 schedules a start. It returns as
                        // 1300, which differs from 1234, so another start is scheduled and 1300 is
                        // stored.
                        if(preMainAppPid!=-1&&pid!=preMainAppPid){
                            Log.e(TAG, "正在重启主服务.....");
                            startMainApp() ;
                        }
                        else {
                            Log.e(TAG, "主服务正在运行.....");
                        }
                        preMainAppPid = pid ;
                    }
                    try {
                        Thread.sleep(10*1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Checked after the sleep, so with the 10-second loop an update check starts
                    // at most about once per interval, measured from the start of the previous
                    // check.
                    if (System.currentTimeMillis()-preCheckUpdateTime>=checkUpadteInterval) {
                        preCheckUpdateTime = System.currentTimeMillis() ;
                        startCheckUpdate ();
                    }
                }
            }
        }.start();
    }

    private void startCheckUpdate() {
        WebService.getInsance(getApplicationContext()).checkForUpdates2(new ObjectRequest<Apk, QXResponse<Apk>>() {
            @Override
            public void onResponse(QXResponse<Apk> response) {
                super.onResponse(response);
                // Downloads only when the offered version is strictly greater than
                // Updater.getVersionCode; a null result does nothing.
                if(response.getResult()!=null){
                    if(response.getResult().getVersion()> Updater.getVersionCode(getApplicationContext())){
                        Log.e(TAG, "有新的更新包....");
                        HttpUtils http = new HttpUtils();
                        File file = new File(CardApp.getSaveFolder(),"classcard_update.apk") ;
                        // Any earlier download at the same path is deleted so the file is written
                        // fresh.
                        if(file.exists()) file.delete() ;
                        http.download(response.getResult().getWebPath(), file.getAbsolutePath(),false,false, new RequestCallBack<File>() {
                            @Override
                            public void onSuccess(ResponseInfo<File> responseInfo) {
                                String apkPath = responseInfo.result.getAbsolutePath();
                                // The package is installed only when isSignedAsMainApp accepts it;
                                // otherwise the downloaded file is deleted.
                                if (!isSignedAsMainApp(apkPath)) {
                                    Log.e(TAG, "更新包签名不匹配....");
                                    responseInfo.result.delete();
                                    return;
                                }
                                InstallApkUtils.installApk(CheckAndUpdateAppService.this.getApplicationContext(),"蚂蚁班牌","littleant.valdavio.com.littleant_classcard",apkPath);
                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {

                            }
                        });
                    }else {
                        Log.e(TAG, "没有检测到新的安装包....");
                    }
                }

            }
        },"16");
    }

    /**
     * Accepts an archive only if it parses, names the main app's package and carries the same set
     * of signatures as the installed main app; comparing HashSets ignores order. Missing
     * signatures or any exception, such as the main app not being installed, give false.
     */
    private boolean isSignedAsMainApp(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !"littleant.valdavio.com.littleant_classcard".equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo("littleant.valdavio.com.littleant_classcard", PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Schedules the main app's MainActivity to start 3 seconds from now through an RTC_WAKEUP
     * alarm, which also fires while the device sleeps.
     */
    private void startMainApp() {
        Intent it = new Intent();
        it.setClassName("littleant.valdavio.com.littleant_classcard","com.valdavio.littleant.activity.MainActivity") ;
        PendingIntent pi = PendingIntent.getActivity(this, 0, it, 0);
        AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        //启动主应用
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pi);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isOnDestroyed = true ;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent it = new Intent() ;
                it.setClass(getApplicationContext(),CheckAndUpdateAppService.class) ;
                startService(it);
            }
        },5000);
    }

    /**
     * An exact name match picks the main process only, so processes whose names carry a suffix
     * such as ":checkupdate" are skipped. Returns -1 when none is found or the list is null.
     */
    private int getMainAppPid(){
        ActivityManager manager = (ActivityManager) this
                .getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = manager
                .getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo process : list) {
                if (process.processName.equals("littleant.valdavio.com.littleant_classcard")) {
                    return process.pid;
                }
            }
        }
        return -1 ;
    }

    /**
     * Only logs each running process visible to this app; nothing is returned or changed.
     */
    private void getAppProcess() {
        try {
            ActivityManager manager = (ActivityManager) this
                    .getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = manager
                    .getRunningAppProcesses();
            if (list != null) {
                for (ActivityManager.RunningAppProcessInfo process : list) {
                    Log.e(TAG, "process=" + process.processName
                            + " pid=" + process.pid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
