/*
 * Shows a bill-pay payee screen in one of four modes, read from the Session key
 * "payees_payee_operation": the user's account payees with a type-ahead filter, an empty biller
 * search form, or bank search results by name or by phone. onCreate fixes the mode and the swipe
 * threshold, and onCreateView inflates the layout. onResume builds the adapter, shows the controls
 * for the mode and fills the list from the Session "payees_object" cache; in account mode it falls
 * back to the "billpay_payees" cache, then to a server fetch. Web-service callbacks update the
 * cache and post UI work to the UI thread; search and delete completions move on by replacing this
 * fragment with a fresh instance, which rereads the mode. Row taps store the chosen payee and a
 * follow-on mode in Session and open the manage-payee fragment, and a horizontal swipe on an
 * account payee asks to delete it.
 */
package com.sybase.base.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.CachedData;
import com.sybase.base.beans.Payee;
import com.sybase.base.beans.Payees;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.util.ArrayList;

public class BillPay_Payee_List_Fragment extends BaseListFragment
{
    /**
     * Mode values stored under the Session key "payees_payee_operation"; onCreate reads the key
     * once, so a mode change takes effect only through a new fragment instance.
     */
    public static final String OPERATION_SEARCH = "operation_search";
    public static final String OPERATION_SHOW_ACCOUNT_PAYEES = "operation_show_account_payees";
    public static final String OPERATION_SHOW_PHONE_SEARCH_RESULTS = "operation_show_phone_search_results";
    public static final String OPERATION_SHOW_NAME_SEARCH_RESULTS = "operation_show_name_search_results";

    /**
     * A search counts as a phone search only when its text is exactly this many digits, as checked
     * by isPhoneSearch.
     */
    private static final int PHONE_SEARCH_DIGITS = 10;
    /**
     * Points to the last instance that created its view; payee loading and deletion pass it to the
     * web service as the callback target, so results reach the newest screen.
     */
    protected static Fragment   thisFragment = null;
    protected LayoutInflater inflater;
    /**
     * Rows currently shown; setListViewItems repoints this at the list held by the Payees object.
     */
    protected ArrayList<Payee> items = new ArrayList<Payee>();

    /**
     * Set true when a search request starts; set false when the search fails validation, when a
     * search, payee-load or cancel callback arrives, or when the delete confirmation is declined.
     */
    protected boolean actionClicked = false;

    protected ContentAdapter contentAdapter = null;
    protected Payees payees;
    protected View view = null;
    protected ViewGroup container = null;

    private String operation;
    private static final int SWIPE_MIN_DISTANCE = 100;
    /**
     * Pixel distance that a finger must move sideways to count as a swipe, and may not exceed
     * vertically for either a tap or a swipe; stays 100 unless onCreate derives it from the view
     * configuration.
     */
    private int nSwipeMinDistance = SWIPE_MIN_DISTANCE;
    private Payee payee;
    private BillerTouchHandler touchHandler;
    View.OnTouchListener touchListener;
    /**
     * The watchers are kept in fields so the init methods can remove the previous one before
     * adding a new one when onResume runs again.
     */
    private TextWatcher filterWatcher;
    private TextWatcher formatWatcher;
    private TextWatcher searchWatcher;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Defaults to the account-payee list when no mode has been stored.
        operation = (String)Session.getVal("payees_payee_operation", "operation_show_account_payees");
        if (OPERATION_SHOW_ACCOUNT_PAYEES.equals(operation))
        {
            titleId = R.string.billpay_payeeAccountListTitle;
        }
        else
        {
            titleId = R.string.billpay_payeeBankListTitle;
        }

        // Cleared here so onResume takes the payee data from Session rather than from a leftover
        // reference.
        payees = null;

        // Resize mode shrinks the layout above the soft keyboard so the search field and list stay
        // visible while typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        touchHandler = new BillerTouchHandler();
        // All rows share this listener and therefore one handler, whose stored down position
        // belongs to the latest ACTION_DOWN on any row.
        touchListener = new View.OnTouchListener()
        {
            public boolean onTouch(View arg0, MotionEvent arg1)
            {
                return touchHandler.onTouch(arg0, arg1);
            }
        };
        
        ViewConfiguration viewConfig = null;
        if (ViewConfiguration.class != null) viewConfig = ViewConfiguration.get(getActivity());
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        if (viewConfig != null && metrics != null)
        {
            nSwipeMinDistance = viewConfig.getScaledTouchSlop();
            // Scales the touch slop by densityDpi over the 160 dpi baseline. For example, a slop
            // of 24 at densityDpi 320 gives 24 * 320 / 160 = 48 pixels. Multiplying before
            // dividing keeps the integer division from cutting the ratio down to a whole number.
            nSwipeMinDistance = nSwipeMinDistance * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Stored statically so web-service callbacks and dialog handlers reach the fragment that
        // owns the current view.
        thisFragment = this;
        this.inflater = inflater;
        this.container = container;

        view = inflater.inflate(R.layout.billpay_payee_list, container, false);

        return view;
    }

    @Override public void onResume()
    {
        // Selects the first sub tab before the base class resumes.
        setSubTabNavBtn(0);

        super.onResume();
        // A new adapter is built on each resume around the current items list; setListViewItems
        // later replaces its contents.
        contentAdapter = new ContentAdapter(this.getActivity(), R.layout.billpay_payee_listitem, items);
        ListView listview = getListView();

        // The header and footer are added only once per ListView, and before setAdapter, which
        // older platform versions require for header views.
        if (listview.getHeaderViewsCount() == 0)
        {
            listview.addHeaderView(View.inflate(getActivity(), R.layout.billpay_payee_listheader, null));
            listview.addFooterView(View.inflate(getActivity(), R.layout.billpay_payee_listfooter, null));
        }
        listview.setAdapter(contentAdapter);
        listview.setFastScrollEnabled(false);
        contentAdapter.notifyDataSetChanged();

        // Payees cached by earlier callbacks or searches. This may be null on first entry; account
        // mode then loads it from another cache or from the server.
        payees = (Payees)Session.getVal("payees_object");

        if (OPERATION_SHOW_ACCOUNT_PAYEES.equals(operation))
        {
            initializeFilteredList();
            initializeAccountPayeesDisplay();
        }
        else if (OPERATION_SEARCH.equals(operation))
        {
            initializeBillerSearch();
            displaySearch();
        }
        else if (OPERATION_SHOW_NAME_SEARCH_RESULTS.equals(operation) 
              || OPERATION_SHOW_PHONE_SEARCH_RESULTS.equals(operation))
        {
            initializeBillerSearch();
            if (OPERATION_SHOW_NAME_SEARCH_RESULTS.equals(operation))
            {
                displayNameSearchResults();
            }
            else
            {
                displayPhoneSearchResults();
            }
        }
        
        // Fills the list from whatever payees now holds. When a server fetch was started above,
        // this is still null, and the list stays empty until handleGetBillPayPayeesResults runs.
        setListViewItems(payees);
    }

    /**
     * handleGetBillPayPayeesResults Callback function for the complete of the retrieval of the list of Payees
     * @param request
     * @param resp
     * @param accountPayees
     */
    public void handleGetBillPayPayeesResults(AndHttpReq request, AndHttpResp resp, Payee[] accountPayees)
    {
        // Dismisses the wait alert shown by initializeAccountPayeesDisplay before the fetch.
        Alerts.getInstance().dismissAlert();
        actionClicked = false;
        
        // Builds a fresh Payees from the fetched account payees and caches it in place of any
        // earlier Payees object.
        payees = new Payees();
        payees.setAccountPayees(accountPayees);
        Session.setVal("payees_object", payees);

        // The callback may arrive on a network thread, and adapter and view changes must run on
        // the UI thread.
        fragmentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                setListViewItems(payees);
            }
        });

    }

    /**
     * Shows the account-list controls, then resolves payees in order: the Session "payees_object"
     * already read in onResume, then the "billpay_payees" cache, then a server request whose
     * result arrives in handleGetBillPayPayeesResults.
     */
    public void initializeAccountPayeesDisplay()
    {
        displayAccountPayees();

        if (payees == null)
        {
            CachedData cachedData = (CachedData)Session.getVal("billpay_payees");
            if (cachedData != null)
            {
                // The cache holds its payload untyped; for this key it is expected to be a Payee
                // array.
                Payee[] accounts = (Payee[])cachedData.data;
                if (accounts != null)
                {
                    payees = new Payees();
                    payees.setAccountPayees(accounts);
                    Session.setVal("payees_object", payees);
                }
            }
        }

        if (payees == null)
        {
            // The wait alert stays up until the callback dismisses it.
            Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().getString(R.string.billpay_gettingPayees), fragmentActivity);
            MBWebServices.getInstance().getPayees((UserBean)Session.getVal("user_Bean"), thisFragment);
        }
    }

    /**
     * Turns the search field into a live filter over account payees. Each keystroke rebuilds the
     * list from the full list in payees, so deleting characters widens the results again.
     */
    private void initializeFilteredList()
    {
        // This text watcher filters the list as the user types characters.
        EditText payeeSearch = (EditText)view.findViewById(R.id.editText_PayeeSearch);
        if (payeeSearch != null)
        {
            payeeSearch.setOnEditorActionListener(new EditTextActionSearchListener());
            payeeSearch.removeTextChangedListener(filterWatcher);
            payeeSearch.addTextChangedListener(filterWatcher = new TextWatcher()
            {
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    String searchQuery = "";

                    if (s == null) searchQuery = "";
                    else
                        searchQuery = s.toString().toLowerCase(java.util.Locale.US);

                    Payees filteredPayees = new Payees();

                    ArrayList<Payee> filteredItems = new ArrayList<Payee>();

                    ArrayList<Payee> accountItems = new ArrayList<Payee>();

                    // Splitting on single spaces gives one token per word. For example, "elec gas"
                    // gives ["elec", "gas"], and a payee named "City Electric" matches on "elec".
                    // Empty text yields [""], while text made only of spaces yields an empty array
                    // because trailing empty tokens are dropped.
                    String[] queryArray = searchQuery.split(" ");

                    if (queryArray.length > 0)
                    {
                        if (OPERATION_SHOW_ACCOUNT_PAYEES.equals(OPERATION_SHOW_ACCOUNT_PAYEES)){
                            accountItems = payees.accountPayees;
                        }
                        else
                        {
                            accountItems = payees.bankPayees;
                        }
                        for (Payee item : accountItems)
                        {
                            String name = item.name.toLowerCase(java.util.Locale.US);
                            String nickName = (item.getNickname() == null ? "" : item.getNickname().toLowerCase(java.util.Locale.US));
                            for (String str : queryArray)
                            {
                                // A payee is kept as soon as one token appears in its lowercase
                                // name or nickname. Empty tokens from doubled spaces are skipped
                                // unless the query is a single token, so an empty field matches
                                // every payee, since every string contains "".
                                if ((str.length() > 0 || queryArray.length == 1) && (name.contains(str) || nickName.contains(str)))
                                {
                                    filteredItems.add(item);
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        filteredItems.addAll(accountItems);
                    }

                    if (filteredItems.size() > 0)
                    {
                        filteredPayees.setAccountPayees(filteredItems);
                        setListViewItems(filteredPayees);
                    }
                    else
                    {
                        // A lone space is exempt. For any other text with no matches, the field is
                        // emptied and the no-match alert is shown.
                        if (!" ".equals(String.valueOf(s)))
                        {
                            Util.setText(getView(), R.id.editText_PayeeSearch, "");
                            Alerts.getInstance().showAlert(getString(R.string.payeeAddPayee_filterNoneFound),
                                    getString(R.string.payeeAddPayee_filterNoneFoundNote), fragmentActivity);
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                public void afterTextChanged(Editable s)
                {

                }
            });
        }
    }

    /**
     * Prepares the search field for biller search. It attaches a phone formatter, a watcher that
     * enables the search button only for acceptable text, and a search-key action that validates
     * and submits; it then restores the last search text from Session.
     */
    private void initializeBillerSearch()
    {
        final EditText payeeSearch = (EditText)view.findViewById(R.id.editText_PayeeSearch);
        if (payeeSearch != null)
        {

            payeeSearch.setHint(R.string.payeeAddPayee_searchHint);
            // Removing the previous watchers first keeps repeated onResume calls from stacking
            // duplicate listeners.
            payeeSearch.removeTextChangedListener(searchWatcher);
            payeeSearch.removeTextChangedListener(formatWatcher);
            // Below API level 14 the typed text stays unformatted; submitSearch strips non-digits
            // either way, so phone detection does not depend on the formatter.
            if (android.os.Build.VERSION.SDK_INT >= 14)
            {
                payeeSearch.addTextChangedListener(formatWatcher = new PhoneNumberFormattingTextWatcher());
            }

            payeeSearch.addTextChangedListener(searchWatcher = new TextWatcher()
            {
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                public void afterTextChanged(Editable s)
                {
                    String searchText = s.toString();
                    Button searchAgain = (Button)fragmentActivity.findViewById(R.id.searchResult_searchAgainButton);
                    if (searchAgain != null)
                    {
                        searchAgain.setEnabled(false);
                        // The button is disabled first. It is re-enabled when it carries the
                        // search-again label, or when canEnableSearch accepts the text; in search
                        // mode displaySearch gives it the plain search label, so only valid text
                        // enables it there.
                        if (getString(R.string.payeeAddPayee_searchAgainButton).equals(searchAgain.getText()) 
                         || canEnableSearch(searchText))
                        {
                            searchAgain.setEnabled(true);
                        }
                    }
                }
            });

            payeeSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    String searchText = payeeSearch.getText().toString();
                    boolean handled = false;
                    // Other editor actions, and text rejected by canEnableSearch, return false so
                    // the system handles them normally.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH && canEnableSearch(searchText))
                    {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

                        // Stored before submitting so submitSearch uses this exact text rather
                        // than rereading the field.
                        Session.setVal("payees_search_text", searchText);

                        // This first length check counts the raw text, formatting characters
                        // included; submitSearch checks again after reducing phone input to
                        // digits.
                        if (searchText.length() < fragmentActivity.getResources().getInteger(R.integer.billpayManagePayeesMinSearchLength)){
                            Alerts.getInstance().showAlert(getString(R.string.payeeAddPayeeDialog_search), 
                            getString(R.string.payeeAddPayee_searchError), fragmentActivity);
                        }
                        else
                        {
                            submitSearch();
                        }
                        handled = true;
                    }
                    return handled;
                }
            });

            // Refilling the field from Session shows the previous query on the result screens, and
            // setText runs the watchers above, so the search button state updates too. Phone
            // queries are stored as ten digits and reformatted for display.
            String searchQuery = (String)Session.getVal("payees_search_text", "");
            if (!"".equals(searchQuery))
            {
                if (isPhoneSearch(searchQuery))
                {
                    payeeSearch.setText(Util.formatPhoneNumber(searchQuery));
                }
                else
                {
                    payeeSearch.setText(searchQuery);
                }
            }
        }
    }

    /**
     * Points items at the account or bank list for the current mode and reloads the adapter; a
     * null argument leaves the list unchanged.
     */
    private void setListViewItems(Payees payees)
    {
        if (payees != null)
        {
            if (OPERATION_SHOW_ACCOUNT_PAYEES.equals(operation))
            {
                items = payees.accountPayees;

                TextView warningMsg = (TextView)fragmentActivity.findViewById(R.id.textView_payPeoplePayeeListErrWarnMsg);
                if (warningMsg != null)
                {
                    // Only account mode shows a no-payees warning; when the warning view is not
                    // found, this step is skipped.
                    if (items.size() == 0)
                    {
                        warningMsg.setText(fragmentActivity.getResources().getString(R.string.billpay_payee_noAccountPayees));
                        warningMsg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        warningMsg.setVisibility(View.GONE);
                    }
                }
            }
            else
            {
                items = payees.bankPayees;

                // In search mode an empty bank list is the normal starting state, so the
                // no-results panel appears only on the result screens.
                if (items.size() == 0 && !OPERATION_SEARCH.equals(operation))
                {
                    displayNoSearchResults();
                }
            }

            // setContent clears and refills the ArrayAdapter's storage, and notifyDataSetChanged
            // redraws the rows.
            contentAdapter.setContent(items);
            contentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the manage-payee fragment for a tapped row, after storing the row's payee and a
     * follow-on mode in Session for that fragment to read.
     */
    private void handleClick(View view)
    {
        // The tag is the payee that ContentAdapter.getView bound to this row.
        Payee payee = (Payee)view.getTag();
        Session.setVal("payees_payee", payee);

        if (OPERATION_SHOW_ACCOUNT_PAYEES.equals(operation))
        {
            Session.setVal("payees_payee_operation", "operation_edit");
        }
        else if (OPERATION_SHOW_NAME_SEARCH_RESULTS.equals(operation))
        {
            Session.setVal("payees_payee_operation", "operation_from_name_search");
        }
        else if (OPERATION_SHOW_PHONE_SEARCH_RESULTS.equals(operation))
        {
            String phoneNumber = String.valueOf(Util.getText(getView(), R.id.editText_PayeeSearch));
            // An empty phone number is filled in with the field's text, so the number searched for
            // carries over to the payee.
            if ("".equals(payee.getPhoneNumber()))
            {
                payee.setPhoneNumber(phoneNumber);
            }
            Session.setVal("payees_payee_operation", "operation_from_phone_search");
        }
        fragmentActivity.replaceFragment(new BillPay_Payee_ManageFragment());
    }

    // ============================================================================
    // Click Handlers
    // ============================================================================
    @Override public void clickHandler(View view)
    {
        LogCat.Log(LogCat.d, thisFragment, ".clickHandler: " + view.getId());

        if (view.getId() == R.id.addPayeeBtn)
        {
            // Clearing the stored payee lets the add flow start without a previous selection.
            Session.remVal("payees_payee");
            displayAddDialog();
        }
        else if (view.getId() == R.id.searchResult_searchAgainButton)
        {
            // In search mode the button submits. On the result screens it instead clears the bank
            // results and the stored text and reopens this fragment in search mode, giving an
            // empty search form.
            if (OPERATION_SEARCH.equals(operation))
            {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                // Removing the stored text makes submitSearch read the field instead of a previous
                // query.
                Session.remVal("payees_search_text");
                submitSearch();
            }
            else
            {
                payees.bankPayees.clear();
                Session.remVal("payees_search_text");
                Session.setVal("payees_payee_operation", OPERATION_SEARCH);
                fragmentActivity.replaceFragment(new BillPay_Payee_List_Fragment());
            }
        }
        else if (view.getId() == R.id.searchResult_manualButton)
        {
            // Starts a manual payee prefilled with the search text: as its name after a name
            // search, or as its phone number after a phone search.
            Payee payee = new Payee();

            String searchText = String.valueOf(Util.getText(getView(), R.id.editText_PayeeSearch));

            if (OPERATION_SHOW_NAME_SEARCH_RESULTS.equals(operation))
            {
                payee.setName(searchText);
            }
            else if (OPERATION_SHOW_PHONE_SEARCH_RESULTS.equals(operation))
            {
                payee.setPhoneNumber(searchText);
            }

            Session.setVal("payees_payee", payee);
            Session.setVal("payees_payee_operation", "operation_add_manual");
            fragmentActivity.replaceFragment(new BillPay_Payee_ManageFragment());
        }
    }

    /**
     * Shows a full-screen untitled dialog offering search, manual add or cancel. Search and manual
     * add set the mode in Session and then replace this fragment.
     */
    private void displayAddDialog()
    {
        Activity activity = thisFragment.getActivity();
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.setContentView(R.layout.billpay_addpayee);

        // Set the handler to handle the search payee scenario.
        Button searchBtn = (Button)dialog.findViewById(R.id.searchBtn);
        if (searchBtn != null)
        {
            searchBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    dialog.dismiss();
                    // Guarded because the dialog can be opened before payees has been loaded.
                    if (payees != null) payees.bankPayees.clear();
                    Session.remVal("payees_search_text");
                    Session.setVal("payees_payee_operation", OPERATION_SEARCH);
                    fragmentActivity.replaceFragment(new BillPay_Payee_List_Fragment());
                }
            });

        }

        // Set the handler to handle opening a screen to add a manual payee.
        Button manualBtn = (Button)dialog.findViewById(R.id.manualBtn);
        if (manualBtn != null)
        {
            manualBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    dialog.dismiss();
                    Session.setVal("payees_payee_operation", "operation_add_manual");
                    fragmentActivity.replaceFragment(new BillPay_Payee_ManageFragment());
                }
            });
        }

        // Set the handler to simply dismiss the dialog and perform no other work.
        Button cancelBtn = (Button)dialog.findViewById(R.id.cancelBtn);
        if (cancelBtn != null)
        {
            cancelBtn.setOnClickListener(new android.view.View.OnClickListener()
            {
                public void onClick(View v)
                {
                    dialog.cancel();
                }
            });
        }

        dialog.show();
        // Width and height are set to MATCH_PARENT on a copy of the shown dialog's window
        // attributes, so the dialog fills the screen behind its transparent background.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        dialog.getWindow().setAttributes(lp);
    }

    // ============================================================================
    // Display Functions
    // ============================================================================

    private void displayAccountPayees()
    {
        // Account mode shows only the add button among these controls. Each display method sets
        // all six controls, so the previous mode leaves nothing visible behind.
        Util.setVisibility(view, R.id.textView_payPeoplePayeeListErrWarnMsg, View.GONE);
        Util.setVisibility(view, R.id.addPayeeBtn, View.VISIBLE);
        Util.setVisibility(view, R.id.searchResult_message, View.GONE);
        Util.setVisibility(view, R.id.searchResult_messageDetail, View.GONE);
        Util.setVisibility(view, R.id.searchResult_searchAgainButton, View.GONE);
        Util.setVisibility(view, R.id.searchResult_manualButton, View.GONE);
    }

    private void displaySearch()
    {
        Util.setVisibility(view, R.id.textView_payPeoplePayeeListErrWarnMsg, View.GONE);
        Util.setVisibility(view, R.id.addPayeeBtn, View.GONE);
        Util.setVisibility(view, R.id.searchResult_message, View.GONE);
        Util.setVisibility(view, R.id.searchResult_messageDetail, View.GONE);
        Util.setVisibility(view, R.id.searchResult_searchAgainButton, View.VISIBLE);

        // The button starts disabled and with the plain search label; the watcher in
        // initializeBillerSearch enables it once the field holds acceptable text.
        Button btn = (Button)view.findViewById(R.id.searchResult_searchAgainButton);
        if (btn != null)
        {
            btn.setText(fragmentActivity.getString(R.string.payeeAddPayee_searchButton));
            btn.setEnabled(false);
        }

        Util.setVisibility(view, R.id.searchResult_manualButton, View.GONE);
    }

    private void displayNoSearchResults()
    {
        Util.setVisibility(view, R.id.textView_payPeoplePayeeListErrWarnMsg, View.GONE);
        Util.setVisibility(view, R.id.addPayeeBtn, View.GONE);
        Util.setVisibility(view, R.id.searchResult_message, View.VISIBLE);
        Util.setVisibility(view, R.id.searchResult_messageDetail, View.VISIBLE);
        Util.setVisibility(view, R.id.searchResult_searchAgainButton, View.VISIBLE);
        Util.setVisibility(view, R.id.searchResult_manualButton, View.VISIBLE);

        // Shown when a result screen receives an empty bank list; it offers another search or
        // manual entry.
        Util.setText(view, R.id.searchResult_message, fragmentActivity.getString(R.string.payeeAddPayee_searchNoneFound));
        Util.setText(view, R.id.searchResult_messageDetail, fragmentActivity.getString(R.string.payeeAddPayee_searchNoneFoundNote));
    }

    private void displayNameSearchResults()
    {
        Util.setVisibility(view, R.id.textView_payPeoplePayeeListErrWarnMsg, View.GONE);
        Util.setVisibility(view, R.id.addPayeeBtn, View.GONE);
        Util.setVisibility(view, R.id.searchResult_message, View.VISIBLE);
        Util.setVisibility(view, android.R.id.list, View.VISIBLE);
        Util.setVisibility(view, R.id.searchResult_messageDetail, View.VISIBLE);
        Util.setVisibility(view, R.id.searchResult_searchAgainButton, View.VISIBLE);
        Util.setVisibility(view, R.id.searchResult_manualButton, View.VISIBLE);
        // Only the headline is set here; the detail line keeps whatever text it already holds,
        // unlike the phone results screen, which sets both lines.
        Util.setText(view, R.id.searchResult_message, fragmentActivity.getString(R.string.payeeAddPayee_searchNameFound));
    }

    private void displayPhoneSearchResults()
    {
        Util.setVisibility(view, R.id.textView_payPeoplePayeeListErrWarnMsg, View.GONE);
        Util.setVisibility(view, R.id.addPayeeBtn, View.GONE);
        Util.setVisibility(view, R.id.searchResult_message, View.VISIBLE);
        Util.setVisibility(view, android.R.id.list, View.VISIBLE);
        Util.setVisibility(view, R.id.searchResult_messageDetail, View.VISIBLE);
        Util.setVisibility(view, R.id.searchResult_searchAgainButton, View.VISIBLE);
        Util.setVisibility(view, R.id.searchResult_manualButton, View.VISIBLE);

        Util.setText(view, R.id.searchResult_message, fragmentActivity.getString(R.string.payeeAddPayee_searchPhoneFound));
        Util.setText(view, R.id.searchResult_messageDetail, fragmentActivity.getString(R.string.payeeAddPayee_searchPhoneFoundNote));
    }

    // ============================================================================
    // Webservices Implementation
    // ============================================================================

    private void submitSearch()
    {
        // Marks a request in flight; reset below on a validation failure, or in
        // searchPayeesDidFinish.
        actionClicked = true;

        // Text stored by the search-key action takes precedence. The field is read only when
        // nothing is stored, as after the search-again button clears it.
        String searchText = (String)Session.getVal("payees_search_text", "");
        if ("".equals(searchText))
        {
            searchText = String.valueOf(Util.getText(getView(), R.id.editText_PayeeSearch));
        }

        // Digits are extracted to test for a phone number. "(555) 123-4567" gives "5551234567",
        // ten digits, so it goes out as a phone search with digits only. "Acme 24" gives "24", so
        // it is searched by name as typed.
        String phoneText = searchText.replaceAll("[^0-9]", "");

        boolean phoneSearch = isPhoneSearch(phoneText);
        if (phoneSearch)
        {
            searchText = phoneText;
        }
        
        // The minimum length applies after that reduction, so a phone search is measured in
        // digits.
        if (searchText.length() < fragmentActivity.getResources().getInteger(R.integer.billpayManagePayeesMinSearchLength))
        {
            Alerts.getInstance().showAlert(getString(R.string.payeeAddPayeeDialog_search),
                    getString(R.string.payeeAddPayee_searchError), fragmentActivity);
            actionClicked = false;
        }
        else
        {
            // The normalized text is stored so the result screen's field shows it when the new
            // instance restores it.
            Session.setVal("payees_search_text", searchText);
            Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().getString(R.string.payeeAddPayee_waitMessage), fragmentActivity);

            UserBean userBean = (UserBean)Session.getVal("user_Bean");
            // The result mode is stored now so the fragment created in searchPayeesDidFinish opens
            // the matching screen.
            if (phoneSearch){
                Session.setVal("payees_payee_operation", OPERATION_SHOW_PHONE_SEARCH_RESULTS);
            }
            else{
                Session.setVal("payees_payee_operation", OPERATION_SHOW_NAME_SEARCH_RESULTS);
            }
            // The third argument is true for a name search and false for a phone search.
            MBWebServices.getInstance().searchPayees(userBean, searchText, !phoneSearch, this);
        }
    }

    /**
     * Sets the bank results on the cached Payees object, creating one if none is cached. It then
     * pops the current back-stack entry and opens a fresh instance, which reads the result mode
     * set by submitSearch.
     */
    public void searchPayeesDidFinish(AndHttpReq req, AndHttpResp resp, ArrayList<Payee> bankPayees)
    {
        Alerts.getInstance().dismissAlert();
        actionClicked = false;

        Payees payees = (Payees)Session.getVal("payees_object", new Payees());
        payees.setBankPayees(bankPayees);
        Session.setVal("payees_object", payees);

        fragmentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The pop and replace are posted to the UI thread because fragment transactions
                // and the new screen's setup touch views.
                getFragmentManager().popBackStack();
                fragmentActivity.replaceFragment(new BillPay_Payee_List_Fragment());
            }
        });
    }

    /**
     * True only for exactly ten digits with nothing else, so formatted text must first have its
     * non-digits removed, as submitSearch does.
     */
    private boolean isPhoneSearch(String searchText)
    {
        return searchText.matches("^[0-9]{" + PHONE_SEARCH_DIGITS + "}$");
    }
    
    /**
     * Accepts text up to the configured maximum length that matches either the phone or the
     * non-phone pattern from resources. String.matches must match the whole text, so a pattern
     * that fits only part of the input fails.
     */
    private boolean canEnableSearch(String searchText)
    {
        String phoneExpression = getString(R.string.billpayManagePayeesPhoneExpression);
        String nonPhoneExpression = getString(R.string.billpayManagePayeesNonPhoneExpression);
        int maxLength = fragmentActivity.getResources().getInteger(R.integer.billpayManagePayeesMaxSearchLength);
        
        return (searchText.length() <= maxLength && ((searchText.matches(nonPhoneExpression)) || (searchText.matches(phoneExpression)))) ? true : false;
    }

    /**
     * Asks for confirmation before cancelling the payee in the payee field, which the touch
     * handler sets on a swipe. Yes shows a wait alert and sends the cancel request, with
     * thisFragment as the callback.
     */
    private void deletePayee()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
        builder.setTitle(R.string.payeeDeletePayeeConfirm_title);
        String message = getString(R.string.payeeDeletePayeeConfirm_message);
        // The placeholder string from resources is replaced in the message by the payee's name.
        message = message.replace(getString(R.string.payeeDeletePayeeConfirm_nameReplacementText), payee.name);
        builder.setMessage(message);
        builder.setPositiveButton(R.string._Yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                fragmentActivity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        String message = fragmentActivity.getResources().getString(R.string.payeeDeletePayee_pleaseWaitMessage);
                        Alerts.getInstance().showPleaseWait(message, fragmentActivity);

                        UserBean userBean = (UserBean)Session.getVal("user_Bean");
                        MBWebServices.getInstance().cancelPayee(userBean, payee.id, thisFragment);
                    }
                });
            }
        });

        builder.setNegativeButton(R.string._No, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Declining only clears the busy flag; no request is sent.
                actionClicked = false;
            }
        });

        builder.show();
    }

    /**
     * On success, pops the current fragment, removes the payee from the cached account list and
     * reopens this screen in account mode. On failure, it shows the server's title and text when
     * both are non-empty, and otherwise shows nothing.
     */
    public void cancelPayeeDidFinish(AndHttpReq request, AndHttpResp resp, Boolean result, String messageCode, String messageText, String alertTitle)
    {
        Alerts.getInstance().dismissAlert();
        actionClicked = false;
        if (result)
        {
            fragmentActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // The pop comes before the replace, and the mode is reset to account payees so
                    // the new instance lists the remaining payees.
                    fragmentActivity.popFragment();

                    Payees payees = (Payees)Session.getVal("payees_object", new Payees());
                    // Updating the cache lets the new screen show the removal from "payees_object"
                    // without another server fetch.
                    payees.removeAccountPayee(payee);
                    Session.setVal("payees_object", payees);

                    Session.setVal("payees_payee_operation", OPERATION_SHOW_ACCOUNT_PAYEES);
                    fragmentActivity.replaceFragment(new BillPay_Payee_List_Fragment());
                }
            });
        }
        else if (alertTitle != null && alertTitle.length() > 0 && messageText != null && messageText.length() > 0)
        {
            final String fAlertTitle = alertTitle, fMessageText = messageText;
            fragmentActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Alerts.getInstance().showAlert(fAlertTitle, fMessageText, fragmentActivity);
                    actionClicked = false;
                }
            });
        }
    }

    // ============================================================================
    // Local Utility Classes
    // ============================================================================

    private class ContentAdapter extends ArrayAdapter<Payee> implements SectionIndexer
    {

        /**
         * The adapter keeps its own reference to the shown list for getView. The constructor does
         * not add the items to the ArrayAdapter, so getCount stays zero, and no rows show, until
         * the first setContent call.
         */
        private ArrayList<Payee> items;
        /**
         * Section 0 is "#", for payees whose header letter is a digit; sections 1 to 26 are the
         * letters A to Z.
         */
        private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        public ContentAdapter(Context context, int textViewResourceId, ArrayList<Payee> items)
        {
            super(context, textViewResourceId);
            this.items = items;
        }

        public void setContent(ArrayList<Payee> items)
        {
            // Clearing first keeps repeated calls from appending duplicate rows.
            this.clear();
            this.items = items;
            for (Payee item : this.items)
            {
                this.add(item);
            }
        }

        @Override public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            // If view is null, than inflate the list item.
            if (v == null)
            {
                // New rows are inflated with the inflater the fragment saved in onCreateView.
                LayoutInflater inflater = BillPay_Payee_List_Fragment.this.inflater;
                v = inflater.inflate(R.layout.billpay_payee_listitem, null);
            }

            // Rows are bound only for positions inside items. The tag set here is what the touch
            // handler and handleClick read.
            if (this.items != null && position < this.items.size())
            {
                Payee _item = this.items.get(position);
                v.setTag(_item);

                // Set the header visibility
                LinearLayout headerLayout = (LinearLayout)v.findViewById(R.id.header);
                TextView header = (TextView)v.findViewById(R.id.tvHeader);

                if (headerLayout != null)
                {
                    // The header shows its letter only on payees flagged as starting a group; both
                    // the flag and the letter come with the Payee.
                    if (_item.isHeaderVisible == true)
                    {
                        headerLayout.setVisibility(View.VISIBLE);

                        if (header != null) header.setText(_item.sortHeaderLetter);
                    }
                    else
                    {
                        headerLayout.setVisibility(View.GONE);
                    }
                }

                // Set the payee Name
                TextView tv = (TextView)v.findViewById(R.id.payeeItemName);
                if (tv != null)
                {
                    tv.setText(_item.name);

                    // Search results use the normal text size and fixed margins of 8 and 22
                    // pixels. Because operation never changes during this fragment's life, every
                    // recycled row takes the same branch here and in the two checks below.
                    if (!OPERATION_SHOW_ACCOUNT_PAYEES.equals(operation))
                    {
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSizeNormal));
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(tv.getLayoutParams());
                        layoutParams.setMargins(8, 22, 8, 22);
                        tv.setLayoutParams(layoutParams);
                    }
                }

                // Set the payee NickName
                tv = (TextView)v.findViewById(R.id.payeeItemNickName);
                if (tv != null)
                {
                    if (OPERATION_SHOW_ACCOUNT_PAYEES.equals(operation))
                    {
                        tv.setText(_item.getNickname());
                    }
                    else
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                // An "ebillenabled" value of "true", in any letter case, marks an eBill; any other
                // value counts as a plain payee.
                boolean isEBill = "true".equalsIgnoreCase(_item.extra.get("ebillenabled"));
                
                // Set the payee Type (i.e. eBill or Payee)
                tv = (TextView)v.findViewById(R.id.payeeBillType);
                if (tv != null)
                {
                    if (OPERATION_SHOW_ACCOUNT_PAYEES.equals(operation))
                    {
                        int id = isEBill ? R.string.billpay_eBill : R.string.billpay_payee;
                        tv.setText(fragmentActivity.getResources().getString(id));
                    }
                    else
                    {
                        tv.setVisibility(View.GONE);
                    }
                }                
            }

            // Every row gets the shared touch listener, which both opens payees on a tap and
            // deletes them on a swipe.
            v.setOnTouchListener(touchListener);

            return v;
        }

        /**
         * Returns the first row of a section, falling back to earlier sections when nothing
         * matches, and 0 when no section matches at all. For example, section 3 ("C") with no C
         * payees but a B payee at row 4 returns 4.
         */
        public int getPositionForSection(int section)
        {
            // Walk back from the requested section and return the first item
            // whose header letter matches a section.
            for (int i = section; i >= 0; i--)
            {
                // Each section scan covers every row, and the numeric section tries all ten digits
                // per row, so the cost grows with rows times sections.
                for (int j = 0; j < getCount(); j++)
                {
                    if (i == 0)
                    {
                        // For numeric section
                        for (int k = 0; k <= 9; k++)
                        {
                            if (match(getItem(j), String.valueOf(k))) return j;
                        }
                    }
                    else
                    {
                        if (match(getItem(j), String.valueOf(mSections.charAt(i)))) return j;
                    }
                }
            }
            return 0;
        }

        public boolean match(Payee st, String str)
        {
            Boolean _result = false;
            String s1 = null, s2 = null;

            // A payee with no display name never matches, even though the comparison uses
            // sortHeaderLetter rather than the name.
            if (st != null && str != null && st.displayName != null && st.displayName.length() > 0)
            {
                s1 = st.sortHeaderLetter;
                s2 = str;
                _result = s1.equals(s2);
                return _result;
            }
            return false;
        }

        public int getSectionForPosition(int position)
        {
            // Every row reports section 0; fast scroll is turned off in onResume.
            return 0;
        }

        public Object[] getSections()
        {
            // One single-character section per entry of mSections.
            String[] sections = new String[mSections.length()];
            for (int i = 0; i < mSections.length(); i++)
                sections[i] = String.valueOf(mSections.charAt(i));
            return sections;
        }
    }

    private class BillerTouchHandler
    {
        /**
         * Position of the latest ACTION_DOWN, compared with the ACTION_UP position to tell a tap
         * from a swipe.
         */
        private float downX, downY;

        /**
         * Classifies a finished touch on a row. With a 48 pixel threshold, a down at (100, 200)
         * and an up at (30, 210) moves 10 vertically and 70 sideways: that is a swipe, which
         * deletes in account mode. An up at (110, 205) is a tap that opens the payee. A vertical
         * move over the threshold does neither.
         */
        public boolean onTouch(View v, MotionEvent event)
        {
            try
            {
                synchronized (event)
                {
                    event.wait(16);
                    
                    int action = event.getAction();
                    float currentY = event.getY();
                    float currentX = event.getX();
                    boolean handled = false;

                    // Returning true for ACTION_DOWN keeps the later events of the gesture,
                    // including ACTION_UP, coming to this listener.
                    if (action == MotionEvent.ACTION_DOWN)
                    {
                        downX = event.getX();
                        downY = event.getY();
                        handled = true;
                    }
                    else if (action == MotionEvent.ACTION_UP && Math.abs(downY - currentY) <= nSwipeMinDistance)
                    {
                        // A horizontal swipe deletes an account payee.
                        if (downX - currentX > nSwipeMinDistance || currentX - downX > nSwipeMinDistance)
                        {
                            // Swipes on search results are ignored and report the event unhandled.
                            if (OPERATION_SHOW_ACCOUNT_PAYEES.equals(operation))
                            {
                                payee = (Payee)v.getTag();
                                deletePayee();
                                handled = true;
                            }
                        }
                        else
                        {
                            // Open the payee.
                            handleClick(v);
                        }
                    }
                    return handled;
                }
            }
            catch (Exception e)
            {
            }
            return false;
        }
    }

    /**
     * Serves the account filter: the search key only hides the keyboard and reports the action as
     * handled, because filtering already follows each keystroke.
     */
    public class EditTextActionSearchListener implements TextView.OnEditorActionListener
    {
        public boolean onEditorAction(TextView tv, int actionId, KeyEvent event)
        {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH)
            {
                InputMethodManager inputMgr = (InputMethodManager)tv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(tv.getWindowToken(), 0);
                handled = true;
            }
            return handled;
        }
    }
}
