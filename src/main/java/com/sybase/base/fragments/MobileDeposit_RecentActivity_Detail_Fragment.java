/*
 * Shows the details of one past mobile deposit chosen from the recent-activity list, and lets the
 * user open its check images. On each resume the selected transaction is read from Session, the
 * confirmation-only controls of the shared layout are hidden, and the fields are filled on the UI
 * thread. If the transaction already holds both check images, tapping the image button hands them
 * to CheckImage_Fragment through its static field. Otherwise a wait alert is shown and
 * MBWebServices is asked to fetch the images, and the result arrives in
 * mobileDeposit_getRDCCheckImageDidFinish. The actionClicked flag blocks repeat taps while a
 * request is outstanding.
 */
package com.sybase.base.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.CheckImage;
import com.sybase.base.beans.MobileDeposit_Transaction;
import com.sybase.base.beans.Session;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

public class MobileDeposit_RecentActivity_Detail_Fragment extends BaseFragment {

    /**
     * Static reference to the latest instance. It is passed to MBWebServices as the target of the
     * image callback.
     */
    protected static Fragment thisFragment = null;
    public MobileDeposit_Transaction recentActivity = null;

    /**
     * Cleared only in onCreateView and in the image callback.
     */
    private boolean actionClicked = false;

    /*
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleId = R.string.mobileDeposit_depositDetailsTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        thisFragment = this;
        actionClicked = false;
        View view = inflater.inflate(R.layout.mobiledeposit_transaction, container, false);

        // set text on the date field
        Util.setText(view, R.id.depositDate, fragmentActivity.getString(R.string.mobileDeposit_Transaction_DateSubmittedLabel));

        return view;
    }

    @Override
    public void onResume() {
        setSubTabNavBtn(0);
        super.onResume();

        // Set by the recent-activity list just before it opens this screen.
        recentActivity = (MobileDeposit_Transaction) Session.getVal("mobileDeposit_RecentActivity_Selected");

        // These views are looked up through the activity rather than the inflated view. By
        // onResume the fragment's view is attached, and each null check skips any view the layout
        // lacks.
        LinearLayout messageLayout = (LinearLayout) fragmentActivity.findViewById(R.id.message);
        if (messageLayout != null) {
            messageLayout.setVisibility(View.GONE);
        }

        LinearLayout moneyAvailableLayout = (LinearLayout) fragmentActivity.findViewById(R.id.moneyAvailable);
        if (moneyAvailableLayout != null) {
            moneyAvailableLayout.setVisibility(View.GONE);
        }

        Button makeAnotherDepositButton = (Button) fragmentActivity.findViewById(R.id.makeAnotherDepositBtn);
        if (makeAnotherDepositButton != null) {
            makeAnotherDepositButton.setVisibility(View.GONE);
        }

        Button emailConfirmationButton = (Button) fragmentActivity.findViewById(R.id.emailConfirmationBtn);
        if (emailConfirmationButton != null) {
            emailConfirmationButton.setVisibility(View.GONE);
        }

        Button doneButton = (Button) fragmentActivity.findViewById(R.id.doneBtn);
        if (doneButton != null) {
            doneButton.setVisibility(View.GONE);
        }

        // fill in the fields
        handleResults();
    }

    /*
     * @see com.sybase.base.common.BaseFragment#clickHandler(android.view.View)
     */
    @Override
    public void clickHandler(View v) {

        // Returns before the flag is checked or set, so a tap while offline leaves the button
        // usable.
        if (Util.isNetworkDisconnected(true)) return;

        // Ignores taps while an earlier action is still pending.
        if (actionClicked) return;

        if (v.getId() == R.id.viewCheckImagesBtn) {
            // Set in both branches. In the cached-image branch it stays set until onCreateView
            // runs again.
            actionClicked = true;

            // check here if we have images already or retrieve.
            if (recentActivity.checkFrontImage != null && recentActivity.checkBackImage != null && recentActivity.checkFrontImage.length() > 0
                    && recentActivity.checkBackImage.length() > 0) {
                // go to the next screen;
                CheckImage checkImage = new CheckImage();
                checkImage.setFrontImage(recentActivity.checkFrontImage);
                checkImage.setBackImage(recentActivity.checkBackImage);

                // Must be assigned before replaceFragment, because CheckImage_Fragment reads this
                // static field.
                CheckImage_Fragment.checkImage = checkImage;

                fragmentActivity.replaceFragment(new CheckImage_Fragment());
            }
            else {
                Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().getString(R.string.mobileDeposit_retrieving_checkImages), fragmentActivity);
                // The call is asynchronous. Navigation happens later in
                // mobileDeposit_getRDCCheckImageDidFinish.
                MBWebServices.getInstance().mobileDeposit_getRDCCheckImage(recentActivity, thisFragment);
            }
        }
    }

    public void handleResults()
    {
        // Fills the fields only while the layout holding viewCheckImagesBtn is present in the
        // activity. The work is posted to the UI thread.
        if (fragmentActivity.findViewById(R.id.viewCheckImagesBtn) != null) {
            fragmentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fillView();
                }
            });
        }
    }

    private void fillView() {
        // Without a reference id nothing is filled, and the layout keeps its default text.
        if (recentActivity.referenceId != null && recentActivity.referenceId.length() > 0) {

            TextView accountView = (TextView) fragmentActivity.findViewById(R.id.account);
            if (accountView != null) {
                // String.valueOf turns a null nickname into the text "null" instead of throwing.
                accountView.setText(new StringBuilder(String.valueOf(recentActivity.accountNickName)).append("\n").append(recentActivity.maskedAcctId).toString());
            }

            TextView amountView = (TextView) fragmentActivity.findViewById(R.id.amount);
            if (amountView != null) {
                amountView.setText(MBWebServices.formatAmountForDisplay(recentActivity.amount));
            }

            TextView dateView = (TextView) fragmentActivity.findViewById(R.id.date);
            if (dateView != null) {
                // Shows the date as month/day/four-digit year.
                dateView.setText(recentActivity.getTransactionDate("MM/dd/yyyy"));
            }

            TextView referenceView = (TextView) fragmentActivity.findViewById(R.id.reference);
            if (referenceView != null) {
                referenceView.setText(recentActivity.referenceId);
            }

        }
    }

    public void mobileDeposit_getRDCCheckImageDidFinish(AndHttpReq req, AndHttpResp resp, MobileDeposit_Transaction recentRequest) {
        // Dismisses the alert and clears the flag before the null check, so a failed fetch still
        // closes the wait alert and unlocks the button.
        Alerts.getInstance().dismissAlert();
        actionClicked = false;

        // When the result is null the user stays on this screen and no error is shown.
        if (recentRequest != null) {
            CheckImage checkImage = new CheckImage();
            checkImage.setFrontImage(recentRequest.checkFrontImage);
            checkImage.setBackImage(recentRequest.checkBackImage);

            CheckImage_Fragment.checkImage = checkImage;

            // replaceFragment runs on the UI thread, whichever thread delivers the callback.
            fragmentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragmentActivity.replaceFragment(new CheckImage_Fragment());
                }
            });
        }
    }
}
