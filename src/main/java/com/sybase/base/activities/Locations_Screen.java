package com.sybase.base.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.sybase.base.R;
import com.sybase.base.beans.Session;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.BaseFragmentActivity;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.common.Util;
import com.sybase.base.fragments.Locations_Fragment;

/**
 * Branch and ATM locator outside the tab screen (main menu, step-up failure). Map pins reach the
 * fragment through the inherited onBranchClicked(OverlayItem, BranchLocation).
 * Its fragments go in mainfragmentcontent with the root one on the back stack, as in the tab
 * screen; the activity closes when the back stack empties.
 */
public class Locations_Screen extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basefragment_screen);
		FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(getListener());
		if (savedInstanceState == null) {
			Fragment fragment = new Locations_Fragment();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.mainfragmentcontent, fragment, fragment.getClass().getSimpleName());
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	@Override
	protected FragmentManager.OnBackStackChangedListener getListener() {
		return new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				Fragment current = reactivateFragment(R.id.mainfragmentcontent);
				if (current == null && getSupportFragmentManager().getBackStackEntryCount() == 0) {
					finish();
					return;
				}
				int titleId = 0;
				if (current instanceof BaseFragment) {
					titleId = ((BaseFragment) current).titleId;
				} else if (current instanceof BaseListFragment) {
					titleId = ((BaseListFragment) current).titleId;
				}
				if (titleId != 0) {
					setTitle(Locations_Screen.this, titleId);
				}
			}
		};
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
