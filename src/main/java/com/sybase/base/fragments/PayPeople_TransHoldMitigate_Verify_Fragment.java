package com.sybase.base.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.CE_PPRiskVerification;
import com.sybase.base.beans.CE_SSO;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.ToDoActivity;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PayPeople_TransHoldMitigate_Verify_Fragment extends BaseFragment {
	/**
	 * Set in onCreateView, so it holds the most recently created view's instance and is null
	 * before any view exists.
	 */
	protected static Fragment thisFragment = null;
	public static final int TRANSFER_STATUS_PENDING = 1;
	public static final int TRANSFER_STATUS_COMPLETED = 2;
	public static final int TRANSFER_STATUS_CANCELLED = 3;
	public int recentActivityStatus = 2;
	public ToDoActivity activity = null;

	/**
	 * Returns null if no instance has created its view yet.
	 */
	public static PayPeople_TransHoldMitigate_Verify_Fragment getInstance() {
		LogCat.Log(LogCat.d, thisFragment, ".getInstance");
		return (PayPeople_TransHoldMitigate_Verify_Fragment) thisFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleId = R.string.ppToDo_transHoldVerificationTitle;
		// Stays null if the session has no entry under this key; fillView then leaves the fields
		// empty.
		this.activity = (ToDoActivity) Session.getVal("paypeople_transhold_activity");
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		thisFragment = this;

		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.paypeople_transholdmitigate_verify, container, false);
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		handleResults();
	}
	
	public void handleResults() {
		// The fields are filled only when this layout's first field is present in the activity's
		// view hierarchy.
		if (fragmentActivity.findViewById(R.id.transHold_from1) != null) {
		    fragmentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    fillView();
                }
		    });
        }
	}
	
	private void fillView() {
		if (this.activity == null) return;
		
		TextView tv;
		// Maps each TextView id to its text so that one loop can fill every field.
		SparseArray<String> fieldMap = new SparseArray<String>();
		// Formats the send date as a two-digit month, two-digit day and four-digit year, separated
		// by slashes.
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		fieldMap.put(R.id.transHold_from1, this.activity.from1);
		fieldMap.put(R.id.transHold_from2, this.activity.from2);
		fieldMap.put(R.id.transHold_to1, this.activity.to1);
		fieldMap.put(R.id.transHold_to2, Util.formatPhoneNumber(this.activity.to2));
		fieldMap.put(R.id.transHold_sendDateStr, formatter.format(this.activity.sendDate));
		// The amount is prefixed with a dollar sign as given, with no number formatting, so an
		// amount of 25.00 shows as $25.00.
		fieldMap.put(R.id.transHold_amount, "$" + this.activity.amount);
		fieldMap.put(R.id.transHold_delivery, this.activity.delivery);
		fieldMap.put(R.id.transHold_total, "$" + this.activity.total);
		fieldMap.put(R.id.transHold_message, this.activity.note);
		fieldMap.put(R.id.transHold_transType, this.activity.activityType);
		// A status of Success, in any letter case, is shown as the pending text; any other status
		// is shown unchanged.
		if ("Success".equalsIgnoreCase(this.activity.status)) {
			fieldMap.put(R.id.transHold_transStatus, fragmentActivity.getResources().getString(R.string.payPeople_PendingStatus));
		} else fieldMap.put(R.id.transHold_transStatus, this.activity.status);
		fieldMap.put(R.id.transHold_transRefId, this.activity.transId);

		for (int i=0; i<fieldMap.size(); i++) {
			int id = fieldMap.keyAt(i);
			tv = (TextView) fragmentActivity.findViewById(id);
			// Ids that are not in the current layout are skipped.
			if (tv != null) tv.setText(fieldMap.get(id));
		}
	}
	
	@Override
	public void clickHandler(View view) {
		if (view.getId() == R.id.cancel) {
			fragmentActivity.popFragment();
		} else if (view.getId() == R.id.mitigate) {
			Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().getString(R.string.pleaseWait), fragmentActivity);
			UserBean tempUserBean = (UserBean)Session.getVal("user_Bean");
		    CE_SSO tempCE_SSO = (CE_SSO)Session.getVal("paypeople_ce_sso");
		    
			// Passing thisFragment routes the response to cashEdgeSendMoneyRiskMitigationDidFinish
			// on this instance.
			MBWebServices.getInstance().sendCashEdgeSendMoneyRiskMitigation(tempUserBean, tempCE_SSO, thisFragment);
		}
	}

	/**
	 * A null result is ignored. A result that is not Failed, and has no questions or a nonzero
	 * session error code, also leads to no action.
	 */
	public void cashEdgeSendMoneyRiskMitigationDidFinish(AndHttpReq req, AndHttpResp result, CE_PPRiskVerification qa) {
		if (qa != null) {
			if ("Failed".equals(qa.StatusCode)) {
			    final Context context = this.getActivity();
			    // Stops if the fragment is no longer attached to an activity, because no dialog
			    // can be built without a context.
			    if (context == null) return;
			    final Resources resources = context.getResources();
			    final String message = resources.getString(R.string.ppToDo_resolve_messageCall) + ' ' + resources.getString(R.string.contactUs_phone1);
			    
		        fragmentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Dismissing the dialog with back also pops the fragment, so each way out
                        // of the dialog leaves this screen.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                fragmentActivity.popFragment();
                            }
                        });
                        
                        builder.setMessage(message);
                        
                        builder.setPositiveButton(resources.getString(R.string.paypeople_result_dialogbutton_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                fragmentActivity.popFragment();
                            }
                        });
                        
                        builder.setNegativeButton(getString(R.string.paypeople_result_dialogbutton_call), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String url = "tel:" + getString(R.string.contactUs_phone1);
                                // ACTION_DIAL opens the dialer with the number filled in but does
                                // not place the call.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                thisFragment.startActivity(intent);
                                
                                dialog.dismiss();
                                fragmentActivity.popFragment();
                            }
                        });
                        
                        // The dialog is shown only while the activity is not finishing, because a
                        // dialog cannot be shown on a closing window.
                        if (!getActivity().isFinishing()) {
                            AlertDialog dlg = builder.show();
                            // The message view exists only after show, so it is centered here.
                            TextView title = (TextView)dlg.findViewById(android.R.id.message);
                            title.setGravity(Gravity.CENTER);
                        }
                    }
		        });
			} else if (qa.CENumberOfQuestions.intValue() > 0 && ((Integer) Session.getVal("WebServicesErrorCode")).intValue() == 0) {
				// Tags the questions with this transfer's id, so the questions fragment can tie
				// the answers to this transfer.
				qa.RiskReferenceId = this.activity.transId;
				// The questions and the to-do flag are handed over through static fields, which
				// must be set before the replacement fragment is created.
				PayPeople_VerificationQuestions_Fragment.ceTVQuestions = qa;
				PayPeople_VerificationQuestions_Fragment.fromTodoList = true;
				fragmentActivity.replaceFragment(new PayPeople_VerificationQuestions_Fragment());
			}
		}
	}
}
