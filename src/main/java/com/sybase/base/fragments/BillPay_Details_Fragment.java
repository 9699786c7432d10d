/*
 * Shows the details of one bill payment, held in the static billpay with its status in
 * paymentStatus, and lets a pending payment be edited or cancelled. onCreateView asks
 * BillPayCachedData for payees, bill pay accounts and recent payments, each finishing in
 * handlePaymentDetailsResults. Once all three are cached, that handler swaps in the full payee,
 * fetches the memo when the payee allows it, and calls handleGetPaymentDetailsResults. That method
 * marks the data ready and runs fillView on the UI thread if the layout exists. Cancelling goes
 * through a confirm dialog, a web service call with this fragment as receiver, and
 * cancelBillPayDidFinish, which opens the confirmation screen.
 */
package com.sybase.base.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.Account;
import com.sybase.base.beans.BillPay;
import com.sybase.base.beans.BillPayCachedData;
import com.sybase.base.beans.CachedData;
import com.sybase.base.beans.Payee;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.Common;
import com.sybase.base.webservices.MBWebServices;

public class BillPay_Details_Fragment extends BaseFragment
{
    /**
     * Status codes for paymentStatus: pending shows the action buttons, while pending and
     * in-process both get the item background and the pay-date label.
     */
    public static final int PMTSTATUS_PENDING   = 1;
    public static final int PMTSTATUS_COMPLETED = 2;
    public static final int PMTSTATUS_INPROCESS = 3;

    // statics so that the billpay details can be viewed from elsewhere
    public static BillPay billpay = null;  // What billpay are we viewing
    /**
     * Callers set billpay and paymentStatus before showing this fragment; COMPLETED is the
     * default, so completed styling applies unless a caller sets another status.
     */
    public static int paymentStatus = PMTSTATUS_COMPLETED;  // Status of the payment being viewed

    /**
     * Static so the callbacks and UI-thread runnables below can reach the current instance and
     * look up its handler methods.
     */
    protected static Fragment thisFragment = null;
    private boolean bMemoEnabled = false;
    /**
     * Set only once every needed cache, and the memo when enabled, is available; onReactivate
     * refills the view only after that.
     */
    private boolean bDataReady = false;
    /**
     * Blocks further clicks while a cancel request is in flight; set when the cancel is sent and
     * cleared in cancelBillPayDidFinish.
     */
    private boolean actionClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        titleId = R.string.billpayDetailsTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        thisFragment = this;
        bDataReady = false;
        actionClicked = false;

        //  This is where we perform and data operations that are needed here
        try
        {
            // getMethod throws NoSuchMethodException if the memo callback is missing, so that case
            // jumps to the catch before any fetch starts.
            this.getClass().getMethod("handleGetPaymentDetailsResults");
            // All three fetches share one callback, which waits until every cache is ready.
            BillPayCachedData.getBillPayPayees(thisFragment, this.getClass().getMethod("handlePaymentDetailsResults"));
            BillPayCachedData.getBillPayAccounts(thisFragment, this.getClass().getMethod("handlePaymentDetailsResults"));
            BillPayCachedData.getRecentPayments(thisFragment, this.getClass().getMethod("handlePaymentDetailsResults"));
        }
        catch (Exception e)
        {
            LogCat.Log(LogCat.e, thisFragment, ".onCreateView", e);
        }

        //  Return the view that we created back to the parent (fragment manager)
        View rootView = inflater.inflate(R.layout.billpay_details, container, false);

        return rootView;
    }

    @Override
    public void onReactivate() {
        // The payeeName lookup confirms the layout is inflated, so fillView has views to write
        // into.
        if (bDataReady && null != fragmentActivity.findViewById(R.id.payeeName))
        {
            // A payment reported as InProcess is shown as in-process; any other status keeps the
            // value the caller set.
            paymentStatus = (billpay.status.equalsIgnoreCase("InProcess")) ? PMTSTATUS_INPROCESS : paymentStatus;
            fillView();
        }
    }

    //  In this phase, we can do fragment manager/resource context specific changes on the screen (e.g.
    // visibility changes, title, or soft key functions, etc.) (e.g. hide or show buttons
    @Override
    public void onResume()
    {
        setSubTabNavBtn(0);
        super.onResume();
    }

    /**
     * Runs once per finished fetch but acts only when all three caches are ready, so whichever
     * callback arrives last does the work.
     */
    public void handlePaymentDetailsResults()
    {
        if (CachedData.isCachedDataReady("recent_payments") && CachedData.isCachedDataReady("billpay_accounts") && CachedData.isCachedDataReady("billpay_payees"))
        {
            Payee payee = getPayeeDetails(billpay.payee);
            // Replaces the payment's payee with the cached payee that has the same id, if one
            // exists, so the extra fields (address, phone, masked account) are available.
            billpay.payee = payee;

            // For single payment, we would like to also get memo details, if available
            bMemoEnabled = (payee.extra != null && payee.extra.get("paperpmtenabled") != null
              && payee.extra.get("paperpmtenabled").equalsIgnoreCase("true"));
            if (bMemoEnabled)
            {
                // Request the payment details (memo) on the UI thread
                fragmentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Removes the previous value stored under this key before the details
                            // for this payment are requested.
                            Session.remVal("billpay_payment_details");
                            BillPayCachedData.getPaymentDetails(thisFragment, billpay, thisFragment.getClass().getMethod("handleGetPaymentDetailsResults"));
                        }
                        catch (Exception e)
                        {
                            LogCat.Log(LogCat.e, thisFragment, ".handlePaymentDetailsResults", e);
                        }
                    }
                });
            }
            else
            {
                handleGetPaymentDetailsResults();
            }
        }
    }

    /**
     * Used both as the memo fetch callback and directly when there is no memo, so it only waits
     * for the memo cache when bMemoEnabled is true.
     */
    public void handleGetPaymentDetailsResults()
    {
        if (bMemoEnabled)
        {
            if (!CachedData.isCachedDataReady("billpay_payment_details")) {
                return;  // we should not proceed filling view until memo details is completed
            }
            BillPay bp = (BillPay) CachedData.getCachedData("billpay_payment_details");

            // A missing details object or missing memo key becomes an empty memo, which later
            // hides the memo row.
            String memo = (bp != null && bp.extra.get("memo") != null) ? bp.extra.get("memo") : "";
            billpay.extra.put("memo", memo);
        }
        bDataReady = true;
        // If the layout is not on screen yet, the view is not filled here; onReactivate fills it
        // later because bDataReady is now true.
        if (null != fragmentActivity.findViewById(R.id.payeeName))
        {
            fragmentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    fillView();
                }
            });
        }
    }

    /**
     * Writes billpay into the layout, skipping any view that is not found; the buttons row at the
     * end is set even when billpay is null.
     */
    public void fillView()
    {
        boolean bPendingPayment = (paymentStatus == PMTSTATUS_PENDING);

        if (billpay != null)
        {
            // Replaces fromAccount with the full cached account so the masked id and nickname can
            // be shown.
            Account account = getAccountDetails(billpay.fromAccount);
            billpay.fromAccount = account;

            Resources res = fragmentActivity.getResources();
            // For example, status PENDING or INPROCESS gives the bg_item background and the
            // pay-date label, while COMPLETED gives a transparent background and the paid-date
            // label.
            Drawable bg = (bPendingPayment || paymentStatus == PMTSTATUS_INPROCESS) ? res.getDrawable(R.drawable.bg_item) : res.getDrawable(android.R.color.transparent);

            LinearLayout detailSection = (LinearLayout) fragmentActivity.findViewById(R.id.detailSection);
            if (detailSection != null) {
                detailSection.setBackgroundDrawable(bg);
            }
            String dateLabel = (bPendingPayment || paymentStatus == PMTSTATUS_INPROCESS) ? res.getString(R.string.billpayDetailsPayDate) : res.getString(R.string.billpayDetailsPaidDate);

            TextView payeeName = (TextView) fragmentActivity.findViewById(R.id.payeeName);
            if (payeeName != null) {
                payeeName.setText(billpay.payee.name);
            }
            TextView fromaccount = (TextView) fragmentActivity.findViewById(R.id.fromaccount);
            if (fromaccount != null) {
                fromaccount.setText(account.maskedAcctId + " " + account.nickName);
            }
            TextView amount = (TextView) fragmentActivity.findViewById(R.id.amount);
            if (amount != null) {
                amount.setText(MBWebServices.formatAmountForDisplay(billpay.amount));
            }
            TextView date = (TextView) fragmentActivity.findViewById(R.id.date);
            if (date != null) {
                date.setText(Util.getDateString(billpay.date));
            }
            TextView dateLabelTv = (TextView) fragmentActivity.findViewById(R.id.dateLabel);
            if (dateLabelTv != null) {
                dateLabelTv.setText(dateLabel);
            }
            TextView refnum = (TextView) fragmentActivity.findViewById(R.id.refnum);
            if (refnum != null) {
                refnum.setText(billpay.referenceId);
            }

            String memo = (billpay.extra != null && billpay.extra.get("memo") != null) ? billpay.extra.get("memo") : "";
            TextView memoTv = (TextView) fragmentActivity.findViewById(R.id.memo);
            if (memoTv != null) {
                memoTv.setText(memo);
            }
            LinearLayout memoRow = (LinearLayout) fragmentActivity.findViewById(R.id.memoRow);
            if (memoRow != null) {
                // An empty memo, including when memo lookup was disabled, hides the whole memo
                // row.
                memoRow.setVisibility(memo.length() > 0 ? View.VISIBLE : View.GONE);
            }

            // Prefers the masked number from the payee extras; if extras are missing or hold no
            // non-empty acctnummasked, the plain payee account is used instead.
            String acctNum = (billpay.payee.extra != null) ? billpay.payee.extra.get("acctnummasked") : billpay.payee.account;
            if (acctNum == null || acctNum.length() == 0) {
                acctNum = billpay.payee.account;
            }

            TextView tvPayeeAcct = (TextView) fragmentActivity.findViewById(R.id.payeeAcctNum);
            if (tvPayeeAcct != null)
            {
                tvPayeeAcct.setText(acctNum);
                // The account view is hidden when neither source gives a non-empty number.
                tvPayeeAcct.setVisibility(acctNum == null || acctNum.length() == 0 ? View.GONE : View.VISIBLE);
            }

            String address = (billpay.payee.extra != null && billpay.payee.extra.get("address1") != null) ? billpay.payee.extra.get("address1") : "";
            String address2 = "";

            TextView address1View = (TextView) fragmentActivity.findViewById(R.id.payeeAddress1);
            TextView address2View = (TextView) fragmentActivity.findViewById(R.id.payeeAddress2);

            if (address1View != null && address2View != null) {
                if (address.length() > 0)
                {
                    address1View.setText(address);
                    
                    String city = (billpay.payee.extra != null && billpay.payee.extra.get("city") != null) ? billpay.payee.extra.get("city") : "";
                    String state = (billpay.payee.extra != null && billpay.payee.extra.get("state") != null) ? billpay.payee.extra.get("state") : "";
                    String zip = (billpay.payee.extra != null && billpay.payee.extra.get("zip") != null) ? billpay.payee.extra.get("zip") : "";
                    // The second address line is built only when city, state and zip are all
                    // non-empty, e.g. city "A", state "B", zip "1" gives "A, B 1"; otherwise it
                    // stays empty and its view is hidden.
                    if (city.length() > 0 && state.length() > 0 && zip.length() > 0)
                    {
                        address2 = city + ", " + state + " " + zip;
                        address2View.setText(address2);
                    }
                }

                address1View.setVisibility(address.length()  > 0  ? View.VISIBLE : View.GONE);
                address2View.setVisibility(address2.length() > 0  ? View.VISIBLE : View.GONE);
            }

            // The raw phone number is formatted for display; the click handler later dials
            // whatever text ends up in this view.
            String phone = (billpay.payee.extra != null && billpay.payee.extra.get("phonenumber") != null) ? billpay.payee.extra.get("phonenumber") : "";

            TextView phoneView = (TextView) fragmentActivity.findViewById(R.id.payeePhone);
            if (phoneView != null)
            {
                if (phone.length() > 0)
                {
                    phone = Util.formatPhoneNumber(phone);
                    phoneView.setText(phone);
                }
                else
                {
                    phoneView.setVisibility(View.GONE);
                }
            }

            // Up to three recent payments to this payee fill fixed rows; only the first row has no
            // group to hide.
            BillPay[] payments = BillPay_BillerDetails_Fragment.getRecentPayments(billpay.payee);
            if (payments != null && payments.length > 0)
            {
                BillPay pmt = payments[0];

                TextView payment1date = (TextView) fragmentActivity.findViewById(R.id.payment1date);
                if (payment1date != null) {
                    payment1date.setText(Common.dateStrFromAxisDate(pmt.postDateAsCal));
                }
                TextView payment1amount = (TextView) fragmentActivity.findViewById(R.id.payment1amount);
                if (payment1amount != null) {
                    payment1amount.setText(MBWebServices.formatAmountForDisplay(pmt.amount));
                }

                // For example, with two payments the second group is shown and, below, the third
                // group is hidden because pmt becomes null.
                pmt = (payments.length >= 2) ? payments[1] : null;
                if (pmt != null)
                {
                    TextView payment2date = (TextView) fragmentActivity.findViewById(R.id.payment2date);
                    if (payment2date != null) {
                        payment2date.setText(Common.dateStrFromAxisDate(pmt.postDateAsCal));
                    }
                    TextView payment2amount = (TextView) fragmentActivity.findViewById(R.id.payment2amount);
                    if (payment2amount != null) {
                        payment2amount.setText(MBWebServices.formatAmountForDisplay(pmt.amount));
                    }
                }
                LinearLayout groupRecentPayment2 = (LinearLayout) fragmentActivity.findViewById(R.id.groupRecentPayment2);
                if (groupRecentPayment2 != null) {
                    groupRecentPayment2.setVisibility(pmt != null ? View.VISIBLE : View.GONE);
                }

                pmt = (payments.length >= 3) ? payments[2] : null;
                if (pmt != null)
                {
                    TextView payment3date = (TextView) fragmentActivity.findViewById(R.id.payment3date);
                    if (payment3date != null) {
                        payment3date.setText(Common.dateStrFromAxisDate(pmt.postDateAsCal));
                    }
                    TextView payment3amount = (TextView) fragmentActivity.findViewById(R.id.payment3amount);
                    if (payment3amount != null) {
                        payment3amount.setText(MBWebServices.formatAmountForDisplay(pmt.amount));
                    }
                }
                LinearLayout groupRecentPayment3 = (LinearLayout) fragmentActivity.findViewById(R.id.groupRecentPayment3);
                if (groupRecentPayment3 != null) {
                    groupRecentPayment3.setVisibility(pmt != null ? View.VISIBLE : View.GONE);
                }
            }
            else
            {
                // With no recent payments the first date view shows a message instead, its amount
                // is hidden, and the other two groups are hidden.
                TextView payment1date = (TextView) fragmentActivity.findViewById(R.id.payment1date);
                if (payment1date != null)
                {
                    payment1date.setText(R.string.billpay_norecentpaymentsmsg);

                    TextView payment1amount = (TextView) fragmentActivity.findViewById(R.id.payment1amount);
                    if (payment1amount != null) {
                        payment1amount.setVisibility(View.GONE);
                    }
                }

                LinearLayout groupRecentPayment2 = (LinearLayout) fragmentActivity.findViewById(R.id.groupRecentPayment2);
                if (groupRecentPayment2 != null) {
                    groupRecentPayment2.setVisibility(View.GONE);
                }

                LinearLayout groupRecentPayment3 = (LinearLayout) fragmentActivity.findViewById(R.id.groupRecentPayment3);
                if (groupRecentPayment3 != null) {
                    groupRecentPayment3.setVisibility(View.GONE);
                }

            }
        }

        LinearLayout buttonsRow = (LinearLayout) fragmentActivity.findViewById(R.id.buttonsRow);
        if (buttonsRow != null) {
            // Action buttons appear only for pending payments; in-process and completed payments
            // are read-only.
            buttonsRow.setVisibility(bPendingPayment ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Linear search of the cached payees by id; returns the passed payee unchanged when the cache
     * is null or has no match.
     */
    private Payee getPayeeDetails(Payee billpayPayee)
    {
        //  First get payee since we may need the details from there, and may not have them from the
        // billpay object.
        Payee payee = billpayPayee;
        String id = payee.id;
        Payee[] payeeList = (Payee[]) CachedData.getCachedData("billpay_payees");
        if (payeeList != null) {
            for (int i = 0; i < payeeList.length; i++) {
                if (payeeList[i].id.equals(id)) {
                    payee = payeeList[i];
                    break;
                }
            }
        }
        return payee;
    }

    /**
     * Resolves the full account, first from the bill pay account cache and then from
     * MBWebServices.accounts. An exact id match wins; otherwise, when the given id has no '-'
     * extension, an account whose id before the first '-' equals it is taken as a partial match.
     * For example, "1234" partially matches "1234-01", but "1234-01" matches only itself. If
     * nothing matches, the passed account is returned.
     */
    private Account getAccountDetails(Account billpayAccount)
    {
        //  Find the full details of the from account.
        Account account = billpayAccount;
        Account accountFound = null;
        Account partialFound;
        Account[] accountList;
        
        partialFound = null;

        String id = account.accountId;
        int idStartPop = id.indexOf('-');
        // does the account id carry an extension
        boolean bExtension = (idStartPop > 0);

        String checkID;
        String checkIdBeg = "";
        accountList = (Account[]) CachedData.getCachedData("billpay_accounts");
        if (accountList != null) {
            for (int i = 0; i < accountList.length; i++) {
                checkID = accountList[i].accountId;
                idStartPop = checkID.indexOf('-');
                if (idStartPop > 0) {
                    checkIdBeg = checkID.substring(0, checkID.indexOf('-'));
                }
                else {
                    checkIdBeg = "";
                }
                if (checkID.equals(id)) {
                    accountFound = accountList[i];
                    break;
                }
                // Either kind of match stops this loop, so an exact match later in the list is not
                // reached once an earlier partial match is found.
                if (!bExtension && checkIdBeg.length() > 0 && checkIdBeg.equals(id))
                {
                    partialFound = accountList[i];
                    break;
                }
            }
        }

        // The second list is searched whenever the first gave no exact match, even if a partial
        // match was already found; a partial match there replaces the earlier one.
        if (accountFound == null)
        {
            MBWebServices.getInstance();
            accountList = MBWebServices.accounts;
            if (accountList != null)
            {
                for (int i = 0; i < accountList.length; i++)
                {
                    checkID = accountList[i].accountId;
                    idStartPop = checkID.indexOf('-');
                    if (idStartPop > 0)
                    {
                        checkIdBeg = checkID.substring(0, checkID.indexOf('-'));
                    }
                    else
                    {
                        checkIdBeg = "";
                    }

                    if (accountList[i].accountId.equals(account.accountId))
                    {
                        accountFound = accountList[i];
                        break;
                    }
                    if (!bExtension && checkIdBeg.length() > 0 && checkIdBeg.equals(id))
                    {
                        partialFound = accountList[i];
                        break;
                    }
                }
            }
        }
        // Priority is exact match, then partial match, then the original account.
        account = (accountFound != null) ? accountFound : ((partialFound != null) ? partialFound : account);

        return account;
    }

    /**
     * Handles the detail screen's buttons: edit opens the payment form on a copy, cancel asks for
     * confirmation, and tapping the phone opens the dialer.
     */
    @Override
    public void clickHandler(View view)
    {
        if (actionClicked) /* We only honor one button click at a time */
            return;

        if (view.getId() == R.id.editPayment)
        {
            try
            {
                // Save the billpay object into the session
                BillPay bp = (BillPay) billpay.clone();       //  Duplicate, perform edits on copy, (unless canceled later, and only
                                                              //  canceled copy discarded.
                Session.setVal("billpay_edit_object", bp);
                // The edit screen receives the copy through the session key billpay_edit_object,
                // so the shown billpay is untouched if the edit is abandoned.
                fragmentActivity.replaceFragment(new BillPay_MakePayment_Fragment());
            }
            catch (CloneNotSupportedException e)
            {
                LogCat.Log(LogCat.e, thisFragment, ".clickHandler", e);
            }
        }
        else if (view.getId() == R.id.cancelPayment)
        {
            Util.showConfirmDialog(fragmentActivity, R.string.app_VerifyCancel, dlgHandleCancelPrompt);
        }
        else if (view.getId() == R.id.payeePhone)
        {
            String phoneNumber = "";
            String url;
            // Uses the displayed, already formatted text; ACTION_DIAL only opens the dialer with
            // the number and does not place the call.
            TextView payeePhone = (TextView) fragmentActivity.findViewById(R.id.payeePhone);
            if (payeePhone != null) {
                phoneNumber = payeePhone.getText().toString();
            }

            if (phoneNumber.length() > 0) {
                url = "tel:" + phoneNumber;
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            }
        }
    }

     /**
      * The cancel request is sent only when the dialog reports the negative button; any other
      * button does nothing.
      */
     DialogInterface.OnClickListener dlgHandleCancelPrompt = new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEGATIVE)  {
                if (billpay == null)  {
                    return;
                }
                // No cancel is attempted while the network is disconnected.
                if (Util.isNetworkDisconnected(true))  {
                    return;
                }

                // We need to make sure that the payee and from account are 'correct' since the content we have may be too limited
                billpay.payee = getPayeeDetails(billpay.payee);
                // Both lookups run against the current caches before the payment is sent to the
                // server.
                billpay.fromAccount = getAccountDetails(billpay.fromAccount);

                billpay.extra.remove("ebillid");

                Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().getString(R.string.cancellinBillPay), fragmentActivity);
                // Set just before the request so further clicks are ignored until the result
                // arrives.
                actionClicked = true;

                //  Cancel the bill payment on the server
                UserBean user = (UserBean)Session.getVal("user_Bean");
                MBWebServices.getInstance().cancelBillPay(user, billpay, thisFragment);

                return;
            }
        }
    };


    /**
     * The billpay parameter is the web service result and hides the static field of the same name.
     * On a null result, a missing from account or a non-zero error code, the screen is just
     * popped.
     */
    public void cancelBillPayDidFinish(AndHttpReq req, AndHttpResp resp, BillPay billpay)
    {
        // Cleared first so clicks work again whatever the outcome.
        actionClicked = false;
        if (billpay == null || billpay.fromAccount == null || ((Integer) Session.getVal("WebServicesErrorCode")) != 0)  {
            fragmentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run()  {
                    fragmentActivity.popFragment();
                }
            });
            return;
        }

        BillPay_Confirm_Fragment.billpay = billpay;
        // Drops the cancelled payment from the cached pending list so other screens no longer show
        // it.
        BillPayCachedData.removeCachedPayment("pending_payments", billpay);

        // We need to present the cancel confirmation screen, and clean up the data
        fragmentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()  {
                // Popping first replaces the details screen with the confirmation instead of
                // stacking the confirmation on top of it; resetBillPay then runs after both
                // fragment changes.
                fragmentActivity.popFragment();
                fragmentActivity.replaceFragment(new BillPay_Confirm_Fragment());
                Util.resetBillPay();
        }});
    }


    /* These handlers can be processed locally */

    public void gotoAcctHandler(View target)
    {
        // Switches to the accounts tab.
        InternalTab_Screen.getInstance().setCurrentTab("TAB-ACCOUNTS");
    }

    public void gotoBillPayHandler(View target)
    {
        // Returns to the previous bill pay screen.
        fragmentActivity.popFragment();
    }
}
