/*
 * Lists the user's core accounts in a sectioned list, with a running balance total for each
 * section, and opens an account's transaction history when one is tapped. setAccountData reads the
 * shared MBWebServices.accounts array and rebuilds items as String section titles, each followed
 * by its Account rows; SectionAdapter turns that list into rows. Fresh account data comes back
 * through getAccountsDidFinish, either for this screen or as a background refresh started by
 * doBackgroundUpdate. The static flags retrievingAccounts and backgroundUpdate let
 * accountsUpdateWait block until that refresh ends. onResume may show a splash screen instead of
 * the list.
 */
package com.sybase.base.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.Account;
import com.sybase.base.beans.AppData;
import com.sybase.base.beans.BillPayCachedData;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.Transaction;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseCommon;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.Common;
import com.sybase.base.webservices.MBWebServices;

import java.util.ArrayList;

public class Account_Balance_Fragment extends BaseListFragment implements AdapterView.OnItemClickListener
{
	/**
	 * Callback target for web service requests, including those from the static
	 * doBackgroundUpdate; reassigned to the live instance in each onCreateView.
	 */
	protected static Account_Balance_Fragment thisFragment = null;
	/**
	 * Set while an account request is outstanding and cleared by getAccountsDidFinish; volatile so
	 * the polling loop in accountsUpdateWait sees the change made on another thread.
	 */
	private static volatile boolean retrievingAccounts = false;
	/**
	 * When true, getAccountsDidFinish stores the data but skips all UI work; it is reset after
	 * each callback.
	 */
	private static boolean backgroundUpdate = false;
	/** Access to View inflater. */
	protected LayoutInflater inflater;
	/**
	 * List positions here map one-to-one to adapter rows and to the position passed to
	 * onItemClick, so headers and accounts must stay in the same list.
	 */
	protected ArrayList<Object> items = new ArrayList<Object>();
	protected ViewGroup container = null;

	/**
	 * Section totals in the long amount form produced by Common.amountLongFromString; they are
	 * reset and summed in setAccountData and looked up by section title in getAccountsBalance.
	 */
	private long totalBalanceDepositAccts = 0;
	private long totalBalanceCreditAccts = 0;
	private long totalBalanceCreditCardAccts = 0;
	private long totalBalanceLoanAccts = 0;

	/** Prevent taps from executing method multiple times. */
	private boolean actionClicked = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		titleId = R.string.accountsTitle;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// Later callbacks then reach this visible instance rather than an older or detached one.
		thisFragment = this;
		this.inflater = inflater;
		this.container = container;

		// A new view starts with the tap guard open, even if an earlier transaction request never
		// called back.
		actionClicked = false;

		// items must be filled before the adapter is set, because the adapter reads its size and
		// sizes its view cache from it.
		setAccountData();
		setListAdapter(new SectionAdapter());

		return inflater.inflate(R.layout.account_balance, container, false);
	}

	@Override
	public void onResume()
	{
		setSubTabNavBtn(0);

		super.onResume();

		// The splash shows only if it has not been shown this session, the setting allows it, and
		// the stored count is below the maximum; with a maximum of 3 and a count of 2 it shows
		// once more and the count becomes 3.
		boolean hasShown = (Boolean) Session.getVal("FastBalance_Splash_Has_Shown", false);
		boolean okToShow = AppData.getBoolean("FastBalance_Splash_Should_Show", true);
		int splashCount = AppData.getInteger("FastBalance_Account_Splash_Count", 0);
		int maxFBSplashDisplayCount = getResources().getInteger(R.integer.maxFBSplashDisplayCount);
		if (!hasShown && okToShow && splashCount < maxFBSplashDisplayCount)
		{
			splashCount++;
			AppData.setInteger("FastBalance_Account_Splash_Count", splashCount);

			FastBalance_Splash_Fragment splashScreen = new FastBalance_Splash_Fragment(new Settings_Fragment(),
					new Account_Balance_Fragment());
			splashScreen.getStartedTab = "TAB-SETTINGS";
			fragmentActivity.replaceFragment(splashScreen);
		}
		else
		{
			// While a retrieval is outstanding, the view refresh and alert dismissal are left out
			// here.
			if (!retrievingAccounts)
			{
				setView();
				Alerts.getInstance().dismissAlert();
			}
		}
	}

	/**
	 * Callback with new account data.
	 */
	public void getAccountsDidFinish(AndHttpReq httpReq, AndHttpResp httpResp, Account[] accounts)
	{
		// A null result leaves the shared account data unchanged; a foreground callback still
		// rebuilds the adapter from the old data.
		if (accounts != null)
		{
			MBWebServices.accounts = accounts;

			Transfers_MakeTransfer_Fragment.updateTransferAccountBalances(accounts);
			
			BillPayCachedData.setSessionBillPayAccounts(accounts, null);
		}

		// View updates are posted with runOnUiThread so that views are only touched on the UI
		// thread.
		if (!backgroundUpdate)
		{
			// Captured as final so the Runnable can read it.
			final boolean newData = accounts != null;
			fragmentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (newData)
						setAccountData();
					setListAdapter(new SectionAdapter());
					setView();
					Alerts.getInstance().dismissAlert();
				}
			});
		}

		// Clearing this lets accountsUpdateWait return; it happens after the UI work is posted,
		// not after it runs.
		retrievingAccounts = false;
		backgroundUpdate = false;
	}

	/**
	 * Request fresh account data without updating the view.
	 */
	public static void doBackgroundUpdate()
	{
		// Both flags are set before the request so that onResume and accountsUpdateWait treat it
		// as in progress and the callback skips the UI.
		retrievingAccounts = true;
		backgroundUpdate = true;

		// Without a created view, a detached instance is made only to receive the callback;
		// backgroundUpdate keeps it away from views.
		if (thisFragment == null)
			thisFragment = new Account_Balance_Fragment();
		
		MBWebServices.getInstance().getAccounts((UserBean) Session.getVal("user_Bean"), thisFragment, false);
	}

	/**
	 * Polls every 2 seconds, up to 20 times (about 40 seconds), until retrievingAccounts clears,
	 * and returns at once if no retrieval is running. It sleeps the calling thread, so calling it
	 * on the UI thread would freeze the screen.
	 */
	public static void accountsUpdateWait()
	{
		if (retrievingAccounts)
		{
			final int nMax = 20; // Wait for 40 seconds for account data.
			for (int cnt = 0; cnt < nMax && retrievingAccounts; ++cnt)
			{
				try
				{
					// An interrupt is swallowed and the loop simply continues.
					Thread.sleep(2000);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	/**
	 * Set the view based on local data.
	 */
	private void setView()
	{
		// If the noAccounts view is absent, nothing is updated and no click listener is attached.
		final TextView tv = (TextView) fragmentActivity.findViewById(R.id.noAccounts);
		if (tv != null)
		{
			tv.setVisibility((items.size() == 0) ? View.VISIBLE : View.GONE);

			if (items.size() > 0)
			{
				final ListView lv = getListView();
				lv.setOnItemClickListener(this);
				lv.setItemsCanFocus(false);
			}
		}
	}

	/**
	 * Organize accounts.
	 */
	private void setAccountData()
	{
		final Account[] accounts = MBWebServices.accounts;

		// Items are rebuilt from the current account data each time.
		items.clear();
		if (items.size() == 0)
		{
			totalBalanceDepositAccts = 0;
			totalBalanceCreditAccts = 0;
			totalBalanceCreditCardAccts = 0;
			totalBalanceLoanAccts = 0;

			final ArrayList<Object> depositItems = new ArrayList<Object>();
			final ArrayList<Object> locItems = new ArrayList<Object>();
			final ArrayList<Object> loanItems = new ArrayList<Object>();
			final ArrayList<Object> ccItems = new ArrayList<Object>();

			// With no account data at all, the list stays empty and the user is sent back to the
			// home screen.
			if (accounts != null)
			{
				for (int i = 0; i < accounts.length; ++i)
				{
					final Account account = accounts[i];

					// Only accounts whose extra map has coreaccount equal to "1" are shown or
					// counted; all others are skipped.
					if (account.extra != null && account.extra.get("coreaccount") != null
							&& account.extra.get("coreaccount").equals("1"))
					{
						// Checks run in the order credit line, loan, credit card, then deposit, so
						// an account matching more than one type lands in the first matching
						// section.
						if (accounts[i].isCreditAccount())
						{
							locItems.add(accounts[i]);
							totalBalanceCreditAccts += Common.amountLongFromString(accounts[i].balance);
						}
						else if (accounts[i].isLoanAccount())
						{
							loanItems.add(accounts[i]);
							totalBalanceLoanAccts += Common.amountLongFromString(accounts[i].balance);
						}
						else if (accounts[i].isCreditCardAccount())
						{
							ccItems.add(accounts[i]);
							totalBalanceCreditCardAccts += Common.amountLongFromString(accounts[i].balance);
						}
						else
						{
							depositItems.add(accounts[i]);
							totalBalanceDepositAccts += Common.amountLongFromString(accounts[i].balance);
						}
					}
				}

				// Present the account information.
				if (depositItems.size() > 0)
				{
					// Sections are added in the order deposit, credit line, loan, credit card, and
					// empty ones are left out. With two deposit accounts and one loan, items
					// becomes [deposit title, d1, d2, loan title, l1].
					items.add(fragmentActivity.getResources().getString(R.string.deposit_accounts));
					for (int i = 0; i < depositItems.size(); ++i)
						items.add(depositItems.get(i));
				}
				if (locItems.size() > 0)
				{
					items.add(fragmentActivity.getResources().getString(R.string.credit_line_accounts));
					for (int i = 0; i < locItems.size(); ++i)
						items.add(locItems.get(i));
				}
				if (loanItems.size() > 0)
				{
					items.add(fragmentActivity.getResources().getString(R.string.loan_accounts));
					for (int i = 0; i < loanItems.size(); ++i)
						items.add(loanItems.get(i));
				}
				if (ccItems.size() > 0)
				{
					items.add(fragmentActivity.getResources().getString(R.string.credit_card_accounts));
					for (int i = 0; i < ccItems.size(); ++i)
						items.add(ccItems.get(i));
				}
			}
			else
			{
				// No account data available.
				BaseCommon.getInstance().exitToHome(getActivity());
			}
		}
	}

	/**
	 * Action event for when the accounts are clicked on, updates transactions and switches to that fragment.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View item, int position, long id)
	{
		// actionClicked blocks repeat taps until getTransactionsDidFinish runs, so only one
		// transaction request is sent at a time.
		if (!Util.isNetworkDisconnected(true) && !actionClicked)
		{
			Object o = items.get(position);

			// Taps on section headers do nothing.
			if (o instanceof Account)
			{
				final Account account = (Account) o;
				Alerts.getInstance().showPleaseWait(
						fragmentActivity.getResources().getString(R.string.retrieving_transactions), fragmentActivity);
				actionClicked = true;

				final UserBean user = (UserBean) Session.getVal("user_Bean");
				// The selected account is stored in the shared static before the request.
				MBWebServices.account = account;
				MBWebServices.getInstance().getTransactions(user, account, "", "", thisFragment);
			}
		}
	}

	/**
	 * Callback with the transactions of the selected account.
	 */
	public void getTransactionsDidFinish(AndHttpReq httpReq, AndHttpResp httpResp, Transaction[] transactions)
	{
		// The guard is reopened whatever the result; with null transactions the user stays on this
		// screen.
		actionClicked = false;

		if (transactions != null)
		{
			// Prepares the transaction data that Account_History_Fragment reads, before switching
			// to it.
			Account_History_Fragment.splitTransactions(transactions);
			fragmentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					fragmentActivity.replaceFragment(new Account_History_Fragment());
				}
			});
		}
	}

	/**
	 * Returns the total balance for the given section title, or 0 if the title is unknown.
	 */
	public long getAccountsBalance(String AcctType)
	{
		// Compares case-insensitively against the same resource strings that setAccountData uses
		// as section titles, so each header finds its own total.
		return AcctType.equalsIgnoreCase(fragmentActivity.getResources().getString(R.string.deposit_accounts)) ? totalBalanceDepositAccts
				: AcctType.equalsIgnoreCase(fragmentActivity.getResources().getString(R.string.credit_line_accounts)) ? totalBalanceCreditAccts
						: AcctType.equalsIgnoreCase(fragmentActivity.getResources().getString(R.string.credit_card_accounts)) ? totalBalanceCreditCardAccts
								: AcctType
										.equalsIgnoreCase(fragmentActivity.getResources().getString(R.string.loan_accounts)) ? totalBalanceLoanAccts
										: 0;
	}

	/**
	 * SectionAdapter Class -- Input as an array of objects a mixture of Strings for section headings and Account
	 * Objects.
	 */
	private class SectionAdapter extends BaseAdapter
	{
		/**
		 * Caches one inflated view per position, sized from getCount on first use; each refresh
		 * creates a new adapter, so the cache starts empty again.
		 */
		private View[] views = null;

		public int getCount()
		{
			return items.size();
		}

		/**
		 * Returns the position, not the element from items.
		 */
		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			Object o = items.get(position);

			if (o instanceof String)
			{
				// Header rows show the section title and that section's formatted total.
				view = getLayoutView(position, R.layout.account_balance_section, parent);
				TextView tv = (TextView) view.findViewById(R.id.title);
				if (tv != null)
					tv.setText((String) o);

				tv = (TextView) view.findViewById(R.id.acctsTotal);
				if (tv != null)
					tv.setText(MBWebServices.formatAmountForDisplay(getAccountsBalance((String) o)));
			}
			else
			{
				view = getLayoutView(position, R.layout.account_balance_item, parent);
				// Every non-String element is an Account.
				Account item = (Account) items.get(position);
				TextView tv = (TextView) view.findViewById(R.id.acctName);
				if (tv != null)
					tv.setText(item.nickName);

				tv = (TextView) view.findViewById(R.id.acctBalance);
				if (tv != null)
					tv.setText(MBWebServices.formatAmountForDisplay(item.balance));
			}

			return view;
		}

		/**
		 * Inflates a layout at most once per position and reuses it, ignoring convertView; returns
		 * null for a position past the array sized on first use.
		 */
		private View getLayoutView(int position, int layout, ViewGroup parent)
		{
			View v = null;

			if (views == null)
				views = new View[getCount()];
			if (position < views.length)
			{
				if (views[position] == null)
					views[position] = inflater.inflate(layout, parent, false);
				v = views[position];
			}

			return v;
		}
	}

	@Override
	public void onReactivate()
	{
		// Nothing to do here.
	}
}
