/*
 * Shows the settings list, where two rows start FastBalance setup: row1 with type APP and row2
 * with type WIDGET. Either click removes any earlier FastBalance_Bean from Session, stores the
 * setup type, and replaces this fragment with the FastBalance splash.
 */
package com.sybase.base.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sybase.base.R;
import com.sybase.base.beans.Session;
import com.sybase.base.common.BaseFragment;

public class Settings_Fragment extends BaseFragment {
    protected ViewGroup container = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleId = R.string.settings_Title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.container = container;

        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        return view;
    }

    @Override
    public void onResume() {
        setSubTabNavBtn(0);
        super.onResume();
    }

    @Override
    public void clickHandler(View target) {
        int viewId = target.getId();

        // Clicks are handled only when row1 is found in the container, meaning the settings layout
        // is attached.
        if (container.findViewById(R.id.row1) != null) {
            if (viewId == R.id.row1) {
                // clear out the old fast balance setup
                Session.remVal("FastBalance_Bean");
                Session.setVal("FastBalance_SetUp_Type_Bean", "APP");
                fragmentActivity.replaceFragment(new FastBalance_Splash_Fragment());
            }

            if (viewId == R.id.row2) {
                // clear out the old fast balance setup
                Session.remVal("FastBalance_Bean");
                Session.setVal("FastBalance_SetUp_Type_Bean", "WIDGET");
                fragmentActivity.replaceFragment(new FastBalance_Splash_Fragment());
            }
        }
    }
}
