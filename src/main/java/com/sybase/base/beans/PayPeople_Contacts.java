/*
 * Holds the contact lists for the pay-people service and builds the request XML sent to it. parse
 * takes each contact block from the response's contacts element, turns it into a PayPeople_Contact
 * and adds it to popmoneyContacts. getDeviceContacts reads the phone's address book into
 * deviceContacts. sortContactList orders a list with PayPeople_Contact.compare and then marks
 * which rows show a letter header, and that header marking only groups correctly on a sorted list.
 * The lookup methods and updatePopmoneyContact scan only popmoneyContacts, so they find nothing
 * until parse has filled it.
 */
package com.sybase.base.beans;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.sybase.base.common.LogCat;
import com.sybase.base.webservices.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
An contacts object for contact from the AS (AXIS Server)
*/
public class PayPeople_Contacts {
	public String         userStatus = "";
    public String         statusCode = "";
    public String         statusMessage = "";
    public String		  errWarnDisplayMessage = "";
    public ExtraMap       extra = null; 
    /**
     * Filled by parse, which appends without clearing, so parsing a second response into the same
     * object adds its contacts after the first.
     */
    public ArrayList<PayPeople_Contact> popmoneyContacts = new ArrayList<PayPeople_Contact>();
    /**
     * Filled by getDeviceContacts, which also appends, so each call adds another copy of every
     * qualifying address-book row.
     */
    public ArrayList<PayPeople_Contact> deviceContacts = new ArrayList<PayPeople_Contact>();

    //constructors
    public PayPeople_Contacts() { extra = new ExtraMap(); }
    /**
     * extra is created before parse runs, so the parse step always has a map to write into.
     */
    public PayPeople_Contacts(StringBuffer xml) {extra = new ExtraMap(); parse(xml); }
   
    //---------------------------------------------------------------
    /**
    Return an XML string representation of this object
    @return a string matching Schema definitions
    */
    public static String getXML(UserBean user,CE_SSO cE_SSO) {
    
        // The result is empty unless user, cE_SSO and cE_SSO.sessionId are all non-null. Otherwise
        // it is the user element followed by a sessionId element, with no single enclosing root.
        StringBuffer sb = new StringBuffer("");
        if (user!=null&&cE_SSO!=null&&cE_SSO.sessionId!=null){
        		String cashEdgeSSOSessionId = cE_SSO.sessionId;
            sb.append(getUserXML(user));
            sb.append("<ns1:sessionId>"+cashEdgeSSOSessionId+"</ns1:sessionId>");
        }
        return sb.toString();
    }
    
    /**
     * Uses the same null guard as getXML. The one contact's XML comes from
     * PayPeople_Contact.getAddEditContactXML, with isAdd passed through unchanged. That XML is
     * wrapped with the session id and an empty extraMap inside addEditContactRequest.
     */
    public static String getAddEditContactXML(UserBean user,CE_SSO cE_SSO,PayPeople_Contact contact,Boolean isAdd) {
    	    
        StringBuffer sb = new StringBuffer("");
        if (user!=null&&cE_SSO!=null&&cE_SSO.sessionId!=null){
        		String cashEdgeSSOSessionId = cE_SSO.sessionId;
            sb.append(getUserXML(user));
            sb.append("<ns1:addEditContactRequest>");
            // The session id is written as-is, without the escaping that xmlText applies to the
            // user fields.
            sb.append("<ns1:sessionId>"+cashEdgeSSOSessionId+"</ns1:sessionId>");
            sb.append("<ns1:extraMap xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ns1:size=\"0\"></ns1:extraMap>");
            sb.append("<ns1:contacts>");
            sb.append(PayPeople_Contact.getAddEditContactXML(contact,isAdd));
            sb.append("</ns1:contacts>");
            sb.append("</ns1:addEditContactRequest>");
            
        }
        return sb.toString();
    }
    /**
     * Plain user fields go through xmlText, and the extraMap entries go through cdata. Because
     * both use String.valueOf, a null field is written as the text "null". The exceptions are
     * channelSessionId and authenticated, which are left out entirely when null.
     */
    public static String getUserXML(UserBean user) {
    	    StringBuffer sb = new StringBuffer("");
    	    if (user!=null) {
    	    		sb.append("<ns1:user xmlns:ns1=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r");
    	    		sb.append("<ns1:userId>"+xmlText(user.userId)+"</ns1:userId>");
    	    		sb.append("<ns1:backendUserId>"+xmlText(user.userId)+"</ns1:backendUserId>");
    	    		sb.append("<ns1:password>(null)</ns1:password>");	
    	    		sb.append("<ns1:type>"+xmlText(user.type)+"</ns1:type>");
    	    		sb.append("<ns1:locale>"+xmlText(user.locale)+"</ns1:locale>");
    	    		if (user.channelSessionId!=null) sb.append("<ns1:channelSessionId>"+xmlText(user.channelSessionId)+"</ns1:channelSessionId>");
    	    		if (user.authenticated!=null) sb.append("<ns1:authenticated>"+xmlText(user.authenticated)+"</ns1:authenticated>");
    	    		sb.append("<ns1:channelName>"+xmlText(user.channelName)+"</ns1:channelName>");
    	        sb.append("<ns1:extraMap xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ns1:size=\"20\">\r");
    	        sb.append("<ns1:entry ns1:key=\"timezone\" xsi:type=\"xsd:string\"><![CDATA["+cdata(user.timezone)+"]]></ns1:entry>");
    	        sb.append("<ns1:entry ns1:key=\"appName\" xsi:type=\"xsd:string\"><![CDATA["+cdata(user.appName)+"]]></ns1:entry>");
    	        sb.append("<ns1:entry ns1:key=\"osname\" xsi:type=\"xsd:string\"><![CDATA["+cdata(user.osname)+"]]></ns1:entry>");
    	        sb.append("<ns1:entry ns1:key=\"iphone\" xsi:type=\"xsd:string\"><![CDATA[NO]]></ns1:entry>");
    	        sb.append("<ns1:entry ns1:key=\"uuid\" xsi:type=\"xsd:string\"><![CDATA["+cdata(user.uuid)+"]]></ns1:entry>");
    	        // The OS version comes from the device the code runs on, not from the UserBean.
    	        sb.append("<ns1:entry ns1:key=\"osversion\" xsi:type=\"xsd:string\"><![CDATA["+cdata(android.os.Build.VERSION.RELEASE)+"]]></ns1:entry>");
    	        sb.append("<ns1:entry ns1:key=\"ipaddress\" xsi:type=\"xsd:string\"><![CDATA["+cdata(user.ipaddress)+"]]></ns1:entry>");
    	        sb.append("<ns1:entry ns1:key=\"version\" xsi:type=\"xsd:string\"><![CDATA["+cdata(user.version)+"]]></ns1:entry>");
    	        sb.append("<ns1:entry ns1:key=\"password\" xsi:type=\"xsd:string\"><![CDATA["+cdata(user.password)+"]]></ns1:entry>");
    	        sb.append("<ns1:entry ns1:key=\"userid\" xsi:type=\"xsd:string\"><![CDATA["+cdata(user.userId)+"]]></ns1:entry>");
    	        sb.append("<ns1:entry ns1:key=\"Cookie_\" xsi:type=\"xsd:string\"><![CDATA[Cookie]]></ns1:entry>");
    	        sb.append("<ns1:entry ns1:key=\"latitude\" xsi:type=\"xsd:string\"><![CDATA["+cdata(user.latitude)+"]]></ns1:entry>");
    	        // The user.extra lookups here need user.extra to be non-null, or building the
    	        // element throws.
    	        sb.append("<ns1:entry ns1:key=\"cashedgestatus\" xsi:type=\"xsd:string\"><![CDATA["+cdata(user.extra.get("cashedgestatus"))+"]]></ns1:entry>");
    	        sb.append("<ns1:entry ns1:key=\"Cookie_JSESSIONID\" xsi:type=\"xsd:string\"><![CDATA["+cdata(user.Cookie_JSESSIONID)+"]]></ns1:entry>");
    	        sb.append("<ns1:entry ns1:key=\"longitude\" xsi:type=\"xsd:string\"><![CDATA["+cdata(user.longitude)+"]]></ns1:entry>");
    	        sb.append("<ns1:entry ns1:key=\"devicetype\" xsi:type=\"xsd:string\"><![CDATA["+cdata(user.extra.get("devicetype"))+"]]></ns1:entry>");
    	        sb.append("<ns1:entry ns1:key=\"usertype\" xsi:type=\"xsd:string\"><![CDATA["+cdata(user.extra.get("usertype"))+"]]></ns1:entry>");
    	        sb.append("<ns1:entry ns1:key=\"Cookie_PMData\" xsi:type=\"xsd:string\"><![CDATA["+cdata(user.Cookie_PMData)+"]]></ns1:entry>");
    	        sb.append("<ns1:entry ns1:key=\"enrolledbillpay\" xsi:type=\"xsd:string\"><![CDATA["+cdata(user.extra.get("enrolledbillpay"))+"]]></ns1:entry>");
    	        sb.append("<ns1:entry ns1:key=\"AppGeoLegURL\" xsi:type=\"xsd:string\"><![CDATA["+cdata(user.extra.get("AppGeoLegURL"))+"]]></ns1:entry>");
    	    		sb.append("<ns1:entry ns1:key=\"timezone\" xsi:type=\"xsd:string\"><![CDATA["+cdata(user.timezone)+"]]></ns1:entry>");
    	        sb.append("</ns1:extraMap>\r");
    	    		sb.append("<ns1:profile-status><ns1:enum-class>com.sybase.mbanking.profile.enums.ProfileStatus</ns1:enum-class><ns1:enum-value>Active</ns1:enum-value></ns1:profile-status>");
    	    		sb.append("</ns1:user>\r");
    	    }
    	    return sb.toString();
    }
    /**
     * Splits any "]]>" in the value across two CDATA sections so the section cannot end early. For
     * example, "a]]>b" becomes "a]]]]><![CDATA[>b", which an XML parser reads back as "a]]>b".
     */
    private static String cdata(Object value) {
        return String.valueOf(value).replace("]]>", "]]]]><![CDATA[>");
    }
    private static String xmlText(Object value) {
        // & is replaced first so the &lt; and &gt; added next are not escaped again: "a<b&c"
        // becomes "a&lt;b&amp;c".
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    //-------------------------------------------------------------
	/**
	Parse XML and add data to the object
	@param	sb		a string matching PayPeople Contacts a Schema definition
	*/
	public void parse(StringBuffer sb) {
		try {
			// When the response has no contacts element, nothing is added and popmoneyContacts
			// keeps its current entries.
			String payPeopleContactsStr = Common.getTagInStr("contacts",sb.toString());
			if (payPeopleContactsStr!=null) {
				StringBuffer sb2 = new StringBuffer(payPeopleContactsStr);
				// The start marker must match the text exactly, including the namespace
				// declaration. A contact written with another prefix or attribute order is not
				// found.
				String[] start = {"<ns0:contact xmlns:ns0=\"http://services.mbanking.sybase.com/schema\">"};  
				String[] end = {"</ns0:contact>"};
				int j = 0;
				int idx = 0;
				int lastPos = 0;
				// Each search starts at lastPos, which is set to the end-marker position of the
				// previous contact. This makes the scan move forward and read each block once. The
				// text between the start and end positions is handed to the PayPeople_Contact
				// constructor to parse.
				while ((idx = Common.findSequence(start,sb2,lastPos))!=-1) {	//found one
		    		j = Common.findSequence(end,sb2,idx);
		    		PayPeople_Contact payPeopleContact = new PayPeople_Contact(new StringBuffer(sb2.substring(idx,j)));
		    		popmoneyContacts.add(payPeopleContact);
		    		lastPos = j;
			   }
			}	   
		}
        catch (Throwable t) {
        		// Contacts added before the failure stay in popmoneyContacts, so a partial list
        		// can result.
        		LogCat.Log(LogCat.e,this,".parse (payPeopleContacts)",t);
        }
	}
    
    /**
     * Queries the Android contacts provider for only _id and display_name, with no filter and no
     * sort order, so rows arrive in the provider's order. Reading this provider needs the
     * READ_CONTACTS permission.
     */
    public void getDeviceContacts(Context context) {
    		Uri uri = ContactsContract.Contacts.CONTENT_URI;
    		String[] projection = new String[] {
    		    "_id",
    		    "display_name"
    		};
    		String selection = null;
    		String[] selectionArgs = null;
    		String sortOrder = null;
    		ContentResolver cr = context.getContentResolver();
    		Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
    		if(cursor.getCount() > 0) {                   
    		    while (cursor.moveToNext()) {  
    		       String phoneContactId = cursor.getString(cursor.getColumnIndex("_id")) ;
    		       String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
    		       PayPeople_Contact pc = new PayPeople_Contact();
    		       if(phoneContactId!=null) pc.phoneContactID = phoneContactId;
    		       // Rows with a null or empty display name are skipped entirely, so
    		       // deviceContacts can be shorter than the cursor.
    		       if(displayName!=null&&displayName.length()>0){
    		    	 	pc.displayName = displayName;
    		    	 	String firstName = "";
    		    	 	String lastName = "";
    		    	 	//get firstName,lastName from displayName;
    		    	 	if (displayName.contains(",")) {
    		    	 		int i = displayName.indexOf(",");
    		    	 		lastName = displayName.substring(0, i).trim();
    		    	 		firstName = displayName.substring(i+1).trim();
    		    	 	}else if (displayName.contains(" ")) {
    		    	 		int i = displayName.lastIndexOf(" ");
    		    	 		firstName = displayName.substring(0, i).trim();
    		    	 		lastName = displayName.substring(i+1).trim();
    		    	 	} else {
    		    	 		firstName = displayName;
    		    	 	}
    		    	 	if (firstName!=null) pc.firstName = firstName;
    	 	 			if (lastName!=null) 	pc.lastName =  lastName;
    	 	 			// Called after the names are set and before the contact is added to the
    	 	 			// list.
    	 	 			pc.prepForList(false);
    	 	 		  this.deviceContacts.add(pc);	
    		       }
    		    }
    		}
    		// Closed after the loop so the cursor is released even when no row was added.
    		cursor.close();
    }
    /**
     * The first contact always shows its header. Each later contact shows one only when its
     * sortHeaderLetter differs from the previous contact's. For example, letters A, A, B give
     * true, false, true. The starting "#" is replaced at index 0, so it is never compared, and an
     * empty list is left untouched.
     */
    public void markHeaderItems(ArrayList<PayPeople_Contact> contacts) {

    		String currentHeader="#";
    		for (int i = 0; i < contacts.size(); i++) {
    			PayPeople_Contact aContact = contacts.get(i);
    		    String newHeader = aContact.sortHeaderLetter;
    	 	    if (i == 0) {
    			  aContact.isHeaderVisible = true;
    			  currentHeader = newHeader;
    		    } else if (newHeader.equals(currentHeader)) {
    			  aContact.isHeaderVisible= false;
    		    } else {
    			  aContact.isHeaderVisible= true;
    			  currentHeader = newHeader;
    		    }
    	    } 
    }
    /**
     * Sorts the given list in place before marking headers. Headers must be marked after sorting,
     * or equal letters may not be adjacent.
     */
    public void sortContactList( ArrayList<PayPeople_Contact> contacts){  
    		
		PayPeopleContactComparator comparator = new PayPeopleContactComparator(); 
    	    Collections.sort(contacts, comparator); 
    	    markHeaderItems(contacts); 
    } 
    /**
     * Returns at the first contact whose containsName matches, without checking the others.
     */
    public Boolean containsContactName(String firstName, String lastName) {
		for (PayPeople_Contact aContact : popmoneyContacts) {
			if (aContact.containsName(firstName, lastName))
				return true;
		}
		return false;
	}
	/**
	 * Logs which contact holds the address before returning true on the first match.
	 */
	public Boolean containsEmailAddress(String emailAddress) {
		for (PayPeople_Contact aContact : popmoneyContacts) {
			if (aContact.containsEmailAddress(emailAddress)) {
				LogCat.Log(LogCat.d, this, ".containsEmailAddress: emailAddress=" + emailAddress
						+ " is one of the tokens for " + aContact.displayName);
				return true;
			}
		}
		return false;
	}
	/**
	 * The suspended check is left to each PayPeople_Contact, and the loop returns on the first
	 * contact that reports one.
	 */
	public Boolean hasSuspendedEmailAddress(String emailAddress) {
		for (PayPeople_Contact aContact : popmoneyContacts) {
			if (aContact.hasSuspendedEmailAddress(emailAddress)) {
				LogCat.Log(LogCat.d, this, ".hasSuspendedEmailAddress: emailAddress=" + emailAddress
						+ " is a suspended token for " + aContact.displayName);
				return true;
			}
		}
		return false;
	}
	public Boolean containsPhoneNumber(String phoneNumber) {
		for (PayPeople_Contact aContact : popmoneyContacts) {
			if (aContact.containsPhoneNumber(phoneNumber)) {
				LogCat.Log(LogCat.d, this, ".containsPhoneNumber: phoneNumber=" + phoneNumber
						+ " is one of the tokens for " + aContact.displayName);
				return true;
			}
		}
		return false;
	}
	public Boolean hasSuspendedPhoneNumber(String phoneNumber) {
		for (PayPeople_Contact aContact : popmoneyContacts) {
			if (aContact.hasSuspendedPhoneNumber(phoneNumber)) {
				LogCat.Log(LogCat.d, this, ".hasSuspendedPhoneNumber: phoneNumber=" + phoneNumber
						+ " is a suspended token for " + aContact.displayName);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Replaces only the first entry with an equal contactId. When none matches, the list is
	 * unchanged and the updated contact is not added.
	 */
	public void updatePopmoneyContact(PayPeople_Contact payPeopleContact_updated) {
		for (int i=0; i < popmoneyContacts.size(); i++) {
			if ( popmoneyContacts.get(i).contactId.equals(payPeopleContact_updated.contactId) ) {
				popmoneyContacts.set(i, payPeopleContact_updated);
				break;
			}
		}
	}
	/**
	 * Delegates to PayPeople_Contact.compare so the sort order and header letters come from one
	 * place.
	 */
	private class PayPeopleContactComparator implements Comparator<PayPeople_Contact> {

	    @Override 
	    public int compare(PayPeople_Contact m1, PayPeople_Contact m2) { 
	        return PayPeople_Contact.compare(m1, m2); 
	    } 
	} 
}
