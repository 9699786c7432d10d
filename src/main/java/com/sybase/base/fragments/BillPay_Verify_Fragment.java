/*
 * Shows a bill payment that is being created or edited for a last check, and submits it. The
 * payment comes from the Session key "billpay_edit_object": onCreate keeps it in editPayment for
 * display and for the memo dialog, and billpayHandler reads it again to choose between
 * modifyBillPay, for a payment that has a referenceId, and sendBillPay for a new one. The two
 * DidFinish methods take the result, update the bill pay caches on success and swap this screen
 * for BillPay_Confirm_Fragment. actionClicked keeps a second tap from submitting again while a
 * request is out.
 */
package com.sybase.base.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.Account;
import com.sybase.base.beans.BillPay;
import com.sybase.base.beans.BillPayCachedData;
import com.sybase.base.beans.Payee;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.Dialog_TextEntry;
import com.sybase.base.common.Util;
import com.sybase.base.common.WizardGroup;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

public class BillPay_Verify_Fragment extends BaseFragment implements WizardGroup {
	
	protected static Fragment thisFragment = null;	
	private BillPay editPayment   = null;
	
	/**
	 * Set when a request is sent, and cleared in both DidFinish methods and in onCreateView, so
	 * Next submits at most once per request.
	 */
	private boolean actionClicked = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);						
		thisFragment = this;
		editPayment = (BillPay) Session.getVal("billpay_edit_object");
		titleId = R.string.verifybillpayTitle;
	}
	
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		actionClicked = false;			

		view = inflater.inflate(R.layout.billpay_verify,container,false);
		return view;
	}
	
	@Override
	public void onReactivate() {
		if(fragmentActivity.findViewById(R.id.payee) != null) {
			setViewData();
		}			
	}

	
	public void setViewData() {
		Payee payee = editPayment.payee;
		
		TextView payeeTv = (TextView)fragmentActivity.findViewById(R.id.payee);
		if (payeeTv != null) {
			payeeTv.setText(payee.name);
		}

		Account fromAccount = editPayment.fromAccount;
		TextView fromaccount = (TextView)fragmentActivity.findViewById(R.id.fromaccount);
		if (fromaccount != null) {
			fromaccount.setText(fromAccount.nickName);
		}

		TextView amount = (TextView)fragmentActivity.findViewById(R.id.amount);
		if ( amount != null ) {
			amount.setText(MBWebServices.formatAmountForDisplay(editPayment.amount));
		}
		
		TextView date = (TextView)fragmentActivity.findViewById(R.id.date);
		if ( date != null ) {
			date.setText(Util.getDateString(editPayment.date));
		}

		// The memo row shows only when the payee's extra map has "paperpmtenabled" equal to "true"
		// in any case; "TRUE" shows it, while a missing map, a missing key or "yes" hides it.
		boolean bShowMemo = payee.extra == null ? false :
			(payee.extra.get("paperpmtenabled") != null ?
			(payee.extra.get("paperpmtenabled").equalsIgnoreCase("true") ? true : false) : false);

		LinearLayout enterMemoRow = (LinearLayout)fragmentActivity.findViewById(R.id.enterMemoRow);
		if ( enterMemoRow != null ) {		
			enterMemoRow.setVisibility(bShowMemo ? View.VISIBLE:View.GONE);		
		}		
	}
	
	@Override
	public void onResume() {
		setSubTabNavBtn(0);
		super.onResume();
	}
	
	
	public void clickHandler(View view) {
		if (view.getId() == R.id.next) {
			billpayHandler(view);
		}
		else if (view.getId() == R.id.cancel) {
			PromptForCancel();
		}
		else if ( view.getId() == R.id.enterMemoRow ) {
			
			// On OK, any non-null text, an empty one included, is stored as the memo in
			// editPayment.extra.
			Dialog_TextEntry dlg = new Dialog_TextEntry(fragmentActivity) {
				public boolean onOK() {
					boolean ret = true;
					String s = this.getInputFieldText();
					if ( s != null ) {
						editPayment.extra.put("memo", s);
					}					
					return ret;
				}
			};
			// Pre-fills the dialog with the current memo, or with an empty string when there is no
			// extra map or no memo yet.
			String msg = (editPayment.extra == null)
				? ""
					: (editPayment.extra.get("memo") != null)
					? editPayment.extra.get("memo") : "";
			dlg.setInputFieldText(msg);
			dlg.setHint(getText(R.string.memoDlgHint).toString());
			dlg.setMessage(getText(R.string.memoDlgLabel).toString());
			dlg.setToMemoField(true);
			dlg.setFilter(40, fragmentActivity.getResources().getString(R.string.validCharsBillPayMemo));
			dlg.show();

		}
	}
	
	public void billpayHandler(View target) {
		// Nothing is sent while the network is down, or while an earlier submission is still
		// waiting for its result.
		if (!Util.isNetworkDisconnected(true)) {
			if (!actionClicked) {
				Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().getString(R.string.submittingBillPay),fragmentActivity);
				actionClicked = true;
				
				UserBean    user    = (UserBean)Session.getVal("user_Bean");
				BillPay     billpay = (BillPay)Session.getVal("billpay_edit_object");
				// A non-empty referenceId marks an existing payment, so it is modified; otherwise
				// it is sent as a new one.
				if ( billpay.referenceId != null && billpay.referenceId.length() > 0 ) {
					MBWebServices.getInstance().modifyBillPay(user,billpay,thisFragment);
				}
				else {
					MBWebServices.getInstance().sendBillPay(user,billpay,thisFragment);
				}
			}
		}
	}

	public void sendBillPayDidFinish(AndHttpReq req, AndHttpResp resp, BillPay billpay) {
		// Cleared first so that the user can submit again whatever the outcome.
		actionClicked = false;
		
		// Only show the confirm screen for a valid BillPay record with a payment account.
		if ((billpay != null) && (billpay.fromAccount != null))
		{
			Integer errorCode = (Integer)Session.getVal("WebServicesErrorCode");
			// Zero in "WebServicesErrorCode" means success; any other code leaves the user on this
			// screen.
			if (errorCode.intValue() == 0)
			{
				BillPay_Confirm_Fragment.billpay = billpay;
				
				// add into pending payment cache if successful 
				BillPayCachedData.addCachedPendingPayment(billpay);

				// remove from bills due cache and update the bills due count
				if(BillPayCachedData.removeCachedPayment("bills_due", billpay)) {
					// The count changes only when the payment was actually removed from the bills
					// due cache; for example 3 becomes 2, and a null or zero count is stored as 0.
					Integer cnt = (Integer)Session.getVal("billpay_billsdue_count");
					if ( cnt != null && cnt.intValue() > 0 ) {
						cnt = new Integer(cnt.intValue() - 1);
					}
					else {
						cnt = new Integer(0);
					}
					Session.setVal("billpay_billsdue_count", cnt);
				}
			
				// Screen changes run on the UI thread: this screen is popped, the confirm screen
				// replaces it, and then the bill pay state is reset.
				fragmentActivity.runOnUiThread(new Runnable() {
					public void run() {
						fragmentActivity.popFragment();
						fragmentActivity.replaceFragment(new BillPay_Confirm_Fragment());
						Util.resetBillPay();
					}
				});
			}
		}
	}

	public void modifyBillPayDidFinish(AndHttpReq req, AndHttpResp resp, BillPay billpay) {
		actionClicked = false;
		
		// Only show the confirm screen for a valid BillPay record with a payment account.
		if ((billpay != null) && (billpay.fromAccount != null))
		{
			Integer errorCode = (Integer)Session.getVal("WebServicesErrorCode");
			if (errorCode.intValue() == 0)
			{
				// The edited payment, read again from the Session, is taken out of the pending
				// cache before the returned one is added, so pending payments hold the returned
				// version in place of the original.
				BillPay_Confirm_Fragment.billpay = billpay;
				
				// remove the original payment from the pending payments cache
				BillPayCachedData.removeCachedPayment("pending_payments", (BillPay)Session.getVal("billpay_edit_object"));
				
				// add into pending payment cache if successful 
				BillPayCachedData.addCachedPendingPayment(billpay);
				
				fragmentActivity.runOnUiThread(new Runnable() {
					public void run() {
						fragmentActivity.popFragment();
						fragmentActivity.replaceFragment(new BillPay_Confirm_Fragment());
						Util.resetBillPay();
					}
				});						
			}
		}
	}

	
	public void PromptForCancel() {
		// In the confirm dialog, the negative button is the one that cancels the payment; see
		// dlgHandleCancelPrompt.
		Util.showConfirmDialog(fragmentActivity,R.string.app_VerifyCancel,dlgHandleCancelPrompt);
	}
	
	DialogInterface.OnClickListener dlgHandleCancelPrompt = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Only the negative button abandons the payment; any other button leaves the verify
			// screen as it is.
			if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
				// After the bill pay state is reset, the code switches to the accounts tab, clears
				// the back stack and switches back to the bill pay tab, in that order.
				Util.resetBillPay();
				InternalTab_Screen.getInstance().setCurrentTab("TAB-ACCOUNTS");
				fragmentActivity.clearBackstack(); 
				InternalTab_Screen.getInstance().setCurrentTab("TAB-BILLPAY");
			}
		}    	
	};
}
