/*
 * Handles self-update of the app: it reads the installed versionCode, offers and downloads a new
 * APK with xUtils HttpUtils while a non-cancelable dialog shows the progress percentage, then
 * hands the file to the system installer through an ACTION_VIEW intent. A separate path installs
 * silently by running pm install through su and judges the outcome from the error output. Each
 * download callback object shares the dialog created in its onStart, so onLoading, onSuccess and
 * onFailure depend on onStart having run first. reboot relaunches the app through CardApp and then
 * kills the current process.
 */
package com.valdavio.littleant.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.valdavio.littleant.CardApp;
import com.valdavio.littleant.model.Apk;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.UUID;

import littleant.valdavio.com.littleant_classcard.R;

public class Updater {

	private static void reboot(Context context) {
		// runApp must be called before killProcess, because nothing in this process runs after
		// killProcess.
		CardApp.getInstance(context).runApp(context.getPackageName(), true);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static int getVersionCode(Context context) {
		// Stays 0 if the package lookup fails, so a version comparison treats the app as older
		// than any release.
		int VersionCode = 0;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			VersionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return VersionCode;
	}

	/**
	 * 更新Dialog
	 * 
	 * @param context
	 * @param apk
	 */
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	private static void showDownloadNewVersionHostApkDialog(
			final Context context, final Apk apk) {
		// A null context shows nothing; the dialog has only an update button and cannot be
		// cancelled or closed by touching outside, so the only way out is to start the download.
		if (context != null) {
			android.app.AlertDialog.Builder builder = new AlertDialog.Builder(
					context);
			final android.app.AlertDialog dialog = builder.create();
			dialog.setTitle("客户端更新");
			dialog.setMessage(apk.getDescription());
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					context.getString(R.string.update),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
							if (context != null) {
								// Dismissed before the download starts, so the progress dialog
								// from downloadNewApk takes its place.
								dialog.dismiss();
								Log.d("xgw2", "apk ::: path :"
										+ apk.getWebPath());
								downloadNewApk(context, apk.getWebPath());
							}
						}
					});

			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();

		}
	}

	@SuppressLint({ "NewApi", "SdCardPath" })
	public static void downloadNewApk(final Context context, String url) {
		HttpUtils http = new HttpUtils();
		// Every download reuses the name teacher.apk, so any leftover from an earlier run is
		// deleted first; the two false arguments turn off xUtils resume and auto-rename, so the
		// file is written exactly at this path.
		File file = new File(CardApp.getSaveFolder(), "teacher.apk");
		if (file.exists()) {
			file.delete();
		}
		http.download(url, file.getAbsolutePath(), false, false,
				new RequestCallBack<File>() {
					AlertDialog dialog;

					@Override
					public void onStart() {
						if (context != null) {
							dialog = new AlertDialog.Builder(context).create();
							dialog.setTitle("正在更新");
							dialog.setMessage("正在更新...");
							dialog.setCancelable(false);
							dialog.setCanceledOnTouchOutside(false);
							dialog.show();
						}
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						if (context != null) {
							if (dialog.isShowing()) {
								// Multiplying before dividing keeps long precision: with current
								// 512000 and total 2048000, 51200000 / 2048000 gives 25%.
								dialog.setMessage("已更新" + current * 100
										/ total + "%");
							}
							Log.d("xgw2", "已更新" + current * 100 / total + "%");
						}
					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						if (context != null) {
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
							// responseInfo.result is the downloaded file, and its absolute path
							// goes to the system installer.
							installApk(context, responseInfo.result
									.getAbsolutePath());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (context != null) {
							if (dialog.isShowing()) {
								// The dialog stays on screen with an error message and can now be
								// closed by touching outside; setCancelable(false) still blocks
								// the back key.
								dialog.setMessage("不知道为什么，下载失败了!");
								dialog.setCanceledOnTouchOutside(true);
							}
						}
					}

				});
	}

	/**
	 * 下载APK
	 * 
	 * @param context
	 *            上下文
	 * @param url
	 *            url
	 */
	@SuppressLint({ "NewApi", "SdCardPath" })
	public static void downloadApk(final Context context, String url) {
		HttpUtils http = new HttpUtils();
		// A random UUID gives each download its own file, so earlier downloads are never
		// overwritten; the exists check matters only on a name collision.
		File file = new File(CardApp.getSaveFolder(), UUID.randomUUID()
				.toString() + ".apk");
		if (file.exists()) {
			file.delete();
		}
		http.download(url, file.getAbsolutePath(), false, false,
				new RequestCallBack<File>() {
					AlertDialog dialog;

					@Override
					public void onStart() {
						// These callbacks do not check context for null, so callers must pass a
						// non-null Activity context for the dialog to be created.
						dialog = new AlertDialog.Builder(context).create();
						dialog.setTitle("正在下载");
						dialog.setMessage("正在下载...");
						dialog.setCancelable(false);
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						if (dialog.isShowing()) {
							dialog.setMessage("已下载" + current * 100 / total + "%");
						}
						Log.d("xgw2", "已更新" + current * 100 / total + "%");
					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						installApk(context, responseInfo.result.getAbsolutePath());
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (dialog.isShowing()) {
							dialog.setMessage("不知道为什么，下载失败了!");
							dialog.setCanceledOnTouchOutside(true);
						}
					}

				});
	}

	/**
	 * 自动安装APK。
	 * 
	 * @param context
	 *            上下文
	 * @param path
	 *            路径
	 */
	public static void installApk(Context context, String path) {
		if (context != null) {
			// ACTION_VIEW with the APK MIME type opens the system package installer, and NEW_TASK
			// allows starting it from a non-Activity context.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + path),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}

	/**
	 * 执行安装apk文件
	 * 
	 * @param apkPath
	 *            apk文件路径
	 * @return Installation result.
	 */
	public static boolean install(String apkPath) {
		boolean result = false;
		Process process = null;
		DataOutputStream outputStream = null;
		BufferedReader errorStream = null;
		try {
			// Starts a root shell that reads commands from its standard input.
			process = Runtime.getRuntime().exec("su");
			outputStream = new DataOutputStream(process.getOutputStream());
			// 路径放在单引号中，防止被shell解释
			String command = "pm install -r '"
					+ String.valueOf(apkPath).replace("'", "'\\''") + "'\n";
			outputStream.write(command.getBytes(Charset
					.forName("utf-8")));
			outputStream.flush();
			// exit ends the shell after pm finishes; without it, waitFor would not return.
			outputStream.writeBytes("exit\n");
			outputStream.flush();
			process.waitFor();
			errorStream = new BufferedReader(new InputStreamReader(
					process.getErrorStream()));
			// The lines from the error stream are concatenated with no separators.
			String msg = "";
			String line;
			// 读取命令的执行结果
			while ((line = errorStream.readLine()) != null) {
				msg += line;
			}
			Log.d("TAG", "install msg is " + msg);
			// 如果执行结果中包含Failure字样就认为是安装失败，否则就认为安装成功
			if (!msg.contains("Failure")) {
				result = true;
			}
		} catch (Exception e) {
			Log.e("TAG", e.getMessage(), e);
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (errorStream != null) {
					errorStream.close();
				}
			} catch (IOException e) {
				Log.e("TAG", e.getMessage(), e);
			}
			// Destroyed in finally so the su process is ended even when an exception occurred.
			if (process != null) {
				process.destroy();
			}
		}
		return result;
	}

	/**
	 * 自动更新监听器。
	 */
	public interface UpdaterListner {
		/**
		 * 开始。
		 */
		public void onStart();

		/**
		 * 检查结果。
		 * 
		 * @param isNeedUpdate
		 *            是否需要更新。
		 */
		public void onResult(boolean isNeedUpdate);

		/**
		 * 错误listener
		 * 
		 * @param errorMsg
		 *            错误信息
		 */
		public void onErrorResult(String errorMsg);
	}

}
