package com.valdavio.littleant.base;

import android.content.Intent;

public class FragmentUtils {

	/**
	 * Starts an activity for a result and keeps the indices of the fragment it is to go back to.
	 */
	public interface ActivityForResultStarter {
		void startActivityForResultWhileSavingOrigin(int requestCode, Intent intent, int[] indices);
	}
}
