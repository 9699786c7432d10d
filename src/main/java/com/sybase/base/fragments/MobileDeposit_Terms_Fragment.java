/*
 * Shows the Mobile Deposit terms in a WebView and handles three buttons: email the terms, accept
 * them, or cancel. The terms URL and flags come from the `MobileDeposit` bean kept in `Session`
 * under "MobileDeposit_Bean". Accepting shows a wait alert and calls the web service with the
 * static `thisFragment` as its target. That service later calls
 * `mobileDeposit_updateTermsAcceptedDidFinish`, which stores the returned bean. The user then
 * moves to the Make a Deposit screen or sees a status alert that leads back to the previous tab.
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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.MobileDeposit;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.text.MessageFormat;

public class MobileDeposit_Terms_Fragment extends BaseFragment {
	
    /**
     * Static reference set in onCreateView and passed to the accept web service call, so
     * onCreateView must have run before the Accept button is handled.
     */
    protected static Fragment thisFragment;
    protected ViewGroup container = null;
    	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the variable to the title string defined for the fragment
		titleId = R.string.mobileDeposit_terms_title;
	} //onCreate
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.container = container;
		thisFragment = this;
		View view = inflater.inflate(R.layout.mobiledeposit_terms, container, false);
		
		// The bean may be absent, so every use below checks for null.
		MobileDeposit mobileDeposit = (MobileDeposit) Session.getVal("MobileDeposit_Bean");
		WebView wv = (WebView) view.findViewById(R.id.terms_bodytext);
		// An empty terms URL or a missing WebView leaves the view blank instead of loading.
		if (mobileDeposit != null && !"".equals(mobileDeposit.termsURL) && wv != null) {
			wv.loadUrl(mobileDeposit.termsURL);
		}			
			

		// Change the Type text if this is for NEW VERSION of Mobile Deposit terms
		if (mobileDeposit != null && mobileDeposit.termsNewVersion) {
			// Only a new-version bean replaces the default type text from the layout.
			TextView tv = (TextView) view.findViewById(R.id.txt_termsTypeInfo);
			if (tv != null) {
				tv.setText(R.string.mobileDeposit_terms_typeInfo_NewVersion);
			}
		}
		
		return view;
	} //onCreateView
	
	
	@Override
	public void onResume() {
		// Selects sub-tab button 0 before the base class resume runs.
		setSubTabNavBtn(0);
		super.onResume();
	} //onResume
	
	
	@Override
	public void clickHandler(View clickedView) {
		int clickedViewID = clickedView.getId();
		String subject = "", message = "";
		Object[] messageValues = {};
		// Falls back to a fresh bean when none is stored, so the field reads below always have an
		// object.
		MobileDeposit mobileDeposit = (MobileDeposit) Session.getVal("MobileDeposit_Bean", new MobileDeposit());
		
		if (clickedViewID == R.id.btn_sendbyemail) {
			
			UserBean user = (UserBean) Session.getVal("user_Bean");
			// Fills MessageFormat placeholders {0} to {4}: app name at 0, 2 and 4, the user's full
			// name at 1 and the web terms URL at 3.
			messageValues = new Object [] { fragmentActivity.getString(R.string.app_name), user.extra.get("fullname"), fragmentActivity.getString(R.string.app_name), mobileDeposit.termsWebURL, fragmentActivity.getString(R.string.app_name) };
        	if (mobileDeposit.termsNewVersion) {
        		subject = getString(R.string.mobileDeposit_terms_EmailSubject_NewVersion);
        		message = MessageFormat.format(getString(R.string.mobileDeposit_terms_EmailMessage_NewVersion), messageValues);
        	}
        	else {
        		subject = getString(R.string.mobileDeposit_terms_EmailSubject);
        		message = MessageFormat.format(getString(R.string.mobileDeposit_terms_EmailMessage), messageValues);
        	}
        	// The signature is appended after formatting, so any braces or quotes in it are not
        	// read as MessageFormat syntax.
        	message = message + Util.getEmailSignature(fragmentActivity);

			final Intent sendEmail = new Intent(Intent.ACTION_SEND);
			sendEmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sendEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendEmail.putExtra(Intent.EXTRA_TEXT, message);

			// The rfc822 MIME type narrows the chooser to apps that send email.
			sendEmail.setType("message/rfc822");
			startActivity(Intent.createChooser(sendEmail, getString(R.string.mobileDeposit_EmailPrompt)));
		} // SendByEmail
		
		else if (clickedViewID == R.id.btn_accept) {
			// This wait alert stays up until the web service callback dismisses it.
			Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().getString(R.string.mobileDeposit_UpdatingStatus), fragmentActivity);
			MBWebServices.getInstance().mobileDeposit_updateTermsAccepted(mobileDeposit, thisFragment);
		} // Accept Button
		
		else if (clickedViewID == R.id.btn_cancel) {
            // The answer is handled by dlgHandleCancelPrompt below.
            Util.showConfirmDialog(fragmentActivity, R.string.mobileDeposit_terms_Cancel, dlgHandleCancelPrompt);
		} // Cancel Button	
	}  // clickHandler
	
	
	// When the user hits CANCEL 
	//   they will be prompted with an Are You Sure Prompt
	//   If they say YES - they leave the terms screen
	//   If they say NO - then they will stay on the current tab
    DialogInterface.OnClickListener dlgHandleCancelPrompt = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item){
             Alerts.getInstance().dismissAlert();
             // Only the negative button leaves the screen; any other button just closes the
             // prompt.
             if(item == dialog.BUTTON_NEGATIVE) {
     			MobileDeposit mobileDeposit = (MobileDeposit) Session.getVal("MobileDeposit_Bean", new MobileDeposit());
     			// If we are coming from the Recent Activity Screen - then show that screen again
         		if(mobileDeposit.termsAccepted && mobileDeposit.termsNewVersion && (mobileDeposit.statusCode == 0 || mobileDeposit.statusCode == 1)){
         			// Disables and deselects the Make a Deposit button before Recent Activity is
         			// shown.
         			Button btn = (Button) fragmentActivity.findViewById(R.id.mobileDeposit_MakeADepositBtn);
					if (btn != null) {
						btn.setEnabled(false);
						btn.setSelected(false);
					}
     				// Pops this terms fragment first so that Recent Activity replaces it rather
     				// than stacking above it.
     				fragmentActivity.popFragment();
     				fragmentActivity.replaceFragment(new MobileDeposit_RecentActivity_Fragment());
         		}
         		// Else we will go back to the previous tab
         		else {
         			InternalTab_Screen.getInstance().setPreviousTab();
         		}
        	 }
        }
    };
    
    /**
	 * 
	 * @param aReq HttpReq object.
	 * @param aRes HttpResp object.
	 * @param mobileDeposit MobileDeposit bean object
	 */
	public void mobileDeposit_updateTermsAcceptedDidFinish(AndHttpReq aReq, AndHttpResp aRes, final MobileDeposit mobileDeposit){
		// Closes the wait alert opened by the Accept button.
		Alerts.getInstance().dismissAlert();
		if (mobileDeposit != null) {
			// The returned bean replaces the stored one, so later screens see the updated terms
			// and status.
			Session.setVal("MobileDeposit_Bean", mobileDeposit);
			
	        // Status string "0" is the only value that proceeds to Make a Deposit; every other
	        // value shows an alert.
	        if (mobileDeposit.statusCodeStr.equals("0")) {
				
				// go to the Make a Deposit screen
				fragmentActivity.runOnUiThread(new Runnable() {
					public void run() {
						fragmentActivity.popFragment();
					    MobileDeposit_MakeADeposit_Fragment  newFragment = new MobileDeposit_MakeADeposit_Fragment();
					    fragmentActivity.replaceFragment(newFragment);
					}
				});
			} else {
				// show status alert
				fragmentActivity.runOnUiThread(new Runnable() {
				    public void run() {
						final AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
	        			// Uses the server's title and message when a message is present. Otherwise
	        			// it uses a generic unknown-status text with the support phone number
	        			// filled into {0}.
	        			if (mobileDeposit.statusMessage != null && mobileDeposit.statusMessage.length() > 0) {
	        				builder.setTitle(mobileDeposit.title);
	        				builder.setMessage(mobileDeposit.statusMessage);
	        			} else {
	        				String title = getString(R.string.ppUserStatusUnknownTitle);
	                		String supportPhone = getString(R.string.contactUs_phone1);
	        				String message = getString(R.string.ppUserStatusUnknownMessage);
	        				message = MessageFormat.format(message, supportPhone);
	        				 		
	        				builder.setTitle(title);
		        			builder.setMessage(message);							
	        			}	
	        			// Both OK and a Back-button cancel return to the previous tab, so the
	        			// terms screen is not left open after a non-zero status.
	        			builder.setPositiveButton(fragmentActivity.getString(R.string.paypeople_result_dialogbutton_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
									InternalTab_Screen.getInstance().setPreviousTab();
							}
						});
		
						// When this dialog is cancelled (Pressing Back-Button), switch back to previous tab.
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
									InternalTab_Screen.getInstance().setPreviousTab();
							}
						});
						
						// Skips showing the dialog while the activity is finishing, since a dialog
						// cannot attach to a window that is going away.
						if (!fragmentActivity.isFinishing()) {
							builder.show();
						}
				    } //run state
				});
			} // else
		}
	} //mobileDeposit_updateTermsAcceptedDidFinish
	
	
}
