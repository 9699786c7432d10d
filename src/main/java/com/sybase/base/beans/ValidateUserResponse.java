/*
 * Reads a getMultifactorSecurityInfoResponse body to choose the second-factor method. authType
 * comes from the response and falls back to RSA when missing. Only for StepUp are phone numbers
 * collected: first the formatted numbers, then the unformatted ones are attached to them by
 * position. Callers test the result with isAuthTypeStepUp or isAuthTypeRsa.
 */
package com.sybase.base.beans;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ValidateUserResponse extends CommonResponse {
	public static final String TAG_RESPONSE = "getMultifactorSecurityInfoResponse";
	public static final String TAG_PHONE_NUMBER = "phoneNumber";
	public static final String TAG_PHONE_NUMBERS = "phoneNumbers";
	public static final String TAG_UNFORMATTED_PHONE_NUMBER = "unformattedPhoneNumber";
	public static final String TAG_UNFORMATTED_PHONE_NUMBERS = "unformattedPhoneNumbers";
	public static final String TAG_AUTH_TYPE = "authType";
	public static final String AUTH_TYPE_STEPUP = "StepUp";
	public static final String AUTH_TYPE_RSA = "RSA";

	/**
	 * Empty until parseResponse runs; after it, never null.
	 */
	public String authType = "";
	public ArrayList<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();

	public ValidateUserResponse() {
		super(TAG_RESPONSE);
	}

	@Override
	protected boolean parseResponse(Element responseRoot) {
		this.authType = getFirstStringValue(responseRoot, TAG_AUTH_TYPE);
		// A missing authType tag is treated as RSA.
		if (this.authType == null) {
			this.authType = AUTH_TYPE_RSA;
		}

		if (isAuthTypeStepUp()) {
			NodeList phoneNumbersNodes = responseRoot
					.getElementsByTagNameNS("*", TAG_PHONE_NUMBERS);
			// Only the first phoneNumbers element is used, and only its direct children named
			// phoneNumber; whitespace text nodes have no local name and are skipped.
			if (phoneNumbersNodes != null && phoneNumbersNodes.getLength() > 0) {
				Node phoneNumbersNode = phoneNumbersNodes.item(0);
				NodeList childNodes = phoneNumbersNode.getChildNodes();
				int numNodes = childNodes.getLength();
				for (int i = 0; i < numNodes; i++) {
					Node childNode = childNodes.item(i);
					if (TAG_PHONE_NUMBER.equals(childNode.getLocalName())) {
						this.phoneNumbers.add(new PhoneNumber(childNode
								.getTextContent()));
					}
				}
			}

			phoneNumbersNodes = responseRoot.getElementsByTagNameNS("*",
					TAG_UNFORMATTED_PHONE_NUMBERS);
			if (phoneNumbersNodes != null && phoneNumbersNodes.getLength() > 0) {
				Node phoneNumbersNode = phoneNumbersNodes.item(0);
				NodeList childNodes = phoneNumbersNode.getChildNodes();
				int numNodes = childNodes.getLength();
				// Example: with two formatted numbers and three unformatted ones, the first two
				// get raw numbers and the third is dropped.
				int index = 0;
				for (int i = 0; i < numNodes; i++) {
					Node childNode = childNodes.item(i);
					if (TAG_UNFORMATTED_PHONE_NUMBER.equals(childNode
							.getLocalName())) {
						// The raw number is paired by its position among the unformatted
						// phone number elements, ignoring other child nodes.
						if (index < this.phoneNumbers.size())
							this.phoneNumbers.get(index).rawPhoneNumber = childNode
									.getTextContent();
						index++;
					}
				}
			}
		}

		return responseRoot != null;
	}

	public boolean isAuthTypeStepUp() {
		// Case-insensitive, so "stepup" also matches.
		return AUTH_TYPE_STEPUP.equalsIgnoreCase(this.authType);
	}

	public boolean isAuthTypeRsa() {
		return AUTH_TYPE_RSA.equalsIgnoreCase(this.authType);
	}
}
