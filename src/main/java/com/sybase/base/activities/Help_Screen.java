package com.sybase.base.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.sybase.base.R;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.BaseFragmentActivity;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.fragments.Help_Fragment;

/**
 * Help topics outside the tab screen (options menu before login).
 * Its fragments go in mainfragmentcontent with the root one on the back stack, as in the tab
 * screen; the activity closes when the back stack empties.
 */
public class Help_Screen extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basefragment_screen);
		FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(getListener());
		if (savedInstanceState == null) {
			Fragment fragment = new Help_Fragment();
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
					setTitle(Help_Screen.this, titleId);
				}
			}
		};
	}
}
