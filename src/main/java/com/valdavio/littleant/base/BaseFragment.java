/*
 * Provides a base fragment that builds a vertical root layout (optional status-bar spacer,
 * optional action bar, then a ShadowFrameLayout holding the subclass content view) and, once the
 * activity exists, hands control to onActivityPrepared. Subclasses shape it through overridable
 * hooks such as hasActionBar, onCreateContentView, isTransparent and hasStateBar. Fragments opened
 * with startFragment or coverFragment get a random UUID as their back-stack name, and finish pops
 * the stack inclusively by that name; onDestroy then fires the finish listener. A Handler created
 * in onCreate carries posted work and is cleared in onDestroyView, so post and postDelayed rely on
 * onCreate having run first.
 */
package com.valdavio.littleant.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdavio.littleant.widget.ShadowFrameLayout;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import littleant.valdavio.com.littleant_classcard.R;

@SuppressLint("ValidFragment")
public abstract  class BaseFragment extends AbstractFragment implements
		Backable {
	/**
	 * Called from onDestroy, once each time this fragment is destroyed.
	 */
	public static interface OnFinishListener {
		public void onFinish();
	}

	/**
	 * Receives the bundle passed to finishForResult, after the pop has been requested.
	 */
	public static interface OnFinishForResultListener {
		public void onFinishForResult(Bundle bundle);
	}

	/**
	 * 标题栏
	 */
	private ViewGroup actionBar;

	public ViewGroup getActionBar() {
		return actionBar;
	}

	public void setActionBar(ViewGroup actionBar) {
		this.actionBar = actionBar;
	}

	/**
	 * fragment的唯一标注，当显示方式为抽屉或普通对话框的时候，才有标注(用于查找在Framgent栈中的位置，从而才能销毁)
	 */
	private String uuid;

	public String getUUID() {
		return uuid;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		Log.d("ClassName", "className:" + this.getClass().getSimpleName());

	}

	/**
	 * startFragment and coverFragment set this to a fresh random UUID before committing;
	 * finishControl pops the back-stack entry with that name.
	 */
	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Root view, built once per instance; onCreateView returns the same object on later calls
	 * instead of rebuilding it.
	 */
	protected LinearLayout content;

	//是否消费点击事件，不让其穿透
	protected boolean isConsumeTouchEvent() {
		// Default true: the root layout swallows every touch that reaches it, so a covered
		// fragment underneath does not receive it.
		return true;
	}
	public String getStartType() {
		return type;
	}

	public void setStartType(String type) {
		this.type = type;
	}

	/**
	 * Set by neither launcher here; finishControl then pops from the parent fragment's child
	 * manager instead of the activity's.
	 */
	public static final String TYPE_CONTENT = "CONTENT";
	/**
	 * Set by startFragment and coverFragment; finishControl then pops from the activity's support
	 * FragmentManager.
	 */
	public static final String TYPE_WINDOW = "WINDOW";
	/**
	 * 当前页面的显示状态，是普通模式还是抽屉模式(TYPE_WINDOW\TYPE_CONTENT)
	 */
	private String type;

	public static final int keyDown = 0;
	public static final int keyOn = 1;

	private OnFinishForResultListener onFinishForResultListener;

	private OnFinishListener onFinishListener;
	/**
	 * True when onCreateView builds the root, false when it reuses it; onActivityCreated only runs
	 * its setup when this is true.
	 */
	protected boolean mFirst = true;
	private Handler mHandler;// 所有继承子BaseFragment类的消息传递借助此属性进行传递
	private ImageView mLogoView;
	private AlertDialog loadingDialog;
	private View mLoading;
	private TextView mTitleView;
	protected ShadowFrameLayout mContentContainer;
	private View mLogoContainer;
	private TextView mRightText;

	private ImageView mRightLogo;

	private ImageView mTitleLogo;

	private TextView mLeftText;

	private ImageView mRightLeftLogo;

	public BaseFragment() {
	}

	/**
	 * Called from onActivityCreated only on the first view creation, after the title is set and
	 * only while attached to an activity.
	 */
	protected abstract void onActivityPrepared(Bundle savedInstanceState);

	/**
	 * Set only at the end of onDestroy.
	 */
	private boolean mIsDestroyed = false;


	protected boolean isDestroyed() {
		return mIsDestroyed;
	}

	protected boolean isPopupMode() {
		return false;
	}

	/**
	 * Does nothing unless both title views exist; otherwise the title logo is hidden in favor of
	 * the text.
	 */
	public void setTitle(String title) {
		if (mTitleView != null && mTitleLogo != null) {
			mTitleLogo.setVisibility(View.GONE);
			mTitleView.setVisibility(View.VISIBLE);
			mTitleView.setText(title);
		}
	}

	protected boolean hasBackLogo() {
		return true;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mFirst) {
			setTitle("请稍候...");
			// The condition reduces to !hasBackLogo(): with hasActionBar true and hasBackLogo
			// false it is (false || true) && true = true, and with hasBackLogo true the last
			// operand makes it false.
			if ((!hasActionBar() || !hasBackLogo()) && !hasBackLogo()) {
				hideLogo();
			}
			if (getActivity() != null) {
				// With the default getTitle this passes null, which a TextView shows as empty text
				// in place of the placeholder.
				setTitle(getTitle(getActivity()));
				onActivityPrepared(savedInstanceState);
			}
		}
	}

	public String getTitle(Context context) {
		return null;
	}

	@TargetApi(Build.VERSION_CODES.DONUT)
	protected void runApp(String packageName) {
		if (getActivity() != null) {
			try {
				PackageInfo pi = getActivity().getPackageManager().getPackageInfo(packageName, 0);
				Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
				resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				resolveIntent.setPackage(pi.packageName);
				List<ResolveInfo> apps = getActivity().getPackageManager().queryIntentActivities(resolveIntent, 0);
				// 没有可启动的Activity时不启动
				ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
				if (ri != null) {
					// Builds an explicit intent for the first launcher activity found in that
					// package.
					String activityPackage = ri.activityInfo.packageName;
					String className = ri.activityInfo.name;
					Intent launchIntent = new Intent(Intent.ACTION_MAIN);
					ComponentName cn = new ComponentName(activityPackage, className);
					launchIntent.setComponent(cn);
					startActivity(launchIntent);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	public TextView getRightText() {
		return mRightText;
	}

	/**
	 * Shows the logo and hides the right text; setRightText and hideRightText keep the two
	 * mutually exclusive in the same way.
	 */
	public void setRightLogo(int res) {
		if (mRightLogo != null) {
			mRightLogo.setVisibility(View.VISIBLE);
			mRightLogo.setImageResource(res);
			mRightText.setVisibility(View.GONE);
		}
	}

	public ImageView getRightLogo() {
		return mRightLogo;
	}

	/**
	 * Replaces the left logo with text; hideLeftText and setLogo reverse it.
	 */
	public void setLeftText(String text) {
		if (mTitleView != null && mLogoView != null) {
			mLogoView.setVisibility(View.GONE);
			mLeftText.setVisibility(View.VISIBLE);
			mLeftText.setText(text);
		}
	}

	public void hideLeftText() {
		if (mTitleView != null && mLogoView != null) {
			mLogoView.setVisibility(View.VISIBLE);
			mLeftText.setVisibility(View.GONE);
		}
	}

	public void hideRightText() {
		if (mRightText != null) {
			mRightText.setVisibility(View.GONE);
			mRightLogo.setVisibility(View.VISIBLE);
		}
	}

	public View getLogoContainer() {
		return mLogoContainer;
	}

	@SuppressLint("NewApi")
	public void setRightText(String text) {
		if (mRightText != null) {
			mRightText.setVisibility(View.VISIBLE);
			mRightText.setText(text);
			mRightLogo.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides both left-side elements, the logo and the text.
	 */
	public void hideLogo() {
		if (mTitleView != null && mLogoView != null) {
			mLogoView.setVisibility(View.GONE);
			mLeftText.setVisibility(View.GONE);
		}
	}

	public void showLoadingDialog() {
		showLoadingDialog(true);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showLoadingDialog(boolean cancelAble) {
		if (getActivity() != null) {
			if (loadingDialog == null || !loadingDialog.isShowing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.loading_dialog);
					// show() creates and displays the dialog first; setContentView below then
					// replaces its content with the loading layout.
					loadingDialog = builder.show();
					loadingDialog.setCanceledOnTouchOutside(false);
					if (!cancelAble) {
						loadingDialog.setCancelable(false);
					}
					// mContentContainer is used only to supply layout parameters; attachToRoot is
					// false, so the view is placed in the dialog rather than the page.
					View loadingView = LayoutInflater.from(getActivity()).inflate(R.layout.loading_layout_smooth, mContentContainer, false);
					loadingView.setVisibility(View.VISIBLE);
					loadingDialog.setContentView(loadingView);
					loadingDialog.setInverseBackgroundForced(false);
			}
		}
	}

	public void dismissLoadingDialog() {
		if (getActivity() != null) {

			// Does nothing when no dialog exists or it is already hidden.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}
	}

	public void setLogo(int res) {
		if (mTitleView != null && mLogoView != null) {
			mLogoView.setVisibility(View.VISIBLE);
			mLeftText.setVisibility(View.GONE);
			mLogoView.setImageResource(res);
		}
	}

	/**
	 * Adds the fragment over android.R.id.content and keeps the current view beneath it, unlike
	 * startFragment, which replaces it; both need the host activity to be a BaseActivity.
	 */
	public void coverFragment(BaseFragment fragment) {
		if (fragment != null && getActivity() != null && !getActivity().isFinishing()
				&& !((BaseActivity) getActivity()).isDead()) {
			fragment.setStartType(TYPE_WINDOW);
			fragment.setUUID(UUID.randomUUID().toString());
			// commitAllowingStateLoss avoids an exception when called after the activity saved its
			// state, at the cost of the transaction being dropped on restore.
			getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(fragment.getUUID())
					.add(android.R.id.content, fragment).commitAllowingStateLoss();
		}
	}

	public void startFragment(BaseFragment fragment) {
		if (fragment != null && getActivity() != null && !getActivity().isFinishing()
				&& !((BaseActivity) getActivity()).isDead()) {
			fragment.setStartType(TYPE_WINDOW);
			fragment.setUUID(UUID.randomUUID().toString());
			getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(fragment.getUUID())
					.replace(android.R.id.content, fragment).commitAllowingStateLoss();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A null token removes every pending callback and message, so posted runnables never run
		// against a destroyed view.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (onFinishListener != null) {
			onFinishListener.onFinish();
		}
		mIsDestroyed = true;
	}



	public void finish() {
		finishControl();
	}

	/**
	 * Does nothing when detached or when no start type was set, as for fragments added through
	 * addFragment or replaceFragment. POP_BACK_STACK_INCLUSIVE pops the named entry and everything
	 * above it: with stack A, B, C, finishing B removes B and C.
	 */
	private void finishControl() {
		if (getActivity() != null && getStartType() != null)
			if (getStartType().equals(TYPE_CONTENT)) {
				if (getParentFragment() != null && getParentFragment().getChildFragmentManager() != null) {
					FragmentManager manager = getParentFragment().getChildFragmentManager();
					// Clears the manager's saved-state flag so popBackStack does not throw after
					// onSaveInstanceState.
					checkOnsaved(manager);
					manager.popBackStack(getUUID(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			} else {
				if (getActivity().getSupportFragmentManager() != null) {
					FragmentManager manager = getActivity().getSupportFragmentManager();
					checkOnsaved(manager);
					manager.popBackStack(getUUID(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
	}

	/**
	 * FragmentManager通过状态，判断是否需要保存当前
	 * Fragment。此处，手动设置mStateSaved为 false，那么， FragmentManager 中可以正常pop当前
	 * Fragment，而不会保存其状态。
	 */
	protected void checkOnsaved(FragmentManager manager) {
		try {
			// getDeclaredField looks only in the manager's runtime class, not its superclasses; if
			// the field is not there, the exception is printed and the pop goes ahead unchanged.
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
	 * Requires the fragment to be attached, since getActivity() is dereferenced directly.
	 */
	public void finishActivity() {
		getActivity().finish();
	}

	public void finishForResult(Bundle bundle) {
		// popBackStack is asynchronous, so the listener below runs before this fragment is
		// actually removed.
		finish();
		if (onFinishForResultListener != null)
			onFinishForResultListener.onFinishForResult(bundle);
	}

	public void finishBundle(Bundle bundle) {
		finish();
	}

	@Override
	public boolean back() {
		return false;
	}

	public boolean intercepteBack() {
		return false;
	}

	/**
	 * 是否拦截按键事件的传达
	 */
	public boolean isOnkeyDown() {
		return false;
	}

	public void onKeyDown(int type) {
	}

	protected String onCreateEmptyMessage() {
		return null;
	}

	/**
	 * 
	 * @param run
	 * @Description 主线程消息事件发送方法
	 */
	public void post(Runnable run) {
		// Runs on the thread that created mHandler in onCreate, which is the main thread for
		// fragment lifecycle calls.
		mHandler.post(run);
	}

	public BaseActivity getBaseActivity() {
		return (BaseActivity) getActivity();
	}

	/**
	 * @param run
	 * @param delay
	 * @Description 主线程消息事件发送方法
	 */
	protected void postDelayed(Runnable run, long delay) {
		mHandler.postDelayed(run, delay);
	}

	protected boolean isScreenKeep() {
		return false;
	}

	/**
	 * True only for landscape; portrait and undefined orientations both give false.
	 */
	public boolean isScreenChange() {

		Configuration mConfiguration = getResources().getConfiguration(); // 获取设置的配置信息
		int ori = mConfiguration.orientation; // 获取屏幕方向
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {

			return true;
		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {

			return false;
		}
		return false;

	}

	protected boolean hasCreateNotes() {
		return true;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// When content already exists the whole block is skipped and mFirst turns false, so
		// onActivityCreated does not repeat its setup.
		if (content == null) {
			mFirst = true;
			content = new LinearLayout(inflater.getContext()) {
				@Override
				public boolean onTouchEvent(MotionEvent event) {
					if(isConsumeTouchEvent())
					return true;
					return super.onTouchEvent(event);
				}
			};
			if (isScreenKeep()) {
				content.setKeepScreenOn(true);
			}
			if (isTransparent()) {
				content.setBackgroundColor(inflater.getContext().getResources().getColor(android.R.color.transparent));
			}
			content.setOrientation(LinearLayout.VERTICAL);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			content.setLayoutParams(params);
			// The spacer height comes from the system status_bar_height dimension and its color
			// from getStateBarColor.
			if (hasStateBar()) {
				View view = new View(getActivity());
				view.setBackgroundColor(getStateBarColor());
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(getActivity()));
				view.setLayoutParams(layoutParams);
				content.addView(view);
			}
			// The default returns null, so no action bar is added or stored unless a subclass
			// overrides it.
			ViewGroup actionBar = onCreateActionBar(inflater, content);
			if (actionBar != null) {
				content.addView(actionBar);
				this.setActionBar(actionBar);
			}
			mContentContainer = new ShadowFrameLayout(inflater.getContext());
			// This id is what findContentFragment searches for in the child FragmentManager.
			mContentContainer.setId(R.id.content_container);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mContentContainer.setLayoutParams(lp);
			if (isTransparent()) {
				mContentContainer.setBackgroundColor(inflater.getContext().getResources().getColor(android.R.color.transparent));
			} else {
				mContentContainer.setBackgroundColor(getResources().getColor(R.color.main_bg_color));
			}
			content.addView(mContentContainer);

			// A null content view is allowed and leaves the container empty.
			View contentView = onCreateContentView(inflater, mContentContainer);
			if (contentView != null) {
				mContentContainer.addView(contentView);
			}
		} else {
			mFirst = false;
		}
		return content;
	}

	public boolean hasStateBar() {
		return false;
	}

	protected abstract boolean hasActionBar();

	private int getStatusBarHeight(Context context) {
		int result = 0;
		// getIdentifier returns 0 when the dimension is not found, so the height stays 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public abstract View onCreateContentView(LayoutInflater inflater, ViewGroup container);

	protected ViewGroup onCreateActionBar(LayoutInflater inflater, ViewGroup container) {
		return null;
	}

	public BaseFragment findContentFragment() {
		// Returns null when no child fragment sits in the content container.
		return (BaseFragment) getChildFragmentManager().findFragmentById(R.id.content_container);
	}

	private static void gc() {
		System.gc();
		System.runFinalization();
	}

	/**
	 * Invalidates the view, then recurses depth-first through every descendant of a ViewGroup.
	 */
	protected void invalidateView(View view) {
		view.invalidate();
		if (view instanceof ViewGroup) {
			int childCount = ((ViewGroup) view).getChildCount();
			if (childCount > 0) {
				for (int i = 0; i < childCount; i++) {
					View tempView = ((ViewGroup) view).getChildAt(i);
					invalidateView(tempView);
				}
			}
		}
	}

	public void setWindowAlpha(float bgAlpha) {
		BaseActivity activity = (BaseActivity) getActivity();
		// Ignored when the fragment is detached.
		if(activity!=null)
			activity.setWindowAlpha(bgAlpha);
	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	public boolean isAppOnForeground() {
		// Needs an attached activity. It compares each process name with the package name, so only
		// the app's main process can match; a null process list gives false.
		ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getActivity().getPackageName();

		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null)
			return false;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	public int getStateBarColor() {
		// Fixed gray for the status-bar spacer; subclasses override it to change the color.
		return Color.parseColor("#a6a6a6");
	}

	/**
	 * Uses the activity's FragmentManager with no back-stack entry and no start type, so finish()
	 * does not remove this fragment; removeFragment does.
	 */
	public void addFragment(@IdRes int id, BaseFragment fragment) {
		if (getActivity() != null && !((BaseActivity) getActivity()).isDead()) {
			if (getActivity().getSupportFragmentManager() != null) {
				getActivity().getSupportFragmentManager().beginTransaction().add(id, fragment).commitAllowingStateLoss();
			}
		}
	}

	public void replaceFragment(@IdRes int id, BaseFragment fragment) {
		if (getActivity() != null && !((BaseActivity) getActivity()).isDead()) {
			if (getActivity().getSupportFragmentManager() != null) {
				getActivity().getSupportFragmentManager().beginTransaction().replace(id, fragment).commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Removes whatever fragment currently occupies the container id, skipping one that is
	 * detached.
	 */
	public void removeFragment(@IdRes int id) {
		if (getActivity() != null && !((BaseActivity) getActivity()).isDead()) {
			if (getActivity().getSupportFragmentManager() != null) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				Fragment fragment = fm.findFragmentById(id);
				if (fragment != null && !fragment.isDetached()) {
					if (getActivity() != null && !((BaseActivity) getActivity()).isDead()) {
						fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
					}
				}
			}
		}
	}

	/**
	 * Registers on the host activity, which must be a BaseActivity and attached.
	 */
	public void addRequestPermissionListener(BaseActivity.onRequestPermissionListener listener) {
		((BaseActivity) getActivity()).addRequestPermissionsListener(listener);
	}

	public void removeRequestPermissionListener(BaseActivity.onRequestPermissionListener listener) {
		((BaseActivity) getActivity()).removeRequestPermissionsListener(listener);
	}

	public boolean checkSelfPermission(String permission) {
		PackageManager pm = getActivity().getPackageManager();
		int result = pm.checkPermission(permission, getActivity().getPackageName());
		// Asks PackageManager about this app's own package and reports true only for
		// PERMISSION_GRANTED.
		return result == PackageManager.PERMISSION_GRANTED;
	}

	protected void requestFullScreen() {
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	protected void requestCancelFullScreen() {
		// Clears FULLSCREEN through the window attributes and then also clears LAYOUT_NO_LIMITS.
		WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActivity().getWindow().setAttributes(attrs);
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	public void setOnFinishForResultListener(OnFinishForResultListener onFinishForResultListener) {
		this.onFinishForResultListener = onFinishForResultListener;
	}

	/**
	 * True makes both the root and the content container transparent instead of main_bg_color.
	 */
	protected boolean isTransparent() {
		return false;
	}

	public void setOnFinishListener(OnFinishListener onFinishListener) {
		this.onFinishListener = onFinishListener;
	}
}
