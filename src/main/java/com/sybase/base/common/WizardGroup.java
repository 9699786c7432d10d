package com.sybase.base.common;

/**
 * Implementers may leave onReactivate empty when nothing needs refreshing.
 */
public interface WizardGroup
{
	/**
	 * Called when the implementer becomes active again.
	 */
	void onReactivate();
}
