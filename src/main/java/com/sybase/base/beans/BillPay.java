package com.sybase.base.beans;

import com.sybase.base.common.LogCat;
import com.sybase.base.webservices.Common;
import com.sybase.base.webservices.MBWebServices;

/**
 * BillPay bean class
 */
public class BillPay implements Cloneable
{
//	Data
//	----
	public long       amount          // bill amount
		               = -1;
	public long       date            // due date, or post date when one is given
	                   = -1;
	public String     dueDateAsCal;      // cached due date as string
	public String     postDateAsCal;     // cached post date as string
	public String     referenceId;
	public String     status;            // status
	public Account    fromAccount;       // Pay from this account
	public Payee      payee;
  public ExtraMap   extra           // extra bean
                     = new ExtraMap();

//	Constructors
//	------------
	public BillPay()
	{
	}

	public BillPay(StringBuffer xml)
	{
		parse(xml);
	}

//	Implementation
//	--------------
	public String getXML()
	{
		StringBuffer sb = new StringBuffer(
		  "<ns1:payment xmlns:ns1=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r"
		);

		if (amount != -1)
			sb.append("<ns1:amount>" + Common.axisAmountFromLong(amount) + "</ns1:amount>");
		if (date != -1)
			sb.append("<ns1:dueDateAsCal>" + Common.axisDateFromLong(date) + "</ns1:dueDateAsCal>");
		if (extra != null)
			sb.append(extra.getXML());
		if (fromAccount != null)
			sb.append(fromAccount.getXML("account"));
		if (payee != null)
			sb.append(payee.getXML("payee"));

		sb.append("</ns1:payment>\r");

		return sb.toString();
	}

	public void parse(StringBuffer sb)
	{
		try {
			String val;

			if ((val = Common.cutSequence(new String[]{"<ns1:payee>"}, "</ns1:payee>", sb)) != null)
			 payee = new Payee(new StringBuffer(val));
			else
				payee = null;
			if ((val = Common.cutSequence(new String[]{"<ns1:account>"}, "</ns1:account>", sb)) != null)
	 			fromAccount = new Account(new StringBuffer(val));
	 		else
	 			fromAccount = null;
			if ((val = Common.useTag("amount", sb)) != null)
				try
				{
					amount = val.equalsIgnoreCase("null") ? -1 : MBWebServices.parseAmount(val);
				}
				catch (Exception ex)
				{
					LogCat.Log(LogCat.e, this, ".parse", ex);
					amount = 0;
				}
			else
				amount = -1;
			if ((val = Common.useTag("dueDateAsCal", sb)) != null)
				date = val.equalsIgnoreCase("null") ? -1 : Common.dateFromAxisString(val);
			else
				date = -1;
			dueDateAsCal = val;
			if ((val = Common.useTag("postDateAsCal", sb)) != null)
				date = val.equalsIgnoreCase("null") ? date : Common.dateFromAxisString(val);
			else
				date = date;
			postDateAsCal = val;
			if ((val = Common.useTag("referenceId", sb)) == null || val.equalsIgnoreCase("null"))
				val = "";
			referenceId = val;
			if ((val = Common.useTag("status", sb)) == null || val.equalsIgnoreCase("null"))
				val = "";
			status = val;
			extra.parse(sb);
		}
		catch (Exception e)
		{
			LogCat.Log(LogCat.e, this, ".parse", e);
		}
	}

	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		BillPay bp = (BillPay) super.clone();
		bp.extra = (ExtraMap) extra.clone();

		return bp;
	}

  /**
   * Compare two BillPay objects by date.
   * 
   * The direction of the comparison depends on the ascending flag passed in.
   *
   * @param m1
   * @param m2
   * @param ascending
   * 
   * @return 
   * 1 if m1 comes after m2 in the given order, 0 if the dates are equal, otherwise -1.
   */
	public static int compare(BillPay m1, BillPay m2, Boolean ascending)
	{
		int bResult = -1;

		if (ascending == true)
		{
			if (m1.date >= m2.date)
			{
				bResult = 0;
				if (m1.date > m2.date)
					bResult = 1;
			}
		}
		else
		{
			if (m1.date <= m2.date)
			{
				bResult = 0;
				if (m1.date < m2.date)
					bResult = 1;
			}
		}
		return(bResult);
	}
}
