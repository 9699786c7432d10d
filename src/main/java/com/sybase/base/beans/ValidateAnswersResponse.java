/*
 * Binds the validateAnswersResponse tag to CommonResponse, reads nothing from the body and reports
 * every parse as successful.
 */
package com.sybase.base.beans;

import org.w3c.dom.Element;

public class ValidateAnswersResponse extends CommonResponse {
	public static final String TAG_RESPONSE = "validateAnswersResponse";

  public ValidateAnswersResponse() {
    super(TAG_RESPONSE);
  }

  protected ValidateAnswersResponse(String tag) {
    super(tag);
  }

  @Override
  public boolean parseResponse(Element responseRoot) {
    return true;
  }
}
