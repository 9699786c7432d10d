package com.sybase.base.fragments;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sybase.base.R;
import com.sybase.base.beans.BillPay;
import com.sybase.base.beans.BillPayCachedData;
import com.sybase.base.beans.CachedData;
import com.sybase.base.beans.Payee;
import com.sybase.base.beans.Session;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;

import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Payee list used both for the full payee list and for payees with bills due; pageType picks which
 * one.
 */
public class BillPay_Payees_Fragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    /**
     * Set in onCreateView, so getInstance returns null until a view is created and then the most
     * recently created instance.
     */
    protected static Fragment thisFragment = null;

    public static int TYPE_PAYEES = 1;
    public static int TYPE_BILLSDUE = 2;

    protected LayoutInflater inflater;
    protected ListView listView = null;
    protected SectionAdapter sectionAdapter = null;   
    private int pageType = TYPE_PAYEES;
    private Payee payees[] = null;
    private HashMap<String, BillPay> billsmap = null;
    private boolean payeeErrorShown = false;

    public static BillPay_Payees_Fragment getInstance() {
        return (BillPay_Payees_Fragment) thisFragment;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// A missing session value gives 0, which matches neither type: the title is the payees
		// title, setListView shows every payee, and a row tap opens the make-payment screen.
		pageType = ((Session.getVal("billpay_PageType") == null) ? 0 : ((Integer)Session.getVal("billpay_PageType")));
		titleId = (pageType == TYPE_BILLSDUE) ? R.string.billsDueTitle : R.string.billPayPayeesTitle;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        thisFragment = this;

        this.inflater = inflater;

        try {
        	// Both fetches call back handlePayeesResults by reflection, so that method must stay
        	// public, take no arguments and keep its name.
        	BillPayCachedData.getBillPayPayees(thisFragment, thisFragment.getClass().getMethod("handlePayeesResults"));
        	BillPayCachedData.getBillsDue(thisFragment, thisFragment.getClass().getMethod("handlePayeesResults"));
        } catch (Exception e) {
            LogCat.Log(LogCat.e, thisFragment, ".onCreateView", e);
        }

        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.billpay_payees, container, false);
    }
    
    @Override
	public void onResume() {
        setSubTabNavBtn(0);
    	super.onResume();
    	onReactivate();
    	TextView tv = (TextView)fragmentActivity.findViewById(R.id.nobillsmessage);
    	Pattern pattern = Pattern.compile(fragmentActivity.getResources().getString(R.string.website_url));

    	// Turn website URL matches into http links
    	Linkify.addLinks(tv, pattern, "http://");
	}

    @Override
    public void onReactivate() {
    	if (fragmentActivity.findViewById(android.R.id.list) != null) {
    		handlePayeesResults();
    	}
    }
    /**
     * Runs once per callback but only builds the list after both caches are ready, so whichever
     * fetch finishes second triggers it. Skipped when the no-bills block is not in the current
     * layout.
     */
    public void handlePayeesResults() {
    	if (CachedData.isCachedDataReady("billpay_payees") && CachedData.isCachedDataReady("bills_due")) {
    		if (fragmentActivity.findViewById(R.id.nobillsblock) != null) {
    			// setListView changes views, so it is posted to the UI thread.
    			fragmentActivity.runOnUiThread(new Runnable() {
					public void run() {
			            setListView();
					}
    			});
    		}
    	}
    }
    private void setListView() {
        listView = getListView();
        listView.setOnItemClickListener(this);
        listView.setItemsCanFocus(false);
        boolean hasBillsDue = false;
        BillPay[] bills = (BillPay[])CachedData.getCachedData("bills_due");
        Payee[] payeeList = (Payee[])CachedData.getCachedData("billpay_payees");

        if ((bills != null) && (bills.length > 0)) {
        	hasBillsDue = true;
        }

		// Cleared so a list built earlier never survives into this pass.
		payees = null;
		payeeErrorShown = false;

        if (pageType == TYPE_BILLSDUE) { // if not Pay Bills List, then resolve payees for which bills are due
			// Get payees from payeeList that correspond to list of bills
			if (hasBillsDue) {
				// Sized to the bill count; bills whose payee id is not in the payee list leave
				// null slots at the end. Example: 3 bills, 2 matching payees gives [p1, p2, null].
				payees = new Payee[bills.length];
				int payeeIndex = 0;

				if ((payeeList != null) && (payeeList.length > 0)) { // if payees exist
					// Create a hashmap of payee keys in order to speed up the search
					Payee payee = null;
					// Payee ids are keys, so a repeated id keeps the last payee with that id.
					HashMap<String, Payee> p = new HashMap<String, Payee>();
					for (int i=0; i < payeeList.length; i++) {
						p.put(payeeList[i].id, payeeList[i]);
					}

					// Loop through bills and pick payees
					for (int j=0; j < bills.length; j++) {
						payee = p.get(bills[j].payee.id);
						if (payee != null) {
							payees[payeeIndex++] = payee;
						}
					}
				}
			}

            View listTv = fragmentActivity.findViewById(android.R.id.list);
            if (listTv != null) {
            	listTv.setVisibility(hasBillsDue ? View.VISIBLE : View.GONE);
            }

            View nobillsblock = fragmentActivity.findViewById(R.id.nobillsblock);
            if (nobillsblock != null) {
            	nobillsblock.setVisibility(hasBillsDue ? View.GONE : View.VISIBLE);
            }
        }
        else { // if Pay Bills List, then payees are ready now
        	payees = payeeList;
        }
        
        // Create a hashmap of payments in order to get payment info quickly
        billsmap = null;
        if (hasBillsDue) {
        	// Keyed by payee id; when two bills share a payee, the later bill replaces the earlier
        	// one.
        	billsmap = new HashMap<String, BillPay>();
        	for (int j=0; j < bills.length; j++) {
        		billsmap.put(bills[j].payee.id, bills[j]);
        	}
        }
        

        // An adapter already set is kept; it reads the payees and billsmap fields on every
        // getCount and getView, so it sees the arrays rebuilt here. No adapter is made for an
        // empty bills-due page.
        if (((pageType != TYPE_BILLSDUE) || hasBillsDue) && (getListAdapter() == null)) { 
	        sectionAdapter = new SectionAdapter();
	        setListAdapter(sectionAdapter);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Edit an existing payment or Make a new Payee payment

		setMakePaymentSessionData(position); // set session data for use in Make new Payment UI
		// Session data is set first so both the previous screen and the make-payment screen can
		// read it.
		if (pageType == TYPE_PAYEES) {   // On the Pay Bills List page?
			// Then return to the previous screen
			fragmentActivity.popFragment();
		}
		else {
			fragmentActivity.replaceFragment(new BillPay_MakePayment_Fragment());
		}
    }

	// Handles clicks on row views
	public void clickHandler(View view) {
    	// Gives -1 when no view up the parent chain has a row ID.
    	int position = findRowPosition(view); //  Row position stored in the view ID
    	BillPay bill = null;
    	
    	if ((payees == null) || (payees.length <= position)) {
            Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString(R.string.billpay_Error_PayeeListNotFound), Toast.LENGTH_LONG).show();
			return; 
    	}

		Payee payee = payees[position];  // Get Payee at position
		// Null slots come from bills-due payees that were not found in the payee list.
		if (payee != null) { // if a payee is at this row
			Session.setVal("billpay_payee_preview", payee);
			
    		if (billsmap != null)
    			bill = billsmap.get(payee.id); // Get payment info for this payee, if it exists
    		// Clearing the key keeps a preview from an earlier payee from showing for this one.
    		if (bill != null)
				Session.setVal("billpay_payment_preview", bill);
			else
				Session.remVal("billpay_payment_preview");

			// Start the Payee Preview UI
			BillPay_BillerDetails_Fragment frag = new BillPay_BillerDetails_Fragment();
			frag.payeeListType = pageType;
			fragmentActivity.replaceFragment(frag);
		}
	}

	private void setMakePaymentSessionData(int position) {
		setMakePaymentSessionData(payees[position]);
	}
	
	/**
	 * Fills the shared edit payment with this payee, the due bill's amount (0 if no bill) and a
	 * payment date. A null payee changes nothing.
	 */
	public void setMakePaymentSessionData(Payee payee) {
		BillPay bill = null;
		long amount = 0;
		String sNextPmtDate = null;
		
		if (payee != null) {
			// Get the edit object to put Payee and amount into
			BillPay billPay = BillPay_MakePayment_Fragment.getEditPayment();
			
			billPay.payee = payee;
			
    		if (billsmap != null)
    			bill = billsmap.get(payee.id); // Get payment info for this payee, if it exists
    		if (bill != null)
    			amount = bill.amount;
    		// The amount check flag is true only when the new amount differs from the one already
    		// in the edit object.
    		BillPay_MakePayment_Fragment.doAmountCheck = (billPay.amount != amount);  // only do amount check if amount has changed
			billPay.amount = amount;

			if (bill != null)
				Session.setVal("billpay_payment", bill);
			else
				Session.remVal("billpay_payment");
			// Starts from the payee's earliest payment date; a due date only replaces it when it
			// is later.
			Calendar date = Payee.getEarliestPaymentDate(payee);
			if ((bill != null) && (bill.dueDateAsCal != null) && (bill.dueDateAsCal.length() > 0))
				sNextPmtDate = bill.dueDateAsCal;
			if (sNextPmtDate != null) {
				Calendar nextPmtDate = Util.longToCalendar(Common.dateFromAxisString(sNextPmtDate));
				// A weekend due date moves back to the Friday before, e.g. Saturday minus 1 day
				// and Sunday minus 2 days both land on Friday.
				if (nextPmtDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
					nextPmtDate.add(Calendar.DAY_OF_YEAR, -1); // Change to Friday
				if (nextPmtDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
					nextPmtDate.add(Calendar.DAY_OF_YEAR, -2); // Change to Friday
				
				// Example: a due date of Sunday moves back to Friday; if that Friday is before the
				// earliest payment date, the earliest date is kept.
				if (nextPmtDate.getTimeInMillis() > date.getTimeInMillis())
					date = nextPmtDate;
			}
			
			billPay.date = Util.calendarToLong(date);
			Session.setVal("billpay_edit_object", billPay);
		}
	}

	private int findRowPosition(View view) { 
		// This procedure returns the position of the row, left in the ID field when the view was created.
		//  Returns -1 to indicate that row position was not found on the view
		Integer pos = view.getId(); // Gets the resource ID attribute, which is used to store row number
		// -1 is View.NO_ID, the ID of a view that has none. The search moves up through the
		// parents until it finds a view with an ID.
		if (pos == -1) { // Not found yet
			ViewParent vp = view.getParent(); // Get parent and try again
			if ((vp != null) && (vp instanceof View))
				pos = findRowPosition((View)vp);
		}
		return(pos);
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
        	return (payees != null) ? payees.length : 0;
        }

		public View getView(int position, View convertView, ViewGroup parent) {
			Payee payee = payees[position];
			boolean isEBill = false;
			View view = convertView;
			
			if (view == null)
				view = inflater.inflate(R.layout.billpay_payee_item, parent, false);
			// findRowPosition reads this ID back to map a clicked view to its row.
			view.setId(position); // Store the row number in the ID

			if (payee == null) {
				if (!payeeErrorShown) {
					payeeErrorShown = true;
		            Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString(R.string.billpay_Error_PayeeNotAvailable), Toast.LENGTH_LONG).show();
				}
				TextView empty = (TextView)view.findViewById(R.id.payeeItemName);
				if (empty != null)
					empty.setText("");
				empty = (TextView)view.findViewById(R.id.payeeBillType);
				if (empty != null)
					empty.setText("");
				for (int id : new int[] {R.id.payeeItemNickName, R.id.payeeBillAmtRow, R.id.payeeBillStatusRow}) {
					View v = view.findViewById(id);
					if (v != null)
						v.setVisibility(View.GONE);
				}
			}
			else {
				// Only the text "true" (any case) marks an e-bill; a missing value means not an
				// e-bill.
				String isEBillString = payee.extra.get("ebillenabled");
				if (isEBillString != null)
					isEBill = (isEBillString.equalsIgnoreCase("true"));

				TextView tv = (TextView)view.findViewById(R.id.payeeItemName);
		        if (tv != null)
		        	tv.setText(payee.name);

				tv = (TextView)view.findViewById(R.id.payeeItemNickName);
				String nickname = payee.getNickname();
		        if (tv != null) {
		        	tv.setText(nickname);
		        	tv.setVisibility(nickname != null ? View.VISIBLE : View.GONE);
		        }
		        
		        int type = isEBill ? R.string.billpay_eBill : R.string.billpay_payee;
		        tv = (TextView)view.findViewById(R.id.payeeBillType);
		        if (tv != null)
		        	tv.setText(fragmentActivity.getResources().getString(type));

		        BillPay b = null;
		        if (billsmap != null)
		        	b = billsmap.get(payee.id);

				LinearLayout lv = (LinearLayout)view.findViewById(R.id.payeeBillAmtRow);
		        if (lv != null) {
			        // The amount row is shown only for e-bills that have a bill due.
			        if (isEBill && (b != null)) {
			        	lv.setVisibility(View.VISIBLE);
				        tv = (TextView)view.findViewById(R.id.payeeBillAmt);
				        if (tv != null)
				        	tv.setText(Common.axisAmountFromLong(b.amount));
			        }
			        else
			        	lv.setVisibility(View.GONE);
		        }

				lv = (LinearLayout)view.findViewById(R.id.payeeBillStatusRow);
		        if ((tv != null) && (lv != null)) {
			        // Status is shown only on the payees page, for e-bills with a bill due;
			        // "unpaid" is drawn in the error text colour.
			        if (isEBill && (b != null) && (pageType == TYPE_PAYEES)) {
			        	lv.setVisibility(View.VISIBLE);
			 	        TextView tv3 = (TextView)view.findViewById(R.id.payeeBillStatus);
			 	        if (tv3 != null) {
			 	        	String status = b.status;
			 	        	tv3.setText(status);
			 	        	if (tv3.getTag() == null)
			 	        		tv3.setTag(tv3.getTextColors());
			 	        	if (status.equalsIgnoreCase("unpaid"))
			 	        		tv3.setTextColor(fragmentActivity.getResources().getColor(R.color.textColorErrorMsg)); 
			 	        	else
			 	        		tv3.setTextColor((ColorStateList)tv3.getTag());
			 	        }
			        }
			        else
			        	lv.setVisibility(View.GONE);
		        }
			}
	        return view;
		}
    }
}
