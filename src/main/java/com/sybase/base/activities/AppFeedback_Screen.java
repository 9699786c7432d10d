package com.sybase.base.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.sybase.base.R;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.BaseFragmentActivity;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.fragments.AppFeedback_Fragment;

/**
 * App feedback page outside the tab screen (Contact us before login). The feedback fragment pops
 * itself when the page closes, which ends this activity.
 * Its fragments go in mainfragmentcontent with the root one on the back stack, as in the tab
 * screen; the activity closes when the back stack empties.
 */
public class AppFeedback_Screen extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basefragment_screen);
		FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(getListener());
		if (savedInstanceState == null) {
			Fragment fragment = new AppFeedback_Fragment();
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
					setTitle(AppFeedback_Screen.this, titleId);
				}
			}
		};
	}
}
