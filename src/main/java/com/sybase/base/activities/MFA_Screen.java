/*
 * Shows the MFA challenge stored on the session's UserBean, collects the user's answer and sends
 * it through MBWebServices.getMultifactor. setScreen fills in the challenge, clears the answer and
 * enables the continue button. continueHandler validates the answer and writes it, the
 * device-registration choice and the cookies onto the same bean before starting the request.
 * getMultifactorDidFinish finishes with RESULT_OK when the response carries a passmark image and a
 * secret phrase; otherwise it shows any new challenge and sets RESULT_CANCELED without finishing.
 * Login_Screen acts only on RESULT_OK.
 */
package com.sybase.base.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.sybase.base.R;
import com.sybase.base.beans.AppData;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseActivity;
import com.sybase.base.common.BaseCommon;
import com.sybase.base.common.Errors;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.util.Date;
import java.util.GregorianCalendar;

/**************************************************************************
 * MFA Screen 
 * 
 * 		This screen is used to enter a Multi-factor Authentication answer.
 * 
 **************************************************************************/
public class MFA_Screen extends BaseActivity implements DialogInterface.OnCancelListener{

	/**
	 * Set in onCreate to the current instance; logging and onCancel use it as their context.
	 */
	protected static Activity thisActivity = null;
	/**
	 * Kept so onCancel can interrupt the request that is running.
	 */
	private MBWebServices mbWS = null;

	
	// ****************************  DO ON CREATE  *******************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		thisActivity = this;
		
		int LAYOUT = R.layout.mfa_screen; 		// set the main layout for this activity
		
		setContentView(LAYOUT);
		
	    TextView tv = (TextView) findViewById(R.id.headerImage);
	    if (tv != null) tv.setVisibility(View.VISIBLE);
		
		hideSoftKeyboardOnFocusChange(R.id.answerText, LAYOUT);
		hideSoftKeyboardOnTouch(LAYOUT);

	    EditText mfaTextEdit = (EditText) this.findViewById(R.id.answerText);
	    if (mfaTextEdit != null) {
	    	mfaTextEdit.setOnEditorActionListener(new EditTextActionDoneListener());
		}
	    
	    setScreen();
	}
	
	// ****************************  DO ON RESUME  *****************************************
	@Override
	protected void onResume() {
		super.onResume();	
		// remove any lingering alert boxes
		Alerts.getInstance().dismissAlert();

	}
	
	// ***************** EDIT TEXT ACTION DONE LISTENER **********************

	public class EditTextActionDoneListener implements OnEditorActionListener {
	    @Override
	    public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
	        boolean result = false;
	        
	        if (actionId == EditorInfo.IME_ACTION_DONE) {
	    		// hide the soft keyboard
	    		InputMethodManager inputMgr = (InputMethodManager) tv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    		inputMgr.hideSoftInputFromWindow(tv.getWindowToken(), 0);
	    		
	    		continueHandler(tv);
	            result = true;
	        }
	        return result;
	    }
	}
	
	
	// do any screen setup tasks with this method ...
	private void setScreen() {
		// Records the display time in milliseconds each time a challenge is shown, including a new
		// challenge after a failed answer; Login_Screen removes this value when it starts.
		Session.setVal("login_start", new GregorianCalendar().getTimeInMillis());

		UserBean user = (UserBean)Session.getVal("user_Bean");
		TextView tv;
		
		
		tv = (TextView) findViewById(R.id.mfaLabel4TextView);
		if (user != null && tv != null ) {
			// The challenge text comes from the bean in Session; the label keeps its layout text
			// when no bean is stored.
			tv.setText(user.mfaChallenge);
		}
		
		
		tv = (TextView) findViewById(R.id.answerText);
		if (tv != null) {
			// Clears any earlier answer, so a newly shown challenge starts empty.
			tv.setText("");
		}
		
		
		
		// make sure we can use the continue button
		View v = findViewById(R.id.continueButton);
		// continueHandler disables this button, so it is enabled here again when a new challenge
		// is shown.
		if (v != null) {
			v.setEnabled(true);
			v.setClickable(true);
		}
	}

	
	// called when continue button is pressed
	public void continueHandler(View target) {

		if (Util.isNetworkDisconnected(true)) {return;}

		// make sure input is valid before continuing
		if (!validInput()) {
	    	return;
		}
		
		// disable the button until we finish
		View continueButtonView = findViewById(R.id.continueButton);
		if (continueButtonView != null) {
			continueButtonView.setEnabled(false);
			continueButtonView.setClickable(false);
		}
		
		try {

			// This is the same bean object Login_Screen stored, so changes made here are visible
			// to any later Session read of "user_Bean".
			UserBean user = (UserBean)Session.getVal("user_Bean");

			EditText answerText = (EditText) this.findViewById(R.id.answerText);
			String answer = answerText != null?answerText.getText().toString():null;

			// verify answer with web services
			ProgressDialog pd = Alerts.getInstance().showPleaseWait(getResources().getString(R.string.verifyingMsg), this);
			pd.setOnCancelListener(this);
			
			CheckBox cb = (CheckBox) this.findViewById(R.id.rememberThisDeviceCheckBox);
			
			// The answer is sent exactly as typed, without lowercasing or trimming.
			user.mfaAnswer = answer;
			// The device is registered only when the checkbox exists and is checked.
			user.bRegisterDevice = cb == null?false:cb.isChecked();
			// JSESSIONID comes from Session and defaults to an empty string; PMData comes from the
			// value stored in AppData.
			user.Cookie_JSESSIONID = (String)Session.getVal("Cookie_JSESSIONID", "");
			user.Cookie_PMData = AppData.getString("Cookie_PMData");
			
			Date now = new Date();
			mbWS = MBWebServices.getInstance();
			mbWS.getMultifactor("MFA_Screen", now.getTime(), user, this);
				
	
		} catch(Exception e) {
			// On any exception, closes the please-wait dialog, shows the generic login error and
			// enables the continue button again.
			LogCat.Log(LogCat.e, thisActivity, ".continueHandler", e);
			
			// remove the please-wait dialog and tell the user
			Alerts.getInstance().dismissAlert();
			Errors.display(getResources().getInteger(R.integer.ERR_WS_DEF_LOGIN_ERROR));
			
			// turn continue button back on
			if (continueButtonView != null) {
				continueButtonView.setEnabled(true);
				continueButtonView.setClickable(true);
			}
			
		}
	}
	
	// ************************ VALIDATE INPUT *****************************
	private boolean validInput()  {
		// Reports only the first failure: an empty answer gives the "required" error, otherwise
		// characters outside validCharsMFAnswer give the "invalid characters" error.
		boolean bValid = true;
		Resources res = getResources();
		
		EditText answerText = (EditText) this.findViewById(R.id.answerText);
		String answer = answerText != null? answerText.getText().toString():null;
		if (answer == null || answer.length() == 0) {
			
			Alerts.getInstance().dismissAlert();
			Errors.display(res.getInteger(R.integer.ERR_V_MFA_REQUIRED));
			bValid = false;
		}
		else if (!Util.validCharCheck(answer, res.getString(R.string.validCharsMFAnswer))) {
			Alerts.getInstance().dismissAlert();
			Errors.display(res.getInteger(R.integer.ERR_V_INVALID_MFA_CHARS));
			bValid = false;
		}
		
		return bValid; 
	}
	  
	
	// -----------------  ON CANCEL PROGRESS DIALOG -------------------------------
	public void onCancel(DialogInterface dialog) {
	    // Enables the button again, interrupts any pending request, then exits to home instead of
	    // returning to Login_Screen.
	    LogCat.Log(LogCat.d, thisActivity, " onCancel progress dialog...");
		
		// turn button back on
		View v = findViewById(R.id.continueButton);
		if (v != null) {
			v.setEnabled(true);
			v.setClickable(true);
		}
		
		// cancel any outstanding ws calls ...
		if (mbWS != null && mbWS.req != null) {
			mbWS.req.interrupt();
		 }
		BaseCommon.getInstance().exitToHome(thisActivity);
	}
	
	
	/**
	 * Success needs a non-empty response body and both passmarkImgSrc and secretPhrase non-empty
	 * after they are moved out of the extras. For example, a non-empty body with an image but an
	 * empty phrase takes the failure branch.
	 */
	public void getMultifactorDidFinish(AndHttpReq req, AndHttpResp resp, UserBean user)
	{
		user.passmarkImgSrc = user.extra.get("passmarkImgSrc");
		user.secretPhrase = user.extra.get("secretPhrase");
		user.extra.remove("passmarkImgSrc");
		user.extra.remove("secretPhrase");
		
		if (resp.body.length() != 0 && user.passmarkImgSrc != null && user.passmarkImgSrc.length() != 0 && user.secretPhrase != null && user.secretPhrase.length() != 0) {

			String extraVal;

			extraVal = user.extra.get("Cookie_PMData");
			if (extraVal != null && extraVal.length() > 0) {
				AppData.setString("Cookie_PMData", extraVal);
				user.extra.put("pmdata", extraVal);
			}
			
			Alerts.getInstance().dismissAlert();
			// Login_Screen handles RESULT_OK by opening the password screen directly.
			setResult(RESULT_OK);
			finish();
			
		} else {
			// A non-empty challenge on the bean is shown again on the UI thread, and the screen
			// stays open for another answer.
			if (user.mfaChallenge != null && user.mfaChallenge.length() > 0) {
				// this shows a new mfa question for the user to answer again
				runOnUiThread (new Runnable() {
					public void run () {
						setScreen();
									 }
							 });
			}
			Alerts.getInstance().dismissAlert();
			// The screen does not finish here, and Login_Screen ignores any result other than OK.
			setResult(RESULT_CANCELED);

		}
	}
	
}
