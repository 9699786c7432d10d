package com.sybase.base.common;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * 
 * ListActivity Implementation
 * 
 * Simple covers basic behaviors using BaseCommon
 * Usage: Derive an Activity class using this and call 
 * methods from lifecycle methods onCreate/onDestory/onResume/onPause
 * So that its easy to share logic
 * 
 */
public class BaseListActivity extends ListActivity {
	
	/**
	 * Subclasses set this before onResume to get the authentication shield.
	 */
	protected boolean isSecure = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the shared BaseCommon instance, whereas BaseFragmentActivity creates its own per
		// activity.
		BaseCommon.getInstance().onCreate(this, savedInstanceState);		
	}
		
	@Override
	protected void onStart() {
		super.onStart();
		BaseCommon.onStart(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Authentication runs before the shared resume logic, as in BaseFragmentActivity.
		if (isSecure == true) {
			// perform the authentication check before showing the activity
			authenticationShield();
		}
		BaseCommon.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
		BaseCommon.onPause(this);
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		BaseCommon.onStop(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseCommon.onDestroy(this);
	}
	
	/**
	 * Set Activity Title with customzied name
	 * @param activity
	 * @param titleId
	 */
	public void setTitle(Activity activity, int titleId) {
		BaseCommon.setTitle(activity, titleId);
	}		
		
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return BaseCommon.onPrepareOptionsMenu(this, menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return BaseCommon.onCreateOptionsMenu(this, menu);
	}
	
	/**
	 * Simple Wrapper method for finish();
	 */
	public void closeActivity() {
		BaseCommon.closeActivity(this);
	}
	
	public void onRefreshActivity() {
		BaseCommon.onRefreshActivity(this);
	}
	
	public int getApplicationInfoFlags() {
		// Reads the shared instance, so every BaseListActivity sees the same flags.
		return BaseCommon.getInstance().applicationInfoFlags;
	}
	
	public void onTrashClicked(View trash) {
        // empty for the moment
    }
	///////////////////////////////////
	//    Handle Menu Button Events
	//////////////////////////////////
    
	@Override
	/**
	 * Handle an Menu/SubMenu Item Click Events
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		return BaseCommon.onOptionsItemSelected(this, item);				
	}
	
	/**
	 * Shields the current Activity from prying eyes by running the Application's authentication, 
	 * if had expired, before the Activity is rendered.
	 */
	protected void authenticationShield() {
		BaseCommon.authenticationShield(this);
	}

	
	// Info Page
	
	/**
	 * Handle the info button, currently just shows the info View
	 * 
	 * @param target
	 */
	public void onInfoClick(View target) {
		Util.showInfoView();
	}
   
}
