/*
 * Shows the confirmation screen for a mobile check deposit that has just been submitted. The
 * layout is inflated once in onCreateView, and controls the confirmation does not use are hidden
 * there. Each onResume reloads the MobileDeposit bean from Session and copies its current
 * transaction into the views. clickHandler handles four buttons: it shows an info dialog, starts
 * another deposit, emails a confirmation through a chooser, or leaves for the accounts tab. The
 * last two of these reset the deposit state first. The bean is held in a static field, so every
 * instance of this screen shares it.
 */
package com.sybase.base.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.MobileDeposit;
import com.sybase.base.beans.MobileDeposit_Transaction;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.MBWebServices;

import java.text.MessageFormat;

public class MobileDeposit_MakeADeposit_Confirm_Fragment extends BaseFragment {

    /**
     * Static, so it is shared by every instance. It is only filled in onResume, so the email
     * branch of clickHandler depends on onResume having run first.
     */
    private static MobileDeposit mobileDeposit = null;

    protected static Fragment thisFragment = null;
    protected View view = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleId = R.string.mobileDeposit_depositConfirmationTitle;
        // Holds a static reference to the most recently created instance.
        thisFragment = this;
    }

    /*
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The same layout is used by the recent-activity detail screen, which is why
        // initializeView hides the controls that only that screen uses.
        view = inflater.inflate(R.layout.mobiledeposit_transaction, container, false);

        initializeView();

        return view;
    }

    /*
     * @see com.sybase.base.common.BaseFragment#onResume()
     */
    @Override
    public void onResume() {
        setSubTabNavBtn(0);
        super.onResume();

        // Reread on every resume, so a bean that another screen has stored in Session since the
        // last visit is picked up. It may be null, and setViewData allows for that.
        mobileDeposit = (MobileDeposit) Session.getVal("MobileDeposit_Bean");

        setViewData();
    }

    @Override
    public void clickHandler(View view) {
        int viewID = view.getId();

        if (viewID == R.id.infoBtn) {
            fragmentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AlertDialog.Builder modalDialog = new AlertDialog.Builder(MobileDeposit_MakeADeposit_Confirm_Fragment.this.fragmentActivity);
                    modalDialog.setMessage(getString(R.string.mobileDeposit_MakeADeposit_InfoText));
                    modalDialog.setIcon(R.drawable.ic_noicon);

                    modalDialog.setPositiveButton(getString(R.string.okLabel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = modalDialog.create();
                    alert.show();

                }
            });
        }
        else if (viewID == R.id.makeAnotherDepositBtn) {
            // The deposit state is reset through Util before the back stack is cleared and the
            // init screen replaces this one. After that, Back cannot return to this confirmation.
            Util.resetMobileDeposit();
            fragmentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragmentActivity.clearBackstack();
                    fragmentActivity.replaceFragment(new MobileDeposit_Init_Fragment());
                }
            });
        }
        else if (viewID == R.id.emailConfirmationBtn) {
            // Unlike setViewData, this branch assumes the session holds a user bean and that the
            // current transaction and its toAccount are non-null.
            UserBean user = (UserBean) Session.getVal("user_Bean");
            MobileDeposit_Transaction deposit = mobileDeposit.currentTransaction;
            // Entries are used by position as MessageFormat arguments {0} to {8} of the email
            // template. The app name is at 0 and 8 and the formatted date is at 2 and 5, so
            // reordering the array changes the text of the message.
            Object[] messageValues = { fragmentActivity.getString(R.string.app_name),
                    user.extra.get("fullname"),
                    Util.formatDate(deposit.date),
                    deposit.toAccount.nickName + " " + deposit.toAccount.maskedAcctId,
                    MBWebServices.formatAmountForDisplay(deposit.amount),
                    Util.formatDate(deposit.date),
                    deposit.moneyAvailable,
                    deposit.referenceId,
                    fragmentActivity.getString(R.string.app_name) };

            String body = MessageFormat.format(getString(R.string.mobileDeposit_MakeADeposit_EmailMessage), messageValues);
            body = body + Util.getEmailSignature(fragmentActivity);

            Intent sendEmail = new Intent(Intent.ACTION_SEND);
            // Added because the intent is started from a fragment's context for another app.
            sendEmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendEmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mobileDeposit_MakeADeposit_EmailSubject));
            sendEmail.putExtra(Intent.EXTRA_TEXT, body);
            // The message/rfc822 MIME type limits the chooser to apps that handle email.
            sendEmail.setType("message/rfc822");

            startActivity(Intent.createChooser(sendEmail, getString(R.string.mobileDeposit_EmailPrompt)));
        }
        else if (viewID == R.id.doneBtn) {
            // Resets the deposit state before switching to the accounts tab, so a later visit to
            // mobile deposit starts empty.
            Util.resetMobileDeposit();
            InternalTab_Screen tab = InternalTab_Screen.getInstance();
            tab.setCurrentTab("TAB-ACCOUNTS");
        }
    }

    public void setViewData() {
        // Nothing is shown when the view is not yet inflated, when the bean is absent, or when
        // there is no current transaction.
        if (view != null && mobileDeposit != null && mobileDeposit.currentTransaction != null) {
            MobileDeposit_Transaction deposit = mobileDeposit.currentTransaction;

            if (deposit.toAccount != null) {
                // Nickname and masked account id go on separate lines here, while the email joins
                // them with a space.
                String accountName = deposit.toAccount.nickName + '\n' + deposit.toAccount.maskedAcctId;
                Util.setText(view, R.id.account, accountName);
            }

            Util.setText(view, R.id.amount, MBWebServices.formatAmountForDisplay(deposit.amount));

            if (deposit.date != null) {
                Util.setText(view, R.id.date, Util.formatDate(deposit.date));
            }

            // Unlike account and date, these two fields are set without a null check.
            Util.setText(view, R.id.available, deposit.moneyAvailable);

            Util.setText(view, R.id.reference, deposit.referenceId);

            // force the account balances to refresh on the next visit
            Account_Balance_Fragment.doBackgroundUpdate();

        }
    }

    private void initializeView() {
        // Hides the check-image button and the status disclaimer, which this confirmation screen
        // does not use.
        Util.setVisibility(view, R.id.viewCheckImagesBtn, View.GONE);
        Util.setVisibility(view, R.id.depositStatusDisclaimer, View.GONE);
    }

}
