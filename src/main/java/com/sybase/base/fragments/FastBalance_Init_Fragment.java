/*
 * Loads the user's Fast Balance preferences from the web service and sends the user to the right
 * next screen based on the reply. The constructor picks the wait message from the setup type in
 * the session. onResume makes sure a FastBalance bean is in the session, shows a grouped
 * please-wait and starts the request with this fragment as receiver. The service then calls
 * fastBalance_getFastBalancePreferencesDidFinish, which saves the returned bean and, on the UI
 * thread, branches on its statusCode to a dialog or a fragment swap.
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

import com.sybase.base.R;
import com.sybase.base.beans.FastBalance;
import com.sybase.base.beans.Session;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseCommon;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.BaseFragmentActivity;
import com.sybase.base.common.LogCat;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

public class FastBalance_Init_Fragment extends BaseFragment {
	// identifier to distinguish Grouped Alerts launched from this Fragment
	private static final String ALERT_GROUP = "FastBalance";

	/**
	 * Static, so it is shared by every instance; onCreate sets it to the most recently created
	 * fragment.
	 */
	protected static Fragment thisFragment = null;

	/**
	 * Static and set in both onCreate and onCreateView; the callback's dialogs read their titles
	 * and messages through it.
	 */
	protected static Resources resources = null;

    /**
     * This class's own activity field, set in onCreate from getActivity(); every dialog and
     * fragment change below goes through it.
     */
    protected BaseFragmentActivity fragmentActivity = null;

	/**
	 * Read once in the constructor; it chooses the wait message and is passed to a new FastBalance
	 * bean when the session has none.
	 */
	private String fastBalanceType;

	private int gettingPreferencesMessageID;

	
	/**
	 * Runs at construction, so the setup type must already be in the session before this fragment
	 * is created; a missing value defaults to "APP", and any other value selects the widget
	 * wording.
	 */
	public FastBalance_Init_Fragment() {
		fastBalanceType = (String) Session.getVal("FastBalance_SetUp_Type_Bean", "APP");
		if("APP".equals(fastBalanceType)) {
			gettingPreferencesMessageID = R.string.fastBalanceGettingPreferences;
		} else {
			gettingPreferencesMessageID = R.string.fastBalanceGettingPreferencesWidget;
		}
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        thisFragment = this;
        fragmentActivity = (BaseFragmentActivity)getActivity();
        resources = fragmentActivity.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        resources = fragmentActivity.getResources();
        View view= inflater.inflate(R.layout.fastbalance_init_fragment, container, false);
        return view;
    }

	@Override
	public void onResume() {
		super.onResume();

		// Reuses the bean already in the session and builds one for the setup type only when it is
		// absent; setVal then stores it so the session holds the bean the request works on.
		FastBalance fastBalance = (FastBalance) Session.getVal("FastBalance_Bean", new FastBalance(fastBalanceType));
		Session.setVal("FastBalance_Bean", fastBalance);
		
		// Inform user and get FastBalance Preferences
		
		String message = resources.getString(gettingPreferencesMessageID);

		// The ALERT_GROUP tag lets the callback dismiss exactly this wait dialog.
		Alerts.getInstance().showGroupedPleaseWait(message, fragmentActivity, ALERT_GROUP);

		// Each onResume starts a new request, and the reply arrives through
		// fastBalance_getFastBalancePreferencesDidFinish below.
		MBWebServices.getInstance().fastBalance_getFastBalancePreferences(fastBalance, this);
	}

	public void fastBalance_getFastBalancePreferencesDidFinish(
					AndHttpReq req, AndHttpResp resp, FastBalance fastBalance) {
		// Dismiss the please-wait dialog shown in onResume
		Alerts.getInstance().dismissGroupedPleaseWait(ALERT_GROUP);

		// Copied into final locals so the anonymous Runnable can read them.
		final int statusCode = fastBalance.statusCode;
		final String title = fastBalance.title;
		final String statusMessage = fastBalance.statusMessage;
		final FastBalance fb = fastBalance;
		
		// now that we have all the preferences let's save them into the bean and update the view.
        Session.setVal("FastBalance_Bean", fb);

        // Dialogs and fragment changes run on the main thread; runOnUiThread runs the block at
        // once if already there, otherwise posts it.
        fragmentActivity.runOnUiThread(new Runnable() {
			public void run()
			{
				AlertDialog.Builder builder;
				AlertDialog alertDialog;

				switch(statusCode) {
					case 0:
							// A status of 0 with an empty accountPreferences list means there are
							// no eligible accounts: a dialog is shown and OK goes to
							// Settings_Fragment. With at least one account, the flow goes straight
							// to FastBalance_Settings_Fragment.
							if(fb.accountPreferences.size() == 0) {
									LogCat.Log(LogCat.d, this
									, ".fastBalance_getFastBalancePreferencesDidFinish: status=0 but no accountPreferences");
                                builder = new AlertDialog.Builder(fragmentActivity);
                                builder.setTitle(resources.getString(R.string.fastBalanceSetUpNoEligibleAccountsTitle));
                                builder.setMessage(resources.getString(R.string.fastBalanceSetUpNoEligibleAccounts));
                                builder.setIcon(R.drawable.ic_noicon);
                                builder.setPositiveButton(R.string.okLabel, new DialogInterface.OnClickListener() {
                                        // Handles OK button on dialog.
                                        public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                fragmentActivity.popFragment();
                                                fragmentActivity.replaceFragment(new Settings_Fragment());
                                        }
                                });
                                alertDialog = builder.create();
                                alertDialog.show();
                            } else {
								// Pops this screen before replacing it, so the next screen takes
								// its place.
								fragmentActivity.popFragment();
								fragmentActivity.replaceFragment(new FastBalance_Settings_Fragment());
							}
							break;
							
					// Terms not yet accepted sends the user to the terms screen instead of
					// settings.
					case FastBalance.STATUS_TERMS_NOT_ACCEPTED:
							fragmentActivity.popFragment();
							fragmentActivity.replaceFragment(new FastBalance_Terms_Fragment());
							break;
							
					// Two-button dialog: the negative button returns to Settings_Fragment, and the
					// positive one exits to the home screen.
					case FastBalance.STATUS_OTHER_USER_ENROLLED: {
							// Another user is enrolled. The user can either leave Fast Balance
							// or exit to home.
								final AlertDialog.Builder newBuilder = new AlertDialog.Builder(fragmentActivity);
                                newBuilder.setTitle(resources.getString(R.string.fastBalanceOtherUserEnrolledTitle));
                                newBuilder.setMessage(resources.getString(R.string.fastBalanceOtherUserEnrolledMessage));
                                newBuilder.setIcon(R.drawable.ic_noicon);
								// Left button
                                newBuilder.setNegativeButton(R.string.fastBalanceOtherUserLeftButtonLabel, new DialogInterface.OnClickListener() {
										// Handles left button on dialog.
										public void onClick(DialogInterface dialog, int which) {
										    // Leave Fast Balance - go back
											dialog.dismiss();
											fragmentActivity.popFragment();
											fragmentActivity.replaceFragment(new Settings_Fragment());
										}
								});
								// Right button
                                newBuilder.setPositiveButton(R.string.fastBalanceOtherUserRightButtonLabel, new DialogInterface.OnClickListener() {
										// Handles right button on dialog.
										public void onClick(DialogInterface dialog, int which) {
										    // exit to home
										    dialog.dismiss();
                                            BaseCommon.getInstance().exitToHome(getActivity());
										}
								});
								AlertDialog alert = newBuilder.create();
								alert.show();
								break;
						}

					default:
							// Any other status lands here. Only when both title and statusMessage
							// are empty is it just logged, with no dialog and no navigation, so
							// the user stays on this screen; if either has text, a dialog shows
							// both and OK returns to Settings_Fragment.
							if("".equals(title) && "".equals(statusMessage)) {
									LogCat.Log(LogCat.d, this
											, ".fastBalance_getFastBalancePreferencesDidFinish:  webservice error but title or message missing.");
							} else {
                                builder = new AlertDialog.Builder(fragmentActivity);
                                builder.setTitle(title);
                                builder.setMessage(statusMessage);
                                builder.setIcon(R.drawable.ic_noicon);
                                builder.setPositiveButton(R.string.okLabel, new DialogInterface.OnClickListener() {
                                        // Handles OK button on dialog.
                                        public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                fragmentActivity.popFragment();
                                                fragmentActivity.replaceFragment(new Settings_Fragment());
                                        }
                                });
                                alertDialog = builder.create();
                                alertDialog.show();
							}
				}
			}} );

	}
}
