/*
 * Shows the cached list of pending bill payments and opens a detail screen when a row is tapped.
 * onCreateView asks BillPayCachedData for pending payments, passing handlePendingPaymentsResults
 * (found by reflection) as the callback, and onResume calls the same handler through onReactivate.
 * The handler builds the list only once the "pending_payments" cache is ready and the layout is
 * present, running setListView on the UI thread. The adapter and the click handler re-read the
 * cached array on every call instead of keeping a copy, so rows follow whatever the cache
 * currently holds.
 */
package com.sybase.base.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.BillPay;
import com.sybase.base.beans.BillPayCachedData;
import com.sybase.base.beans.CachedData;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.MBWebServices;

public class BillPay_PendingPayments_Fragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    /**
     * Set in onCreateView, so getInstance returns the fragment whose view was created most
     * recently, or null before any view exists.
     */
    protected static Fragment thisFragment = null;
   
    LayoutInflater inflater;
    protected ListView listView = null;
    protected SectionAdapter sectionAdapter = null;

    public static BillPay_PendingPayments_Fragment getInstance() {
        return (BillPay_PendingPayments_Fragment) thisFragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		titleId = R.string.pendingPaymentsTitle;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        thisFragment = this;
        this.inflater = inflater;
       
        try {
        	// getMethod finds the public no-argument handler by its name, so renaming it throws
        	// NoSuchMethodException here; that is only logged, and the list would then be built
        	// only by the onResume path.
        	BillPayCachedData.getPendingPayments(thisFragment, thisFragment.getClass().getMethod("handlePendingPaymentsResults"));
        } catch (Exception e) {
            LogCat.Log(LogCat.e, thisFragment, ".onCreateView", e);
        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.billpay_payments, container, false);
    }

    @Override
	public void onResume() {
        setSubTabNavBtn(InternalTab_Screen.PAYBILLS_PAYMENTHIST_SUBPAGE_PENDING);
		super.onResume();
		onReactivate();
	}
	
    @Override
	public void onReactivate() {
    	if (fragmentActivity.findViewById(R.id.billPayPaymentsLayout) != null) {
    		handlePendingPaymentsResults();
    	}
	}
    public void handlePendingPaymentsResults()
    {
    	// Both conditions are required: the callback can arrive before the layout is inflated or
    	// after it is gone, and setListView needs the list views to exist.
    	if (CachedData.isCachedDataReady("pending_payments") && fragmentActivity.findViewById(R.id.billPayPaymentsLayout) != null) {
			fragmentActivity.runOnUiThread(new Runnable() {
				public void run() {
	                setListView();
				}
			});
    	}
    }
    private void setListView() {
        try {
	        listView = getListView();
	        listView.setOnItemClickListener(this);
	        listView.setItemsCanFocus(false);
	        BillPay[] bills = (BillPay[])CachedData.getCachedData("pending_payments");
	        // A null or empty array counts as no bills: the list is hidden, the no-payments block
	        // is shown and its message is set.
	        boolean hasBills = ((bills != null) && (bills.length > 0)) ? true : false;
	        View listV = fragmentActivity.findViewById(android.R.id.list);
	        if (listV != null)
	        	listV.setVisibility(hasBills ? View.VISIBLE : View.GONE);
	        View nopaymentsblock = fragmentActivity.findViewById(R.id.nopaymentsblock);
	        if (nopaymentsblock != null)
	        	nopaymentsblock.setVisibility(hasBills ? View.GONE : View.VISIBLE);
	        if (!hasBills) {
		        TextView nopaymentsmessage = (TextView)fragmentActivity.findViewById(R.id.nopaymentsmessage);
		        if (nopaymentsmessage != null)
		        	nopaymentsmessage.setText(R.string.billpay_nopendingpaymentsmsg);
	        }
	        // The adapter is created once; later calls keep it, and getCount reads the cache again
	        // for the new size.
	        if (hasBills && (getListAdapter() == null)) {
		        sectionAdapter = new SectionAdapter();
		        setListAdapter(sectionAdapter);
	        }
        }
        catch (Exception e) {
            LogCat.Log(LogCat.e, thisFragment, ".setListView", e);
            // Any failure while building the list is logged and reported to the user in a long
            // toast instead of being thrown.
            Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString(R.string.billpay_Error_PendingPaymentsListNotFound), Toast.LENGTH_LONG).show();
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opening details is skipped entirely when Util reports the network as disconnected.
		if (!Util.isNetworkDisconnected(true)) {
			// Display a page with all pending payment details
	    	BillPay[] pp = (BillPay[])CachedData.getCachedData("pending_payments");
	    	BillPay bp = null;
	
	    	// The row position indexes the cached array directly, which relies on the adapter
	    	// listing that same array in the same order.
	    	Object item = pp[position];
			if (item instanceof BillPay) {
				bp = (BillPay)item;
				// The detail fragment gets its payment and status through static fields, so they
				// must be set before the fragment replaces this one.
				BillPay_Details_Fragment.billpay = bp;
	        	// A status equal to "InProcess", ignoring case, gives 3; every other status gives
	        	// 1.
	        	BillPay_Details_Fragment.paymentStatus = (bp.status.equalsIgnoreCase("InProcess")) ? 3 : 1;
				fragmentActivity.replaceFragment(new BillPay_Details_Fragment());
			}
		}
    }
    
    @SuppressWarnings("unused")
	private class SectionAdapter extends BaseAdapter {

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public int getCount() {
        	BillPay[] pp = (BillPay[])CachedData.getCachedData("pending_payments");
            return (pp != null) ? pp.length : 0;
        }

		public View getView(int position, View convertView, ViewGroup parent) {
	    	BillPay[] pp = (BillPay[])CachedData.getCachedData("pending_payments");
	    	BillPay billPay = pp[position];
	    	
	    	View view = convertView;
			if (view == null)
				view = inflater.inflate(R.layout.billpay_payment_item, parent, false);
			// Each row's position is stored in its view ID, so the ID is overwritten whenever a
			// recycled convertView is reused.
			view.setId(position); // Store the row number in the ID
			
            TextView tv = (TextView)view.findViewById(R.id.date);
            if (tv != null)
            	tv.setText(Util.getMonthDayDateString(billPay.date));
            tv = (TextView)view.findViewById(R.id.paymentPayeeName);
            if (tv != null)
            	tv.setText(billPay.payee.name);
            tv = (TextView)view.findViewById(R.id.amount);
            if (tv != null)
            	tv.setText(MBWebServices.formatAmountForDisplay(billPay.amount));
	        
			return view;
		}
    }
}
