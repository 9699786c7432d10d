/*
 * Holds one pay-a-person send-money request and turns it into sendMoneyData XML. getXML reads the
 * account, the contact's default token, the speed and the date, so all of these must be set before
 * calling it. parse reads nothing, so the StringBuffer constructor gives a blank request with an
 * empty extra map. getDisplayMessageSubject builds the subject shown to the user from the current
 * activity and user bean held in Session. clone gives the copy its own extra map, while the other
 * references stay shared with the original.
 */
package com.sybase.base.beans;

import android.app.Activity;

import com.sybase.base.R;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;
import com.sybase.base.webservices.MBWebServices;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
A send money request for the AS (AXIS Server)
*/
public class PayPeople_SendMoney implements Cloneable {
  
	public Account        	  	account = null;
	public PayPeople_Contact  	payPeopleContact = null;
	public String         		sessionId = "";
	/**
	 * -1 means no amount is set, and getXML then writes an empty amount element.
	 */
	public long           		amount = -1;
	public SpeedData      		speedData = null;
	public String         		messageSubject = "";
	public String         		message = "";
	public Date           		date = null;
	public String         		statusCode = "";
	public String         		twoFactorTokenId = "";
	public String         		confirmationId = "";
	public String         		statusMessage = "";
	public String		  		recurring = "N";
	public ExtraMap       		extra = null; 
       
    //constructors
    public PayPeople_SendMoney() { extra = new ExtraMap(); }
    public PayPeople_SendMoney(StringBuffer xml) {extra = new ExtraMap(); parse(xml); }
    
    public static final String PPSENDMONEY_EMAIL = "MESSAGEEMAIL";
    /**
     * Returns "" when Session holds no current activity. A missing or empty fullname falls back to
     * "I". The first placeholder of the subject resource gets the name, and the second gets the
     * currency symbol resource followed by the formatted amount.
     */
    public String getDisplayMessageSubject() {
    	String displayMessageSubject = "";
    	Activity appActivity = (Activity)Session.getVal("currentActivity");
    	if ( appActivity != null ) {
    		UserBean userBean = null;
    		String fullName = "";
    		if ( ( userBean = (UserBean)Session.getVal("user_Bean") ) != null ) {
    			if ( userBean.extra != null ) {
    				fullName = userBean.extra.get("fullname");
    			}
    		}
    		
    		if ( fullName == null ||
    		     "".equals(fullName) ) {
    			fullName = "I";
    		}
    		
    		String s = MBWebServices.axisAmountFromLong(amount);
    		
    		displayMessageSubject = MessageFormat.format(appActivity.getString(R.string.ppPayAPersonMessageSubject), 
    				fullName, 
    				appActivity.getString(R.string.ppDefaultCurrencySymbol)+s);
    	}
    	
    	return displayMessageSubject;
    }
   
    //---------------------------------------------------------------
    /**
    Return an XML string representation of this object
    @return a string matching Schema definitions
    */
    public String getXML() {
        // The send date and today are compared as MM/dd/yyyy strings in the US locale. A date on
        // today's calendar day leaves out startDate, and any other day, earlier or later, is
        // written.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy",java.util.Locale.US); 
        String sendDate = formatter.format(date);
        String today = formatter.format(new Date());
    	    if (today.equals(sendDate)) sendDate = null;
    	    StringBuffer sb = new StringBuffer("<ns1:sendMoneyData xmlns:ns1=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
        sb.append("<ns1:contactTokenId>"+payPeopleContact.getDefaultContactToken().id+"</ns1:contactTokenId>\n");
        sb.append("<ns1:sessionId>"+sessionId+"</ns1:sessionId>\n");
        sb.append("<ns1:fromCFIID>"+account.extra.get("CFIID")+"</ns1:fromCFIID>\n");
        // Free-text fields go through Util.escapeHtml, while ids such as sessionId, fromCFIID and
        // the token id are written unescaped.
        sb.append("<ns1:messageSubject>"+Util.escapeHtml(messageSubject)+"</ns1:messageSubject>\n");
        sb.append("<ns1:amount>"+( amount != -1 ? Common.axisAmountFromLong(amount) : "" )+"</ns1:amount>\n");
        sb.append("<ns1:speed>"+Util.escapeHtml(speedData.name)+"</ns1:speed>\n");
        sb.append(sendDate!=null?
        		"<ns1:startDate>"+sendDate+"</ns1:startDate>\n"
        		:"");
        sb.append("<ns1:message>"+Util.escapeHtml(message)+"</ns1:message>\n");
        sb.append("<ns1:twoFactorTokenId>"+Util.escapeHtml(twoFactorTokenId)+"</ns1:twoFactorTokenId>\n");
        // The default contact token is fetched again here, so its id and type come from two
        // separate calls.
        sb.append("<ns1:contactTokenType>"+payPeopleContact.getDefaultContactToken().type+"</ns1:contactTokenType>\n");
        
        //extra data
        if (extra != null) sb.append(extra.getXML());
        
        sb.append("</ns1:sendMoneyData>\n");
        return sb.toString();
    }

	//-------------------------------------------------------------
	/**
	Parse XML into the object (no data is read)
	@param	sb		the XML to parse
	*/
	public void parse(StringBuffer sb) {}
    
	
	@Override
    	/**
    	Override the default object clone() method to provide a usable copy of the object
    	*/
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies references, so account, payPeopleContact, speedData and date are
        // shared with the original.
        PayPeople_SendMoney dupe = (PayPeople_SendMoney)super.clone();                    //clone default object elements (primitives)

        //deep-copy mutable data
        dupe.extra = (ExtraMap)this.extra.clone();    //deep-clone the extra object map
        return dupe;
    }
}
