package com.sybase.base.beans;

import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;

import java.util.ArrayList;

/**
 * Account bean filled from service XML; the type strings below drive the credit, loan and deposit
 * classification.
 */
public class Account {

	public static final String ACCTYPE_SAVINGS = "Savings";
	public static final String ACCTYPE_CHECKING = "Checking";
	public static final String ACCTYPE_CREDIT_CARD = "Credit Card";
	public static final String ACCTYPE_LOAN = "Loan";
	public static final String ACCTYPE_CD = "CD";
	public static final String ACCTYPE_MORTGAGE = "Mortgage";
	public static final String ACCTYPE_LINE_OF_CREDIT = "Line of Credit";
	public static final String ACCTYPE_OTHER = "Other";
	public static final String ACCTYPE_BUSINESS_LOAN = "Business Loan";

	public static final String OPS_PAYMENT = "PAYMENT";
	public static final String OPS_TRANSFER_FROM = "TRANSFER_FROM";
	public static final String OPS_TRANSFER_TO = "TRANSFER_TO";
	public static final String OPS_TRANSFER_TO_CC = "TRANSFER_TO_CC";
	public static final String OPS_TRANSFER_TO_LOAN = "TRANSFER_TO_LOAN";
	public static final String OPS_TRANSFER_TO_LOC = "TRANSFER_TO_LOC";
	public static final String OPS_TRANSFER_TO_ODP = "TRANSFER_TO_ODP";
	public static final String OPS_TRANSFER_TO_CLOAN = "TRANSFER_TO_CLOAN";
	public static final String OPS_TRANSFER_TO_SAV = "TRANSFER_TO_SAV";
	public static final String OPS_TRANSFER_TO_EXT = "TRANSFER_TO_EXT";
	public static final String OPS_TRANSFER_TO_TTOC = "TRANSFER_TO_TTOC";
	public static final String OPS_TRANSFER_TO_CHK = "TRANSFER_TO_CHK";
	public static final String OPS_IS_EXTERNAL = "IS_EXTERNAL";

	public String accountId;
	public String fullAccountId;
	public String maskedAcctId = "";
	public String type = "";
	public String balance;
	public String currencyCode = "";
	public String[] supportedOps = null;
	public String nickName;
	public boolean selected = false;
	public boolean isExternal = false;
	public boolean isTTOC = false;
	public Boolean isRDCEligible = false;
	public String iaSubCode = "";
	public String CFIID = "";
	
	public ExtraMap extra = new ExtraMap();


	/**
	 * Default Constructor
	 */
	public Account()
	{

	}

	/**
	 * This constructor will assign values to the variables.
	 * @param account - XML data
	 */
	public Account(StringBuffer account)
	{
		parse(account);
		setMaskedAcctId();
	}

	public String getXML(String tag)
	{
		// accountId and fullAccountId are escaped, nickName goes in CDATA, and type, balance,
		// currency code and ops are written as they stand.
		StringBuffer xml = new StringBuffer("<ns1:"+tag+">\r");
		xml.append("<ns1:accountId>"+Util.escapeHtml(accountId)+"</ns1:accountId>\n");
		xml.append("<ns1:fullAccountId>" + Util.escapeHtml(fullAccountId) + "</ns1:fullAccountId>\n");
		xml.append("<ns1:type>" + type + "</ns1:type>\n");
		xml.append("<ns1:balance>"+balance+"</ns1:balance>\n");
		// An empty or null currency code is written as the literal text "(null)", so the element
		// is always present.
		if (currencyCode != null && currencyCode.length() > 0)
			xml.append("<ns1:currencyCode>"+currencyCode+"</ns1:currencyCode>\n");
		else
			xml.append("<ns1:currencyCode>(null)</ns1:currencyCode>\n");
		// After parse nickName is never null, so the element is then always written, possibly
		// empty.
		if (nickName != null)
			xml.append("<ns1:nickName><![CDATA["+nickName+"]]></ns1:nickName>\n");
		if (extra != null)
			xml.append(extra.getXML());

		// A null array writes no element; an empty array writes an empty supportedOps element.
		if (supportedOps != null)
		{
			xml.append("<ns1:supportedOps>");
			for(int n=0;n<supportedOps.length;n++)
				xml.append("<ns1:op>"+supportedOps[n]+"</ns1:op>\n");
			xml.append("</ns1:supportedOps>");
		}

		xml.append("</ns1:"+tag+">\r");

		return xml.toString();
	}

	public String getXML()
	{
		return getXML("account");
	}

	/**
	 * This method will fill this object by parsing the XML data
	 * passed in to that function.
	 * @param response - XML data
	 */	
	public void parse(StringBuffer response) {
		// Any exception is logged and swallowed; fields set before the failure keep their new
		// values, the rest keep their old ones.
		try {
			String tmp = "";
			
			tmp = Common.useTag("accountId", response);
			accountId = (tmp != null ? Util.unescapeHtml(tmp) : "");
			
			tmp = Common.useTag("fullAccountId", response);
			fullAccountId = (tmp != null ? Util.unescapeHtml(tmp) : "");
			
			tmp = Common.useTag("type", response);
			if (tmp == null)
				tmp = "";
			type = tmp;
			
			tmp = Common.useTag("balance", response);
			// A missing balance becomes "0.00"; the other missing text fields become empty
			// strings.
			if (tmp == null)
				tmp = "0.00";
			balance = tmp;
			
			tmp = Common.useTag("currencyCode", response);
			if (tmp == null)
				tmp = "";
			currencyCode = tmp;
			
			tmp = Common.useTag("nickName", response);
			if (tmp == null)
				tmp = "";
			nickName = tmp;
			// Only "&amp;" is unescaped here. It must follow the null check, since replaceAll on
			// null would throw.
			nickName = nickName.replaceAll("&amp;", "&");
			
			tmp = Common.useTag("supportedOps", response);
			// Without the tag supportedOps keeps its previous value, which is null on a new
			// object.
			if (tmp != null)
				parseSupportedOps(tmp);
			
			// extra must be parsed before the flags below read it, and isExternal also relies on
			// supportedOps being parsed above.
			extra.parse(response);
			String coreAccount = extra.get("coreaccount");
			// coreaccount "2" or the IS_EXTERNAL op marks an external account; "3" marks TTOC.
			isExternal = (coreAccount != null && coreAccount.equals("2")) || supportsOp(OPS_IS_EXTERNAL);
			isTTOC = (coreAccount != null && coreAccount.equals("3"));
			iaSubCode = extra.get("iasubcode") != null ? extra.get("iasubcode") : "";
			
			String isRDCEligibleStr = extra.get("RDCEligibility");
			if (isRDCEligibleStr == null) {
				isRDCEligibleStr = "N";
			}
			
			// Only "Y", in any case, makes the account eligible; a missing or other value gives
			// false.
			isRDCEligible = isRDCEligibleStr.equalsIgnoreCase("Y") ? true : false;
			
			CFIID =  extra.get("CFIID") != null ? extra.get("CFIID") : "";
		} catch (Exception e) {
			LogCat.Log(LogCat.e, this, ".parse", e);
		}
	}
	
	/**
	 * This method will copy all the supported operations of the account object to the
	 * supportedOps array.
	 * @param response - XML data
	 */	
	protected void parseSupportedOps(String response)
	{
		// Collects each op element's trimmed text and drops blank ones; scanning stops at a start
		// tag with no end tag. "<ns1:op> PAYMENT </ns1:op><ns1:op></ns1:op>" gives ["PAYMENT"].
		String startTag = "<ns1:op>";
		String endTag = "</ns1:op>";
		int loc;
		int st = 0;
		ArrayList<String> ops = new ArrayList<String>();

		while (true)
		{
			loc = response.indexOf(startTag, st);
			if (loc == -1)
				break;
			st = loc;
			loc = response.indexOf(endTag, st);
			if (loc == -1)
				break;
			String op = response.substring(st + startTag.length(), loc).trim();
			if (op.length() > 0)
				ops.add(op.trim());
			st = loc + endTag.length();
		}

		// supportedOps is never null after this, though it may be empty.
		supportedOps = ops.toArray(new String[ops.size()]);
	}

	/**
	 * This method will check if an operation is present in the supported operations of a particular account.
	 * @param op - operation to be checked
	 * @return boolean - true if the op is present
	 */
	public boolean supportsOp(String op)
	{
		boolean supported = false;
		if (supportedOps != null)
		{
			for(int n=0;n<supportedOps.length;n++)
			{
				// The match ignores case, and a null op never matches.
				if (supportedOps[n].equalsIgnoreCase(op))
				{
					supported = true;
					break;
				}
			}
		}
		return supported;
	}


	/**
	 * This method will check if an account is a credit account based on its type.
	 * @return boolean
	 */
	public boolean isCreditAccount()
	{
		// Business Loan counts as credit only with iaSubCode "Line"; with "Loan" it is a loan, and
		// any other subcode makes it a deposit account.
		return (type.equalsIgnoreCase(Account.ACCTYPE_BUSINESS_LOAN) && iaSubCode.equalsIgnoreCase("Line")) ||
				type.equalsIgnoreCase(Account.ACCTYPE_LINE_OF_CREDIT) ||
				type.equalsIgnoreCase(Account.ACCTYPE_OTHER);
	}

	/**
	 * This method will check if an account is a credit card account based on its type.
	 * @return boolean
	 */
	public boolean isCreditCardAccount()
	{
		return type.equalsIgnoreCase(Account.ACCTYPE_CREDIT_CARD);
	}

	/**
	 * This method will check if an account is a loan account based on its type.
	 * @return boolean
	 */
	public boolean isLoanAccount()
	{
		return (type.equalsIgnoreCase(Account.ACCTYPE_BUSINESS_LOAN) && iaSubCode.equalsIgnoreCase("Loan")) ||
				type.equalsIgnoreCase(Account.ACCTYPE_LOAN) ||
				type.equalsIgnoreCase(Account.ACCTYPE_MORTGAGE);
	}

	/**
	 * This method will check if an account is a deposit account based on its type.
	 * @return boolean
	 */
	public boolean isDepositAccount()
	{
		//assume this is a Deposit Account if not credit, credit card or loan
		return !isCreditAccount() && !isCreditCardAccount() && !isLoanAccount();
	}
	
	private void setMaskedAcctId()
	{
		if (extra != null) {
			// A numberMasked value from extra takes priority over the derived one.
			maskedAcctId = extra.get("numberMasked");
		}
		
		// fall back to up to the last four digits before the dash, or of the whole id
		if(maskedAcctId == null || maskedAcctId.length() == 0) {
			int k = accountId.indexOf('-');
			// "12345678-01" gives "xxxx5678"; "987654321" gives "xxxx4321".
			maskedAcctId =  "xxxx" + (k != -1 ? accountId.substring(Math.max(0, k-4),k) : accountId.substring(Math.max(0, accountId.length() - 4)));
		}
	}
	
	public boolean isBusinessAccount() {
		// The constant is the receiver, so a missing custtype simply gives false.
		return ("B".equalsIgnoreCase(extra.get("custtype")));
	}
	
	/**
	 * @param accounts Iterable of account objects
	 * Returns true if a list of accounts has at least one account 
	 * that is a business account.
	 */
	public static boolean hasBusinessAccounts(Iterable<Account> accounts) {
		// Returns on the first business account found; an empty iterable gives false.
		for(Account account:accounts) {
			if(account.isBusinessAccount()) return true;
		}
		return false;
	}
	
	/**
	 * Returns the routing number from the extra map
	 * @return The value of the routing number
	 */
	public String getRoutingNumber() {
		if (extra == null) return "";
		else return extra.get("routingnum");
	}
}
