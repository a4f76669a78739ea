/*
 * Base activity that tracks lifecycle flags, posts work on a handler, opens fragments in one call,
 * finishes on a double back press, animates window alpha and fans permission results out to
 * listeners. onResume clears pause and isStop, onPause sets pause, onStop sets isStop and
 * onDestroy sets dead; isDead combines these with platform state, and startFragment checks it
 * before committing. Static helpers read manifest meta-data and search declared fields by
 * reflection.
 */
package com.valdavio.littleant.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.valdavio.littleant.CardApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import littleant.valdavio.com.littleant_classcard.R;

/**
 * application Activity基类，所有Activity都应继承自此类
 <br/><br/>
 * <strong>注：所有的Activity不应再自己建立Handler，请使用{@link #post(Runnable)}等方法，直接使用发生内存泄露问题</strong>
 */
public abstract class BaseActivity extends AbstractActivity {

	// 开启fragment时的样式为全屏
	public static final String TYPE_WINDOW = "WINDOW";
	// 开启fragment时的样式为框内局部（需提供一个id为content的框，设置宽高）
	public static final String TYPE_CONTENT = "CONTENT";


	/**
	 * True from onStop until the next onResume.
	 */
	private boolean isStop;

	private boolean dead = false;
	/**
	 * Starts at 0, so the first postFinish always shows the toast rather than finishing.
	 */
	private long lastTime; // 上一次按下返回时间
	private AlertDialog loadingDialog;
	// 标记activity是否在pause状态下
	public boolean pause = false;

	private Handler mHandler = new Handler();

	/**
	 * Clears the manager's private mStateSaved flag by reflection. getDeclaredField only looks at
	 * the runtime class, so if that class does not declare the field the exception is printed and
	 * nothing changes.
	 */
	protected void checkOnsaved(FragmentManager fragmentMgr) {
		try {
			Field f = null;
			f = fragmentMgr.getClass().getDeclaredField("mStateSaved");
			f.setAccessible(true);
			f.set(fragmentMgr, false);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	protected void postFinish() {
		mHandler.post(finishRunnable);
	}

	private Runnable finishRunnable = new Runnable() {

		@Override
		public void run() {
			// A second press within 2000 ms finishes. With lastTime 10000, a press at 11500
			// (difference 1500) finishes, but one at 12500 shows the toast and sets lastTime to
			// 12500.
			if (System.currentTimeMillis() - lastTime < 2000) {
				finish();
			} else {
				lastTime = System.currentTimeMillis();
				Toast.makeText(BaseActivity.this, getString(R.string.press_the_exit_procedure_again),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Used only by setWindowAlpha.
	 */
	private Handler handler = new Handler();
	/**
	 * Called in registration order; a listener added twice is called twice, and remove drops only
	 * its first occurrence.
	 */
	private List<onRequestPermissionListener> listeners = new ArrayList<>();

	/**
	 * 打开一个fragment，如<br/>
	 * MainFragment frm = new MainFragment();<br/>
	 * getSupportFragmentManager().beginTransaction().add(R.id.container,frm).commit();<br/>
	 * 现在则只需要一句话<br/>
	 * startFragment(new MainFragment());<br/>
	 *
	 * @param fragment
	 */
	public void startFragment(BaseFragment fragment) {
		if (fragment == null || this.isFinishing() || isDead())
			return;
		FragmentManager fm = getSupportFragmentManager();
		Fragment current = fm.findFragmentById(android.R.id.content);

		// If the content area already holds a BaseFragment, that fragment opens the new one;
		// otherwise the new fragment replaces the content area, named on the back stack by a fresh
		// random UUID. commitAllowingStateLoss lets the commit go through after state has been
		// saved.
		if (current != null && current instanceof BaseFragment) {
			((BaseFragment) current).startFragment(fragment);
		} else {
			fragment.setStartType(TYPE_WINDOW);
			fragment.setUUID(UUID.randomUUID().toString());
			fm.beginTransaction().addToBackStack(fragment.getUUID())
					.replace(android.R.id.content, fragment).commitAllowingStateLoss();

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		pause = false;
		setStop(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		pause = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		setStop(true);
	}

	public boolean isPaused() {
		return pause;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// If super.onCreate throws, reboot relaunches the package and kills this process.
		try {
			super.onCreate(savedInstanceState);
			mHandler = new Handler();

		} catch (Exception e) {
			reboot(this);

		}
	}

	/**
	 * Reads the string meta-data "isHanWang" from this app's own manifest entry. It is true only
	 * when the value equals "hanwang"; a null context, an unknown package or missing meta-data
	 * gives false.
	 */
	public static boolean isHanWangType(Context ctx) {
		boolean isHanWangType = false;
		try {
			if (ctx == null) {
				return isHanWangType;
			}
			PackageManager pm = ctx.getPackageManager();
			if (pm != null) {
				ApplicationInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo != null && appInfo.metaData != null) {
					String type = appInfo.metaData.getString("isHanWang");
					if ("hanwang".equals(type)) {
						isHanWangType = true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return isHanWangType;
	}

	protected int getStatusBarColor() {
		return Color.parseColor("#d95946");
	}

	/**
	 * 等同于在主线程中的Handler.post()
	 *
	 * @param run
	 */
	public void post(Runnable run) {
		mHandler.post(run);
	}

	/**
	 * 等同于在主线程中的Handler.postDelay()
	 *
	 * @param run
	 * @param delayMillis
	 */
	public void postDelyed(Runnable run, long delayMillis) {

		mHandler.postDelayed(run, delayMillis);
	}

	/**
	 * Does the same as postDelyed, but only subclasses can call it.
	 */
	protected void postDelayed(Runnable run, long delay) {
		mHandler.postDelayed(run, delay);
	}

	private static void reboot(Context context) {

		// Asks CardApp to start this package, then kills the current process, so the caller never
		// continues.
		CardApp.getInstance(context).runApp(context.getPackageName(), true);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dead = true;

	}

	public boolean isDead() {

		// From API 17 the platform flag is returned directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return this.isDestroyed();
		}
		// Below API 17 the reflected mDestroyed value is returned as soon as it can be read. Only
		// when the field is missing or unreadable does the result fall back to dead or
		// isFinishing.
		boolean isDestoryed = false;
		Field field = getDeclaredField(this, "mDestroyed");
		if (field != null) {
			try {
				field.setAccessible(true);
				isDestoryed = field.getBoolean(this);
				field.setAccessible(false);
				return isDestoryed;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return isDestoryed || dead || isFinishing();
	}

	/**
	 * Climbs from the runtime class through its superclasses, stopping before Object, and returns
	 * the first field declared under that name. Any lookup exception moves on to the superclass,
	 * and null means no class declares it.
	 */
	public static Field getDeclaredField(Object object, String fieldName) {
		Class<?> clazz = object.getClass();
		while (clazz != Object.class) {
			try {
				return clazz.getDeclaredField(fieldName);
			} catch (Exception e) {
			}
			clazz = clazz.getSuperclass();
		}
		return null;
	}

	/**
	 * Moves alpha toward bgAlpha by 0.05 per handler post and snaps to bgAlpha once it is reached
	 * or passed. From 1.0 to 0.5 this takes about ten steps. The direction is chosen once, here;
	 * an equal value takes the increasing branch, which sets it at once.
	 */
	public void setWindowAlpha(final float bgAlpha) {
		WindowManager.LayoutParams ll = getWindow().getAttributes();
		if (ll.alpha > bgAlpha) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					if (lp.alpha <= bgAlpha) {
						lp.alpha = bgAlpha;
						getWindow().setAttributes(lp);
					} else {
						lp.alpha -= 0.05f;
						getWindow().setAttributes(lp);
						handler.post(this);
					}
				}
			});

		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					if (lp.alpha >= bgAlpha) {
						lp.alpha = bgAlpha;
						getWindow().setAttributes(lp);
					} else {
						lp.alpha += 0.05f;
						getWindow().setAttributes(lp);
						handler.post(this);
					}
				}
			});
		}
	}

	public void addRequestPermissionsListener(onRequestPermissionListener listener) {
		listeners.add(listener);
	}

	public void removeRequestPermissionsListener(onRequestPermissionListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Each registered listener then gets the same arguments.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		onRequestResult(requestCode, permissions, grantResults);
	}

	private void onRequestResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
		for (onRequestPermissionListener listener : listeners) {
			listener.onRequestResult(requestCode, permissions, grantResults);
		}
	}


	public boolean isStop() {
		return isStop;
	}

	public void setStop(boolean stop) {
		isStop = stop;
	}

	/**
	 * 强制竖屏
	 */
	public void forceVerticalScreen() {
		// Locks the activity to portrait through the requested orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void cancelForceVerticalScreen() {

	}

	public interface onRequestPermissionListener {
		void onRequestResult(int requestCode, @NonNull String[] permissions, int[] grantResults);
	}

	/**
	 * 进入微信公众号
	 */
	protected void enterWXPublic(String publicUrl) {
		// The intent is bound to the single package set below, so no chooser appears; if no
		// activity there handles it, startActivity throws ActivityNotFoundException.
		// FLAG_ACTIVITY_NEW_TASK starts it in a new task.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(publicUrl));
		i.setPackage("com.tencent.mm");
		i.putExtra(Intent.EXTRA_SUBJECT, "Share");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
}
