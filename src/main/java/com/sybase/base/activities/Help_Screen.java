package com.sybase.base.activities;

import android.support.v4.app.Fragment;

import com.sybase.base.fragments.Help_Fragment;

/**
 * Help topics outside the tab screen (options menu before login).
 */
public class Help_Screen extends Fragment_Screen {

	@Override
	protected Fragment rootFragment() {
		return new Help_Fragment();
	}
}
