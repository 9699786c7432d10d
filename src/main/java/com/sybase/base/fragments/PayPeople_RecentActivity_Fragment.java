/*
 * Shows the account's header and a sectioned list of scheduled and completed pay-people
 * activities, and opens a detail fragment when an activity row is tapped. onResume uses the
 * activity set cached in Session when there is one. Otherwise it shows a wait alert and asks the
 * web service, whose payPeople_RecentActivitiesDidFinish callback caches the result and refreshes
 * the list on the UI thread. setListViewItems flattens the data into the shared items list of
 * header strings, placeholder strings and RecentActivity objects. SectionAdapter draws each entry
 * by its type and text, caching one inflated row per position.
 */
package com.sybase.base.fragments;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.Account;
import com.sybase.base.beans.CE_SSO;
import com.sybase.base.beans.RecentActivities;
import com.sybase.base.beans.RecentActivity;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.common.WizardGroup;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.util.ArrayList;

public class PayPeople_RecentActivity_Fragment extends BaseListFragment implements AdapterView.OnItemClickListener, WizardGroup 
{
	/**
	 * Static so getInstance and the warning-icon drawing can reach the most recently created
	 * fragment; set in onCreateView.
	 */
	protected static Fragment thisFragment = null;
	protected LayoutInflater inflater;
	protected RecentActivities recentActivities;
	/**
	 * Flat list behind both the adapter and onItemClick: Strings for headers and placeholders,
	 * RecentActivity objects for rows. It is rebuilt in place by setListViewItems.
	 */
	ArrayList<Object> items = new ArrayList<Object>();

	protected SectionAdapter thisAdapter = new SectionAdapter();
	protected ViewGroup container = null;
	private View view = null;
	/**
	 * Set by clickHandler and cleared by the fetch callback or by a new view; while true, row taps
	 * are ignored.
	 */
	private boolean actionClicked = false;
	
	@Override
	public void onCreate (Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		titleId = R.string.payPeople_RecentActivityHeaderTitle;
		// With this cleared, the list built in onCreateView holds only the no-activity placeholder
		// until onResume supplies data.
		recentActivities = null;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		thisFragment = this;
		this.inflater = inflater;
        this.container = container;
        actionClicked = false;
        
        view = inflater.inflate(R.layout.paypeople_recentactivity, container, false);
		Account account = MBWebServices.account;

		if (view != null) 
		{
			// Any exception while reading the account fields is caught and logged, which can leave
			// the header partly filled.
			try 
			{
				TextView nickname = (TextView)view.findViewById(R.id.nickname);
				if (nickname != null)
					nickname.setText(account.nickName + " ");
				TextView number = (TextView)view.findViewById(R.id.number);
				if (number != null)
					number.setText(account.maskedAcctId);
				if (account.balance != null)
				{
					TextView balance = (TextView)view.findViewById(R.id.balance);
					if (balance != null)
						balance.setText(MBWebServices.formatAmountForDisplay(account.balance));
				}
			} catch (Exception e) {
				LogCat.Log(LogCat.d, thisFragment, ".onResume", e);
			}
		}
		setListViewItems();
		setListAdapter(thisAdapter);
		return view;
	}

	@Override // Fragment
	public void onResume() 
	{
		setSubTabNavBtn(InternalTab_Screen.PAYPEOPLE_SUBPAGE_RECENTACTIVITIES);
		super.onResume();
		
		ListView lv = getListView();
		lv.setOnItemClickListener(this);
		lv.setItemsCanFocus(false);
		
		// The fetch callback caches its result under this key, so coming back to the screen reuses
		// the last result and does not fetch again.
		Object recentActivitiesObject = Session.getVal("Pay_People_RecentActivities");
		if (recentActivitiesObject == null)
		{
			Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().getString(R.string.paypeople_retrieving_recentactivities), fragmentActivity);
			// The reply arrives through payPeople_RecentActivitiesDidFinish; until then the list
			// keeps whatever it already shows.
			MBWebServices.getInstance().payPeople_RecentActivities((CE_SSO)Session.getVal("paypeople_ce_sso"), (UserBean)Session.getVal("user_Bean"), thisFragment);
		}
		else
		{
			recentActivities = (RecentActivities)recentActivitiesObject;
			setListViewItems();
			// Cached rows must be dropped before notifying, because getLayoutView reuses a
			// position's view whatever layout is asked for, and its array length is fixed at the
			// old item count.
			thisAdapter.clearViews();
			thisAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onReactivate()
	{	
	}
	public static Fragment getInstance() 
	{
		LogCat.Log(LogCat.d, thisFragment, ".getInstance");
		return thisFragment;
	}
	public void clickHandler(View v) 
	{
		if (Util.isNetworkDisconnected(true))
			return;
		actionClicked = true;
	}
	public void payPeople_RecentActivitiesDidFinish(AndHttpReq req, AndHttpResp resp, RecentActivities recentActivities) 
	{
		Alerts.getInstance().dismissAlert();
		actionClicked = false;
		if (recentActivities != null) 
		{
			this.recentActivities = recentActivities;
			Session.setVal("Pay_People_RecentActivities", recentActivities);
			// When both counts are zero the list is not rebuilt, so the screen keeps its previous
			// content even though the empty result is cached.
			if (recentActivities.scheduledActivitiesCount != 0 || recentActivities.completedActivitiesCount != 0)
			{
				// The rebuild is posted to the UI thread because the list and adapter are touched
				// here and the callback's thread is not assumed.
				fragmentActivity.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						setListViewItems();
						thisAdapter.clearViews();
						thisAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}
	private void setListViewItems()
	{
		Resources res = fragmentActivity.getResources();
		// Example: two scheduled and no completed activities give five entries: scheduled header,
		// both activities, completed header, no-completed placeholder.
		items.clear();
		if (recentActivities != null)
		{
			items.add(res.getString(R.string.payPeople_recentActivities_scheduledHeader));
			if (recentActivities.scheduledActivities != null && recentActivities.scheduledActivities.length > 0)
			{
				for (RecentActivity recentActivity : recentActivities.scheduledActivities)
					items.add(recentActivity);
			}
			else
				items.add(res.getString(R.string.payPeople_noScheduledActivity));
			items.add(res.getString(R.string.payPeople_recentActivities_completedHeader));
			if (recentActivities.completedActivities != null && recentActivities.completedActivities.length > 0)
			{
				for (int i = 0; i < recentActivities.completedActivities.length; i++)
					items.add(recentActivities.completedActivities[i]);
			}
			else
				items.add(res.getString(R.string.payPeople_noCompletedActivity));
		}
		// The list can only be empty here when recentActivities is null, because otherwise both
		// headers are added.
		if (items.size() == 0)
			items.add(res.getString(R.string.payPeople_noRecentActivity));
	}
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		LogCat.Log(LogCat.d, thisFragment, ".onItemClick: " + view.getTag() + ", pos:" + position + ", id:id");
		if (Util.isNetworkDisconnected(true))
			return;
		if (actionClicked)
			return;
		// Entries come from items, not getItem, which returns the position itself; header and
		// placeholder Strings do nothing when tapped.
		Object o = items.get(position);
		if (o instanceof RecentActivity)
		{
			Session.setVal("Pay_People_RecentActivity_Selected", o);
			fragmentActivity.replaceFragment(new PayPeople_RecentActivity_Detail_Fragment());
		}
	}
    private class SectionAdapter extends BaseAdapter
    {
        /**
         * One row view per position, sized to the item count on first use and reset by clearViews.
         */
        private View[] views = null;   
        
        public void clearViews()
        {
        	views = null;
        }
 
        public int getCount() { return items.size(); }
        /**
         * Returns the position, not the entry; callers read items directly.
         */
        public Object getItem(int position) { return position; }
        public long getItemId(int position) { return position; }
 
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	Object o = items.get(position);
        	View view = convertView;
        	TextView tv;
        	Resources res = fragmentActivity.getResources();
 
        	if (o instanceof String)
        	{
	        	// Strings are matched against resource text to pick a layout. A string matching
	        	// none keeps convertView, which may be null, and then gets no title.
	        	if (o.equals(res.getString(R.string.payPeople_recentActivities_scheduledHeader)) ||
	        		o.equals(res.getString(R.string.payPeople_recentActivities_completedHeader)))
	        		view = getLayoutView(position, R.layout.paypeople_recentactivity_section, parent);
	        	else if (o.equals(res.getString(R.string.payPeople_noRecentActivity)))
	        		view = getLayoutView(position, R.layout.paypeople_recentactivity_empty, parent);
	        	else if (o.equals(res.getString(R.string.payPeople_noScheduledActivity)) ||
	        			 o.equals(res.getString(R.string.payPeople_noCompletedActivity)))
	        		view = getLayoutView(position, R.layout.paypeople_recentactivity_emptysection, parent);
	        	if (view  != null)
	        	{
	        		tv = (TextView)view.findViewById(R.id.title);
	        		if (tv != null)
	        			tv.setText((String)o);
	        	}
        	}
        	else
        	{
        		view = getLayoutView(position, R.layout.paypeople_recentactivity_item, parent);
        		RecentActivity item = (RecentActivity)items.get(position);
        		
        		tv = (TextView)view.findViewById(R.id.activityDate);
        		if (tv != null)
        			tv.setText(item.getCreateDate("MM/dd/yyyy"));
        		tv = (TextView)view.findViewById(R.id.tofrom); 
        		if (tv != null)
        		{
        			String to;
        			if (item.isOutgoing())
        				to = item.to1;
        			else
        				to = item.from1;
        			tv.setText(to);
            		// Rows with status "On Hold" get bold red text in both the name and the
            		// description.
            		if ("On Hold".equals(item.status))
        			{
            			tv.setTypeface(null, Typeface.BOLD);
            			tv.setTextColor(Color.RED);
        			}
            		if (item.hasTodo() || "On Hold".equals(item.status))
        			{
            			// Two leading spaces: the span below replaces the first with the warning
            			// icon and the second separates it from the name, so "  Name" shows as
            			// icon, space, Name.
            			tv.setText("  " + to);
            			ImageSpan is = new ImageSpan(PayPeople_RecentActivity_Fragment.thisFragment.getActivity().getBaseContext(), R.drawable.ic_warning);
            			Spannable sp = new SpannableString(tv.getText());
            		    sp.setSpan(is, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            		    tv.setText(sp);
        			}
        		}
        		tv = (TextView)view.findViewById(R.id.description);
        		if (tv != null)
        		{
        			tv.setText(item.activityType+ '/' + item.status);
            		if ("On Hold".equals(item.status))
        			{
            			tv.setTypeface(null, Typeface.BOLD);
            			tv.setTextColor(Color.RED);
        			}
        		}
	        	// This position was already cached by the earlier call, so the same view comes
	        	// back and the fields set above stay.
	        	view = getLayoutView(position, R.layout.paypeople_recentactivity_item, parent);
	        	tv = (TextView)view.findViewById(R.id.title);
	        	if (tv != null)
	        		tv.setText(item.createDateStr);
	        	String s = item.getFormattedAmount(fragmentActivity.getString(R.string.ppOpenRequestAmount));
	        	// && binds tighter than ||. The paid amount is shown for a payment request with a
	        	// non-empty, non-negative amountPaid, or for a request for money whose status is
	        	// not "Unpaid"; otherwise the open-request format is used.
	        	if ("".equals(item.amountPaid) == false && MBWebServices.parseAmount(item.amountPaid) >= 0 && item.isPaymentRequest() ||
	        			"Unpaid".equals(item.status) == false && item.isRequestForMoney())
	        		s = item.getFormattedAmountPaid();
	        	tv = (TextView)view.findViewById(R.id.amount);
	        	if (tv != null)
	        		tv.setText(s);
        	}
            if (view != null)
            	view.setFocusable(false);
            return view;
        }
        
        // Rows are inflated once per position and cached until clearViews() is called
        private View getLayoutView(int position, int layoutId, ViewGroup parent)
        {
        	View v = null;
    		if (views == null)
    			views = new View[getCount()];
        	// A position past the length fixed at first use gets null. For example, the array
        	// holds 5 rows, but the list grew to 7 without clearViews.
        	if (position < views.length)
        	{
	    		if (views[position] == null)
		    		views[position] = inflater.inflate(layoutId, parent, false);
        		v = views[position];
        	}
        	return v;
        }
    }
}
