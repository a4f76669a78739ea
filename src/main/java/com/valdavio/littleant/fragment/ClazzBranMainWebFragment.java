/*
 * A WebViewFragment for a URL, shown without an action bar and with fullAble enabled.
 */
package com.valdavio.littleant.fragment;

public class ClazzBranMainWebFragment extends WebViewFragment {


	public ClazzBranMainWebFragment(String url) {
		super(url);
	}

	@Override
	protected boolean hasActionBar() {
		return false;
	}

	@Override
	protected boolean fullAble() {
		return true;
	}

}
