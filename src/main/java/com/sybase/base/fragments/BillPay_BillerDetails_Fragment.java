/*
 * Shows one bill-pay payee's details: name, nickname, account, address and phone, the bill due,
 * e-bill amount choices and up to three recent payments. onCreateView asks BillPayCachedData for
 * payees, bills due and recent payments, passing the same handleBillerDetailsResults method as
 * each callback. That handler renders only once all three caches are ready and the layout exists,
 * then runs setDisplay on the UI thread. The payee and bill come from the Session keys
 * "billpay_payee_preview" and "billpay_payment_preview", which this class reads but never writes.
 * Picking an amount stores billAmount and hands a payment object to the make-payment screen
 * through Session "billpay_edit_object".
 */
package com.sybase.base.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.BillPay;
import com.sybase.base.beans.BillPayCachedData;
import com.sybase.base.beans.CachedData;
import com.sybase.base.beans.Payee;
import com.sybase.base.beans.Session;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.Dialog_TextEntry;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;
import com.sybase.base.webservices.MBWebServices;

import java.util.ArrayList;

public class BillPay_BillerDetails_Fragment extends BaseFragment
{
	/**
	 * Set in onCreate to the newest instance; it is the callback target for the cache requests and
	 * the tag for logging.
	 */
	protected static Fragment thisFragment = null;

	protected ViewGroup container = null;
	private Payee thisPayee = null;
	/**
	 * Amount chosen in clickHandler, in the long form that Common.amountLongFromString and
	 * MBWebServices.parseAmount return; gotoMakePaymentFragment copies it into the edit payment.
	 */
	private long billAmount = 0;
	/**
	 * Chooses how gotoMakePaymentFragment leaves this page: TYPE_PAYEES pops twice, any other
	 * value pops once and opens a new make-payment fragment.
	 */
	public int payeeListType = BillPay_Payees_Fragment.TYPE_PAYEES;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		titleId = R.string.billerDetailsTitle;
		// Must be set before onCreateView, because the cache requests pass it as the object to
		// call back.
		thisFragment = this;
    }
	
	@Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
    	Bundle savedInstanceState)
    { 
		super.onCreateView(inflater, container, savedInstanceState);
		this.container = container;
		
		try
		{
			// getMethod finds the public no-argument handler by name. If it is renamed,
			// NoSuchMethodException is caught and logged, and no request after the failing one is
			// made. All three requests share one handler, so it must cope with being called while
			// some data is still missing.
			BillPayCachedData.getBillPayPayees(thisFragment, getClass().getMethod(
				"handleBillerDetailsResults"));
			BillPayCachedData.getBillsDue(thisFragment, getClass().getMethod(
				"handleBillerDetailsResults"));
			BillPayCachedData.getRecentPayments(thisFragment, getClass().getMethod(
				"handleBillerDetailsResults"));
		}
		catch (Exception e)
		{
			LogCat.Log(LogCat.e, thisFragment, "onCreateView", e);
		}
	
		// The view is inflated after the requests, so a callback that arrives before the layout is
		// attached is ignored by the handler's view check; onReactivate calls the handler again
		// later.
		View v = inflater.inflate(R.layout.billpay_billerdetails, container, false);
        return v;
    }

	public void handleBillerDetailsResults()
	{
		// Renders only when every cache is ready and the payee name view exists, so partial data
		// or a detached layout never reaches setDisplay.
		if (CachedData.isCachedDataReady("billpay_payees")
			&& CachedData.isCachedDataReady("recent_payments")
			&& CachedData.isCachedDataReady("bills_due")
			&& fragmentActivity.findViewById(R.id.payeeDetailName) != null)
		{
			// setDisplay changes views, and Android views may only be changed on the UI thread.
			fragmentActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					setDisplay();
				}
			});
		}
	}

	private void setDisplay()
	{
		boolean isEBill = false;
		
		// Also kept for clickHandler and gotoMakePaymentFragment. When it is null, the payee
		// section is skipped and isEBill stays false, so the select button is shown instead of the
		// amount rows.
		thisPayee = (Payee)Session.getVal("billpay_payee_preview");
		if (thisPayee != null)
		{
			TextView payeeDetailName = (TextView)fragmentActivity.findViewById(R.id.payeeDetailName);
			if (payeeDetailName != null)
				payeeDetailName.setText(thisPayee.name);
			
			String nickname = (thisPayee.extra != null) ? thisPayee.extra.get("nickname") : null;
			TextView tv = (TextView)fragmentActivity.findViewById(R.id.payeeNickName);
			if (tv != null)
			{
				if (nickname != null && nickname.length() > 0)
				{
					tv.setText(nickname);
					tv.setVisibility(View.VISIBLE);
				}
				else
					tv.setVisibility(View.GONE);
			}
							
			// Prefers the masked number from extra and falls back to the raw account when extra is
			// missing or the masked value is null or empty.
			String acctNum;
			if (thisPayee.extra != null)
				acctNum = thisPayee.extra.get("acctnummasked");
			else
				acctNum = thisPayee.account;
			if (acctNum == null || acctNum.length() == 0)
				acctNum = thisPayee.account;
			tv = (TextView)fragmentActivity.findViewById(R.id.payeeAcctNum);
			if (tv != null)
			{
				if (acctNum != null && acctNum.length() > 0)
				{
					tv.setText(acctNum);
					tv.setVisibility(View.VISIBLE);
				}
				else
					tv.setVisibility(View.GONE);
			}

			String address1;
			if (thisPayee.extra != null)
				address1 = thisPayee.extra.get("address1");
			else
				address1 = "";
			tv = (TextView)fragmentActivity.findViewById(R.id.payeeAddress1);
			if (tv != null)
			{
				if (address1 != null && address1.length() > 0)
				{
					tv.setText(address1);
					tv.setVisibility(View.VISIBLE);
				}
				else
					tv.setVisibility(View.GONE);
			}

			String city;
			if (thisPayee.extra != null)
				city = thisPayee.extra.get("city");
			else
				city = "";
			if (city == null)
				city = "";
			String state;
			if (thisPayee.extra != null)
				state = thisPayee.extra.get("state");
			else
				state = "";
			if (state == null)
				state = "";
			String zip;
			if (thisPayee.extra != null)
				zip = thisPayee.extra.get("zip");
			else
				zip = "";
			if (zip == null)
				zip = "";
			
			// Built only if one of the parts is non-empty, for example "Springfield", "IL",
			// "62701" gives "Springfield, IL 62701"; with all three empty the line is hidden.
			String address2 = "";
			if (city.length() > 0 || state.length() > 0 || zip.length() > 0)
				address2 = city + ", " + state + " " + zip;
			tv = (TextView)fragmentActivity.findViewById(R.id.payeeAddress2);
			if (tv != null)
			{
				if (address2 != null && address2.length() > 0)
				{
					tv.setText(address2);
					tv.setVisibility(View.VISIBLE);
				}
				else
					tv.setVisibility(View.GONE);
			}

			String phoneNumber;
			if (thisPayee.extra != null && thisPayee.extra.get("phonenumber") != null)
				phoneNumber = thisPayee.extra.get("phonenumber");
			else
				phoneNumber = "";
			tv = (TextView)fragmentActivity.findViewById(R.id.payeePhone);
			if (tv != null)
			{
				if (phoneNumber != null && phoneNumber.length() > 0)
				{
					// The formatted text is what clickHandler reads back from this view to dial.
					phoneNumber = Util.formatPhoneNumber(phoneNumber);
					tv.setText(phoneNumber);
					tv.setVisibility(View.VISIBLE);
				}
				else
					tv.setVisibility(View.GONE);
			}
			
			// Only the case-insensitive string "true" under "ebillenabled" counts. The flag
			// decides between the amount choices and the single select button.
			isEBill = thisPayee.extra != null && "true".equalsIgnoreCase(thisPayee.extra.get("ebillenabled"));
		}
					
		BillPay billdue = (BillPay)Session.getVal("billpay_payment_preview");
		if (billdue != null)
		{
			TextView tv = (TextView)fragmentActivity.findViewById(R.id.status);
			if (tv != null)
			{
				tv.setText(billdue.status);
				if (billdue.status != null && billdue.status.equalsIgnoreCase("unpaid"))
					tv.setTextColor(fragmentActivity.getResources().getColor(R.color.textColorErrorMsg));
			}
			tv = (TextView)fragmentActivity.findViewById(R.id.dueDate);
			if (tv != null)
				tv.setText(Common.dateStrFromAxisDate(billdue.dueDateAsCal));
		}
		// The status and due-date group is hidden when there is no bill preview in Session.
		LinearLayout groupStatus = (LinearLayout)fragmentActivity.findViewById(R.id.groupStatus);
		if (groupStatus != null)
			groupStatus.setVisibility((billdue != null) ? View.VISIBLE : View.GONE);
	
		if (isEBill)
		{
		    String minimumAmt = getMinPayment();
			String balanceAmt = getBalance();
			long amount = getAmount();
			// Counts the amount rows shown, which picks the label below. Example: min "25.00",
			// amount 0, balance "" gives a count of 1, so the "other amount" label is used.
			int amountCnt = 0;
			
			if (minimumAmt.length() > 0)
			{
				TextView minAmount = (TextView)fragmentActivity.findViewById(R.id.minAmount);
				if (minAmount != null)
					minAmount.setText(MBWebServices.formatAmountForDisplay(minimumAmt));
				++amountCnt;
			}
			View minPaymentRow = fragmentActivity.findViewById(R.id.minPaymentRow);
			if (minPaymentRow != null)
				minPaymentRow.setVisibility((minimumAmt.length() > 0) ? View.VISIBLE : View.GONE);
	
			if (amount != 0)
			{
				TextView amountDue = (TextView)fragmentActivity.findViewById(R.id.amountDue);
				if (amountDue != null)
					amountDue.setText("$" + Common.axisAmountFromLong(amount));
				++amountCnt;
			}
			View amountDueRow = fragmentActivity.findViewById(R.id.amountDueRow);
			if (amountDueRow != null)
				amountDueRow.setVisibility((amount != 0) ? View.VISIBLE : View.GONE);
				
			if (balanceAmt.length() > 0)
			{
				TextView fullAmount = (TextView)fragmentActivity.findViewById(R.id.fullAmount);
				if (fullAmount != null)
					fullAmount.setText(MBWebServices.formatAmountForDisplay(balanceAmt));
				++amountCnt;
			}
			View fullPaymentRow = fragmentActivity.findViewById(R.id.fullPaymentRow);
			if (fullPaymentRow != null)
				fullPaymentRow.setVisibility((balanceAmt.length() > 0) ? View.VISIBLE : View.GONE);
	
			// With no amount rows shown, the entry row is labelled as the plain amount instead of
			// "other".
			String s = (amountCnt > 0) ? fragmentActivity.getResources().getString(R.string.billerDetails_otherAmount)
				: fragmentActivity.getResources().getString(R.string.billerDetails_amount);
			TextView otherAmountLabel = (TextView)fragmentActivity.findViewById(R.id.otherAmountLabel);
			if (otherAmountLabel != null)
				otherAmountLabel.setText(s);
		}

		LinearLayout selectPaymentBlock = (LinearLayout)fragmentActivity.findViewById(R.id.selectPaymentBlock);
		if (selectPaymentBlock != null)
			selectPaymentBlock.setVisibility((isEBill) ? View.VISIBLE : View.GONE);
		Button selectBtn = (Button)fragmentActivity.findViewById(R.id.selectBtn);
		if (selectBtn != null)
			selectBtn.setVisibility((!isEBill) ? View.VISIBLE : View.GONE);
			
		// Holds up to three payments for this payee, in cache order, or null when there are none.
		BillPay[] payments = getRecentPayments(thisPayee);
		if (payments != null && payments.length > 0)
		{
			BillPay pmt = payments[0];
			TextView tv = (TextView)fragmentActivity.findViewById(R.id.payment1date);
			if (tv != null)
				tv.setText(Common.dateStrFromAxisDate(pmt.postDateAsCal));
			tv = (TextView)fragmentActivity.findViewById(R.id.payment1amount);
			if (tv != null)
				tv.setText(MBWebServices.formatAmountForDisplay(pmt.amount));
			
			// pmt is reused, so each group's visibility follows whether that slot's payment
			// exists.
			pmt = (payments.length >= 2) ? payments[1] : null;
			if (pmt != null)
			{
				tv = (TextView)fragmentActivity.findViewById(R.id.payment2date);
				if (tv != null)
					tv.setText(Common.dateStrFromAxisDate(pmt.postDateAsCal));
				tv = (TextView)fragmentActivity.findViewById(R.id.payment2amount);
				if (tv != null)
					tv.setText(MBWebServices.formatAmountForDisplay(pmt.amount));
			}
			LinearLayout groupRecentPayment2 = (LinearLayout)fragmentActivity.findViewById(
				R.id.groupRecentPayment2);
			if (groupRecentPayment2 != null)
				groupRecentPayment2.setVisibility((pmt != null) ? View.VISIBLE : View.GONE);
			
			pmt = (payments.length >= 3) ? payments[2] : null;
			if (pmt != null)
			{
				tv = (TextView)fragmentActivity.findViewById(R.id.payment3date);
				if (tv != null)
					tv.setText(Common.dateStrFromAxisDate(pmt.postDateAsCal));
				tv = (TextView)fragmentActivity.findViewById(R.id.payment3amount);
				if (tv != null)
					tv.setText(MBWebServices.formatAmountForDisplay(pmt.amount));
			}
			LinearLayout groupRecentPayment3 = (LinearLayout)fragmentActivity.findViewById(
				R.id.groupRecentPayment3);
			if (groupRecentPayment3 != null)
				groupRecentPayment3.setVisibility((pmt != null) ? View.VISIBLE : View.GONE);
		}
		else	// No recent payments
		{
			TextView tv = (TextView)fragmentActivity.findViewById(R.id.payment1date);
			if (tv != null)
			{
				// In the empty case the first date field carries the message and its amount field
				// is hidden.
				tv.setText(R.string.billpay_norecentpaymentsmsg);
				tv = (TextView)fragmentActivity.findViewById(R.id.payment1amount);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			LinearLayout groupRecentPayment2 = (LinearLayout)fragmentActivity.findViewById(
				R.id.groupRecentPayment2);
			if (groupRecentPayment2 != null)
				groupRecentPayment2.setVisibility(View.GONE);
			LinearLayout groupRecentPayment3 = (LinearLayout)fragmentActivity.findViewById(
				R.id.groupRecentPayment3);
			if (groupRecentPayment3 != null)
				groupRecentPayment3.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume()
	{ 
		setSubTabNavBtn(0);
		super.onResume();
	}

	@Override
	public void onReactivate()
	{
		// Re-renders only when this page's layout is present; the handler still waits for all
		// three caches.
		if (fragmentActivity.findViewById(R.id.payeePhone) != null)
			handleBillerDetailsResults();
	}

	/**
	 * Scans the cached "recent_payments" and keeps entries whose payee id equals the given payee's
	 * id, stopping at three. Example: a cache of A, B, A, A, A for payee A returns the first three
	 * A entries. It returns null rather than an empty array when nothing matches or the cache is
	 * empty.
	 */
	public static BillPay[] getRecentPayments(Payee payee)
	{
		BillPay[] payments = null;
		
		BillPay[] recentPayments = (BillPay[])CachedData.getCachedData("recent_payments");
		if (recentPayments != null && recentPayments.length > 0)
		{
			ArrayList<BillPay> p = new ArrayList<BillPay>();
			for (int i=0; i<recentPayments.length; ++i)
			{
				if (recentPayments[i].payee != null && recentPayments[i].payee.id != null
					&& recentPayments[i].payee.id.equals(payee.id))
				{
					p.add(recentPayments[i]);
					if (p.size() == 3)
						break;
				}					
			}
			if (p.size() > 0)
				payments = p.toArray(new BillPay[p.size()]);
		}

		return payments;
	}
	
	@Override
	public void clickHandler(View view)
	{
		// Every action, including dialing, is skipped while Util.isNetworkDisconnected reports no
		// connection.
		if (!Util.isNetworkDisconnected(true))
		{
			// Runs before every branch, so the make-payment session data always refers to the
			// payee shown.
			BillPay_Payees_Fragment.getInstance().setMakePaymentSessionData(thisPayee);
			
			if (view.getId() == R.id.minPaymentRow) 
			{
				// Minimum and balance are stored as strings in extra and are converted here;
				// getAmount already returns a long.
				billAmount = Common.amountLongFromString(getMinPayment());
				gotoMakePaymentFragment();
			}
			else if (view.getId() == R.id.amountDueRow)
			{
				billAmount = getAmount();
				gotoMakePaymentFragment();
			}
			else if (view.getId() == R.id.fullPaymentRow)
			{
				billAmount = Common.amountLongFromString(getBalance());
				gotoMakePaymentFragment();
			}
			else if (view.getId() == R.id.otherPaymentRow)
			{
				// On OK, an empty entry returns true without setting an amount or navigating. Text
				// that MBWebServices.parseAmount rejects sets an error message and returns false.
				Dialog_TextEntry dlg = new Dialog_TextEntry(fragmentActivity)
				{
					@Override
					public boolean onOK()
					{
						boolean ret = true;
	
						String s = this.getInputFieldText();
						if (s != null && s.length() > 0)
						{
							try
							{
								BillPay_BillerDetails_Fragment.this.billAmount = MBWebServices.parseAmount(s);
								BillPay_BillerDetails_Fragment.this.gotoMakePaymentFragment();
							}
							catch (Exception e)		// Handle invalid entries 
							{
								setErrorMessage(BillPay_BillerDetails_Fragment.this.fragmentActivity.getResources().getString(
									R.string.invalid_amount));
								ret = false;
							}
						}
						return ret;
					}
				};
					
				dlg.setHint(getText(R.string.amountDlgHint).toString());
				dlg.setMessage(getText(R.string.billPay_amount).toString());
				dlg.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				dlg.show();
			}
			else if (view.getId() == R.id.selectBtn)
			{
				// The select button is shown only for payees without e-bill, and it navigates with
				// whatever billAmount was last set, 0 on a fresh page.
				gotoMakePaymentFragment();
			}
			else if (view.getId() == R.id.payeePhone)
			{
				TextView payeePhone = (TextView)fragmentActivity.findViewById(R.id.payeePhone);
				String phoneNumber = "";
				if (payeePhone != null)
					phoneNumber = payeePhone.getText().toString();
				if (phoneNumber.length() > 0)
				{
					// ACTION_DIAL with a tel: URI opens the dialer with the number filled in; it
					// does not place the call.
					String url = "tel:" + phoneNumber;
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
				}
			}
		}
	}

	private void gotoMakePaymentFragment()
	{
		// doAmountCheck must be computed before bp.amount is overwritten, since it compares the
		// old amount with the new billAmount.
		BillPay bp = BillPay_MakePayment_Fragment.getEditPayment();
		bp.payee = thisPayee;
		BillPay_MakePayment_Fragment.doAmountCheck = (bp.amount != billAmount);
		bp.amount = billAmount;
		Session.setVal("billpay_edit_object", bp);

		// The first pop always removes this page; the payee list type then decides between one
		// more pop and replacing with a new make-payment fragment.
		fragmentActivity.popFragment();					// Pop the BillerDetails page
		if (payeeListType == BillPay_Payees_Fragment.TYPE_PAYEES)
			fragmentActivity.popFragment();
		else
		{
			BaseFragment f = new BillPay_MakePayment_Fragment();
			fragmentActivity.replaceFragment(f);
		}
	}
	
	/**
	 * Returns "" when there is no bill, no extra, or no "minamountdue", and setDisplay hides the
	 * minimum row on "".
	 */
	private String getMinPayment()
	{
		String minimumAmt = "";
		BillPay billdue = (BillPay)Session.getVal("billpay_payment_preview");
		if (billdue != null && billdue.extra != null && billdue.extra.get("minamountdue") != null)
			minimumAmt = billdue.extra.get("minamountdue");
		return minimumAmt;
	}

	/**
	 * Returns 0 when there is no bill preview, and setDisplay hides the amount-due row on 0.
	 */
	private long getAmount()
	{
		long amount = 0;
		BillPay billdue = (BillPay)Session.getVal("billpay_payment_preview");
		if (billdue != null)
		{
			amount = billdue.amount;
		}
		return amount;
	}

	/**
	 * Returns "" when the bill, its extra or the "balance" entry is missing, which hides the
	 * full-payment row.
	 */
	private String getBalance()
	{
		String balanceAmt = "";
		BillPay billdue = (BillPay)Session.getVal("billpay_payment_preview");
		if (billdue != null && billdue.extra != null && billdue.extra.get("balance") != null)
			balanceAmt = billdue.extra.get("balance");
		return balanceAmt;
	}
	
}
