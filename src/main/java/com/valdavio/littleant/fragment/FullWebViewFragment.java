/*
 * A WebViewFragment without action bar, pull-to-refresh or context-menu handling, shown
 * full-screen, that loads its URL 500 ms after being asked.
 */
package com.valdavio.littleant.fragment;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;

@SuppressLint("ValidFragment")
public class FullWebViewFragment extends WebViewFragment {
	public FullWebViewFragment(String url) {
		super(url);
		Log.d("kk","url:"+url);

	}

	/**
	 * Uses its own Handler on the calling thread's looper. Unlike loadWebUrl, it loads the given
	 * url rather than the mUrl field, still after 500 ms.
	 */
	public void setmUrl(final String url){
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadUrl(url);
				Log.d("xgw2", "url::::" + url);
			}
		},500);
	}

	@Override
	public void loadWebUrl() {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				loadUrl(mUrl);
			}
		},500);

	}

	@Override
	public boolean refreshable() {
		return false;
	}

	@Override
	protected boolean hasActionBar() {
		return false;
	}

	@Override
	public boolean fullAble() {
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}

}
