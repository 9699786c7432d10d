/*
 * Shows the app's version name and build information on an info screen. On each resume it asks the
 * package manager of the activity stored in the session under "currentActivity" for the version
 * name, keeping the placeholder when the lookup fails. It writes the version and build text into
 * views found through the container saved in onCreateView. A long press on the info area sets the
 * build info view visible.
 */
package com.sybase.base.fragments;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.Session;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;

public class Info_Fragment extends BaseFragment {
    /**
     * This is the parent passed to onCreateView, not the inflated layout. onResume and the
     * long-click listener search it for views, so onCreateView must run first.
     */
    protected ViewGroup container = null;
    protected PackageManager packageManager = null;
    protected PackageInfo packageInfo = null;
    protected ApplicationInfo applicationInfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.titleId = R.string.infoTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.container = container;
        return inflater.inflate(R.layout.info_fragment, container, false);
    }

    @Override
    public void onResume() {
        setSubTabNavBtn(0);
        super.onResume();

        Activity activity = (Activity) Session.getVal("currentActivity");

        // get application version from the package manager if possible
        String versionName = "x.xx";
        // A NameNotFoundException is logged and leaves versionName at "x.xx", so the label then
        // shows the version string followed by "x.xx".
        try {
            packageManager = activity.getPackageManager();
            packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogCat.Log(LogCat.e, this, ".onCreateView", e);
        }
        if (container != null) {
            TextView appVersion = (TextView) container.findViewById(R.id.appVersion);
            if (appVersion != null) {
                appVersion.setText(this.fragmentActivity.getResources().getString(R.string.version) + " "
                    + versionName);
            }
        }

        TextView tv = (TextView) container.findViewById(R.id.appBuildInfo);
        if (tv != null) {
            // The text is filled whether or not the view is currently shown. The long press below
            // only changes its visibility.
            tv.setText(Util.getBuildInfo(false));

        }

        LinearLayout infoContainer = (LinearLayout) container.findViewById(R.id.infoContainer);
        if (infoContainer != null) {
            infoContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Show the build information
                    TextView appBuildInfo = (TextView) container.findViewById(R.id.appBuildInfo);
                    if (appBuildInfo != null) {
                        appBuildInfo.setVisibility(View.VISIBLE);
                    }
                    // Returning false leaves the long press unconsumed, so other handling of it
                    // can still run.
                    return false;
                }
            });
        }
    }

}
