/*
 * Shows an account's transaction history as a sectioned list under a header with the account
 * nickname, masked number and balance. Rows come from the static MBWebServices.transactions and
 * pending_transactions arrays. getTransactionsDidFinish splits each new result with
 * splitTransactions, then rebuilds items with setListViewItems on the UI thread and drops the
 * adapter's cached row views. The date range lives both in fromDate/toDate and in Session under
 * "from_date"/"to_date": clickHandler puts the fields into Session before opening
 * DateRange_Fragment, onReactivate compares Session with the fields to decide whether to refetch,
 * and the callback copies Session back into the fields. Credit card accounts get a statement
 * picker built from a STMT_CYCLE_DATE entry instead of a date range, and actionClicked blocks taps
 * while a request is running.
 */
package com.sybase.base.fragments;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.Account;
import com.sybase.base.beans.CheckImage;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.Transaction;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.common.Dialog_SingleChoiceList;
import com.sybase.base.common.Errors;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.common.WizardGroup;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Account_History_Fragment extends BaseListFragment implements
        AdapterView.OnItemClickListener, WizardGroup {

    /**
     * Set to the newest instance in onCreateView and passed as the target of the web service
     * calls, so it must be assigned before any request starts.
     */
    protected static Fragment thisFragment = null;

    protected static int DATE_RANGE = 101;

    protected LayoutInflater inflater;
    // List of Strings for the sections and transactions for the items
    ArrayList<Object> items = new ArrayList<Object>();
    protected SectionAdapter thisAdapter = new SectionAdapter();
    protected ViewGroup container = null;
    private View view = null;

    /**
     * Chosen in onCreateView from the account; it switches the bar between statement picker and
     * date range and inverts how amount signs are shown.
     */
    private boolean isCC = false;
    /**
     * Index into statements of the chosen statement; 0 is the current-statement label.
     */
    private int idxSelectedStatement = 0;
    /**
     * Display strings for the picker: the current-statement label followed by twelve earlier
     * monthly dates, filled only while empty.
     */
    private ArrayList<String> statements = new ArrayList<String>();

    /**
     * -1 marks the bound as unset; isDateRangeSet needs both bounds set.
     */
    private long fromDate = -1;
    private long toDate = -1;

    /**
     * True while a transactions or check-image request started here is running; in non-card mode
     * it also makes clickHandler open the range screen instead of clearing.
     */
    private boolean actionClicked = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleId = R.string.accountHistoryTitle;

        // clear the date values so the screen starts without a date range
        fromDate = -1;
        Session.setVal("from_date", fromDate);
        toDate = -1;
        Session.setVal("to_date", toDate);

        // Emptied so the next setListViewItems rebuilds the picker, since createStatementsSelect
        // is only called while this list is empty.
        statements.clear();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        thisFragment = this;
        this.inflater = inflater;
        this.container = container;
        actionClicked = false;

        view = inflater.inflate(R.layout.account_history, container, false);

        // With no account the header keeps its layout text and the screen runs in non-card mode.
        final Account account = MBWebServices.account;
        if (account == null) {
            isCC = false;
        } else {
            isCC = account.isCreditCardAccount();
            if (view != null) {
                try {
                    // Credit card and loan accounts show the balance as an outstanding balance.
                    if (isCC || account.isLoanAccount()) {
                        final TextView balanceLabel = (TextView) view
                                .findViewById(R.id.balanceLabel);
                        if (balanceLabel != null) {
                            balanceLabel.setText(R.string.outstandingBalanceLabel);
                        }
                    }

                    final TextView nickname = (TextView) view
                            .findViewById(R.id.nickname);
                    if (nickname != null) {
                        nickname.setText(account.nickName + " ");
                    }

                    final TextView number = (TextView) view
                            .findViewById(R.id.number);
                    if (number != null) {
                        number.setText(account.maskedAcctId);
                    }

                    // balance
                    if (account.balance != null) {
                        final TextView balance = (TextView) view
                                .findViewById(R.id.balance);
                        if (balance != null) {
                            balance.setText(MBWebServices
                                    .formatAmountForDisplay(account.balance));
                        }
                    }

                } catch (final Exception e) {
                    LogCat.Log(LogCat.d, thisFragment, ".onResume", e);
                }
            }
        }

        // apply the items
        setListViewItems();
        // Attached after the items are built so the first getCount already sees the current list.
        setListAdapter(thisAdapter);
        return view;
    }

    @Override
    public void onResume() {
        // Rows never take focus (setItemsCanFocus here and setFocusable in getView), so taps reach
        // onItemClick.
        setSubTabNavBtn(0);
        super.onResume();
        final ListView lv = getListView();
        lv.setOnItemClickListener(this);
        lv.setItemsCanFocus(false);
    }

    @Override
    public void clickHandler(final View v) {
        // Nothing happens when Util.isNetworkDisconnected(true) returns true.
        if (Util.isNetworkDisconnected(true)) {
            return;
        }
        // Card accounts with an empty statement list do nothing on click.
        if (isCC) {
            if (statements.size() > 0) {
                Dialog_SingleChoiceList dlg = new Dialog_SingleChoiceList(
                        fragmentActivity) {

                    @Override
                    public boolean onItemSelected(ListItem item, int position) {
                        // Picking the current choice again sends no request; otherwise the
                        // statement date is saved in Session and transactions are fetched with
                        // empty from/to strings.
                        if (position != idxSelectedStatement) {
                            idxSelectedStatement = position;
                            final String requestDate = (String) item.o;
                            // The current-statement label does not parse as a date, so its request
                            // date is empty and the previous Session value is left as it was.
                            if (requestDate != null
                                    && requestDate.length() > 0) {
                                Session.setVal(
                                        "account_statement_date",
                                        requestDate);
                            }

                            Alerts.getInstance().showPleaseWait(
                                    fragmentActivity
                                            .getResources()
                                            .getString(
                                                    R.string.retrieving_transactions),
                                    fragmentActivity);
                            final UserBean user = (UserBean) Session
                                    .getVal("user_Bean");
                            MBWebServices.getInstance().getTransactions(user,
                                    MBWebServices.account, "", "",
                                    thisFragment);
                        }
                        return true;
                    }
                };

                // Each entry shows the statement string and carries it in MM/dd/yyyy form, parsed
                // from the MMMM dd, yyyy display form; a string that fails to parse carries an
                // empty value.
                Dialog_SingleChoiceList.ListItem[] dlgItems = new Dialog_SingleChoiceList.ListItem[statements.size()];
                for (int i = 0; i < statements.size(); i++) {
                    final String displayDate = statements.get(i);
                    final SimpleDateFormat format = new SimpleDateFormat(
                            "MMMM dd, yyyy");
                    Date date = null;

                    try {
                        date = format.parse(displayDate);
                    } catch (Exception ignored) {
                    }

                    String statementDate = "";
                    if (date != null) {
                        final SimpleDateFormat requestDate = new SimpleDateFormat(
                                "MM/dd/yyyy");
                        statementDate = requestDate.format(date.getTime());
                    }

                    dlgItems[i] = dlg.new ListItem(displayDate, null,
                            statementDate);
                }
                dlg.setListItems(dlgItems);
                dlg.setMessage(fragmentActivity.getResources().getString(
                        R.string.titleSelectStatement));
                // Reopening the picker highlights the last chosen statement.
                dlg.setSelectedItem(idxSelectedStatement);
                dlg.show();
                return;
            }
        } else {
            // With no complete range, or while a request is running, the current fields go into
            // Session and the range screen opens; otherwise the button clears the range.
            if (!isDateRangeSet() || actionClicked) {
                Session.setVal("from_date", fromDate);
                Session.setVal("to_date", toDate);
                fragmentActivity.replaceFragment(new DateRange_Fragment());
            } else {
                actionClicked = true;
                // Clearing sets both bounds to -1, so the request is sent with the strings "-1"
                // and "-1".
                fromDate = -1;
                toDate = -1;
                Session.setVal("from_date", fromDate);
                Session.setVal("to_date", toDate);

                Alerts.getInstance().showPleaseWait(
                        fragmentActivity.getResources().getString(
                                R.string.retrieving_transactions),
                        fragmentActivity);
                MBWebServices.getInstance().getTransactions(
                        (UserBean) Session.getVal("user_Bean"),
                        MBWebServices.account, String.valueOf(fromDate),
                        String.valueOf(toDate), thisFragment);
            }
        }
    }

    /**
     * handle the date range bar
     */
    private void setDateRangeBar() {
        // Card mode hides the bar when there are no statements and always labels it for selecting
        // a statement; other accounts show the range text and its container only while a full
        // range is set, and the button text toggles between clear and select.
        if (isCC) {
            final TextView select_date_range = (TextView) view
                    .findViewById(R.id.select_date_range);
            if (select_date_range != null) {
                if (statements.size() == 0) {
                    select_date_range.setVisibility(View.GONE);
                }
                select_date_range
                        .setText(R.string.btnSelectStatement);
            }
        } else {
            final boolean bSet = isDateRangeSet();
            if (bSet) {
                final TextView date_range = (TextView) view
                        .findViewById(R.id.date_range);
                if (date_range != null) {
                    date_range.setText(Util.getDateString(fromDate) + " - "
                            + Util.getDateString(toDate));
                }
            }

            final LinearLayout display_date_range = (LinearLayout) view
                    .findViewById(R.id.display_date_range);
            if (display_date_range != null) {
                display_date_range.setVisibility(bSet ? View.VISIBLE
                        : View.GONE);
            }

            final TextView select_date_range = (TextView) view
                    .findViewById(R.id.select_date_range);
            if (select_date_range != null) {
                select_date_range
                        .setText(bSet ? R.string.btnClearDateRange
                                : R.string.btnSelectDateRange);
            }
        }
    }

    private boolean isDateRangeSet() {
        // A range with only one bound set counts as unset.
        final boolean bSet = (fromDate != -1 && toDate != -1);
        return bSet;
    }

    /**
     * set the items for the list
     */
    private void setListViewItems() {
        // Builds items in this order: the pending title and pending rows, then the history title,
        // then posted rows with a date header before each new date.
        final Transaction trans[] = MBWebServices.transactions;
        final Transaction ptrans[] = MBWebServices.pending_transactions;

        final Resources res = fragmentActivity.getResources();

        items.clear();
        if (ptrans != null && ptrans.length > 0) {
            items.add(res.getString(R.string.sectionTitleTransactionPending));
            for (final Transaction t : ptrans) {
                items.add(t);
            }
        }

        if (trans != null && trans.length > 0) {
            String s;
            // Starting at 0 makes the first posted row get a header unless its date is 0.
            long lastDate = 0;
            items.add(res.getString(R.string.sectionTitleTransactionHistory));
            for (int i = 0; i < trans.length; i++) {

                // In card mode an entry with STMT_CYCLE_DATE is not shown as a row; the first such
                // entry only seeds the statement list.
                if (isCC) {
                    if (trans[i].extra != null) {
                        s = trans[i].extra
                                .get("STMT_CYCLE_DATE");
                    } else {
                        s = null;
                    }

                    if (s != null) {
                        if (statements.size() == 0) {
                            createStatementsSelect(s);
                        }
                        continue;
                    }
                }
                // A HAS_MORE row gets no header and leaves lastDate unchanged. For example, dates
                // A, A, B give header A, row, row, header B, row.
                if (trans[i].date != lastDate
                        && !"true".equals(trans[i].extra
                                .get("HAS_MORE"))) {
                    items.add(Util.getDateString(trans[i].date));
                    lastDate = trans[i].date;
                }
                items.add(trans[i]);
            }
        }

        // The message appears only when both arrays are empty; a posted array that holds only
        // statement entries still leaves the history title in place.
        if (items.size() == 0) {
            items.add(res.getString(R.string.noTransactionsMsg));
        }

        // Runs after the loop because the statement list may have just been filled.
        setDateRangeBar();
    }

    private void createStatementsSelect(final String sStatementDate) {

        // The value is epoch milliseconds as text; a non-numeric value throws
        // NumberFormatException.
        final Date date = new Date(Long.parseLong(sStatementDate));
        // The deprecated Date getters give the local year minus 1900, the month and the day, so
        // the time of day is dropped.
        final Calendar cal = new GregorianCalendar(date.getYear() + 1900,
                date.getMonth(), date.getDate());
        // One label plus twelve dated entries.
        final int size = 13;

        statements.add(fragmentActivity.getResources().getString(
                R.string.currentSelectStatement));
        for (int i = 1; i < size; i++) {
            // Steps back one month each pass from the cycle date, so the first dated entry is one
            // month before it. Once a short month clamps the day (31 becomes 30, or 28 in
            // February), the later entries keep the clamped day.
            cal.add(Calendar.MONTH, -1);
            statements.add(Util.getDateString(Util.calendarToLong(cal)));
        }
    }

    /**
     * Callback for getTransactions. A null result only clears actionClicked; an empty result on a
     * non-card account shows the no-transactions-in-range error and leaves the fields unchanged.
     */
    public void getTransactionsDidFinish(final AndHttpReq req,
            final AndHttpResp resp, final Transaction[] transactions) {
        actionClicked = false;
        if (transactions != null) {
            if (transactions.length == 0 && !isCC) {
                Errors.display(fragmentActivity.getResources().getInteger(
                        R.integer.ERR_V_NO_TRANSACTIONS_IN_RANGE));
            } else {
                // get from/to date
                final Object fromSession = Session
                        .getVal("from_date");
                // The fields follow Session only after a usable result, so onReactivate keeps
                // seeing a difference until a fetch succeeds.
                fromDate = fromSession == null ? -1 : (Long) fromSession;
                final Object toSession = Session.getVal("to_date");
                toDate = (toSession == null) ? -1 : (Long) toSession;
                // set items text
                splitTransactions(transactions);
                // items and the adapter are changed only inside this UI-thread runnable.
                fragmentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        setListViewItems();
                        // The view cache is sized and filled for the old item list; without this
                        // reset, old rows would show at reused positions.
                        thisAdapter.clearViews();
                        thisAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Static, and overwrites both shared arrays. A row whose extra map has any "pending" value
     * goes to pending; every other row goes to posted. A null input leaves both arrays empty.
     */
    public static void splitTransactions(final Transaction[] transactions) {
        final ArrayList<Transaction> trans = new ArrayList<Transaction>();
        final ArrayList<Transaction> ptrans = new ArrayList<Transaction>();
        if (transactions != null) {
            for (final Transaction transaction : transactions) {
                if (transaction.extra != null
                        && transaction.extra
                                .get("pending") != null) {
                    ptrans.add(transaction);
                } else {
                    trans.add(transaction);
                }
            }
        }
        MBWebServices.transactions = trans.toArray(new Transaction[trans
                .size()]);
        MBWebServices.pending_transactions = ptrans
                .toArray(new Transaction[ptrans.size()]);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
            final int position, final long id) {
        LogCat.Log(LogCat.d, thisFragment, ".onItemClick: "
                + view.getTag() + ", pos:" + position + ", id:" + "id");
        // Ignored while offline or while another request is running.
        if (Util.isNetworkDisconnected(true) || actionClicked) {
            return;
        }
        Object o = items.get(position);
        // Headers and messages are not clickable.
        if(!(o instanceof Transaction)) {
        	return;
        }
        final Transaction tran = (Transaction) o;
        // Only check rows start a check-image request, and actionClicked stays set until
        // getCheckImageDidFinish runs.
        if ("true".equals(tran.extra
                        .get("check"))) {
            Alerts.getInstance().showPleaseWait(
                    fragmentActivity
                            .getResources()
                            .getString(
                                    R.string.retrieving_checkdetails),
                    fragmentActivity);
            actionClicked = true;
            final UserBean user = (UserBean) Session
                    .getVal("user_Bean");
            MBWebServices.getInstance().getCheckImage(user,
                            tran, thisFragment);
        }
    }

    public void getCheckImageDidFinish(final AndHttpReq req,
            final AndHttpResp resp, final CheckImage checkImage) {
        // A null image only clears the flag, so the user stays on the list.
        actionClicked = false;
        LogCat.Log(LogCat.d, thisFragment, ".getCheckImageDidFinish");
        if (checkImage != null) {
            LogCat.Log(LogCat.d, thisFragment,
                            ".checkImage not null");
            // The image is handed over through a static field before the check screen is opened.
            CheckImage_Fragment.checkImage = checkImage;
            fragmentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragmentActivity
                            .replaceFragment(new CheckImage_Fragment());
                }
            });
        }
    }

    /**
     * Refetches only when Session holds a from date that differs from the fields in either bound;
     * for example, fields -1/-1 and Session X/Y send X and Y.
     */
    @Override
    public void onReactivate() {
        // get from/to date
        final Object fromSession = Session.getVal("from_date");
        // The fields are not updated here; getTransactionsDidFinish copies these values in after
        // the fetch.
        final long newFromDate = fromSession == null ? -1
                : (Long) fromSession;
        final Object toSession = Session.getVal("to_date");
        final long newToDate = (toSession == null) ? -1 : (Long) toSession;

        // check if we need to get the transactions
        if (newFromDate != -1 && (newFromDate != fromDate
                || newToDate != toDate)) {
            Alerts.getInstance()
                    .showPleaseWait(
                            fragmentActivity.getResources().getString(
                                    R.string.retrieving_transactions),
                            fragmentActivity);
            MBWebServices.getInstance().getTransactions(
                    (UserBean) Session.getVal("user_Bean"),
                    MBWebServices.account, String.valueOf(newFromDate),
                    String.valueOf(newToDate), thisFragment);
        }

        // Redrawn from the fields, which still hold the old range until the callback arrives.
        if (view != null) {
            if (view.findViewById(R.id.date_range) != null) {
                setDateRangeBar();
            }
        }
    }

    /**
     * Keeps one view per position in its own cache and never reuses convertView; getItem returns
     * the position, not the row object.
     */
    private class SectionAdapter extends BaseAdapter
    {
        /**
         * Sized to the item count when first used; cleared by clearViews when items change.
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
        public Object getItem(final int position) {
            return position;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView,
                final ViewGroup parent) {
            final Object o = items.get(position);
            final Resources res = fragmentActivity.getResources();
            // get the view
            View view;
            // Strings are classified by comparing them with the resource texts; any other string
            // is a date header.
            if (o instanceof String) {
                if (o.equals(res
                        .getString(R.string.sectionTitleTransactionPending))
                        || o.equals(res
                                .getString(R.string.sectionTitleTransactionHistory))) {
                    view = getLayoutView(position, R.layout.account_hist_section,
                            parent);
                } else if (o.equals(res
                        .getString(R.string.noTransactionsMsg))) {
                    view = getLayoutView(position,
                            R.layout.account_hist_empty, parent);
                } else {
                    view = getLayoutView(position,
                            R.layout.account_hist_datesection, parent);
                }
                final TextView tv = (TextView) view.findViewById(R.id.title);
                if (tv != null) {
                    tv.setText((String) o);
                }
            } else {
                final Transaction item = (Transaction) items.get(position);
                // A HAS_MORE row gets its own layout and no amount, memo or date binding.
                if ("true".equals(item.extra
                        .get("HAS_MORE"))) {
                    LogCat.Log(LogCat.d, thisFragment,
                            " has more transactions...");
                    view = getLayoutView(position,
                            R.layout.account_hist_itemhasmore, parent);
                } else {
                    view = getLayoutView(position, R.layout.account_hist_item,
                            parent);

                    // title
                    TextView tv = (TextView) view.findViewById(R.id.title);
                    if (tv != null) {
                        tv.setText(item.description);
                    }

                    // amount
                    String amount = MBWebServices
                            .formatAmountForDisplay(item.amount);
                    // show negative amounts in parentheses; for credit cards
                    // the sign is inverted
                    if (isCC) {
                        if (amount.indexOf('-') == 0) {
                            amount = amount.replace("-", "");
                        } else {
                            amount = "(" + amount + ")";
                        }
                    } else {
                        if (amount.indexOf('-') == 0) {
                            // For other accounts "-5.00" becomes "(5.00)"; amounts without a
                            // leading '-' are shown as formatted.
                            amount = amount.replace('-', '(') + ")";
                        }
                    }

                    tv = (TextView) view.findViewById(R.id.amount);
                    if (tv != null) {
                        tv.setText(amount);
                    }

                    tv = (TextView) view.findViewById(R.id.memo);
                    if (tv != null) {
                        // has check
                        if ("true".equals(item.extra
                                .get("check"))) {
                            final View rightArrow = view
                                    .findViewById(R.id.rightArrow);
                            if (rightArrow != null) {
                                rightArrow.setVisibility(View.VISIBLE);
                            }

                            if (item.referenceId != null
                                    && item.referenceId.length() > 0) {
                                final SpannableString content = new SpannableString(
                                        "#" + item.referenceId);
                                content.setSpan(new UnderlineSpan(), 0,
                                        content.length(), 0);
                                tv.setText(content);
                                tv.setTextColor(Color.BLUE);
                                tv.setVisibility(View.VISIBLE);
                            } else {
                                tv.setVisibility(View.GONE);
                            }
                        } else {
                            final String memo = item.extra
                                    .get("MEMO");
                            if (memo != null && memo.length() > 0) {
                                tv.setText(memo);
                                tv.setVisibility(View.VISIBLE);
                            } else {
                                // INVISIBLE rather than GONE keeps the memo line's space in rows
                                // without a memo.
                                tv.setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    // pending date
                    tv = (TextView) view.findViewById(R.id.date);
                    if (tv != null) {
                        // Only pending rows show their own date; posted rows sit under a date
                        // header.
                        if (item.extra
                                .get("pending") != null) {
                            tv.setText(Util.getDateString(item.date));
                            tv.setVisibility(View.VISIBLE);
                        } else {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
            view.setFocusable(false);
            return view;
        }

        /**
         * Inflates once per position and then returns the cached view whatever layoutId is asked
         * for later, so clearViews must follow any change to items; positions past the cache size
         * return null.
         */
        private View getLayoutView(final int position, final int layoutId,
                final ViewGroup parent) {
            View v = null;
            if (views == null) {
                views = new View[getCount()];
            }
            if (position < views.length) {
                if (views[position] == null) {
                    views[position] = inflater.inflate(layoutId, parent,
                            false);
                }
                v = views[position];
            }
            return v;
        }
    }
}
