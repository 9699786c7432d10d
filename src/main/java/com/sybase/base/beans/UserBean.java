/*
 * Holds one banking user's identity, session and device details and turns them into the XML user
 * element sent with service requests, or fills them back in from a response. The getXML variants
 * differ in password handling, id encoding and which extra entries they add. Each variant
 * refreshes device, appName and osname from the platform and then serializes the shared extra map.
 * Entries put into extra stay on the bean, so later builds include whatever earlier builds or
 * parse left there. clone copies both maps so the copy's entries can change independently.
 */
package com.sybase.base.beans;

import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;

/**
 * User information entity.
 */
public class UserBean implements Cloneable
{
	/**
	 * Values of the numeric usertype entry in extra; isSBUser compares against the small business
	 * value 1.
	 */
	public static final int USERTYPE_SMALLBUSINESS = 1;
	public static final int USERTYPE_RETAIL = 2;

	
	/**
	 * Extra information holder
	 */
	public class UserAuditInfo
	{
		/**
		 * A map of its own, separate from the bean's extra; getXML below adds iphone=NO to it on
		 * every call.
		 */
		public ExtraMap extra = new ExtraMap();

		/**
		 * Construct XML request body.
		 * 
		 * @return XML
		 */
		public String getXML()
		{
			// userId and backendUserId are read from the enclosing UserBean, because this is an
			// inner class, so the block reflects the bean's values at call time.
			StringBuffer sb = new StringBuffer("<sch:userAuditInfo>\r");

			// Ids are wrapped in CDATA rather than escaped, and a null id leaves the element out.
			if (userId != null) sb.append("<sch:userId><![CDATA[" + userId + "]]></sch:userId>");

			if (backendUserId != null) sb.append("<sch:backendUserId><![CDATA[" + backendUserId + "]]></sch:backendUserId>");

			extra.put("iphone", "NO");

			sb.append(extra.getXML());

			sb.append("</sch:userAuditInfo>\r");

			return sb.toString();
		}
	}

	/**
	 * Clone user bean.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone copies fields shallowly, so extra is replaced by its clone and userAuditInfo
		// by a holder bound to the clone. Every other reference field stays shared with the original.
		UserBean u = (UserBean) super.clone();
		u.extra = (ExtraMap) extra.clone();
		u.userAuditInfo = u.new UserAuditInfo();
		u.userAuditInfo.extra = (ExtraMap) userAuditInfo.extra.clone();
		return u;
	}
	
	public String userId;
	/**
	 * Defaults to an empty string, so getXML writes an empty password element unless the field is
	 * set to null.
	 */
	public String password = "";
	/**
	 * Default user type; parse overwrites it when the response carries a type tag.
	 */
	public String type = "consumer";
	public String locale = "en_US";
	public String channelSessionId;
	public String authenticated;
	public String backendUserId;
	public String channelName = "WAP";
	/**
	 * Set by parse from the cashedgestatus entry, not from the request builders.
	 */
	public boolean CashEdgeEnrolled = false;

	public String version = null;
	public String Cookie_JSESSIONID = null;
	/**
	 * device, appName and osname are overwritten by every XML builder, so values assigned here
	 * beforehand do not survive a build.
	 */
	public String device = null;
	public String ipaddress = null;
	public String uuid = null;
	public String Cookie_PMData = null;
	public String secretPhrase = null;
	public String passmarkImgSrc = null;
	public String osname = null;
	public String timezone = null;
	public String appName = null;
	/**
	 * Latitude and longitude start empty rather than null.
	 */
	public String longitude = "";
	public String latitude = "";

	/**
	 * Filled by parseMFA; a non-null mfaAnswer makes getXML and getPayPeopleSSOXML add the
	 * multifactor block.
	 */
	public String mfaChallenge = null;
	public String mfaAnswer = null;
	/**
	 * Read only inside that multifactor block, where it becomes the registerDevice entry.
	 */
	public boolean bRegisterDevice = false;

	public String profileStatus_class = null;
	public String profileStatus_value = null;
	/**
	 * Created with the bean, so its getXML reads this bean's ids.
	 */
	public UserAuditInfo userAuditInfo = new UserAuditInfo();
	public ExtraMap extra = new ExtraMap();

	/**
	 * Construct XML request body.
	 * 
	 * @return XML
	 */
	public String getXML()
	{
		// An empty requestor and zero time take the branch that removes both timing entries from
		// extra.
		return getXML("", 0l);
	}

	/**
	 * Construct XML request body with request information.
	 * 
	 * @param requestor
	 *            - The requester module
	 * @param requestTime
	 *            - The time of the request
	 * @return XML
	 */
	public String getXML(String requestor, long requestTime)
	{
		// Root element declares the ns1 and xsi namespaces; the InitiateRDC variant leaves them
		// out.
		StringBuffer sb = new StringBuffer("<ns1:user xmlns:ns1=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r");

		if (userId != null) sb.append("<ns1:userId><![CDATA[" + userId + "]]></ns1:userId>");

		if (backendUserId != null) sb.append("<ns1:backendUserId><![CDATA[" + backendUserId + "]]></ns1:backendUserId>");

		// The password is escaped instead of CDATA-wrapped, and a null password omits the element.
		if (password != null) sb.append("<ns1:password>" + escapeXml(password) + "</ns1:password>");

		if (type != null) sb.append("<ns1:type>" + type + "</ns1:type>");

		// locale and channelName are written with no null check; Java string concatenation turns a
		// null into the text null.
		sb.append("<ns1:locale>" + locale + "</ns1:locale>");

		if (channelSessionId != null) sb.append("<ns1:channelSessionId>" + channelSessionId + "</ns1:channelSessionId>");

		if (authenticated != null) sb.append("<ns1:authenticated>" + authenticated + "</ns1:authenticated>");

		sb.append("<ns1:channelName>" + channelName + "</ns1:channelName>");

		// Taken from the running device and the app brand at call time, then copied into extra
		// below.
		device = "" + android.os.Build.MANUFACTURER + " " + android.os.Build.DEVICE;
		appName = com.sybase.base.common.App.appBrand;
		osname = "Android " + android.os.Build.VERSION.RELEASE;

		// Each call rewrites these keys, so extra keeps the latest values for later builds that
		// serialize it without putting them again.
		extra.put("Cookie_PMData", Cookie_PMData);
		extra.put("devicetype", device);
		extra.put("ipaddress", ipaddress);
		extra.put("appName", appName);
		extra.put("osversion", android.os.Build.VERSION.RELEASE);
		extra.put("osname", osname);
		extra.put("timezone", timezone);
		extra.put("version", version);
		extra.put("uuid", uuid);
		extra.put("latitude", latitude);
		extra.put("longitude", longitude);
		extra.put("iphone", "NO");

		// Example: requestor "login" with time 1500 puts AndroidRequestTime "login:1500" and
		// AndroidRequestSendTime "0". A time of zero or less removes both so a stamp from an
		// earlier call is not sent again.
		if (requestTime > 0l)
		{
			extra.put("AndroidRequestTime", requestor + ":" + Long.toString(requestTime));
			extra.put("AndroidRequestSendTime", "0");
		}
		else
		{
			extra.remove("AndroidRequestTime");
			extra.remove("AndroidRequestSendTime");
		}

		sb.append(extra.getXML());

		// The profile status element is always the fixed value Active.
		sb.append("<ns1:profile-status><ns1:enum-class>com.sybase.mbanking.profile.enums.ProfileStatus</ns1:enum-class><ns1:enum-value>Active</ns1:enum-value></ns1:profile-status>");

		// The challenge is sent as the fixed text NA, the answer is escaped, and registerDevice is
		// true or false from bRegisterDevice.
		if (mfaAnswer != null)
			sb.append(
					"<ns1:multifactorSecurityInfo><ns0:multifactorInfo xmlns:ns0=\"http://services.mbanking.sybase.com/schema\"><ns0:challenge>NA</ns0:challenge><ns0:response>" + escapeXml(mfaAnswer) + "</ns0:response>" + "<ns0:id>0</ns0:id>\n"
							+ "<ns0:extraMap xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ns0:size=\"1\">" + "<ns0:entry ns0:key=\"registerDevice\" xsi:type=\"xsd:string\">" + (bRegisterDevice ? "true" : "false")
							+ "</ns0:entry>" + "</ns0:extraMap>" + "</ns0:multifactorInfo>" + "</ns1:multifactorSecurityInfo>");

		sb.append("</ns1:user>\r");

		return sb.toString();
	}

	/**
	 * Construct XML request body for single sign on.
	 * 
	 * @return XML
	 */
	public String getPayPeopleSSOXML()
	{
		StringBuffer sb = new StringBuffer("<ns1:user xmlns:ns1=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r");

		if (userId != null) sb.append("<ns1:userId><![CDATA[" + userId + "]]></ns1:userId>");

		if (backendUserId != null) sb.append("<ns1:backendUserId><![CDATA[" + backendUserId + "]]></ns1:backendUserId>");

		// Sends the literal text (null) instead of the stored password, and leaves any timing
		// entries that getXML put into extra in place.
		sb.append("<ns1:password>(null)</ns1:password>");

		if (type != null) sb.append("<ns1:type>" + type + "</ns1:type>");

		sb.append("<ns1:locale>" + locale + "</ns1:locale>");

		if (channelSessionId != null) sb.append("<ns1:channelSessionId>" + channelSessionId + "</ns1:channelSessionId>");

		if (authenticated != null) sb.append("<ns1:authenticated>" + authenticated + "</ns1:authenticated>");

		sb.append("<ns1:channelName>" + channelName + "</ns1:channelName>");

		device = "" + android.os.Build.MANUFACTURER + " " + android.os.Build.DEVICE;
		appName = com.sybase.base.common.App.appBrand;
		osname = "Android " + android.os.Build.VERSION.RELEASE;

		extra.put("Cookie_PMData", Cookie_PMData);
		extra.put("devicetype", device);
		extra.put("ipaddress", ipaddress);
		extra.put("appName", appName);
		extra.put("osversion", android.os.Build.VERSION.RELEASE);
		extra.put("osname", osname);
		extra.put("timezone", timezone);
		extra.put("version", version);
		extra.put("uuid", uuid);
		extra.put("latitude", latitude);
		extra.put("longitude", longitude);
		extra.put("iphone", "NO");

		sb.append(extra.getXML());

		sb.append("<ns1:profile-status><ns1:enum-class>com.sybase.mbanking.profile.enums.ProfileStatus</ns1:enum-class><ns1:enum-value>Active</ns1:enum-value></ns1:profile-status>");

		if (mfaAnswer != null)
			sb.append(
					"<ns1:multifactorSecurityInfo><ns0:multifactorInfo xmlns:ns0=\"http://services.mbanking.sybase.com/schema\"><ns0:challenge>NA</ns0:challenge><ns0:response>" + escapeXml(mfaAnswer) + "</ns0:response>" + "<ns0:id>0</ns0:id>\n"
							+ "<ns0:extraMap xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ns0:size=\"1\">" + "<ns0:entry ns0:key=\"registerDevice\" xsi:type=\"xsd:string\">" + (bRegisterDevice ? "true" : "false")
							+ "</ns0:entry>" + "</ns0:extraMap>" + "</ns0:multifactorInfo>" + "</ns1:multifactorSecurityInfo>");

		sb.append("</ns1:user>\r");

		return sb.toString();
	}

	/**
	 * Construct XML request body.
	 * 
	 * @return XML
	 */
	public String getPayPeopleXML_ToDosAndRecentActivities()
	{
		// Like the SSO body but with no trailing carriage returns and no multifactor block.
		StringBuffer sb = new StringBuffer("<ns1:user xmlns:ns1=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

		if (userId != null) sb.append("<ns1:userId><![CDATA[" + userId + "]]></ns1:userId>");

		if (backendUserId != null) sb.append("<ns1:backendUserId><![CDATA[" + backendUserId + "]]></ns1:backendUserId>");

		sb.append("<ns1:password>(null)</ns1:password>");

		if (type != null) sb.append("<ns1:type>" + type + "</ns1:type>");

		sb.append("<ns1:locale>" + locale + "</ns1:locale>");

		if (channelSessionId != null) sb.append("<ns1:channelSessionId>" + channelSessionId + "</ns1:channelSessionId>");

		if (authenticated != null) sb.append("<ns1:authenticated>" + authenticated + "</ns1:authenticated>");

		sb.append("<ns1:channelName>" + channelName + "</ns1:channelName>");

		device = "" + android.os.Build.MANUFACTURER + " " + android.os.Build.DEVICE;
		appName = com.sybase.base.common.App.appBrand;
		osname = "Android " + android.os.Build.VERSION.RELEASE;

		extra.put("Cookie_PMData", Cookie_PMData);
		extra.put("devicetype", device);
		extra.put("ipaddress", ipaddress);
		extra.put("appName", appName);
		extra.put("osversion", android.os.Build.VERSION.RELEASE);
		extra.put("osname", osname);
		extra.put("timezone", timezone);
		extra.put("version", version);
		extra.put("uuid", uuid);
		extra.put("latitude", latitude);
		extra.put("longitude", longitude);
		// Stays in extra afterwards, so later builds also send getebillcount=false.
		extra.put("getebillcount", "false");
		extra.put("iphone", "NO");

		sb.append(extra.getXML());

		sb.append("<ns1:profile-status><ns1:enum-class>com.sybase.mbanking.profile.enums.ProfileStatus</ns1:enum-class><ns1:enum-value>Active</ns1:enum-value></ns1:profile-status>");

		sb.append("</ns1:user>");

		return sb.toString();
	}

	/**
	 * Escapes the ids instead of wrapping them in CDATA, and only puts iphone itself, so the other
	 * extra entries come from earlier builds or parse.
	 */
	public String getXML_forMobileDeposit()
	{
		StringBuffer sb = new StringBuffer("<ns1:user xmlns:ns1=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

		if (userId != null) sb.append("<ns1:userId>" + escapeXml(userId) + "</ns1:userId>");

		if (backendUserId != null) sb.append("<ns1:backendUserId>" + escapeXml(backendUserId) + "</ns1:backendUserId>");

		sb.append("<ns1:password>(null)</ns1:password>");

		if (type != null) sb.append("<ns1:type>" + type + "</ns1:type>");

		sb.append("<ns1:locale>" + locale + "</ns1:locale>");

		if (channelSessionId != null) sb.append("<ns1:channelSessionId>" + channelSessionId + "</ns1:channelSessionId>");

		if (authenticated != null) sb.append("<ns1:authenticated>" + authenticated + "</ns1:authenticated>");

		sb.append("<ns1:channelName>" + channelName + "</ns1:channelName>");

		device = "" + android.os.Build.MANUFACTURER + " " + android.os.Build.DEVICE;
		appName = com.sybase.base.common.App.appBrand;
		osname = "Android " + android.os.Build.VERSION.RELEASE;

		extra.put("iphone", "NO");
		sb.append(extra.getXML());
		sb.append("<ns1:profile-status><ns1:enum-class>com.sybase.mbanking.profile.enums.ProfileStatus</ns1:enum-class><ns1:enum-value>Active</ns1:enum-value></ns1:profile-status>");
		sb.append("</ns1:user>");

		return sb.toString();
	}

	public String getXML_forInitiateRDC()
	{
		// The root has no namespace declarations, so the ns1 prefix must be declared by the
		// enclosing request.
		StringBuffer sb = new StringBuffer("<ns1:user>");

		if (userId != null) sb.append("<ns1:userId><![CDATA[" + userId + "]]></ns1:userId>");

		if (backendUserId != null) sb.append("<ns1:backendUserId><![CDATA[" + backendUserId + "]]></ns1:backendUserId>");

		sb.append("<ns1:password>(null)</ns1:password>");

		if (type != null) sb.append("<ns1:type>" + type + "</ns1:type>");

		sb.append("<ns1:locale>" + locale + "</ns1:locale>");

		if (channelSessionId != null) sb.append("<ns1:channelSessionId>" + channelSessionId + "</ns1:channelSessionId>");

		if (authenticated != null) sb.append("<ns1:authenticated>" + authenticated + "</ns1:authenticated>");

		sb.append("<ns1:channelName>" + channelName + "</ns1:channelName>");

		device = "" + android.os.Build.MANUFACTURER + " " + android.os.Build.DEVICE;
		appName = com.sybase.base.common.App.appBrand;
		osname = "Android " + android.os.Build.VERSION.RELEASE;

		extra.put("iphone", "NO");
		sb.append(extra.getXML());
		sb.append("<ns1:profile-status><ns1:enum-class>com.sybase.mbanking.profile.enums.ProfileStatus</ns1:enum-class><ns1:enum-value>Active</ns1:enum-value></ns1:profile-status>");
		sb.append("</ns1:user>");

		return sb.toString();
	}

	/**
	 * Parse user information according to the boundary in the response XML.
	 * 
	 * @param sb
	 *            - response XML
	 * @param start
	 *            - start tags
	 * @param end
	 *            - end tags
	 */
	public void parse(StringBuffer sb, String[] start, String[] end)
	{
		try
		{
			// i and j are positions in sb, with -1 meaning not found; the end search starts at i
			// so the slice between them holds one user element.
			int i = Common.findSequence(start, sb, 0);
			if (i != -1)
			{
				int j = Common.findSequence(end, sb, i);
				if (j != -1)
				{
					// Fields change only when their tag is found, so tags absent from the slice
					// keep their earlier values.
					StringBuffer sbLocal = new StringBuffer(sb.substring(i, j));

					String val = Common.useTag("userId", sbLocal);
					// Only the two ids are HTML-unescaped; the other values are stored as
					// returned.
					if (val != null) userId = Util.unescapeHtml(val);

					val = Common.useTag("backendUserId", sbLocal);
					if (val != null) backendUserId = Util.unescapeHtml(val);

					val = Common.useTag("type", sbLocal);
					if (val != null) type = val;

					val = Common.useTag("password", sbLocal);
					if (val != null) password = val;

					val = Common.useTag("locale", sbLocal);
					if (val != null) locale = val;

					val = Common.useTag("channelSessionId", sbLocal);
					if (val != null) channelSessionId = val;

					val = Common.useTag("authenticated", sbLocal);
					if (val != null) authenticated = val;

					// parseMFA clears the MFA fields when the slice has no multifactor block, so a
					// response without one resets them.
					parseMFA(sbLocal);
					extra.parse(sbLocal);
					String CEStatus=extra.get("cashedgestatus");
					// Status "1" or "3" means enrolled; "2", any other value or a missing entry
					// gives false.
					CashEdgeEnrolled=CEStatus!=null && (CEStatus.equals("1") || CEStatus.equals("3"));
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, and fields set before the failure keep their new
			// values.
			LogCat.Log(LogCat.e, this, ".parse", e);
		}
	}

	/**
	 * Parse MFA information according to the boundary in the response XML.
	 * 
	 * @param sb
	 *            - response XML
	 */
	public void parseMFA(StringBuffer sb)
	{
		try
		{
			// Finds the block that opens with the two start markers in order and ends at the
			// closing tag; a null result means no block was found.
			String sbLocal = Common.cutSequence(new String[] { "<ns1:multifactorSecurityInfo>", "<ns0:multifactorInfo " }, "</ns1:multifactorSecurityInfo>", sb);

			if (sbLocal != null)
			{
				mfaChallenge = Common.getTagInStr("challenge", sbLocal);
				mfaAnswer = Common.getTagInStr("response", sbLocal);
			}
			else
			{
				// Clears both fields so an answer from an earlier response is not sent with the
				// next request.
				mfaChallenge = mfaAnswer = null;
			}
		}
		catch (Exception e)
		{
			LogCat.Log(LogCat.e, this, ".parseMFA", e);
		}
	}

	/**
	 * Return true if the user is a small business user.
	 */
	public boolean isSBUser()
	{
		// Example: usertype "1" gives true and "2" gives false; a non-numeric value makes
		// Integer.parseInt throw NumberFormatException, which this method does not catch.
		return extra.get("usertype") != null && Integer.parseInt(extra.get("usertype")) == USERTYPE_SMALLBUSINESS;
	}

	/**
	 * Return CIS data of small business users.
	 */
	public String getCis()
	{
		// Read from the extra entries that parse fills from the response.
		return extra.get("cis");
	}

	/**
	 * Replaces the five XML predefined characters. For example, a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;. s must not be null.
	 */
	private static String escapeXml(String s)
	{
		// Starts at the input length and grows as entities lengthen the output.
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				// Any other character, including non-ASCII and control characters, is copied
				// unchanged.
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
