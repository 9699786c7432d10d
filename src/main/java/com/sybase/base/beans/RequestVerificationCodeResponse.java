/*
 * Response bean that passes its root tag to CommonResponse and keeps the stepUpSessionId value as
 * sessionId.
 */
package com.sybase.base.beans;

import org.w3c.dom.Element;

public class RequestVerificationCodeResponse extends CommonResponse {
	public static final String TAG_RESPONSE = "requestVerificationCodeResponse";
	public static final String TAG_SESSION_ID = "stepUpSessionId";
	public String sessionId = null;

	public RequestVerificationCodeResponse() {
		super(TAG_RESPONSE);
	}
	
	@Override
	public boolean parseResponse(Element responseRoot) {
		this.sessionId = getFirstStringValue(responseRoot, TAG_SESSION_ID);
		// Reports success even when no session id was found.
		return true;
	}
	
}
