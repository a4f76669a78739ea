/*
 * Second watchdog that keeps the update service alive. A background thread checks every 10 seconds
 * whether a process named after the main app plus ":checkupdate" is running. If not, it starts
 * CheckAndUpdateAppService. Like that service, it restarts itself 5 seconds after being destroyed.
 */
package com.valdavio.littleant.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.List;

public class KeepUpdateAliveService extends Service {

    private String TAG = "keeplive" ;

    /**
     * Volatile so the polling thread sees the flag set in onDestroy; the loop exits after its
     * current sleep.
     */
    private volatile boolean isDestroy = false ;

    private Handler mHandler = new Handler() ;

    public KeepUpdateAliveService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new Thread(){
            public void run() {
                while (!isDestroy){
                    boolean isCheckUpadteServiceAlive = isCheckUpdateServiceAlive() ;
                    if(!isCheckUpadteServiceAlive) {
                        Log.e(TAG, "正在重启检测更新服务.....");
                        startCheckAndUpdateService() ;
                    }
                    else {
                        Log.e(TAG, "检测更新服务正在运行.....");
                    }
                    try {
                        Thread.sleep(10*1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();

    }

    /**
     * Starting a service that is already running creates no second instance; it only delivers
     * another start command.
     */
    private void startCheckAndUpdateService() {
        Intent it = new Intent() ;
        it.setClass(getApplicationContext(),CheckAndUpdateAppService.class) ;
        startService(it);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isDestroy = true ;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent it = new Intent() ;
                it.setClass(getApplicationContext(),KeepUpdateAliveService.class) ;
                startService(it);
            }
        },5000);
    }

    /**
     * A process with that exact name is taken as the update service running. A null process list
     * counts as not alive, which leads to a start request.
     */
    private boolean isCheckUpdateServiceAlive(){
        ActivityManager manager = (ActivityManager) this
                .getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = manager
                .getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo process : list) {
                if (process.processName.equals("littleant.valdavio.com.littleant_classcard:checkupdate")) {
                    return true;
                }
            }
        }
        return false ;
    }

}
