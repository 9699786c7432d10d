/*
 * Holds one secure message or alert. parse fills it from response XML and getXML writes it back
 * out as request XML. Parsing reads each known tag with Common.useTag and derives displayFromStrID
 * from the type, so the display label depends on parse having run to its end.
 */
package com.sybase.base.beans;

import com.sybase.base.R;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;

import java.util.GregorianCalendar;

/* The Mail bean
 */
public class Mail 
{
	//These are the info we keep about a message.
	public String   	messageId	= "";
	public String   	from		= "";
	public String   	subject		= "";
	public String   	caseNum		= "";
	public String   	date		= "";
	public String   	body		= "";
	public String   	type		= "";
	public ExtraMap 	extra		= new ExtraMap();
	public boolean  	bUnread		= true;
	public String   	status		= "";
	
	public int			displayFromStrID;		//Set by parse() from the type

	public Mail()
	{
		this.bUnread = true;
	}

	/**
	 * Parses first and then sets bUnread, so a parsed message always starts as unread.
	 */
	public Mail(StringBuffer xml)
	{
		this.parse(xml);
		this.bUnread = true;
	}

	/**
	  * Get the XML representation of this Mail.
	  * 
	  * @param tag	name used for the closing tag
	  * @return	XML text representation of a Mail.
	  */
	public String getXML(String tag)
	{
		StringBuffer sb;
		String     	sXML;

		sb = new StringBuffer();
		// Only the closing tag takes the tag argument; the opening element is always ns1:message.
		sb.append("<ns1:message xmlns=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
	    		"xmlns:ns1=\"http://services.mbanking.sybase.com/schema\">\r");
		sb.append("<ns1:messageId>" + this.messageId + "</ns1:messageId>");
		sb.append("<ns1:status>" + this.status + "</ns1:status>");
		sb.append("<ns1:type>" + this.type + "</ns1:type>");
		// Ampersands are turned into &amp; before Util.escapeHtml is applied to the subject,
		// sender and body.
		sb.append("<ns1:subject>" + Util.escapeHtml(this.subject.replaceAll("&", "&amp;")) + "</ns1:subject>");
		sb.append("<ns1:from>"    + Util.escapeHtml(this.from.replaceAll("&", "&amp;")) + "</ns1:from>");
		sb.append("<ns1:body>" + Util.escapeHtml(this.body.replaceAll("&", "&amp;"))     + "</ns1:body>");
		sb.append("<ns1:caseNum>" + this.caseNum + "</ns1:caseNum>");
		// The date sent is the current time when the XML is built, not the parsed date field.
		sb.append("<ns1:date>" + Common.axisDateFromLong(Util.calendarToLong(new GregorianCalendar())) + "</ns1:date>");
		if (extra != null)
		{
		    sb.append(this.extra.getXML());
		}
		sb.append("</ns1:" + tag + ">\r");
		sXML = sb.toString();

		return sXML;
	}
	public String getXML()
	{
		return getXML("message");
	}

	/**
	 * Get a Mail from the Xml
	 * @param sb
	 */
	public void parse(StringBuffer sb)
	{
		String  val;
		try
		{
			  // A missing tag leaves its field as an empty string rather than null.
			  val = Common.useTag("messageId", sb);
			  this.messageId = (val!=null) ? Util.unescapeHtml(val) : "";
	
			  val = Common.useTag("status", sb);
			  this.status = (val!=null) ? Util.unescapeHtml(val) : "";
	
			  val = Common.useTag("type", sb);
			  this.type = (val!=null) ? Util.unescapeHtml(val) : "";
			  // The type is matched without regard to case, so "ALERT" and "Alert" both count as
			  // an alert.
			  boolean bAlert = (this.type.length()>0 && this.type.equalsIgnoreCase("alert"));
	
			  val = Common.useTag("subject", sb);
			  this.subject = (val!=null) ? Util.unescapeHtml(val) : "";
	
			  val = Common.useTag("from", sb);
			  this.from = (val!=null) ? Util.unescapeHtml(val) : "";
	
			  val = Common.useTag("body", sb);
			  this.body    = (val!=null) ? Util.unescapeHtml(val) : "";
	
			  val = Common.useTag("caseNum", sb);
			  this.caseNum = (val!=null) ? Util.unescapeHtml(val) : "";
	
			  val = Common.useTag("date", sb);
			  this.date = (val!=null) ? Util.unescapeHtml(val) : "";
	
			  //Read ExtraMap
			  this.extra.parse(sb);
		
		  	//Compute displayFromStr
		 	this.displayFromStrID = bAlert ? R.string.messageFromAlert : R.string.messageFromMessage;
		  	
		} catch (Exception e)
		{
		    // On an exception, fields read before it keep their new values and displayFromStrID is
		    // not set.
		    LogCat.Log(LogCat.e, this, ".parse", e);
		}
	}
	
	/**
	 * Checks for null first, so a type cleared to null reads as not an alert.
	 */
	public boolean isAlert()
	{
		return (this.type!=null && this.type.equalsIgnoreCase("Alert"));
	}

}
