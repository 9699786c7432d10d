/*
 * Collects the verification code the user got by text or voice call, checks it with the web
 * service, and reports the outcome to the calling screen through its result code. The phone
 * number, delivery channel and session id come in as intent extras. Requesting a new code replaces
 * the session id, and each validation sends the latest one. Each web-service call shows a
 * cancellable progress dialog and answers through a DidFinish callback that posts its UI work to
 * the main thread. Success finishes with RESULT_OK, an invalid code shows an inline error, and any
 * other error code opens a failure screen whose result is passed back to the caller.
 */
package com.sybase.base.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.RequestVerificationCodeResponse;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.beans.ValidateVerificationCodeResponse;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseCommon;
import com.sybase.base.common.BaseStepUpActivity;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.MBWebServices;

import java.util.Date;

/**
 * 
 * This screen displays step up - Verify Code screen.
 *
 */
public class StepUpVerifyCode_Screen extends BaseStepUpActivity
    implements DialogInterface.OnCancelListener, TextView.OnEditorActionListener {

    public static final String TAG = "StepUpVerifyCode_Screen";

    /***********************************************************************
    * These constants define the intent extra key-value pairs, received from
    * the caller
    ***********************************************************************/
    public static final String EXTRA_PHONE_NUMBER = "phoneNumber";
    public static final String EXTRA_DELIVERY_CHANNEL = "deliveryChannel";
    /**
     * Session id returned by the request-code call; the service needs it to match a validation to
     * the code it sent.
     */
    public static final String EXTRA_SESSION_ID = "sessionId";

    /**
     * Raw phone number (not the formatted label), used as the contact point when a new code is
     * requested from this screen.
     */
    protected String mPhoneNumber = null;
    protected String mDeliveryChannel = null;
	protected Button mVerifyButton = null;
	protected Button mRequestButton = null;
	protected Button mQuestionsButton = null;
	protected UserBean mUser = null;
    protected EditText mVerificationCodeEditText = null;
    /**
     * Starts as the extra, is replaced by each requestVerificationCodeDidFinish, and is sent with
     * every validateVerificationCode call.
     */
    protected String mSessionId = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Log.d(TAG, "onCreate: enter");
	    super.onCreate(savedInstanceState);
	    
	    // The launching intent must carry an extras bundle; the request-code screen sets all three
	    // keys before starting this one.
	    Bundle extra = getIntent().getExtras();
        mPhoneNumber = extra.getString(EXTRA_PHONE_NUMBER);
        mDeliveryChannel = extra.getString(EXTRA_DELIVERY_CHANNEL);
        mSessionId = extra.getString(EXTRA_SESSION_ID);
	    
		setContentView(R.layout.stepup_verifycode);
		
        TextView tv = (TextView) findViewById(R.id.headerImage);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
        }
		
		//user object from previous activity
        mUser = (UserBean) Session.getVal("user_Bean");
        
        // Without a session user no web-service call can be made, so the flow goes back to the
        // main menu, clearing the activities above it. The early return skips all view setup.
        if (mUser == null) {
            Log.e(TAG,
                "onCreate: User object is null -- returning to Main Screen");
            Intent intent = new Intent(this, MainMenu_Screen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return;
        }

        mVerifyButton = (Button) findViewById(R.id.stepupVerifyCodeVerifyButton);
        mRequestButton = (Button) findViewById(R.id.stepupVerifyCodeRequestButton);
        mQuestionsButton = (Button) findViewById(R.id.stepupVerifyCodeQuestionsButton);
        mVerificationCodeEditText = (EditText) findViewById(R.id.stepupVerifyCodeVerificationCode);
        mVerificationCodeEditText.setOnEditorActionListener(this);
        // Re-checks the Verify button after every edit, so it stays disabled while the field is
        // empty.
        mVerificationCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateVerifyButton();
            }
        });

        // Hides the soft keyboard when the code field loses focus or the user touches elsewhere in
        // this layout.
        hideSoftKeyboardOnFocusChange(R.id.stepupVerifyCodeVerificationCode, R.layout.stepup_verifycode);
        hideSoftKeyboardOnTouch(R.layout.stepup_verifycode);

        // Sets the first button state from what the field holds after inflation; the watcher only
        // fires on later edits.
        updateVerifyButton();
	}
		
	@Override
	protected void onResume() {
		super.onResume();
	}
		
	/**
	 * The request-code screen treats RESULT_STEPUP_CODE as "stay here", so Back leads there and
	 * lets the user pick another number or channel.
	 */
	@Override
	public void onBackPressed() {
		//return to the request code screen if back button is pressed
        setResult(RESULT_STEPUP_CODE);

        finish();		
	}
	
    /*
     * When a child activity finishes, pass its result back to the caller
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every child result, including the failure screen's, is forwarded without checking and
        // this screen closes, so the caller sees the child's outcome directly.
        super.onActivityResult(requestCode, resultCode, data);

        // Pass the result code through to the caller
        setResult(resultCode);

        // Kill self
        finish();
	}

    /*************************************************************************
     * Callback from progress dialog cancel
     *************************************************************************/
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling either progress dialog interrupts the in-flight request thread, if there is
        // one, and then leaves the whole step-up flow for home rather than staying on this screen.
        MBWebServices mbServices = MBWebServices.getInstance();
        if (null != mbServices) {
            if (null != mbServices.req) {
                mbServices.req.interrupt();
            }
        }

        // Post this to the UI thread
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Return to the home screen
                BaseCommon.getInstance().exitToHome(StepUpVerifyCode_Screen.this);         
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView source, int actionId, KeyEvent event) {
        boolean handled = false;
        
        if (mVerificationCodeEditText == source) {
            
        }
        
        // The Done key is consumed whenever it comes from the code field, even if nothing is sent.
        // Validation runs only for a non-empty code while the network is connected.
        if (mVerificationCodeEditText == source &&
            EditorInfo.IME_ACTION_DONE == actionId) {
            InputMethodManager inputMgr = 
                (InputMethodManager) source.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMgr.hideSoftInputFromWindow(source.getWindowToken(), 0);
            
            if (0 != mVerificationCodeEditText.length() &&
                !Util.isNetworkDisconnected(true)) {
                validateVerificationCode();
            }
            
            handled = true;
        }
        
        return handled;
    }

    /**
     * Uses length() rather than the text itself; for example, "0" has length 1 and enables the
     * button.
     */
    protected void updateVerifyButton() {
        boolean bIsEmpty = (0 == mVerificationCodeEditText.length());

        mVerifyButton.setEnabled(!bIsEmpty);
        mVerifyButton.setClickable(!bIsEmpty);
    }

	public void clickHandler(View view) {        
        // Check network connectivity before any action is taken.
        if (Util.isNetworkDisconnected(true)) {          
            Log.d(TAG, "clickHandler: Network is disconnected");
            
            return;
        }
        
        int viewId = view.getId();
        
        // The keyboard is hidden before validating so it does not cover the progress dialog or the
        // error message.
        if (R.id.stepupVerifyCodeVerifyButton == viewId) {
            InputMethodManager inputMgr = 
                (InputMethodManager) view.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);

            // Validate the verification code
            validateVerificationCode();
        }
        else if (R.id.stepupVerifyCodeRequestButton == viewId) {
            // A new code is sent to the same number and channel chosen on the previous screen; the
            // answer only refreshes mSessionId.
            requestVerificationCode();
        }
        else if (R.id.stepupVerifyCodeQuestionsButton == viewId) {
            InputMethodManager inputMgr = 
                    (InputMethodManager) view.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                
            // Proceed to security questions
            setResult(RESULT_STEPUP_QUESTIONS);

            finish();
        }
	}
	
    /*************************************************************************
     * Send the verification code to delivery channel
     *************************************************************************/
    public void requestVerificationCode() {
        // Put up a progress dialog
        ProgressDialog pd = Alerts.getInstance().showPleaseWait(
            getResources().getString(R.string.sendingCodeMessage), this);
        pd.setOnCancelListener(this);

        Date now = new Date();
        MBWebServices service = MBWebServices.getInstance();
        // The answer arrives in requestVerificationCodeDidFinish, which dismisses the dialog shown
        // above.
        service.requestVerificationCode("StepUpVerifyCode_Screen",
            now.getTime(), mUser, mPhoneNumber, mDeliveryChannel, this);
    }

    // Request Verification Code webservice response
    public void requestVerificationCodeDidFinish(RequestVerificationCodeResponse response) {
        // Save the session id in case we need to call Validate again (user
        // could try again)
        mSessionId = response.sessionId;

        // remove the progress dialog
        this.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // Runs for every response, whatever its error code, and the session id above is
                // taken from the response in either case.
                Alerts.getInstance().dismissAlert();
            }
        });
    }

    /*************************************************************************
     * Validate the entered verification code
     *************************************************************************/
    public void validateVerificationCode() {
        // Put up a progress dialog
        ProgressDialog pd = Alerts.getInstance().showPleaseWait(
            getResources().getString(R.string.validatingCodeMessage), this);
        pd.setOnCancelListener(this);

        Date now = new Date();
        MBWebServices service = MBWebServices.getInstance();
        // Sends the typed text as is, with the latest session id; the outcome arrives in
        // validateVerificationCodeDidFinish.
        service.validateVerificationCode("StepUpVerifyCode_Screen",
            now.getTime(), mUser, mVerificationCodeEditText.getText().toString(), 
            mSessionId, this);
    }

    // Validate Verification Code webservice response
    public void validateVerificationCodeDidFinish(ValidateVerificationCodeResponse response) {
        // Three outcomes: success ends the step-up with RESULT_OK, ERROR_INVALID_CODE_CONTINUE
        // lets the user try again here, and any other code ends this attempt on the failure
        // screen.
        if ((ValidateVerificationCodeResponse.ERROR_SUCCESS == response.errorCode)) {
            // Remove the progress dialog and finish on the UI thread
            this.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // The dialog is dismissed and the error hidden before finish(), and setResult
                    // comes first, so the caller receives RESULT_OK.
                    Alerts.getInstance().dismissAlert();
                    
                    // Remove any invalid code errors
                    showErrorMessage(false);
                    
                    // Pass the status through to the caller
                    setResult(RESULT_OK);
                    
                    // Now close ourselves
                    finish();
                }
            });
        }
        else if ((ValidateVerificationCodeResponse.ERROR_INVALID_CODE_CONTINUE == response.errorCode)) { // invalid code
            // Remove the progress dialog and post the error on the UI thread
            this.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // The screen stays open with the entered text intact, so the user can correct
                    // it or request a new code.
                    Alerts.getInstance().dismissAlert();

                    // Show the invalid code error
                    showErrorMessage(true);
                }
            });
        }
        else { // error
            // Remove the progress dialog and post the error on the UI thread
            this.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    Alerts.getInstance().dismissAlert();

                    // Move to the failed screen
                    Intent intent = new Intent(StepUpVerifyCode_Screen.this, StepUpFailed_Screen.class);
                    // Opens the failure screen in code mode; its result comes back through
                    // onActivityResult, which passes it to the caller and closes this screen.
                    intent.putExtra(StepUpFailed_Screen.EXTRA_MODE, StepUpFailed_Screen.MODE_CODE);
                    startActivityForResult(intent, BaseCommon.STEPUP_FLOW);
                }
            });
        }
    }
    
    /**
     *  This displays or hides the error for an invalid verification code
     */
    protected void showErrorMessage(boolean bShow) {
        // Showing makes both the error layout and its text visible and gives the field a red
        // border; hiding only changes the two views' visibility.
        View errorView = findViewById(R.id.stepupVerifyCodeErrorLayout);
        View errorText = findViewById(R.id.stepupVerifyCodeVerificationCodeError);
        
        if (bShow) {
            errorView.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.VISIBLE);
            mVerificationCodeEditText.setBackgroundResource(
                R.drawable.bg_redborder);
        }
        else {
            errorView.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
        }
    }
}
