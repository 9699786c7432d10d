package com.sybase.base.activities;

import android.support.v4.app.Fragment;

import com.sybase.base.fragments.ContactUs_Fragment;

/**
 * Contact the bank outside the tab screen (options menu before login).
 */
public class ContactUs_Screen extends Fragment_Screen {

	@Override
	protected Fragment rootFragment() {
		return new ContactUs_Fragment();
	}
}
