package com.sybase.base.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.sybase.base.R;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.BaseFragmentActivity;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.fragments.FastBalance_View_Init_Fragment;

/**
 * Fast balances without logging in (long press on the main menu). Starts with the init fragment,
 * which fetches the balances and goes on to the balance list or the splash.
 * Its fragments go in mainfragmentcontent with the root one on the back stack, as in the tab
 * screen; the activity closes when the back stack empties.
 */
public class FastBalance_View extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basefragment_screen);
		FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(getListener());
		if (savedInstanceState == null) {
			Fragment fragment = new FastBalance_View_Init_Fragment();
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
					setTitle(FastBalance_View.this, titleId);
				}
			}
		};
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
