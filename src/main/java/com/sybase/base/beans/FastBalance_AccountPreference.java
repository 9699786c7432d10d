/*
 * Holds one account's fast-balance settings. parse reads them from an accountPreference fragment
 * through Common.useTag, and getXML writes them back as ns1-prefixed child elements, which
 * FastBalance wraps in accountPreference tags. Text fields are unescaped on the way in and escaped
 * with escapeXml on the way out.
 */
package com.sybase.base.beans;

import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;

public class FastBalance_AccountPreference {

	public String accountNumber;
	public String maskedAccountNumber;
	public String accountNickName;
	public String accountType;
	public String accountBalance;
	public boolean fastBalanceEnabled;
	public String gaugeMax;
	public String gaugeMin;
	
	public FastBalance_AccountPreference(StringBuffer sb) {
		parse(sb);
	}
	
	public void parse(StringBuffer sb) {
		
		String val = Common.useTag("accountNumber", sb);
		// Missing tags become "", or "0.00" for the balance and "0" for the gauges, so a parsed
		// object has no null text fields.
		accountNumber = (val == null ? "" : Util.unescapeHtml(val));
		
		val = Common.useTag("maskedAccountNumber", sb);
		maskedAccountNumber = (val == null ? "" : Util.unescapeHtml(val));
		
		val = Common.useTag("accountNickName", sb);
		accountNickName = (val == null ? "" : Util.unescapeHtml(val));
		// Undoes a second level of escaping in nicknames, e.g. "&amp;amp;" ends as "&".
		accountNickName = accountNickName.replaceAll("&amp;", 	"&");
		
		val = Common.useTag("accountType", sb);
		accountType = (val == null ? "" : Util.unescapeHtml(val));
		
		val = Common.useTag("accountBalance", sb);
		accountBalance = (val == null ? "0.00" : val);
		
		val = Common.useTag("fastBalanceEnabled", sb);
		// Only the text true, in any case, enables; a missing tag means false.
		fastBalanceEnabled = ("true".equalsIgnoreCase(val) ? true : false);
		
		val = Common.useTag("gaugeMax", sb);
		gaugeMax = (val == null ? "0" : val);
		
		val = Common.useTag("gaugeMin", sb);
		gaugeMin = (val == null ? "0" : val);
	}
	
	public String getXML() {
		StringBuffer xml = new StringBuffer();
		
		// Writes seven elements in a fixed order; maskedAccountNumber is not among them.
		xml.append("<ns1:accountNumber>");
		xml.append(escapeXml(accountNumber));
		xml.append("</ns1:accountNumber>");
		
		xml.append("<ns1:accountNickName>");
		xml.append(escapeXml(accountNickName));
		xml.append("</ns1:accountNickName>");
		
		xml.append("<ns1:accountType>");
		xml.append(escapeXml(accountType));
		xml.append("</ns1:accountType>");
		
		xml.append("<ns1:accountBalance>");
		xml.append(escapeXml(accountBalance));
		xml.append("</ns1:accountBalance>");
		
		xml.append("<ns1:fastBalanceEnabled>");
		xml.append(String.valueOf(fastBalanceEnabled));
		xml.append("</ns1:fastBalanceEnabled>");
		
		xml.append("<ns1:gaugeMax>");
		xml.append(escapeXml(gaugeMax));
		xml.append("</ns1:gaugeMax>");
		
		xml.append("<ns1:gaugeMin>");
		xml.append(escapeXml(gaugeMin));
		xml.append("</ns1:gaugeMin>");
		
		return xml.toString();
	}

	/**
	 * Ampersands are replaced first so the entities added afterwards are not escaped again. A null
	 * input is returned as null, and StringBuffer.append then writes the text "null".
	 */
	private static String escapeXml(String s) {
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
