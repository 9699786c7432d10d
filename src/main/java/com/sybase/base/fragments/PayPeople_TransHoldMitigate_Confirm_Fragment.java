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
import com.sybase.base.beans.CE_SSO;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.ToDoActivity;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.Util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PayPeople_TransHoldMitigate_Confirm_Fragment extends BaseFragment {
	protected static Fragment thisFragment = null;
	public ToDoActivity activity = null;

	public PayPeople_TransHoldMitigate_Confirm_Fragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleId = R.string.ppToDo_transHoldConfirmationTitle;
		// The activity must be read before the removal below. A later re-creation then finds null,
		// and fillView does nothing.
		activity = (ToDoActivity)Session.getVal("paypeople_transhold_activity");

		Session.remVal("paypeople_sendmoney_object");
		Session.remVal("paypeople_ContactSelected");
		Session.remVal("paypeople_transhold_activity");
		Session.remVal("paypeople_restricted");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		thisFragment = this;

		return inflater.inflate(R.layout.paypeople_transholdmitigate_confirm, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.handleResults();
	}

	public void handleResults() {
		// The fields are filled only once the layout containing transHold_from1 is present, and
		// the work is posted to the UI thread.
		if (fragmentActivity.findViewById(R.id.transHold_from1) != null)
			fragmentActivity.runOnUiThread(new Runnable() {
				public void run() {
					PayPeople_TransHoldMitigate_Confirm_Fragment.this.fillView();
				}
			});
	}

	private void fillView() {
		if (activity == null)
			return;

		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

		// Maps view id to text, so a single loop fills every field. Ids with no matching view are
		// skipped.
		SparseArray<String> fieldMap = new SparseArray<String>();
		fieldMap.put(R.id.transHold_from1, activity.from1);
		fieldMap.put(R.id.transHold_from2, activity.from2);
		fieldMap.put(R.id.transHold_to1, activity.to1);
		fieldMap.put(R.id.transHold_to2, Util.formatPhoneNumber(activity.to2));
		fieldMap.put(R.id.transHold_sendDateStr, formatter.format(activity.sendDate));
		fieldMap.put(R.id.transHold_amount, "$" + activity.amount);
		fieldMap.put(R.id.transHold_delivery, activity.delivery);
		fieldMap.put(R.id.transHold_total, "$" + activity.total);
		fieldMap.put(R.id.transHold_message, activity.note);
		fieldMap.put(R.id.transHold_transType, activity.activityType);

		// A "Success" status in any letter case is displayed as the pending-status string. Other
		// statuses show as received.
		if ("Success".equalsIgnoreCase(activity.status))
			fieldMap.put(R.id.transHold_transStatus, fragmentActivity.getResources().getString(R.string.payPeople_PendingStatus));
		else
			fieldMap.put(R.id.transHold_transStatus, activity.status);

		fieldMap.put(R.id.transHold_transRefId, activity.transId);

		// A ten-digit recipient gets the text-message notice. A null or other recipient gets the
		// email notice.
		if (activity.to2 != null && activity.to2.matches("\\d{10}"))
			fieldMap.put(R.id.payPeople_PayAPerson_VerifyMsg, fragmentActivity.getResources().getString(R.string.payPeople_PayAPerson_VerifyMsg_Text));
		else
			fieldMap.put(R.id.payPeople_PayAPerson_VerifyMsg, fragmentActivity.getResources().getString(R.string.payPeople_PayAPerson_VerifyMsg_Email));

		for (int i = 0; i < fieldMap.size(); i++) {
			int key = fieldMap.keyAt(i);
			TextView tv = (TextView) fragmentActivity.findViewById(key);
			if (null != tv)
				tv.setText(fieldMap.get(key));
		}
	}

	@Override
	public void clickHandler(View view) {
		if (view.getId() == R.id.makeAnotherPaymentBtn) {
			fragmentActivity.clearBackstack();			
			fragmentActivity.runOnUiThread(new Runnable() {
				public void run() {
					CE_SSO ce_SSO = (CE_SSO) Session.getVal("paypeople_ce_sso");
					// If there is no SSO object or it lists no accounts, the relogin flag is set
					// before the Pay A Person sub-tab opens.
					if (ce_SSO==null || ce_SSO.SSOAccounts == null || ce_SSO.SSOAccounts.size()==0)
						Session.setVal("paypeople_SSO_relogin", true);
					InternalTab_Screen.getInstance().subTabNav_SetFragment(InternalTab_Screen.PAYPEOPLE_SUBPAGE_PAYAPERSON);
				}
			});
		}
	}
}
