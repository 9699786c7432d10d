package com.sybase.base.beans;

import com.sybase.base.common.LogCat;
import com.sybase.base.webservices.Common;

/**
 * Payment activity bean. Every field starts as an empty string and keeps that value when its tag
 * is missing.
 */
public class ActivityPayment {

	public String amountPaid = "";	
	public String amountRequested = "";
	public String amountUnpaid = "";
	public String payee = "";
	public String status = "";
	public ExtraMap extra = new ExtraMap();

	/**
	 * Creates an empty payment.
	 */
	public ActivityPayment()
	{
		
	}

	/**
	 * Creates a payment from the given XML data.
	 */
	public ActivityPayment(StringBuffer ap)
	{
		parse(ap);
	}

	public String getXML()
	{
return "this needs to be coded up"; 
	}

	/**
	 * This method will fill this object by parsing the XML data
	 * passed in to that function.
	 * @param response - XML data
	 */	
	public void parse(StringBuffer response)
	{
		// Parse errors are logged and swallowed, so fields read before the failure keep their new
		// values.
		try
		{			
			String tmp = "";
			
			tmp = Common.useTag("amountPaid", response);
			if (tmp != null)
				amountPaid = tmp;
			
			tmp = Common.useTag("amountRequested", response);
			if (tmp != null)
				amountRequested = tmp;
			
			tmp = Common.useTag("amountUnpaid", response);
			if (tmp != null)
				amountUnpaid = tmp;
			
			tmp = Common.useTag("payee", response);
			if (tmp != null)
				payee = tmp;
			
			tmp = Common.useTag("status", response);
			if (tmp != null)
				status = tmp;
		}
		catch(Exception e)
		{
			LogCat.Log(LogCat.e,this,".parse",e);
		}
	}
}
