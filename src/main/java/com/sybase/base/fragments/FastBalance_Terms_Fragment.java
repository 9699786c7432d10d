/*
 * Shows the FastBalance terms page in a WebView and handles the accept and cancel buttons.
 * onCreate stores the fragment, its activity and its resources in fields, and the click handler
 * and the result method read those fields later. Accept shows a grouped please-wait alert and
 * sends the session's FastBalance bean to the web service, passing this fragment along.
 * fastBalance_setFBTermsAcceptedDidFinish closes that alert under the same group, saves the
 * returned bean in Session and changes screens on the UI thread. Cancel asks for confirmation and
 * then returns to Settings.
 */
package com.sybase.base.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sybase.base.R;
import com.sybase.base.beans.FastBalance;
import com.sybase.base.beans.Session;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.BaseFragmentActivity;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

/**
 * Display fastbalance terms.
 */
public class FastBalance_Terms_Fragment extends BaseFragment
{
	/**
	 * Group key shared by showGroupedPleaseWait in clickHandler and dismissGroupedPleaseWait in
	 * the accept result method, so both must use this same value for the wait alert to close.
	 */
	private static final String ALERT_GROUP = "FastBalance";

	// Be sure to provide the resources
	protected static Fragment thisFragment = null;
	/**
	 * Set in onCreate and read by clickHandler and the result method, so onCreate must run before
	 * either of them.
	 */
	protected static Resources resources = null;
	protected BaseFragmentActivity fragmentActivity = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Kept so the accept request in clickHandler can be handed this fragment.
		thisFragment = this;
		fragmentActivity = (BaseFragmentActivity) getActivity();
		resources = fragmentActivity.getResources();
		// Title resource read by the base fragment.
		titleId = R.string.fastBalance_terms_title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fastbalance_terms, container, false);

		// Load the terms only when the session bean provides a terms URL.
		FastBalance fastBalance = (FastBalance) Session.getVal("FastBalance_Bean");
		WebView wv = (WebView) view.findViewById(R.id.terms_bodytext);
		// Loading is skipped when Session has no bean, when the terms URL is empty, or when the
		// layout has no terms_bodytext WebView.
		if (fastBalance != null && ! "".equals(fastBalance.termsURL) && wv != null)
			wv.loadUrl(fastBalance.termsURL);
		return view;
	}

	public void onResume()
	{
		setSubTabNavBtn(0);
		super.onResume();
	}

	@Override
	public void clickHandler(View clickedView)
	{
		int clickedViewID = clickedView.getId();
		// Falls back to a new "APP" bean when Session has none, so accept always sends a bean;
		// this fallback is not stored in Session here.
		FastBalance fastBalance = (FastBalance) Session.getVal("FastBalance_Bean",
				new FastBalance("APP"));
		if (clickedViewID == R.id.btn_accept)
		{
			String message = resources.getString(R.string.pleaseWait);
			// The wait alert stays up until the result method dismisses it by ALERT_GROUP.
			Alerts.getInstance().showGroupedPleaseWait(message, fragmentActivity, ALERT_GROUP);
			MBWebServices.getInstance().fastBalance_setFBTermsAccepted(fastBalance, thisFragment);
		}
		else if (clickedViewID == R.id.btn_cancel)
		{
			// The user's choice is handled by dlgHandleCancelPrompt.
			Util.showConfirmDialog(fragmentActivity, R.string.fastBalance_terms_Cancel,
					dlgHandleCancelPrompt);
		}
	}

	DialogInterface.OnClickListener dlgHandleCancelPrompt = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					// Only the negative button leaves the terms screen. The pop comes first so
					// that terms is removed before Settings takes its place.
					if (item == DialogInterface.BUTTON_NEGATIVE) {
						fragmentActivity.popFragment();
						fragmentActivity.replaceFragment(new Settings_Fragment());
					}
				}
			};

	public void fastBalance_setFBTermsAcceptedDidFinish(AndHttpReq req, AndHttpResp resp,
			final FastBalance fastBalance)
	{
		// Dismissed before any branching, so the wait alert closes on success and on every error
		// path.
		Alerts.getInstance().dismissGroupedPleaseWait(ALERT_GROUP);

		// Display a confirmation of the web service results
		final int statusCode = fastBalance.statusCode;
		final String statusTitle = fastBalance.title;
		final String statusMessage = fastBalance.statusMessage;
		// The returned bean replaces the session copy, so later screens read the updated
		// preferences.
		Session.setVal("FastBalance_Bean", fastBalance);
		// Dialogs and fragment changes are posted to the UI thread because this method is a
		// web-service completion.
		fragmentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (statusCode == 0)
				{
					// Success with an empty accountPreferences list shows a no-eligible-accounts
					// alert. Its title is the set-up title when appType is "APP" and the widget
					// title for any other type, and OK returns to Settings.
					if (fastBalance.accountPreferences.size() == 0)
					{
						int titleResId = "APP".equals(fastBalance.appType) ?
								R.string.fastBalanceSetUpTitle :
									R.string.fastBalance_TitleWidget;
						LogCat.Log(LogCat.d, this, ".fastBalance_getFastBalancePreferencesDidFinish: status=0 but no accountPreferences");
						AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
						builder.setTitle(resources.getString(titleResId));
						builder.setMessage(resources.getString(R.string.fastBalanceSetUpNoEligibleAccounts));
						builder.setIcon(R.drawable.ic_noicon);
						builder.setPositiveButton(R.string.okLabel,
								new android.content.DialogInterface.OnClickListener()
						{
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
										fragmentActivity.popFragment();
										fragmentActivity.replaceFragment(new Settings_Fragment());

									}
						});

						AlertDialog alertDialog = builder.create();
						alertDialog.show();

					}
					else {
						// Success with at least one preference replaces terms with the FastBalance
						// settings screen.
						fragmentActivity.popFragment();
						fragmentActivity.replaceFragment(new FastBalance_Settings_Fragment());
					}

				}
				else if ("".equals(statusTitle) && "".equals(statusMessage))
				{
					// A failure whose title and message are both empty is only logged, so no
					// dialog appears and the user stays on terms.
					LogCat.Log(LogCat.d, this,
							".fastBalance_setFBTermsAcceptedDidFinish: webservice error but title or message missing.");
				}
				else
				{
					// Any other failure shows the service's own title and message. OK only closes
					// the dialog, so the user stays on terms and can accept again.
					AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
					builder.setTitle(statusTitle);
					builder.setMessage(statusMessage);
					builder.setIcon(R.drawable.ic_noicon);
					builder.setPositiveButton(R.string.okLabel, new android.content.DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							}
					});

					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			}
		});

	}
}
