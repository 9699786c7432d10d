package com.sybase.base.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.sybase.base.R;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.BaseFragmentActivity;
import com.sybase.base.common.BaseListFragment;

/**
 * A screen outside the tab screen that shows one fragment and those it opens. They go in
 * mainfragmentcontent with the root one on the back stack, as in the tab screen; the header shows
 * the current fragment's title, and the activity closes when the back stack empties.
 */
public abstract class Fragment_Screen extends BaseFragmentActivity {

	/** The first fragment shown. */
	protected abstract Fragment rootFragment();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basefragment_screen);
		FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(getListener());
		if (savedInstanceState == null) {
			Fragment fragment = rootFragment();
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
					setTitle(Fragment_Screen.this, titleId);
				}
			}
		};
	}
}
