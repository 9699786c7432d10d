/*
 * Shared lifecycle helper for fragments. Most hooks only log, while view creation and resume also
 * run the session check. One shared instance holds the sub-tab button, so the last fragment to set
 * it decides which tab is reselected on resume. Updates are ignored while BaseFragmentActivity is
 * clearing the back stack.
 */
package com.sybase.base.common;

import android.content.ComponentName;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.Session;

public class BaseFragmentCommon {

	/**
	 * Created eagerly, so getInstance never returns null, and every caller reads and writes the
	 * same subTabNavBtn.
	 */
	protected static BaseFragmentCommon _myInstance = new BaseFragmentCommon();
	protected ComponentName componentName;
	
	/**
	 * The sub tab navigation button that this fragment represents.
	 * It is selected again on the internal tab screen when the fragment resumes.
	 */	
	protected int subTabNavBtn = 0;
	
	public static BaseFragmentCommon getInstance() {
		return _myInstance;
	}
	
	public static void onCreateView(Fragment fragment, Bundle savedInstanceState) {
		LogCat.Log(LogCat.d, fragment, ".onCreateView");		 		
		
		// Session Check
		Util.sessionCheck();	
	}
	
	public static void onStart(Fragment fragment) {
		LogCat.Log(LogCat.d, fragment, ".onStart");		
	}
	
	public void onResume(Fragment fragment) {
		
		// Session Check
		Util.sessionCheck();
		
		LogCat.Log(LogCat.d, fragment, ".onResume");

		// The internal tab screen may be absent; then the sub-tab state is left unchanged.
		InternalTab_Screen it = InternalTab_Screen.getInstance();
		if (it != null) {
			it.setSubTabNavState(subTabNavBtn);
		}
   	}
	
	public static void onPause(Fragment fragment) {
		LogCat.Log(LogCat.d, fragment, ".onPause");		
	}
	
	public static void onStop(Fragment fragment) {
		LogCat.Log(LogCat.d, fragment, ".onStop");		
	}
	
	public static void onDestroyView(Fragment fragment) {
		LogCat.Log(LogCat.d, fragment, ".onDestroyView");		
	}
	
	
	public static void onDestroy(Fragment fragment) {
		LogCat.Log(LogCat.d, fragment, ".onDestroy");		
	}
	
	
	public static void onDetach(Fragment fragment) {
		LogCat.Log(LogCat.d, fragment, ".onDetach");		
	}

	public static void onMenubarButtonClicked(Fragment fragment, View target) {
			
	}

	public void setSubTabNavBtn(int subTabNavBtn) {
		
		// The flag defaults to false when absent. clearBackstack sets it around
		// popBackStackImmediate, so calls made by fragments during that pop cannot overwrite the
		// stored button.
		Boolean clearingBackstack = (Boolean)Session.getVal("clearing_backstack", false);
		if (!clearingBackstack) {
			this.subTabNavBtn = subTabNavBtn;
		}
	}
}
