/*
 * Builds request XML for the fast-balance service calls and reads their responses into public
 * fields. Each getXML_ method starts from the session user's XML given by getXML. The preference
 * and balance requests add the installation id and an app type id derived from the app brand and
 * appType. The parse methods share parse for status, message and title before reading
 * call-specific tags, while parseGetFastBalances reads unprefixed returnCode and returnMessage
 * tags and fills accounts. setFastBalancePreferences sends back accountPreferences, as filled by
 * parseGetFastBalancePreferences, together with the current fastBalanceEnabled.
 */
package com.sybase.base.beans;

import android.content.ContextWrapper;
import android.content.res.Resources;

import com.sybase.base.R;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;

import java.util.ArrayList;

public class FastBalance{
	
	public static final String TERMS_TYPE = "FB";
	public static final String APP_TYPE_WIDGET = "WIDGET";
	public static final String APP_TYPE_NATIVE = "APP";
	public static final String ACCOUNT_TYPE_SAVINGS = "SAV";
	public static final String ACCOUNT_TYPE_CHECKING  = "CHK";
	public static final String ACCOUNT_TYPE_MONEYMARKET = "MMA";
	public static final String OS = "ANDROID";
	
	/**
	 * Values compared with statusCode; -1 is also the value set when a response has no status tag.
	 */
	public static final int STATUS_SERVICE_NOT_AVAILABLE = -1;
	public static final int STATUS_TERMS_NOT_ACCEPTED = 101;
	public static final int STATUS_USER_NOT_ENROLLED = 201;
	public static final int STATUS_ENROLLED_BUT_OFF = 202;
	public static final int STATUS_OTHER_USER_ENROLLED = 203;

	public boolean fastBalanceEnabled = false;
	public int	   statusCode = -1;  

	public ArrayList<FastBalance_AccountInfo> accounts = new ArrayList<FastBalance_AccountInfo>();    // account information for getFastBalances call
	public ArrayList<FastBalance_AccountPreference> accountPreferences = new ArrayList<FastBalance_AccountPreference>();

	public String appType = APP_TYPE_WIDGET;
	public String deviceId = "";
	public String directoryId = "";
	public String statusCodeStr = "";
	public String statusMessage = "";
	public String termsURL = "";
	public String title = "";
	
	/**
	 * Raw text of the last getFastBalances response.
	 */
	public String srcXML;
	
	public FastBalance(String appType){
		
	   this.appType = appType;
	}
	
	public String getXML() {
		
		// Reads the user bean stored under "user_Bean" in the session; with none, the result is
		// empty and requests carry no user element.
		UserBean user = (UserBean)Session.getVal("user_Bean");
		StringBuffer sb = new StringBuffer();
		if(user != null)
			sb.append(user.getXML());
		return sb.toString();
	}

	public void parse(StringBuffer sb) {

		String val = "";
		
		int defaultStatus = -1;
		//get the status code
		val = Common.useTag("statusCode", sb);
		if (val == null) {
			statusCodeStr = "";
			statusCode = defaultStatus;   
		} else {
			statusCodeStr = val;
			try {
				// Integer.decode also accepts hex, such as 0x65 for 101, and reads a leading zero
				// as octal. If it throws, only the log records it: statusCodeStr holds the new
				// text while statusCode keeps its previous value.
				Integer statusCodeObject = Integer.decode(val);
				statusCode = (statusCodeObject!=null)?statusCodeObject.intValue():defaultStatus;
			} catch (Exception e) {
				LogCat.Log(LogCat.e, this, ".parse", e);
			}
		}

		val = Common.useTag("statusMessage", sb);
		if (val != null)
			statusMessage = val;
		
		val = Common.useTag("title", sb);
		if (val !=null)
			title = val;
		
		return;
	}

	public String getXML_setFBTermsAccepted() {

		StringBuffer sb = new StringBuffer();
		sb.append("<ns1:setFBTermsAccepted xmlns=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ns1=\"http://services.mbanking.sybase.com/schema\">");
		sb.append(getXML());
		sb.append("</ns1:setFBTermsAccepted>");

		return sb.toString();

	}
	
	public void parseSetFBTermsAccepted(StringBuffer xml) {

		parse(xml);
		return;
	}

	public String getXML_getFastBalancePreferences(ContextWrapper contextWrapper) {
		
		String appTypeID = getAppTypeID(contextWrapper);
		
		StringBuffer sb = new StringBuffer();
		sb.append("<ns1:getFastBalancePreferences xmlns=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ns1=\"http://services.mbanking.sybase.com/schema\">");
		sb.append(getXML());
		sb.append("<ns1:fastBalancesRequest>");
		sb.append("<ns1:deviceId>");
		sb.append(Util.getUniqueInstallationId());
		sb.append("</ns1:deviceId>");
		sb.append("<ns1:appType>");
		sb.append(appTypeID);
		sb.append("</ns1:appType>");
		sb.append("</ns1:fastBalancesRequest>");
		sb.append("</ns1:getFastBalancePreferences>");

		return sb.toString();

	}
	
	public void parseGetFastBalancePreferences(StringBuffer xml) {

		parse(xml);
		
		// parse unique Fast Balance attributes
		
		String val = Common.useTag("directoryId", xml);
		if(val != null)
			directoryId = val;

		val = Common.useTag("fastBalanceEnabled", xml);
		// A missing tag, or any value other than true in any case, sets fastBalanceEnabled to
		// false.
		fastBalanceEnabled = ("true".equalsIgnoreCase(val) ? true : false);

		val = Common.useTag("termsURL", xml);
		if(val != null)
			termsURL = val;

		parseAccountPreference(xml);
		
		return;
	}

	public String getXML_setFastBalancePreferences(ContextWrapper contextWrapper) {

		String appTypeID = getAppTypeID(contextWrapper);
		
		StringBuffer sb = new StringBuffer();
		// Unlike the other requests, this root element has no ns1 prefix; the default xmlns puts
		// it in the same namespace.
		sb.append("<setFastBalancePreferences xmlns=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ns1=\"http://services.mbanking.sybase.com/schema\">");
		sb.append(getXML());
		sb.append("<ns1:fastBalancePreferenceRequest>");
		sb.append("<ns1:deviceId>");
		sb.append(Util.getUniqueInstallationId());
		sb.append("</ns1:deviceId>");
		sb.append("<ns1:appType>");
		sb.append(appTypeID);
		sb.append("</ns1:appType>");
		sb.append("<ns1:fastBalanceEnabled>");
		sb.append(String.valueOf(fastBalanceEnabled));
		sb.append("</ns1:fastBalanceEnabled>");
		sb.append(getAccountPreferencesXML());
		sb.append("</ns1:fastBalancePreferenceRequest>");
		sb.append("</setFastBalancePreferences>");

		return sb.toString();

	}
	
	public void parseSetFastBalancePreferences(StringBuffer xml) {

		parse(xml);
		return;
	}

	public String getXML_getFastBalances(ContextWrapper contextWrapper) {
		String appTypeID = getAppTypeID(contextWrapper);

		StringBuffer sb = new StringBuffer();
		// Only the device and app type elements are returned, with no wrapping element and no user
		// XML.
		sb.append("<deviceId>");
		sb.append(Util.getUniqueInstallationId());
		sb.append("</deviceId>");
		sb.append("<appType>");
		sb.append(appTypeID);
		sb.append("</appType>");
		return sb.toString();
	}
	
	public void parseGetFastBalances(StringBuffer xml) {


		// Stored before any tag is read, so the raw response is kept even when tags are missing.
		srcXML = xml.toString();
		String val = "";

		int defaultStatus = -1;
		//get the status code
		val = Common.useTagNoNS("returnCode", xml);
		if (val == null) {
			statusCodeStr = "";
			statusCode = defaultStatus;   
		} else {
			statusCodeStr = val;
			try {
				Integer statusCodeObject = Integer.decode(val);
				statusCode = (statusCodeObject!=null)?statusCodeObject.intValue():defaultStatus;
			} catch (Exception e) {
				LogCat.Log(LogCat.e, this, ".parse", e);
			}
		}

		val = Common.useTagNoNS("returnMessage", xml);
		if (val != null)
			statusMessage = val;

		val = Common.useTagNoNS("directoryId", xml);
		if (val != null)
			directoryId = val;

		val = Common.useTagNoNS("fastBalanceEnabled", xml);
		fastBalanceEnabled = ("true".equalsIgnoreCase(val) ? true : false);

		// parse certain Fast Balance attributes
		parseAccountInfo(xml);

		return;
	}
	
	/*
	 * Build the XML for account preferences
	 */
	private String getAccountPreferencesXML() {
		StringBuffer xml = new StringBuffer();
		
		// Each preference gets its own accountPreference element, and all of them sit inside one
		// outer accountPreference; an empty list yields an empty outer pair.
		xml.append("<ns1:accountPreference>");
		for(FastBalance_AccountPreference accountPreference : accountPreferences) {
			xml.append("<ns1:accountPreference>");
			xml.append(accountPreference.getXML());
			xml.append("</ns1:accountPreference>");
		}
		xml.append("</ns1:accountPreference>");
		
		return xml.toString();
	}
	
	/*
	 * Determine the app ID based on the app brand and the type of UI
	 */
	private String getAppTypeID(ContextWrapper contextWrapper) {
		String appBrand = null;
		if(contextWrapper != null) {
			Resources res = contextWrapper.getResources();
			appBrand = res.getString(R.string.app_Brand);
		}
		
		StringBuffer sb = new StringBuffer();
		// For example, brand citizens with appType "widget" gives CTZ_ANDROID_WIDGET. Any other
		// brand, or a null context, gives COB_ANDROID_ followed by the upper-cased appType.
		if("citizens".equalsIgnoreCase(appBrand)) {
			sb.append("CTZ_");
		} else {
			sb.append("COB_");
		}
		sb.append(OS);
		sb.append('_');
		sb.append(appType.toUpperCase());
		return sb.toString();
	}
	
	/*
	 * Parse the XML to get the account info within Balance
	 */
	private void parseAccountInfo(StringBuffer xml) {

		// Cleared first so accounts holds only what this response contains.
		accounts.clear();
		String startTag = "<accountInfo>";
		String endTag = "</accountInfo>";
		
		// Loops until Common.cutSequence returns null; each piece between accountInfo tags becomes
		// one FastBalance_AccountInfo.
		while(true) {
			String accountInfoXML = Common.cutSequence(new String[] { startTag }, endTag, xml);
			if(accountInfoXML == null)
				return;

			FastBalance_AccountInfo accountInfo = new FastBalance_AccountInfo(new StringBuffer(accountInfoXML));
			accounts.add(accountInfo);
		}
	}
	
	/*
	 * Parse the XML to get the account preferences
	 */
	private void parseAccountPreference(StringBuffer xml) {

		accountPreferences.clear();
		// The start tag must match this exact text, including the ns0 prefix and the namespace
		// attribute; a preference written any other way is not picked up.
		String startTag = "<ns0:accountPreference xmlns:ns0=\"http://services.mbanking.sybase.com/schema\">";
		String endTag = "</ns0:accountPreference>";
		
		while(true) {
			String accountPreferenceXML = Common.cutSequence(new String[] { startTag }, endTag, xml);
			if(accountPreferenceXML == null)
				return;

			FastBalance_AccountPreference accountPreference = new FastBalance_AccountPreference(new StringBuffer(accountPreferenceXML));
			accountPreferences.add(accountPreference);
		}
	}
	
	
}
