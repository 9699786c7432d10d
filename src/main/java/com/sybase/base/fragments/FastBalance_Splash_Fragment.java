/*
 * Shows a one-time introductory splash for fast balance with Get Started and Not Now buttons, each
 * optionally switching tab, then replacing this screen with a configured fragment. onCreate skips
 * the splash, going straight to the Get Started fragment, when it was already shown this session
 * or the persisted flag is off; the settings screen clears that flag after a successful save. The
 * no-argument constructor supplies FastBalance_Init_Fragment and Settings_Fragment as the two
 * targets.
 */
package com.sybase.base.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.AppData;
import com.sybase.base.beans.Session;
import com.sybase.base.common.BaseFragment;

public class FastBalance_Splash_Fragment extends BaseFragment {
	protected static Fragment thisFragment = null;
	/** Tabs to select when Get Started/Not Now is pushed; 
	 * a value of "" leaves the current tab selected. **/
	public String getStartedTab;
	public String notNowTab;
	private Fragment getStartedFragment;
	private Fragment notNowFragment;
	private String settingsType;

	public static FastBalance_Splash_Fragment getInstance() {
		return (FastBalance_Splash_Fragment) thisFragment;
	}
	
	public FastBalance_Splash_Fragment() {
		this(new FastBalance_Init_Fragment(), new Settings_Fragment());
		// Only the no-argument constructor sets this; with the two-argument one it stays null, so
		// onCreate picks the widget title.
		this.settingsType = (String) Session.getVal("FastBalance_SetUp_Type_Bean", "APP");
	}

	public FastBalance_Splash_Fragment(Fragment getStarted, Fragment notNow) {
		this.getStartedFragment = getStarted;
		this.notNowFragment = notNow;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		thisFragment = this;
		this.titleId = "APP".equals(this.settingsType) ? R.string.fastBalance_Title : R.string.fastBalance_TitleWidget;

		// The shown flag lasts only for the session, while the should-show flag is persisted in
		// AppData.
		boolean hasShown = (Boolean) Session.getVal("FastBalance_Splash_Has_Shown", Boolean.valueOf(false));
		boolean shouldShow = AppData.getBoolean("FastBalance_Splash_Should_Show", true);
		if (! hasShown && shouldShow) {
			Session.setVal("FastBalance_Splash_Has_Shown", true);
		} else {
			// Popping before replacing keeps this splash out of the back stack, so Back does not
			// return to it.
			this.fragmentActivity.popFragment();  // remove this from the back stack.
			this.fragmentActivity.replaceFragment(this.getStartedFragment);
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

        View fb_splash_View = inflater.inflate(R.layout.fastbalance_splash, container, false);
        return fb_splash_View;
    }
	
	@Override
	public void onResume() {
		this.setSubTabNavBtn(0);
		super.onResume();
	}

	@Override
	public void clickHandler(View clickedView) {
		if (clickedView.getId() == R.id.getStartedBtn) {
			if (! "".equals(this.getStartedTab)) {
	    		InternalTab_Screen.getInstance().setCurrentTab(this.getStartedTab);
			}
			this.fragmentActivity.popFragment();  // remove this from the back stack.
			this.fragmentActivity.replaceFragment(this.getStartedFragment);
		} else if (clickedView.getId() == R.id.notNowBtn) {
			if (! "".equals(this.notNowTab)) {
	    		InternalTab_Screen.getInstance().setCurrentTab(this.notNowTab);
			}
			this.fragmentActivity.popFragment();  // remove this from the back stack.
			this.fragmentActivity.replaceFragment(this.notNowFragment);
		}
	}
}
