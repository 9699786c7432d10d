/*
 * Shows the user's recent transfers grouped into status sections, loading the data through
 * MBWebServices and caching it in Session. onCreateView starts a transfers request when the
 * session has none, and for CashEdge-enrolled users an external accounts request as well. Each
 * callback stores its result in Session and then runs handleRecentTransfersResults on the UI
 * thread. That method returns early until all the data it needs is present, builds the shared
 * items list once, and has setListView bind a SectionAdapter that caches one row view per
 * position. Tapping a transfer row opens a details fragment for it.
 */
package com.sybase.base.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.Account;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.Transfer;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.Common;
import com.sybase.base.webservices.MBWebServices;

import java.util.ArrayList;
import java.util.HashMap;

public class Transfers_RecentList_Fragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Set in onCreateView to the most recently created instance; the static results callback
	 * reaches the fragment only through this field.
	 */
	protected static Fragment thisFragment = null;
	LayoutInflater inflater;
	/**
	 * Flat display list mixing section header Strings and Transfer objects in order; getView and
	 * onItemClick tell them apart by type, and it is only rebuilt while empty.
	 */
	protected ArrayList<Object> items = new ArrayList<Object>();
	private UserBean thisUser = null; 
	protected ListView listView = null;
	protected SectionAdapter sectionAdapter = null;


    /**
     * Returns the instance stored by onCreateView, or null if no view has been created yet.
     */
    public static Transfers_RecentList_Fragment getInstance() {

        if(thisFragment != null)
            return (Transfers_RecentList_Fragment) thisFragment;
        else
            return null;
    }

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		titleId = R.string.recentTransfersTitle;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		thisFragment = this;

		this.inflater = inflater; 
		thisUser = (UserBean)Session.getVal("user_Bean"); 
		// A fetch starts only when no transfers are cached; items is cleared so the next results
		// handling regroups the new data instead of keeping stale rows.
		if (Session.getVal("recent_transfers") == null) {
			fragmentActivity.runOnUiThread(new Runnable() {
                public void run() {
                // show Please Wait alert
                	Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().getString(R.string.getting_transfer_data), fragmentActivity);
                }
            });
			items.clear();
			MBWebServices.getInstance().getRecentTransfers((UserBean)Session.getVal("user_Bean"), this);
		}
		
		// need CashEdge Accounts populated if this user has that
		if (thisUser.CashEdgeEnrolled) {
			if (Session.getVal("transfer_accounts") == null)
				getTransferAccounts();
		} else {
			Session.setVal("transfer_accounts", MBWebServices.accounts);
		}

		View v = inflater.inflate(R.layout.transfers_recentlist, container, false);
		return v;
	}

	/**
	 * Stores the array before posting, so the early-return check in handleRecentTransfersResults
	 * finds it when it runs on the UI thread.
	 */
	public static void handleGetRecentTransfersResults(AndHttpReq req, AndHttpResp resp, Transfer [] transfers) {
		
		Session.setVal("recent_transfers", transfers);
		final Transfers_RecentList_Fragment fragment = getInstance();
		fragment.fragmentActivity.runOnUiThread(new Runnable() {
			public void run() {
				fragment.handleRecentTransfersResults();
			}
		});
	}
	
	public void onResume() {
		super.onResume();

		onReactivate();
	}

	/**
	 * Rebuilds only when this fragment's layout is in the activity; if the data has not arrived
	 * yet, the early returns make this do nothing.
	 */
	public void onReactivate() {
		
		if (fragmentActivity.findViewById(R.id.recentTransfersLayout) != null)
			handleRecentTransfersResults();
	}

	private void getTransferAccounts() {

		// show Please Wait alert
		Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().getString(R.string.getting_transfer_data), fragmentActivity);
		MBWebServices.getInstance().getExternalAccounts((UserBean)Session.getVal("user_Bean"), thisFragment);
	}

	/**
	 * Stores the accounts first so the CashEdge check passes. The rebuild still returns early if
	 * transfers have not arrived, so whichever of the two callbacks finishes last builds the list.
	 */
	public void getExternalAccountsDidFinish(AndHttpReq req, AndHttpResp resp, Account [] accounts) {
		// save transfer accounts
		Session.setVal("transfer_accounts", accounts);
		fragmentActivity.runOnUiThread(new Runnable() {
			public void run() {
				handleRecentTransfersResults();
			}
		});
	}
	
	public void handleRecentTransfersResults() {
		Transfer [] transfers;
		Resources res;
		ArrayList<Object> pendingItems;
		ArrayList<Object> holdItems;
		ArrayList<Object> stoppedItems;
		ArrayList<Object> completedItems ;
		ArrayList<Object> cancelledRejectedItems ;
		
		if (Session.getVal("recent_transfers") == null)
			return;
		if (thisUser.CashEdgeEnrolled && Session.getVal("transfer_accounts") == null)
			return;

		// Grouping runs only while items is empty, so repeated calls from onResume and both
		// callbacks do not add duplicate rows.
		if (items.size() == 0) {
			transfers = (Transfer[] ) Session.getVal("recent_transfers"); 
	
			// group transfers by status, each group headed by a section title
			res = fragmentActivity.getResources();
			
			pendingItems = new ArrayList<Object>(); 
			holdItems = new ArrayList<Object>();
			stoppedItems = new ArrayList<Object>();
			completedItems = new ArrayList<Object>();
			cancelledRejectedItems = new ArrayList<Object>();
	
			boolean bPendingSet = false;
			boolean bHoldSet = false;
			boolean bStoppedSet = false;
			boolean bCompletedSet = false;
			boolean bCancelledRejectedSet = false;
			
			// Each transfer's from and to accounts are replaced by cached full details when a
			// lookup hits, then the transfer joins its status group. A header is added only before
			// a group's first transfer, and statuses outside the listed values are dropped. For
			// example, statuses pending, completed, pending give pendingItems [scheduled header,
			// t1, t3] and completedItems [completed header, t2].
			for (int i=0; i<transfers.length; i++) {
				Transfer transfer = transfers[i]; 
				
				// check if account's full details are in the shared Account Detail map
				String CFIID;
				if(transfer.fromAccount.extra != null)
					CFIID = transfer.fromAccount.extra.get("CFIID");
				else
					CFIID = null;
				Account acct = getAccountDetails(CFIID, transfer.fromAccount.accountId);
				if(acct != null) {
					transfer.fromAccount = acct;
				}
				
				if(transfer.toAccount.extra != null)
					CFIID = transfer.toAccount.extra.get("CFIID");
				else
					CFIID = null;
				acct = getAccountDetails(CFIID, transfer.toAccount.accountId);
				if(acct != null) {
					transfer.toAccount = acct;
				}
				
				// pending
				if (transfer.status.equalsIgnoreCase("pending")) {
					if (!bPendingSet) {
						pendingItems.add(res.getString(R.string.scheduledTransfers_header));
						bPendingSet = true;
					}
					pendingItems.add(transfer);
				}
				// hold
				else if (transfer.status.equalsIgnoreCase("hold")) {
					if (!bHoldSet) {
						holdItems.add(res.getString(R.string.holdTransfers_header));
						bHoldSet = true;
					}
					holdItems.add(transfer);
				}
				// stopped
				else if (transfer.status.equalsIgnoreCase("stopped")) {
					if (!bStoppedSet) {
						stoppedItems.add(res.getString(R.string.stoppedTransfers_header));
						bStoppedSet = true;
					}
					stoppedItems.add(transfer);
				}
				// completed
				else if ( transfer.status.equalsIgnoreCase("completed") || transfer.status.equalsIgnoreCase("complete") ) {
					if (!bCompletedSet) {
						completedItems.add(res.getString(R.string.completedTransfers_header));
						bCompletedSet = true;
					}
					completedItems.add(transfer);
				}
				// cancelled or rejected
				else if ( transfer.status.equalsIgnoreCase("cancelled") || transfer.status.equalsIgnoreCase("rejected") ) {
					if (!bCancelledRejectedSet) {
						cancelledRejectedItems.add(res.getString(R.string.cancelledTransfers_header));
						bCancelledRejectedSet = true;
					}
					cancelledRejectedItems.add(transfer);
				}
			}
	
			// dump all collections into items
			for( Object obj : pendingItems ) { items.add(obj); }
			// Groups follow the pending group in a fixed order: completed, cancelled or rejected,
			// hold, then stopped, whatever order the transfers arrived in.
			for( Object obj : completedItems ) { items.add(obj); }
			for( Object obj : cancelledRejectedItems ) { items.add(obj); }
			for( Object obj : holdItems ) { items.add(obj); }
			for( Object obj : stoppedItems ) { items.add(obj); }
		}

		
		// populate the listview
		if (fragmentActivity.findViewById(R.id.recentTransfersLayout) != null)
			fragmentActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Posted to the UI thread because setListView touches views; it runs only when
					// the layout check above found the fragment's view.
					setListView();
				}
			});		
	}
	
	private void setListView() {

		listView = getListView();
		listView.setOnItemClickListener(this);
		listView.setItemsCanFocus(false);

		// Show either the list or the no-transfers block, depending
		// on whether there are any items to show or not. 
		boolean hasTransfers;
		// No items, either because there are no transfers or all statuses were unrecognised, hides
		// the list and shows the no-transfers block.
		if (items != null && items.size() > 0 ) {
			hasTransfers = true; 
		}
		else {
			hasTransfers = false; 
		}
		View list = fragmentActivity.findViewById(android.R.id.list);
		if (list != null)
			list.setVisibility((hasTransfers ? View.VISIBLE : View.GONE));
	
		View notransfersblock = fragmentActivity.findViewById(R.id.notransfersblock);
		if (notransfersblock != null)
			notransfersblock.setVisibility((!hasTransfers ? View.VISIBLE : View.GONE));
		
		// Set our custom adapter only when there are transfers. 
		if (hasTransfers) {
			if (sectionAdapter != null) {
				// Drop the cached row views so the list is rebuilt from the current items.
				sectionAdapter.clearViews();
				sectionAdapter.notifyDataSetChanged();
			}
			// The adapter is created only when the list has none; later calls reuse it after the
			// cached views are cleared above.
			if (getListAdapter() == null) {
				sectionAdapter = new SectionAdapter();
				setListAdapter(sectionAdapter);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Position indexes items directly, so a tap on a header row finds a String and is ignored.
		Object o = items.get(position);
		if (!(o instanceof Transfer)) 
			return;
		// show transfer details
		Transfer t = (Transfer)o;
		Transfer_Details_Fragment td = new Transfer_Details_Fragment();
		td.setTransferObject(t);
		// Pending maps to 1, and "completed" or "complete" maps to 2. Everything else maps to 3.
		td.setTransferStatus(t.status.equalsIgnoreCase("pending") ? 1 : ((t.status.equalsIgnoreCase("completed") || t.status.equalsIgnoreCase("complete")) ? 2 : 3));
		fragmentActivity.replaceFragment(td);
	}

	// Account Details: full account details are cached in the session in HashMaps,
	// keyed by CFIID or, failing that, by account number.
	
	// this will return an account, or null if we don't have anything for this 
	public static Account getAccountDetails(String CFIID, String AcctId) {
	
		// The CFIID lookup takes priority; the account-id lookup is tried only when CFIID is null,
		// empty or not in its map.
		Account a = null;
		// check CFIID
		if (CFIID != null && CFIID.length() > 0)
			a = getAccountFromCFIID(CFIID);
		
		// next, check AcctId
		if ( a == null && AcctId != null && AcctId.length() > 0)
			a = getAccountFromAcctId(AcctId);
		
		return a;
	}

	/**
	 * Reads the session map keyed by CFIID; returns null when that map is absent, the key is null
	 * or empty, or there is no entry.
	 */
	public static Account getAccountFromCFIID(String CFIID) {
		Account a = null;
		// check CFIID
		HashMap<String, Account> CFIIDAccts = (HashMap<String, Account>)Session.getVal("transfer_CFIID_accounts_hashmap");
		if (CFIID != null && CFIID.length() > 0 && CFIIDAccts != null)
			a = CFIIDAccts.get(CFIID);
		return a;
	}

	/**
	 * Same as the CFIID lookup but uses the session map keyed by account number.
	 */
	public static Account getAccountFromAcctId(String AcctId) {
		Account a = null;
		// check account number
		HashMap<String, Account> CFIIDAccts = (HashMap<String, Account>)Session.getVal("transfer_CFIID_accounts_by_acctnum_hashmap");
		if (AcctId != null && AcctId.length() > 0 && CFIIDAccts != null)
			a = CFIIDAccts.get(AcctId);
		return a;
	}

	
	/**
	 * Builds header or transfer rows from items and keeps its own per-position view cache instead
	 * of reusing the rowView passed in by the ListView.
	 */
	private class SectionAdapter extends BaseAdapter {

		private View[] views = null;

		public void clearViews() {
			views = null;
		}

		/**
		 * Returns the position rather than the element; callers read items directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public int getCount() {
			int rc = 0;
	
			rc = (items != null) ? items.size() : 0;
			return rc;
		}

		public View getView(int position, View rowView, ViewGroup parent) {

			View myView;
			Object o = items.get(position);
			if (o instanceof String) {
				myView = getLayoutView(position, R.layout.transfers_recentlist_section, parent);
				TextView title = (TextView) myView.findViewById(R.id.title);
				if (title != null)
					title.setText((String)o);
			} else {
				myView = getLayoutView(position, R.layout.transfers_recentlist_item, parent);
				
				Transfer transfer = (Transfer)o;
				
				// Date
				TextView date = (TextView) myView.findViewById(R.id.date);
				if (date != null)
					date.setText(Util.getMonthDayDateString(Common.dateFromAxisString(transfer.dueDateAsCal)));
				
				// To Account (the recipient)
				String toPrepend = "";
				// The prefix marks external or TTOC recipients; when both flags are set, the
				// external prefix wins.
				if (transfer.toAccount.isExternal)
					toPrepend =  "(E) ";
				else if (transfer.toAccount.isTTOC)
					toPrepend =  "(O) ";
				TextView transferToName = (TextView)myView.findViewById(R.id.transferToName);
				if (transferToName != null)
					transferToName.setText(toPrepend + transfer.toAccount.nickName);
				
				// Amount
				TextView amount = (TextView)myView.findViewById(R.id.amount);
				if (amount != null)
					amount.setText(MBWebServices.formatAmountForDisplay(transfer.amount));
			}
			return myView;
		}

		/**
		 * The cache array is sized to getCount on first use, and each position keeps the layout
		 * inflated for it then. clearViews resets both so rows match rebuilt items.
		 */
		private View getLayoutView(int position, int layoutId, ViewGroup parent) {
			
			View v = null;
			if (views == null) {
				views = new View[getCount()];
			}
			// Positions outside the array return null; for example, an array made for 5 items
			// gives null for position 5 if items later grew to 6 without clearViews.
			if (position < views.length) {
				if (views[position] == null) {
					views[position] = inflater.inflate(layoutId, parent, false);
				}
				v = views[position];
			}
			return v;
		}
	}		
}
