/*
 * Drives the bill pay home screen: it loads payees into the session cache, shows or hides the bill
 * pay views, and routes row taps to the other bill pay fragments. onResume requests payees when
 * bill pay is enabled and nothing is cached, passing handleBillPayInit and cacheError by name as
 * the success and failure callbacks. Users for whom isSBUser() is true get a dialog and are sent
 * back to the previous tab. Everyone else goes through handleBillPayInit, which fills the views
 * once the cache is ready. State is shared through Session keys, the static thisFragment, and the
 * static gettingBillsDueCount flag, which getBillsDueCount sets and getBillsDueCountCheck clears.
 */
package com.sybase.base.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.BillPayCachedData;
import com.sybase.base.beans.CachedData;
import com.sybase.base.beans.Payee;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;

public class BillPay_Fragment extends BaseFragment {

    /**
     * Set in onCreate and returned by getInstance, so it is null until the first instance is
     * created, and each new instance replaces the previous one.
     */
    protected static Fragment thisFragment = null;
    /**
     * True between a getBillsDueCount request and the next getBillsDueCountCheck, so the wait loop
     * runs at most once per request.
     */
    private static boolean gettingBillsDueCount = false;

    /**
     * Copied from the session in onCreate and can be null if the "BillPayEnabled" key is absent;
     * handleBillPayInit treats null as not ready when online.
     */
    private Boolean bBillPayEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.billpay, container, false);

        return v;
    }

    public static Fragment getInstance() {
        return thisFragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.titleId = R.string.billpayTitle;

        thisFragment = this;

        bBillPayEnabled = (Boolean) Session.getVal("BillPayEnabled");
    }

    @Override
    public void onResume() {
        setSubTabNavBtn(0);
        super.onResume();
        CachedData cd = (CachedData) Session.getVal("billpay_payees");
        // The methods are looked up by name through reflection, so renaming handleBillPayInit or
        // cacheError makes getMethod throw, and the catch below only logs it.
        if (bBillPayEnabled != null && bBillPayEnabled == true && cd == null) {
            try {
                LogCat.Log(LogCat.d, thisFragment, "onResume pre getBillPayPayees");
                BillPayCachedData.getBillPayPayees(thisFragment, getClass().getMethod("handleBillPayInit"), getClass().getMethod("cacheError"));
            } catch (Exception e) {
                LogCat.Log(LogCat.e, thisFragment, ".onResume exception while trying to get payees", e);
            }
        }

        // There is no null check on the user, so "user_Bean" must already be in the session when
        // this fragment resumes.
        UserBean user = (UserBean) Session.getVal("user_Bean");
        if (user.isSBUser()) {
            LogCat.Log(LogCat.d, thisFragment, " is SB User...");
            // All three bill pay views are hidden so none of them shows behind the unavailable
            // dialog.
            View billpayEnabled = fragmentActivity.findViewById(R.id.billpayEnabled);
            if (billpayEnabled != null) billpayEnabled.setVisibility(View.GONE);
            View billpayAlertIcon = fragmentActivity.findViewById(R.id.billpayAlertIcon);
            if (billpayAlertIcon != null) billpayAlertIcon.setVisibility(View.GONE);
            View billpayDisabled = fragmentActivity.findViewById(R.id.billpayDisabled);
            if (billpayDisabled != null) billpayDisabled.setVisibility(View.GONE);

            try {
                String title = fragmentActivity.getResources().getString(R.string.billpayAccountUnavailableTitle);
                String message = fragmentActivity.getResources().getString(R.string.billpayAccountUnavailable);

                AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setIcon(R.drawable.ic_noicon);
                builder.setPositiveButton(R.string.okLabel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                handleSBWarningDlg();
                            }
                        }
                );

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } catch (Exception e) {
                // If building or showing the dialog fails, the user is still sent back to the
                // previous tab.
                handleSBWarningDlg();
            }
        } else {
            // Called directly here as well as by the payee callback; if the cache is not ready
            // yet, it returns early and does its work when the callback fires.
            handleBillPayInit();
            Alerts.getInstance().dismissAlert();
        }

    }

    /**
     * Posted to the UI thread because it runs from the dialog button and from the exception
     * fallback.
     */
    public void handleSBWarningDlg() {
        fragmentActivity.runOnUiThread(new Runnable() {
            public void run() {
                InternalTab_Screen.getInstance().setPreviousTab();
            }
        });
    }

    public void handleBillPayInit() {
        LogCat.Log(LogCat.d, thisFragment, " handleBillPayInit");
        // The readiness checks only apply online. Offline, the method goes straight to rendering
        // whatever is cached. Online, a null flag shows a toast and stops, and an enabled flag
        // with an unready cache stops and waits for the callback.
        if (!Util.isNetworkDisconnected(false)) {
            if (bBillPayEnabled == null) {
                Toast.makeText(fragmentActivity,
                        fragmentActivity.getResources().getString(R.string.billpay_Error_BillPayNotReady), Toast.LENGTH_LONG).show();
                return;
            } else {
                if (bBillPayEnabled && !CachedData.isCachedDataReady("billpay_payees")) {
                    return;
                }
            }
        }
        LogCat.Log(LogCat.d, thisFragment, " handleBillPayInit cache ready and billpay enabled? " + bBillPayEnabled);
        // Does nothing if the bill pay layout is not in the activity's view hierarchy.
        if (fragmentActivity.findViewById(R.id.billpayEnabled) != null) {
            fragmentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    ScrollView sv = (ScrollView) fragmentActivity.findViewById(R.id.billpayEnabled);
                    if (sv != null) {
                        ImageView iv = (ImageView) fragmentActivity.findViewById(R.id.billpayAlertIcon);
                        TextView tv = (TextView) fragmentActivity.findViewById(R.id.billpayDisabled);
                        if (tv != null && iv != null) {
                            Payee[] payeeList = (Payee[]) CachedData.getCachedData("billpay_payees");
                            // The no-payee text depends on connectivity. The text stays visible
                            // only when bill pay is disabled, because the enabled branch below
                            // hides it.
                            if (payeeList == null || (payeeList != null && payeeList.length == 0)) {
                                if (Util.isNetworkDisconnected(false)) {
                                    tv.setText(R.string.billpayNoPayeesUnretrievable);
                                } else {
                                    tv.setText(R.string.billpayNoPayees);
                                }
                            }
                            sv.setVisibility(bBillPayEnabled.booleanValue() ? View.VISIBLE : View.GONE);
                            if (bBillPayEnabled) {
                                iv.setVisibility(View.GONE);
                                tv.setVisibility(View.GONE);
                                //Check that Bills Due Count is valid
                                getBillsDueCountCheck();
                                Integer billsDueCount = (Integer) Session.getVal("billpay_billsdue_count");
                                TextView tvbd = (TextView) fragmentActivity.findViewById(R.id.billsDueBadge);
                                if (tvbd != null) {
                                    // Only a positive count shows the badge; for example, a count
                                    // of 3 displays "3", while 0 or a missing count hides it.
                                    if (billsDueCount != null && billsDueCount > 0) {
                                        tvbd.setText(billsDueCount.toString());
                                        tvbd.setVisibility(View.VISIBLE);
                                    } else {
                                        tvbd.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                // When bill pay is disabled, an alert and a dialog are both shown.
                                // Pressing OK or cancelling the dialog pops the back stack and
                                // returns to the previous tab.
                                Alerts.getInstance().showAlert(null, getString(R.string.billpay_payee_noPayeesMessage), fragmentActivity);
                                AlertDialog.Builder alert = new AlertDialog.Builder(fragmentActivity);
                                alert.setTitle(null);
                                alert.setMessage(getString(R.string.billpay_payee_notEnrolledMessage));
                                alert.setPositiveButton(R.string.okLabel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                getFragmentManager().popBackStack();
                                                InternalTab_Screen.getInstance().setPreviousTab();
                                            }
                                        }
                                );

                                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        getFragmentManager().popBackStack();
                                        InternalTab_Screen.getInstance().setPreviousTab();
                                    }
                                });
                                alert.show();

                                //When offline, re-enable billpay so the screen can still be shown
                                if (Util.isNetworkDisconnected(true)) {
                                    bBillPayEnabled = true;
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Failure callback for the payee fetch, found by name in onResume; it leaves the screen on the
     * UI thread.
     */
    public void cacheError() {
        fragmentActivity.runOnUiThread(new Runnable() {
            public void run() {
                getFragmentManager().popBackStack();
                InternalTab_Screen.getInstance().setPreviousTab();
            }
        });
    }

    @Override
    public void clickHandler(View view) {
        // Bill pay state is reset on every tap, before the connectivity check, so it happens even
        // when nothing is opened.
        Util.resetBillPay();
        if (!Util.isNetworkDisconnected(true)) {
            // The first three rows open only when hasPayees() is true; the manage billers row
            // opens without checking payees.
            if (view.getId() == R.id.rowMakePayment) {
                if (hasPayees()) {
                    fragmentActivity.replaceFragment(new BillPay_MakePayment_Fragment());
                }
            } else if (view.getId() == R.id.rowBillsDue) {
                if (hasPayees()) {
                    // The page type is stored in the session before the payees fragment is
                    // created.
                    Session.setVal("billpay_PageType", BillPay_Payees_Fragment.TYPE_BILLSDUE);
                    fragmentActivity.replaceFragment(new BillPay_Payees_Fragment());
                }
            } else if (view.getId() == R.id.rowPaymentHistory) {
                if (hasPayees()) {
                    // Clears the "pending_payments" session entry before opening the pending
                    // payments screen.
                    Session.remVal("pending_payments");
                    fragmentActivity.replaceFragment(new BillPay_PendingPayments_Fragment());
                }
            } else if (view.getId() == R.id.rowManageBillers) {
                Session.setVal("payees_payee_operation", "operation_show_account_payees");
                fragmentActivity.replaceFragment(new BillPay_Payee_List_Fragment());
            }
        }
    }

    /**
     * Reads the data field of the CachedData stored under "billpay_payees" and returns true only
     * for a non-null, non-empty Payee array. A null cache, null data or a zero-length array
     * returns false and also shows the no-payees alert as a side effect.
     */
    public boolean hasPayees() {
        boolean hasPayees = false;

        CachedData cd = (CachedData) Session.getVal("billpay_payees");
        if (cd != null) {
            LogCat.Log(LogCat.d, thisFragment, ".hasPayees: cd not null");
            Payee[] data = (Payee[]) cd.data;
            if (data != null) {
                LogCat.Log(LogCat.d, thisFragment, ".hasPayees: data not null, lenght = " + data.length);
                if (data.length != 0) {
                    hasPayees = true;
                } else {
                    hasPayees = false;
                }
            }
        }

        if (!hasPayees) {
            LogCat.Log(LogCat.d, thisFragment, ".hasPayees: has no payees");
            Alerts.getInstance().showAlert(null, this.getString(R.string.billpay_payee_noPayeesMessage), fragmentActivity);
        }

        return hasPayees;
    }

    /**
     * Static and passes null callbacks, so the result is only seen through the
     * "billpay_billsdue_count" session key; the flag is set after the request call returns.
     */
    public static void getBillsDueCount() {
        BillPayCachedData.getBillsDue(null, null);
        gettingBillsDueCount = true;
    }

    /**
     * Checks to ensure that a valid value for Bills Due (billpay_billsdue_count)
     * is available
     */
    private void getBillsDueCountCheck() {
        // Clearing the flag first means a later call skips the wait until getBillsDueCount runs
        // again.
        if (gettingBillsDueCount) {
            gettingBillsDueCount = false;
            //No Bills Due Count yet?
            if (Session.getVal("billpay_billsdue_count") == null) {
                //  Show up to 4 seconds of 'getting payees data'
                Alerts.getInstance().showPleaseWait(
                        fragmentActivity.getResources().getString(R.string.getting_billpay_data), fragmentActivity);
                // The loop allows 20 polls of 200 ms each, so 20 × 200 ms = 4 seconds at most, and
                // it exits early as soon as the session key is set.
                final int waitCnt = 20;
                int cnt = 0;
                while (cnt < waitCnt && Session.getVal("billpay_billsdue_count") == null) {
                    try {
                        // An interruption is ignored and the loop simply polls again.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        ;
                    }
                    if (++cnt == waitCnt) {
                        break;
                    }
                }
                // The wait dialog is dismissed whether or not the count arrived; if it is still
                // missing, the caller hides the badge.
                Alerts.getInstance().dismissAlert();
            }
        }
    }
}
