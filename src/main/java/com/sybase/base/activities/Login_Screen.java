/*
 * Collects a user ID, sends it to a user-validation web service, and then routes the user through
 * the step-up, MFA or password screens. onCreate can replace itself with a saved-ID picker when
 * several IDs are stored, or log in at once when a user ID arrives in the launch extras.
 * loginHandler validates the input and builds a UserBean, which it stores in Session under
 * "user_Bean". It passes that bean and this activity to MBWebServices.validateUser.
 * validateUserDidFinish branches on the session error code, the response and the bean's MFA
 * fields. onActivityResult picks up each child screen's result, and an OK from the password screen
 * closes this one.
 */
package com.sybase.base.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.sybase.base.R;
import com.sybase.base.beans.AppData;
import com.sybase.base.beans.ExtraMap;
import com.sybase.base.beans.PhoneNumber;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.beans.ValidateUserResponse;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseActivity;
import com.sybase.base.common.BaseCommon;
import com.sybase.base.common.BaseStepUpActivity;
import com.sybase.base.common.Errors;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.MBWebServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/*******************************************************************************
  * Login Screen
  *
  *******************************************************************************/

public class Login_Screen extends BaseActivity implements DialogInterface.OnCancelListener {

	/**
	 * Set in onCreate to the most recently created instance; listeners, runnables and log calls
	 * use it as their context.
	 */
	protected static Activity thisActivity = null;		// use this for context when needed

	/**
	 * Only the presence of this extra matters: any non-null value skips the saved-ID lookup in
	 * onCreate.
	 */
	public static String FORCE_NEW_LOGIN = "force_new_login";
	/**
	 * Extra holding a String user ID; when present and non-empty, onCreate prefills it and logs in
	 * immediately.
	 */
	public static String SELECTED_USERID = "selected_userid";

	private MBWebServices mbWS = null;
	/**
	 * Either an empty string or the real stored ID. The field only shows its masked form, so
	 * loginHandler sends this value while the field text is untouched.
	 */
	private String savedUserID = null;
	/**
	 * Set by the TextWatcher added in onCreate once the user edits a prefilled, masked ID; after
	 * that the typed text is sent instead of savedUserID.
	 */
	private boolean savedUserTextChanged = false;
	
    /**
     * Filled from a step-up response and kept so the "request a new code" result can pass the same
     * numbers to StepUpRequestCode_Screen again.
     */
    protected ArrayList<PhoneNumber> mPhoneNumbers = new ArrayList<PhoneNumber>();

	// ****************************   DO ON CREATE     ***********************************
	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		thisActivity = this;
		Bundle extra = getIntent().getExtras();
		// Presence check only; an extra of any type under FORCE_NEW_LOGIN counts as a forced new
		// login.
		boolean bNewLogin = extra != null && extra.get(FORCE_NEW_LOGIN) != null;
		
		// The empty string stands for "no preselected ID", so later code tests length() instead of
		// null.
		String selectedUserID = extra != null && extra.get(SELECTED_USERID) != null ?(String)extra.get(SELECTED_USERID):"";
		
		// MFA_Screen sets "login_start" when it shows a challenge; removing it here makes each
		// login attempt start without a stale timestamp.
		Session.remVal("login_start");
		
		Util.getUniqueInstallationId();
		
		savedUserID = selectedUserID;	// may be empty string
		
		// if we have saved IDs, take user to screen to select one
		if (!bNewLogin && selectedUserID.length() == 0) {
			String[] ids = AppData.getSavedIDs();
			if (ids != null) {

				if (ids.length > 1) {
					Intent i = new Intent(this, SavedIDs_Screen.class);
					startActivity(i);
					finish();
					return;
				} else {
					savedUserID = ids[0];	// only one saved ID so use it
				}
			}
		}
		
	    int LAYOUT = R.layout.login_screen;
	    setContentView(LAYOUT);
	    
	    EditText userIdTextEdit = (EditText) this.findViewById(R.id.userIdText);
		CheckBox saveUserIdCheckBox;
		saveUserIdCheckBox = (CheckBox) this.findViewById(R.id.saveUserIdCheckBox);
		// Unchecked by default; it is checked again below only when a saved ID is prefilled.
		if (saveUserIdCheckBox != null) saveUserIdCheckBox.setChecked(false);
		
	    if (userIdTextEdit != null) {
	    	userIdTextEdit.setOnEditorActionListener(new EditTextActionDoneListener());
	    	// The field receives the masked ID, so its text is not the real ID. loginHandler
	    	// relies on savedUserTextChanged to choose between the two.
	    	if (savedUserID.length() > 0) {
				String maskedID = SavedIDs_Screen.getMaskedSavedID(savedUserID);
		    	userIdTextEdit.append(maskedID);
	    		if (saveUserIdCheckBox != null) saveUserIdCheckBox.setChecked(true);
	    		// The watcher is added after append, so prefilling the masked ID does not itself
	    		// mark the text as changed.
	    		userIdTextEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						LogCat.Log(LogCat.d, thisActivity, " userIdText has changed");
						savedUserTextChanged = true;
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override
					public void afterTextChanged(Editable editable) {}
				});
	    		
	    	}
		}
	    
	    TextView tv = (TextView) findViewById(R.id.headerImage);
	    if (tv != null) tv.setVisibility(View.VISIBLE);
	    
	    // if we have a specific userID, go ahead and login with it ...
	    if (selectedUserID.length() > 0) {
			// Here savedUserID equals selectedUserID and the text is unchanged, so loginHandler
			// sends the real ID, not the masked text.
			loginHandler(userIdTextEdit);
	    }
		hideSoftKeyboardOnFocusChange(R.id.userIdText, LAYOUT);
		hideSoftKeyboardOnTouch(LAYOUT);
	}
	

	// ****************************  DO ON RESUME  *****************************************
	@Override
	protected void onResume() {
		super.onResume();
		// make sure we can use the ok button
		View v = findViewById(R.id.okButton);
		if (v != null) {
			v.setEnabled(true);
			v.setClickable(true);
		}
	}
	
	// ****************************  DO ON BACK PRESSED  *****************************************
	@Override
	public void onBackPressed() {
		// CLEAR_TOP with SINGLE_TOP reuses an existing main menu instance in the task and clears
		// the activities above it, instead of stacking a new copy.
		Intent i = new Intent(thisActivity, MainMenu_Screen.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		thisActivity.startActivity(i);
		finish();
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
	    		
	        	loginHandler(tv);
	            result = true;
	        }
	        return result;
	    }
	}
	
	
	// *****************  LOGIN HANDLER  *********************************
	public void loginHandler(View target) {

		if (Util.isNetworkDisconnected(true)) {return;}

		// make sure input is valid before continuing
		if (!validInput()) {
	    	return;
		}
		
		// disable the login button until we finish
		View v = findViewById(R.id.okButton);
		// The button stays disabled until onCancel, the error branch of validateUserDidFinish, the
		// catch below or onResume enables it again.
		if (v != null) {
			v.setEnabled(false);
			v.setClickable(false);
		}
		
		try {

			//get data from screen controls ...
			EditText userText = (EditText) this.findViewById(R.id.userIdText);
			String userid = userText != null ? userText.getText().toString():null;
			if (userid != null) {
				// Locale.US keeps the lowercasing independent of the device locale; some locales
				// map letters such as "I" differently.
				userid = userid.toLowerCase(Locale.US);
				
				// Example: saved ID "jdoe1" is shown masked; if the user presses OK without
				// editing, "jdoe1" is sent, not the masked text.
				if (savedUserID.length() > 0 && !savedUserTextChanged) {
					LogCat.Log(LogCat.d, thisActivity, " using savedUserID");
					userid = savedUserID;
				}
				
				boolean bChecked = false;
				CheckBox cb = (CheckBox) this.findViewById(R.id.saveUserIdCheckBox);
				if (cb != null) bChecked = cb.isChecked();
				// hasID is checked against the raw field text. save_user_id is true only when the
				// box is checked and that text is not already saved. For example, a checked box
				// with a new ID gives true, and a checked box with an already-saved ID gives
				// false.
				boolean bSavedID = userText != null?AppData.hasID(userText.getText().toString()):false;
				Session.setVal("save_user_id", !bSavedID && bChecked);
				
				
				// Cancelling the please-wait dialog calls onCancel, which interrupts the request
				// and leaves for home.
				ProgressDialog pd = Alerts.getInstance().showPleaseWait(getResources().getString(R.string.verifyingMsg), this);
				pd.setOnCancelListener(this);
				
		    	LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		        // Uses the last GPS fix without requesting a new one; without a fix, latitude and
		        // longitude are sent as empty strings.
		        Location loc = lm != null? lm.getLastKnownLocation(LocationManager.GPS_PROVIDER): null;
		        String sLat = loc != null ? Double.valueOf(loc.getLatitude()).toString(): "";
		        String sLong = loc != null ? Double.valueOf(loc.getLongitude()).toString(): "";

				UserBean user = new UserBean();
				
				user.userId = userid;
				user.backendUserId = userid;
				// The stored PMData cookie goes on the bean, and, when non-empty, also into the
				// extras as "pmdata".
				String cookie = AppData.getString("Cookie_PMData");
				user.Cookie_PMData = cookie.length() > 0?cookie:"";
				user.ipaddress = Util.getIpAddress();
				user.timezone = Util.getTimezoneOffset();
				user.version = BaseCommon.getInstance().packageInfo.versionName;
				user.latitude = sLat;
				user.longitude = sLong;
				user.uuid = Util.getUniqueInstallationId();
				
				ExtraMap extra = new ExtraMap();
				if (cookie.length() > 0) extra.put("pmdata", cookie);
				user.extra = extra;
				
				// Stored before the request so that MFA_Screen and onActivityResult can read the
				// same bean back from Session.
				Session.setVal("user_Bean", user);
				
				// hide the soft keyboard
				if (target!= null) {
					InputMethodManager inputMgr = (InputMethodManager) target.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMgr.hideSoftInputFromWindow(target.getWindowToken(), 0);
				}
				
				Date now = new Date();
				mbWS = MBWebServices.getInstance();
				// Passes the screen tag, the current time in milliseconds, the bean and this
				// activity to the validation call.
				mbWS.validateUser("Login_Screen", now.getTime(), user, this);
			}
			
			
		} catch(Exception e) {
			// Any exception while building or sending the request is logged, and the OK button is
			// enabled again for a retry.
			LogCat.Log(LogCat.e, thisActivity, ".loginHandler", e);
			
			// turn ok button back on
			v.setEnabled(true);
			v.setClickable(true);
		}
	}
	
	// ************************ VALIDATE INPUT *****************************
	private boolean validInput()  {
		
		// Reports only the first failure: an empty ID gives the "required" error, otherwise a
		// character outside validCharsUserID gives the "invalid" error. Any open alert is
		// dismissed before each error is shown.
		boolean bValid = true;
		Resources res = getResources();
		
		EditText userText = (EditText) this.findViewById(R.id.userIdText);
		String userid = userText != null ? userText.getText().toString():null;
		
		if (userid == null || userid.length() == 0) {
			
			Alerts.getInstance().dismissAlert();
			Errors.display(res.getInteger(R.integer.ERR_V_USER_ID_REQUIRED));
			return bValid = false;
		}
		
		// only characters listed in validCharsUserID are allowed in user id
		if (!Util.validCharCheck(userid, res.getString(R.string.validCharsUserID))) {
			
			Alerts.getInstance().dismissAlert();
			Errors.display(res.getInteger(R.integer.ERR_V_INVALID_USER_ID));
			return bValid = false;
		}

		return bValid; 
	}
	  
	
	// -----------------  ON CANCEL PROGRESS DIALOG -------------------------------
	public void onCancel(DialogInterface dialog) {
	    // Enables the OK button again, interrupts any pending request on the shared web-service
	    // object, then exits to home.
	    LogCat.Log(LogCat.d, thisActivity, " onCancel progress dialog...");
		
		// turn ok button back on
		View v = findViewById(R.id.okButton);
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
	 * A non-zero WebServicesErrorCode in Session means failure: it only dismisses the alert and
	 * enables the button, on the UI thread. On success it keeps the returned cookies, then chooses
	 * the next step. A step-up response comes first, then an MFA challenge that has no answer yet,
	 * and otherwise continueLoginAfterMFA.
	 */
	public void validateUserDidFinish(ValidateUserResponse response, final UserBean user)
    {
        Object wsErrorCode = Session.getVal("WebServicesErrorCode");
        // An absent code or a code of zero both take the success branch.
        if (wsErrorCode != null && ((Integer)wsErrorCode) != 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Alerts.getInstance().dismissAlert();
                    // turn ok button back on
                    View v = findViewById(R.id.okButton);
                    if (v != null) {
                        v.setEnabled(true);
                        v.setClickable(true);
                    }
                }
            });
        }
        else {
            // cookies returned by the server are kept for the following ws calls ...
            String extraVal;
            // JSESSIONID is kept only in Session for later calls. PMData is also saved in AppData
            // and copied into the "pmdata" extra, as loginHandler does for the next login.
            extraVal = user.extra.get("Cookie_JSESSIONID");
            if (extraVal != null && extraVal.length() > 0) {
                Session.setVal("Cookie_JSESSIONID", extraVal);
            }

            extraVal = user.extra.get("Cookie_PMData");
            if (extraVal != null && extraVal.length() > 0) {
                AppData.setString("Cookie_PMData", extraVal);
                user.extra.put("pmdata", extraVal);
            }

            Alerts.getInstance().dismissAlert();

            if (response != null && response.isAuthTypeStepUp()) {
                // Kept in the field so that a later RESULT_STEPUP_CODE in onActivityResult can
                // resend the same numbers.
                mPhoneNumbers = response.phoneNumbers;
                Intent i = new Intent(this, StepUpRequestCode_Screen.class);
                i.putExtra("phoneNumbers", mPhoneNumbers);
                startActivityForResult(i, BaseCommon.STEPUP_FLOW);
            }
            else if (user.mfaChallenge != null && user.mfaAnswer == null) {
                //goto MFA screen
                Intent i = new Intent(this, MFA_Screen.class);
                startActivityForResult(i, BaseCommon.ANSWER_MFA);
            }
            else {
                continueLoginAfterMFA(user);
            }
        }
    }

    /**
     * Step-up OK continues with the bean stored in Session. The questions and new-code results
     * start another step-up screen under the same request code, so their results return here. An
     * MFA OK goes straight to the password screen. A password OK closes this screen. Any other
     * result leaves the screen as it is.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult (requestCode,resultCode,data);

        if (BaseCommon.STEPUP_FLOW == requestCode) {

            if (resultCode == Activity.RESULT_OK) {
                // step-up completed successfully, continue with login

                continueLoginAfterMFA((UserBean) Session.getVal ("user_Bean") );
            }
            else if (BaseStepUpActivity.RESULT_STEPUP_QUESTIONS == resultCode) {
                Intent i = new Intent(this, StepUpQuestions_Screen.class);
                startActivityForResult(i, BaseCommon.STEPUP_FLOW);
            }
            else if (BaseStepUpActivity.RESULT_STEPUP_CODE == resultCode) {
                //Request a new code option chosen

                Intent i = new Intent(this, StepUpRequestCode_Screen.class);
                i.putExtra("phoneNumbers", mPhoneNumbers);
                startActivityForResult(i, BaseCommon.STEPUP_FLOW);
            }

        }
        else if  (BaseCommon.ANSWER_MFA == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // now that mfa question completed successfully, go back to the password validation step continue with login

                continueLoginAfterMFA(null);
            }
        }
        else if  (requestCode == BaseCommon.ENTER_PASSWORD){
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        }
    }

	/**
	 * Moves passmarkImgSrc and secretPhrase from the extras onto the bean, removing them from the
	 * extras. The password screen opens only when both are non-empty; otherwise a toast is shown
	 * and the user returns to the main menu. A null bean, passed after MFA_Screen succeeds, goes
	 * directly to the password screen.
	 */
	public void continueLoginAfterMFA(UserBean user) {

		if (user != null) {
			
			user.passmarkImgSrc = user.extra.get("passmarkImgSrc");
			user.secretPhrase = user.extra.get("secretPhrase");
			user.extra.remove("passmarkImgSrc");
			user.extra.remove("secretPhrase");
			
			if (user.passmarkImgSrc != null && user.passmarkImgSrc.length() != 0 && user.secretPhrase != null && user.secretPhrase.length() != 0) {
				
				// goto password screen to enter password ...
				Intent i = new Intent(this, Password_Screen.class);
				startActivityForResult(i, BaseCommon.ENTER_PASSWORD);
				
			} else {
				// The toast and navigation run on the UI thread, so this branch works when called
				// from a callback thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(Login_Screen.thisActivity,Login_Screen.thisActivity.getResources().getString(R.string.serverIOCommunicationErrMsg) ,
								Toast.LENGTH_LONG).show();
						
						// go back to the main menu
						Intent i = new Intent(thisActivity, MainMenu_Screen.class);
				        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(i);
						
					}
				});
			}
		} else {
			Intent i = new Intent(this, Password_Screen.class);
			startActivityForResult(i, BaseCommon.ENTER_PASSWORD);
		}
	}

}
