/*
 * Shows a pending transfer for review and then submits it through the web-service layer. onCreate
 * loads the shared editTransfer from the session, and onResume fills the views from it.
 * clickHandler routes the next, cancel and memo taps. On next, it may first warn about a cut-off
 * and move the date, or ask for confirmation, before handleNext sends either an edit or a new
 * transfer. sendTransferDidFinish handles the response by opening the verification-questions or
 * confirmation screen, and actionClicked ignores further next taps from submission until then.
 */
package com.sybase.base.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.DeliverySpeed;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.Transfer;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.Dialog_TextEntry;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

public class Transfer_Verify_Fragment extends BaseFragment 
{
	/**
	 * Set each time the view is created and passed to the web-service calls in handleNext as the
	 * fragment that receives the result.
	 */
	protected static Fragment thisFragment = null;
	/**
	 * Static and shared: loaded from the session in onCreate, read by displayPage, and modified in
	 * place by the cut-off date reset and the memo dialog before submission.
	 */
	private static Transfer editTransfer = null;
	/**
	 * Set in handleNext and cleared in sendTransferDidFinish, so a second next tap while a
	 * submission is in progress is ignored.
	 */
	private boolean actionClicked = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		titleId = R.string.verifytransferTitle;
		// displayPage dereferences this object and both of its accounts without null checks, so
		// the session must already hold a complete Transfer under this key.
		editTransfer = (Transfer) Session.getVal("transfer_edit_object");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		thisFragment = this;
		// Reset whenever a new view is created, so the next button starts out enabled.
		actionClicked = false;
		return inflater.inflate(R.layout.transfer_verify, container, false);
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// Rebuilding on every resume keeps the screen in step with changes made to the shared
		// transfer, such as the date moved in clickHandler.
		displayPage();
	}
	
	private void displayPage() 
	{
		// External takes precedence over isTTOC. For example, an external account named Savings
		// shows as "(E) Savings - " followed by its masked id.
		String fromPrepend = "";
		if (editTransfer.fromAccount.isExternal) 
		{
			fromPrepend = "(E) ";
		}
		else if (editTransfer.fromAccount.isTTOC) 
		{
			fromPrepend = "(O) ";
		}
		
		String toPrepend = "";
		if (editTransfer.toAccount.isExternal) 
		{
			toPrepend = "(E) ";
		}
		else if (editTransfer.toAccount.isTTOC) 
		{
			toPrepend = "(O) ";
		}
		
		// Each view is looked up in the host activity and null-checked, so a layout without a
		// given field is simply skipped.
		TextView fromaccount = (TextView)fragmentActivity.findViewById(R.id.fromaccount);
		if (fromaccount!=null) fromaccount.setText( fromPrepend + editTransfer.fromAccount.nickName  + " - " + editTransfer.fromAccount.maskedAcctId);
		
		TextView toaccount = (TextView)fragmentActivity.findViewById(R.id.toaccount);
		if (toaccount!=null) toaccount.setText( toPrepend + editTransfer.toAccount.nickName  + " - " + editTransfer.toAccount.maskedAcctId);
		
		TextView amount = (TextView)fragmentActivity.findViewById(R.id.amount);
		if (amount!=null) amount.setText(MBWebServices.formatAmountForDisplay(editTransfer.amount));
		
		TextView date = (TextView)fragmentActivity.findViewById(R.id.date);
		if (date!=null)
		{
			date.setText(Util.getDateString(editTransfer.date));
		}
		
		// When pmtType is null or empty, the label is left unset and the row below is hidden.
		String pmtType = editTransfer.extra.get("pmtType");
		if (pmtType!=null && pmtType.length() > 0)
		{
			TextView paymentType = (TextView)fragmentActivity.findViewById(R.id.paymentType);
			if (paymentType!=null) paymentType.setText(Transfer.getPmtTypeStrID(pmtType));
		}
		
		View paymentTypeRow = fragmentActivity.findViewById(R.id.paymentTypeRow);
		if (paymentTypeRow != null) paymentTypeRow.setVisibility(pmtType != null && pmtType.length() > 0 ? View.VISIBLE : View.GONE);
		
		// An unmatched or absent "Speed" value gives null here, which leaves the labels untouched
		// and hides the speed row.
		DeliverySpeed ds = Transfer.getDeliverySpeedFromName(editTransfer.extra.get("Speed"));
		if (ds != null)
		{
			TextView deliverySpeed = (TextView)fragmentActivity.findViewById(R.id.deliverySpeed);
			if (deliverySpeed!=null) deliverySpeed.setText(ds.description);
			TextView deliverySpeedInfo = (TextView)fragmentActivity.findViewById(R.id.deliverySpeedInfo);
			if (deliverySpeedInfo!=null) deliverySpeedInfo.setText(ds.deliveryDescription);
		}
		
		View deliverySpeedRow = fragmentActivity.findViewById(R.id.deliverySpeedRow);
		if (deliverySpeedRow != null) deliverySpeedRow.setVisibility(ds != null ? View.VISIBLE : View.GONE);	
		
		View enterMemoRow = fragmentActivity.findViewById(R.id.enterMemoRow);
		// The memo can only be entered when either side is external; tapping this row opens the
		// memo dialog in clickHandler.
		if (enterMemoRow != null) enterMemoRow.setVisibility(editTransfer.fromAccount.isExternal || editTransfer.toAccount.isExternal ? View.VISIBLE : View.GONE);

		// the cut-off info is shown for transfers to credit card accounts
		View transferCutoffInfo = fragmentActivity.findViewById(R.id.transferCutoffInfo);
		if (transferCutoffInfo != null) 
		{
			transferCutoffInfo.setVisibility(editTransfer.toAccount.isCreditCardAccount() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void clickHandler(View v) 
	{
		if (v.getId() == R.id.next) 
		{
			// Offline, or already submitting, means the tap does nothing.
			if (Util.isNetworkDisconnected(true) || actionClicked) return;
			
			// if today and past the credit card cut-off, put up a warning and reset the date
			int ETZHour = Util.getETZHour();
			// For example, a credit-card transfer dated today at hour 21 shows the warning and
			// moves the date to the earliest allowed date, and nothing is submitted, so the user
			// must tap next again.
			if (editTransfer.toAccount.isCreditCardAccount() &&	ETZHour >= 20 && Util.isToday(Util.longToCalendar(editTransfer.date)))
			{	
				Alerts.getInstance().showWarning(fragmentActivity.getResources().getString(R.string.transferCCPastCutOffMsg), fragmentActivity);
				editTransfer.date = Util.calendarToLong(editTransfer.getEarliestDate());
				displayPage();  // refresh the page to show the new transfer date
				
			}
			 
			else
			{
				DeliverySpeed ds = Transfer.getDeliverySpeedFromName(editTransfer.extra.get("Speed"));
				// An express transfer involving an external account, dated today at or past the
				// configured next-day cut-off hour, needs explicit consent. Continue submits,
				// while Cancel leaves the transfer unsent.
				if ((editTransfer.toAccount.isExternal || editTransfer.fromAccount.isExternal) &&
							ds != null && ds.displayName.equalsIgnoreCase("express") && ETZHour >= fragmentActivity.getResources().getInteger(R.integer.transactionNextDayCutOff) && Util.isToday(Util.longToCalendar(editTransfer.date)))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
					builder.setMessage(fragmentActivity.getResources().getString(R.string.transferExtPastCutOffMsg));
					builder.setPositiveButton(fragmentActivity.getResources().getString(R.string.continueLabelBtn), new DialogInterface.OnClickListener() 
					{
					    public void onClick(DialogInterface dialog, int id) 
					    {
					       handleNext();
					    }
					});
					builder.setNegativeButton(fragmentActivity.getResources().getString(R.string.cancelLabelBtn), null);
					builder.show();
				}
				else
				{
					handleNext();
				}
			}
		} 
		else if (v.getId() == R.id.cancel) 
		{
			PromptForCancel();
		}
		else if (v.getId() == R.id.enterMemoRow) 
		{
			// onOK stores any non-null text under "memo" on the shared transfer and always returns
			// true; the filter limits input to 50 allowed characters.
			Dialog_TextEntry dlg = new Dialog_TextEntry(fragmentActivity)
			{
				public boolean onOK()
				{
					boolean ret = true;
					String s = this.getInputFieldText();
					if (s!=null)
					{
						editTransfer.extra.put("memo", s);
					}
			        return ret;
				}
			};
			dlg.setInputFieldText(editTransfer.extra.get("memo"));  //  prefill from the editTransfer
			dlg.setHint(getText(R.string.memoDlgHint).toString());
			dlg.setMessage(getText(R.string.memoDlgLabel).toString());		
			dlg.setToMemoField(true);	
			dlg.setFilter(50, fragmentActivity.getResources().getString(R.string.validCharsTransferMemo)); 
			dlg.show();
			
		}
	}
	
	/**
	 * Shows the wait alert, marks a submission as in progress, and copies the session's
	 * verification value into the transfer. It then calls editTransfer when
	 * "transferoperationtype" equals "Edit" in any case, and sendTransfer otherwise.
	 */
	public void handleNext()
	{
		Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().getString(R.string.submittingTransfer), fragmentActivity);
		actionClicked = true;
		String veridPassedInSession = (String)Session.getVal("veridPassedInSession");
		if (veridPassedInSession != null) editTransfer.extra.put("veridpassedinsession", veridPassedInSession);
		
		UserBean user = (UserBean)Session.getVal("user_Bean");
		if (editTransfer.extra.get("transferoperationtype") != null && editTransfer.extra.get("transferoperationtype").equalsIgnoreCase("Edit")) 
		{
			MBWebServices.getInstance().editTransfer(user, editTransfer, thisFragment);
		} 
		else 
		{
			MBWebServices.getInstance().sendTransfer(user, editTransfer, thisFragment);
		}
	}

	/**
	 * The CE-error branch does not return, so the success check below still runs for the same
	 * response.
	 */
	public void sendTransferDidFinish(AndHttpReq req, AndHttpResp resp, Transfer transfer) 
	{
		actionClicked = false;
		if (resp.error == fragmentActivity.getResources().getInteger(R.integer.ERR_WS_TRANSFER_CE_ERROR)) 
		{
			// Dialog work is posted to the UI thread because Android views may only be touched
			// there.
			fragmentActivity.runOnUiThread(new Runnable()
			{
	            public void run() 
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
					builder.setTitle(fragmentActivity.getString(R.string.transferErrorTitle));
					builder.setMessage(fragmentActivity.getString(R.string.transferErrorMessage));
					builder.setIcon(R.drawable.ic_noicon);
				
					builder.setPositiveButton(R.string.okLabel, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int which) {        		   			
				        	   dialog.dismiss();
				        	   // OK leaves this screen, switches to the transfers tab, and drops
				        	   // the cached recent list so that Transfers_RecentList_Fragment
				        	   // fetches it again.
				        	   fragmentActivity.popFragment();
				        	   InternalTab_Screen.getInstance().setCurrentTab("TAB-TRANSFERS");
				        	   Session.remVal("recent_transfers");		

				        	   fragmentActivity.replaceFragment(new Transfers_RecentList_Fragment());
				           }
				       });
					
					AlertDialog alertDialog = builder.create();

		            	// show it
		            	alertDialog.show();
	            	}
	        	});
			
		}
		// Success requires a returned transfer that has a from account, and a session error code
		// of 0.
		if (transfer != null && transfer.fromAccount != null && (Integer)Session.getVal("WebServicesErrorCode") == 0) 
		{
			if (transfer.status != null && transfer.status.equalsIgnoreCase("IDVREQUIRED"))
			{
				// The result is handed over through a static field before the next screen is
				// created.
				Transfer_VerificationQuestions_Fragment.transfer = transfer;
				fragmentActivity.replaceFragment(new Transfer_VerificationQuestions_Fragment());
			}
			else
			{
				// bCancelConfirm is reset and the recent-transfer cache is dropped, so the list
				// includes the new transfer.
				Transfer_Confirm_Fragment.transfer = transfer;
				Transfer_Confirm_Fragment.bCancelConfirm = false;
				Session.remVal("recent_transfers");
				fragmentActivity.runOnUiThread(new Runnable() 
				{
		            public void run() 
					{
		            	// This screen is popped before confirmation is shown.
		            	fragmentActivity.popFragment();
		            	fragmentActivity.replaceFragment(new Transfer_Confirm_Fragment());
	            	}
	        	});
			}
		}
	}
	
	/**
	 * Only the negative button discards the transfer: it resets transfer state and pops two
	 * fragments, this one and the one beneath it.
	 */
	DialogInterface.OnClickListener dlgHandleCancelPrompt = new DialogInterface.OnClickListener() 
	{
		public void onClick(DialogInterface dialog, int item) 
		{
			if (item == DialogInterface.BUTTON_NEGATIVE) 
			{
				Util.resetTransfers();
				fragmentActivity.popFragment();
				fragmentActivity.popFragment();
			}
 		}
	};
	
	/**
	 * The confirmation dialog's answer is handled by dlgHandleCancelPrompt.
	 */
	public void PromptForCancel() 
	{
		Util.showConfirmDialog(fragmentActivity,R.string.app_VerifyCancel, dlgHandleCancelPrompt);
	}

	@Override
	public void onReactivate() {
	}

}
