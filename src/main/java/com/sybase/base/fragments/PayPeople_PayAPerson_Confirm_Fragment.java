/*
 * Shows the confirmation screen after a person-to-person payment has been sent. onCreate takes the
 * send-money bean out of Session, and onResume calls handleResults, which runs fillView on the UI
 * thread once the layout's fields can be found. fillView builds a map from view ids to display
 * strings (accounts, payee, date, amounts, fee, status, reference) and then copies each entry into
 * the matching TextView. clickHandler lets the user go back to the pay-a-person sub page.
 */
package com.sybase.base.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.PayPeople_SendMoney;
import com.sybase.base.beans.Session;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.webservices.Common;
import com.sybase.base.webservices.MBWebServices;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PayPeople_PayAPerson_Confirm_Fragment extends BaseFragment {

	/**
	 * Starts as the completed status; the three constants below give the allowed codes.
	 */
	public int recentActivityStatus = TRANSFER_STATUS_COMPLETED;

	public static final int	TRANSFER_STATUS_PENDING	 = 1;	
	public static final int	TRANSFER_STATUS_COMPLETED	 = 2;	
	public static final int	TRANSFER_STATUS_CANCELLED	 = 3;

	/**
	 * Static, so it keeps the most recently created view's fragment, set in onCreateView.
	 */
	protected static Fragment thisFragment = null;
	
	public PayPeople_SendMoney	payPeopleSendMoney	= null;
			
	
	//----- BaseFragment Methods -----
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleId = R.string.ppConfirmHeader;
		// Reads the bean before removing its key; swapping these two calls would lose the object
		// before it is stored in the field.
		payPeopleSendMoney = (PayPeople_SendMoney) Session.getVal("paypeople_sendmoney_object");
		Session.remVal("paypeople_sendmoney_object");
		Session.remVal("paypeople_ContactSelected");
	}

	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		thisFragment = this;
		View view = inflater.inflate(R.layout.paypeople_payaperson_confirm, container, false);
		return view;
	}
		
	
	@Override
	public void onResume() {
    	// Sets sub-tab button 0 before super.onResume, then fills the fields.
    	setSubTabNavBtn(0);
		super.onResume();
		handleResults();
	}
	
	
	public void handleResults() {
		// The check uses one field of this layout, so fillView only runs when the confirm view has
		// been inflated into the activity.
		if (fragmentActivity.findViewById(R.id.recentActivity_from1) != null) {
			fragmentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fillView();
				}
			});
		}
	}
	
	
	private void fillView() {
		
		//--- Only fill the view when a send-money object was handed over ---
		if (payPeopleSendMoney != null) {
			
    		//--- Create objects needed ---
    		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    		long sendAmount = payPeopleSendMoney.amount;
    		// The fee arrives as a string and is scaled by 100; for example, if
    		// amountLongFromString returns 3, feeAmount is 300, and a sendAmount of 1000 gives a
    		// total of 1300.
    		long feeAmount = Common.amountLongFromString(payPeopleSendMoney.speedData.fee) * 100;    		
    		long total = sendAmount + feeAmount;
    		SparseArray<String> fieldMap = new SparseArray<String>();
    		int key;
    		
    		String formattedDeliveryDescription = payPeopleSendMoney.speedData.formattedDeliveryDescription;
    		// The fee is appended to the delivery text only when it is positive, so a zero fee
    		// leaves the description unchanged.
    		if (feeAmount > 0) {
    			formattedDeliveryDescription = (formattedDeliveryDescription + " (" + MBWebServices.formatAmountForDisplay(feeAmount) + ")");
    		}
    		
			//--- Transfer amounts from payPeopleSendMoney object to field map ---
    		fieldMap.put(R.id.recentActivity_from1, payPeopleSendMoney.account.nickName);
    		fieldMap.put(R.id.recentActivity_from2, payPeopleSendMoney.account.maskedAcctId);    		
    		fieldMap.put(R.id.recentActivity_to1, payPeopleSendMoney.payPeopleContact.firstName + " "
    				+ payPeopleSendMoney.payPeopleContact.lastName);    		
    		fieldMap.put(R.id.recentActivity_to2, payPeopleSendMoney.payPeopleContact
    				.getDefaultContactToken().getFormattedValue());   		
    		fieldMap.put(R.id.recentActivity_sendDateStr, formatter.format(payPeopleSendMoney.date));    		
    		fieldMap.put(R.id.recentActivity_amount, MBWebServices.formatAmountForDisplay(Common.axisAmountFromLong(sendAmount)));    		
    		fieldMap.put(R.id.recentActivity_delivery, formattedDeliveryDescription);    			
    		fieldMap.put(R.id.recentActivity_total, MBWebServices.formatAmountForDisplay(Common.axisAmountFromLong(total)));      		
    		fieldMap.put(R.id.recentActivity_message, payPeopleSendMoney.message);    		
    		fieldMap.put(R.id.recentActivity_transactionType, "Send Payment");  
    		// A "Success" status code, matched in any case, is shown as "Pending". Any other code
    		// is shown exactly as received.
    		if ("Success".equalsIgnoreCase(payPeopleSendMoney.statusCode)) {
    			fieldMap.put(R.id.recentActivity_status, "Pending");
    		} else {
    			fieldMap.put(R.id.recentActivity_status, payPeopleSendMoney.statusCode);
    		}
    		fieldMap.put(R.id.recentActivity_referenceNumber, payPeopleSendMoney.confirmationId);   	
    		fieldMap.put(R.id.recentActivity_recurring, payPeopleSendMoney.recurring );    		
    		
    		//--- Set Confirm Message to correct value based on contact token type ---
    		if (payPeopleSendMoney.payPeopleContact.getDefaultContactToken().type.equalsIgnoreCase("Phone")) {
    			fieldMap.put(R.id.payPeople_PayAPerson_VerifyMsg, fragmentActivity.getResources()
   					.getString(R.string.payPeople_PayAPerson_VerifyMsg_Text));
    		} else {
    			fieldMap.put(R.id.payPeople_PayAPerson_VerifyMsg, fragmentActivity.getResources()
   					.getString(R.string.payPeople_PayAPerson_VerifyMsg_Email));    			
    		}
    		
    		//--- Transfer values from map to fields in view ---
    		for (int i = 0; i < fieldMap.size(); i++) {
    			key = fieldMap.keyAt(i);
    			// Looks the ids up in the whole activity view, not in the fragment's own view. A
    			// missing field is skipped rather than causing a failure.
    			TextView tv = (TextView) fragmentActivity.findViewById(key);
    			if (tv != null) {
    				tv.setText(fieldMap.get(key));
    			}
    		}
		}
	}
	
	
	@Override
	public void clickHandler(View view) {
		// Only the make-another-payment button is handled; clicks on any other view are ignored.
		if (view.getId() == R.id.makeAnotherPaymentBtn) {
			InternalTab_Screen.getInstance().subTabNav_SetFragment(InternalTab_Screen.PAYPEOPLE_SUBPAGE_PAYAPERSON);
		}		
	}
}
