/*
 * Represents one account transaction exchanged with the service as an ns1 transaction element.
 * parse takes out the nested account block before reading the transaction's own date, description,
 * amount and reference tags, then the extra map. getXML writes back each field that is non-null,
 * then the extra map and the account.
 */
package com.sybase.base.beans;

import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;

public class Transaction {
	/**
	 * Holds the value Common.dateFromAxisString derives from transactionDateAsCal; parse sets both
	 * together.
	 */
	public long date;
	public String transactionDateAsCal;
	public String description;
	public String amount;
	public String referenceId;
	public Account account;
	public ExtraMap extra= new ExtraMap();
	
	public Transaction() {
	}
	
	public Transaction(StringBuffer xml) {
		parse(xml);
	}
    
	public String getXML() {
		StringBuffer sb= new StringBuffer("<ns1:transaction>\r");
		if( this.transactionDateAsCal != null )
        	sb.append("<ns1:transactionDateAsCal>"+this.transactionDateAsCal+"</ns1:transactionDateAsCal>");
		if( this.description != null )
        	sb.append("<ns1:description>"+escapeXml(this.description)+"</ns1:description>");
		if( this.amount != null )
        	sb.append("<ns1:amount>"+this.amount+"</ns1:amount>");
		if( this.referenceId != null )
        	sb.append("<ns1:referenceId>"+this.referenceId+"</ns1:referenceId>");
		if( this.extra != null )
			sb.append(this.extra.getXML());
		if( this.account != null )
			sb.append(this.account.getXML());
        sb.append("</ns1:transaction>\r");
        return sb.toString();
	}

	/**
	 * Replaces & first so that the entities added for < and > are not escaped again. For example,
	 * "A&B<1" becomes "A&amp;B&lt;1".
	 */
	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
    public void parse(StringBuffer sb) {
    	try {
    		String val;
    		// extract the 'account' part (otherwise account's transactionDateAsCal can be found instead)
    		Common.cutSequence(new String[] { "<ns1:account>" },  "</ns1:account>", sb);
    		
    		val= Common.useTag("transactionDateAsCal", sb);
    		if( val != null ) { this.transactionDateAsCal= val; this.date= Common.dateFromAxisString(val); }
    		// description is the only field unescaped on read, which pairs with the escaping
    		// getXML applies to it.
    		val= Common.useTag("description", sb); if( val != null ) this.description= Util.unescapeHtml(val);
    		val= Common.useTag("amount", sb); if( val != null ) this.amount= val;
    		val= Common.useTag("referenceId", sb); if( val != null ) this.referenceId= val;
    		this.extra.parse(sb);
    	} catch(Exception e) { LogCat.Log(LogCat.e, this, ".parse", e); }
    }
}
