/*
 * Shows one existing transfer and offers to repeat, edit or cancel it. The caller passes in the
 * transfer and its status (pending, completed or cancelled) through the setters. On resume,
 * handleResults posts fillView to the UI thread, and fillView fills the fields and decides which
 * option buttons to show. Repeat and edit put a Transfer into the session under
 * "transfer_edit_object" and open the make-transfer screen. Cancel asks for confirmation, then
 * calls MBWebServices.cancelTransfer with thisFragment as the callback target. That service
 * answers through cancelTransferDidFinish, which on success hands the transfer to
 * Transfer_Confirm_Fragment in its cancelled form.
 */
package com.sybase.base.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.Account;
import com.sybase.base.beans.ExtraMap;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.Transfer;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.Common;
import com.sybase.base.webservices.MBWebServices;

public class Transfer_Details_Fragment extends BaseFragment {

	
	public static final int TRANSFER_STATUS_PENDING = 1;
	public static final int TRANSFER_STATUS_COMPLETED = 2;
	public static final int TRANSFER_STATUS_CANCELLED = 3;
	
	/**
	 * Set in onCreateView; used as the callback target for the cancel web request and as the log
	 * source.
	 */
	protected static Fragment thisFragment = null;	
	/**
	 * Controls which group of option buttons appears; only the three constants above are checked.
	 */
	public int transferStatus = TRANSFER_STATUS_COMPLETED;		// pending/completed/cancelled
	public Transfer transfer = null;
	/**
	 * Guards against sending a second cancel request while one is running; it is reset when the
	 * view is created and when the request finishes, whether or not it succeeded.
	 */
	private boolean actionClicked = false;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleId = R.string.transferDetailsTitle;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	super.onCreateView(inflater, container, savedInstanceState);
    	thisFragment = this;
    	super.onCreateView(inflater, container, savedInstanceState);
    	actionClicked = false;
        View v = inflater.inflate(R.layout.transfer_details, container, false);
        return v;
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Fill in the transfer fields
    	handleResults();
    }

	/**
	 * The fromaccount lookup serves as a check that the layout is attached; if it is not, nothing
	 * is scheduled and the fields stay empty.
	 */
	public void handleResults() {
		View v;
		
    	v = fragmentActivity.findViewById(R.id.fromaccount);
    	if (v != null) {
			fragmentActivity.runOnUiThread(
		    	new Runnable() {
	               public void run() { fillView(); }
	            }
			);
    	} 
	}
	
	/**
	 * Unlike the confirmation screen, payment type, speed and memo are shown whenever they are
	 * non-empty, whatever the account types.
	 */
	private void fillView() {
	
    	if (transfer != null) {
        	TextView tv;
        	boolean extTransfer = transfer.fromAccount.isExternal || transfer.toAccount.isExternal;
        	
        	String fromPrepend = "";
        	if (transfer.fromAccount.isExternal) {        		
        		fromPrepend = "(E) ";
        	} else {
        		if (transfer.fromAccount.isTTOC) {
        			fromPrepend = "(O) ";
        		}
        	}
        	
        	String toPrepend = "";
        	if (transfer.toAccount.isExternal) {        		
        		toPrepend = "(E) ";
        	} else {
        		if (transfer.toAccount.isTTOC) {        			
        			toPrepend = "(O) ";
        		}
        	}
        	
        	tv = (TextView) fragmentActivity.findViewById(R.id.fromaccount);
        	if (tv != null) { 
        		tv.setText(fromPrepend+transfer.fromAccount.nickName + " - " + transfer.fromAccount.maskedAcctId); }
        	tv = (TextView) fragmentActivity.findViewById(R.id.toaccount);
        	if (tv != null) { 
        		tv.setText(toPrepend+transfer.toAccount.nickName + " - " + transfer.toAccount.maskedAcctId); }
        	tv = (TextView) fragmentActivity.findViewById(R.id.amount);
        	if (tv != null) { tv.setText(MBWebServices.formatAmountForDisplay(transfer.amount)); }
        	tv = (TextView) fragmentActivity.findViewById(R.id.date);
        	if (tv != null) { tv.setText(Common.dateStrFromAxisDate(transfer.dueDateAsCal)); }
        	tv = (TextView) fragmentActivity.findViewById(R.id.confirmTransferRefNum);
        	if (tv != null) { tv.setText(transfer.referenceId); }
        	
    		String eMail = (String)Session.getVal("transfer_notification_email");
    		boolean valid = (eMail != null && eMail.length() > 0) && extTransfer;
        	tv = (TextView) fragmentActivity.findViewById(R.id.confirmTransferNotifications);
        	if ( tv != null ) {
        		tv.setText(valid ? eMail : "");
        	}
        	View sepLine = fragmentActivity.findViewById(R.id.transferNotificationsRow);
        	if ( sepLine != null ) {
        		sepLine.setVisibility(valid ? View.VISIBLE : View.GONE);
        	}
        	
        	View completedOptions = null;
        	// A starting value only: a non-pending transfer never shows cancel or edit. For a
        	// pending one, the values are worked out again below from the transfer's extra flags.
        	boolean bCancelable = (transferStatus == TRANSFER_STATUS_PENDING) ? true : false;
        	boolean bEditable = bCancelable;
        	boolean bValid = bCancelable || bEditable;
        	{
	        	ExtraMap extra = transfer.extra;        	
	        	if (extra != null) {
	        		if ( bValid )
	        		{
	    	        	String isExternal = extra.get("isExternal");
	    	        	String IsCancelable = extra.get("IsCancelable");
	    	        	String IsEditable = extra.get("IsEditable");
	    	        	
	    	        	// External is decided by the transfer's "isExternal" extra equalling "YES"
	    	        	// (any case), not by the account flags.
	    	        	boolean external = isExternal != null && isExternal.equalsIgnoreCase("YES");
	    	        	boolean bCleared = false;
	    	        	if ( external ) {
	    	        		
	    	    			Account extAccount =  transfer.fromAccount.isExternal ? transfer.fromAccount : transfer.toAccount;
	    	    			String cleared = extAccount.extra != null ? extAccount.extra.get("CEAcctStatus") : null;
	    	    			// An external account whose "CEAcctStatus" is "hold" blocks all
	    	    			// pending options, even when cancel or edit is allowed.
	    	    			bCleared = cleared != null && (cleared.length() > 0) && cleared.equalsIgnoreCase("hold");
	    	    		}
	    	        	
	    	        	bCancelable = external && ((IsCancelable == null) || !IsCancelable.equalsIgnoreCase("true")) ? false : true;
	    	        	bEditable = external && ((IsEditable == null) || !IsEditable.equalsIgnoreCase("true")) ? false : true;
	    	        	bValid = !bCleared && (bCancelable || bEditable);
	        		}
	        		
	        		String pmtType = extra.get("pmtType");
	        		valid = (pmtType != null && pmtType.length() > 0);
	        		if ( valid ) {
	        			tv = (TextView) fragmentActivity.findViewById(R.id.paymentType);
	        			if (tv != null)
	        				tv.setText(fragmentActivity.getResources().getString(Transfer.getPmtTypeStrID(pmtType)));
	        		}
	        		sepLine = fragmentActivity.findViewById(R.id.paymentTypeRow);
	            	if ( sepLine != null ) {
	            		sepLine.setVisibility(valid ? View.VISIBLE : View.GONE);
	            	}
	        		
		        	// This uses the server-supplied description text directly, not the
		        	// DeliverySpeed lookup that the confirmation screen uses.
		        	String ds = extra.get("SpeedDescription");
		        	valid = ds != null && (ds.length() > 0);
		        	if ( valid )
		        	{
		            	tv = (TextView) fragmentActivity.findViewById(R.id.deliverySpeed);
		            	if ( tv != null ) {  tv.setText(ds); }
		        	}
		        	sepLine = fragmentActivity.findViewById(R.id.deliverySpeedRow);
	            	if ( sepLine != null ) {
	            		sepLine.setVisibility(valid ? View.VISIBLE : View.GONE);
	            	}
	            	
		        	String memo = extra.get("memo");
		        	valid = memo != null && (memo.length() > 0);
		        	if ( valid ) {
		        		tv = (TextView) fragmentActivity.findViewById(R.id.memoText);
		        		if (tv != null) 
		        			tv.setText(Util.unescapeHtml(memo));
		        	}
		        	sepLine = fragmentActivity.findViewById(R.id.transferMemoRow);
	            	if ( sepLine != null ) {
	            		sepLine.setVisibility(valid ? View.VISIBLE : View.GONE);
	            	}
	        	
		        	// Display the options
		        	completedOptions = fragmentActivity.findViewById(R.id.completedOptions);
		        	if ( completedOptions != null )
		        		completedOptions.setVisibility(transferStatus == TRANSFER_STATUS_COMPLETED ? View.VISIBLE : View.GONE);
		        	View pendingOptions = fragmentActivity.findViewById(R.id.pendingOptions);
		        	if ( pendingOptions != null )
		        		pendingOptions.setVisibility(bValid ? View.VISIBLE : View.GONE);
		            
					// The cancel and edit buttons are adjusted one by one only when the pending
					// group is shown.
					if ( bValid ) {
			        	View cancelTransfer = fragmentActivity.findViewById(R.id.cancelTransfer);
			        	if ( cancelTransfer != null )
			        		cancelTransfer.setVisibility(bCancelable ? View.VISIBLE : View.GONE);
			        	View editTransfer = fragmentActivity.findViewById(R.id.editTransfer);
			        	if ( editTransfer != null )
			        		editTransfer.setVisibility(bEditable ? View.VISIBLE : View.GONE);
					}
	        	}
        	}
    	}
    	
    	Util.resetTransfers();
	
	}

	@Override
	public void clickHandler(View view) {

		// Each branch reads the transfer field, so setTransferObject must have been called before
		// a click.
		int vid = view.getId();
		if (vid == R.id.repeatTransfer) {
			// A repeat starts a new transfer: it keeps the accounts and amount, gets the earliest
			// allowed date, and copies pmtType and Speed only when present. The reference id and
			// other extras are left behind.
			Transfer newTransfer = new Transfer();
			newTransfer.fromAccount = transfer.fromAccount;
			newTransfer.toAccount = transfer.toAccount;
			newTransfer.amount = transfer.amount; // transfer amount
			newTransfer.date = Util.calendarToLong(newTransfer.getEarliestDate());	// auto-set earliest date
			if (transfer.extra.get("pmtType") != null) {
				newTransfer.extra.put("pmtType", transfer.extra.get("pmtType"));	// transfer pmt type
			}
			if (transfer.extra.get("Speed") != null) {
				newTransfer.extra.put("Speed", transfer.extra.get("Speed"));		// transfer speed
			}
			
			// Store the transfer as the edit object and navigate to the Transfers_MakeTransfer (new) page
			Session.setVal("transfer_edit_object", newTransfer);    
			// The details page is popped before the make-transfer page opens, so Back from there
			// skips this page.
			fragmentActivity.popFragment();
			fragmentActivity.replaceFragment(new Transfers_MakeTransfer_Fragment());
		}
		else if (vid == R.id.cancelTransfer) {
			Util.showConfirmDialog( fragmentActivity, R.string.app_VerifyCancel, dlgHandleCancelPrompt);
		}
		else if (vid == R.id.editTransfer) {
	    	try {
	    		// Cloning leaves the displayed transfer unchanged while the copy is tagged "Edit"
	    		// for the make-transfer screen. If cloning fails, the error is logged and the
	    		// screen stays put.
	    		Transfer t = (Transfer)transfer.clone();
	    		t.extra.put("transferoperationtype", "Edit");
				Session.setVal("transfer_edit_object", t);
				fragmentActivity.popFragment();
				fragmentActivity.replaceFragment(new Transfers_MakeTransfer_Fragment());
	    	} catch (CloneNotSupportedException e) {
				LogCat.Log(LogCat.e, thisFragment, ".clickHandler", e);
			}
		}
	}

	// A dialog prompt handler (for a "Cancel transfer" button).  
	DialogInterface.OnClickListener dlgHandleCancelPrompt = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, final int item) {		
			// Only BUTTON_NEGATIVE starts the cancel; any other button closes the dialog with no
			// action.
			if (item == DialogInterface.BUTTON_NEGATIVE) { 
				if ( transfer != null ) {
					
					//Check network availability 
					if(Util.isNetworkDisconnected(true)){
						return;							
					}
					
					// The flag is set before the request goes out, so repeated confirmations send
					// just one cancel request.
					if ( !actionClicked ) {
						Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().getString(R.string.cancellingTransfer), fragmentActivity);
						actionClicked = true;
						UserBean user = (UserBean)Session.getVal("user_Bean");
						MBWebServices.getInstance().cancelTransfer(user,transfer,thisFragment);
					}
				}
			}
		}
	};
	

	/**
	 * Called back by the cancel web request, so the fragment change is posted to the UI thread. On
	 * failure, only the guard flag is cleared and the details stay on screen.
	 */
	public void cancelTransferDidFinish(AndHttpReq req, final AndHttpResp resp, final Boolean bSuccess) {

		actionClicked = false;
		if ( bSuccess.booleanValue() ) {
			
			fragmentActivity.runOnUiThread(new Runnable() {
				public void run() {
					
					fragmentActivity.popFragment();
					// The static fields must be set before replaceFragment, because the new
					// fragment reads them when it resumes.
					Transfer_Confirm_Fragment.transfer = transfer;
					Transfer_Confirm_Fragment.bCancelConfirm = true;
					fragmentActivity.replaceFragment(new Transfer_Confirm_Fragment());
					// Drops the cached list of recent transfers from the session after a
					// successful cancel.
					Session.remVal("recent_transfers");
				}
			});
		}
	}
	    
    @Override
    public void onReactivate() {
    }


	/**
	 * Must be called before the fragment resumes; fillView reads this field directly and skips
	 * filling when it is null.
	 */
	public void setTransferObject(Transfer t) {
		transfer = t;
	}
	
	/**
	 * Expects one of the TRANSFER_STATUS_* constants; any other value hides the completed options
	 * and counts as not pending.
	 */
	public void setTransferStatus(int status) {
		transferStatus = status;
	}

}
