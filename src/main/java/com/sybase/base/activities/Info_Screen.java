package com.sybase.base.activities;

import android.support.v4.app.Fragment;

import com.sybase.base.fragments.Info_Fragment;

/**
 * App version information outside the tab screen (options menu, info buttons).
 */
public class Info_Screen extends Fragment_Screen {

	@Override
	protected Fragment rootFragment() {
		return new Info_Fragment();
	}
}
