/*
 * Collects and checks the amount of a mobile check deposit, working on the MobileDeposit bean
 * stored in Session under "MobileDeposit_Bean". onResume reloads that bean, shows the deposit
 * limit, refills any earlier amount and attaches a text watcher and a keyboard Done listener. The
 * Done key and the continue button both lead to doneAction, which relies on validateAmount to
 * parse the entry, compare it with the limit and show one of three error views. A valid amount is
 * written back to the bean and Session, and the fragment pops itself. When Session flags an amount
 * mismatch, the deposit is then submitted again, with the make-a-deposit fragment as the callback
 * target.
 */
package com.sybase.base.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.MobileDeposit;
import com.sybase.base.beans.Session;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.MBWebServices;

/**
 * Screen for entering the deposit amount; a static reference to the latest instance is exposed
 * through getInstance.
 */
public class MobileDeposit_GetAmount_Fragment extends BaseFragment {
    private static final String ALERT_GROUP = "MobileDeposit";
    /**
     * Static, so every instance shares one bean; onResume refreshes it from Session, and
     * validateAmount, doneAction and showCancelConfirmDialog read it.
     */
    private static MobileDeposit mobileDeposit = null;
    // Reference to the current fragment
    protected static Fragment thisFragment = null;
    /**
     * Cached in onCreate so doneAction can read the please-wait text.
     */
    protected static Resources resources = null;

    protected View view = null;
    /**
     * Blocks a second resubmission from the same instance; it is set once in doneAction and never
     * cleared in this class.
     */
    private boolean isSubmitted = false;
    /**
     * Kept so onResume can remove the previous watcher before adding a new one; without that, each
     * resume would stack another watcher on the same field.
     */
    private TextWatcher amountTextWatcher = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleId = R.string.mobileDepositAmountTitle;
        // Every onCreate overwrites the static reference, so getInstance returns the most recently
        // created instance.
        MobileDeposit_GetAmount_Fragment.thisFragment = this;
        MobileDeposit_GetAmount_Fragment.resources = fragmentActivity
                .getResources();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.mobiledeposit_getamount, container,
                false);
        return view;
    }

    @Override
    public void onResume() {
        setSubTabNavBtn(0);
        super.onResume();
        
        // Hide the deposit limit note until the limit is known
        Util.setVisibility(view, R.id.remainder, View.GONE);
        
        // Clears error views and sets the continue button from the text already in the field
        // before the bean is reloaded.
        validateAmount();
        
        mobileDeposit = (MobileDeposit) Session.getVal("MobileDeposit_Bean");
        
        // The stored server status message is shown only when Session flags an amount mismatch and
        // the message is non-empty.
        if (isAmountMismatchError() && mobileDeposit.statusMessage != null && mobileDeposit.statusMessage.length() > 0) {
            Util.setVisibility(view, R.id.verifyAmountMessage, View.VISIBLE);
            TextView verifyAmountTextView = 
                    (TextView) fragmentActivity.findViewById(R.id.verifyAmountMessage);
            verifyAmountTextView.setText(mobileDeposit.statusMessage);
        }
        
        if (mobileDeposit != null) {
            // An empty limit string shows no limit note; validateAmount skips the limit comparison
            // on the same empty check.
            if (!"".equals(mobileDeposit.limit)) {
                String text = fragmentActivity.getResources().getString(R.string.mobileDeposit_MakeADeposit_DepositLimitNote);
                String limitText = MBWebServices.formatAmountForDisplay(mobileDeposit.limit);
                // The resource text holds a {0} placeholder, which is replaced by the bolded,
                // formatted limit before the HTML is rendered.
                String formattedText = text.replace("{0}", "<strong>" +limitText + "</strong>");
                Util.setText(view, R.id.remainder, Html.fromHtml(formattedText));
                Util.setVisibility(view, R.id.remainder, View.VISIBLE);
            }
            EditText amountEditText = (EditText) fragmentActivity.findViewById(R.id.amount);
            if (amountEditText != null) {
                amountEditText.setEnabled(true);
                // A positive amount from the current transaction is put back in the field and
                // validated again so the continue button matches it; a zero or missing amount
                // leaves the field unchanged.
                if (mobileDeposit.currentTransaction != null
                        && mobileDeposit.currentTransaction.amount > 0) {
                    amountEditText.setText(MBWebServices
                            .formatAmountForDisplay(mobileDeposit.currentTransaction.amount));
                    validateAmount();
                }
                amountEditText.requestFocus();
                Util.displaySoftKeyboard(amountEditText);
                // Sends the keyboard's Done action through the same doneAction path as the
                // continue button.
                amountEditText.setOnEditorActionListener(new EditTextActionDoneListener());
                amountEditText.removeTextChangedListener(amountTextWatcher);
                amountTextWatcher = new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Each edit clears all errors, and the button is enabled only by whether
                        // the field is empty; limit and format checks wait for validateAmount.
                        MobileDeposit_GetAmount_Fragment.this.hideErrors();
                        if (s.length() == 0) {
                            Util.setEnabled(view, R.id.continueButton, false);
                        } else {
                            Util.setEnabled(view, R.id.continueButton, true);
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {
                    }
                };
                amountEditText.addTextChangedListener(amountTextWatcher);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the soft keyboard that onResume opened with displaySoftKeyboard.
        InputMethodManager inputMgr = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMgr != null) {
            inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Singleton retriever (called from other classes)
     * 
     * @return MobileDeposit_GetAmount_Fragment instance - the current instance
     *         of this fragment
     */
    public static MobileDeposit_GetAmount_Fragment getInstance() {
        // Returns null if no instance has run onCreate yet.
        return (MobileDeposit_GetAmount_Fragment) thisFragment;
    }

    @Override
    public void clickHandler(final View v) {
        // Only the continue button is handled here; clicks on other views are ignored.
        if (v.getId() == R.id.continueButton) {
            doneAction();
        }
    }

    /**
     * Handles only IME_ACTION_DONE; it returns false for any other action, so the default editor
     * handling goes on.
     */
    public class EditTextActionDoneListener implements
            TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(final TextView tv, final int actionId,
                final KeyEvent event) {
            boolean retVal = false;

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Hide the soft keyboard so it doesn't appear when
                // we switch views.
                InputMethodManager inputMgr = (InputMethodManager) tv
                        .getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(tv.getWindowToken(), 0);

                // Do the "Done" action
                doneAction();
                retVal = true;
            }
            return retVal;
        }
    }

    /**
     * Called when the done action is taken. Verify amount entered is valid and
     * then return to the previous screen
     */
    private void doneAction() {
        // validateAmount returns -1 for an empty, unparseable or over-limit entry, and a parsed
        // value of 0 also fails the positive check below.
        long amountValue = validateAmount();
        if (amountValue > 0) {
            // Hide the soft keyboard so it doesn't appear when
            // we switch views.
            InputMethodManager inputMgr = (InputMethodManager) view
                    .getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            if (inputMgr != null) {
                inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            // We have a good amount
            mobileDeposit.currentTransaction.amount = amountValue;
            Session.setVal("MobileDeposit_Bean", mobileDeposit);
            // The pop happens before any resubmission, so the submit result goes to the
            // make-a-deposit fragment passed as the callback.
            this.getFragmentManager().popBackStack();
            
            // If an amount mismatch error was returned, resubmit the deposit
            if (isAmountMismatchError()) {
                // If the check has been submitted for processing
                if (isSubmitted) {
                    LogCat.Log(LogCat.d, this,
                            ".clickHandler Already submitted, ignore click");
                } else {
                    // Set before the service call, so a second Done or continue press during
                    // submission only logs.
                    isSubmitted = true;

                    // Show a please wait dialog
                    String message = resources.getString(R.string.mobileDepositSubmittingDeposit);
                    Alerts.getInstance().showGroupedPleaseWait(message, fragmentActivity,
                            ALERT_GROUP);

                    // Submit the check
                    MBWebServices.getInstance().mobileDeposit_submitMobileDeposit(mobileDeposit,
                            MobileDeposit_MakeADeposit_Fragment.thisFragment);
                }
            }
        }
    }
    
    /**
     * Only the negative button resets the deposit state and switches to the accounts tab; any
     * other button does nothing.
     */
    DialogInterface.OnClickListener dlgHandleCancelPrompt = new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int item) {
            if (item == DialogInterface.BUTTON_NEGATIVE) {
                Util.resetMobileDeposit();
                InternalTab_Screen.getInstance().setCurrentTab("TAB-ACCOUNTS");
            }
        }
    };

    public void showCancelConfirmDialog() {

        // The cancel prompt appears only when statusCode is 1067; for any other status the method
        // returns without a dialog.
        if (mobileDeposit.statusCode == 1067) {
            Util.showConfirmDialog(fragmentActivity, R.string.mobileDeposit_CancelDeposit, dlgHandleCancelPrompt);
        }

    }
    
    /**
     * Checks if isAmountMismatch (issue) error was returned
     * 
     * @return boolean - true/false
     */
    public Boolean isAmountMismatchError() {
        // Session supplies false when no mismatch flag has been stored.
        return (Boolean) Session.getVal("mobileDeposit_isAmountMismatch", false);
    }
    
    /**
     * Called by the text watcher and at the start of each validation, so at most the error from
     * the latest check stays visible.
     */
    private void hideErrors() {
        Util.setVisibility(view, R.id.overLimitMessage, View.GONE);
        Util.setVisibility(view, R.id.verifyAmountMessage, View.GONE);
        Util.setVisibility(view, R.id.invalidAmount, View.GONE);
    }
    
    /**
     * Validates the given amount
     * 
     * @return The amount as a long if valid or -1 if invalid
     */
    private long validateAmount() {

        hideErrors();
        // The button starts disabled and is enabled again only for a positive amount within the
        // limit.
        Util.setEnabled(view, R.id.continueButton, false);
        long result = -1;
        EditText amount = (EditText) fragmentActivity.findViewById(R.id.amount);
        try {
            String amountText = amount.getText().toString();
            if (!"".equals(amountText)) {
                // Example: if the entry parses to 60000 and the limit to 50000, result becomes -1
                // and overLimitMessage shows; an entry of 40000 enables the button and is
                // returned.
                result = MBWebServices.parseAmount(amountText);

                // An over-limit amount is turned into -1, so callers treat it like an invalid
                // entry. An empty limit, as onResume shows, sets no limit.
                if (!"".equals(mobileDeposit.limit) && result > MBWebServices.parseAmount(mobileDeposit.limit)) {
                    result = -1;
                    Util.setVisibility(view, R.id.overLimitMessage, View.VISIBLE);
                } else if (result > 0) {
                    Util.setEnabled(view, R.id.continueButton, true);
                }
            }
        } catch (NumberFormatException e) {
            // When the entry or the limit cannot be parsed, result is reported as -1.
            result = -1;
            Util.setVisibility(view, R.id.invalidAmount, View.VISIBLE);
        }
        return result;
    }

}
