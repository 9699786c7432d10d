package com.sybase.base.beans;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;

import java.util.ArrayList;

public class CE_SSO
{
	public String sessionId = "";
	public String userStatus = "";
	public String statusCode= "";
	public String statusMessage= "";
	public String title= "";
	public String badgeCounts= "";
	public String todoCount= "0";
	public ArrayList<Account> SSOAccounts = new ArrayList<Account>();
	public ArrayList<SpeedData> SSOSpeedData = new ArrayList<SpeedData>();
	/**
	 * resetSpeedForAccountSelection swaps in a new list rather than clearing this one, so
	 * references taken earlier still see the old entries.
	 */
	public ArrayList<SpeedData> speedForAccountSelection = new ArrayList<SpeedData>();
	public ExtraMap extra = new ExtraMap();
	
	public CE_SSO ()
	{
	}
	
	public CE_SSO (StringBuffer xml)
	{
		parse(xml);
	}
	
	/**
	 * Case-insensitive match of userStatus against the paypeople_result_success string resource,
	 * read through InternalTab_Screen.getInstance().
	 */
	public Boolean isLoginSuccess()
	{
		if(userStatus.equalsIgnoreCase(InternalTab_Screen.getInstance().getResources().getString(R.string.paypeople_result_success)))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public String getXML()
	{
		StringBuffer sb = new StringBuffer("<ns1:user>\r");
		sb.append(extra.getPayPeopleXML());
		sb.append("<ns1:profile-status><ns1:enum-class>com.sybase.mbanking.profile.enums.ProfileStatus</ns1:enum-class><ns1:enum-value>Active</ns1:enum-value></ns1:profile-status>");
		sb.append("</ns1:user>\r");
		// sessionId starts empty and parse never assigns null, so the request element is written
		// unless a caller sets the field to null.
		if ( sessionId != null ) sb.append("<ns1:request><ns1:sessionId>"+sessionId+"</ns1:sessionId><ns1:extraMap/></ns1:request>");
		return sb.toString();
	}
	
	/**
	 * Returns only the user's XML, with no session request, unlike
	 * getXML_ToDosAndRecentActivities.
	 */
	public String getXML_SendMoney(UserBean user)
	{
		StringBuffer sb = new StringBuffer("");
		sb.append(user.getPayPeopleXML_ToDosAndRecentActivities());
		return sb.toString();
	}

	public String getXML_ToDosAndRecentActivities(UserBean user)
	{
		StringBuffer sb = new StringBuffer("");
		sb.append(user.getPayPeopleXML_ToDosAndRecentActivities());
		if ( sessionId != null ) sb.append("<ns1:request><ns1:sessionId xmlns:ns1=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"+ sessionId +"</ns1:sessionId></ns1:request>");
		return sb.toString();
	}
	
	public String getspeedDataRequestXML(UserBean user, String accountCFIID, String contactTokenCFIID)
	{
		StringBuffer sb = new StringBuffer(user.getPayPeopleXML_ToDosAndRecentActivities());
		sb.append("<ns1:speedDataRequest>");
		sb.append("<ns1:fromCFIID>"+accountCFIID+"</ns1:fromCFIID>");
		// contactTokenCFIID must be non-null; an empty value omits toCFIID. The speed list that
		// follows covers every SSOSpeedData entry.
		if ( contactTokenCFIID.length() > 0 ) sb.append("<ns1:toCFIID>"+contactTokenCFIID+"</ns1:toCFIID>");
		sb.append(getXML_SpeedForAccountSelection(accountCFIID));
		sb.append("</ns1:speedDataRequest>");
		return sb.toString();
	}
	
	public String getXML_Speeds()
	{
		StringBuffer sb = new StringBuffer("");
		sb.append("<ns1:speeds>");
		for ( int i = 0; i < SSOSpeedData.size(); i++ )
		{
			SpeedData sd = SSOSpeedData.get(i);
			sb.append("<ns1:speedData>");
			// The standard description elements carry the formatted descriptions, and an empty
			// SSOSpeedData yields just an empty speeds element.
			sb.append("<ns1:name>"+Util.escapeHtml(sd.name)+"</ns1:name>");
			sb.append("<ns1:fee>"+sd.fee+"</ns1:fee>");
			sb.append("<ns1:hostCFIID>"+sd.hostCFIID+"</ns1:hostCFIID>");
			sb.append("<ns1:standardDescription>"+Util.escapeHtml(sd.formattedDescription)+"</ns1:standardDescription>");
			sb.append("<ns1:standardDeliveryDescription>"+Util.escapeHtml(sd.formattedDeliveryDescription)+"</ns1:standardDeliveryDescription>");
			sb.append("<ns1:limitMaxTransactionAmt>"+sd.limitMaxTransactionAmt+"</ns1:limitMaxTransactionAmt>");
			sb.append("<ns1:extraMap xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ns1:size=\"0\"/>");
			sb.append("</ns1:speedData>");
		}
		sb.append("</ns1:speeds>");
		return sb.toString();
	}

	public String getXML_SpeedForAccountSelection( String accountCFIID )
	{
		StringBuffer sb = new StringBuffer("");
		sb.append("<ns1:speedData xmlns:ns1=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		for ( int i = 0; i < SSOSpeedData.size(); i++ )
		{
			SpeedData sd = SSOSpeedData.get(i);
			sb.append("<ns1:speedData>");
			sb.append("<ns1:name>"+Util.escapeHtml(sd.name)+"</ns1:name>");
			sb.append("<ns1:fee>"+sd.fee+"</ns1:fee>");
			sb.append("<ns1:hostCFIID>"+sd.hostCFIID+"</ns1:hostCFIID>");
			// Optional elements are written only for non-empty values, which requires these
			// SpeedData strings to be non-null; formattedDeliveryDescription is emitted twice,
			// once as standardDeliveryDescription and once under its own name.
			if ( sd.nonHostCFIID.length() > 0 ) sb.append("<ns1:nonHostCFIID>"+sd.nonHostCFIID+"</ns1:nonHostCFIID>");
			if ( sd.speedType.length() > 0 ) sb.append("<ns1:speedType>"+sd.speedType+"</ns1:speedType>");
			if ( sd.standardDescription.length() > 0 ) sb.append("<ns1:standardDescription>"+Util.escapeHtml(sd.standardDescription)+"</ns1:standardDescription>");
			if ( sd.nextDayDescription.length() > 0 ) sb.append("<ns1:nextDayDescription>"+Util.escapeHtml(sd.nextDayDescription)+"</ns1:nextDayDescription>");
			if ( sd.formattedDeliveryDescription.length() > 0 ) sb.append("<ns1:standardDeliveryDescription>"+Util.escapeHtml(sd.formattedDeliveryDescription)+"</ns1:standardDeliveryDescription>");
			if ( sd.nextDayDeliveryDescription.length() > 0 ) sb.append("<ns1:nextDayDeliveryDescription>"+Util.escapeHtml(sd.nextDayDeliveryDescription)+"</ns1:nextDayDeliveryDescription>");
			sb.append("<ns1:limitMaxTransactionAmt>"+sd.limitMaxTransactionAmt+"</ns1:limitMaxTransactionAmt>");
			if ( sd.formattedDeliveryDescription.length() > 0 ) sb.append("<ns1:formattedDeliveryDescription>"+Util.escapeHtml(sd.formattedDeliveryDescription)+"</ns1:formattedDeliveryDescription>");
			if ( sd.formattedDescription.length() > 0 ) sb.append("<ns1:formattedDescription>"+Util.escapeHtml(sd.formattedDescription)+"</ns1:formattedDescription>");
			sb.append("<ns1:extraMap xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ns1:size=\"0\"/>");
			sb.append("</ns1:speedData>");
		}
		sb.append("</ns1:speedData>");
		return sb.toString();
	}

	public void parse(StringBuffer sb)
	{
		// A failure is logged and swallowed, so fields read before it keep their new values and
		// the rest keep their old ones.
		try
		{
			String val =  Common.useTag("sessionId", sb);
			if ( val != null ) sessionId = val;
			val =  Common.useTag("userStatus", sb);
			if ( val != null ) userStatus = val;
			val =  Common.useTag("statusCode", sb);
			if ( val != null ) statusCode = val;
			val =  Common.useTag("statusMessage", sb);
			if ( val != null ) statusMessage = val;
			val =  Common.useTag("title", sb);
			if ( val != null ) title = val;
			val =  Common.useTag("badgeCounts", sb);
			if ( val != null )
			{
				badgeCounts = val;
				val =  Common.useTag("toDoCount", new StringBuffer(val));
				if ( val != null ) todoCount = val;
			}
			// ExtraMap parses the whole response after the status fields, and its content feeds
			// getXML.
			extra.parse(sb);

		}
		catch ( Exception e )
		{
			LogCat.Log(LogCat.e, this, ".parse", e);
		}
	}

	public void resetSpeedForAccountSelection()
	{
		speedForAccountSelection = new ArrayList<SpeedData>();
	}

	public Boolean hasSpeedForAccountSelectionOptions()
	{
		// Null-safe: a null list counts as having no options.
		return speedForAccountSelection != null && speedForAccountSelection.size() > 0 ? true : false;
	}
}
