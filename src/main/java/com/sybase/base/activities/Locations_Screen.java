package com.sybase.base.activities;

import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.sybase.base.R;
import com.sybase.base.beans.Session;
import com.sybase.base.common.Util;
import com.sybase.base.fragments.Locations_Fragment;

/**
 * Branch and ATM locator outside the tab screen (main menu, step-up failure). Map pins reach the
 * fragment through the inherited onBranchClicked(OverlayItem, BranchLocation).
 */
public class Locations_Screen extends Fragment_Screen {

	@Override
	protected Fragment rootFragment() {
		return new Locations_Fragment();
	}

	/**
	 * The locator menu (ATMs, branches, filter, my location), as on the tab screen; BaseCommon
	 * handles its items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (Util.getMaxLogLevel() > 1) {
			getMenuInflater().inflate(R.menu.locations_debug, menu);
		} else {
			getMenuInflater().inflate(R.menu.locations, menu);
		}
		Boolean isAuthenticated = (Boolean) Session.getVal("isAuthenticated");
		MenuItem logout = menu.findItem(R.id.menu_logout);
		if (logout != null && (isAuthenticated == null || !isAuthenticated)) {
			logout.setVisible(false);
		}
		return true;
	}
}
