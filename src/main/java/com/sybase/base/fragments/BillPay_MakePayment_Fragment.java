/*
 * Drives a bill payment entry screen around one in-progress BillPay held in a static field, so
 * every instance of the fragment shares it. onCreateView asks BillPayCachedData for the pay-from
 * accounts, naming handleMakePaymentResults as the callback, and restores the payment from the
 * session or starts a fresh one. Once the accounts arrive, that callback stores them, defaults the
 * account and has setViewData redraw the rows on the UI thread. setViewData unlocks the rows in
 * order (amount after payee, date after amount, submit after all four), and the dialog callbacks
 * in clickHandler edit the payment and redraw. nextHandler stores the payment in the session and
 * opens the verify screen.
 */
package com.sybase.base.fragments;

import android.content.res.Resources;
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
import com.sybase.base.beans.Account;
import com.sybase.base.beans.BillPay;
import com.sybase.base.beans.BillPayCachedData;
import com.sybase.base.beans.CachedData;
import com.sybase.base.beans.Payee;
import com.sybase.base.beans.Session;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.Dialog_Calendar;
import com.sybase.base.common.Dialog_SingleChoiceList;
import com.sybase.base.common.Dialog_TextEntry;
import com.sybase.base.common.Errors;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;
import com.sybase.base.webservices.MBWebServices;

import java.util.Calendar;

public class BillPay_MakePayment_Fragment extends BaseFragment {
	
	// Member Data
	private static Account[] fromAccountList = null;
	/**
	 * Shared by all instances and left null until initEditPayment or the session copy fills it;
	 * setViewData and the dialog callbacks dereference it without a null check.
	 */
	private static BillPay editPayment = null;
	/**
	 * Set by the amount dialog only when the amount changed; setViewData clears it and then runs
	 * paymentAmountCheck, so each change warns at most once. doDateCheck does the same for the
	 * date.
	 */
	public static boolean doAmountCheck = false;
	public static boolean doDateCheck = false;
		
	// Activity Launch Methods
	protected static Fragment thisFragment = null;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleId = R.string.makePaymentTitle;
        
        // Cache this fragment for later use.
        thisFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        try {
            // The callback is found by reflection, so handleMakePaymentResults must stay public
            // and take no parameters. Otherwise getMethod throws, the exception is only logged,
            // and the accounts are never loaded by this call.
            BillPayCachedData.getBillPayAccounts(thisFragment,
                    this.getClass().getMethod("handleMakePaymentResults"));
        } catch(Exception e){
            LogCat.Log(LogCat.e, thisFragment, ".onCreateView", e);
        }
        
        // Get previously edited payment if there is one, to persist data if this is a tab refresh.
        editPayment = (BillPay)Session.getVal("billpay_edit_object");
        if(editPayment == null){
            initEditPayment();
        }

        return inflater.inflate(R.layout.billpay_makepayment, container, false);
    }
    
    public void onResume() {
		setSubTabNavBtn(0);
		super.onResume();
    	onReactivate();
    }
    
    public void onReactivate() {
		// The accounts are re-read only after the layout exists, because the callback redraws
		// views it looks up by id.
		if(fragmentActivity.findViewById(R.id.payFromBalance) != null){
			handleMakePaymentResults();
		}
    }   
    
    // Member Accessor Methods
    public static void resetPaymentData(){
    	// Clearing the account list as well means the next initEditPayment starts with no default
    	// pay-from account.
    	editPayment = null;
    	fromAccountList = null;
    }
    
    /**
     * Description: Initializes the class-wide editPayment data member; 
     *              default payFrom account and resets all fields.
     * Post-Conditions:
     * - The member editPayment field is initialized.
     * - The date is reset to zero.
     */
    private static void initEditPayment(){
    	editPayment = new BillPay();
    	
    	// With no accounts loaded yet, fromAccount stays null until handleMakePaymentResults
    	// defaults it to the first entry.
    	if(fromAccountList != null && fromAccountList.length > 0){
    		editPayment.fromAccount = fromAccountList[0];
    	}
    	editPayment.payee = null;
    	// -1 is the unset marker that nextHandler tests; setViewData shows any amount not above
    	// zero as blank.
    	editPayment.amount = (long)-1;
    	// A date of 0 means none is chosen; setViewData and paymentDateCheck both treat it as
    	// unset.
    	editPayment.date = 0;
    }
    
    /**
     * Description: Returns the current payment object, initializing it first if needed.
     * 
     * Post-Conditions:
     * - The value of the returned field is non-null.
     * 
     * @return    the current payment object.
     */
    public static BillPay getEditPayment() {
    	if(editPayment == null){
    		initEditPayment();
    	}
        return editPayment;
    }
    
    // Other Instance Methods
    public void handleMakePaymentResults(){
    	// Does nothing while the accounts are still loading; onReactivate calls this again when
    	// the screen comes back.
    	if(CachedData.isCachedDataReady("billpay_accounts")) {
    		fromAccountList = (Account[])CachedData.getCachedData("billpay_accounts");
    		
    		// Default the pay-from account if none is set yet.
    		if(editPayment != null && editPayment.fromAccount == null && fromAccountList != null && fromAccountList.length > 0){
    			editPayment.fromAccount = fromAccountList[0];
    		}
    		else if(fromAccountList == null || fromAccountList.length == 0) {
    			// The warning is posted to the UI thread, while the pop and replace below run at
    			// once on the calling thread. The return skips the redraw because this screen is
    			// being left.
    			fragmentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Alerts.getInstance().showWarning(
								fragmentActivity.getResources().getString(R.string.billpayUnavailable),
								fragmentActivity);
					}
    			});
    			
    			fragmentActivity.popFragment();
    			fragmentActivity.replaceFragment(new BillPay_Fragment());
    			return;
    		}

            // The redraw is skipped until the layout has been inflated.
            if(fragmentActivity.findViewById(R.id.payFromName) != null){
            	fragmentActivity.runOnUiThread(new Runnable(){
            		public void run(){
			    		setViewData();
            		}
            	});
            }	
    	}
    }
    
    public void setViewData() {
   
    	boolean bAccountSet, bPayeeSet, bAmountSet, bDateSet, enableAction = false;  
		Resources res = fragmentActivity.getResources();		
		
		bAccountSet = false;
		// Assumes editPayment is set, which onCreateView and getEditPayment ensure.
		Account fromAccount = editPayment.fromAccount;
		if(fromAccount != null) {
			TextView payFromName = (TextView)fragmentActivity.findViewById(R.id.payFromName);
			if(payFromName != null){
				payFromName.setText(fromAccount.nickName);
			}
			TextView payFromBalance = (TextView)fragmentActivity.findViewById(R.id.payFromBalance);
			if(payFromBalance != null){
				payFromBalance.setText(res.getString(R.string.amountBalanceLabel) + " " + MBWebServices.formatAmountForDisplay(fromAccount.balance));
			}
			bAccountSet = true;
		}
		
		// Looked up again outside the block so that the balance line is hidden when no account is
		// chosen.
		TextView payFromBalance = (TextView)fragmentActivity.findViewById(R.id.payFromBalance);
		if(payFromBalance != null){
			payFromBalance.setVisibility((bAccountSet ? View.VISIBLE : View.GONE));
		}
	
		// With the balance hidden, the label fills the row's height; with it shown, the label
		// wraps its text so both fit.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				(bAccountSet ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.FILL_PARENT));		

		TextView payFromLabel = (TextView)fragmentActivity.findViewById(R.id.payFromLabel);
		if(payFromLabel != null){
			payFromLabel.setLayoutParams(lp);
		}
		
		bPayeeSet = false;
		Payee payee = editPayment.payee;
		if(payee != null) {
			bPayeeSet = true;
		}
		
		TextView makePaymentPayeeName = (TextView)fragmentActivity.findViewById(R.id.makePaymentPayeeName);
		if(makePaymentPayeeName != null){
			makePaymentPayeeName.setText((bPayeeSet ? payee.name : ""));
		}

		// An empty balance hides the payee's total-due line and stretches the pay-to label, in the
		// same way as the pay-from row above.
		String balance = "";		
		if(bPayeeSet) {
			balance = getPayeeBalance();
			if(balance.length() > 0){
				TextView payeeBalance = (TextView)fragmentActivity.findViewById(R.id.payeeBalance);
				if(payeeBalance != null){
					payeeBalance.setText(res.getString(R.string.amountTotalDue) + " " + MBWebServices.formatAmountForDisplay(balance));
				}
			}
		}
		
		TextView payeeBalance = (TextView)fragmentActivity.findViewById(R.id.payeeBalance);
		if(payeeBalance != null){
			payeeBalance.setVisibility((balance.length() > 0 ? View.VISIBLE : View.GONE));
		}
	
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				(balance.length() > 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.FILL_PARENT));		

		TextView payToLabel = (TextView)fragmentActivity.findViewById(R.id.payToLabel);
		if(payToLabel != null){
			payToLabel.setLayoutParams(lp);
		}
		
		bAmountSet = false;
		// Both 0 and the -1 marker count as no amount, so the field shows blank and the date row
		// stays locked.
		Long amt = editPayment.amount;
		if(amt != null && amt > 0){
			bAmountSet = true;
		}	
		
		TextView payBillAmount = (TextView)fragmentActivity.findViewById(R.id.payBillAmount);
		if(payBillAmount != null){
			payBillAmount.setText((bAmountSet ? MBWebServices.formatAmountForDisplay(amt.longValue()) : "" ));
		}

		bDateSet = false;
		long date = editPayment.date;
		if(date != 0){
			bDateSet = true;
		}
		
		// The chosen date is moved to a valid due date for the payee and written back, so the
		// stored date matches what is shown. This runs on every redraw once both the payee and the
		// date are set.
		if(bDateSet && bPayeeSet) {
			Calendar calDueDate = Util.longToCalendar(date);
			calDueDate = payee.setToValidDueDate(calDueDate);
			date = Util.calendarToLong(calDueDate);		
			editPayment.date = date;
		}
		
		TextView payBillDate = (TextView)fragmentActivity.findViewById(R.id.payBillDate);
		if(payBillDate != null){
			payBillDate.setText((bDateSet ? Util.getDateString(date) : ""));
		}
		
		// When editing a scheduled payment, the payee can't be changed.
		boolean bEditMode = false;
		// A "transactionid" entry marks an existing scheduled payment. The payee row is then
		// greyed and made unclickable.
		if(editPayment.extra != null && editPayment.extra.get("transactionid") != null) {
			bEditMode = true;
		}
		
		if(payToLabel != null){
			payToLabel.setTextColor((bEditMode == false ? res.getColor(R.color.textColorNormal) : res.getColor(R.color.textColorLight)));
		}
		
		LinearLayout rowPayee = (LinearLayout)fragmentActivity.findViewById(R.id.rowPayee);
		if(rowPayee != null){
			rowPayee.setClickable(!bEditMode);
		}
		
		// Each row unlocks the next: the amount needs a payee and the date needs an amount, shown
		// by label colour and clickability.
		TextView payBillAmountLabel = (TextView)fragmentActivity.findViewById(R.id.payBillAmountLabel);
		if(payBillAmountLabel != null){
			payBillAmountLabel.setTextColor((bPayeeSet ? res.getColor(R.color.textColorNormal) : res.getColor(R.color.textColorLight)));
		}
		
		LinearLayout rowAmount = (LinearLayout)fragmentActivity.findViewById(R.id.rowAmount);
		if(rowAmount != null){
			rowAmount.setClickable(bPayeeSet);
		}
				
		TextView payBillDateLabel = (TextView)fragmentActivity.findViewById(R.id.payBillDateLabel);
		if(payBillDateLabel != null){
			payBillDateLabel.setTextColor((bAmountSet ? res.getColor(R.color.textColorNormal) : res.getColor(R.color.textColorLight)));
		}
		
		LinearLayout rowDate = (LinearLayout)fragmentActivity.findViewById(R.id.rowDate);
		if(rowDate != null){
			rowDate.setClickable(bAmountSet);
		}
		
		// Submit is enabled only when the account, payee, a positive amount and a non-zero date
		// are all set.
		if(bAccountSet && bPayeeSet && bAmountSet && bDateSet){
			enableAction = true;
		}
		
		// Enable button if necessary.
		Button submit = (Button) fragmentActivity.findViewById(R.id.next);
		if(submit != null) {
			submit.setTextColor((enableAction ?  res.getColor(R.color.textColorInverse) : res.getColor(R.color.textColorLight)));			
			submit.setEnabled(enableAction);
		}

		// Each flag is cleared before its check runs, so a later redraw with no new edit shows no
		// warning.
		if(doAmountCheck) {
			doAmountCheck = false;
			paymentAmountCheck();
		}
		
		if(doDateCheck) {
			doDateCheck = false;
			paymentDateCheck();
		}
    }
    
    
    private String getPayeeBalance(){
        String balance = "";
        
        // Attempt to retrieve the balance from billdue.
        BillPay billdue = (BillPay)Session.getVal("billpay_payment");
        // Returns an empty string when there is no bill-due object in the session or it has no
        // balance entry, which hides the total-due line.
        if(billdue != null && billdue.extra != null && billdue.extra.get("balance") != null){
        	balance = billdue.extra.get("balance");
        }
    	
        return balance;
    }
    
    // Event Handler Methods
   /**
     * Description: Open up an appropriate fragment if the user has touched any of the clickableviews
     *              on the view.
     *  
     * @param     view    the view on which the user has touched.
     */
    public void clickHandler(final View view) {
    	if(view.getId() == R.id.rowPayee) {
    		fragmentActivity.replaceFragment(new BillPay_Payees_Fragment());
    		Session.setVal("billpay_PageType", BillPay_Payees_Fragment.TYPE_PAYEES);
    	}
    	else if(view.getId() == R.id.rowPayFrom) {
    		if(fromAccountList != null && fromAccountList.length > 0){
    			// Picking an account replaces the pay-from account and redraws, so the balance
    			// label and the submit state follow the choice.
    			Dialog_SingleChoiceList dlg = new Dialog_SingleChoiceList(fragmentActivity) {
    				public boolean onItemSelected(ListItem item, int which) {
    					editPayment.fromAccount = (Account)item.o;
    					setViewData();
    					return true;
    				}
    			};
    			
    			Account currentAcct = editPayment.fromAccount;
    			Resources res = fragmentActivity.getResources();
    			
    			Dialog_SingleChoiceList.ListItem[] dlgItems = new Dialog_SingleChoiceList.ListItem[fromAccountList.length];
    			int selectedIndex = 0;
    			for(int a=0; a<fromAccountList.length; a++){
    				Account account = fromAccountList[a];
    				String title = account.nickName;
    				String subTitle = res.getString(R.string.amountBalanceLabel) + " " + MBWebServices.formatAmountForDisplay(account.balance);
    				dlgItems[a] = dlg.new ListItem(title, subTitle, account);
    				// Matches by reference. An account that is not one of the cached list objects,
    				// such as one restored from the session, leaves the first entry selected.
    				if(account == currentAcct) {
    					selectedIndex = a;
    				}					
    			}
    			
    			dlg.setListItems(dlgItems);
    			dlg.setMessage(res.getString(R.string.billPay_payFromLabel));
    			dlg.setSelectedItem(selectedIndex);
    			dlg.show();		
    		}
    		else {
    			Alerts.getInstance().showWarning(
    					fragmentActivity.getResources().getString(R.string.accountsUnavailable),
    					fragmentActivity);
    		}
    	}
    	else if(view.getId() == R.id.rowAmount) {
    		// Empty input resets the amount to the -1 marker. A parse failure shows an error and
    		// returns false, and a null input returns true with nothing changed.
    		Dialog_TextEntry dlg = new Dialog_TextEntry(fragmentActivity) {
    			public boolean onOK() {
    				boolean ret = true;
    				String s = getInputFieldText();
    				if (s != null) {
    					try {
    						long amt;
    						if (s.length() > 0) {
    							amt = MBWebServices.parseAmount(s);
    						} else {
    							amt = -1;
    						}
    						
    						// The check is flagged only when the value changes, so confirming the
    						// same amount again gives no repeat warning.
    						doAmountCheck = amt != editPayment.amount;
    						editPayment.amount = amt;	
    						
    						setViewData();
    					} catch (Exception e) {
    						setErrorMessage(fragmentActivity.getResources().getString(R.string.invalid_amount));
    						ret = false;
    					}
    				}    				
    				return ret;
    			}
    		};    		
    		
    		Long amt = editPayment.amount;
    		// Only a positive amount is put back into the field, so an unset amount opens an empty
    		// input with the hint.
    		if(amt > 0){
    			dlg.setInputFieldText(MBWebServices
    					.axisAmountFromLong(amt));
    		}    		
    		dlg.setHint(getText(R.string.amountDlgHint).toString());
    		dlg.setMessage(getText(R.string.billPay_amount).toString());
    		dlg.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    		dlg.show();
    	}
    	else if(view.getId() == R.id.rowDate) {
    		Dialog_Calendar dlgDate = new Dialog_Calendar(fragmentActivity) {
    			// Stores the chosen date and flags the date check only if it differs from the
    			// current date.
    			public boolean onSelect() {
					long date = Util.calendarToLong(getSelectedDate());
					
					doDateCheck = date != editPayment.date;
					editPayment.date = date;
					
					setViewData();
					return true;
    			}
    		};
    		
    		long date = editPayment.date;
    		// When a date is already set, the calendar opens on that day and month.
    		if(date > 0){
    			Calendar d = Util.longToCalendar(date);
    			dlgDate.setSelectedDate(d);
    			dlgDate.setCalendarMonth(d.get(Calendar.MONTH),
    					d.get(Calendar.YEAR));
    		}

    		// The earliest date comes from the payee, and weekends and the session's bank holidays
    		// are disabled.
    		dlgDate.setMinDate(Payee.getEarliestPaymentDate(editPayment.payee));
    		dlgDate.setWeekendsDisabled(true);
    		dlgDate.setHolidays((Calendar[])Session.getVal("default_bank_holidays"));
    		dlgDate.show();		
    	}
    	else if(view.getId() == R.id.next) {
            nextHandler(view);
    	}
    }
    
    private void paymentAmountCheck() {
		BillPay bp = (BillPay)Session.getVal("billpay_payment");
		// The check is skipped when no amount is set or there is no bill-due object. Only one
		// warning appears, and the minimum is tested first. For example, a minimum of 2500 and an
		// amount of 1000 give the below-minimum warning; with no minimum, a balance of 10000 and
		// an amount of 15000 give the over-balance warning. A zero minimum or balance turns off
		// its own test.
		if(editPayment.amount > 0 && bp != null) {
	    	String pmtMinAmount = bp.extra.get("minamountdue");
	    	long pmtMinAmt = 0;
	    	if(pmtMinAmount != null && pmtMinAmount.length() > 0) {
	    		pmtMinAmt = MBWebServices.parseAmount(pmtMinAmount);
	    	}
	    	
	    	String pmtBalance = bp.extra.get("balance");
	    	long pmtBal = 0;
	    	if(pmtBalance != null && pmtBalance.length() > 0) {
	    		pmtBal = MBWebServices.parseAmount(pmtBalance);
	    	}
	    	
			if(pmtMinAmt > 0 && pmtMinAmt > editPayment.amount) {
				Alerts.getInstance().showWarning(
						fragmentActivity.getResources().getString(R.string.billpayLessThanMinimum),
						fragmentActivity);				
			} 
			else if(pmtBal > 0 && pmtBal < editPayment.amount) {
				Alerts.getInstance().showWarning(
						fragmentActivity.getResources().getString(R.string.billpayGreaterThanBalance),
						fragmentActivity);
			}
		}
    }
    
    private void paymentDateCheck() {
		BillPay bp = (BillPay)Session.getVal("billpay_payment");
		// Both values are read as longs and compared directly, so a date later than the due date
		// only warns and does not block the payment.
		if(editPayment.date > 0 && bp != null && bp.dueDateAsCal.length() > 0) {
			if(editPayment.date > Common.dateFromAxisString(bp.dueDateAsCal)) {
				Alerts.getInstance().showWarning(
						fragmentActivity.getResources().getString(R.string.billpayAfterDueDate),
						fragmentActivity);
			}
		}    	
    }
    
    /**
     * Description: Navigates the user from Make Payment to the Verify Payment page.
     *  
     * @param     target    the view on which the user has touched.
     */
	public void nextHandler(final View target) {
        // The date is not checked here. The amount counts as missing only when it equals -1.
        if(editPayment.payee != null && 
        	editPayment.fromAccount != null && 
        	editPayment.amount != -1) {
        		
	        // Stored so that onCreateView restores this payment when the screen is built again,
	        // for example on return from the verify screen.
	        Session.setVal("billpay_edit_object", editPayment);
	        fragmentActivity.replaceFragment(new BillPay_Verify_Fragment());
        } else {
	    	Errors.display(fragmentActivity.getResources().getInteger(R.integer.ERR_V_BILLPAY_MISSING_FIELDS));
        }        
	}    
}
