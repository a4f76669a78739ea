/*
 * Shows a QR code of the device's Wi-Fi MAC address and polls the server every 10 seconds, asking
 * whether that MAC has been bound to a classroom. Once a classroom comes back, polling stops and
 * the fragment opens ClassCardFragment for the box whose MAC matches. A tap on the start text runs
 * the same check at once with a loading dialog. The admin entry opens a password dialog that leads
 * to ClassAdministrators. Back needs a double press within 2 seconds to finish, but only when this
 * app is not the home launcher. The timer field is shared by the poll, both responses and
 * onDestroy.
 */
package com.valdavio.littleant.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.valdavio.littleant.CardApp;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.model.ClassRoom;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.PassWordDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import littleant.valdavio.com.littleant_classcard.R;

public class ClassBindingFragment extends BaseFragment implements OnClickListener {
	
	/**
	 * Created on the thread that builds the fragment, and used only to post finishRunnable from
	 * back().
	 */
	private Handler mHandler = new Handler();
	private TextView clickstart;
	/**
	 * Polling timer; it is null whenever no poll is scheduled, so each cancel path checks it and
	 * then nulls it.
	 */
	private Timer timer;
	private ImageView imageView;
	
	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		View rootView = inflater.inflate(R.layout.activity_main, container,
				false);
		imageView = (ImageView) rootView.findViewById(com.rfid.readerdemo.R.id.image);
		clickstart = (TextView) rootView.findViewById(R.id.clickstart);
		clickstart.setOnClickListener(this);
		View adminEntry = rootView
				.findViewById(R.id.guanliyuan);
		adminEntry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPassWordDialog();
			}
		});
		return rootView;
	}

	/**
	 * The password is compared with the binding_admin_password string resource. On a match,
	 * ClassAdministrators opens with an empty argument and the dialog closes. On a mismatch only a
	 * toast shows and the dialog stays open. The right button just dismisses, and the two other
	 * overloads do nothing.
	 */
	private void showPassWordDialog(){
		PassWordDialog exDialogUtils = new PassWordDialog(getActivity());
		exDialogUtils.setEditDialogAndShow(true,InputType.TYPE_CLASS_TEXT);
		exDialogUtils.setMessage("请输入管理员密码");
		exDialogUtils.setOnDiaLogClickListener(new PassWordDialog.OnDiaLogClickListener() {
			@Override
			public void onLeftButtonClick(AlertDialog alertDialog) {

			}

			@Override
			public void onLeftButtonClick(AlertDialog alertDialog, String editTextInfo) {
				if (editTextInfo.equals(getString(R.string.binding_admin_password))){
					startFragment(new ClassAdministrators(""));
					alertDialog.dismiss();
				}else
					Toast.makeText(getActivity(),"密码输入错误",Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onRightButtonClick(AlertDialog alertDialog) {
				alertDialog.dismiss();
			}

			@Override
			public void onRightButtonClick(AlertDialog alertDialog, String editTextInfo) {

			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops polling so no more server checks fire after the fragment is gone.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	protected void onActivityPrepared(Bundle savedInstanceState) {
		// The QR code is drawn first, then polling begins; the first check runs 10 s after this
		// call.
		createQRCode2Show();
		startCheckTimer();
	}

	private void startCheckTimer() {
		try {
			// Any earlier timer is cancelled, so repeated calls never leave two polls running.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			timer = new Timer();
			// The delay and the period are both 10000 ms, so checks run at about 10 s, 20 s, 30 s
			// and so on until a result cancels the timer.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					checkRepeatBindBox();
				}
			}, 10000, 10000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createQRCode2Show() {
		String macAddress = CardApp.getLocalMacAddressFromWifiInfo(getActivity());
		Bitmap mBitmap = createQRCode(macAddress);
		// On a null bitmap, from a failed encode, the image view keeps whatever it showed before.
		if (mBitmap != null) {
			imageView.setImageBitmap(mBitmap);
		}
	}

	public Bitmap createQRCode(String url) {
		Bitmap bitmap = null;
		try {
			Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
			hst.put(EncodeHintType.CHARACTER_SET,"utf-8");
			// 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
			BitMatrix mBitMatrix = new MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, 300, 300);
			// The encoder was asked for 300×300, and these read back the matrix's actual size.
			int width = mBitMatrix.getWidth();
			int height = mBitMatrix.getHeight();
			int[] pixels = new int[width * height];
			// 二维矩阵转为一维像素数组,也就是一直横着排了
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (mBitMatrix.get(x, y)) {
						// Row-major index: with width 300, the cell at x=5, y=2 goes to
						// pixels[605].
						pixels[y * width + x] = Color.BLACK;
					} else {
						pixels[y * width + x] = Color.WHITE;
					}
				}
			}
			// RGB_565 has no alpha channel, which is enough for pure black and white pixels.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		} catch (Exception e) {
			// Any encoding exception yields null rather than propagating.
			bitmap = null;
		}
		return bitmap;
	}

	@Override
	protected boolean hasActionBar() {
		return false;
	}

	/**
	 * Runs on the timer's thread. Any non-null result cancels polling, even when no box in the
	 * list matches this device's MAC. The first matching box decides the mode: type 3 passes true
	 * to ClassCardFragment, while type 1 and every other type pass false. The MAC is sent along
	 * with "0".
	 */
	public void checkRepeatBindBox() {
		WebService.getInsance(getActivity()).checkRepeatBindBox(
				new ObjectRequest<ClassRoom, QXResponse<ClassRoom>>() {
					@Override
					public void onResponse(QXResponse<ClassRoom> response) {
						super.onResponse(response);
						if (response.getResult() != null) {
							if (timer != null) {
								timer.cancel();
								timer = null;
							}

							ClassRoom classRoom = response.getResult();
							if (null != classRoom && classRoom.getBoxList() != null
									&& classRoom.getBoxList().size() != 0) {
								for (int i = 0; i < classRoom.getBoxList().size(); i++) {
									if (classRoom.getBoxList().get(i).getMacAddress().equals(CardApp
											.getLocalMacAddressFromWifiInfo(getActivity()))) {
										if (classRoom.getBoxList().get(i).getType() == 1) {
											startFragment(new ClassCardFragment(classRoom,false));
										} else if (classRoom.getBoxList().get(i).getType() == 3) {
											startFragment(new ClassCardFragment(classRoom,true));
										} else {
											startFragment(new ClassCardFragment(classRoom,false));
										}
										break;
									}
								}
							}
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						super.onErrorResponse(error);
					}

					@Override
					public void onRequestStart() {
						super.onRequestStart();
					}
				}, CardApp.getLocalMacAddressFromWifiInfo(getActivity()), "0");
	}
	
	@Override
	public void onClick(View v) {
		// Same lookup as checkRepeatBindBox, started by the user. A loading dialog is shown on
		// start and closed on both response and error. A null result shows a not-bound toast
		// instead of navigating.
		if(v == clickstart){
			WebService.getInsance(getActivity()).checkRepeatBindBox(
					new ObjectRequest<ClassRoom, QXResponse<ClassRoom>>() {
						@Override
						public void onResponse(QXResponse<ClassRoom> response) {
							super.onResponse(response);
							dismissLoadingDialog();
							if (response.getResult() != null) {
								if (timer != null) {
									timer.cancel();
									timer = null;
								}

								ClassRoom classRoom = response.getResult();
								if (null != classRoom && classRoom.getBoxList() != null
										&& classRoom.getBoxList().size() != 0) {
									for (int i = 0; i < classRoom.getBoxList().size(); i++) {
										if (classRoom.getBoxList().get(i).getMacAddress().equals(CardApp
												.getLocalMacAddressFromWifiInfo(getActivity()))) {
											if (classRoom.getBoxList().get(i).getType() == 1) {
												startFragment(new ClassCardFragment(classRoom,false));
											} else if (classRoom.getBoxList().get(i).getType() == 3) {
												startFragment(new ClassCardFragment(classRoom,true));
											} else {
												startFragment(new ClassCardFragment(classRoom,false));
											}
											break;
										}
									}
								}
							}else{
								Toast.makeText(getActivity(), "班牌还未绑定教室", Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							super.onErrorResponse(error);
							dismissLoadingDialog();
						}

						@Override
						public void onRequestStart() {
							super.onRequestStart();
							showLoadingDialog();
						}
					}, CardApp.getLocalMacAddressFromWifiInfo(getActivity()), "0");
		}
	}
	
	/**
	 * Two back presses within 2000 ms finish the activity. With lastTime 0, a press at t=10000
	 * gives a difference of 10000, so it only toasts and sets lastTime=10000. A second press at
	 * t=11500 gives 1500 < 2000 and finishes.
	 */
	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			if(System.currentTimeMillis()-lastTime < 2000){
				finishActivity();
			}else{
				lastTime = System.currentTimeMillis();
				Toast.makeText(getActivity(), getString(R.string.press_the_exit_procedure_again), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private long lastTime;
	
	@Override
	public boolean back() {
		// The name compared here matches the package of the imported R class. When that package is
		// the home launcher, back does nothing. Back is consumed in every case by returning true.
		if (!"littleant.valdavio.com.littleant_classcard".equals(getLauncherPackageName(getActivity()))) {
			postFinish();
		}
		return true;
	}
	
	protected void postFinish() {
		mHandler.post(finishRunnable);
	}
	
	/**
	 * Resolves the default ACTION_MAIN/CATEGORY_HOME activity. When it belongs to the platform
	 * package "android", null is returned as if none were found.
	 */
	public static String getLauncherPackageName(Context context) {
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		final ResolveInfo res = context.getPackageManager().resolveActivity(
				intent, 0);
		if (res.activityInfo == null) {
			// should not happen. A home is always installed, isn't it?
			return null;
		}
		if (res.activityInfo.packageName.equals("android")) {
			return null;
		} else {
			return res.activityInfo.packageName;
		}
	}

}
