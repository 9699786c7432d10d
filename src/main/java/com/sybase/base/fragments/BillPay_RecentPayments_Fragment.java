/*
 * Lists recent bill payments under two section headers, the last 7 days and the last 30 days.
 * onCreateView asks BillPayCachedData for the recent payments and passes it
 * handleRecentPaymentsResults by reflection. onResume calls the same method through onReactivate,
 * so whichever call comes once the cache is ready builds the items list. That list mixes header
 * strings and BillPay objects, and setListView, the private SectionAdapter and onItemClick all
 * index into it by position. Tapping a payment stores it in BillPay_Details_Fragment's static
 * fields and opens that fragment.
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
import com.sybase.base.activities.InternalTab_Screen;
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

public class BillPay_RecentPayments_Fragment extends BaseListFragment implements AdapterView.OnItemClickListener {
	
	/**
	 * Set to the newest instance in onCreateView and returned by getInstance; it stays null until
	 * a view has been created.
	 */
	protected static Fragment thisFragment = null;	
    LayoutInflater       inflater;    
    
	/**
	 * Header strings and BillPay objects in display order, filled once by
	 * handleRecentPaymentsResults and then read by the adapter and the click handler.
	 */
	protected ArrayList<Object> items    = new ArrayList<Object>();
    protected ListView          listView = null;
    
    protected SectionAdapter    sectionAdapter = null;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleId = R.string.recentPaymentsTitle;
	}
	
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		View view = null;
	    super.onCreateView(inflater, container, savedInstanceState);					
	    thisFragment = this;
	    this.inflater = inflater;
	    
		try {
			// getMethod finds only public methods, which is why handleRecentPaymentsResults is
			// public and takes no arguments; if the lookup or the request throws, the error is
			// logged and the layout is still inflated.
			BillPayCachedData.getRecentPayments(
					thisFragment, 
					thisFragment.getClass().getMethod("handleRecentPaymentsResults"));
		} catch (Exception e) {
			LogCat.Log(LogCat.e, thisFragment, ".onCreateView", e);
		}
		
		view = inflater.inflate(R.layout.billpay_payments,container,false);
		return view;
	}
	
	@Override
	public void onResume() {
		setSubTabNavBtn(InternalTab_Screen.PAYBILLS_PAYMENTHIST_SUBPAGE_RECENT);
		super.onResume();
		// Builds or refreshes the list each time the fragment resumes, but only once the layout is
		// on screen.
		onReactivate();
	}

	public static BillPay_RecentPayments_Fragment getInstance() {
		BillPay_RecentPayments_Fragment instance = null;
		if (thisFragment != null) {
			instance = (BillPay_RecentPayments_Fragment)thisFragment;
		}
		return instance;
	}	
	
	public void onReactivate() {
		// The payments layout id serves as the check that the view exists before any list work is
		// done.
		if(fragmentActivity.findViewById(R.id.billPayPaymentsLayout) != null) {
			handleRecentPaymentsResults();
		}		
	}
	
	public void handleRecentPaymentsResults() {
		// Nothing happens until the "recent_payments" cache is ready, so a call made before then
		// changes nothing.
		if(CachedData.isCachedDataReady("recent_payments")) {

			// The list is built only while it is empty; later calls go straight to refreshing the
			// view, so the same payments are never added twice.
			if ( this.items.size() == 0 ) {
				BillPay[] payments = (BillPay[]) CachedData.getCachedData("recent_payments");
				
				// Cutoffs are midnight of today in US/Eastern, moved back 7 and 30 days; if today
				// is day D, a payment posted on D-3 goes under the 7-day header, one at exactly
				// midnight of D-7 under the 30-day header, and one at midnight of D-30 or earlier
				// is dropped.
				Calendar cal = new GregorianCalendar();
		        cal.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
		        cal.set(Calendar.HOUR_OF_DAY,0);
		        cal.set(Calendar.MINUTE,0);
		        cal.set(Calendar.SECOND,0);
		        cal.set(Calendar.MILLISECOND,0);				
				cal.add(Calendar.DAY_OF_YEAR, -7);
				long last7day = cal.getTimeInMillis();
				
				Calendar cal1 = new GregorianCalendar();
		        cal1.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
		        cal1.set(Calendar.HOUR_OF_DAY,0);
		        cal1.set(Calendar.MINUTE,0);
		        cal1.set(Calendar.SECOND,0);
		        cal1.set(Calendar.MILLISECOND,0);				
				cal1.add(Calendar.DAY_OF_YEAR, -30);
				long last30day = cal1.getTimeInMillis();
				
				boolean b7dayset = false;
				boolean b30dayset = false;
				Resources res = fragmentActivity.getResources();
				if ( payments != null ) {
					for(int i = 0; i < payments.length; ++i) {
						BillPay payment = payments[i];
						
						// A missing post date, or one that doesn't parse to a positive value,
						// leaves thisDate at 0, which is below last30day, so that payment is left
						// out.
						long thisDate = 0;
						if ( payment.postDateAsCal != null && payment.postDateAsCal.length() > 0 ) {
		    				thisDate = Common.dateFromAxisString(payment.postDateAsCal);
						}
						
						if ( thisDate > 0 ) {
		    				Calendar thisCal = Util.longToCalendar(thisDate);
		    				thisDate = thisCal.getTimeInMillis();
						}
						else {
			    				thisDate = 0;
						}	    			
						
						if ( thisDate > last30day ) {
							// Headers are placed by array order: the 7-day header goes before the
							// first kept payment whatever its date, and the 30-day header before
							// the first kept payment at or before the 7-day cutoff.
							if ( !b7dayset ) {
								items.add(res.getString(R.string.last7day_header));
								b7dayset = true;
							}
							if ( !b30dayset && ( thisDate <= last7day ) ) {
								items.add(res.getString(R.string.last30day_header));
								b30dayset = true;
							}
							items.add(payment);
						}
					}
				}
				// Appending any header not yet placed means a result with no kept payments still
				// yields exactly the 7-day header followed by the 30-day header.
				if ( !b7dayset) {
					items.add(res.getString(R.string.last7day_header));
				}
				if ( !b30dayset) {
					items.add(res.getString(R.string.last30day_header));
				}			
			}			

			// View changes are posted to the UI thread, and only when the layout is present.
			if(fragmentActivity.findViewById(R.id.billPayPaymentsLayout) != null) {
				fragmentActivity.runOnUiThread(new Runnable() {									
					public void run() {
						setListView();
					}
				});						
			}
		}
	}
	
    private void setListView() {
        try {
            // Any IllegalStateException from here on, such as from getListView, is logged by the
            // catch below and the remaining steps are skipped.
            listView = getListView();
            listView.setOnItemClickListener(this);
            listView.setItemsCanFocus(false);

            // The two section headers are always in items, so only more than two means payments.
            boolean hasPayments = (items != null && items.size() > 2);
            
            // The list and the no-payments block take turns: exactly one of them is visible.
            View listV= fragmentActivity.findViewById(android.R.id.list);
            if (listV != null) {
                listV.setVisibility( hasPayments ? View.VISIBLE : View.GONE  );
            }

            View nopaymentsblock = fragmentActivity.findViewById(R.id.nopaymentsblock);
            if (nopaymentsblock != null) {
            	nopaymentsblock.setVisibility( hasPayments ? View.GONE : View.VISIBLE );
            }

            if (!hasPayments) {
                TextView nopaymentsmessage = (TextView) fragmentActivity.findViewById(R.id.nopaymentsmessage);
                if (nopaymentsmessage != null) {
                    nopaymentsmessage.setText(R.string.billpay_norecentpaymentsmsg);
                }
            }

            // The adapter is made once; later calls keep the existing one, which reads items live
            // through getCount and getView.
            if (hasPayments && getListAdapter() == null) {
                sectionAdapter = new SectionAdapter();
                setListAdapter(sectionAdapter);
            }
        }
        catch (IllegalStateException ise) {
        	LogCat.Log(LogCat.e, thisFragment, ".setListView -- IllegalStateException", ise);
        }
    }
		
	public void onItemClick(AdapterView<?> parent,View view, int position,long id) {
		// Positions map straight onto items, so a tap on a header row finds a String and does
		// nothing.
		Object o = items.get(position);
		if ( o instanceof BillPay ) {
			BillPay_Details_Fragment.billpay = (BillPay)o;
			BillPay_Details_Fragment.paymentStatus = 2;
			fragmentActivity.replaceFragment(new BillPay_Details_Fragment());
		}
	}	
	
    /**
     * Renders header strings with the section layout and payments with the item layout, caching
     * one view per position instead of reusing convertView.
     */
    private class SectionAdapter extends BaseAdapter {

        private View [] views = null;

        public Object getItem(int position) {
            // Returns the position, not the entry; callers read items directly.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public int getCount() {
            return items != null ? items.size() : 0;
        }

        public View getView(int position,View convertView, ViewGroup parent) {
            View view;

            Object o = items.get(position);
            if (o instanceof String) {
                view = getLayoutView(position,R.layout.billpay_paymentsection,parent);
                TextView titleTv = (TextView) view.findViewById(R.id.title);
                if (titleTv != null) {
                    titleTv.setText((String)o);
                }
            }
            else {
                view = getLayoutView(position,R.layout.billpay_payment_item,parent);
                BillPay payment = (BillPay)o;
                TextView tv = (TextView) view.findViewById(R.id.date);
                if (tv != null) {
                	// Shows the payment's date field, while the grouping above used postDateAsCal.
                	tv.setText(Util.getMonthDayDateString(payment.date));
                }
                TextView tv1 = (TextView) view.findViewById(R.id.paymentPayeeName);
                if (tv1 != null) {
                    tv1.setText(payment.payee.name);
                }
                TextView tv2 = (TextView) view.findViewById(R.id.amount);
                if (tv2 != null) {
                    tv2.setText(MBWebServices.formatAmountForDisplay(payment.amount));
                }
            }

            return view;
        }

        private View getLayoutView(int position, int layoutId, ViewGroup parent) {
            View view;
            
            if (views == null) {
                // Sized from getCount() on first use and never resized; a position at or past its
                // length returns null.
                views = new View[getCount()];
            }
            view = null;
            if (position < views.length) {			

                // Each position inflates its layout once, and later getView calls refill that same
                // view.
                if (views[position] == null) {
                    views[position] = inflater.inflate(layoutId,parent,false);
                }
                view = views[position];
            }

            return view;
        }
    }	
}
