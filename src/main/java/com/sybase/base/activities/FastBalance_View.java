package com.sybase.base.activities;

import android.support.v4.app.Fragment;

import com.sybase.base.fragments.FastBalance_View_Init_Fragment;

/**
 * Fast balances without logging in (long press on the main menu). Starts with the init fragment,
 * which fetches the balances and goes on to the balance list or the splash.
 */
public class FastBalance_View extends Fragment_Screen {

	@Override
	protected Fragment rootFragment() {
		return new FastBalance_View_Init_Fragment();
	}

	/**
	 * Back leaves the fast balance view (under the balance list lies only the init fragment, which
	 * would fetch again).
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
}
