/*
 * Routes activity results back to the nested fragment that asked for them.
 * startActivityForResultWhileSavingOrigin records the request code, intent and a fragment index
 * path in requests before launching. onSaveInstanceState and onCreate carry that map across
 * recreation, and onActivityResult follows the path to a fragment, or falls back to the default
 * handling.
 */
package com.valdavio.littleant.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.SparseArray;

import com.valdavio.littleant.CardApp;

import java.util.List;

@SuppressLint("NewApi")
public abstract class AbstractActivity extends FragmentActivity implements FragmentUtils.ActivityForResultStarter {

	/**
	 * Maps a request code to its saved request; a reused code overwrites the earlier entry, and
	 * entries are never removed.
	 */
	private SparseArray<Bundle> requests;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			Log.d("xgw2", "abstractActivity" + e.getMessage());
			CardApp.getInstance(AbstractActivity.this).reboot();
		}

		if (savedInstanceState == null) {
			requests = new SparseArray<Bundle>();
		} else {
			// This is null when the saved state has no "requests" entry; then nothing is recorded
			// and every result goes to super.
			requests = savedInstanceState.getSparseParcelableArray("requests");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			super.onSaveInstanceState(outState);
			outState.putSparseParcelableArray("requests", requests);
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	@Override
	public void startActivityForResultWhileSavingOrigin(int requestCode, Intent intent, int[] indices) {

		Bundle bundle = new Bundle();
		bundle.putInt("code", requestCode);
		bundle.putParcelable("intent", intent);
		bundle.putIntArray("indices", indices);

		if (requests != null) {
			requests.put(requestCode, bundle);
		}
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requests != null) {
			final Bundle request = requests.get(requestCode, null);
			if (request != null) {
				final int[] indices = request.getIntArray("indices");
				FragmentManager fm = this.getSupportFragmentManager();
				Fragment f = null;
				// The last index selects in the activity's manager and each earlier one in the
				// child manager of the fragment just chosen: indices {2, 0} give top-level
				// fragment 0, then its child fragment 2. An out-of-range index keeps the previous
				// fragment and manager.
				for (int i = indices.length - 1; i >= 0; --i) {
					if (fm != null) {
						List<Fragment> flist = fm.getFragments();
						if (flist != null && indices[i] < flist.size()) {
							f = flist.get(indices[i]);
							if (f != null)
								fm = f.getChildFragmentManager();
						}

					}
				}
				if (f != null) {
					f.onActivityResult(requestCode, resultCode, data);
					return;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

}
