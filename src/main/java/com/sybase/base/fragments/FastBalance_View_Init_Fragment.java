/*
 * Loads FastBalance balances and picks the next screen from the result. onResume makes sure
 * Session holds a bean and stamps "FastBalance_Timer". It then either calls the web service or,
 * when offline, sets the status from whether cached balances exist and calls the result method
 * itself. The result method stores the bean and, on the UI thread, opens the balance list, the
 * splash for users who are not enrolled or who turned FastBalance off, or an error dialog that
 * ends the activity. Successful results are cached as XML in AppData and reused when a later
 * success returns no accounts.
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
import com.sybase.base.beans.AppData;
import com.sybase.base.beans.FastBalance;
import com.sybase.base.beans.Session;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.BaseFragmentActivity;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.util.Date;

/**
 * Initialization of FastBalance_View
 */
public class FastBalance_View_Init_Fragment extends BaseFragment
{
	// Be sure to provide the resources
	protected static Fragment thisFragment = null;
	protected static Resources resources = null;
	protected BaseFragmentActivity fragmentActivity = null;

	/**
	 * Overridden to provide custom initialization.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		thisFragment = this;
		fragmentActivity = (BaseFragmentActivity) getActivity();
		resources = fragmentActivity.getResources();
		titleId = R.string.fastBalance_Title;
	}

	/**
	 * Setup the main layout for this fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fastbalance_init_fragment, container, false);
	}

	public void onResume()
	{
		super.onResume();

		FastBalance fastBalance = (FastBalance) Session.getVal("FastBalance_Bean",
								new FastBalance("APP"));
		// Stores the bean back, so a newly created default is also in Session.
		Session.setVal("FastBalance_Bean", fastBalance);
		// Read by FastBalance_View_Fragment to shorten its fade-in.
		Session.setVal("FastBalance_Timer", new Date().getTime());

		if (Util.isNetworkDisconnected(false))
		{
			String fbString = AppData.getString("FastBalance_App_Cached_Balances");
			// Offline with an empty cache gives STATUS_SERVICE_NOT_AVAILABLE, which reaches the
			// default error dialog. Any cached string gives 0, and then the bean's empty accounts
			// trigger the parse of that cache.
			fastBalance.statusCode = (("".equals(fbString)) ? FastBalance.STATUS_SERVICE_NOT_AVAILABLE : 0);
			// Called directly with null request and response; the result method does not read
			// them.
			fastBalance_getFastBalancesDidFinish(null, null, fastBalance);

		}
		else MBWebServices.getInstance().fastBalance_getFastBalances(getActivity(), this, fastBalance);
	}

	public void fastBalance_getFastBalancesDidFinish(AndHttpReq req, AndHttpResp resp,
			final FastBalance fastBalance)
	{
		final int statusCode = fastBalance.statusCode;
		final String statusTitle = fastBalance.title;
		final String statusMessage = fastBalance.statusMessage;

		Session.setVal("FastBalance_Bean", fastBalance);

		fragmentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				switch (statusCode)
				{
					case 0:
						// Success with no accounts swaps in a bean parsed from the cached XML when
						// one exists. Without a cache the empty bean stays in Session.
						if (fastBalance.accounts.size() == 0)
						{
							LogCat.Log(LogCat.d, this,
									".fastBalance_getFastBalances: status=0 but no accounts");
							String fbString = AppData.getString("FastBalance_App_Cached_Balances");
							if (!"".equals(fbString))
							{
								FastBalance fbCached = new FastBalance("APP");
								fbCached.parseGetFastBalances(new StringBuffer(fbString));
								Session.setVal("FastBalance_Bean",fbCached);
							}
						}
						else
						{
							// save XML to preferences
							AppData.setString("FastBalance_App_Cached_Balances", fastBalance.srcXML);
						}
						// Both success cases open the list view, which reads the bean from
						// Session.
						fragmentActivity.replaceFragment(new FastBalance_View_Fragment());

						break;
					case FastBalance.STATUS_USER_NOT_ENROLLED:
					case FastBalance.STATUS_ENROLLED_BUT_OFF:
						// No popFragment here because no alert was shown
						Session.setVal("FastBalance_Splash_Has_Shown", false);
						AppData.setBoolean("FastBalance_Splash_Should_Show", true);
						fragmentActivity.replaceFragment(new FastBalance_View_Splash_Fragment());
						break;
					default:
						String title, message;
						// Both the title and the message must be non-empty to use the service
						// text; otherwise both generic strings are used.
						if (!"".equals(statusTitle) && !"".equals(statusMessage))
						{
							title = statusTitle;
							message  = statusMessage;
						}
						else
						{
							// In the unlikely event we have no information from a service failure
							title = getResources().getString(R.string.fastBalanceViewServiceErrorTitle);
							message = getResources().getString(R.string.fastBalanceViewServiceError);
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
						builder.setTitle(title);
						builder.setMessage(message);
						builder.setIcon(R.drawable.ic_noicon);
						builder.setPositiveButton(R.string.okLabel,
								new android.content.DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
										// Closing the error dialog ends the whole activity.
										fragmentActivity.finish();
									}
								});

						AlertDialog alertDialog = builder.create();
						alertDialog.show();
						break;
				}
			}
		});

	}

}
