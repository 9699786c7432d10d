/*
 * Models one remote-deposit check item and fills it from tagged response text through
 * Common.useTag. parse reads a recent-activity entry, and parse_getRDCCheckImage reads status
 * fields before handing the first RDCTransaction node to parse. parse_submitMobileDeposit fills
 * the results of a submission. Account nickname and mask come from the shared
 * MBWebServices.accounts list. compare orders items newest first.
 */
package com.sybase.base.beans;

import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;
import com.sybase.base.webservices.MBWebServices;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Holds information of one mobile deposit item.
public class MobileDeposit_Transaction implements Cloneable {
  public String checkAmount = "0";
  public String moneyAvailable = "";
  public Boolean amountErrorInLastResponse = false;

  public String referenceId;
  public String transactionId;
  public String statusCode = "";       // getRDCCheckImage status information
  public String statusMessage = "";
  public int timesSubmitted;

  // recent deposit list use:
  public Date date;
  public String title = "";
  public Account toAccount;
  public String transactionDate;
  public long amount = -1;

  // looked up from the user's account list
  public String accountNickName = "";
  public String maskedAcctId = "";

  // check deposit detail use
  public String routingNumber;
  public String accountNumber;
  public String accountBalance;
  public String checkFrontImage;
  public String checkBackImage;

  public MobileDeposit_Transaction() { }
  public MobileDeposit_Transaction(StringBuffer sb) { parse(sb); }

  public String getXML() {
    StringBuffer sb = new StringBuffer("(Not coded)");
    return sb.toString();
  }
  
  public void parse(StringBuffer sb) { // of one mobile deposit for recent activity list
    try {
      // ------------------------------------------
      String s = Common.useTag("transactionDate", sb);
      if (s != null) {
        transactionDate = s;
        date = Common.dateFromTransString(transactionDate);
      }
  
      // ------------------------------------------
      s = Common.useTag("amount", sb);
      // A missing tag or the literal text "null" leaves -1, and a value that
      // MBWebServices.parseAmount rejects is logged and becomes 0, so callers can tell absent from
      // unreadable.
      try { amount = (s != null && !s.equalsIgnoreCase("null")) ? MBWebServices.parseAmount(s) : -1; } catch (Exception e) { LogCat.Log(LogCat.e, this, ".parse", e); amount = 0; }
  
      // ------------------------------------------
      s = Common.useTag("depositId", sb);
      // From here on, an absent tag or the text "null" becomes an empty string, so these fields
      // are not null once parse reaches them.
      referenceId = (s != null && !s.equalsIgnoreCase("null")) ? s : "";

      s = Common.useTag("routingNumber", sb);
      routingNumber = (s != null && !s.equalsIgnoreCase("null")) ? s : "";
  
      s = Common.useTag("accountNumber", sb);
      accountNumber = (s != null && !s.equalsIgnoreCase("null")) ? s : "";
      // Only RDC-eligible accounts are checked, and only digits are compared: for example "12-345"
      // matches an account whose number is "12345". The account's "number" extra is used, or the
      // digits of accountId when that is empty. The first match wins.
      if (accountNumber.length() > 0) {
        Account a = null;
        boolean bFound = true; // stays true while no matching account has been found
        
        for (int i=0; i<MBWebServices.accounts.length; i++) {
          a = MBWebServices.accounts[i];
          
          if (!a.isRDCEligible) continue;
          String sAcct = a.extra.get("number");
          
          if (sAcct == null || sAcct.length() == 0) sAcct = Util.stripToNumeric(a.accountId);
          if (sAcct.equals(Util.stripToNumeric(accountNumber))) { accountNickName = a.nickName; maskedAcctId = a.maskedAcctId; bFound = false; break; }
        }
        
        // With no match, the nickname and mask keep whatever values they already had.
        if (bFound) LogCat.Log(LogCat.d, this, "Unable to find RDC recent activity account in user's account list: " + accountNumber);
      }
      
      // ------------------------------------------
      s = Common.useTag("checkFrontImage", sb);
      checkFrontImage = (s != null && !s.equalsIgnoreCase("null")) ? s : "";

      s = Common.useTag("checkBackImage", sb);
      checkBackImage = (s != null && !s.equalsIgnoreCase("null")) ? s : "";
    } catch (Exception e) { LogCat.Log(LogCat.e, this, ".parse", e); }
  }  // of one mobile deposit for recent activity list
  
  /**
   * Each status field is overwritten only when its tag is present, so earlier values survive a
   * response that lacks it.
   */
  public void parse_getRDCCheckImage(StringBuffer sb) {
    try {
      String s;
  
      // ------------------------------------------
      s = Common.useTag("statusCode", sb); if (s != null) statusCode = s;
      s = Common.useTag("statusMessage", sb); if (s != null) statusMessage = s;
      s = Common.useTag("title", sb); if (s != null) title = s;
      
      try {
        String[] sTransRange = {"<ns1:RDCTransaction>"};
        String[] eTransRange = {"</ns1:RDCTransaction>"};
  
        int iNode, n = 0;
        // The end marker is searched from the start offset, so the substring handed to parse holds
        // only the first RDCTransaction node and tag lookups cannot pick up values outside it.
        iNode = Common.findSequence(sTransRange, sb, n);
        if (iNode >= 0) {
          n = Common.findSequence(eTransRange, sb, iNode);
          parse(new StringBuffer(sb.substring(iNode, n)));
        }
      } catch (Throwable t) { LogCat.Log(LogCat.e, this, ".parse_getRDCCheckImage", t);  }
    } catch (Exception e) { LogCat.Log(LogCat.e, this, ".parse", e); }
  }

  /**
   * Each field changes only when its tag appears, so values from an earlier parse remain.
   */
  public void parse_submitMobileDeposit(StringBuffer sb) {
    try {
      String s;
  
      // ------------------------------------------
      s = Common.useTag("checkAmount", sb); if (s != null) checkAmount = s;
      s = Common.useTag("referenceId", sb); if (s != null) referenceId = s;
      s = Common.useTag("transactionId", sb); if (s != null) transactionId = s;
      
      s = Common.useTag("depositDate", sb);
      if (s != null) { date = Common.dateFromTransString(s); }
  
      s = Common.useTag("moneyAvailable", sb);
      if (s != null) { moneyAvailable = s; }
    } catch (Exception e) { LogCat.Log(LogCat.e, this, ".parse", e); }
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    new MobileDeposit_Transaction();
    // super.clone copies references, so the clone shares the same Date and Account objects as the
    // original.
    MobileDeposit_Transaction bp = (MobileDeposit_Transaction)super.clone();
    // shallow copy of all fields
    return bp;
  }

  /**
   * Only a null transactionDate yields an empty string. Otherwise the parsed date field is
   * formatted with US locale names.
   */
  public String getTransactionDate(String format) {
    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
    return (transactionDate == null) ? "" : sdf.format(date);
  }

  /**
   * Both dates must be non-null. The result is clamped to -1, 0 or 1 with later dates first: if m1
   * is Jan 1 and m2 is Jan 5, m2.compareTo(m1) is positive, giving 1, so m1 sorts after m2.
   */
  public static int compare(MobileDeposit_Transaction m1, MobileDeposit_Transaction m2) {
    int nCompareValue = 0;
    if ((nCompareValue = m2.date.compareTo(m1.date)) < 0) nCompareValue = -1;
    else if (nCompareValue > 0) nCompareValue = 1;

    return nCompareValue;
  }
}
