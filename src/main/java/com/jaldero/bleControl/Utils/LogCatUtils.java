/*
 * Process-wide logger that writes to logcat and forwards each message to registered listeners,
 * such as screens showing log text. Listeners are called synchronously on the caller's thread.
 */
package com.jaldero.bleControl.Utils;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 需要显示在屏幕上的log
 */
public class LogCatUtils {

    private static final LogCatUtils instance;

    static{
        // Created eagerly when the class loads, so getInstance needs no locking.
        instance = new LogCatUtils();
    }

    /**
     * Copied on each change, so a screen can add or remove its listener while another thread logs.
     */
    private List<LogCatListener> mListener = new CopyOnWriteArrayList<LogCatListener>();

    public static interface LogCatListener{
        public void onLog(String log);
        public void onLogSyncTime(String log);
    }

    private LogCatUtils(){

    }

    public static LogCatUtils getInstance(){
        return instance;
    }

    public void addLogCatListener(LogCatListener listener){
        mListener.add(listener);
    }

    public void removeLogCatListener(LogCatListener listener){
        mListener.remove(listener);
    }

    public void log(String log){
        Log.e("LogCatUtils",log);
        for(LogCatListener listener : mListener){
            listener.onLog(log);
        }
    }

    /**
     * Same as log but with a caller-chosen logcat tag; listeners receive only the message.
     */
    public void e(String type , String string){
        Log.e(type,string);
        for(LogCatListener listener : mListener){
            listener.onLog(string);
        }
    }

    /**
     * Unlike log, writes nothing to logcat and goes only to onLogSyncTime.
     */
    public void logSyncTime(String log){
        for(LogCatListener listener : mListener){
            listener.onLogSyncTime(log);
        }
    }
}
