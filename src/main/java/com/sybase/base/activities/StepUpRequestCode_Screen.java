package com.sybase.base.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.PhoneNumber;
import com.sybase.base.beans.RequestVerificationCodeResponse;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseCommon;
import com.sybase.base.common.BaseStepUpActivity;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.MBWebServices;

import java.util.ArrayList;
import java.util.Date;

/**
 * 
 * This screen displays step up - Request Code screen.
 *
 */
public class StepUpRequestCode_Screen extends BaseStepUpActivity
    implements DialogInterface.OnCancelListener {

    public static final String TAG = "StepUpRequestCode_Screen";

    /***********************************************************************
    * These constants define the intent extra key-value pairs, received from
    * the caller
    ***********************************************************************/
    public static final String EXTRA_PHONE_NUMBERS = "phoneNumbers";

    // values to be passed in the deliveryChannel parameter to webservices
    public static final String DELIVERY_SMS = "text";
    public static final String DELIVERY_VOICE = "voice";

	protected Button mContinueButton = null;
	protected Button mQuestionsButton = null;
	protected RadioButton mSmsRadioButton = null;
	protected RadioButton mVoiceRadioButton = null;
	
	protected UserBean mUser = null;
	
	protected TextView mPhoneNumberTextView = null;
	
	/**
	 * Null when the caller sent no phone-number extra; onCreate then shows the unavailable layout
	 * instead of the selection layout.
	 */
	protected ArrayList<PhoneNumber> mPhoneNumbers = null;
	
	protected AlertDialog mPhoneNumbersDialog  = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Log.d(TAG, "onCreate: enter");
	    super.onCreate(savedInstanceState);
	    
        // Grab the extras
        mPhoneNumbers = getIntent().getExtras().getParcelableArrayList(
            EXTRA_PHONE_NUMBERS);
	    
		setContentView(R.layout.stepup_requestcode);
		
        TextView tv = (TextView) findViewById(R.id.headerImage);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
        }
		
		//user object from previous activity
        mUser = (UserBean) Session.getVal("user_Bean");
        
        // CLEAR_TOP with SINGLE_TOP brings an existing main menu forward and removes the
        // activities above it, rather than stacking a new copy.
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

        mContinueButton = (Button) findViewById(R.id.stepupRequestCodeContinueButton);
        mQuestionsButton = (Button) findViewById(R.id.stepupRequestCodeQuestionsButton);
        mSmsRadioButton = (RadioButton) findViewById(R.id.stepupRequestCodeSmsButton);
        mVoiceRadioButton = (RadioButton) findViewById(R.id.stepupRequestCodeVoiceButton);
		mPhoneNumberTextView = (TextView) findViewById(R.id.stepupRequestCodePhoneNumber);
		
        // With no numbers the text view never gets a tag, so updateContinueButton keeps Continue
        // disabled whatever channel is chosen.
        if ((null == mPhoneNumbers) || (mPhoneNumbers.isEmpty())) {
            View availableView = findViewById(R.id.stepupRequestCodeAvailableLayout);
            View unavailableView = findViewById(R.id.stepupRequestCodeUnavailableLayout);
            
            availableView.setVisibility(View.GONE);
            unavailableView.setVisibility(View.VISIBLE);
        }
        else {
            // Select the first phone number as the one to use for the dialog
            PhoneNumber phoneNumber = mPhoneNumbers.get(0);
            
            // The tag holds the PhoneNumber object that Continue, the phone dialog and the request
            // all read, so text and tag must always be set together.
            mPhoneNumberTextView.setText(phoneNumber.phoneNumber);
            mPhoneNumberTextView.setTag(phoneNumber);
        }
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		
		// Recomputed on every resume so Continue matches the current phone-number and channel
		// state.
		updateContinueButton();
	}
		
	/**
	 * Back goes to the login screen, not the previous activity; CLEAR_TOP removes everything above
	 * login, and finish() also ends this screen.
	 */
	@Override
	public void onBackPressed() {
		//return to the login screen if back button is pressed
	    Intent intent = new Intent(this, Login_Screen.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    startActivity(intent);
	    finish();		
	}
	
    /*
     * When a child activity finishes, pass its result back to the caller
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 2 from a child keeps this screen open. Any other code, such as RESULT_OK or 3, is
        // forwarded and this screen finishes so the caller receives it.
        super.onActivityResult(requestCode, resultCode, data);

        // Result 2 means the child went back to this screen, so stay here
        if (RESULT_STEPUP_CODE != resultCode) {
            // Pass the result code through to the caller
            setResult(resultCode);

            // Kill self
            finish();
        }
	}

    /**
     * Continue is enabled only with a tagged phone number, non-empty text and one channel checked.
     * Both enabled and clickable are set so the two never disagree.
     */
    protected void updateContinueButton() {
        if (null != mPhoneNumberTextView) {
            String phoneNumber = mPhoneNumberTextView.getText().toString();

            boolean enabled = (null != mPhoneNumberTextView.getTag()) &&
                (null != phoneNumber) && 
                (!phoneNumber.isEmpty()) && 
                (mSmsRadioButton.isChecked() || mVoiceRadioButton.isChecked());
            
            mContinueButton.setEnabled(enabled);
            mContinueButton.setClickable(enabled);
        }
	}
		
	/**
	 * The network check comes first, so with no connection even local actions such as channel
	 * toggles and the phone dialog do nothing.
	 */
	public void clickHandler(View view) {	    
	    // Check network connectivity before any action is taken.
        if (Util.isNetworkDisconnected(true)) {
            Log.d(TAG, "clickHandler: Network is disconnected");

            return;
        }
	    
        int viewId = view.getId();
        
		if (R.id.stepupRequestCodePhoneButton == viewId) {
		    if (!mPhoneNumbers.isEmpty()) {
		        showPhoneNumberDialog();
		    }
		}
		else if (R.id.stepupRequestCodeContinueButton == viewId) {
		    // Send a verification code
            requestVerificationCode();
		}
		else if (R.id.stepupRequestCodeQuestionsButton == viewId) {
		    // The user does not want to do the 'Text or call'
		    // functionality, proceed to security questions
            setResult(RESULT_STEPUP_QUESTIONS);

            // setResult must run before finish() to reach the caller.
            finish();
		}
		else if (R.id.stepupRequestCodeSmsButton == viewId) {
		    // The other channel is set to the opposite state, so at most one channel is checked;
		    // Continue is then recomputed.
		    mSmsRadioButton.toggle();
		    mVoiceRadioButton.setChecked(!mSmsRadioButton.isChecked());
		    updateContinueButton();
		}
		else if (R.id.stepupRequestCodeVoiceButton == viewId) {
		    mVoiceRadioButton.toggle();
		    mSmsRadioButton.setChecked(!mVoiceRadioButton.isChecked());
		    updateContinueButton();
		}
		else {
		    Log.e(TAG, "clickHandler: unknown button pressed");
		}
	}

	/**
	 * Handles taps on the radio buttons built in showPhoneNumberDialog. A null tag marks the final
	 * "None of the above" option.
	 */
	public void radioClickHandler(View view) {
	    // Phone number radio buttons save the phone number object as the tag
	    PhoneNumber phoneNumber = (PhoneNumber) view.getTag();
	    
	    // The list dialog is dismissed and its reference cleared first, so the profile dialog
	    // never stacks on top of it.
	    if (mPhoneNumbersDialog != null) {
	        mPhoneNumbersDialog.dismiss();
	        mPhoneNumbersDialog = null;
	    }
	    
	    // A null phone number means they do not have it, send to profile management
	    if (null == phoneNumber) {
	        showUpdateProfileDialog();
	    }
	    else {
	        mPhoneNumberTextView.setText(phoneNumber.phoneNumber);
	        mPhoneNumberTextView.setTag(phoneNumber);
	        updateContinueButton();
	    }
	}
	
	/**
	 * Builds one radio button per number, plus a final no-number option. The first entry whose
	 * rawPhoneNumber matches the current selection is checked; if none matches, the final option
	 * is checked instead.
	 */
	protected void showPhoneNumberDialog() {
	    LayoutInflater inflater = getLayoutInflater();
	    View dialogLayout = inflater.inflate(
	        R.layout.stepup_dialog_phonenumbers, null);
	    ViewGroup phoneNumbersGroup = (ViewGroup) dialogLayout
	        .findViewById(R.id.stepupDialogPhoneNumbersGroup);
        PhoneNumber selectedPhoneNumber = (PhoneNumber) mPhoneNumberTextView
            .getTag();
        String selectedRawPhoneNumber = (null == selectedPhoneNumber) ? ""
            : selectedPhoneNumber.rawPhoneNumber;
        boolean bFoundPhoneNumber = false;
        
	    for (PhoneNumber phoneNumber : mPhoneNumbers) {
	        RadioButton phoneNumberButton = (RadioButton) inflater.inflate(
	            R.layout.stepup_dialog_phonenumber, null);
	        
	        // A control id needs to be set for radio buttons to operate properly
	        phoneNumberButton.setId(Util.generateViewId());
	        
	        // The phone number is stored as the tag
	        phoneNumberButton.setTag(phoneNumber);
	        
	        // The formatted phone number is shown as the label
	        phoneNumberButton.setText(phoneNumber.phoneNumber);
	        
	        // Fill the width of the dialog
	        phoneNumberButton.setLayoutParams(new LayoutParams(
	            LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	        
	        // Set the checked state of this button if it was the selected button
	        if ((!bFoundPhoneNumber) &&
	            selectedRawPhoneNumber.equals(phoneNumber.rawPhoneNumber)) {
	            // Only the first match is checked, so duplicate raw numbers never leave two
	            // buttons checked.
	            phoneNumberButton.setChecked(true);
	            bFoundPhoneNumber = true;
	        }
	        
	        phoneNumbersGroup.addView(phoneNumberButton);
	    }
	    
	    // Add in the special "None of the above" option
        RadioButton phoneNumberButton = (RadioButton) inflater.inflate(
            R.layout.stepup_dialog_phonenumber, null);
        
        // A control id needs to be set for radio buttons to operate properly
        phoneNumberButton.setId(Util.generateViewId());
        
        // No phone number is stored as the tag
        phoneNumberButton.setTag(null);
        
        String nonOptionPhoneNumber = getResources().getString(
            R.string.stepupPhoneDialogNonOption);        
                
        phoneNumberButton.setText(nonOptionPhoneNumber);
        
        // Fill the width of the dialog
        phoneNumberButton.setLayoutParams(new LayoutParams(
            LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        // Set the button as checked if no selected phone number was detected above
        phoneNumberButton.setChecked(!bFoundPhoneNumber);
        
        phoneNumbersGroup.addView(phoneNumberButton);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The reference is kept so radioClickHandler can dismiss the dialog once an option is
        // tapped.
        mPhoneNumbersDialog = builder
            .setTitle(R.string.stepupPhoneDialogTitle)
            .setView(dialogLayout)
            .create();
                
        mPhoneNumbersDialog.show();
	}
	
	/**
	 * This is the dialog shown when a phone number ("None of the above")
	 * is selected, the path to correct it is in profile management
	 */
	protected void showUpdateProfileDialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(R.string.stepupUpdateDialogTitle)
            .setIcon(R.drawable.ic_alert)
            .setMessage(R.string.stepupUpdateDialogMessage)
            .setNegativeButton(R.string.okLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Post this to the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Go to the security questions
                            setResult(RESULT_STEPUP_QUESTIONS);

                            finish();
                        }
                   });
                }
            })
            .setPositiveButton(R.string.cancelLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // nothing to do, simply cancel
                }
            });
        
        builder.create().show();
	}
    
    /*************************************************************************
     * Send the verification code to delivery channel
     *************************************************************************/
    public void requestVerificationCode() {

        // Put up a progress dialog
        ProgressDialog pd = Alerts.getInstance().showPleaseWait(
            getResources().getString(R.string.sendingCodeMessage), this);
        // Cancelling the progress dialog calls onCancel, which stops the request and exits to
        // home.
        pd.setOnCancelListener(this);

        // Grab the phone number tag
        PhoneNumber phoneNumber = (PhoneNumber) mPhoneNumberTextView.getTag();
        String contactPoint = phoneNumber.rawPhoneNumber;
        // The channel is "text" when SMS is checked, otherwise "voice".
        String deliveryChannel = mSmsRadioButton.isChecked() ? DELIVERY_SMS : DELIVERY_VOICE;

        Date now = new Date();
        MBWebServices service = MBWebServices.getInstance();
        service.requestVerificationCode("StepUpRequestCode_Screen", now.getTime(),
            (UserBean)(Session.getVal("user_Bean")), contactPoint, deliveryChannel, this);
    }

    // Request Verification Code webservice response
    public void requestVerificationCodeDidFinish(RequestVerificationCodeResponse response) {
        // errorCode 0 is success. Any other code only removes the progress dialog, with no
        // message, and the user stays on this screen.
        if (0 == response.errorCode) {
            // Move on to the verify code screen with the selected phone number and channel
            PhoneNumber phoneNumber = (PhoneNumber) mPhoneNumberTextView.getTag();
            Intent intent = new Intent(this, StepUpVerifyCode_Screen.class);
            // The verify screen gets the raw number, the same channel and the server's session id,
            // which it needs to validate or resend.
            intent.putExtra(StepUpVerifyCode_Screen.EXTRA_PHONE_NUMBER, phoneNumber.rawPhoneNumber);
            intent.putExtra(
                StepUpVerifyCode_Screen.EXTRA_DELIVERY_CHANNEL,
                mSmsRadioButton.isChecked() ? DELIVERY_SMS : DELIVERY_VOICE);
            intent.putExtra(StepUpVerifyCode_Screen.EXTRA_SESSION_ID, response.sessionId);
            // The child's result comes back through onActivityResult, which ignores the request
            // code.
            startActivityForResult(intent, BaseCommon.STEPUP_FLOW);
        }
        else {
            // Remove the progress dialog
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Alerts.getInstance().dismissAlert();
                }
            });
        }

    }
    
    /*************************************************************************
     * Callback from progress dialog cancel
     *************************************************************************/
    @Override
    public void onCancel(DialogInterface dialog) {
        // Interrupts the in-flight request thread when one exists. The null checks cover a missing
        // service or no active request.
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
                BaseCommon.getInstance().exitToHome(StepUpRequestCode_Screen.this);         
            }
        });
    }
}
