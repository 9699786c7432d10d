/*
 * Mutable holder for an HTTP response's status code, error and info messages, header and body
 * text, and cookies; only this package can construct it.
 */
package com.sybase.base.webservices;

import java.util.ArrayList;

public class AndHttpResp {
	public int code = 0;
	public String code_message = "";
	public int error = 0;
	public String error_message = "";
	public int info = 0;
	public String info_message = "";
	public StringBuffer header;
	public StringBuffer body;
	public ArrayList<?> cookies;

	AndHttpResp() {
		code = 0;
		header = new StringBuffer();
		body = new StringBuffer();
		cookies = new ArrayList<>(); 
	}
}
