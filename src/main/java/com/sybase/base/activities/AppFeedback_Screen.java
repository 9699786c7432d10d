package com.sybase.base.activities;

import android.support.v4.app.Fragment;

import com.sybase.base.fragments.AppFeedback_Fragment;

/**
 * App feedback page outside the tab screen (Contact us before login). The feedback fragment pops
 * itself when the page closes, which ends this activity.
 */
public class AppFeedback_Screen extends Fragment_Screen {

	@Override
	protected Fragment rootFragment() {
		return new AppFeedback_Fragment();
	}
}
