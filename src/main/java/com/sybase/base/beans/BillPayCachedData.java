/*
 * Caches bill pay data under per-session keys: payees, bills due, pending and recent payments,
 * payment details and payable accounts. Each getX method asks CachedData.cachedDataCheck about its
 * key. Only when that returns false does it issue the matching MBWebServices request, and it shows
 * a grouped please-wait dialog when a callback fragment and next method are given. The matching
 * handle or finish method dismisses that dialog and stores the result with
 * CachedData.setCachedData. Pending payments are kept newest first, and removeCachedPayment and
 * addCachedPendingPayment edit the cached arrays directly instead of fetching again.
 */
package com.sybase.base.beans;

import android.support.v4.app.Fragment;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.LogCat;
import com.sybase.base.fragments.Account_Balance_Fragment;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Caches bill pay data fetched from the web services
 */
public class BillPayCachedData
{
	// Getters Singleton Instance
	// --------------------------------------------------------------------------------------------
  protected static BillPayCachedData _myInstance = new BillPayCachedData();
  /**
   * Single shared instance passed to every MBWebServices request below.
   */
  public static BillPayCachedData getInstance()
  {
    return _myInstance;
  }

	// Getters Billers
	// --------------------------------------------------------------------------------------------

  private static Object onErrorObject;
  /**
   * One dialog group id is shared by all fetches here, so overlapping fetches show and dismiss the
   * same grouped please-wait dialog.
   */
  private static String groupWaitDlgID = "paybill_data";
  
  /**
   * Get billpay payees  
   * @param callbackObject
   * @param nextMethod
   */
  public static void getBillPayPayees(Fragment callbackObject, Method nextMethod)
	{
		// Passing null as the error method also clears any handler left by an earlier payee fetch,
		// because onError is static.
		getBillPayPayees(callbackObject, nextMethod, null);
	}
  
  /**
   * The error callback and its target are static, so a failed payee response only reaches the
   * handler from the most recent getBillPayPayees call.
   */
  private static Method onError;
	public static void getBillPayPayees(Fragment callbackObject, Method nextMethod, Method errorMethod)
	{
		String	KEY_NAME = "billpay_payees";

		onError = errorMethod;
		onErrorObject = callbackObject;
		// The request and dialog happen only when cachedDataCheck returns false for this key, and
		// the dialog only when a caller supplies both a fragment and a next method.
		if (! CachedData.cachedDataCheck(KEY_NAME, callbackObject, nextMethod))
		{
			MBWebServices.getInstance().getPayees((UserBean) Session.getVal("user_Bean"), BillPayCachedData.getInstance());
			if (nextMethod != null && callbackObject != null)
			{
				try
				{
					// A failure while building or showing the dialog is only logged and does not
					// affect the request, which was already sent above.
					Alerts.getInstance().showGroupedPleaseWait(InternalTab_Screen.getInstance().getResources().getString(R.string.getting_billers), InternalTab_Screen.getInstance(), groupWaitDlgID);
				}
				catch (Exception e)
				{
					LogCat.Log(LogCat.e, null, "BillPayCachedData.getBillPayPayees", e);
				}
			}
		}
	}
	
	public static void handleGetBillPayPayeesResults(AndHttpReq req, AndHttpResp resp, Payee [] bean)
	{
		String	KEY_NAME = "billpay_payees";

		// On Error
		//   Remove the cached copy
		//   Invoke the error method on the error object
		if (resp.error != 0)
		{
			// A failed response drops this key's cache entry before the error method is invoked on
			// its target with no arguments.
			Session.remVal(KEY_NAME);
			
			try
			{
				if (onError != null)
				{
					onError.invoke(onErrorObject);
				}
			}
			catch (Throwable t)
			{
				// Any throwable from the reflective call, including one raised inside the handler,
				// is logged and swallowed.
				LogCat.Log(LogCat.e, onErrorObject, onError + " (invoke)", t);
			}
		}

		// Unlike the other handlers, this one dismisses the dialog whether or not a caller was
		// waiting. It also stores the payee array even after an error.
		Alerts.getInstance().dismissGroupedPleaseWait(groupWaitDlgID);
		CachedData.setCachedData(KEY_NAME, bean);
	}

	// Getters Bills Due
	// --------------------------------------------------------------------------------------------
	public static void getBillsDue(Fragment callbackObject, Method nextMethod)
	{
		String	KEY_NAME = "bills_due";

		if (! CachedData.cachedDataCheck(KEY_NAME, callbackObject, nextMethod))
		{
			if (nextMethod != null && callbackObject != null)
			{
				try
				{
					Alerts.getInstance().showGroupedPleaseWait(InternalTab_Screen.getInstance().getResources().getString(R.string.getting_billpay_data), InternalTab_Screen.getInstance(), groupWaitDlgID);
				}
				catch (Exception e)
				{
					LogCat.Log(LogCat.e, null, "BillPayCachedData.getBillsDue", e);
				}
			}
			
			MBWebServices.getInstance().getBillsDue((UserBean) Session.getVal("user_Bean"), BillPayCachedData.getInstance());
		}
	}
	
	public static void handleGetBillsDueResults(AndHttpReq req, AndHttpResp resp, BillPay [] bean)
	{
		String	KEY_NAME = "bills_due";
		CachedData cd = (CachedData)Session.getVal(KEY_NAME);
		// The dialog is dismissed only when the session entry for this key records a next method,
		// meaning a caller is waiting.
		if (cd != null && cd.nextMethod != null)
			Alerts.getInstance().dismissGroupedPleaseWait(groupWaitDlgID);
		
		CachedData.setCachedData(KEY_NAME, bean);
		// Also stores the number of bills due under billpay_billsdue_count. Reading bean.length
		// requires a non-null response array.
		Session.setVal("billpay_billsdue_count", bean.length);
	}

	// Getters Pending Payments
	// --------------------------------------------------------------------------------------------
	public static void getPendingPayments(Fragment callbackObject, Method nextMethod)
	{
		String	KEY_NAME = "pending_payments";

		if (! CachedData.cachedDataCheck(KEY_NAME, callbackObject, nextMethod))
		{
			if (nextMethod != null && callbackObject != null)
			{
				try
				{
					Alerts.getInstance().showGroupedPleaseWait(InternalTab_Screen.getInstance().getResources().getString(R.string.getting_billpay_data), InternalTab_Screen.getInstance(), groupWaitDlgID);
				}
				catch (Exception e)
				{
					LogCat.Log(LogCat.e, null, "BillPayCachedData.getPendingPayments", e);
				}
			}
			
			MBWebServices.getInstance().getPendingPayments((UserBean) Session.getVal("user_Bean"), BillPayCachedData.getInstance());
		}
	}
	
	public static void handleGetPendingPaymentsResults(AndHttpReq req, AndHttpResp resp, BillPay [] bean)
	{
		String	KEY_NAME = "pending_payments";

		CachedData cd = (CachedData)Session.getVal(KEY_NAME);
		if (cd != null && cd.nextMethod != null)
			Alerts.getInstance().dismissGroupedPleaseWait(groupWaitDlgID);

		// Pending payments are cached newest date first, the same order addCachedPendingPayment
		// keeps.
		BillPay [] sortedPayments = sortPaymentList(bean);
		CachedData.setCachedData(KEY_NAME, sortedPayments);
	}
	
	// Getters Recent Payments
	// --------------------------------------------------------------------------------------------
	public static void getRecentPayments(Fragment callbackObject, Method nextMethod)
	{
		String	KEY_NAME = "recent_payments";

		if (! CachedData.cachedDataCheck(KEY_NAME, callbackObject, nextMethod))
		{
			if (nextMethod != null && callbackObject != null)
			{
				try
				{
					Alerts.getInstance().showGroupedPleaseWait(InternalTab_Screen.getInstance().getResources().getString(R.string.getting_billpay_data), InternalTab_Screen.getInstance(), groupWaitDlgID);
				}
				catch (Exception e)
				{
					LogCat.Log(LogCat.e, null, "BillPayCachedData.getRecentPayments", e);
				}
			}
			
			MBWebServices.getInstance().getRecentPayments((UserBean) Session.getVal("user_Bean"), BillPayCachedData.getInstance());
		}
	}
	
	public static void handleGetRecentPaymentsResults(AndHttpReq req, AndHttpResp resp, BillPay [] bean)
	{
		String	KEY_NAME = "recent_payments";

		CachedData cd = (CachedData)Session.getVal(KEY_NAME);
		if (cd != null && cd.nextMethod != null)
			Alerts.getInstance().dismissGroupedPleaseWait(groupWaitDlgID);
		
		CachedData.setCachedData(KEY_NAME, bean);
	}
	
	// Getters Bill Pay Payment Details
	// --------------------------------------------------------------------------------------------
	public static void getPaymentDetails(Fragment callbackObject, BillPay bean, Method nextMethod)
	{
		String	KEY_NAME = "billpay_payment_details";

		if (! CachedData.cachedDataCheck(KEY_NAME, callbackObject, nextMethod))
		{
			if (nextMethod != null && callbackObject != null)
			{
				try
				{
					Alerts.getInstance().showGroupedPleaseWait(InternalTab_Screen.getInstance().getResources().getString(R.string.getting_billpay_data), InternalTab_Screen.getInstance(), groupWaitDlgID);
				}
				catch (Exception e)
				{
					LogCat.Log(LogCat.e, null, "BillPayCachedData.getPaymentDetails", e);
				}
			}
			
			// The details for the given bill are cached as a single BillPay rather than an array.
			MBWebServices.getInstance().getPaymentDetails((UserBean) Session.getVal("user_Bean"), bean, BillPayCachedData.getInstance());
		}
	}
	
	public static void handleGetPaymentDetailsResults(AndHttpReq req, AndHttpResp resp, BillPay bean)
	{
		String	KEY_NAME = "billpay_payment_details";

		CachedData cd = (CachedData)Session.getVal(KEY_NAME);
		if (cd != null && cd.nextMethod != null)
			Alerts.getInstance().dismissGroupedPleaseWait(groupWaitDlgID);
		
		CachedData.setCachedData(KEY_NAME, bean);
	}

	/**
	 * Removes the first cached entry that matches billpay from the list stored under listID, and
	 * returns true only when an entry was removed and the shorter array was stored. Only
	 * pending_payments (matched on the extra transactionid) and bills_due (matched on payee id)
	 * are handled. Any other list ID, or a bill with no key, leaves the key empty and returns
	 * false.
	 */
	public static boolean removeCachedPayment(String listID, BillPay billpay)
	{
		boolean bSuccess = false;

		BillPay[] payments = (BillPay[])CachedData.getCachedData(listID);

		if (billpay != null && payments != null && payments.length > 0)
		{
			// The result is one slot shorter: with 3 cached payments and a match at index 1, it
			// becomes [p0, p2].
			BillPay[] newPayments = new BillPay[payments.length - 1];
			int j = 0;
			String key = "";

			boolean bPendingPaymentsList = listID.equals("pending_payments");
			boolean bBillsDueList = listID.equals("bills_due");

			if (bPendingPaymentsList)
			{
				key = (billpay.extra != null && billpay.extra.get("transactionid") != null) ? billpay.extra.get("transactionid") : "";
			}
			else if (bBillsDueList)
			{
				key = (billpay.payee != null && billpay.payee.id != null) ? billpay.payee.id : "";
			}

			if (key.length() > 0)
			{
				for (int i = 0; i < payments.length; i++)
				{
					BillPay thisBill = payments[i];
					boolean allowAdd = true;
					// Once one entry has matched, later entries with the same key are kept.
					if (!bSuccess)
					{
						if (bPendingPaymentsList && key.equals((thisBill.extra != null && thisBill.extra.get("transactionid") != null) ? thisBill.extra.get("transactionid") : ""))
						{
							allowAdd = false;
							bSuccess = true;
						}
						else if (bBillsDueList && key.equals((thisBill.payee != null && thisBill.payee.id != null) ? thisBill.payee.id : ""))
						{
							allowAdd = false;
							bSuccess = true;
						}
					}
					
					// The bound check matters when nothing matches, because all n entries would
					// otherwise try to fill n-1 slots. That partial copy is never stored, since
					// bSuccess stays false.
					if (allowAdd && j < newPayments.length)
					{
						newPayments[j++] = thisBill;
					}
				}
				
				if (bSuccess)
				{
					CachedData.setCachedData(listID, newPayments);
				}
			}
		}

		return bSuccess;
	}

	/**
	 * Adds billpay to the cached pending payments and returns whether the list was stored. With no
	 * cached list, it becomes the only entry whatever its date. Otherwise it is accepted only with
	 * a positive date, since -1 marks an unset date, and the list is re-sorted newest first.
	 */
	public static boolean addCachedPendingPayment(BillPay billpay)
	{
		boolean bAdded = false;

		BillPay[] payments = (BillPay[])CachedData.getCachedData("pending_payments");
		BillPay[] sortedPayments = null;

		if (billpay != null)
		{
			if (payments == null)
			{
				sortedPayments = new BillPay[1];
				sortedPayments[0] = billpay;
				bAdded = true;
			}
			else if (billpay.date > 0)
			{
				sortedPayments = new BillPay[payments.length + 1];
				for (int i = 0; i < payments.length; i++)
				{
					BillPay thisBill = payments[i];
					if (thisBill != null)
					{
						// A null cached entry leaves its slot null in the new array.
						sortedPayments[i] = thisBill;
					}
				}
				sortedPayments[payments.length] = billpay;
				sortedPayments = sortPaymentList(sortedPayments);
				bAdded = true;
			}
			
			if (bAdded)
			{
				CachedData.setCachedData("pending_payments", sortedPayments);
			}
		}

		return bAdded;
	}

	/**
	 * Sorts by date in descending order: BillPay.compare with ascending false returns 1 when m1 is
	 * earlier. So for dates 5 and 9, the 9 comes first, and unset dates of -1 sort last.
	 */
	private static class BillerComparator implements java.util.Comparator<BillPay>
	{
		@Override
		public int compare(BillPay m1, BillPay m2)
		{
			return BillPay.compare(m1, m2, false);
		}
	}

	/**
	 * Copies the array into a list, sorts the list and returns a new array, leaving the order of
	 * the input array as it was.
	 */
	public static BillPay[] sortPaymentList(BillPay[] payments)
	{
		ArrayList<BillPay> arrayList = new ArrayList<BillPay>();
		java.util.Collections.addAll(arrayList, payments);
		sortPaymentList(arrayList);

		return arrayList.toArray(new BillPay[arrayList.size()]);
	}

	public static void sortPaymentList(ArrayList<BillPay> payments)
	{
		BillerComparator comparator = new BillerComparator();
		// Collections.sort is stable, so payments with equal dates keep their incoming order.
		java.util.Collections.sort(payments, comparator);
	}

	// Data Cache Getters Accounts
	// --------------------------------------------------------------------------------------------
	public static void getBillPayAccounts(Fragment callbackObject, Method nextMethod)
	{
		String	KEY_NAME = "billpay_accounts";

		if (! CachedData.cachedDataCheck(KEY_NAME, callbackObject, nextMethod))
		{
			// Here the request is sent before the dialog is shown.
			MBWebServices.getInstance().getAccounts((UserBean) Session.getVal("user_Bean"), BillPayCachedData.getInstance(), true);
 			if (nextMethod != null && callbackObject != null)
			{
			  try
        {
          Alerts.getInstance().showGroupedPleaseWait(InternalTab_Screen.getInstance().getResources().getString(R.string.getting_billpay_data), InternalTab_Screen.getInstance(), groupWaitDlgID);
        }
			  catch (Exception e)
        {
					LogCat.Log(LogCat.e, null, "BillPayCachedData.getBillPayAccounts", e);
        }
			}
		}
	}

	public static void getAccountsDidFinish(AndHttpReq req, AndHttpResp resp, Account [] myAccts)
	{
		String	KEY_NAME = "billpay_accounts";
		CachedData cd = (CachedData)Session.getVal(KEY_NAME);
		if (cd != null && cd.nextMethod != null)
			Alerts.getInstance().dismissGroupedPleaseWait(groupWaitDlgID);
			
		Account_Balance_Fragment.accountsUpdateWait();
		// Rebuilds the bill pay list from the static MBWebServices.accounts, falling back to the
		// returned accounts when that list is null.
		setSessionBillPayAccounts(MBWebServices.accounts, myAccts);
	}

	/**
	 * Builds the cached billpay_accounts list from accounts that support the PAYMENT operation,
	 * with the preferred account first. billpayAccounts, or the cached list when it is null,
	 * supplies only the preferred flag. The exception is when accounts is null, in which case
	 * billpayAccounts is also the list that gets filtered.
	 */
	public static void setSessionBillPayAccounts(Account[] accounts, Account[] billpayAccounts)
	{
		Account[] bpAccounts;
		if (billpayAccounts != null)
			bpAccounts = billpayAccounts;
		else
			bpAccounts = (Account[])CachedData.getCachedData("billpay_accounts");
		ArrayList<Account> bpAccts = new ArrayList<Account>();

		String preferredAcctId = "";
		if (bpAccounts != null)
		{
			for (int i = 0; i < bpAccounts.length; i++)
			{
				// The preferred id comes from the last account whose extra map holds any preferred
				// value; the value itself is not checked.
				if (bpAccounts[i].extra != null && bpAccounts[i].extra.get("preferred") != null)
					preferredAcctId = bpAccounts[i].accountId;
			}
		}

		Account[] Accts;
		if (accounts != null)
		{
			Accts = accounts;
		}
		else
			Accts = bpAccounts;

		if (Accts != null)
		{
			for (int i = 0; i < Accts.length; i++)
			{
				if (Accts[i].supportsOp("PAYMENT"))
				{
					// The preferred account is inserted at the front: with A, B and C all payable
					// and B preferred, the result is [B, A, C].
					if (preferredAcctId.length() > 0 && Accts[i].accountId.equals(preferredAcctId))
						bpAccts.add(0, Accts[i]);
					else
						bpAccts.add(Accts[i]);
				}
			}
		}

		// An empty result leaves the existing cache entry untouched instead of storing an empty
		// array.
		if(bpAccts.size() > 0)
			CachedData.setCachedData("billpay_accounts", bpAccts.toArray(new Account[bpAccts.size()]));
	}
}
