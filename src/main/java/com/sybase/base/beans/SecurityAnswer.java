/*
 * Holds one security answer with a reference to its question.
 */
package com.sybase.base.beans;

//security answer

public class SecurityAnswer {
	public long id = -1;
	public String text = null;
	
	// convenience:
	public SecurityQuestion parent = null;

	public SecurityAnswer(SecurityQuestion parent) {
		this.parent = parent;
	}	
}
