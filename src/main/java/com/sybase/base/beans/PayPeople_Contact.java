/*
 * Holds one payee contact for a people-payment feature: names, status, and three lists of account,
 * email and phone tokens. The contact is filled either from service XML by parse, which reads the
 * fields, rebuilds the display and sort names through prepForList and splits the repeated token
 * elements into the lists, or from a reply naming up to two new tokens. The lists are then queried
 * for default, new, suspended or matching tokens. New email and phone tokens are serialised back
 * by getAddEditContactXML. Other helpers order contacts for a sectioned list and read a device
 * contact's phone numbers and emails.
 */
package com.sybase.base.beans;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class PayPeople_Contact implements Cloneable {
	
	/**
	 * Compared exactly by the default-token getters, but the suspended checks compare the literal
	 * "Active" ignoring case.
	 */
	public static final String STATUS_ACTIVE = "Active";
	
	//declarations
	public String contactId = "";
	/**
	 * Set from parsed XML, or forced to STATUS_ACTIVE by parseNewContactTokens.
	 */
	public String contactStatus = "";
	public String firstName = "";
	public String lastName = "";
	public String displayName = ""; // Name derived from first/last for display purposes
	public String sortName = ""; // Name prepared for sorting
	public String sortHeaderLetter = "#"; // Letter to be used for the sort heading. "#" if not alphabetical 
	public Boolean isSortAlpha = true; // Boolean that is true if sort name begins with alpha character
	public Boolean isHeaderVisible = false; // For display logic (used as true if sort header cell is visible)
	/**
	 * The three lists are created by both constructors and copied by clone, so the add and search
	 * methods can use them without null checks.
	 */
	public ArrayList<PayPeople_ContactToken> contactAccountTokens = null;
	public ArrayList<PayPeople_ContactToken> contactEmailTokens = null;
	public ArrayList<PayPeople_ContactToken> contactPhoneTokens = null;
	/**
	 * Preferred by both default-token getters when its status is STATUS_ACTIVE;
	 * getDefaultEmailToken also needs its type to be Email.
	 */
	public PayPeople_ContactToken selectedContactToken = null;
	/**
	 * Used as the CONTACT_ID selection argument in the device contact lookups; while empty, both
	 * lookups return an empty list without querying.
	 */
	public String phoneContactID = "";
	
	/**
	 * Filled by parse from the same XML as the contact fields.
	 */
	public ExtraMap extra = new ExtraMap();
	
	// Constructor(s) ---------------------------------------------------------------

	public PayPeople_Contact() {
		this.contactAccountTokens = new ArrayList<PayPeople_ContactToken>();
		this.contactEmailTokens = new ArrayList<PayPeople_ContactToken>();
		this.contactPhoneTokens = new ArrayList<PayPeople_ContactToken>();
	}
	
	/**
	 * The lists must exist before parse runs, because parse appends tokens to them.
	 */
	public PayPeople_Contact(StringBuffer xmlSB) {
		this.contactAccountTokens = new ArrayList<PayPeople_ContactToken>();
		this.contactEmailTokens = new ArrayList<PayPeople_ContactToken>();
		this.contactPhoneTokens = new ArrayList<PayPeople_ContactToken>();
		parse(xmlSB);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Object clone() throws CloneNotSupportedException {
	    // Object.clone copies field references, so selectedContactToken and extra stay shared with
	    // the original.
	    PayPeople_Contact payPeopleContact = (PayPeople_Contact) super.clone();
	    // Each list is a new ArrayList holding the same token objects, so adding to or removing
	    // from the copy's lists leaves the original's lists untouched, but editing a token changes
	    // both.
	    payPeopleContact.contactAccountTokens = new ArrayList<PayPeople_ContactToken>(this.contactAccountTokens);
	    payPeopleContact.contactEmailTokens = new ArrayList<PayPeople_ContactToken>(this.contactEmailTokens);
	    payPeopleContact.contactPhoneTokens = new ArrayList<PayPeople_ContactToken>(this.contactPhoneTokens);
	    return payPeopleContact;
	}
	
	// Misc methods -----------------------------------------------------------------
	
	public Boolean containsName( String firstNameParam, String lastNameParam ) {
		// Both names are compared ignoring case; a null argument makes equalsIgnoreCase return
		// false.
		if( this.firstName.equalsIgnoreCase(firstNameParam) &&
			this.lastName.equalsIgnoreCase(lastNameParam) ) { 
			return true;
		} else {
			return false;
		}
	}
	
	public String getXML(String rootElementName) {
		
		return "(Not coded)";
	}
	
	public String getXML() {
		// Uses "contact" as the root element name.
		return this.getXML("contact");
	}
	
	
	public static String getAddEditContactXML(PayPeople_Contact contactParam, Boolean isNew) {
		
		// A null contact yields an empty string.
		StringBuffer sb = new StringBuffer("");
		
		if (contactParam != null) {
			
			sb.append("<ns1:contact>");
			
			if (!isNew) {
				// Only edits carry the id and a literal "(null)" status.
				sb.append("<ns1:contactId>"+contactParam.contactId+"</ns1:contactId>");
				sb.append("<ns1:contactStatus>(null)</ns1:contactStatus>");
			}
			
			// Split any CDATA terminator in the names so it can't end the section early
			sb.append("<ns1:firstName><![CDATA["+contactParam.firstName.replace("]]>", "]]]]><![CDATA[>")+"]]></ns1:firstName>");
			// For example "a]]>b" becomes "a]]]]><![CDATA[>b", two sections whose text joins back
			// into "a]]>b".
			sb.append("<ns1:lastName><![CDATA["+contactParam.lastName.replace("]]>", "]]]]><![CDATA[>")+"]]></ns1:lastName>");
			sb.append("<ns1:extraMap xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ns1:size=\"0\"></ns1:extraMap>");
			
			// Account tokens are never written; only email and phone tokens for which isNew() is
			// true are added.
			for (PayPeople_ContactToken currToken : contactParam.contactEmailTokens) {
				// Only include new tokens
				if (currToken.isNew()) {
					sb.append(PayPeople_ContactToken.getAddXML( currToken ));
				}
			}
			
			for (PayPeople_ContactToken currToken : contactParam.contactPhoneTokens) {
				// Only include new tokens
				if (currToken.isNew()) {
					sb.append(PayPeople_ContactToken.getAddXML( currToken ));
				}
			}
			
			sb.append("</ns1:contact>");
		}
		
    	return sb.toString();

	}

		
	public void parse ( StringBuffer xmlSB ) {
		String strTemp;
		try {
			
			// Only contactId and contactStatus are passed through Util.unescapeHtml; the names are
			// stored as returned.
			strTemp = Common.useTag( "contactId", xmlSB );
			if (strTemp != null) contactId = Util.unescapeHtml(strTemp);
			strTemp = Common.useTag( "contactStatus", xmlSB );
			if (strTemp != null) contactStatus = Util.unescapeHtml(strTemp);
			strTemp = Common.useTag( "firstName", xmlSB );
			if (strTemp != null) firstName = strTemp;
			strTemp = Common.useTag( "lastName", xmlSB );
			if (strTemp != null) lastName = strTemp;
			
			// Runs after the names are read so displayName and sortName reflect them; true forces
			// displayName to be rebuilt.
			prepForList( true );
			
			// Each token block is handed to parseContactTokens, which appends to the lists, so
			// parsing twice into one object duplicates tokens.
			strTemp = Common.useTag( "contactAccountToken", xmlSB, Common.TagStructure.TagDuplicated );
			if (strTemp != null) {
				parseContactTokens(strTemp,"contactAccountToken");
			}
			
			strTemp = Common.useTag( "contactEmailToken", xmlSB, Common.TagStructure.TagDuplicated );
			if (strTemp != null) {
				parseContactTokens(strTemp,"contactEmailToken");
			}
			
			strTemp = Common.useTag( "contactPhoneToken", xmlSB, Common.TagStructure.TagDuplicated );
			if (strTemp != null) {
				parseContactTokens(strTemp,"contactPhoneToken");
			}
			
			extra.parse(xmlSB);
			
		} catch( Exception e ) {
			// Any exception is logged and swallowed, leaving the fields read before the failure in
			// place.
			LogCat.Log( LogCat.e, this, ".parse", e );
		}
	}
	
	/**
	 * Reads a reply that gives a contactId and up to two tokens numbered 0 and 1, and resets the
	 * names to empty and the status to Active.
	 */
	public void parseNewContactTokens(StringBuffer xmlSB) {

		String strTemp;
		try {
			
			strTemp = Common.useTag( "contactId", xmlSB );
			if (strTemp != null) contactId = strTemp;
			contactStatus = PayPeople_Contact.STATUS_ACTIVE;
			firstName = "";
			lastName = "";
			
			// Create and parse a new email or a phone token
			strTemp = Common.useTag( "tokenId0", xmlSB );
			if (strTemp != null) {
				PayPeople_ContactToken contToken = new PayPeople_ContactToken();
				contToken.id = strTemp;
				strTemp = Common.useTag( "tokenValue0", xmlSB );
				if (strTemp != null) contToken.value = strTemp;
				strTemp = Common.useTag( "tokenStatus0", xmlSB );
				if (strTemp != null) contToken.status = strTemp;
				strTemp = Common.useTag( "tokenType0", xmlSB );
				if (strTemp != null) contToken.type = strTemp;
				// Tokens made here are never marked as the last used token.
				contToken.lastToken = false;
				// The type is matched ignoring case; a token of any other type is built but not
				// kept.
				if (contToken.type.equalsIgnoreCase("Email")){
					contactEmailTokens.add(contToken);
				} else if (contToken.type.equalsIgnoreCase("Phone")) {
					contactPhoneTokens.add(contToken);
				}
			}
			
			strTemp = Common.useTag( "tokenId1", xmlSB );
			if (strTemp != null) {
				PayPeople_ContactToken contToken = new PayPeople_ContactToken();
				contToken.id = strTemp;
				strTemp = Common.useTag( "tokenValue1", xmlSB );
				if (strTemp != null) contToken.value = strTemp;
				strTemp = Common.useTag( "tokenStatus1", xmlSB );
				if (strTemp != null) contToken.status = strTemp;
				strTemp = Common.useTag( "tokenType1", xmlSB );
				if (strTemp != null) contToken.type = strTemp;
				contToken.lastToken = false;
				if (contToken.type.equalsIgnoreCase("Email")){
					contactEmailTokens.add(contToken);
				} else if (contToken.type.equalsIgnoreCase("Phone")) {
					contactPhoneTokens.add(contToken);
				}
			}
		} catch( Exception e ) {
			LogCat.Log( LogCat.e, this, ".parse", e );
		}
		
	}

	/**
	 * displayName is kept when already set unless refreshDisplayNameBoolean is true; sortName,
	 * sortHeaderLetter and isSortAlpha are always recomputed.
	 */
	public void prepForList( Boolean refreshDisplayNameBoolean ) {
		
		// displayName is what will display for record in contact list.
		if( displayName == null || displayName.length() == 0 || refreshDisplayNameBoolean) {
			// Gives firstName, a space only if firstName is not empty, then lastName: "Ann" and
			// "Lee" give "Ann Lee", and "" and "Lee" give "Lee".
			displayName = firstName;
			if( displayName.length() > 0 ) displayName += " ";
				displayName += lastName;
		}
		
		// Last name first for sorting: "Ann" and "Lee" give "Lee, Ann"; with no last name the
		// first name is used; with neither, displayName is used.
		sortName = lastName;
		if( sortName.length() > 0 ) {
			if( firstName.length() > 0 ) {
				sortName += ", " + firstName;
			}
		} else {
			if( firstName.length() > 0 ) {
				sortName = firstName;
			} else {
				sortName = displayName;
			}
		}
		
		if( sortName.length() > 0 ) {
			// The first character, uppercased with the US locale, heads the section; "lee, Ann"
			// gives "L".
			sortHeaderLetter = String.valueOf( sortName.charAt(0) ).toUpperCase(Locale.US);
			if(sortHeaderLetter.compareTo("A") >= 0 && sortHeaderLetter.compareTo("Z") <= 0 ) {
				isSortAlpha = true;
			} else {
				// A non-letter start such as "7Eleven" files the contact under "#".
				sortHeaderLetter = "#";
				isSortAlpha = false;
			}
		} else {
			// With an empty sort name sortHeaderLetter keeps its previous value, "#" for a new
			// object.
			isSortAlpha = false;
		}
	}
	
	
	/**
	 * Walks every <ns0:tag>…</ns0:tag> pair in order, parses each body as a token and files it by
	 * exact, case-sensitive type; a type other than "Acount", "Email" or "Phone" is dropped.
	 */
	protected void parseContactTokens(String contactTokensString, String contactTokenTagName) {
		int pos1 = 0;
		int pos2 = 0;
		int pos3 = 0;
		String startTag = "<ns0:" + contactTokenTagName + ">";
		String endTag = "</ns0:" + contactTokenTagName + ">";
		String tagXML;

		String strTemp;
		Boolean moreToProcess = true;

		while (moreToProcess) {
			// The search resumes from pos2, which is 0 the first time and afterwards points just
			// past the previous end tag.
			pos1 = contactTokensString.indexOf(startTag, pos2);
			if (pos1 != -1) {
				// pos3 is where the body begins; for "contactEmailToken" the start tag is 23
				// characters long, so a pair starting at 0 has its body begin at 23.
				pos3 = pos1 + startTag.length();
				pos2 = contactTokensString.indexOf(endTag, pos1);
				if (pos2 != -1) {
					tagXML = contactTokensString.substring(pos3, pos2);
					strTemp = tagXML.trim();

					StringBuffer contactTokenXML = new StringBuffer(strTemp);
					
					// Blank bodies are skipped without creating a token.
					if (strTemp.length() > 0) {
						PayPeople_ContactToken contactToken = new PayPeople_ContactToken();
						// Parse and place in appropriate contact token list
						contactToken.parse(contactTokenXML);
						if (contactToken.type.equals( "Acount" ) ) {
							contactAccountTokens.add(contactToken);
						} else if (contactToken.type.equals( "Email" )) {
							contactEmailTokens.add(contactToken);
						} else if (contactToken.type.equals( "Phone" )) {
							contactPhoneTokens.add(contactToken);
						}
					}
					
					pos2 += endTag.length(); // Skip past currently captured Token. Otherwise pos2 would point into first tag
				} else {
					// A start tag with no matching end tag stops the scan; earlier tokens stay in
					// the lists.
					moreToProcess = false;
				}
			} else {
				moreToProcess = false;
			}
		}
		
	}
	
	/**
	 * Get the default email token and return it. <code>null</code> if there are no email tokens.
	 */
	public PayPeople_ContactToken getDefaultEmailToken() {
		
		PayPeople_ContactToken defaultContactToken = null;
		
		// A selected token wins only if it is an Email token with a non-null status equal to
		// Active.
		if ((selectedContactToken != null) && 
				("Email".equalsIgnoreCase(selectedContactToken.type)) &&
				(selectedContactToken.status != null) &&	
				(selectedContactToken.status.equals( STATUS_ACTIVE ))) {
		
			defaultContactToken = selectedContactToken;
			
		} else if ( (contactEmailTokens != null) &&
				(contactEmailTokens.size()>0) ) {
			
			// If there is a last default token, make it the one selected
			for (PayPeople_ContactToken contactToken : contactEmailTokens) {
				// Otherwise the first email token marked lastToken and active is chosen.
				if ((contactToken.lastToken) &&
					(STATUS_ACTIVE.equals(contactToken.status))) {

					defaultContactToken = contactToken;
					break;
				}
			}
			
			// If a last default account token was not found, choose the first in the list
			if (defaultContactToken == null) {
				// With no such token the first email is returned whatever its status; the method
				// returns null only when the list is null or empty.
				defaultContactToken = contactEmailTokens.get(0);
			}
			
		} 
		
		return defaultContactToken;
	}
	
	/**
	 * Returns the default contact token, which may be one of
	 *  payPeopleContact.selectedContactToken, default payPeopleContact.contactAccountTokens or
	 *  default payPeopleContact.contactEmailTokens or
	 *  default payPeopleContact.contactPhoneTokens in that order.
	 */
	public PayPeople_ContactToken getDefaultContactToken() {
		
		PayPeople_ContactToken defaultContactToken = null;
		
		// Unlike the email getter, the selected token's type is not checked here, only that it is
		// active.
		if ((selectedContactToken != null) && 
				(selectedContactToken.status.equals( STATUS_ACTIVE ))) {
		
			defaultContactToken = selectedContactToken;
			
		} else {

			// First pass: the first active lastToken token, searching accounts, then emails, then
			// phones, each list only while nothing has been found.
			if ( (contactAccountTokens != null) &&
					(contactAccountTokens.size()>0) &&
					(contactAccountTokens.get(0) != null) ) {
				// If there's a last default account token, make it the one selected
				for (PayPeople_ContactToken contactToken : contactAccountTokens) {
					if ((contactToken.lastToken) &&
						(contactToken.status.equals( STATUS_ACTIVE ))) {

						defaultContactToken = contactToken;
						break;
					}
				}
			}
			
			if ((defaultContactToken == null) && 
					(contactEmailTokens != null) &&
					(contactEmailTokens.size()>0) &&
					(contactEmailTokens.get(0) != null) ) {
				
				// If there is a last default email token, make it the one selected
				for (PayPeople_ContactToken contactToken : contactEmailTokens) {
					if ((contactToken.lastToken) &&
						(contactToken.status.equals( STATUS_ACTIVE ))) {

						defaultContactToken = contactToken;
						break;
					}
				}
			} 

			if ((defaultContactToken == null) &&
					(contactPhoneTokens != null) &&
					(contactPhoneTokens.size()>0) &&
					(contactPhoneTokens.get(0) != null)) {
				
				// If there is a last default phone token, make it the one selected
				for (PayPeople_ContactToken contactToken : contactPhoneTokens) {
					if ((contactToken.lastToken) &&
						(contactToken.status.equals( STATUS_ACTIVE ))) {

						defaultContactToken = contactToken;
						break;
					}
				}
			} 

			// Second pass: only the first element of each list is tried, in the same order, and it
			// must be active.
			if (defaultContactToken == null) {
				if ( (contactAccountTokens != null) &&
						(contactAccountTokens.size()>0) &&
						(contactAccountTokens.get(0) != null) &&
						(contactAccountTokens.get(0).status.equals( STATUS_ACTIVE )) ) {
					// The first active account of the contact will be used
					defaultContactToken = contactAccountTokens.get(0);
					
				} else if( ( contactEmailTokens != null ) && 
						   ( contactEmailTokens.size()>0 ) &&
			               ( contactEmailTokens.get( 0 ) != null ) &&
			               ( contactEmailTokens.get( 0 ).status.equals( STATUS_ACTIVE ) ) ) { 
					// The first active email of the contact will be used
					defaultContactToken = contactEmailTokens.get(0);
					
				} else if( ( contactPhoneTokens != null ) && 
						   ( contactPhoneTokens.size()>0 ) &&
				           ( contactPhoneTokens.get( 0 ) != null ) &&
				           ( contactPhoneTokens.get( 0 ).status.equals( STATUS_ACTIVE ) ) ) {
					// The first active phone number of the contact will be used
					defaultContactToken = contactPhoneTokens.get(0);
				} else {
					// Create an empty contact token
					defaultContactToken = new PayPeople_ContactToken();
				}
			}
		} 
		
		return defaultContactToken;
		
	}
	
	/**
	 * Returns the first token with isNew() true in the email or phone list, with the type matched
	 * ignoring case; any other type, including accounts, gives null.
	 */
	public PayPeople_ContactToken getNewContactToken(String contactTokenTypeParam) {
		
		PayPeople_ContactToken contactToken = null;
		
		if (contactTokenTypeParam.equalsIgnoreCase("Email")) {
			if ( (contactEmailTokens != null) &&
					(contactEmailTokens.size()>0) &&
		               (contactEmailTokens.get(0) != null) ) {
				
				for (PayPeople_ContactToken aToken : contactEmailTokens) {
					if(aToken.isNew()) {
						contactToken = aToken;
						break;
					}
				}
			}
		} else if (contactTokenTypeParam.equalsIgnoreCase("Phone")){
			if ( (contactPhoneTokens != null) &&
					(contactPhoneTokens.size()>0) &&
		               (contactPhoneTokens.get(0) != null) ) {
			
				for (PayPeople_ContactToken aToken : contactPhoneTokens) {
					if(aToken.isNew()) {
						contactToken = aToken;
						break;
					}
				}
			}
		}
		
		return contactToken;
	}
	
	/**
	 * Dispatches on the type ignoring case; a token of any other type is not added.
	 */
	public void addContactToken(PayPeople_ContactToken newToken) {

		if (newToken.type.equalsIgnoreCase("Acount")){
			addAccountToken(newToken);
		} else if (newToken.type.equalsIgnoreCase("Email")) {
			addEmailToken(newToken);
		} else if (newToken.type.equalsIgnoreCase("Phone")) {
			addPhoneToken(newToken);
		}  
	}

	/**
	 * Account-type tokens can only be added as PayPeople_ContactToken objects.
	 * 
	 * DEV NOTE: This overload is intentionally unimplemented. See {@link #addAccountToken(com.sybase.base.beans.PayPeople_ContactToken)}
	 */
	public PayPeople_ContactToken addAccountToken(String newTokenParam) {
		throw new RuntimeException("Not implemented. Account-type tokens can't be added from a string.");
	}

	public void addAccountToken(PayPeople_ContactToken newTokenParam) {
		contactAccountTokens.add( newTokenParam );
	}
	
	public PayPeople_ContactToken addEmailToken(String newTokenParam) {
		// Builds an Email token from the given string and returns it so the caller can set more
		// fields.
		PayPeople_ContactToken newToken = new PayPeople_ContactToken(newTokenParam,"Email");
		contactEmailTokens.add( newToken );
		return newToken;
	}
	
	public void addEmailToken(PayPeople_ContactToken newTokenParam) {
		contactEmailTokens.add( newTokenParam );
	}

	
	public PayPeople_ContactToken addPhoneToken(String newTokenParam) {
		// Same as addEmailToken(String) but for a Phone token.
		PayPeople_ContactToken newToken = new PayPeople_ContactToken(newTokenParam,"Phone");
		contactPhoneTokens.add( newToken );
		return newToken;
	}

	public void addPhoneToken(PayPeople_ContactToken newTokenParam) {
		contactPhoneTokens.add( newTokenParam );
	}
	
	public ArrayList<String> getAndroidContactPhoneNumbers(Context contextParam) {
		
		ArrayList<String> phoneNumberList = new ArrayList<String>();
		// Queries the device contacts provider for every phone row whose CONTACT_ID equals
		// phoneContactID, using a bound argument rather than text in the selection.
		if(phoneContactID.length() > 0) {
	        ContentResolver cr = contextParam.getContentResolver();
	        // Set URI for phone record
	        Uri PHONE_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	        String CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
	        String DATA = ContactsContract.CommonDataKinds.Phone.NUMBER;
	        
	        // Get phone records of the contact
	        Cursor phoneCursor = cr.query(
	            PHONE_CONTENT_URI,
	            null,
	            CONTACT_ID + " = ?",
	            new String[] { phoneContactID },
	            null);
	
	        // getColumnIndexOrThrow throws IllegalArgumentException if the number column is
	        // missing.
	        int dataColumnIndex = phoneCursor.getColumnIndexOrThrow(DATA);
	        
	        while (phoneCursor.moveToNext()) {
	            String phoneNumber = phoneCursor.getString(dataColumnIndex);
	            // Each number is reduced to its digits and then reformatted by Util before it is
	            // collected, so the list holds formatted numbers, not the stored text.
	            phoneNumber = Util.stripToNumeric(phoneNumber);
	        	phoneNumber = Util.formatPhoneNumber(phoneNumber);
	        	phoneNumberList.add(phoneNumber);
	        }

			phoneCursor.close();
		}
		
        return phoneNumberList;
	}

	
	public ArrayList<String> getAndroidContactEmailAddresses(Context contextParam) {
		
		ArrayList<String> emailsList = new ArrayList<String>();
		
		if(phoneContactID.length() > 0) {

			// Specify the URL
			Uri EMAILS_CONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
			// Specify the columns we're interested in
			String[] PROJECTION = { ContactsContract.CommonDataKinds.Email.DATA };
			// Restrict to the email records of the contact
			String WHERE = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
			// Get details based on the URL and specified columns
			ContentResolver cr = contextParam.getContentResolver();
			// The projection asks only for the address column, so the cursor holds one column per
			// email row of the contact.
			Cursor cursor = cr.query(EMAILS_CONTENT_URI, PROJECTION, WHERE, new String[] { phoneContactID }, null);
			// getColumnIndex returns -1 rather than throwing when the column is absent.
			int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

			// Loop through the results and collect each email address
			while (cursor.moveToNext()) {
				String emailAddress = cursor.getString(columnIndex);
				emailsList.add(emailAddress);
			}
	
			cursor.close();
		}
		

		return emailsList;
		
	}
	
	
	/**
	 * True when some email token equals the address ignoring case and its status is anything but
	 * Active, also ignoring case; an active match alone gives false.
	 */
	public Boolean hasSuspendedEmailAddress( String searchEmailAddress ) {
		Boolean containsBoolean = false;
		for( PayPeople_ContactToken emailToken : contactEmailTokens ) {
			if( emailToken.value.equalsIgnoreCase( searchEmailAddress ) ) {
				if( !emailToken.status.equalsIgnoreCase( "Active" ) ) {
					containsBoolean = true;
					break;
				}
			}
		}
		return containsBoolean;
	}

	
	/**
	 * Matches the whole address ignoring case, whatever the token's status.
	 */
	public Boolean containsEmailAddress( String searchEmailAddress ) {
		Boolean containsBoolean = false;
		for( PayPeople_ContactToken emailToken : contactEmailTokens ) {
			if( emailToken.value.equalsIgnoreCase( searchEmailAddress ) ) {
				containsBoolean = true;
				break;
			}
		}
		return containsBoolean;
	}
	
	
	public Boolean containsEmailAddressSubstring( String searchEmailAddressSubstring ) {
		Boolean containsBoolean = false;
		for( PayPeople_ContactToken emailToken : contactEmailTokens ) {
			// contains is case-sensitive, and an empty search string matches any email token,
			// giving true whenever the list is not empty.
			if( emailToken.value.contains( searchEmailAddressSubstring ) ) {
				containsBoolean = true;
				break;
			}
		}
		return containsBoolean;
	}
	
	
	/**
	 * Same rule as hasSuspendedEmailAddress, applied to phone tokens; the value is compared as
	 * stored, so formatting differences prevent a match.
	 */
	public Boolean hasSuspendedPhoneNumber( String searchPhoneNumber ) {
		Boolean containsBoolean = false;
		for( PayPeople_ContactToken phoneToken : contactPhoneTokens ) {
			if( phoneToken.value.equalsIgnoreCase( searchPhoneNumber ) ) {
				if( !phoneToken.status.equalsIgnoreCase( "Active" ) ) {
					containsBoolean = true;
					break;
				}
			}
		}
		return containsBoolean;
	}
	
	public Boolean containsPhoneNumber( String searchPhoneNumber ) {
		Boolean containsBoolean = false;
		for( PayPeople_ContactToken phoneToken : contactPhoneTokens ) {
			if( phoneToken.value.equalsIgnoreCase( searchPhoneNumber ) ) {
				containsBoolean = true;
				break;
			}
		}
		return containsBoolean;
	}
	
	
	public Boolean containsPhoneNumberSubstring( String searchPhoneNumberSubstring ) {
		Boolean containsBoolean = false;
		for( PayPeople_ContactToken phoneToken : contactPhoneTokens ) {
			// Case-sensitive contains; an empty search string matches any phone token.
			if( phoneToken.value.contains( searchPhoneNumberSubstring ) ) {
				containsBoolean = true;
				break;
			}
		}
		return containsBoolean;
	}

	
	/**
	 * Orders non-alphabetic contacts before alphabetic ones, then by sortName ignoring case, and
	 * always returns -1, 0 or 1: a "#" contact against an "L" contact gives -1.
	 */
	public static int compare(PayPeople_Contact contact1, PayPeople_Contact contact2) {
		
		int contactComparison = 1;
		
		if (contact1.isSortAlpha && !contact2.isSortAlpha) {
			contactComparison = 1;
		} else if (contact2.isSortAlpha && !contact1.isSortAlpha) {
			contactComparison = -1;
		} else {
			// Both contacts either are alpha, or both are non-alpha
			int nameComp = contact1.sortName.compareToIgnoreCase(contact2.sortName);
			if (nameComp < 0) {
				contactComparison = -1;
			} else if (nameComp > 0){
				contactComparison = 1;
			} else {
				contactComparison = 0;
			}
		}
		
		return contactComparison;
	}
	
	
		/**
		 * Sorts each list in place with PayPeople_ContactToken.compare; Collections.sort is
		 * stable, so tokens that compare equal keep their order.
		 */
		public void sortContactTokenList() {
		// Sorts the account, email and phone token lists of this contact.
			PayPeopleContactTokenComparator contactTokenComparator = new PayPeopleContactTokenComparator();
		Collections.sort(contactAccountTokens, contactTokenComparator);
		Collections.sort(contactEmailTokens, contactTokenComparator);
		Collections.sort(contactPhoneTokens, contactTokenComparator);
	}
	
	public void sortContactTokenList(ArrayList<PayPeople_ContactToken> pPayPeople_ContactTokenList) {
		// Sorts the given list of contact tokens.
		PayPeopleContactTokenComparator contactTokenComparator = new PayPeopleContactTokenComparator();
		// Sorts the caller's list in place; this contact's lists are untouched unless one of them
		// is the list passed in.
		Collections.sort(pPayPeople_ContactTokenList, contactTokenComparator);
}
	
	/**
	 * An inner class, so each instance holds a reference to the contact that made it; it only
	 * delegates to the static token compare.
	 */
	private class PayPeopleContactTokenComparator implements Comparator<PayPeople_ContactToken> {

		@Override
		public int compare(PayPeople_ContactToken contact1Param, PayPeople_ContactToken contact2Param) {
			return PayPeople_ContactToken.compare(contact1Param, contact2Param);
		}
		
	}

}
