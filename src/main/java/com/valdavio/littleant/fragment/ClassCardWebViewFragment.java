package com.valdavio.littleant.fragment;

import android.annotation.SuppressLint;
import android.widget.Toast;

@SuppressLint("ValidFragment")
public class ClassCardWebViewFragment extends FullWebViewFragment {
	public ClassCardWebViewFragment(String url) {
		super(url);
	}

	private long lastRefreshTime = 0;
	private int count = 0;

	@Override
	public void onRefresh() {
		long now = System.currentTimeMillis();
		// At most one real refresh per 120000 ms (2 minutes). lastRefreshTime starts at 0, so the
		// first refresh always goes through.
		if (now - lastRefreshTime >= 120000) {
			super.onRefresh();
			lastRefreshTime = now;
			count = 0;
		} else {
			// A blocked refresh must still clear the spinner. Only the first 5 blocked attempts
			// show a toast, and the count resets after a real refresh.
			if (mPulltorefresh.isRefreshing()) {
				mPulltorefresh.setRefreshing(false);
			}
			if (count < 5) {
				Toast.makeText(getActivity(), "请勿频繁刷新..", Toast.LENGTH_SHORT).show();
			}
			count++;
		}
	}

	@Override
	public boolean isCanShouldOverride() {
		return false;
	}
}
