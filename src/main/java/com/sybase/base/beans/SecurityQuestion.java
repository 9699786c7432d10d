/*
 * Holds a question, its list of answers, and one answer slot that starts null.
 */
package com.sybase.base.beans;

import java.util.ArrayList;

public class SecurityQuestion {
	public long id = -1;
	public String text = null;
	
	public ArrayList<SecurityAnswer> answers = new ArrayList<SecurityAnswer>();

	public SecurityAnswer answer = null;
	
	public SecurityQuestion() {}	
}
