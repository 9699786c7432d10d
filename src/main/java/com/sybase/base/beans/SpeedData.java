/*
 * Holds one delivery-speed option that is read from and written to the service's XML. parse fills
 * every field from tags found in a StringBuffer and turns missing tags into empty strings. getXML
 * writes some of those fields back under an ns0 element with a name the caller picks, followed by
 * the extra map's own XML. name and fee go through Util.escapeHtml on the way out and
 * Util.unescapeHtml on the way in.
 */
package com.sybase.base.beans;

import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;

public class SpeedData {
	public String name;
	public static final String TYPE_STANDARD = "Standard";
	public String fee;
	public String hostCFIID = "";
	public String nonHostCFIID = "";
	public String speedType = "";
	public String standardDescription;
	public String nextDayDescription;
	public String standardDeliveryDescription;
	public String nextDayDeliveryDescription;
	public String formattedDeliveryDescription;
	public String formattedDescription;
	public String limitMaxTransactionAmt;
	public ExtraMap extra= new ExtraMap();
	
	/**
	 * Wraps fee as a whole-dollar label; for example, a fee of "5" gives "$5.00 Fee".
	 */
	public String getFormattedFee() {
		return "$"+fee+".00 Fee";
	}
	
	public SpeedData() {
	}
	
	public SpeedData(StringBuffer xml) {
		parse(xml);
	}
	
	/**
	 * Writes only name, fee, the two CFI IDs, speedType, the two formatted descriptions and
	 * limitMaxTransactionAmt, and leaves out the standard and next-day descriptions that parse
	 * reads. tag names the wrapper element, which carries the schema namespace.
	 */
	public String getXML(String tag) {
		StringBuffer sb= new StringBuffer("<ns0:"+tag+" xmlns:ns0=\"http://services.mbanking.sybase.com/schema\">\r");
		sb.append("<ns0:name><![CDATA["+Util.escapeHtml(this.name)+"]]></ns0:name>\n");
		sb.append("<ns0:fee>"+Util.escapeHtml(this.fee)+"</ns0:fee>\n");
		sb.append("<ns0:hostCFIID>"+this.hostCFIID+"</ns0:hostCFIID>\n");
		sb.append("<ns0:nonHostCFIID>"+this.nonHostCFIID+"</ns0:nonHostCFIID>\n");
		sb.append("<ns0:speedType>"+this.speedType+"</ns0:speedType>\n");
		sb.append("<ns0:formattedDeliveryDescription><![CDATA["+this.formattedDeliveryDescription+"]]></ns0:formattedDeliveryDescription>\n");
		sb.append("<ns0:formattedDescription><![CDATA["+this.formattedDescription+"]]></ns0:formattedDescription>\n");
		sb.append("<ns0:limitMaxTransactionAmt><![CDATA["+this.limitMaxTransactionAmt+"]]></ns0:limitMaxTransactionAmt>\n");
		if( this.extra != null )
			sb.append(this.extra.getXML());
		sb.append("</ns0:"+tag+">\r");
		return sb.toString();
	}
	public String getXML() {
		return this.getXML("speedData");
	}
	
    /**
     * Each tag read overwrites its field, with "" when the tag is missing, so a reused instance
     * keeps nothing from an earlier response. An exception is logged, and fields not yet reached
     * keep their old values.
     */
    public void parse(StringBuffer sb) {
    	try {
    		String val;
    		val= Common.useTag("name", sb); this.name= (val!=null)?Util.unescapeHtml(val):"";
    		val= Common.useTag("fee", sb); this.fee= (val!=null)?Util.unescapeHtml(val):"";
    		val= Common.useTag("hostCFIID", sb); this.hostCFIID= (val!=null)?val:"";
    		val= Common.useTag("nonHostCFIID", sb); this.nonHostCFIID= (val!=null)?val:"";
    		val= Common.useTag("speedType", sb); this.speedType= (val!=null)?val:"";
    		val= Common.useTag("standardDescription", sb); this.standardDescription= (val!=null)?val:"";
    		val= Common.useTag("nextDayDescription", sb); this.nextDayDescription= (val!=null)?val:"";
    		val= Common.useTag("standardDeliveryDescription", sb); this.standardDeliveryDescription= (val!=null)?val:"";
    		val= Common.useTag("nextDayDeliveryDescription", sb); this.nextDayDeliveryDescription= (val!=null)?val:"";
    		val= Common.useTag("formattedDeliveryDescription", sb); this.formattedDeliveryDescription= (val!=null)?val:"";
    		val= Common.useTag("formattedDescription", sb); this.formattedDescription= (val!=null)?val:"";
    		val= Common.useTag("limitMaxTransactionAmt", sb); this.limitMaxTransactionAmt= (val!=null)?val:"";
    		this.extra.parse(sb);
    	} catch(Exception e) { LogCat.Log(LogCat.e, this, ".parse", e); }
    }
}
