/*
 * Builds a sectioned list of recent bill payments from the shared cache and shows it, or a
 * no-payments message, in the billpay_payments layout. onCreateView asks BillPayCachedData for the
 * recent payments and names handleRecentPaymentsResults as the callback. onResume calls the same
 * method through onReactivate, so the list is built by whichever call finds the cache ready. The
 * items list mixes two String section headers with BillPay entries. SectionAdapter draws each
 * entry by its type, and onItemClick hands a tapped payment to BillPay_Details_Fragment.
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
import com.sybase.base.beans.BillPay;
import com.sybase.base.beans.BillPayCachedData;
import com.sybase.base.beans.CachedData;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;
import com.sybase.base.webservices.MBWebServices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class BillPay_CancelledPayments_Fragment extends BaseListFragment implements AdapterView.OnItemClickListener{

	/**
	 * Set to the last instance whose view was created and shared by all instances; nothing here
	 * clears it, and getInstance returns it.
	 */
	protected static Fragment thisFragment = null;
	
	LayoutInflater 			inflater;
	
	/**
	 * Holds String headers and BillPay payments in display order; it is built only while empty, so
	 * it is filled once per instance and then reused.
	 */
	protected ArrayList <Object> items = new ArrayList<Object>();
	protected ListView         	listView = null;
	
	protected SectionAdapter sectionAdapter = null;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		titleId = R.string.cancelledPaymentsTitle;
	}
	
	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        super.onCreateView( inflater, container, savedInstanceState );
        thisFragment = this;
        this.inflater = inflater;
        
        try {
			// The callback is looked up by name through reflection, so handleRecentPaymentsResults
			// must stay public with no parameters. A rename makes getMethod throw, which is only
			// logged, and the list is then built only when onResume calls the method directly.
			BillPayCachedData.getRecentPayments(thisFragment,
					this.getClass().getMethod("handleRecentPaymentsResults"));
		} catch (Exception e) {
			LogCat.Log(LogCat.e, thisFragment, ".onCreateView", e);
		}
        
        return  inflater.inflate(R.layout.billpay_payments, container, false);
    }
	
	/**
	 * Override onResume to setup the subtab
	 */
	@Override
	public void onResume() 
	{
		// set the subtab layout before the superclass runs
		setSubTabNavBtn(com.sybase.base.activities.InternalTab_Screen.PAYBILLS_PAYMENTHIST_SUBPAGE_CANCELLED);	
		super.onResume();
		// Draws from the cache if it was filled before this fragment resumed, since the callback
		// may arrive before the layout exists.
		onReactivate();
	}
    
    public static BillPay_CancelledPayments_Fragment getInstance() 
    {
        return thisFragment != null ? (BillPay_CancelledPayments_Fragment) thisFragment : null;
    }
    
	@Override
	public void onReactivate() 
	{
		// Skips drawing until the inflated layout is attached to the activity.
		if(fragmentActivity.findViewById(R.id.billPayPaymentsLayout) != null)
		{	
			handleRecentPaymentsResults();
		}
	}
	
	/**
	 * Called to put the data returned from the service calls into the fragment
	 */
	public void handleRecentPaymentsResults()
    {
		if(CachedData.isCachedDataReady("recent_payments"))
		{
		  // Stops repeated callbacks or resumes from adding a second copy of every header and
		  // payment.
		  if( items.size() == 0 )
		  {
		    // get the data
		    BillPay[] payments= (BillPay [])
		              CachedData.getCachedData("recent_payments");
  			
	          // Cutoff for the 7-day section: the time of day is cleared in the US/Eastern zone
	          // and the date is moved back 7 days. The 30-day cutoff below is built the same way.
	          Calendar cal = new GregorianCalendar();
	          cal.setTimeZone (TimeZone.getTimeZone("US/Eastern"));
	          cal.set (Calendar.HOUR_OF_DAY, 0);
	          cal.set (Calendar.MINUTE, 0);
	          cal.set (Calendar.SECOND, 0);
	          cal.set (Calendar.MILLISECOND, 0);
	          cal.add (Calendar.DAY_OF_YEAR, -7);
	          long last7day = cal.getTimeInMillis();
	          
	          cal = new GregorianCalendar();
              cal.setTimeZone (TimeZone.getTimeZone("US/Eastern"));
              cal.set (Calendar.HOUR_OF_DAY, 0);
              cal.set (Calendar.MINUTE, 0);
              cal.set (Calendar.SECOND, 0);
              cal.set (Calendar.MILLISECOND, 0);
              cal.add (Calendar.DAY_OF_YEAR, -30);
              long last30day = cal.getTimeInMillis();
	          
	          boolean b7dayset = false;	// has the 7 day header been added
	          boolean b30dayset = false;	// has the 30 day header been added
	          
	          Resources res = fragmentActivity.getResources();
	          
	          if( payments != null )
	          {
	            for( int i = 0; i < payments.length; i++ )
	            {
	              BillPay payment = payments[i];
	              long thisDate = 0;
	              if (payment.postDateAsCal != null &&
	                  payment.postDateAsCal.length() > 0)
	              {
	                thisDate = Common.dateFromAxisString(payment.postDateAsCal);
	              }
	              // A post date that is missing, empty or not positive after parsing becomes 0,
	              // which is never after the 30-day cutoff, so that payment is left out.
	              if( thisDate > 0 )
	                thisDate = Util.longToCalendar(thisDate).getTimeInMillis();
	              else
	                thisDate = 0;
	              // if payment is within 30 days
	              if( thisDate > last30day )
	              {
	                // if the 7 day payments haven't been
	                // started, add the header string
	                if( !b7dayset )
	                {
	                  // The 7-day header goes in before the first payment that passes the filter,
	                  // even if that payment is older than 7 days. In that case the 30-day header
	                  // follows straight after it.
	                  items.add(
	                    res.getString(R.string.last7day_header) );
	                  b7dayset = true;
	                }
	                // have we processed 30 days and are we
	                // in that section?
	                if( !b30dayset && thisDate <= last7day )
	                {
	                  // Example: a payment posted 3 days ago goes under the 7-day header. A later
	                  // one posted 10 days ago is at or before last7day, so the 30-day header is
	                  // added first, giving [7-day header, 3-day payment, 30-day header, 10-day
	                  // payment]. The split follows array order, so a recent payment that comes
	                  // after an older one still lands under the 30-day header.
	                  items.add(
	                    res.getString(R.string.last30day_header) );
	                  b30dayset = true;
	                }
	                
	                items.add (payment);
	              }
	            }
	          }
	          // Both headers are added even when no payment qualifies, so the items always hold
	          // both section titles.
	          if( !b7dayset )
	            items.add(
	            	res.getString(R.string.last7day_header) );
	          if( !b30dayset )
	            items.add(
	            	res.getString(R.string.last30day_header) );
		    }
			
			if (fragmentActivity.findViewById(R.id.billPayPaymentsLayout) != null)
			{
				// Posted with runOnUiThread so the view work runs on the UI thread, whichever
				// thread called this method.
				fragmentActivity.runOnUiThread(new Runnable(){ public void run() 
				{
					setListView();
				} });
			}
		}
    }

	/**
	 * Populate the views with data
	 */
	private void setListView()
	{
		listView = getListView();
		listView.setOnItemClickListener(this);
		listView.setItemsCanFocus(false);
		
		// Two entries are always the headers, so a size above two means at least one payment
		// passed the 30-day filter.
		boolean hasPayments = items != null && items.size() > 2;
		
		View listV = fragmentActivity.findViewById(android.R.id.list);
		if( listV != null )
		  listV.setVisibility(hasPayments ?
		          View.VISIBLE : View.GONE );
		
		View nopaymentsblock = fragmentActivity.findViewById(R.id.nopaymentsblock);
		if( nopaymentsblock != null )
		  nopaymentsblock.setVisibility(hasPayments ?
		          View.GONE : View.VISIBLE );
		if( !hasPayments )
		{
		  TextView nopaymentsmessage = (TextView)
		    fragmentActivity.findViewById(R.id.nopaymentsmessage);
		  if( nopaymentsmessage != null )
		    nopaymentsmessage.setText(R.string.billpay_norecentpaymentsmsg);
		}
		
		// The adapter is created only once; later calls keep it over the same items list, which
		// does not change after it is built.
		if( hasPayments && getListAdapter() == null )
		{
		  sectionAdapter = new SectionAdapter();
		  setListAdapter(sectionAdapter);
		}
	}
	
	/**
	 * Chooses a row layout by item type. String items become section title rows, and BillPay items
	 * become payment rows showing the date, payee name and formatted amount.
	 */
	private class SectionAdapter extends BaseAdapter {

        /**
         * One inflated row per position, kept after the first draw of that position and returned
         * on every later draw, so convertView is not used.
         */
        private View[] views = null;

        /**
         * Returns the position, not the item; onItemClick reads items directly instead.
         */
        public Object getItem( int position ) { return position; }

        public long getItemId( int position ) { return position; }

        public int getCount() { return items != null ? items.size() : 0; }
        
		public View getView( int position, View convertView, ViewGroup parent) {
			Object o = items.get(position);
			if (o instanceof String)
			{
			    View view = getLayoutView(position, R.layout.billpay_paymentsection, parent);
				TextView titleTv = (TextView) view.findViewById(R.id.title);
				if (titleTv != null) titleTv.setText((String)o);
				return view;
			} else {

			    // get a view from the list of view objects
				// if necessary create one based on the global inflater
				// and add data to the fields of the row
				View view = getLayoutView( position, R.layout.billpay_payment_item, parent );
				BillPay payment = (BillPay) o;

				TextView tv = (TextView) view.findViewById(R.id.date);
				if (tv != null) tv.setText(Util.getMonthDayDateString(payment.date));
		
				tv = (TextView) view.findViewById(R.id.paymentPayeeName);
				if (tv != null) tv.setText(payment.payee.name);
		
				tv = (TextView) view.findViewById(R.id.amount);
				if (tv != null) tv.setText(MBWebServices.formatAmountForDisplay(payment.amount));
		
				return view;
			}
		}
        
        /**
         * The cache array is sized from getCount on first use, and positions at or past that
         * length get null. The cache therefore depends on items staying the same size once drawing
         * starts.
         */
        private View getLayoutView( int position, int layoutId, ViewGroup parent )
        {
            View v = null;
            if( views == null )
            {
                // build the views array on demand
                views = new View[ getCount() ];
            }
            if( position < views.length )
            {
                // if this view doesn't exist, go get it from the inflater
                if( views[ position ] == null )
                    views[ position ] = inflater.inflate( layoutId, parent, false );
                v = views[ position ];
            }
            return v;
        }
	}
	
	/**
	 * Process clicks on list items
	 */
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		Object o = items.get( position );
		// Header rows are Strings and are ignored. A payment is handed over through the details
		// fragment's static fields with status code 2, and that fragment then replaces this one.
		if( o instanceof BillPay )
		{
		  BillPay_Details_Fragment.billpay = (BillPay) o;
		  BillPay_Details_Fragment.paymentStatus = 2;
		  fragmentActivity.replaceFragment( new BillPay_Details_Fragment() );
		}
	}
	
}
