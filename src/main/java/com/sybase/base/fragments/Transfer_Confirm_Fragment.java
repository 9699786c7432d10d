/*
 * Shows the result screen after a transfer is completed or cancelled, driven by two static fields
 * that the caller sets before it swaps this fragment in. On each resume, fillView copies the
 * shared Transfer into the layout's text views and shows or hides the optional rows. It then saves
 * the external transfer id and may trigger a background balance refresh. Finally it calls
 * Util.resetTransfers. The button handler clears the back stack, goes to the accounts tab or a new
 * transfer screen, and resets the cancel flag for the next use.
 */
package com.sybase.base.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.DeliverySpeed;
import com.sybase.base.beans.ExternalTransferIdMgr;
import com.sybase.base.beans.ExtraMap;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.Transfer;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;
import com.sybase.base.webservices.MBWebServices;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Transfer_Confirm_Fragment extends BaseFragment {
	
	
	/**
	 * Shared input, set from outside before this fragment is shown (Transfer_Details_Fragment sets
	 * it after a successful cancel); when null, fillView fills nothing but still resets transfers.
	 */
	public static Transfer transfer = null;
	/**
	 * Chooses the cancelled form of the screen (title, status text in the error colour);
	 * clickHandler sets it back to false, so a later completed transfer does not inherit it.
	 */
	public static boolean bCancelConfirm = false;
	protected static Fragment thisFragment=null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base fragment reads this string id for the screen title.
		titleId = R.string.transferConfirmationTitle;
	}
	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	super.onCreateView(inflater, container, savedInstanceState);
    	thisFragment = this;
    	super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.transfer_confirm, container, false);
        return v;
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Filling runs on every resume, not once at creation, so returning to this screen shows
    	// the current static transfer again.
    	fillView();
    }

	/**
	 * Reads views through fragmentActivity.findViewById, so it needs the inflated layout to be
	 * attached; each view lookup is null-checked, and a missing view is simply skipped.
	 */
	public void fillView() {
    	
    	if (transfer != null) {    		
	    	Resources res = fragmentActivity.getResources();
	    	TextView tv;
	    	// True if either side is external; it decides which optional rows appear below.
	    	boolean extTransfer = transfer.fromAccount.isExternal || transfer.toAccount.isExternal;
        	String title;
        	if ( bCancelConfirm ) {
        		title = res.getString(R.string.transferCancelledTitle);
        	} else {
        		title = res.getString(R.string.transferCompletedTitle);
        	}
    		
        	TextView transferCompletedTitle =  (TextView) fragmentActivity.findViewById(R.id.transferCompletedTitle);
        	if (transferCompletedTitle != null) { 
        		transferCompletedTitle.setText(title); 
	        }
        	
        	String fromPrepend = "";
        	// An external account takes priority over the TTOC flag. An account that is both gets
        	// "(E) ", one that is only TTOC gets "(O) ", and any other gets no prefix.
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
        	
        	TextView fromaccount =  (TextView) fragmentActivity.findViewById(R.id.fromaccount);
        	if ( fromaccount != null ) { 
        		fromaccount.setText(fromPrepend+transfer.fromAccount.nickName + " - " + transfer.fromAccount.maskedAcctId); 
	        }

        	TextView toaccount =  (TextView) fragmentActivity.findViewById(R.id.toaccount);
        	if ( toaccount != null ) { 
        		toaccount.setText(toPrepend+transfer.toAccount.nickName + " - " + transfer.toAccount.maskedAcctId); 
	        }
        	
        	String amount;
        	if ( bCancelConfirm ) {
        		amount = res.getString(R.string.cancelledStatus);
        	} else {
        		amount = MBWebServices.formatAmountForDisplay(transfer.amount);
        	}
        	tv = (TextView) fragmentActivity.findViewById(R.id.amount);
        	if ( tv != null ) {
        		tv.setText(amount);
        		tv.setTextColor( bCancelConfirm ? res.getColor(R.color.textColorErrorMsg) : res.getColor(R.color.textColorNormal));
        	}
        	
        	tv = (TextView) fragmentActivity.findViewById(R.id.date);
        	if ( tv != null ) {
        		String formattedDate = Common.dateStrFromAxisDate(transfer.dueDateAsCal);
        		tv.setText(formattedDate);
        	}
        	
        	tv = (TextView) fragmentActivity.findViewById(R.id.confirmTransferRefNum);
        	if ( tv != null ) {
        		tv.setText(transfer.referenceId);
        	}
        	
    		String eMail = (String)Session.getVal("transfer_notification_email");
    		// The notification email row appears only for transfers with an external side and a
    		// non-empty session email; otherwise the text is blanked and the row is set to GONE.
    		boolean valid = (eMail != null && eMail.length() > 0) && extTransfer;
        	tv = (TextView) fragmentActivity.findViewById(R.id.confirmTransferNotifications);
        	if ( tv != null ) {
        		tv.setText(valid ? eMail : "");
        	}
        	View sepLine = fragmentActivity.findViewById(R.id.transferNotificationsRow);
        	if ( sepLine != null ) {
        		sepLine.setVisibility(valid ? View.VISIBLE : View.GONE);
        	}
        	
        	{
	        	ExtraMap extra = transfer.extra;        	
	        	if (extra != null) {
	        		
	        		String pmtType = extra.get("pmtType");
	        		// Payment type is shown only for transfers with no external side, which is the
	        		// reverse of the email, speed and memo rows.
	        		valid = (pmtType != null && pmtType.length() > 0) && !extTransfer;
	        		if ( valid ) {
	        			tv = (TextView) fragmentActivity.findViewById(R.id.paymentType);
	        			if (tv != null)
	        				tv.setText(fragmentActivity.getResources().getString(Transfer.getPmtTypeStrID(pmtType)));
	        		}
	        		sepLine = fragmentActivity.findViewById(R.id.paymentTypeRow);
	            	if ( sepLine != null ) {
	            		sepLine.setVisibility(valid ? View.VISIBLE : View.GONE);
	            	}
	            	
	        		// The speed name stored in extra is turned into a DeliverySpeed so its
	        		// description and delivery text can be shown. A null result, or a transfer
	        		// with no external side, hides the row.
	        		DeliverySpeed ds = Transfer.getDeliverySpeedFromName(extra.get("Speed"));
		        	valid = (ds != null) && extTransfer;
		        	if ( valid )
		        	{
		            	tv = (TextView) fragmentActivity.findViewById(R.id.deliverySpeed);
		            	if ( tv != null ) {  
		            		tv.setText(ds.description.length() > 0 ? ds.description : ""); }
		            	tv = (TextView) fragmentActivity.findViewById(R.id.deliverySpeedInfo);
		            	if ( tv != null ) {
		            		tv.setText(ds.deliveryDescription.length() > 0 ? ds.deliveryDescription : ""); }
		        	}
		        	sepLine = fragmentActivity.findViewById(R.id.deliverySpeedRow);
	            	if ( sepLine != null ) {
	            		sepLine.setVisibility(valid ? View.VISIBLE : View.GONE);
	            	}
	            	
		        	String memo = extra.get("memo");
		        	valid = (memo != null && memo.length() > 0) && extTransfer;
		        	if ( valid ) {
		        		tv = (TextView) fragmentActivity.findViewById(R.id.memoText);
		        		if (tv != null) 
		        			tv.setText(Util.unescapeHtml(memo));
		        	}
		        	sepLine = fragmentActivity.findViewById(R.id.transferMemoRow);
	            	if ( sepLine != null ) {
	            		sepLine.setVisibility(valid ? View.VISIBLE : View.GONE);
	            	}
	        	}
        	}
        	
			// Hands the ExternalTransferId extra to ExternalTransferIdMgr; this runs for every
			// non-null transfer, internal ones included.
			ExternalTransferIdMgr.store(transfer.extra.get("ExternalTransferId"));
			
        	// Runs after the views are filled, because it overwrites transfer.date.
        	updateAccountBalances();
        	
    	}
    	
    	// Called whether or not a transfer was present.
    	Util.resetTransfers();
    	
	}

	@Override
	public void clickHandler(View view) {
		
		if ( view.getId() == R.id.returnToAccounts ) {
			// Clearing the back stack first stops Back from returning to this confirmation or the
			// pages before it.
			fragmentActivity.clearBackstack();
			InternalTab_Screen.getInstance().setCurrentTab("TAB-ACCOUNTS");
		}  else if ( view.getId() == R.id.makeAnotherTransaction ){
			fragmentActivity.clearBackstack();
			fragmentActivity.replaceFragment(new Transfers_Fragment());			
		}
		bCancelConfirm = false;
	}	
	
    @Override
    public void onReactivate() {
    }

	/**
	 * Rebuilds transfer.date from dueDateAsCal and compares only year, month and day with the
	 * current date. For example, a due date on today's date at any time counts as today, while
	 * tomorrow's date does not. Only a transfer with both accounts internal and due today starts
	 * Account_Balance_Fragment.doBackgroundUpdate.
	 */
	private void updateAccountBalances() {
		
		transfer.date = Common.dateFromAxisString(transfer.dueDateAsCal);

		Calendar transferDate = Util.longToCalendar(transfer.date);
		Calendar today = new GregorianCalendar();
		boolean bothInternal = !transfer.fromAccount.isExternal && !transfer.toAccount.isExternal;
		boolean dueToday = transferDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) 
				  && transferDate.get(Calendar.MONTH) == today.get(Calendar.MONTH) 
				  && transferDate.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH);
		
		// Internal transfers due today: refresh balances in the background
		if (bothInternal && (dueToday)) {
			Account_Balance_Fragment.doBackgroundUpdate();
		}
	}	
}
