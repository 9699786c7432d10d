package com.sybase.base.beans;

import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;

/**
An extended contact token object for contact from the AS (AXIS Server)
*/
public class PayPeople_ContactToken implements Cloneable {

	public static final String STATUS_ACTIVE = "Active";
	public static final String TYPE_EMAIL = "Email";
	public static final String TYPE_PHONE = "Phone";
	public static final String TYPE_ACCOUNT = "Acount";
	
	public String			id = "";
	public String			type = "";
	public String			status = "";
	public String			value = "";
	public String 			CFIID = "";
	public ExtraMap         extra;
	public Boolean			lastToken = false;
	
	//constructors
    public PayPeople_ContactToken () { extra = new ExtraMap(); }
    /**
     * A token built from a value and type starts Active with an empty id, so isNew() reports it as
     * new until the server assigns an id.
     */
    public PayPeople_ContactToken (String value,String type) { 
    		this.id = ""; 
    		this.type = type; 
    		this.status = STATUS_ACTIVE; 
    		this.value = value; 
    		this.lastToken = false; 
    		this.extra = new ExtraMap(); }
    public PayPeople_ContactToken(StringBuffer xml) {
    		extra = new ExtraMap(); 
    		parse(xml); 
    }
  

	//----------------------------------------------------------
	/**
	Override the default object clone() method to provide a usable copy of the object
	
	Need to watch for sub-object instantiation
	*/
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone() copies fields shallowly, so the copy shares the same ExtraMap as the
		// original; changes through either show in both.

		//shallow copy of the fields
		return super.clone();
	}

	//---------------------------------------------------------------
	/**
	Return an XML string representation of this object
	@param	tag		the starting and ending tag name for the object (for recursive calls)
	@return a string matching Schema definitions
	*/
	public String getXML(String tag) {
	
		//nothing to do for now
		return "(Not coded)";
	}
	
	//---------------------------------------------------------------
	/**
	Return an XML string representation of this object
	@return a string matching Schema definitions
	*/
	public String getXML() {
		return getXML("contact");
	}
	public static String getAddXML(PayPeople_ContactToken contactToken){
		StringBuffer sb = new StringBuffer("");
	    if (contactToken!=null) {
	    		// The type test ignores case, and every type other than Email, including Account,
	    		// is written as a phone token.
	    		if (contactToken.type.equalsIgnoreCase(TYPE_EMAIL)) {
	    			sb.append("<ns1:contactEmailToken>");
	    			sb.append("<ns1:contactEmailToken>");
	        }else {
	        		sb.append("<ns1:contactPhoneToken>");
        			sb.append("<ns1:contactPhoneToken>");
	        }
	    		sb.append("<ns1:value><![CDATA["+cdata(contactToken.value)+"]]></ns1:value>");
    			sb.append("<ns1:extraMap xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ns1:size=\"0\"></ns1:extraMap>");
	    		
        if (contactToken.type.equalsIgnoreCase(TYPE_EMAIL)) {
	    			sb.append("</ns1:contactEmailToken>");
	    			sb.append("</ns1:contactEmailToken>");
        }else {
	    			sb.append("</ns1:contactPhoneToken>");
        			sb.append("</ns1:contactPhoneToken>");
        }
    }
    return sb.toString();
	}
	private static String cdata(Object value) {
		// Splits any "]]>" so the value cannot close the CDATA section early: "a]]>b" becomes
		// "a]]]]><![CDATA[>b", which reads back as "a]]>b". A null value is written as "null".
		return String.valueOf(value).replace("]]>", "]]]]><![CDATA[>");
	}
	//-------------------------------------------------------------
	/**
	Parse XML and add data to the object
	@param	sb		a string matching a PayPeople Contact token Schema definition
	*/
	public void parse(StringBuffer sb) {
	
		// Each tag is optional; a missing one keeps the current field value. Any exception is
		// logged and stops parsing, keeping the fields already read.
		try {
	    //find the various data items in the AS data stream
	
			String val = Common.useTag("id",sb);
			if (val!=null) this.id = val;
			val = Common.useTag("type",sb);
			if (val!=null) this.type = val;
			val = Common.useTag("status",sb);
			if (val!=null) this.status = val;
			val = Common.useTag("value",sb);
			if (val!=null) this.value = val;
			val = Common.useTag("CFIID",sb);
			if (val!=null) this.CFIID = val;
			val = Common.useTag("lastToken",sb);
			// Only "true" in any case sets the flag; any other text clears it.
			if (val!=null) this.lastToken = val.equalsIgnoreCase("true");
			
		    //extra data
		    extra.parse(sb);
		}
		catch (Exception e) {LogCat.Log(LogCat.e,this,".parse",e);}
	}
         
	 
    //get formated phone number
    public String getFormattedValue() {
    	// Only Phone tokens are formatted. type is dereferenced, so it must not be null.
    	if (type.equalsIgnoreCase(TYPE_PHONE)) {
    		return Util.formatPhoneNumber(value);
    	}  else {
    		return value;
    	}
    	
    }
      
	//------------------------------------------------------ 
	/**
	Determine if this is a new item that should be ADDed to the AS Server
	@return true if this is a new contact or variation
	*/
	public Boolean isNew() {
	
		//a missing contactToken ID marks a new item
		
		return id == null || id.length() == 0;	//true if ID not specified
	}
	/**
	 * Orders by value ignoring case and narrows the result to -1, 0 or 1. Neither token nor its
	 * value may be null.
	 */
	public static int compare(PayPeople_ContactToken m1, PayPeople_ContactToken m2) { 
	    int result = m1.value.compareToIgnoreCase(m2.value); 
	    if (result < 0) {
	    		result = -1;
	    } else if (result > 0) {
	    		result = 1;
	    }
	    return result; 
	}
	
}
