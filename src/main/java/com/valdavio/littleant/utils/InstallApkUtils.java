/*
 * Sends requests to another component on the device by starting activities with custom intent
 * actions: one to install an APK, one to schedule power-off and power-on times, and one to hide,
 * show or reset the system UI. Each method builds a fresh Intent, fills extras under fixed key
 * names that the receiving activity must read, and calls startActivity. Any exception, such as no
 * activity matching the action, is swallowed, so callers get no feedback on failure.
 */
package com.valdavio.littleant.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallApkUtils {
	/**
	 * Reports the caller's own package as appPackageName and sets no FLAG_ACTIVITY_NEW_TASK, so
	 * started from a non-Activity context the launch throws and the exception is silently caught.
	 */
	public static void installApk(Context context, String apkName,
			String installApkFilePath) {
		Intent intent = new Intent();
		intent.setAction("com.valdavio.apkinstall");
		intent.putExtra("apkPath", installApkFilePath);
		intent.putExtra("appName", apkName);
		intent.putExtra("appPackageName", context.getPackageName());
		Log.d("xgw2", "packageName:" + context.getPackageName());
		try {
			context.startActivity(intent);
		} catch (Exception e) {
		}

	}

	public static void installApk(Context context, String apkName,
			String packageName, String installApkFilePath) {
		Intent intent = new Intent();
		// NEW_TASK lets this overload be called from a Service or application context, unlike the
		// three-argument version.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("com.valdavio.apkinstall");
		intent.putExtra("apkPath", installApkFilePath);
		intent.putExtra("appName", apkName);
		intent.putExtra("appPackageName", packageName);
		Log.d("xgw2", "packageName:" + packageName);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * 机器定时启动
	 */
	public static void timeswitchMachine(Context context, String offYear,
			String offmonth, String offDay, String offHour, String offminute,
			String openYear, String openmonth, String openDay, String openHour,
			String openminute) {
		// All ten time parts are passed as unparsed strings, so any range or format checking is
		// left to the receiver.
		Intent intent = new Intent();
		intent.setAction("com.valdavio.timeswitchmachine");
		intent.putExtra("offYear", offYear);
		intent.putExtra("offmonth", offmonth);
		intent.putExtra("offDay", offDay);
		intent.putExtra("offHour", offHour);
		intent.putExtra("offminute", offminute);
		intent.putExtra("openYear", openYear);
		intent.putExtra("openmonth", openmonth);
		intent.putExtra("openDay", openDay);
		intent.putExtra("openHour", openHour);
		intent.putExtra("openminute", openminute);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * 设置隐藏状态栏或者显示状态栏
	 */
	public static void setHideOrShowSystemUi(Context context, int ishide) {
		Intent intent = new Intent();
		intent.setAction("com.valdavio.hideorshowsystemui");
		// ishide travels as an int extra; which values mean hide or show is decided by the
		// receiving activity.
		intent.putExtra("ishide", ishide);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}
	/**
	 * 恢复到之前的状态
	 */
	public static void resetUI(Context context){
		Intent intent = new Intent();
		intent.setAction("com.valdavio.hideorshowsystemui");
		// Same action as setHideOrShowSystemUi; the receiver tells the two requests apart by this
		// isReset boolean extra instead of ishide.
		intent.putExtra("isReset",true);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}
}
