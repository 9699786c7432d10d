/*
 * Holds a response's status fields and two payee lists, builds the user and session XML sent with
 * payee requests, and parses contact responses into accountPayees. accountPayees is kept in
 * display order: adding or updating resorts it with Payee.compare through BillerComparator, then
 * marks which entries start a new letter section, while removing only remarks the headers. The
 * bankPayees setters store what they are given without sorting.
 */
package com.sybase.base.beans;

import android.content.Context;
import android.os.Build;

import com.sybase.base.common.LogCat;
import com.sybase.base.webservices.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class Payees {
		
	public String userStatus = "";
	public String statusCode = "";
	public String statusMessage = "";
	public String errWarnDisplayMessage = "";
	public ExtraMap extra = new ExtraMap();
	/**
	 * Filled by parse and the setters; addAccountPayee and updateAccountPayee keep it sorted with
	 * current header flags.
	 */
	public ArrayList<Payee> accountPayees = new ArrayList<Payee>();
	public ArrayList<Payee> bankPayees = new ArrayList<Payee>();
	
	public Payees() {
	}
	
	public Payees(StringBuffer bb) {
		this();
		parse(bb);
	}

	/**
	 * Returns "" unless the user, cs and its sessionId are all non-null; otherwise the user block
	 * is followed by the sessionId element.
	 */
	public static String getXML(UserBean user, CE_SSO cs){

		StringBuffer sb = new StringBuffer("");
		
		if(user != null && cs != null && cs.sessionId != null){
			
			String cashEdgeSSOSessionId = cs.sessionId;
	
			// User bean
			sb.append(getUserXML(user));
			
			// sessionId
			sb.append("<ns1:sessionId>" + cashEdgeSSOSessionId + "</ns1:sessionId>");
		}
		
		return sb.toString();
	}
	
	/**
	 * Uses the same guard as getXML; the contact XML from Payee.getAddEditContactXML goes inside a
	 * contacts element, after an empty extraMap of size 0, all within addEditContactRequest.
	 */
	public static String getAddEditContactXML(UserBean user, CE_SSO cs, Payee contact, Boolean isAdd){
	
		StringBuffer sb = new StringBuffer("");
		
		if(user != null && cs != null && cs.sessionId != null){
			
			String cashEdgeSSOSessionId = cs.sessionId;
	
			// User bean
			sb.append(getUserXML(user));
			
			// AddEditContactRequest
			sb.append("<ns1:addEditContactRequest>");
			
			// sessionId
			sb.append("<ns1:sessionId>" + cashEdgeSSOSessionId + "</ns1:sessionId>");
			
			// extraMap
			sb.append("<ns1:extraMap xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ns1:size=\"0\"></ns1:extraMap>");
			
			// contacts
			sb.append("<ns1:contacts>");
			sb.append(Payee.getAddEditContactXML(contact, isAdd));
			sb.append("</ns1:contacts>");
			
			sb.append("</ns1:addEditContactRequest>");
			
			
		}
		return sb.toString();
	}
	
	
	/**
	 * A null user gives "". Values are joined in as they are, so a null field appears as "null".
	 * user.extra must be non-null because several entries read from it, and osversion comes from
	 * the device's Build.VERSION.RELEASE.
	 */
	public static String getUserXML(UserBean user){
		StringBuffer sb = new StringBuffer("");
		if(user != null){
			sb.append("<ns1:user xmlns:ns1=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r");
			
			sb.append("<ns1:userId>"+user.userId+"</ns1:userId>");
			sb.append("<ns1:backendUserId>"+user.userId+"</ns1:backendUserId>");
			sb.append("<ns1:password>(null)</ns1:password>");
			sb.append("<ns1:type>"+user.type+"</ns1:type>");
			sb.append("<ns1:locale>"+user.locale+"</ns1:locale>");
			
			if(user.channelSessionId != null)
				sb.append("<ns1:channelSessionId>"+user.channelSessionId+"</ns1:channelSessionId>");
			if(user.authenticated != null)
				sb.append("<ns1:authenticated>"+user.authenticated+"</ns1:authenticated>");
			
			sb.append("<ns1:channelName>"+user.channelName+"</ns1:channelName>");

			sb.append("<ns1:extraMap xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ns1:size=\"20\">\r");
			sb.append("<ns1:entry ns1:key=\"timezone\" xsi:type=\"xsd:string\"><![CDATA["+user.timezone+"]]></ns1:entry>");
			sb.append("<ns1:entry ns1:key=\"appName\" xsi:type=\"xsd:string\"><![CDATA["+user.appName+"]]></ns1:entry>");
			sb.append("<ns1:entry ns1:key=\"osname\" xsi:type=\"xsd:string\"><![CDATA["+user.osname+"]]></ns1:entry>");
			sb.append("<ns1:entry ns1:key=\"iphone\" xsi:type=\"xsd:string\"><![CDATA[NO]]></ns1:entry>");
			sb.append("<ns1:entry ns1:key=\"uuid\" xsi:type=\"xsd:string\"><![CDATA["+user.uuid+"]]></ns1:entry>");
			sb.append("<ns1:entry ns1:key=\"osversion\" xsi:type=\"xsd:string\"><![CDATA["+Build.VERSION.RELEASE+"]]></ns1:entry>");
			sb.append("<ns1:entry ns1:key=\"ipaddress\" xsi:type=\"xsd:string\"><![CDATA["+user.ipaddress+"]]></ns1:entry>");
			sb.append("<ns1:entry ns1:key=\"version\" xsi:type=\"xsd:string\"><![CDATA["+user.version+"]]></ns1:entry>");
			sb.append("<ns1:entry ns1:key=\"password\" xsi:type=\"xsd:string\"><![CDATA["+user.password+"]]></ns1:entry>");
			sb.append("<ns1:entry ns1:key=\"userid\" xsi:type=\"xsd:string\"><![CDATA["+user.userId+"]]></ns1:entry>");
			
			sb.append("<ns1:entry ns1:key=\"Cookie_\" xsi:type=\"xsd:string\"><![CDATA[Cookie]]></ns1:entry>");
			sb.append("<ns1:entry ns1:key=\"latitude\" xsi:type=\"xsd:string\"><![CDATA["+user.latitude+"]]></ns1:entry>");
			sb.append("<ns1:entry ns1:key=\"cashedgestatus\" xsi:type=\"xsd:string\"><![CDATA["+user.extra.get("cashedgestatus")+"]]></ns1:entry>");
			sb.append("<ns1:entry ns1:key=\"Cookie_JSESSIONID\" xsi:type=\"xsd:string\"><![CDATA["+user.Cookie_JSESSIONID+"]]></ns1:entry>");
			sb.append("<ns1:entry ns1:key=\"longitude\" xsi:type=\"xsd:string\"><![CDATA["+user.longitude+"]]></ns1:entry>");
			sb.append("<ns1:entry ns1:key=\"devicetype\" xsi:type=\"xsd:string\"><![CDATA["+user.extra.get("devicetype")+"]]></ns1:entry>");
			sb.append("<ns1:entry ns1:key=\"usertype\" xsi:type=\"xsd:string\"><![CDATA["+user.extra.get("usertype")+"]]></ns1:entry>");
			sb.append("<ns1:entry ns1:key=\"Cookie_PMData\" xsi:type=\"xsd:string\"><![CDATA["+user.Cookie_PMData+"]]></ns1:entry>");
			sb.append("<ns1:entry ns1:key=\"enrolledbillpay\" xsi:type=\"xsd:string\"><![CDATA["+user.extra.get("enrolledbillpay")+"]]></ns1:entry>");
			sb.append("<ns1:entry ns1:key=\"AppGeoLegURL\" xsi:type=\"xsd:string\"><![CDATA[" + user.extra.get("AppGeoLegURL") + "]]></ns1:entry>");
			sb.append("<ns1:entry ns1:key=\"timezone\" xsi:type=\"xsd:string\"><![CDATA["+user.timezone+"]]></ns1:entry>");
			sb.append("</ns1:extraMap>\r");

			sb.append("<ns1:profile-status><ns1:enum-class>com.sybase.mbanking.profile.enums.ProfileStatus</ns1:enum-class><ns1:enum-value>Active</ns1:enum-value></ns1:profile-status>");
			sb.append("</ns1:user>\r");
		}
		return sb.toString();
	}
	
	public void parse(StringBuffer bb) {
		try {

			// Parsing list of pay people contacts
			String payPeopleContactsStr = Common.getTagInStr("contacts", bb.toString());
				
			if(payPeopleContactsStr != null){
				StringBuffer sb = new StringBuffer(payPeopleContactsStr);
				String[] ots = { "<ns0:contact xmlns:ns0=\"http://services.mbanking.sybase.com/schema\">" },
						 otfs = { "</ns0:contact>" };
				// lastPos carries the position after each contact forward, so the next search
				// starts past the contact already read.
				int lastPos = 0, newPos = 0;
				for (;;) {
					newPos = Common.findSequence(ots, sb, lastPos);

					if (newPos == -1)
						break;

					lastPos = Common.findSequence(otfs, sb, newPos);
					
					// The text between the two found positions is parsed as one contact.
					Payee payPeopleContact = new Payee(new StringBuffer(sb.substring(newPos, lastPos)));

					// Appends without clearing or sorting, so parsing twice duplicates entries;
					// any error is logged and keeps the payees added so far.
					accountPayees.add(payPeopleContact);
				}
			}
		
		} catch (Throwable dd) {
			LogCat.Log(LogCat.e, this, ".parse (payPeopleContacts)", dd);
		}
	}
	
	public void getDeviceContacts(Context context){
	}
	
	/*Sort List and set headers*/
	public static void sortPayeeList(ArrayList<Payee> payeeList){
		
		// Sort
		Collections.sort(payeeList, new BillerComparator());
			
		// Set headers
		markHeaderItems(payeeList);
	}
	
	/*Mark items to display section headers.*/
	public static void markHeaderItems(ArrayList<Payee> payeeList){
		// Expects the list already sorted. The first entry always shows a header, and each later
		// entry shows one only when its letter differs from the last header letter; letters A, A,
		// B give true, false, true. An empty list is left alone.
		Payee payee;
		
		String currentHeaderLetter = "#";
		for(int payeeIndx=0;payeeIndx<payeeList.size();payeeIndx++){
			payee = payeeList.get(payeeIndx);

			String nextLetter = payee.sortHeaderLetter;
			
			// first record
			if(payeeIndx==0)
			{
				currentHeaderLetter = nextLetter; 
				
				payee.isHeaderVisible = true;
			}
			else if(nextLetter.equals(currentHeaderLetter)){
				
				payee.isHeaderVisible = false;
			}
			else{
				
				payee.isHeaderVisible = true;
				currentHeaderLetter =  payee.sortHeaderLetter;
			}
		}
	}
	
	/**
	 * Sorts a copy as a list and returns a new array, so src keeps its order, but header flags are
	 * set on the shared Payee objects.
	 */
	public static Payee[] sortPayeeList(Payee[] src){
		ArrayList<Payee> payees = new ArrayList<Payee>();
		Collections.addAll(payees, src);
		
		sortPayeeList(payees);
		
		return payees.toArray(new Payee[payees.size()]);
	}

	public void updateAccountPayee(Payee p){
		// Matches by id, so every stored entry needs a non-null id. Only the first match is
		// replaced and the list resorted; without a match nothing changes.
		for(int i = 0; i < accountPayees.size(); i++){
			if(accountPayees.get(i).id.equals(p.id)){
				accountPayees.set(i, p);
				sortPayeeList(accountPayees);
				break;
			}
		}
	}
	
	public void removeAccountPayee(Payee p){
		Payee curr;
		for(Iterator<Payee> iter = accountPayees.iterator(); iter.hasNext();){
			curr = iter.next();
			if(curr.id.equals(p.id)){
				iter.remove();
				// Removing an entry keeps the order, so only the header flags are recomputed.
				markHeaderItems(accountPayees);
				break;
			}
		}
	}
	
	public void addAccountPayee(Payee p){
		accountPayees.add(p);
		// A new payee may belong anywhere, so the whole list is resorted.
		sortPayeeList(accountPayees);
	}
	
	public void setBankPayees(Payee[] payees){
		// A null array just empties the list.
		bankPayees.clear();
		if(payees != null)
			Collections.addAll(bankPayees, payees);
	}
	
	public void setBankPayees(ArrayList<Payee> payees){
		bankPayees.clear();
		bankPayees.addAll(payees);
	}
	
	public void setAccountPayees(Payee[] payees){
		accountPayees.clear();
		// The array form sorts before storing; the list form below stores its input in the given
		// order.
		if(payees != null)
			Collections.addAll(accountPayees, sortPayeeList(payees));
	}
	
	public void setAccountPayees(ArrayList<Payee> payees){
		accountPayees.clear();
		accountPayees.addAll(payees);
	}

	/**
	 * Lets Collections.sort use Payee.compare.
	 */
	private static class BillerComparator implements Comparator<Payee> {
		@Override
		public int compare(Payee m1, Payee m2) {

			return Payee.compare(m1, m2);
			
		}
	}
}
