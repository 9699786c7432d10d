/*
 * Shows the confirmation screen for the bill payment held in the static billpay field. It switches
 * to a cancellation view when the payment's extra map has an Operation of Cancel. onReactivate
 * fills the views from that field once the layout is present, and clickHandler sends the two
 * buttons to the accounts tab or to a new bill pay screen.
 */
package com.sybase.base.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.BillPay;
import com.sybase.base.beans.ExtraMap;
import com.sybase.base.beans.Payee;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.MBWebServices;

public class BillPay_Confirm_Fragment extends BaseFragment {

    protected static Fragment thisFragment = null;
    /**
     * Set by fillView: true only when the Operation entry equals Cancel, ignoring case.
     */
    private boolean bCancelConfirm = false;

	/**
	 * Static, so every instance shows the payment most recently stored here.
	 */
	public static BillPay billpay= null;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		titleId = R.string.billPayConfirmationTitle;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		super.onCreateView( inflater, container, savedInstanceState );
		
		thisFragment = this;
		
	    return inflater.inflate(R.layout.billpay_confirm, container, false);
	}
	
	@Override
	public void onReactivate() 
	{
		// Waits until the payee view exists, so calls made before the layout is attached do
		// nothing.
		if(fragmentActivity.findViewById(R.id.payee) != null)
			fillView();
	}
	
	@Override
	public void onResume() {
      // set the subtab layout before the superclass runs
      setSubTabNavBtn(0);
      super.onResume();
	}
	
	/**
	 * Fill the views with data
	 */
	public void fillView()
	{
		if( billpay != null )
		{
		  String sOp= null;
		  
		  ExtraMap extra = billpay.extra;
		  if( extra != null )
		    sOp = extra.get("Operation");
		  // Example: Operation "cancel" or "CANCEL" picks the cancelled title. A missing map, a
		  // missing key or any other value picks the normal confirmation title.
		  bCancelConfirm = sOp != null && sOp.length() > 0 &&
		  	sOp.equalsIgnoreCase("Cancel");
		  
			String title;
			Resources res = fragmentActivity.getResources();
		  if( bCancelConfirm )
		    title = res.getString(R.string.cancelledBillPayTitle);
		  else
		    title = res.getString(R.string.confirmBillpayTitle);
		  TextView confirmBillpayTitle = (TextView)
			fragmentActivity.findViewById(R.id.confirmBillpayTitle);
		  if( confirmBillpayTitle != null )
		    confirmBillpayTitle.setText(title);
		    
		  Payee payee = billpay.payee;
		  TextView payeeTv = (TextView) fragmentActivity.findViewById(R.id.payee);
		  if (payeeTv != null) payeeTv.setText(payee.name);
			  
		  TextView fromaccount = (TextView) fragmentActivity.findViewById(R.id.fromaccount);
		  if (fromaccount != null) fromaccount.setText(billpay.fromAccount.nickName);
	
		  TextView date = (TextView) fragmentActivity.findViewById(R.id.date);
		  if (date != null) date.setText(Util.getDateString(billpay.date));
			  
		  TextView refnum = (TextView) fragmentActivity.findViewById(R.id.refnum);
		  if (refnum != null) refnum.setText(billpay.referenceId);
	
		  TextView tv = (TextView) fragmentActivity.findViewById(R.id.amount);
		  if( tv != null )
		  {
		    // For a cancellation, the cancelled status text in the error color takes the place of
		    // the amount.
		    if( bCancelConfirm )
		    {
			      tv.setText( res.getString(R.string.cancelledStatus) );
			      tv.setTextColor( res.getColor(R.color.textColorErrorMsg) );
		    }
		    else
		      tv.setText(MBWebServices.formatAmountForDisplay(billpay.amount));
		  }
		  	
		  // With no extra map the memo is empty and its row is hidden. A memo that is present is
		  // HTML-unescaped before it is shown.
		  String memo = extra != null ? 
		    extra.get("memo") : "";
		  boolean bHaveMemo = memo != null && memo.length() != 0;
		  if( bHaveMemo )
		  {
		    tv = (TextView) fragmentActivity.findViewById(R.id.memoText);
		    if (tv != null) tv.setText(Util.unescapeHtml(memo));
		  }
		  LinearLayout row = (LinearLayout) fragmentActivity.findViewById(R.id.paymentMemoRow);
		  if( row != null )
		    row.setVisibility( bHaveMemo ? View.VISIBLE : View.GONE );
		  
		  // The reference number row is shown only for a non-empty referenceId.
		  int visible = (billpay.referenceId != null && billpay.referenceId.length() > 0)
		                  ? View.VISIBLE : View.GONE;
		  row = (LinearLayout) fragmentActivity.findViewById(R.id.refNumRow);
                  if( row != null )
                    row.setVisibility(visible);
		}
	}
	
	/**
	 * Process clicks on buttons
	 */
	public void clickHandler( View target )
	{
	  // Bill pay state is reset through Util on every click, before the button's own action and
	  // whichever view was clicked.
	  Util.resetBillPay();
	  if( target.getId() == R.id.returnToAccounts )
      {
		  gotoAcctHandler(target);
      }
	  else if (target.getId() == R.id.payMoreBills)
	  {
		  gotoBillPayHandler(target);
	  }
	}
	
	public void gotoAcctHandler(View target) {
		InternalTab_Screen.getInstance().setCurrentTab("TAB-ACCOUNTS");
	}
	
	public void gotoBillPayHandler(View target) {
		fragmentActivity.clearBackstack();
		fragmentActivity.replaceFragment(new BillPay_Fragment());	
	}
	
}
