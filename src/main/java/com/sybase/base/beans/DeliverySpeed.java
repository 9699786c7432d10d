/*
 * Holds one delivery-speed option, with its name, fee and formatted texts plus an ExtraMap of free
 * key/value entries, read from a service response and written back as namespaced XML. The XML
 * constructor parses at once; getXML writes every field except displayName, with the extra map as
 * the last child.
 */
package com.sybase.base.beans;

import com.sybase.base.common.LogCat;
import com.sybase.base.webservices.Common;
import com.sybase.base.webservices.MBWebServices;

public class DeliverySpeed {

	public String name = "";
	public long fee = -1;
	public String description = "";
	public String deliveryDescription = "";
	public ExtraMap extra = null;
	public String displayName = "";

	public DeliverySpeed() {
		extra = new ExtraMap();
	}

	public DeliverySpeed(StringBuffer xml) {
		extra = new ExtraMap();
		parse(xml);
	}

	public String getXML(String tag) {
		StringBuffer sb = new StringBuffer("<ns1:" + tag + " xmlns=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ns1=\"http://services.mbanking.sybase.com/schema\">\r");
		sb.append("<ns1:name>" + name + "</ns1:name>");
		sb.append("<ns1:fee>" + new Long(fee).toString() + "</ns1:fee>");
		sb.append("<ns1:formattedDescription>" + description + "</ns1:formattedDescription>");
		sb.append("<ns1:formattedDeliveryDescription>" + deliveryDescription + "</ns1:formattedDeliveryDescription>");
		if (extra!=null)
			sb.append(extra.getXML());
		sb.append("</ns1:" + tag + ">\r");
		return sb.toString();
	}

	public String getXML() {
		return getXML("message");
	}

	public void parse(StringBuffer sb) {
		try {
			String val = Common.useTag("name", sb);
			if (val != null) {
				name = val;
				displayName = name;
				// "Next Day" is shown as "Express". An incoming "Express" keeps displayName
				// "Express" but is stored as name "Next Day", so both spellings end as the same
				// pair.
				if(name.equalsIgnoreCase("Next Day")){
					displayName = "Express";
				}else if(name.equalsIgnoreCase("Express")){
					//set name to "Next Day"
					name = "Next Day";
				}
			}
			val = Common.useTag("fee", sb);
			if (val != null)
				fee = MBWebServices.parseAmount(val);
			val = Common.useTag("formattedDescription", sb);
			if (val != null)
				description = val;
			val = Common.useTag("formattedDeliveryDescription", sb);
			if (val != null)
				deliveryDescription = val;
			extra.parse(sb);
		} catch (Exception e) {
			LogCat.Log(LogCat.e, this, ".parse", e);
		}
	}
}
