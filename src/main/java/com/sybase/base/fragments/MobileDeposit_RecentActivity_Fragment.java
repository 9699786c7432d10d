/*
 * Lists recent mobile deposits from the last 30 days under a "last 7 days" header and a "last 30
 * days" header. onResume takes the MobileDeposit bean from Session, creating and storing an empty
 * one if there is none. If the bean already holds transactions and no successful-deposit flag is
 * set, the list is built locally; otherwise a wait alert is shown and the transactions are fetched
 * through MBWebServices. The callback mobileDeposit_recentRDCTransactionsDidFinish stores the
 * result in Session and rebuilds the list. setListViewItems fills items with header strings and
 * transactions, and SectionAdapter draws each entry by its type from one cached view per position.
 * Tapping a transaction stores it in Session and opens the detail screen.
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
import com.sybase.base.beans.MobileDeposit;
import com.sybase.base.beans.MobileDeposit_Transaction;
import com.sybase.base.beans.Session;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.common.WizardGroup;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MobileDeposit_RecentActivity_Fragment extends BaseListFragment implements AdapterView.OnItemClickListener, WizardGroup {

    /**
     * Static reference to the latest instance. It is passed to MBWebServices as the callback
     * target and returned by getInstance.
     */
    protected static Fragment thisFragment = null;
    protected LayoutInflater inflater;

    protected MobileDeposit mobileDeposit;

    /**
     * Holds a mix of String entries (section headers or the empty message) and
     * MobileDeposit_Transaction entries. getView and onItemClick both branch on the runtime type.
     */
    ArrayList<Object> items = new ArrayList<Object>();
    protected SectionAdapter thisAdapter = new SectionAdapter();
    protected ViewGroup container = null;
    private View view = null;

    private boolean actionClicked = false;
    /**
     * Separates "not fetched yet" from "fetched and empty", so the no-activity message appears
     * only after a fetch has completed.
     */
    private boolean getTransDidFinish = false;

    /*
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleId = R.string.mobileDeposit_RecentActivityHeaderTitle;
        mobileDeposit = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        thisFragment = this;
        this.inflater = inflater;
        this.container = container;
        actionClicked = false;
        getTransDidFinish = false;

        view = inflater.inflate(R.layout.mobiledeposit_recentactivity, container, false);
        // The adapter's cached row views belong to the previous view hierarchy, so they are
        // dropped before the adapter is attached again.
        thisAdapter.clearViews();
        setListAdapter(thisAdapter);

        return view;
    }

    @Override
    public void onResume() {
        setSubTabNavBtn(InternalTab_Screen.MOBILEDEPOSIT_SUBPAGE_RECENTACTIVITY);

        super.onResume();

        ListView lv = getListView();
        lv.setOnItemClickListener(this);
        lv.setItemsCanFocus(false);

        // Get-or-create, then store back, so that the bean the web service fills is the one later
        // screens find in Session.
        mobileDeposit = (MobileDeposit) Session.getVal("MobileDeposit_Bean", new MobileDeposit());
        Session.setVal("MobileDeposit_Bean", mobileDeposit);

        // When the session flag is true the list is fetched again even if transactions are cached,
        // so a deposit that just completed can appear. The flag is not cleared here.
        Boolean didFinish = (Boolean) Session.getVal("mobileDeposit_SuccessfulDeposit", Boolean.valueOf(false));
        if (!didFinish && mobileDeposit.transactions != null && mobileDeposit.transactions.size() > 0) {
            setListViewItems();
            // clearViews must follow each rebuild. The cached views were sized and chosen for the
            // old item positions, and getLayoutView returns null for positions beyond the old
            // count.
            thisAdapter.clearViews();
            thisAdapter.notifyDataSetChanged();
        }
        else {
            Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().getString(R.string.paypeople_retrieving_recentactivities), fragmentActivity);
            MBWebServices.getInstance().mobileDeposit_recentRDCTransactions(mobileDeposit, thisFragment);
        }
    }

    /**
     * Returns null until the first onCreateView.
     */
    public static Fragment getInstance() {
        LogCat.Log(LogCat.d, thisFragment, ".getInstance");

        return thisFragment;
    }

    /*
     * @see com.sybase.base.common.BaseListFragment#clickHandler(android.view.View)
     */
    @Override
    public void clickHandler(View v) {

        if (Util.isNetworkDisconnected(true)) return;

        if (actionClicked) return;

        // Only sets the flag. That makes onItemClick ignore taps until the transactions callback
        // or a new onCreateView clears it.
        actionClicked = true;
    }

    public void mobileDeposit_recentRDCTransactionsDidFinish(AndHttpReq req, AndHttpResp resp, MobileDeposit resultBean) {
        Alerts.getInstance().dismissAlert();

        // Set even when resultBean is null. In that case items is not rebuilt, so the no-activity
        // message is not added.
        getTransDidFinish = true;
        actionClicked = false;

        if (resultBean != null) {
            mobileDeposit = resultBean;
            // Want to "refresh" the mobileDeposit object in session.
            Session.setVal("MobileDeposit_Bean", mobileDeposit);

            fragmentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setListViewItems();
                    thisAdapter.clearViews();
                    thisAdapter.notifyDataSetChanged();
                }
            });
        }

    }

    private void setListViewItems() {
        Resources res = fragmentActivity.getResources();
        items.clear();

        // The cutoff is midnight today in US/Eastern, moved back 7 days. For example, at any hour
        // of any day the cutoff is the start of the day seven days earlier.
        Calendar last7dayCal = new GregorianCalendar();
        last7dayCal.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
        last7dayCal.set(Calendar.HOUR_OF_DAY, 0);
        last7dayCal.set(Calendar.MINUTE, 0);
        last7dayCal.set(Calendar.SECOND, 0);
        last7dayCal.set(Calendar.MILLISECOND, 0);
        last7dayCal.add(Calendar.DAY_OF_YEAR, -7);
        long last7day = last7dayCal.getTimeInMillis();

        Calendar last30dayCal = new GregorianCalendar();
        last30dayCal.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
        last30dayCal.set(Calendar.HOUR_OF_DAY, 0);
        last30dayCal.set(Calendar.MINUTE, 0);
        last30dayCal.set(Calendar.SECOND, 0);
        last30dayCal.set(Calendar.MILLISECOND, 0);
        last30dayCal.add(Calendar.DAY_OF_YEAR, -30);
        // The 30-day cutoff is computed the same way. Its value is captured here, so reusing
        // last30dayCal inside the loop does not change it.
        long last30day = last30dayCal.getTimeInMillis();


        boolean b7dayset = false;
        boolean b30dayset = false;

        if (mobileDeposit != null && mobileDeposit.transactions != null && mobileDeposit.transactions.size() > 0) {
            for (int i = 0; i < mobileDeposit.transactions.size(); i++) {

                MobileDeposit_Transaction payment = mobileDeposit.transactions.get(i);

                // Uses Calendar.getInstance, in the default time zone, to split the transaction
                // date into year, month and day. The cutoffs use US/Eastern instead.
                last30dayCal = Calendar.getInstance();
                last30dayCal.setTime(payment.date);

                long thisDate = com.sybase.base.common.Util.getDate(last30dayCal.get(Calendar.YEAR), last30dayCal.get(Calendar.MONTH), last30dayCal.get(Calendar.DAY_OF_MONTH));
                // A non-positive result from Util.getDate becomes 0. That is below last30day, so
                // the transaction is left out.
                if (thisDate > 0) thisDate = com.sybase.base.common.Util.longToCalendar(thisDate).getTimeInMillis();
                else thisDate = 0;

                // Transactions at or before the 30-day cutoff are dropped.
                if (thisDate > last30day) {
                    // The 7-day header goes before the first kept transaction, whatever its date.
                    // The 30-day header goes before the first kept transaction at or before the
                    // 7-day cutoff. For example, transactions 2, 10 and 20 days old, in that
                    // order, give: 7-day header, the 2-day one, 30-day header, the 10-day one, the
                    // 20-day one.
                    if (!b7dayset) {
                        items.add(res.getString(R.string.last7day_header));
                        b7dayset = true;
                    }

                    if (!b30dayset && thisDate <= last7day) {
                        items.add(res.getString(R.string.last30day_header));
                        b30dayset = true;
                    }

                    items.add(payment);
                }
            }

            // With a non-empty transaction list both headers always appear. If every transaction
            // is, say, 40 days old, items holds just the two headers.
            if (!b7dayset) items.add(res.getString(R.string.last7day_header));
            if (!b30dayset) items.add(res.getString(R.string.last30day_header));
        }
        else {
            // Before the first fetch finishes, items stays empty and the list shows nothing.
            if (getTransDidFinish) {
                items.add(res.getString(R.string.mobileDeposit_noRecentActivity));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        LogCat.Log(LogCat.d, thisFragment, ".onItemClick: " + view.getTag() + ", pos:" + position + ", id:id");

        if (Util.isNetworkDisconnected(true)) return;

        if (actionClicked) return;

        // The position indexes items directly. Taps on header or message rows are ignored.
        Object o = items.get(position);
        if (o instanceof MobileDeposit_Transaction) {
            // The key is read by the detail screen's onResume.
            Session.setVal("mobileDeposit_RecentActivity_Selected", o);
            fragmentActivity.replaceFragment(new MobileDeposit_RecentActivity_Detail_Fragment());
        }
    }

    private class SectionAdapter extends BaseAdapter {
        /**
         * One inflated view per position. It is sized to getCount at first use and kept until
         * clearViews, and convertView is never reused.
         */
        private View[] views = null;

        public void clearViews() {
            views = null;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MobileDeposit_Transaction item = null;

            Object o = items.get(position);
            View view = convertView;
            Resources res = fragmentActivity.getResources();

            // Header strings are matched against the resource text to choose the section layout,
            // and the no-activity message gets the empty layout.
            if (o instanceof String) {
                if (o.equals(res.getString(R.string.last7day_header))) {
                    view = getLayoutView(position, R.layout.paypeople_recentactivity_section, parent);
                }
                else if (o.equals(res.getString(R.string.last30day_header))) {
                    view = getLayoutView(position, R.layout.paypeople_recentactivity_section, parent);
                }
                else if (o.equals(res.getString(R.string.mobileDeposit_noRecentActivity))) {
                    view = getLayoutView(position, R.layout.paypeople_recentactivity_empty, parent);
                }

                if (view != null) {
                    TextView tv = (TextView) view.findViewById(R.id.title);
                    if (tv != null) {
                        tv.setText((String) o);
                    }
                }
            }
            else {
                // Any entry that is not a String is treated as a transaction.
                view = getLayoutView(position, R.layout.mobiledeposit_recentactivity_item, parent);

                item = (MobileDeposit_Transaction) items.get(position);

                TextView tv = (TextView) view.findViewById(R.id.activityDate);
                if (tv != null) {
                    // Shows only month and day.
                    tv.setText(item.getTransactionDate("MM/dd"));
                }

                tv = (TextView) view.findViewById(R.id.depositAccount);
                if (tv != null) {
                    String depositAccount = new StringBuilder(String.valueOf(item.accountNickName)).append(" ").append(item.maskedAcctId).toString();
                    tv.setText(depositAccount);
                }

                tv = (TextView) view.findViewById(R.id.amount);
                if (tv != null) {
                    tv.setText(MBWebServices.formatAmountForDisplay(item.amount));
                }

            }

            if (view != null) {
                // Works with setItemsCanFocus(false) so that taps on a row reach the list's
                // item-click listener instead of being taken by the row.
                view.setFocusable(false);
            }
            else {
                view = getLayoutView(position, R.layout.paypeople_recentactivity_empty, parent);
                if (view != null) {
                    TextView tv = (TextView) view.findViewById(R.id.title);
                    if (tv != null) {
                        tv.setText("Fix this!");
                    }
                }
            }

            return view;
        }

        private View getLayoutView(int position, int layoutId, ViewGroup parent) {
            View v = null;

            // The array is sized lazily to the item count at that moment. A position at or beyond
            // its length gets null.
            if (views == null) {
                views = new View[getCount()];
            }

            if (position < views.length) {
                if (views[position] == null) {
                    // The first layout inflated for a position is kept. A later call with a
                    // different layoutId for the same position returns the old view until
                    // clearViews runs.
                    views[position] = inflater.inflate(layoutId, parent, false);
                }

                v = views[position];
            }

            return v;
        }

    }

    /*
     * @see com.sybase.base.common.WizardGroup#onReactivate()
     */
    @Override
    public void onReactivate() {
        // Not needed.
    }

}
