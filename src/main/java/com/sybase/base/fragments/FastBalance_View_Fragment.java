/*
 * Shows FastBalance account balances as a list that fades in. onCreateView runs an AlphaAnimation
 * that gets shorter as more time passes since "FastBalance_Timer". onResume reloads the bean from
 * Session and rebuilds items, placing checking accounts first, then savings, then money-market.
 * SectionAdapter inflates one row per position and caches it in an array, and setViewData clears
 * that cache whenever items is rebuilt. Any click ends the activity.
 */
package com.sybase.base.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.FastBalance;
import com.sybase.base.beans.FastBalance_AccountInfo;
import com.sybase.base.beans.Session;
import com.sybase.base.common.BaseFragmentActivity;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.MBWebServices;

import java.util.ArrayList;
import java.util.Date;

/**
 * Device-capable view for fast balance
 **/
public class FastBalance_View_Fragment extends BaseListFragment {

	/**
	 * Returns the instance most recently stored by onCreate, which is null before any onCreate.
	 */
	public static Fragment getInstance()
	{
		LogCat.Log(LogCat.d, thisFragment, ".getInstance");
		return thisFragment;
	}

	// Be sure to provide the resources
	protected static Fragment thisFragment = null;
	protected static Resources resources = null;
	protected FastBalance fastBalance;
	protected LayoutInflater inflater;
	private View view = null;
	/**
	 * Holds only FastBalance_AccountInfo entries, because getView casts every entry to that type.
	 */
	protected ArrayList<Object> items = new ArrayList<Object>();
	/**
	 * Created together with the fragment, and it reads the fragment's items and inflater.
	 */
	protected SectionAdapter thisAdapter = new SectionAdapter();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared here so the bean is read fresh in onResume.
		fastBalance = null;
		thisFragment = this;
		fragmentActivity = (BaseFragmentActivity) getActivity();
		resources = fragmentActivity.getResources();
		titleId = R.string.fastBalance_view_title;
	}

	/**
	 * Display the list of accounts
	 * Pull data from the FastBalance object currently in Session.
	 **/
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout for this fragment
		this.inflater = inflater;
		view = inflater.inflate(R.layout.fastbalance_view, container, false);
		setListAdapter(thisAdapter);
		AlphaAnimation fadeIn = new AlphaAnimation(0.10F, 1.0F);
		// Set by FastBalance_View_Init_Fragment.onResume before the balances are requested. The
		// cast unboxes it, so the value must be present in Session.
		long timeOfService = (Long) Session.getVal("FastBalance_Timer");
		long totalServiceDuration = new Date().getTime() - timeOfService;
		// The animation length is derived from the elapsed milliseconds; see calculateDuration.
		long animationDuration = calculateDuration(totalServiceDuration);
		fadeIn.setDuration(animationDuration);
		// Keeps the view fully opaque after the fade ends.
		fadeIn.setFillAfter(true);
		view.startAnimation(fadeIn);
		return view;
    }
 
	public void onResume() {
		setSubTabNavBtn(0);
		super.onResume();
		TextView header = (TextView) fragmentActivity.findViewById(R.id.headerImage);
		if (header != null)
			header.setVisibility(View.VISIBLE);
		// Read on every resume. setListViewItems dereferences this bean, so Session must hold one.
		fastBalance = (FastBalance) Session.getVal("FastBalance_Bean");
		setViewData();
	}
	
	public void clickHandler(View clickedView) {
		fragmentActivity.finish();

	}

	/**
	 * Prepare the items used for the listview.
	 */
	private void setListViewItems()
	{
		ArrayList<FastBalance_AccountInfo> savings = new ArrayList<FastBalance_AccountInfo>();
		ArrayList<FastBalance_AccountInfo> moneyMarket = new ArrayList<FastBalance_AccountInfo>();
		// refresh list for Resume after Settings
		items.clear();
		// Example: accounts SAV a, CHK b, MMA c, CHK d give items b, d, a, c. Any other type is
		// logged and left out.
		for (FastBalance_AccountInfo account : fastBalance.accounts)
		{
			if ("CHK".equals(account.accountType))
				items.add(account);
			else if ("SAV".equals(account.accountType))
				savings.add(account);
			else if ("MMA".equals(account.accountType))
				moneyMarket.add(account);
			else
			{
				LogCat.Log(LogCat.d, thisFragment,
						".setListViewItems: invalid type: "
								+ account.accountType);
			}
		}
		items.addAll(savings);
		items.addAll(moneyMarket);
	}

	/** Set the data in the list view. */
	private void setViewData()
	{
		setListViewItems();
        // The cached rows must be cleared before the notify, so that the row array is resized to
        // the new count and each row is inflated again for its new item.
        thisAdapter.clearViews();
        thisAdapter.notifyDataSetChanged();
	}
 
	/** The adapter to display the list of items. */
	private class SectionAdapter extends BaseAdapter {
 		/**
 		 * One inflated row per position, created lazily with the item count at first use;
 		 * convertView is not used.
 		 */
 		private View[] views = null;
		
		public void clearViews() {
			views = null;
		}

		public int getCount() {
			return items.size();
		}
		
		public Object getItem(int position) {
			// Returns the position itself, not the account.
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutView(position, R.layout.fastbalance_view_item, parent);
			if (view != null) {
				view.setFocusable(false);
				// The balance goes through MBWebServices.formatAmountForDisplay, and the label is
				// the nickname, a space, then the account number.
				FastBalance_AccountInfo item = (FastBalance_AccountInfo)FastBalance_View_Fragment.this.items.get(position);
				Util.setText(view, R.id.accountBalance, MBWebServices.formatAmountForDisplay(item.accountBalance));
				Util.setText(view, R.id.accountLabel, item.accountNickName + " " + item.accountNumber);
			}
			return view;
		}
		
		private View getLayoutView(int position, int id, ViewGroup vg) {
			View v = null;
			if (views == null) 
				views = new View[this.getCount()];
			// A position past the cached array's length gets no row, so null is returned.
			if (position < views.length) {
				if (views[position]==null)
					views[position] = inflater.inflate(id, vg, false);
				v = views[position];
			}
			return v;
		}
	}
	/**
	 * Starts from 1500 ms and subtracts every millisecond of service time over 2000 ms, with 0 as
	 * the floor. For example, 1000 ms gives 1500, 2600 ms gives 900, and 4000 ms gives 0.
	 */
	private long calculateDuration(long serviceDuration) {
    	final long BASE_DURATION = 1500L;
    	final long MAX_SERVICE_DURATION = 2000L;
    	long actualDuration = BASE_DURATION;
    	long timeOverThreshold = serviceDuration - MAX_SERVICE_DURATION;
    	if (timeOverThreshold > 0) {
    		actualDuration -= timeOverThreshold;
    		if (actualDuration < 0)
    			actualDuration = 0;
    	}
    	return actualDuration;
    }

}
