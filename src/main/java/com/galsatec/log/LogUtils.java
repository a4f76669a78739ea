package com.galsatec.log;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The Android log and, from the set level on, a line appended to the day's file in the log folder.
 */
public class LogUtils {

    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARN, ERROR
    }

    private static String logDir;

    private static LogLevel logLevel;

    public static void setLogDir(String dir) {
        logDir = dir;
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        if (logDir != null && logLevel != null && LogLevel.DEBUG.compareTo(logLevel) >= 0) {
            Date now = new Date();
            String path = logDir + File.separator + new SimpleDateFormat("yyyy-MM-dd").format(now) + ".log";
            if (FileUtils.createFile(path) != null) {
                FileUtils.writeToFile(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now)
                        + " D/" + tag + ": " + msg + "\n", path);
            }
        }
    }
}
