// Stand-in for the analytics runtime's lifecycle hook (outside code, not served): it logs each lifecycle event.
package com.meldelio.model.activity;

import android.util.Log;

public class MeldelioActivityHandler {
	public static void onLifecycleMethod(Object component, String event, Object[] args) {
		Log.v("Meldelio", component.getClass().getName() + "." + event);
	}
}
