/*
 * Shows the details of one Pay People recent-activity item taken from the session and lets the
 * user cancel it. onCreate reads the selected RecentActivity from Session, and setTitleAndLayout
 * picks the title and layout from the item's kind and status. onCreateView inflates that layout,
 * and onResume calls handleResults, which posts fillView to copy formatted values into the views.
 * A click on the cancel button opens a confirm dialog and then calls the web service, passing the
 * static thisFragment as the callback target. cancelRecentActivityDidFinish marks the item
 * cancelled and replaces this fragment with a fresh detail fragment, while actionClicked is shared
 * across these steps to block repeated cancels.
 */
package com.sybase.base.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.ActivityPayment;
import com.sybase.base.beans.CE_SSO;
import com.sybase.base.beans.RecentActivity;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.math.BigDecimal;

public class PayPeople_RecentActivity_Detail_Fragment extends BaseFragment
{
	//	----------------------------------------------------------------------------------------------------------------
	//	Member data
	//	----------------------------------------------------------------------------------------------------------------
	protected static Fragment thisFragment = null;

	/**
	 * Filled in onCreate from the session. setTitleAndLayout uses it without a null check, so the
	 * session must hold a selected activity before onCreate runs.
	 */
	public RecentActivity recentActivity = null;

	/**
	 * Chosen by setTitleAndLayout during onCreate and read by onCreateView, so onCreate must run
	 * first, as the fragment lifecycle ensures.
	 */
	private int layoutId;

	private boolean actionClicked = false;

	//	----------------------------------------------------------------------------------------------------------------
	//	Public interface
	//	----------------------------------------------------------------------------------------------------------------
	public void cancelRecentActivityDidFinish(AndHttpReq req, AndHttpResp resp, Boolean status)
	{
		// status is unboxed here, so the callback must pass a non-null Boolean. When it is false,
		// only the cancel guard is reset so the user can try again.
		if (status)
		{
			boolean cancelledOnHold = "On Hold".equals(recentActivity.status);

			recentActivity.status = "Cancelled";
			recentActivity.cancelable = "N";

			// setTitleAndLayout reads this flag to choose the cancelled layout for a sent payment,
			// then clears it.
			recentActivity.setJustCancelled(true);

			actionClicked = false;

			Session.setVal("paypeople_reload_ToDos", true);

			CE_SSO ce_SSO = (CE_SSO)Session.getVal("paypeople_ce_sso");

			// After cancelling an On Hold request while no SSO accounts are known,
			// flag that a new login is needed
			if (cancelledOnHold && (ce_SSO == null || ce_SSO.SSOAccounts == null || ce_SSO.SSOAccounts.size() == 0))
				Session.setVal("paypeople_SSO_relogin", true);

			// The view and fragment changes below must run on the UI thread, so they are posted
			// there.
			fragmentActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Pops this detail screen and pushes a new one. Its onCreate runs
					// setTitleAndLayout again, which now sees the Cancelled status and the
					// just-cancelled flag.
					fragmentActivity.popFragment();
					fragmentActivity.replaceFragment(new PayPeople_RecentActivity_Detail_Fragment());

					Session.remVal("Pay_People_RecentActivities");
				}
			});
		}
		else
		{
			actionClicked = false;
		}

		return;
	}

	@Override
	public void clickHandler(View v)
	{
		// actionClicked blocks a second cancel while the confirm dialog or request is pending. It
		// is reset when the dialog is cancelled, when the request finishes, and in onCreateView.
		if (!Util.isNetworkDisconnected(true) && !actionClicked)
		{
			// Only the cancel button is handled. A click on any other view leaves actionClicked
			// unset.
			if (v.getId() == R.id.recentActivities_cancelPaymentBtn)
			{
				actionClicked = true;
				cancelRecentActivity();
			}
		}

		return;
	}

	public void handleResults()
	{
		// Both lookups go through the activity rather than this fragment's view. If neither field
		// is found, the layout is not in place yet and nothing is filled.
		if (fragmentActivity.findViewById(R.id.recentActivity_status) == null &&
			fragmentActivity.findViewById(R.id.recentActivity_fee) == null)
			return;

		// fillView sets text and visibility on views, so it is posted to the UI thread.
		fragmentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				fillView();
			}
		});

		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be read before setTitleAndLayout, which picks the layout from this object.
		recentActivity = (RecentActivity)Session.getVal("Pay_People_RecentActivity_Selected");

		setTitleAndLayout();

		return;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		thisFragment = this;

		// A recreated view starts unlocked, even if an earlier dialog or request never reset the
		// guard.
		actionClicked = false;

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(layoutId, container, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		handleResults();
		return;
	}

	//	----------------------------------------------------------------------------------------------------------------
	//	Implementation
	//	----------------------------------------------------------------------------------------------------------------
	private void addDefaultFieldMapping(SparseArray<String> fieldMap)
	{
		// Maps each possible view id to its display string, some of which may be null or empty.
		// fillView writes only the ids found in the current layout, so one map serves every
		// layout.
		fieldMap.put(R.id.recentActivity_activityType, recentActivity.activityType);
		fieldMap.put(R.id.recentActivity_amount, recentActivity.getFormattedAmount(fragmentActivity.getString(R.string.ppOpenRequestAmount)));
		fieldMap.put(R.id.recentActivity_amountPaid, recentActivity.getFormattedAmountPaid());
		fieldMap.put(R.id.recentActivity_amountUnpaid, recentActivity.getFormattedAmountUnpaid());
		fieldMap.put(R.id.recentActivity_comments, recentActivity.note);
		fieldMap.put(R.id.recentActivity_createDateStr, recentActivity.getCreateDate("MM/dd/yyyy"));
		fieldMap.put(R.id.recentActivity_delivery, recentActivity.delivery);
		fieldMap.put(R.id.recentActivity_dueDateStr, recentActivity.getDueDate("MM/dd/yyyy"));
		fieldMap.put(R.id.recentActivity_fee, recentActivity.getFormattedFee());
		fieldMap.put(R.id.recentActivity_from1, recentActivity.from1);
		// from2 and to2 are passed through formatToken. If the result is empty, fillView hides
		// their parent rows.
		fieldMap.put(R.id.recentActivity_from2, RecentActivity.formatToken(recentActivity.from2));
		fieldMap.put(R.id.recentActivity_message, recentActivity.message);
		fieldMap.put(R.id.recentActivity_recurring, recentActivity.recurring);
		fieldMap.put(R.id.recentActivity_sendDateStr, recentActivity.getSendDate("MM/dd/yyyy"));
		fieldMap.put(R.id.recentActivity_status, recentActivity.status);
		fieldMap.put(R.id.recentActivity_to1, recentActivity.to1);
		fieldMap.put(R.id.recentActivity_to2, RecentActivity.formatToken(recentActivity.to2));
		fieldMap.put(R.id.recentActivity_total, recentActivity.getFormattedTotal());
		fieldMap.put(R.id.recentActivity_transId, recentActivity.transId);
		
		// Added last. If parsing fails, no entry is added and the view keeps the text the layout
		// gives it.
		addTotalDeposited(fieldMap);

		return;
	}
	
	private void addTotalDeposited(SparseArray<String> fieldMap)
	{
		String number;
		
		// An empty amountPaid counts as zero. For example, amountPaid "" and fee "1.50" give
		// -1.50, so formatNegativeCurrency receives "1.50". amountPaid "25.00" and fee "1.50" give
		// 23.50, which goes to formatPositiveCurrency.
		if ("".equals(recentActivity.amountPaid))
			number = "0.00";
		else
			number = recentActivity.amountPaid;
		
		try
		{
			BigDecimal paid = new BigDecimal(number);
			
			// number is reused, so the catch logs whichever string failed to parse: the paid
			// amount or the fee.
			number = recentActivity.fee;
			
			BigDecimal fee = new BigDecimal(number);

			BigDecimal totalDeposited = paid.subtract(fee);
			
			String total;
			
			// The sign is decided here. Both formatters receive only a non-negative magnitude.
			if ((totalDeposited.compareTo(BigDecimal.ZERO)) >= 0)
				total = RecentActivity.formatPositiveCurrency(totalDeposited.toString());
			else
				total = RecentActivity.formatNegativeCurrency(totalDeposited.abs().toString());

			fieldMap.put(R.id.recentActivity_totalDeposited, total);
		}
		catch (NumberFormatException ex)
		{
			LogCat.Log(LogCat.e, this, "Invalid number format: " + number);
		}
		
		return;
	}

	private void cancelRecentActivity()
	{
		// OK starts the request and leaves actionClicked set until cancelRecentActivityDidFinish
		// runs. The Cancel button and a dismissal both clear it.
		AlertDialog.Builder confirm = new AlertDialog.Builder(fragmentActivity);
		confirm.setTitle(R.string.payPeople_recentActivities_cancelPaymentTitle);
		confirm.setMessage(R.string.payPeople_recentActivities_cancelPaymentPrompt);
		confirm.setPositiveButton(R.string.okLabel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Alerts.getInstance().showPleaseWait(fragmentActivity.getString(R.string.payPeople_recentActivities_cancelPaymentWaitPrompt), fragmentActivity);

				// The user and SSO beans are read from the session when OK is tapped. The callback
				// goes to thisFragment, which may be a newer instance than the one that opened the
				// dialog.
				MBWebServices.getInstance().cancelRecentActivity((UserBean)Session.getVal("user_Bean"),
																 (CE_SSO)Session.getVal("paypeople_ce_sso"),
																 recentActivity,
																 thisFragment);
			}
		});
		confirm.setNegativeButton(R.string.cancelLabel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				actionClicked = false;
			}
		});
		// Covers back presses and outside taps, which close the dialog without reaching the
		// negative button.
		confirm.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				actionClicked = false;
			}
		});

		confirm.show();

		return;
	}

	/**
	 * Rebuilds the payments table from scratch. removeAllViews clears the previous header and
	 * rows, so calling fillView again on each resume does not duplicate them.
	 */
	private void createPayeeTable()
	{
		TableLayout payments = (TableLayout)fragmentActivity.findViewById(R.id.recentActivities_activityPayments);
		
		if (null != payments)
		{
			payments.removeAllViews();
			payments.postInvalidate();

			// Only column 0 (payee names) may shrink, so the status and amount columns keep their
			// full width while the names give way.
			payments.setColumnShrinkable(0, true);
			payments.setColumnShrinkable(1, false);
			payments.setColumnShrinkable(2, false);
			payments.setColumnShrinkable(3, false);
			payments.setColumnShrinkable(4, false);

			payments.setStretchAllColumns(true);
			
		    TableRow headerRow = new TableRow(fragmentActivity);
			
		    TextView payee = new TextView(fragmentActivity);
		    payee.setTextAppearance(fragmentActivity, R.style.transferRowValue);
		    payee.setText("Payment details:");

		    TextView status = new TextView(fragmentActivity);
		    status.setTextAppearance(fragmentActivity, R.style.transferRowValue);
		    status.setText("Status");
		    status.setPadding(6, 0, 0, 4);

		    TextView requested = new TextView(fragmentActivity);
		    requested.setTextAppearance(fragmentActivity, R.style.transferRowValue);
		    requested.setText("Requested");
		    requested.setPadding(6, 0, 0, 4);

		    TextView paid = new TextView(fragmentActivity);
		    paid.setTextAppearance(fragmentActivity, R.style.transferRowValue);
		    paid.setText("Paid");
		    paid.setPadding(6, 0, 0, 4);

		    TextView unpaid = new TextView(fragmentActivity);
		    unpaid.setTextAppearance(fragmentActivity, R.style.transferRowValue);
		    unpaid.setText("Unpaid");
		    unpaid.setPadding(6, 0, 0, 4);

			headerRow.addView(payee);
			headerRow.addView(status);
			headerRow.addView(requested);
			headerRow.addView(paid);
			headerRow.addView(unpaid);

		    payments.addView(headerRow);

			// Adds one row per payment, with columns in the same order as the header. The caller
			// runs this only when hasActivityPayments is true.
			for (ActivityPayment payment : recentActivity.activityPayments)
			{
			    TableRow newRow = new TableRow(fragmentActivity);
				
			    TextView nextName = new TextView(fragmentActivity);
			    nextName.setTextAppearance(fragmentActivity, R.style.paymentFieldAdditional);
			    nextName.setMaxWidth(1);
			    nextName.setText(payment.payee);

			    TextView nextStatus = new TextView(fragmentActivity);
			    nextStatus.setTextAppearance(fragmentActivity, R.style.transferRowValue);
			    nextStatus.setPadding(6, 0, 0, 0);

			    // Only the exact status "Paid" gets the paid colour. Any other value is shown as
			    // it is, in the unpaid colour.
			    if ("Paid".equals(payment.status))
			    {
				    nextStatus.setText("Paid");
				    nextStatus.setTextColor(getResources().getColor(R.color.ppPaid));
			    }
			    else
			    {
				    nextStatus.setText(payment.status);
				    nextStatus.setTextColor(getResources().getColor(R.color.ppUnpaid));
			    }

			    TextView nextAmountRequested = new TextView(fragmentActivity);
			    nextAmountRequested.setTextAppearance(fragmentActivity, R.style.transferRowValue);
			    // All three amounts use formatPositiveCurrency, with no sign handling.
			    nextAmountRequested.setText(RecentActivity.formatPositiveCurrency(payment.amountRequested));
			    nextAmountRequested.setPadding(6, 0, 0, 0);

			    TextView nextAmountPaid = new TextView(fragmentActivity);
			    nextAmountPaid.setTextAppearance(fragmentActivity, R.style.transferRowValue);
			    nextAmountPaid.setText(RecentActivity.formatPositiveCurrency(payment.amountPaid));
			    nextAmountPaid.setPadding(6, 0, 0, 0);

			    TextView nextAmountUnpaid = new TextView(fragmentActivity);
			    nextAmountUnpaid.setTextAppearance(fragmentActivity, R.style.transferRowValue);
			    nextAmountUnpaid.setText(RecentActivity.formatPositiveCurrency(payment.amountUnpaid));
			    nextAmountUnpaid.setPadding(6, 0, 0, 0);

				newRow.addView(nextName);
				newRow.addView(nextStatus);
				newRow.addView(nextAmountRequested);
				newRow.addView(nextAmountPaid);
				newRow.addView(nextAmountUnpaid);

			    payments.addView(newRow);
			}
		}

		return;
	}

	/**
	 * Builds the field map and applies the request-for-money overrides. It then writes each value
	 * into its view, hides empty from2 and to2 rows, and shows the cancel row when allowed.
	 */
	private void fillView()
	{
		if (recentActivity != null)
		{
			SparseArray<String> fieldMap = new SparseArray<String>();
			addDefaultFieldMapping(fieldMap);

			if (recentActivity.isRequestForMoney())
			{
				// Replaces an amount of "" or "0.00" with the open-request label, overriding the
				// value from addDefaultFieldMapping.
				if ("".equals(recentActivity.amount) ||
					"0.00".equals(recentActivity.amount))
					fieldMap.put(R.id.recentActivity_amount, fragmentActivity.getString(R.string.ppOpenRequestAmount));

				// Set up the multiple payees table
				if (recentActivity.hasActivityPayments())
					createPayeeTable();
			}

			// SparseArray walks its keys in ascending id order. Each view is set on its own, so
			// that order does not matter.
			for (int i = 0; i < fieldMap.size(); i++)
			{
				int key = fieldMap.keyAt(i);
				TextView tv = (TextView)fragmentActivity.findViewById(key);

				// Ids whose view is missing from the current layout are skipped.
				if (tv != null)
				{
					String value = fieldMap.get(key);
					tv.setText(fieldMap.get(key));

					LinearLayout ll = null;

					// Only the from2 and to2 rows are hidden when empty. Other empty fields just
					// show blank text.
					if (value == null || "".equals(value))
					{
						if (key == R.id.recentActivity_from2)
							ll = (LinearLayout)fragmentActivity.findViewById(R.id.recentActivity_from2Parent);
						else if (key == R.id.recentActivity_to2)
							ll = (LinearLayout)fragmentActivity.findViewById(R.id.recentActivity_to2Parent);
					}

					if (ll != null)
					{
						ll.setVisibility(View.GONE);
						ll.invalidate();
					}
				}
			}
			
			// This only turns the button row on. When canCancel is false, the row keeps the
			// visibility the layout gives it.
			if (recentActivity.canCancel())
			{
				LinearLayout ll = (LinearLayout)fragmentActivity.findViewById(R.id.recentActivities_cancelPaymentBtnParent);
			
				if (ll != null)
					ll.setVisibility(View.VISIBLE);
			}
		}

		return;
	}

	/**
	 * Starts from the default title and layout, and the first matching kind wins, so the order of
	 * the checks decides any overlap. An activity matching no kind keeps the defaults.
	 */
	private void setTitleAndLayout()
	{
		titleId = R.string.payPeople_recentActivityTitle;
		layoutId = R.layout.paypeople_recentactivity_detail;

		if (recentActivity.isPaymentSent())
		{
			titleId = R.string.payPeople_recentActivities_paymentSentTitle;

			if (recentActivity.wasJustCancelled())
			{
				layoutId = R.layout.paypeople_recentactivity_detail_cancelled;

				// Cleared so that later openings of the same activity show the normal sent layout.
				recentActivity.setJustCancelled(false);
			}
			else
			{
				layoutId = R.layout.paypeople_recentactivity_detail;
			}
		}
		else if (recentActivity.isPaymentRequest())
		{
			titleId = R.string.payPeople_recentActivities_paymentRequestTitle;
			layoutId = R.layout.paypeople_recentactivity_detail_paymentrequest;
		}
		else if (recentActivity.isInvoice())
		{
			titleId = R.string.payPeople_recentActivities_invoiceReceivedTitle;
			layoutId = R.layout.paypeople_recentactivity_detail_invoice;
		}
		else if (recentActivity.isIncomingDeposit())
		{
			titleId = R.string.payPeople_recentActivities_incomingDepositTitle;
			layoutId = R.layout.paypeople_recentactivity_deposit;
		}
		else if (recentActivity.isRequestForMoney())
		{
			titleId = R.string.payPeople_recentActivities_requestForMoneyTitle;

			// Multi-payee requests choose their layout only by "Unpaid", while single-payee
			// requests treat "Rejected" like "Unpaid". For example, a Rejected request with
			// payments gets requestmulti, and one without payments gets requestsingleunpaid.
			if (recentActivity.hasActivityPayments())
			{
				if ("Unpaid".equals(recentActivity.status))
					layoutId = R.layout.paypeople_recentactivity_detail_requestmultiunpaid;
				else
					layoutId = R.layout.paypeople_recentactivity_detail_requestmulti;
			}
			else if ("Unpaid".equals(recentActivity.status) || "Rejected".equals(recentActivity.status))
			{
				layoutId = R.layout.paypeople_recentactivity_detail_requestsingleunpaid;
			}
			else
			{
				layoutId = R.layout.paypeople_recentactivity_detail_requestsingle;
			}
		}
		else if (recentActivity.isGiftCard())
		{
			titleId = R.string.payPeople_recentActivities_giftCardTitle;
			layoutId = R.layout.paypeople_recentactivity_detail_giftcard;
		}

		return;
	}
}
