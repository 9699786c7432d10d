/*
 * Shows the FastBalance splash at most once per session, and only while the stored
 * "FastBalance_Splash_Should_Show" flag is true. Otherwise it removes itself and opens
 * FastBalance_View_Init_Fragment. "Get started" sets a session value and starts Login_Screen, and
 * "Not now" ends the activity.
 */
package com.sybase.base.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sybase.base.R;
import com.sybase.base.activities.Login_Screen;
import com.sybase.base.beans.AppData;
import com.sybase.base.beans.Session;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.BaseFragmentActivity;

/**
 * Device-capable view for fast balance splash screen
 */
public class FastBalance_View_Splash_Fragment extends BaseFragment 
{

	public static FastBalance_View_Splash_Fragment getInstance() {
		// Casts the static field, which is null before any onCreate.
		return (FastBalance_View_Splash_Fragment)thisFragment;
	}
	
	// Be sure to provide the resources
	protected static Fragment thisFragment = null;
	protected BaseFragmentActivity fragmentActivity = null;
	
	/**
	 * Overridden to provide custom initialization.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		thisFragment = this;
		fragmentActivity = (BaseFragmentActivity) getActivity();
		titleId =  R.string.fastBalance_Title;
	}

	/**
	 * Setup the main layout for this fragment.
	 * The splash is shown once per session unless disabled; otherwise go straight to init.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		int layoutId = R.layout.fastbalance_view_splash;
		boolean shownBefore = (Boolean)Session.getVal("FastBalance_Splash_Has_Shown", false);
		boolean shouldShow = AppData.getBoolean("FastBalance_Splash_Should_Show", true);
		// With the defaults, false and true, the first visit shows the splash and marks it shown.
		// A later visit in the same session, or a stored false, goes to init instead.
		if (shownBefore || ! shouldShow)
		{
			// Uses the init layout so the returned view matches the screen that is replacing this
			// one.
			layoutId = R.layout.fastbalance_init_fragment;
			fragmentActivity.popFragment();
			fragmentActivity.replaceFragment(new FastBalance_View_Init_Fragment());
		}
		else Session.setVal("FastBalance_Splash_Has_Shown", true);
		return inflater.inflate(layoutId, container, false);
	}
	
	public void onResume() {
		super.onResume();
	}
	
	public void clickHandler(View clickedView) {
		if (clickedView.getId() == R.id.getStartedBtn) {
			// This session value is set before Login_Screen starts.
			Session.setVal("TAB-ACCOUNTS", 
					"TAB-SETTINGS");
			fragmentActivity.startActivity(new Intent(fragmentActivity, Login_Screen.class));
		}
		else if (clickedView.getId() == R.id.notNowBtn)
			fragmentActivity.finish();
	}

}
