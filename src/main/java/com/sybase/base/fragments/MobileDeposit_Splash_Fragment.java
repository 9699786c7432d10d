/*
 * Shows the mobile deposit splash screen. Any click pops this screen off the back stack and then
 * opens the terms screen, so Back does not return here. getInstance returns the instance last
 * created through onCreateView, or null before that.
 */
package com.sybase.base.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sybase.base.R;
import com.sybase.base.common.BaseFragment;

public class MobileDeposit_Splash_Fragment extends BaseFragment {

    protected static Fragment thisFragment = null;
    protected ViewGroup container = null;

    public static MobileDeposit_Splash_Fragment getInstance() {
        // Returns the static reference set in onCreateView.
        return (MobileDeposit_Splash_Fragment) thisFragment;
    }

    /*
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleId = R.string.mobileDepositTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        thisFragment = this;
        this.container = container;

        return inflater.inflate(R.layout.mobiledeposit_splash, container, false);
    }

    /*
     * @see com.sybase.base.common.BaseFragment#onResume()
     */
    @Override
    public void onResume() {
        setSubTabNavBtn(0);
        super.onResume();

    }

    /*
     * @see com.sybase.base.common.BaseFragment#clickHandler(android.view.View)
     */
    @Override
    public void clickHandler(View clickedView) {
        // Remove the Splash page so user cannot come back to it.
        fragmentActivity.popFragment();

        // Now go to next page.
        fragmentActivity.replaceFragment(new MobileDeposit_Terms_Fragment());
    }

}
