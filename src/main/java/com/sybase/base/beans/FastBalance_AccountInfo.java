/*
 * Reads one account's number, name, type and balance from an unprefixed accountInfo fragment of a
 * getFastBalances response.
 */
package com.sybase.base.beans;

import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;

public class FastBalance_AccountInfo  {

	public String accountNumber;
	public String accountNickName;
	public String accountType;
	public String accountBalance;
	
	public FastBalance_AccountInfo(){    
	}
	
	public FastBalance_AccountInfo( StringBuffer sb)
	{
		parse(sb);
	}
	public void  parse(StringBuffer sb){
		
		String val = Common.useTagNoNS("accountNumber", sb);
		// Missing text fields become "" and a missing balance becomes "0.00". The accountName tag
		// fills accountNickName.
		accountNumber = (val == null ? "" : Util.unescapeHtml(val));
		
		val = Common.useTagNoNS("accountName", sb);
		accountNickName = (val == null ? "" : Util.unescapeHtml(val));
		// Undoes a second level of escaping: "&amp;amp;" becomes "&amp;" after unescapeHtml and
		// "&" here.
		accountNickName = accountNickName.replaceAll("&amp;", 	"&");
		
		val = Common.useTagNoNS("accountType", sb);
		accountType = (val == null ? "" : Util.unescapeHtml(val));
		
		val = Common.useTagNoNS("accountBalance", sb);
		// The balance is kept as received, without unescaping.
		accountBalance = (val == null ? "0.00" : val);
		
		return;
	}
}
