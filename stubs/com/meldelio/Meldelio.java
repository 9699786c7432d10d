// Stand-in for the analytics runtime that the woven MeldelioAspect reports to (outside code, not served):
// it logs each event it is given and does nothing else.
package com.meldelio;

import android.util.Log;

public class Meldelio {
	private static final String TAG = "Meldelio";

	public static void evaluateEvent(Object target, Class declaringType, String methodName, Object[] args) {
		Log.v(TAG, (declaringType != null ? declaringType.getName() : "?") + "." + methodName);
	}

	public static void evaluateEvent(Object target, String methodName, Object[] args) {
		Log.v(TAG, (target != null ? target.getClass().getName() : "?") + "." + methodName);
	}
}
