/*
 * Second login step. It shows the session user's security image and secret phrase, takes the
 * password and calls MBWebServices.login. On success, loginDidFinish stores session flags and
 * counts, starts the transfer, holiday and account requests, and updates the rate-this-app
 * statistics. getAccountsDidFinish then opens InternalTab_Screen and finishes this screen. Every
 * request object is kept in mbWebServiceList so that cancelling the progress dialog can interrupt
 * them all. Data passes between screens through Session and AppData keys.
 */
package com.sybase.base.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sybase.base.R;
import com.sybase.base.beans.Account;
import com.sybase.base.beans.AppData;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.Base64;
import com.sybase.base.common.BaseActivity;
import com.sybase.base.common.BaseCommon;
import com.sybase.base.common.Errors;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.fragments.BillPay_Fragment;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;

public class Password_Screen extends BaseActivity implements DialogInterface.OnCancelListener
{
	protected static 	Activity 		thisActivity 	= null;
	protected ImageView passmarkImageView;
	protected Drawable passmarkImage;
	/**
	 * Becomes true only when SetSecurityImage puts the image on screen. onResume reads it to
	 * decide whether to close the wait dialog.
	 */
	protected Boolean passmarkImageDisplayed;
	protected static String errorMsg;
	/**
	 * Each MBWebServices obtained here is added. onCancel interrupts each one's pending req and
	 * then clears the list.
	 */
	private	Collection<MBWebServices> mbWebServiceList = new ArrayList<MBWebServices>(); // Collect all web service requests
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		thisActivity = this;
		int LAYOUT	= R.layout.password_screen;
		
		setContentView(LAYOUT);
		
		passmarkImageDisplayed = false;
		
		//	The security image is downloaded in an AsyncTask so that the display of the UI is not delayed.
		UserBean user	= (UserBean)Session.getVal("user_Bean");
		// Needs a session user with a non-empty passmarkImgSrc. Otherwise the main menu is brought
		// back with a communication error toast.
		if(user != null &&
				!(user.passmarkImgSrc == null || user.passmarkImgSrc.length()==0))
		{
			// The wait dialog stays up until the security image is shown.
			Alerts.getInstance().showPleaseWait(getResources().getString(R.string.verifyingMsg), this);
			
			TextView tv =	((TextView)findViewById(R.id.headerImage));
			if(tv != null)
				tv.setVisibility(View.VISIBLE);
			
			// Get current time to start login
			Session.setVal("login_start", new GregorianCalendar().getTimeInMillis());

            String sUrl = user.passmarkImgSrc;
            // The download runs in the background. The image lands in the passmarkImage field and
            // is applied in onPostExecute.
            new SetSecurityImage().execute(sUrl);

			// Display the secret phrase
			String secretPhrase	= user.secretPhrase;
			TextView textView = (TextView)findViewById(R.id.passmarkText);
			if(textView != null)
				textView.setText(secretPhrase);
		}
		else
		{
			Intent i = new Intent(this, MainMenu_Screen.class);
			// CLEAR_TOP with SINGLE_TOP reuses an existing MainMenu_Screen and removes the
			// activities above it.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			Toast.makeText(thisActivity,thisActivity.getResources().getString(R.string.serverIOCommunicationErrMsg), Toast.LENGTH_LONG).show();
		}
		
		EditText	passwordTextEdit = (EditText) findViewById(R.id.passwordText);
		if(passwordTextEdit != null)
		passwordTextEdit.setOnEditorActionListener(new EditTextActionDoneListener());
		hideSoftKeyboardOnFocusChange(R.id.passwordText, LAYOUT);
		hideSoftKeyboardOnTouch(LAYOUT);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Closes the wait dialog only if the image is already shown. Otherwise SetSecurityImage
		// closes it.
		if (passmarkImageDisplayed) {
			Alerts.getInstance().dismissAlert();
		}
	}


	@Override
	public void onBackPressed() 	//	Called on the main thread when the user presses the back button. 
	{
		// Back always goes to Login_Screen instead of the previous screen.
		Intent i = new Intent(thisActivity, Login_Screen.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		thisActivity.startActivity(i);
		finish();
	}
	
	public void	continueHandler(View target)
	{
		LogCat.Log(LogCat.d, thisActivity, " continueHandler click event");	
		
		// Returns before touching the controls when the network check or input validation fails.
		// validInput shows its own error.
		if(Util.isNetworkDisconnected(true) || !validInput())
			return;

		View	continueButtonView		= findViewById(R.id.continueButton);
		if(continueButtonView != null)
		{
			// The button and field stay disabled while the login is pending. The catch block,
			// onCancel and resetPasswordScreen re-enable them.
			continueButtonView.setEnabled(false);
			continueButtonView.setClickable(false);
		}

		String	pass					= null;
		EditText	passText			= (EditText) findViewById(R.id.passwordText); 
		if(passText != null)
		{	
			pass 							= passText.getText().toString();
			passText.setEnabled(false);
			passText.setClickable(false);
		}
		
		try
		{
			ProgressDialog pd	= Alerts.getInstance().showPleaseWait(getResources().getString(R.string.verifyingMsg), thisActivity);
			pd.setOnCancelListener(this);	// set the cancel handler

            UserBean user 		= (UserBean)Session.getVal("user_Bean");
            // pass is not null here, because validInput rejects a missing field or empty text. The
            // bytes are Base64-encoded, so "abc" becomes "YWJj".
            pass				= Base64.encodeBytes(pass.getBytes());
            user.password		= pass;
            user.Cookie_JSESSIONID		= (String)Session.getVal("Cookie_JSESSIONID","");
            // A value saved by an earlier successful login in loginDidFinish is sent back here.
            user.Cookie_PMData			= AppData.getString("Cookie_PMData");
            MBWebServices mbWS = MBWebServices.getInstance();
            mbWS.login(user, this);
            // Save the web service variable in the list
            mbWebServiceList.add(mbWS);
		}
		catch(Exception e)
		{
			// Any failure, such as no "user_Bean" in Session, closes the wait dialog, shows the
			// default login error and re-enables the controls.
			LogCat.Log(LogCat.e, thisActivity, ".continueHandler", e);
			Alerts.getInstance().dismissAlert();
			Errors.display(getResources().getInteger(R.integer.ERR_WS_DEF_LOGIN_ERROR));
			if(continueButtonView != null)
			{
				continueButtonView.setEnabled(true);
				continueButtonView.setClickable(true);
			}
			if(passText != null)
			{	
		    	passText.setEnabled(true);
				passText.setClickable(true);
			}
		}
	}



	private boolean validInput()
	{
		boolean	bValid = true;
		Resources	res	= getResources();
		String	pass;
		
		EditText	passText			= (EditText) findViewById(R.id.passwordText); 
		if(passText != null)
			pass			= passText.getText().toString();
		else
			pass			= null;
		
		if(pass == null || pass.length() == 0)	// Required - Password
		{
			Errors.display(res.getInteger(R.integer.ERR_V_PW_REQUIRED));
			bValid = false;
		}
		else
		{
			// After the required check, each character must appear in the validCharsPassword
			// resource string.
			if (!Util.validCharCheck(pass, res.getString(R.string.validCharsPassword)))
			{
				Errors.display(res.getInteger(R.integer.ERR_V_INVALID_PW_CHARS));
				bValid = false;
			}
		}

		return bValid;
	}

	// DialogInterface.OnCancelListener implementation
	// This function is called when user cancels progress dialog.
	@Override
	public void onCancel(DialogInterface dialog) 
	{
		LogCat.Log(LogCat.d, thisActivity, " onCancel progress dialog...");
		
		View v = findViewById(R.id.continueButton);
		if(v != null)
		{
			v.setEnabled(true);
			v.setClickable(true);
		}
		
		View t	= findViewById(R.id.passwordText);
		if(t != null)
		{
			t.setEnabled(true);
			t.setClickable(true);
		}
		
		// abort requests or connections to server.
		for(MBWebServices mbWS : mbWebServiceList){
			if(mbWS.req != null)
				mbWS.req.interrupt();
		}
		// deregister all the web service references
		mbWebServiceList.clear();
		
		BaseCommon.getInstance().exitToHome(thisActivity);
	}
	
	
	public void loginDidFinish (final AndHttpReq req, final AndHttpResp resp, final UserBean user) 
	{
		LogCat.Log(LogCat.d, thisActivity, " loginDidFinish");
		
		// Check whether pmdata string contains non-NULL value. If it is not NULL, save the value to persistent storage and 
		// put it into the extras map.
		String extraVal = user.extra.get("Cookie_PMData");
		// A non-empty Cookie_PMData from the reply is saved in AppData for the next login, and is
		// also copied under the "pmdata" key.
		if(extraVal != null && extraVal.length() > 0){
			// Save the pm data received to persistent storage for later use.
			AppData.setString("Cookie_PMData", extraVal);
			user.extra.put("pmdata", extraVal);
		}
		
		Boolean	isUserAuthenticated	= Util.isUserAuthenticated();
		int errorCode =	(Integer)Session.getVal("WebServicesErrorCode");
		
		// Success needs both an authenticated user and a WebServicesErrorCode of 0.
		if(isUserAuthenticated && errorCode == 0)
		{
			Session.setVal("isAuthenticated",isUserAuthenticated);
			
            String enrolled = user.extra.get("enrolledbillpay");
            // Bill pay is enabled only when "enrolledbillpay" equals "true" ignoring case and
            // user.isSBUser() is false.
            boolean bBillPayEnabled = enrolled != null && enrolled.equalsIgnoreCase("true") && !user.isSBUser();
            Session.setVal("BillPayEnabled", bBillPayEnabled);
						
			// Once authenticated, the password, challenge data and security image details are
			// cleared from the session user bean.
			user.password				= null;
            user.mfaChallenge 			= null;
            user.mfaAnswer 				= null;
            user.passmarkImgSrc 		= null;
            user.secretPhrase 			= null;
			
            //************ Get the unread and Pay People Todo counts ******************************//
            if(user.extra != null)
    		{
    			int	nTmpAlerts = 0;
    			if ( user.extra.get("unread_alerts_count") != null )
    			nTmpAlerts = Integer.valueOf(user.extra.get("unread_alerts_count"));
    			
    			int	nTmpMessages = 0;
    			if ( user.extra.get("unread_messages_count") != null )
    			nTmpMessages = Integer.valueOf (user.extra.get("unread_messages_count") );
    			
    			// Set the Max count for alerts & messages to display on label next to menu button.
    			int nMaxCount = 10;
    		
    			// Each count is capped at 10, so the stored sum is at most 20. For example, 15
    			// alerts and 3 messages store 10 + 3 = 13.
    			if ( nTmpAlerts > nMaxCount)
    				nTmpAlerts = nMaxCount;
    	    		
    			if ( nTmpMessages > nMaxCount)
    				nTmpMessages = nMaxCount;
    	    	
    			Session.setVal ("unread_messages_alerts", nTmpAlerts + nTmpMessages );
    			// ***** get count for to do pay people ******//
                Session.setVal("Pay_People_To_Do_Count", user.extra.get("ToDoCount") != null ? Integer.valueOf(user.extra.get("ToDoCount")) : 0);
    			//*************** END Get unread and Pay People count ****************************//
            }
            //********* Update user ID in persistent storage ************************//
            Boolean	bSaveUserId	= (Boolean)Session.getVal("save_user_id");
            // The id is saved only when "save_user_id" is true, and the flag is then reset to
            // false.
            AppData.putSavedID(user.userId, bSaveUserId != null && bSaveUserId);

            Session.setVal("save_user_id", false);
			
			String getCount = user.extra.get("getebillcount");
			// The bills-due count is requested only when "getebillcount" equals "true" ignoring
			// case.
			if(getCount != null && getCount.length() > 0 && getCount.equalsIgnoreCase("true"))
			{	
				BillPay_Fragment.getBillsDueCount();
			} 
            
    		if(user.CashEdgeEnrolled)
    		{
    			MBWebServices mbWS = MBWebServices.getInstance();
    			// A transfer session is requested only for users with CashEdgeEnrolled set.
    			mbWS.getTransferSessionID(user);
    			// Save the web service variable in the list
    			mbWebServiceList.add(mbWS);
            }

            // ********** Download the Banking holidays for the application. *********************//
			MBWebServices mbWSDefaultBankHolidays = MBWebServices.getInstance();
			mbWSDefaultBankHolidays.getDefaultBankHolidays();
			// Save the web service variable in the list
			mbWebServiceList.add(mbWSDefaultBankHolidays);

			MBWebServices mbWSAccounts = MBWebServices.getInstance();
			// Reads the user from Session rather than the parameter. getAccountsDidFinish
			// continues the login flow.
			mbWSAccounts.getAccounts((UserBean) Session.getVal("user_Bean"),this, false);
			// Save the web service variable in the list
			mbWebServiceList.add(mbWSAccounts);

			//*********************Update Login rating stats *****************************//
			updateLoginStats();
			//********************END Update Login rating stats *****************************//		
		}
		else
		{
			// display the login error
			Resources	res = getResources();
			// For a locked account, this method neither closes the wait dialog nor re-enables the
			// controls.
			if(res != null && ( errorCode == res.getInteger(R.integer.ERR_WS_ACCT_LOCKED)))
			{
				// Locked account: nothing to do here
			}
			else
			{	
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						Alerts.getInstance().dismissAlert(); 
						// A server message is shown as is. A bare error code is mapped by
						// Errors.getErrorString into a dialog whose OK or cancel resets the
						// screen. With no error, the screen is simply reset.
						if(  resp.error > 0 && resp.error_message != null && resp.error_message.length() > 0)
							Alerts.getInstance().showError(resp.error_message, thisActivity);
						else if(resp.error > 0)
						{
							String errMsg = Errors.getErrorString(resp.error, thisActivity);
							AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
							builder.setMessage(errMsg);
							builder.setPositiveButton(thisActivity.getString(R.string.okLabel),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									resetPasswordScreen();
								}
							});
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									resetPasswordScreen();
								}
							});
							// Skips showing the dialog if the activity is already finishing.
							if(!thisActivity.isFinishing())
								builder.show();
						}
						else
							resetPasswordScreen();
					}
				});
			}
		}
	}
	
	private void resetPasswordScreen()
	{
		View	continueButtonView		= findViewById(R.id.continueButton);
		if(continueButtonView != null)
		{
			continueButtonView.setEnabled(true);
			continueButtonView.setClickable(true);
		}
		
		EditText	passText			= (EditText) findViewById(R.id.passwordText);
		if(passText != null)
		{
			passText.setEnabled(true);
			passText.setClickable(true);
			// Also clears the password, so a retry starts from an empty field.
			passText.setText("");		
		}
	}
	
	// Update login rating stats.
	private void updateLoginStats()
	{
		// Removed at every login, and set again only when both the login count and the days of use
		// reach their limits.
		Session.remVal("show_ratethisapp_dlg_flag");
		// increment login count
		int	cnt	= AppData.getInteger("Login_Count", 0) + 1;
		AppData.setInteger("Login_Count", cnt);

		// get First Login Date
		long firstLoginDate = AppData.getLong("First_Login_Date", null);
		if(firstLoginDate == 0)		// if this is the first time login then store a timestamp and set the ratethisapp flag to true, so we 
		{								// check if the user should be asked to rate this app on the next login.
			Calendar date = Calendar.getInstance();
			// Stores midnight of today's local date, not the exact login time.
			AppData.setLong("First_Login_Date", new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).getTimeInMillis());
			AppData.setBoolean("Rate_App_Check", true);
		}
		else if(AppData.getBoolean("Rate_App_Check", false))
		{
			Resources	res			= getResources();
			int minLogins	= res.getInteger(R.integer.rateThisApp_MinLogins);
			if(cnt >= minLogins)
			{
				// Days are turned into milliseconds, so 7 days gives 604800000.
				long minUseDays	= res.getInteger(R.integer.rateThisApp_MinDaysOfUse)*86400000;
				long currentTime = new Date().getTime();
				
				// With 7 days required, a first login at midnight eight days ago passes.
				if((currentTime - firstLoginDate) >= minUseDays)
					Session.setVal("show_ratethisapp_dlg_flag", "true");
			}
		}
				
	}
		
	public void getAccountsDidFinish (final AndHttpReq req, final AndHttpResp resp, final Account[] accounts)
	{
		if(accounts != null)
			MBWebServices.accounts = accounts;	// save the accounts for future use
		
		// With no accounts, waits 1.5 seconds, then continues to the tab screen anyway.
		if(accounts == null || accounts.length < 1)
		{
			try 
			{
				LogCat.Log(LogCat.d, thisActivity, " go to sleep and let the rest of the world catch up: " + accounts);
				Thread.sleep(1500L);
			}
			catch (InterruptedException e) {
				LogCat.Log(LogCat.e, thisActivity, ".getAccountsDidFinish", e);
			}
		}
		
		// Opens InternalTab_Screen, sets RESULT_OK, closes the wait dialog on the UI thread, then
		// finishes.
		Intent i = new Intent(this, InternalTab_Screen.class);
		startActivity(i);
		setResult(RESULT_OK);
		runOnUiThread(new Runnable()
		{
			public void run()
			{
		    	Alerts.getInstance().dismissAlert(); 
		    }
	    });
		
		// User has successfully logged in. Finish the Password_Screen activity.
		finish();
	}

	public class EditTextActionDoneListener implements TextView.OnEditorActionListener
	{
		public boolean onEditorAction(TextView tv, int actionId, KeyEvent event)
		{
			boolean	bHandled = false;

			// The Done key hides the keyboard and runs the same path as the Continue button. Other
			// actions return false and get the default handling.
			if(actionId == EditorInfo.IME_ACTION_DONE)
			{
				InputMethodManager	inputMgr = (InputMethodManager)tv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMgr.hideSoftInputFromWindow(tv.getWindowToken(), 0);
				continueHandler(tv);
				bHandled = true;
			}

			return bHandled;
		}
	}

    protected class SetSecurityImage extends AsyncTask<String, Integer, String>
    {
        @Override
        protected String doInBackground(String... urls)
        {
            LogCat.Log(LogCat.d, thisActivity, "SetSecurityImage.doInBackground start getting the security image");
            // Do a request to get the security image.
            passmarkImage = Util.getDrawableByUrl(thisActivity, urls[0].toString(), "");
            LogCat.Log(LogCat.d, thisActivity, "SetSecurityImage.doInBackground got the security image");
            return "";
        }

        @Override
        protected void onPostExecute(String result)
        {
            LogCat.Log(LogCat.d, thisActivity, "SetSecurityImage.doInBackground start setting the security image");
            // Check to see whether the returned security image is not null, if null redirect to login_screen
            passmarkImageView = (ImageView)thisActivity.findViewById(R.id.passmarkImage);
            // If the view or the image is missing, a toast is shown and Login_Screen is brought
            // back with CLEAR_TOP.
            if (passmarkImageView != null && passmarkImage != null) {
                passmarkImageView.setImageDrawable(passmarkImage);
                passmarkImageDisplayed = true;
                Alerts.getInstance().dismissAlert();
                LogCat.Log(LogCat.d, thisActivity, "SetSecurityImage.doInBackground finished setting the security image");
            } else {
                LogCat.Log(LogCat.e, thisActivity, "SetSecurityImage.doInBackground the passmark image or its view is null");
                Toast.makeText(thisActivity,
                        thisActivity.getResources().getString(R.string.securityImageNotAvailable),
                        Toast.LENGTH_LONG).show();
                Intent i = new Intent(thisActivity, Login_Screen.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                thisActivity.startActivity(i);
            }
        }
    }
}
