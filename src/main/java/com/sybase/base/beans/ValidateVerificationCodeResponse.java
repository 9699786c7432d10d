/*
 * Binds the validateVerificationCodeResponse tag to CommonResponse, reads nothing from the body
 * and reports every parse as successful, while defining two invalid-code constants, 1 and 2.
 */
package com.sybase.base.beans;

import org.w3c.dom.Element;

public class ValidateVerificationCodeResponse extends CommonResponse {
	public static final String TAG_RESPONSE = "validateVerificationCodeResponse";
	public static final int ERROR_INVALID_CODE_CONTINUE = 1;
	public static final int ERROR_INVALID_CODE_FAILED = 2;

	public ValidateVerificationCodeResponse() {
		super(TAG_RESPONSE);
	}

	@Override
	public boolean parseResponse(Element responseRoot) {
		return true;
	}
}
