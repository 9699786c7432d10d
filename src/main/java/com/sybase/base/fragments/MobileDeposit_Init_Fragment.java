/*
 * Starts the mobile deposit flow: on each resume it resets earlier deposit state, shows a
 * please-wait alert and asks the web service layer to start the deposit session for the bean taken
 * from Session. The service reports back through mobileDeposit_initiateRDCDidFinish, which stores
 * the returned bean and then, on the UI thread, routes by termsAccepted, termsNewVersion and
 * statusCode. Routes replace this fragment with the splash, make-a-deposit, terms or
 * recent-activity screen, or show a dialog whose dismissal returns to the previous tab.
 */
package com.sybase.base.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.MobileDeposit;
import com.sybase.base.beans.Session;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.BaseFragmentActivity;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.text.MessageFormat;

/**
 * Entry screen for mobile deposit; it only waits for the initiation result and routes from it.
 */
public class MobileDeposit_Init_Fragment extends BaseFragment {
    // Reference to the current fragment
    protected static Fragment thisFragment = null;
    protected LayoutInflater inflater;
    // Reference to FragmentActivity (needed for fragment manager methods)
    protected BaseFragmentActivity fragmentActivity = null;
    private View view = null;
    protected ViewGroup container = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileDeposit_Init_Fragment.thisFragment = this;
        fragmentActivity = (BaseFragmentActivity) this.getActivity();
        titleId = R.string.mobileDepositTitle;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Assigned again here as well as in onCreate, so the callback target is the instance whose
        // view is on screen.
        thisFragment = this;
        this.inflater = inflater;
        this.container = container;

        view = inflater.inflate(R.layout.mobiledeposit_init_fragment, container, false);

        return view;
    }

    /**
     * This event is fired when when an activity is ready to be interacted with
     * and has focus. Display Alert then start web services request
     * mobileDeposit_initiateRDC
     */
    @Override
    public void onResume() {
        setSubTabNavBtn(0);
        super.onResume();

        // Cleanup prior data (title, status, etc.)
        Util.resetMobileDeposit();

        // Get the deposit bean from the session
        MobileDeposit mobileDeposit = 
                (MobileDeposit) Session.getVal("MobileDeposit_Bean", new MobileDeposit());

        // Show a please wait dialog
        Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().
                getString(R.string.mobileDepositGettingData), fragmentActivity);

        // Make the initial service call
        MBWebServices.getInstance().mobileDeposit_initiateRDC(mobileDeposit, thisFragment);
    }

    /**
     * Fired when mobile Deposit Status has been retrieved (by
     * mobileDeposit_initiateRDC).
     */
    public void mobileDeposit_initiateRDCDidFinish(final AndHttpReq req, final AndHttpResp resp,
            final MobileDeposit mobileDeposit) {
        // Dismiss the alert if first time since it is still present!
        Alerts.getInstance().dismissAlert();
        // A null bean only dismisses the wait alert; no route or dialog follows and this screen
        // stays.
        if (mobileDeposit != null) {

            // Save status fields to the Session
            Session.setVal("MobileDeposit_Bean", mobileDeposit);

            /**
             * Utilize a runnable, because MBWebServices are called in a
             * different thread. (on error, etc.). Allows view to be updated
             */
            fragmentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Terms not yet accepted and status 0: the splash screen is shown.
                    if ((mobileDeposit.termsAccepted == false) && (mobileDeposit.statusCode == 0)) {
                        fragmentActivity.popFragment();
                        fragmentActivity.replaceFragment(new MobileDeposit_Splash_Fragment());
                    }

                    // error status
                    else if (((!mobileDeposit.termsAccepted) && (mobileDeposit.statusCode != 0))
                            || (mobileDeposit.termsAccepted && !mobileDeposit.termsNewVersion
                                    && (mobileDeposit.statusCode != 0) && (mobileDeposit.statusCode != 1))
                            || (mobileDeposit.termsAccepted && mobileDeposit.termsNewVersion
                                    && (mobileDeposit.statusCode != 0) && (mobileDeposit.statusCode != 1))) {
                        // Error route: any non-zero status while terms are not accepted, or any
                        // status other than 0 and 1 once they are; for example, termsAccepted
                        // true, termsNewVersion false and statusCode 5 land here. The server's
                        // title and message are shown, and OK or cancel both return to the
                        // previous tab.
                        AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
                        builder.setTitle(mobileDeposit.title);
                        builder.setMessage(mobileDeposit.statusMessage);
                        builder.setPositiveButton(
                                fragmentActivity.getString(R.string.paypeople_result_dialogbutton_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog,
                                            final int id) {
                                        InternalTab_Screen.getInstance().setPreviousTab();
                                    }
                                });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                InternalTab_Screen.getInstance().setPreviousTab();
                            }
                        });
                        // The dialog is skipped when the activity is finishing, since its window
                        // may already be going away.
                        if (!fragmentActivity.isFinishing()) {
                            builder.show();
                        }
                    }

                    // terms accepted, no new version and status OK
                    else if (mobileDeposit.termsAccepted && !mobileDeposit.termsNewVersion
                            && mobileDeposit.statusCode == 0) {
                        // Accepted current terms with status 0 go straight to making a deposit.
                        fragmentActivity.popFragment();
                        fragmentActivity.replaceFragment(new MobileDeposit_MakeADeposit_Fragment());
                    }

                    // terms accepted, no new version and status 1
                    else if ((mobileDeposit.termsAccepted && !mobileDeposit.termsNewVersion && mobileDeposit.statusCode == 1)) {
                        // Status 1 with accepted current terms disables and deselects the
                        // make-a-deposit button if it is on screen, then shows the server's
                        // message; OK or cancel both open recent activity instead of the deposit
                        // screen.
                        Button btn = (Button) fragmentActivity
                                .findViewById(R.id.mobileDeposit_MakeADepositBtn);
                        if (btn != null) {
                            btn.setEnabled(false);
                            btn.setSelected(false);
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
                        builder.setTitle(mobileDeposit.title);
                        builder.setMessage(mobileDeposit.statusMessage);

                        builder.setPositiveButton(
                                fragmentActivity.getString(R.string.paypeople_result_dialogbutton_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog,
                                            final int id) {
                                        fragmentActivity.popFragment();
                                        fragmentActivity
                                                .replaceFragment(new MobileDeposit_RecentActivity_Fragment());
                                    }
                                });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                fragmentActivity.popFragment();
                                fragmentActivity
                                        .replaceFragment(new MobileDeposit_RecentActivity_Fragment());
                            }
                        });
                        if (!fragmentActivity.isFinishing()) {
                            builder.show();
                        }
                    }

                    // terms has new version
                    else if ((mobileDeposit.termsAccepted && mobileDeposit.termsNewVersion
                            && mobileDeposit.statusCode == 0)
                            || (mobileDeposit.termsAccepted && mobileDeposit.termsNewVersion && mobileDeposit.statusCode == 1)) {
                        // Accepted terms with a new version and status 0 or 1 send the user to the
                        // terms screen before any deposit.
                        fragmentActivity.popFragment();
                        fragmentActivity.replaceFragment(new MobileDeposit_Terms_Fragment());

                    }

                    // unknown error = statuscode is not as expected itself
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
                        String statusMessage = mobileDeposit.statusMessage;
                        String title = null;
                        if (statusMessage == null || statusMessage.length() <= 0) {
                            title = getString(R.string.ppUserStatusUnknownTitle);
                            String supportPhone = getString(R.string.contactUs_phone1);
                            statusMessage = MessageFormat.format(
                                    getString(R.string.ppUserStatusUnknownMessage), supportPhone);
                        } else {
                            title = mobileDeposit.title;

                        }
                        builder.setTitle(title);
                        builder.setMessage(statusMessage);
                        LogCat.Log(LogCat.e, thisFragment,
                                "mobileDeposit_initiateRDCDidFinish: Unknown condition: statusMessage = "
                                        + statusMessage);
                        builder.setPositiveButton(
                                fragmentActivity.getString(R.string.paypeople_result_dialogbutton_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog,
                                            final int id) {
                                        InternalTab_Screen.getInstance().setPreviousTab();
                                    }
                                });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                InternalTab_Screen.getInstance().setPreviousTab();
                            }
                        });
                        if (!fragmentActivity.isFinishing()) {
                            builder.show();
                        }

                    }
                }
            });
        }

    }
}
