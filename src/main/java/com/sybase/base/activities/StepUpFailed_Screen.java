/*
 * Shows the screen that follows a failed step-up check and lets the user choose another way
 * forward. The launching intent's "mode" extra says which check failed. That mode picks the texts,
 * and it picks which alternative method the action button returns to the caller as the activity
 * result. The branch button opens the locations screen. The phone rows open a confirmation dialog
 * that places a call, but only on devices with telephony. Clicks routed to clickHandler do nothing
 * while the network is reported disconnected.
 */
package com.sybase.base.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.common.BaseStepUpActivity;
import com.sybase.base.common.Util;

public class StepUpFailed_Screen extends BaseStepUpActivity
{
    public static final String TAG = "StepUpFailed_Screen";

    /**
     * Intent extra read in onCreate. Any value other than MODE_CODE is treated like
     * MODE_QUESTIONS, because isCodeMode compares only against MODE_CODE.
     */
    public static final String EXTRA_MODE = "mode";
    public static final int MODE_CODE = 1;
    public static final int MODE_QUESTIONS = 2;

    /**
     * Stays code mode when the launching intent carries no mode extra.
     */
    protected int mMode = MODE_CODE;

    protected Button mActionButton = null;
    protected Button mBranchButton = null;
    protected TextView mErrorTitle = null;
    protected TextView mErrorText = null;
    protected TextView mActionLabel = null;
    /**
     * Set by showUpdateProfileDialog just before its dialog is shown and read later by callPhone,
     * so a call always uses the number of the last dialog opened.
     */
    protected String mPhoneNumber = null;
    protected boolean mCanCall = false;

    @Override
    public void onCreate(Bundle savedInstanceStatus)
    {
        Log.d(TAG, "onCreate: enter");
        super.onCreate(savedInstanceStatus);

        Bundle b = this.getIntent().getExtras();
        if (b.containsKey(EXTRA_MODE)) {
            mMode = b.getInt(EXTRA_MODE);
        }

        this.setContentView(R.layout.stepup_failed);

        TextView header = (TextView)findViewById(R.id.headerImage);
        if (header != null) {
            header.setVisibility(View.VISIBLE);
        }

        mActionButton = (Button)findViewById(R.id.stepupFailedActionButton);
        mBranchButton = (Button)findViewById(R.id.stepupFailedBranchButton);
        mErrorTitle = (TextView)findViewById(R.id.stepupFailedErrorTitle);
        mErrorText = (TextView)findViewById(R.id.stepupFailedErrorText);
        mActionLabel = (TextView)findViewById(R.id.stepupFailedActionLabel);
        // In code mode the action label offers the questions path, and in questions mode it offers
        // the code path; this matches the result clickHandler returns for the action button.
        if (isCodeMode()) {
            mErrorTitle.setText(getResources().getString(R.string.stepupFailedCodeErrorTitle));
            mErrorText.setText(getResources().getString(R.string.stepupFailedCodeErrorText));
            mActionLabel.setText(getResources().getString(R.string.stepupFailedQuestionsButtonLabel));
        }
        else {
            mErrorTitle.setText(getResources().getString(R.string.stepupFailedQuestionsErrorTitle));
            mErrorText.setText(getResources().getString(R.string.stepupFailedQuestionsErrorText));
            mActionLabel.setText(getResources().getString(R.string.stepupFailedCodeButtonLabel));
        }

        // Without telephony the arrows are hidden and showUpdateProfileDialog shows nothing, so
        // the phone rows do nothing when clicked.
        mCanCall = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (!mCanCall) {
            this.findViewById(R.id.stepupFailedPhonePersonalArrow).setVisibility(View.GONE);
            this.findViewById(R.id.stepupFailedPhoneBusinessArrow).setVisibility(View.GONE);
        }
    }

    protected boolean isCodeMode()
    {
        return (MODE_CODE == mMode);
    }

    @Override
    protected void onResume()
    {
        Log.d(TAG, "onCreate: resume");
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        // Backing out returns RESULT_CANCELED to the caller instead of either alternative method.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public void clickHandler(View v)
    {
        // If mobile network is disabled for this application
        if (Util.isNetworkDisconnected(true)) {
            // log it
            Log.d(TAG, "clickHandler: Network is disconnected");
        }
        else {
            final int id = v.getId();
            // Ends this screen with the other step-up method as its result. For example, a failed
            // code check (MODE_CODE) returns RESULT_STEPUP_QUESTIONS so the caller can start the
            // questions flow.
            if (R.id.stepupFailedActionButton == id) {
                Log.d(TAG, "clickHandler: action button pressed");
                if (isCodeMode()) {
                    setResult(RESULT_STEPUP_QUESTIONS);
                }
                else {
                    setResult(RESULT_STEPUP_CODE);
                }
                finish();
            }
            else if (R.id.stepupFailedBranchButton == id) {
                Log.d(TAG, "clickHandler: branch button pressed");
                // Opens the locations screen and finishes without calling setResult, so the caller
                // receives RESULT_CANCELED, the default when no result was set.
                Intent intent = new Intent(this, Locations_Screen.class);
                this.startActivity(intent);
                finish();
            }
            else if (R.id.stepupFailedPhonePersonal == id) {
                showUpdateProfileDialog(true);
            }
            else {
                showUpdateProfileDialog(false);
            }
        }
    }

    protected void showUpdateProfileDialog(boolean bPersonalDialog)
    {
        // Does nothing at all on devices without telephony.
        if (mCanCall) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            int msgResId;
            if (bPersonalDialog) {
                msgResId =  R.string.stepupFailedPersonalDialogMessage;
                mPhoneNumber = getResources().getString(R.string.stepupFailedPersonalCustomersPhone);
            }
            else {
                msgResId =  R.string.stepupFailedBusinessDialogMessage;
                mPhoneNumber = getResources().getString(R.string.stepupFailedBusinessCustomersPhone);
            }
            dialogBuilder.setTitle(R.string.stepupFailedDialogTitle).setIcon(R.drawable.ic_questionmark_oncircle).setMessage(msgResId)
                    .setNegativeButton(R.string.okLabel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            callPhone();
                        }
                    })
                    .setPositiveButton(R.string.cancelLabel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
            AlertDialog alert = dialogBuilder.create();
            alert.show();
        }
    }

    protected void callPhone()
    {
        Log.i(TAG, "Calling contact number [" + mPhoneNumber + "]");
        // ACTION_CALL places the call directly rather than opening the dialer. The tel: URI is
        // built from mPhoneNumber as set by the dialog that was opened.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + mPhoneNumber));
        startActivity(callIntent);
    }
}
