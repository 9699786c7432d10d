/*
 * Carries a funds transfer between two accounts, to and from the service's ns1 transfer element.
 * parse cuts out the fromAccount and toAccount blocks into their own Account objects before
 * reading the due date, amount, reference, status and extra map. getXML writes the set fields
 * back, first rewriting an Express speed in the extra map to Next Day. Helpers map payment-type
 * codes to string resources, find the earliest allowed date for credit-card payments, and resolve
 * delivery speeds against options held in Session.
 */
package com.sybase.base.beans;

import com.sybase.base.R;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;
import com.sybase.base.webservices.MBWebServices;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Transfer implements Cloneable {
	/**
	 * -1 marks date and amount as unset, and getXML leaves out their elements while they hold it.
	 */
	public long date= -1;
	public Account fromAccount= null;
	public Account toAccount= null;
	public long amount= -1;
	public String dueDateAsCal;
	public String referenceId;
	public String status;

	public ExtraMap extra= new ExtraMap();
	
	public static final String[] pmtTypes = {
		"R", 	    //Regular payment
		"P"			//Principal payment
	};
	public static final int PMTTYPE_REGULAR_STRID = R.string.pmtTypeRegular; 
	public static final String PMTTYPE_REGULAR = "R";
	public static final int PMTTYPE_PRINCIPAL_STRID = R.string.pmtTypePrincipal; 
	public static final String PMTTYPE_PRINCIPAL = "P";	
	
	/**
	 * Returns the String resource ID of the appropriate string description for given
	 * pmType.
	 * @param pmtType the payment type code, e.g. "R"
	 * @return the string resource ID, the regular one for unknown codes
	 */
	public static int getPmtTypeStrID(String pmtType) {
		// A null pmtType throws NullPointerException from equalsIgnoreCase. Matching ignores case,
		// so "p" gives the principal resource.
		int id = PMTTYPE_REGULAR_STRID;
		if (pmtType.equalsIgnoreCase(PMTTYPE_REGULAR))
			id = PMTTYPE_REGULAR_STRID;
		else if (pmtType.equalsIgnoreCase(PMTTYPE_PRINCIPAL))
			id = PMTTYPE_PRINCIPAL_STRID;
		return id;
	}
	
	public Transfer() {
	}
	
	public Transfer(StringBuffer xml) {
		parse(xml);
	}
    
	/**
	 * The Speed rewrite changes extra itself, so this instance keeps "Next Day" after the call.
	 * currencyCode is always USD, and referenceId is written only when it is non-empty.
	 */
	public String getXML() {
		String deliverySpeed = extra.get("Speed");
		if( deliverySpeed != null && deliverySpeed.equalsIgnoreCase("Express") )
			extra.put("Speed", "Next Day");
		
		StringBuffer sb= new StringBuffer("<ns1:transfer>\r");
		
        if( this.amount != -1 )
        	sb.append("<ns1:amount>"+Common.axisAmountFromLong(this.amount)+"</ns1:amount>");
        
        sb.append("<ns1:currencyCode>USD</ns1:currencyCode>");
        
        if( this.date != -1 )
        	sb.append("<ns1:dueDateAsCal>"+Common.axisDateFromLong(this.date)+"</ns1:dueDateAsCal>");
        
        if( this.referenceId != null && this.referenceId.length() > 0 )
        	sb.append("<ns1:referenceId>"+this.referenceId+"</ns1:referenceId>");
		
		if( this.extra != null )
			sb.append(this.extra.getXML());
		
		if( this.fromAccount != null )
			sb.append(this.fromAccount.getXML("fromAccount"));
		
		if( this.toAccount != null )
			sb.append(this.toAccount.getXML("toAccount"));
		
        sb.append("</ns1:transfer>\r");
        return sb.toString();
	}
	
    public void parse(StringBuffer sb) {
    	try {
    		String val;
    		// Takes out both account blocks before the due date and amount are read, the same
    		// order Transaction.parse uses for its account block.
    		val= Common.cutSequence(new String[] {"<ns1:fromAccount>"}, "</ns1:fromAccount>", sb);
    		
    		if( val != null ) this.fromAccount= new Account(new StringBuffer(val));
    		val= Common.cutSequence(new String[] {"<ns1:toAccount>"}, "</ns1:toAccount>", sb);
    		if( val != null ) this.toAccount= new Account(new StringBuffer(val));
    		val= Common.useTag("dueDateAsCal", sb);
    		if( val != null ) { this.dueDateAsCal= val; this.date= Common.dateFromAxisString(val); }
    		val= Common.useTag("amount", sb); if( val != null ) this.amount= MBWebServices.parseAmount(val);
    		val= Common.useTag("referenceId", sb); if( val != null ) this.referenceId= val;
    		val= Common.useTag("status", sb); if( val != null ) this.status= val;
    		this.extra.parse(sb);
    	} catch(Exception e) { LogCat.Log(LogCat.e, this, ".parse", e); }
    }
    
	// credit card transfers from 20:00 ET on start the next day
	public Calendar getEarliestDate() {
		// Returns the current moment, not midnight. For example, at ET hour 21 a payment to a
		// credit-card account gets tomorrow at this time of day, while any other transfer gets
		// today.
		Calendar cal= new GregorianCalendar();
		if( this.toAccount != null && this.toAccount.isCreditCardAccount() ) {
			int hour= Util.getETZHour();
			if( hour >= 20 )
				cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		return cal;
	}

	public static DeliverySpeed getDeliverySpeedFromName(String dsName) {
		DeliverySpeed ds= null;
		if( dsName != null && dsName.length() > 0 ) {
			// Is null when the session holds no options; the loop then runs zero times and null is
			// returned. "Express" is matched as "Next Day", the same alias getXML writes, and the
			// first case-insensitive name match wins.
			DeliverySpeed[] dsOptions= (DeliverySpeed[]) Session.getVal("transfer_delivery_speed_options");
			if( dsName.equalsIgnoreCase("Express") )
				dsName= "Next Day";
			for( int i= 0; dsOptions != null && i < dsOptions.length; i++ ) {
				if( dsName.equalsIgnoreCase(dsOptions[i].name) ) {
					ds= dsOptions[i];
					break;
				}
			}
		}
		return ds;
	}
	@Override
	public Object clone() throws CloneNotSupportedException {
		Transfer t= (Transfer) super.clone(); // referenced objects like Strings will only be copied by reference
		// Cloning extra keeps a Speed rewrite or other change on the copy's map out of the
		// original's map. The two Account objects stay shared.
		t.extra= (ExtraMap) extra.clone();
		return t;
	}
}
