/*
 * When the activity is ready, asks WebService for the users managed by this box, passing this
 * device's wifi MAC and "0". For each returned user who has a watch, it has ExBleManager send a
 * time sync to that watch's MAC. A failed request shows its message in a toast. The base class's
 * isLogSyncTime hook is answered with true.
 */
package com.valdavio.littleant.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.jaldero.bleControl.ExBleManager;
import com.valdavio.littleant.CardApp;
import com.valdavio.littleant.model.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;

import java.util.List;
import java.util.UUID;

/**
 * 手环时间校对：向本盒子管理的每个手环发送时间校对，只显示校对日志
 */
@SuppressLint("ValidFragment")
public class SyncDeviceTimeFragment extends LogTextContentFragment {

	public SyncDeviceTimeFragment() {
		super("");
	}

	@Override
	protected boolean isLogSyncTime() {
		return true;
	}

	@Override
	protected void onActivityPrepared(Bundle savedInstanceState) {
		super.onActivityPrepared(savedInstanceState);
		WebService.getInsance(getActivity()).getAllUserManagedByBox(new ObjectRequest<Users, QXResponse<List<Users>>>() {
			@Override
			public void onResponse(QXResponse<List<Users>> response) {
				super.onResponse(response);
				// A reply with a null result list sends no sync at all.
				if (response.getResult() != null) {
					for (Users user : response.getResult()) {
						// Users without a watch are skipped, so only bound watches are contacted.
						if (user.getWatch() != null) {
							// Each call gets a fresh random UUID string, so no two syncs share an
							// id.
							ExBleManager.getInstance().syncTimeToDevice(user.getWatch().getMacAddress(), UUID.randomUUID().toString());
						}
					}
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
				// The fragment may be detached by the time the reply arrives; then getActivity()
				// is null and the toast is skipped. String.valueOf shows a null message as the
				// text "null".
				if (getActivity() != null) {
					Toast.makeText(getActivity(), String.valueOf(error.getMessage()), Toast.LENGTH_SHORT).show();
				}
			}
		}, CardApp.getLocalMacAddressFromWifiInfo(getActivity()), "0");
	}
}
