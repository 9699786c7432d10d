/*
 * Holds the application context, name, brand, package name and one shared session map in static
 * fields so other code can reach them without a Context.
 */
package com.sybase.base.common;

import android.app.Application;
import android.content.Context;

import com.sybase.base.R;

import java.util.HashMap;

public class App extends Application {
	private static Context mContext;
	public static String appName;
	public static String appBrand;
	public static String appPackageName;
	private final static HashMap<String, Object> sessionData = new HashMap<String, Object>();
	@Override
	public void onCreate()
	{
	    super.onCreate();
	    // These fields stay null until onCreate runs, so getContext returns null before then.
	    mContext = this;
	    appName = getString(R.string.app_name);
	    appBrand = getString(R.string.app_Brand);
	    appPackageName = getApplicationContext().getPackageName();
	}
	public static Context getContext()
	{
		return mContext;
	}
	
	public static HashMap<String, Object>getSsessionData()
	{
		// Returns the map itself, so every caller shares one instance.
		return sessionData;
	}
}
