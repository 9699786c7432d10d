/*
 * Callback interface with a single no-argument method, invoked on confirmation.
 */
package com.sybase.base.listeners;

public interface OnOkListener {
	public void onOk();
}
