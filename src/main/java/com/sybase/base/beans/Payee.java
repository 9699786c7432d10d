/*
 * Holds one payee's fields as parsed from a service response, turns them back into namespaced XML
 * request fragments, and works out valid payment dates. parse pulls each tag with Common.useTag,
 * then parses the extra map, then copies address, nickname, phone, state and zip out of that map.
 * Parsing a name or calling setName also fills sortName and sortHeaderLetter, which compare and
 * the list sorting in Payees rely on. The date helpers read earliestpmtdate, cutofftime and
 * nextpmtdate from extra, and read the bank holiday list from Session, to push dates off weekends
 * and holidays.
 */
package com.sybase.base.beans;

import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Payee {

	/**
	 * parse leaves this unchanged when the response carries the literal text "null".
	 */
	public String account;
	public String addr1; 
	public String addr2; 
	public String city; 
	public String id;
	public String name;
	public String merchantNumber;
	public String phone;
	public String state; 
	public String zip;
		
	// Filled from the extra map
	public String nickName;

	public String currencyCode;
	public String[] supportedOps;			
	
	/**
	 * These boxed flags must stay non-null, because getAddModXML calls toString on them.
	 */
	public Boolean addressOnFile = false;	
	public Boolean merchantZipRequired = false;
	/**
	 * Created in the constructor; parse fills it, and initializeFromExtraMap and
	 * getEarliestPaymentDate read keys from it.
	 */
	public ExtraMap extra;		// All the non-parsed fields

	// Sorting and display attributes
	public String displayName = "";
	public String sortName = "";
	public String sortHeaderLetter = "#";
	public Boolean isSortAlpha = true;
	public Boolean isHeaderVisible = false;
	public Boolean isAddressAvailable = false; 

	// UI state
	public boolean selected;
	
	/**
	 * extra must exist before parse runs, because parse calls extra.parse on it.
	 */
	public Payee() {
		extra = new ExtraMap();
	}
	
	/**
	 * Errors inside parse are logged and not thrown, so a bad buffer yields a payee filled only up
	 * to the failing tag.
	 */
	public Payee(StringBuffer bb) {
		this();
		parse(bb);
	}
	
	public static String getAddEditContactXML(Payee contact, Boolean isAdd){
		StringBuffer sb = new StringBuffer("");
	
		return sb.toString();
	}
	
	// Non-alphabetical entries first, then alphabetical by sort name
	public static int compare(Payee m1, Payee m2) {

		// A payee with isSortAlpha true sorts after one without it; 1 means m1 goes later. When
		// both flags match, names compare ignoring case, so "apple" against "Banana" gives -1.
		int comp =  m1.isSortAlpha && !m2.isSortAlpha ? 1 : 
					m2.isSortAlpha && !m1.isSortAlpha ? -1 :
					m1.sortName.compareToIgnoreCase(m2.sortName);
		// Reduces any compareToIgnoreCase magnitude to -1, 0 or 1.
		return (comp < 0) ? -1 : (comp > 0) ? 1 : 0;
	}
	
	/**
	 * For a new payee (isNew true) the id, merchantZipRequired and isAddressAvailable elements are
	 * left out. addr2, city and state are written only when addr1 is non-empty. Phone, zip and
	 * name are always written, and a null value comes out as the text "null" through cdata.
	 */
	public String getAddModXML(Boolean isNew){
		// Payee
		StringBuffer sb = new StringBuffer("<ns1:payee>\r");
		
		if(Util.notEmpty(account))
		sb.append("<ns1:account><![CDATA["+cdata(account)+"]]></ns1:account>");
		
		if(Util.notEmpty(nickName))
		sb.append("<ns1:nickName><![CDATA["+cdata(nickName)+"]]></ns1:nickName>");
		
		sb.append("<ns1:phone><![CDATA["+cdata(phone)+"]]></ns1:phone>");
		if(Util.notEmpty(addr1)){
			sb.append("<ns1:addr1><![CDATA["+cdata(addr1)+"]]></ns1:addr1>");
			sb.append("<ns1:addr2><![CDATA["+cdata(addr2)+"]]></ns1:addr2>");
			sb.append("<ns1:city><![CDATA["+cdata(city)+"]]></ns1:city>");
			sb.append("<ns1:state><![CDATA["+cdata(state)+"]]></ns1:state>");
		}
		
		sb.append("<ns1:zip><![CDATA["+cdata(zip)+"]]></ns1:zip>");
		sb.append("<ns1:name><![CDATA["+cdata(name)+"]]></ns1:name>");
		
		if (!isNew)
		sb.append("<ns1:id><![CDATA["+cdata(id)+"]]></ns1:id>");
		
		if(Util.notEmpty(merchantNumber))
		sb.append("<ns1:merchantNumber><![CDATA["+cdata(merchantNumber)+"]]></ns1:merchantNumber>");
		sb.append("<ns1:addressOnFile><![CDATA["+addressOnFile.toString()+"]]></ns1:addressOnFile>");
		if (!isNew)
		sb.append("<ns1:merchantZipRequired><![CDATA["+merchantZipRequired.toString()+"]]></ns1:merchantZipRequired>");
		
		if (!isNew)
		sb.append("<ns1:isAddressAvailable><![CDATA["+isAddressAvailable.toString()+"]]></ns1:isAddressAvailable>");		
		sb.append("</ns1:payee>\r");
		
		return sb.toString();
	}
	
	/**
	 * tag names the wrapping element; getXML() uses "payee". Only name goes through a CDATA
	 * section here.
	 */
	public String getXML(String tag){
		StringBuffer sb = new StringBuffer("<ns1:"+tag+">\r");
		sb.append("<ns1:account>"+account+"</ns1:account>");
		sb.append("<ns1:name><![CDATA["+cdata(name)+"]]></ns1:name>");
		sb.append("<ns1:id>"+id+"</ns1:id>");
		
		if(currencyCode != null)
			sb.append("<ns1:currencyCode>"+currencyCode+"</ns1:currencyCode>");
		
		if(extra != null)
			sb.append(extra.getXML());
		
		if(supportedOps != null){
			sb.append("<ns1:supportedOps>");
			for(int i=0; i<supportedOps.length; i++)
				sb.append("<ns1:op>"+supportedOps[i]+"</ns1:op>");
			sb.append("</ns1:supportedOps>");
		}
		sb.append("</ns1:"+tag+">\r");
		
		return sb.toString();
	}
	
	public String getXML(){
		return getXML("payee");
	}
	
	public void parse(StringBuffer bb) {
	try{
			String val = Common.useTag("account", bb);
			if(val != null && !"null".equals(val))
				account = val;
			
			val = Common.useTag("name", bb);
			if(val != null){
				
				// The decoded name feeds the sort fields; for example "acme" gives
				// sortHeaderLetter "A". An empty name makes charAt throw, which the catch below
				// logs, and the tags after it stay unparsed.
				name = Util.decode(val);

				sortName = name;
				sortHeaderLetter = String.valueOf(name.charAt(0)).toUpperCase(Locale.US);
			}
			val = Common.useTag("id", bb);
			if(val != null)
				id = val;						
	
			val = Common.useTag("merchantNumber", bb);
			if(val != null)
				merchantNumber = val;
			
			val = Common.useTag("addressOnFile", bb);
			if(val != null)
				addressOnFile = val.equalsIgnoreCase("true") ? true : false;
			
			val = Common.useTag("isAddressAvailable", bb);
			if(val != null)
				isAddressAvailable = val.equalsIgnoreCase("true") ? true : false;

			val = Common.useTag("merchantZipRequired", bb);
			if(val != null)
				merchantZipRequired = val.equalsIgnoreCase("true") ? true : false;
	
			val = Common.useTag("currencyCode", bb);
			if(val != null)
				currencyCode = val;			
			
			val = Common.useTag("supportedOps", bb);
			// supportedOps is replaced only when the tag is present; otherwise it keeps its
			// previous value.
			if(val != null)
				parseSupportedOps(val);
			
			// Parse extraMap
			extra.parse(bb);
			
			// Overwrites addr1, addr2, city, nickName, phone, state and zip with whatever extra
			// holds, including null for keys it lacks.
			initializeFromExtraMap();
		}
		catch(Exception x){
			LogCat.Log(LogCat.e, this, ".parse", x);
		}
	}

	/**
	 * Collects the trimmed text of each op element in order and skips empty ones; "<ns1:op> pay
	 * </ns1:op><ns1:op></ns1:op>" gives ["pay"]. Scanning stops at an opening tag that has no
	 * closing tag, and an input with no ops gives an empty array.
	 */
	protected void parseSupportedOps(String str){
		int indx = 0;
		String ots = "<ns1:op>", otf = "</ns1:op>";
		ArrayList<String> list = new ArrayList<String>();
		String op;
		
		for(;;){
			int bf = str.indexOf(ots, indx);
			if(bf == -1)
				break;
			int bt = str.indexOf(otf, bf);
			if(bt == -1)
				break;
			
			op = str.substring(bf+ots.length(), bt);
			op = op.trim();
			
			if(op.length() > 0)
				list.add(op.trim());
			
			// Restarts the search after the closing tag so the same element is not read twice.
			indx = bt + otf.length();
		}
		
		supportedOps = list.toArray(new String[list.size()]);
	}
	
	/**
	 * Matches ignoring case; a payee with no parsed ops supports nothing.
	 */
	public boolean supportsOp(String item){
		if(supportedOps != null){
			for(int i=0; i<supportedOps.length; i++)
				if(supportedOps[i].equalsIgnoreCase(item))
					return true;
		}
		
		return false;
	}
	
	public Calendar setToValidDueDate(Calendar day) {
		Calendar dueDate;
		// step 1 -- first make sure we're not on a weekend
		dueDate = moveFromWeekend(day,true);
		// step 2 -- make sure we don't go ahead of earliest possible pmt date
		Calendar earliestDate = getEarliestPaymentDate(this);
		// Any date on or before the earliest payment date is replaced by that date's Calendar
		// object.
		if (dueDate.getTimeInMillis() <= earliestDate.getTimeInMillis()) {
			dueDate = earliestDate;
		}
		return dueDate;
	}

	/** 
	 * This calculates the earliest date a payment or transfer can be made from/to an account/payee.
	 * It is T+1 or later depending on bank holidays, weekends and the cutoff time for a particular payee.
	 */
	public static Calendar getEarliestPaymentDate(Payee payee) {
		Calendar cal = null;
		
		String timeInMills = null;
		// A missing payee, map or key gives "", which leaves cal null so that the default date
		// below is used.
		String earliestPmtDateStr = (payee != null && payee.extra != null && payee.extra.get("earliestpmtdate")!=null)?
									payee.extra.get("earliestpmtdate"):"";
		
		if (earliestPmtDateStr.length() > 0) {
			timeInMills = earliestPmtDateStr;
			// If the current time is at or past the cutoff, nextpmtdate replaces earliestpmtdate
			// when it is present. A cutoff that cutOffTimeStrToCal cannot shape into a Calendar is
			// ignored.
			String cutOffTimeStr = payee.extra.get("cutofftime");
			
			// after cutoff time -- move to the next cycle's payment date if we have it
			if (cutOffTimeStr != null && cutOffTimeStr.length() > 0) {
				Calendar calTmp = cutOffTimeStrToCal(cutOffTimeStr);
				Calendar today = new GregorianCalendar();
				if (calTmp != null &&  today.getTimeInMillis() >= calTmp.getTimeInMillis()) {
					// look at nextPmtDateStr
					String nextPmtDateStr = payee.extra.get("nextpmtdate");
					if (nextPmtDateStr != null && nextPmtDateStr.length() > 0)
						timeInMills = nextPmtDateStr;
				}
			}
			
			// The chosen value must be numeric, or new Long throws NumberFormatException to the
			// caller. It is converted by Util.longToCalendar and moved forward off weekends and
			// holidays.
			cal = moveFromWeekend(Util.longToCalendar(new Long(timeInMills)),false);
		}

		Calendar defaultCal = new GregorianCalendar();
		// The default is tomorrow, moved forward; a Friday gives Saturday, which becomes Monday
		// unless Monday is a holiday. The result is whichever is later, the server date or this
		// default.
		defaultCal.add(Calendar.DAY_OF_YEAR, 1); // default earliest date to T + 1
		defaultCal = moveFromWeekend(defaultCal,false);
		
		if (cal == null || cal.getTimeInMillis() <= defaultCal.getTimeInMillis()) {
			cal = defaultCal;
		}
		
		return cal;
	}

	// Convert an 8-digit date followed by "HH:mm:ss" into a Calendar object
	private static Calendar cutOffTimeStrToCal(String datetime) {
		// Accepts only an 8-character date part, one space, and "HH:mm:ss" with two digits in each
		// field, such as "DDDDDDDD 17:30:00". The date part goes through Util.longToCalendar and
		// the time fields are then set on it. Any other shape returns null.
		Calendar cal = null;
		if (datetime != null && datetime instanceof String && datetime.length() > 0) {
			String[] parts1 = datetime.split(" ");
			if (parts1.length == 2 && parts1[0].length() == 8 && parts1[1].length() == 8) {
				String[] parts2 = parts1[1].split(":");
				
				if (parts2.length == 3 && parts2[0].length() == 2 && parts2[1].length() == 2 && parts2[2].length() == 2) {
					cal = Util.longToCalendar(new Long(parts1[0]));
					cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(parts2[0]));
					cal.set(Calendar.MINUTE, Integer.valueOf(parts2[1]));
					cal.set(Calendar.SECOND, Integer.valueOf(parts2[2]));
				}
			}		
		}
		return cal;
	}
	
	/**
	 * Moves the date backward when bEarlier is true and forward otherwise, and returns the same
	 * Calendar it was given after changing it. A forward move takes Saturday +2 and Sunday +1 to
	 * Monday; a backward move takes Saturday -1 and Sunday -2 to Friday.
	 */
	public static Calendar moveFromWeekend(Calendar day, boolean bEarlier) {
		Calendar newDay = day;
		Calendar today = new GregorianCalendar();
		// Today is cut to midnight, so any time on the current day does not count as earlier than
		// today.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		
		if (newDay.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			newDay.add(Calendar.DAY_OF_YEAR, bEarlier ? -1 : 2); // move pmt date before or after weekend
		}
		else if (newDay.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			newDay.add(Calendar.DAY_OF_YEAR, bEarlier ? -2 : 1); // move pmt date before or after weekend
		} 
		// Applies only to forward moves: a date before today jumps three days ahead.
		if (newDay.getTimeInMillis() < today.getTimeInMillis() && ! bEarlier) {
			newDay.add(Calendar.DAY_OF_YEAR, 3); // don't pick a date earlier than today
		}
		
		// Steps over holidays one business day at a time: moving backward, Monday jumps 3 days to
		// Friday; moving forward, Friday jumps 3 days to Monday. Without a holiday list in Session
		// the loop never runs.
		while (isHoliday(newDay)) {
			if (bEarlier) {
				if (newDay.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
					newDay.add(Calendar.DAY_OF_YEAR, -3);
				} else {
					newDay.add(Calendar.DAY_OF_YEAR, -1);
				}
			} else {
				if (newDay.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
					newDay.add(Calendar.DAY_OF_YEAR, 3);
				} else {
					newDay.add(Calendar.DAY_OF_YEAR, 1);
				}
			}
		}

		return newDay;
	}
	
	/**
	 * Compares only year, month and day of month against each Calendar in the Session array; a
	 * null or empty array means no holidays.
	 */
	private static boolean isHoliday(Calendar day) {
		boolean isHoliday = false;
		
		Calendar holidays[] = (Calendar [])Session.getVal("default_bank_holidays");
		if (holidays != null && holidays.length > 0) {
			int year  = day.get(Calendar.YEAR);
			int month = day.get(Calendar.MONTH);
			int date  = day.get(Calendar.DATE);
			for (int ii = 0; ii < holidays.length; ii++) {
				Calendar cal = holidays[ii];
				if ( year  == cal.get(Calendar.YEAR)  && 
					 month == cal.get(Calendar.MONTH) && 
					 date  == cal.get(Calendar.DATE)	 ) {
					isHoliday = true;
					break;
				}
			}
		}
		return isHoliday;
	}
	
	
	private String getFromExtra(String key) {
		// Returns null rather than throwing when extra has not been set.
		return (extra == null)?null:extra.get(key);
	}

	// Splits any CDATA terminator so the value stays inside its CDATA section
	private static String cdata(String value) {
		// String.valueOf turns null into "null". Example: "a]]>b" becomes "a]]]]><![CDATA[>b",
		// which ends one CDATA section and starts another.
		return String.valueOf(value).replace("]]>", "]]]]><![CDATA[>");
	}
	public String getName() {
		return name;
	}

	/**
	 * biller must be non-null and non-empty, because charAt(0) is read to set the header letter.
	 */
	public void setName(String biller) {
		this.name = biller;
		
		sortName = name;
		sortHeaderLetter = String.valueOf(name.charAt(0)).toUpperCase(Locale.US);
	}

	public String getNickname() {
		return nickName;
	}

	public void setNickname(String nickname) {
		this.nickName = nickname;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String accountNumber) {
		this.account = accountNumber;
	}

	public String getAddress1() {
		return addr1;
	}

	public void setAddress1(String address1) {
		this.addr1 = address1;
	}

	public String getAddress2() {
		return addr2;
	}

	public void setAddress2(String address2) {
		this.addr2 = address2;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {return zip;}
	
	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getPhoneNumber() {
		// The stored value holds digits only; it is formatted for display here and empty when
		// unset.
		return (phone==null) ? "" : Util.formatPhoneNumber(phone);
	}

	public void setPhoneNumber(String phoneNumber) {
		// Removes everything except digits, so "(555) 123-4567" is stored as "5551234567".
		this.phone = (phoneNumber == null) ? null : phoneNumber.replaceAll("[^0-9]", "");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMerchantNumber() {
		return merchantNumber;
	}

	public void setMerchantNumber(String merchantNumber) {
		this.merchantNumber = merchantNumber;
	}
	public Boolean getAddressOnFile() {
		return addressOnFile;
	}

	public void setAddressOnFile(Boolean addressOnFile) {
		this.addressOnFile = addressOnFile;
	}

	public Boolean getMerchantZipRequired() {
		return merchantZipRequired;
	}

	public void setMerchantZipRequired(Boolean merchantZipRequired) {
		this.merchantZipRequired = merchantZipRequired;
	}
	
	/**
	 * Reads lowercase extra-map keys; a key that is absent sets its field to null.
	 */
	private void initializeFromExtraMap() {
		addr1    = getFromExtra("address1");
		addr2    = getFromExtra("address2");
		city     = getFromExtra("city");
		nickName = getFromExtra("nickname");
		setPhoneNumber(getFromExtra("phonenumber"));
		state    = getFromExtra("state");
		zip      = getFromExtra("zip");
	}
}
