/*
 * Runs the screen where a pay-people contact gets a delivery address (account, email or phone
 * token) chosen or added, and where a brand-new contact is named. onCreate and onResume read the
 * contact stored under the Session key "paypeople_ContactAdd" to decide whether it is new, then
 * fill up to three account, email and phone rows plus a box each for a new email and phone.
 * checkRadioButton makes the eleven radio buttons act as one group. doneAction validates the input
 * and either saves the chosen row at once or sends a clone to MBWebServices, and
 * payPeople_AddEditContactDidFinish merges the reply into the contacts list or shows the error.
 * onResume must run before any click or callback, because it finds the views the other methods use
 * without null checks.
 */
package com.sybase.base.fragments;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.CE_SSO;
import com.sybase.base.beans.PayPeople_Contact;
import com.sybase.base.beans.PayPeople_ContactToken;
import com.sybase.base.beans.PayPeople_Contacts;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.text.MessageFormat;

/**
 * Keeps view references and token counts that onResume fills in; the views are looked up on the
 * activity, so they must be present in the activity's current layout.
 */
public class PayPeople_ContactDetail_Fragment extends BaseFragment
{
	/**
	 * Set in onCreateView and used as the log tag, to start the dialer from the limit dialogs, and
	 * as the receiver handed to the web service; being static, it holds the most recently created
	 * view's fragment.
	 */
	protected static Fragment thisFragment = null;
	
	/**
	 * Radio button IDs that clickHandler compares against; the digit suffix is the index into the
	 * matching token list, the same index onResume and getSelectedToken use.
	 */
	protected static final int RB_ACCOUNT0 = R.id.payPeople_contact_deliveryMethod_radio_account0;
	protected static final int RB_ACCOUNT1 = R.id.payPeople_contact_deliveryMethod_radio_account1;
	protected static final int RB_ACCOUNT2 = R.id.payPeople_contact_deliveryMethod_radio_account2;
	protected static final int RB_EMAIL0 = R.id.payPeople_contact_deliveryMethod_radio_email0;
	protected static final int RB_EMAIL1 = R.id.payPeople_contact_deliveryMethod_radio_email1;
	protected static final int RB_EMAIL2 = R.id.payPeople_contact_deliveryMethod_radio_email2;
	protected static final int RB_PHONE0 = R.id.payPeople_contact_deliveryMethod_radio_phone0;
	protected static final int RB_PHONE1 = R.id.payPeople_contact_deliveryMethod_radio_phone1;
	protected static final int RB_PHONE2 = R.id.payPeople_contact_deliveryMethod_radio_phone2;
	protected static final int RB_EMAIL_NEW = R.id.payPeople_contact_deliveryMethod_radio_email_new;
	protected static final int RB_PHONE_NEW = R.id.payPeople_contact_deliveryMethod_radio_phone_new;
		
	/**
	 * Assigned in onResume; clearRadioSelection and getSelectedToken touch all eleven without null
	 * checks.
	 */
	protected RadioButton rbAccount0;
	protected RadioButton rbAccount1;
	protected RadioButton rbAccount2;
	protected RadioButton rbEmail0;
	protected RadioButton rbEmail1;
	protected RadioButton rbEmail2;
	protected RadioButton rbPhone0;
	protected RadioButton rbPhone1;
	protected RadioButton rbPhone2;
	protected RadioButton rbEmail_new;
	protected RadioButton rbPhone_new;
	
	/**
	 * Boxes for a new email address and phone number; doneAction reads them only while they are
	 * VISIBLE.
	 */
	protected EditText etNewEmailToken;
	protected EditText etNewPhoneToken;
	
	protected Boolean isPopmoneyTabSelected = true;
	/**
	 * Number of rows of each kind that onResume filled, each capped at 3 by the MAX_* constants;
	 * clickHandler compares them to the caps before opening a new-address box.
	 */
	protected int accountTokenCount = 0;
	protected int emailTokenCount = 0;
	protected int phoneTokenCount = 0;
	/**
	 * True when the session contact is missing or has no contactId; it decides whether doneAction
	 * checks the name fields and whether the web call adds or edits.
	 */
	protected Boolean isNewContact = true;
	
	/**
	 * Hold a failure title and message until the UI-thread Runnable in
	 * payPeople_AddEditContactDidFinish shows them; that Runnable resets both to empty afterwards.
	 */
	protected String payPeople_AddEditContactDidFinish_statusTitle = "";
	protected String payPeople_AddEditContactDidFinish_statusMessage = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        LogCat.Log(LogCat.d,this,".onCreate");
        super.onCreate(savedInstanceState);
        
    	// Default title; replaced below only when the session contact already has a contactId.
    	titleId = R.string.payPeople_contact_NewContactHeaderTitle;

		PayPeople_Contact payPeopleContact = (PayPeople_Contact) Session.getVal("paypeople_ContactAdd");
		if (payPeopleContact != null) {
			// A contact with a null or empty contactId counts as new, such as one picked from the
			// phone's contact list.
			isNewContact = payPeopleContact.contactId == null || payPeopleContact.contactId.length() == 0;
	    	if (!isNewContact) {
	    		titleId = R.string.payPeople_contact_SelectContactHeaderTitle;
	    	}
		}
		
	}			
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
    	super.onCreateView(inflater, container, savedInstanceState);

    	// Published before the layout is inflated so the dialogs and the web-service reply can
    	// reach this instance.
    	thisFragment = this;
    	
        return inflater.inflate(R.layout.paypeople_contact_detail, container, false);
    }

    @Override
    public void onResume() 
    {
    	// Select the first sub-tab button before the base class resumes.
    	setSubTabNavBtn(0);
        super.onResume();
        
        LogCat.Log(LogCat.d,this,".onResume");
        
    	// Views are looked up again on every resume, so these fields always match the layout now
    	// showing.
    	etNewEmailToken = (EditText) fragmentActivity.findViewById(R.id.editText_ContactEmailToken);
    	etNewPhoneToken = (EditText) fragmentActivity.findViewById(R.id.editText_ContactPhoneToken);
    	
    	// The keyboard's Done key in either box runs doneAction through this listener.
    	etNewEmailToken.setOnEditorActionListener(new EditTextActionDoneListener());
    	etNewPhoneToken.setOnEditorActionListener(new EditTextActionDoneListener());
    	
    	rbAccount0 = (RadioButton) fragmentActivity.findViewById(RB_ACCOUNT0);
    	rbAccount1 = (RadioButton) fragmentActivity.findViewById(RB_ACCOUNT1);
    	rbAccount2 = (RadioButton) fragmentActivity.findViewById(RB_ACCOUNT2);
    	rbEmail0 = (RadioButton) fragmentActivity.findViewById(RB_EMAIL0);
    	rbEmail1 = (RadioButton) fragmentActivity.findViewById(RB_EMAIL1);
    	rbEmail2 = (RadioButton) fragmentActivity.findViewById(RB_EMAIL2);
    	rbPhone0 = (RadioButton) fragmentActivity.findViewById(RB_PHONE0);
    	rbPhone1 = (RadioButton) fragmentActivity.findViewById(RB_PHONE1);
    	rbPhone2 = (RadioButton) fragmentActivity.findViewById(RB_PHONE2);
    	rbEmail_new = (RadioButton) fragmentActivity.findViewById(RB_EMAIL_NEW);
    	rbPhone_new = (RadioButton) fragmentActivity.findViewById(RB_PHONE_NEW);
    	
    	// Focusing a new-address box also selects its radio button, so typing an address makes it
    	// the chosen delivery method.
    	etNewEmailToken.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					checkRadioButton(rbEmail_new);
				}
			}
    	});

    	etNewPhoneToken.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					checkRadioButton(rbPhone_new);
				}
			}
    	});

    	// Copied from the Session flag that payPeople_AddEditContactDidFinish sets to true before
    	// reopening this screen.
    	isPopmoneyTabSelected = (Boolean) Session.getVal("paypeople_Contact_PopmoneyTab");

    	// Read again on each resume, so isNewContact and the rows follow the current Session value
    	// rather than the one seen in onCreate.
    	PayPeople_Contact payPeopleContact = (PayPeople_Contact) Session.getVal("paypeople_ContactAdd");
        if (payPeopleContact != null) {
        	isNewContact = payPeopleContact.contactId == null || payPeopleContact.contactId.length() == 0;
        	
        	if (isNewContact) {
        		// The new Contact gets its name from the mobile phone contacts list.
				LogCat.Log(LogCat.d,this,".onResume: session contact is from the phone list");
				
				// Hide the contact's name at top
				LinearLayout l = (LinearLayout) fragmentActivity.findViewById(R.id.LinearLayout_contact_detail_displayName);
				if (l != null) {
					l.setVisibility(View.GONE);
				}

				// Put the cursor in the FirstName editText
				EditText et = (EditText) fragmentActivity.findViewById(R.id.editText_ContactFirstName);
				if (et != null) {
					// append rather than setText leaves the cursor after the pre-filled name.
					et.append(payPeopleContact.firstName);
					et.requestFocus();
					Util.displaySoftKeyboard(et);
				}

				// Populate the LastName editText
				EditText etLastName = (EditText) fragmentActivity.findViewById(R.id.editText_ContactLastName);
				if (etLastName != null) {
					etLastName.append(payPeopleContact.lastName);
				}
        	}
        	else {
        		// The Contact comes from the Popmoney contacts list.
				LogCat.Log(LogCat.d,this,".onResume: session contact is from the popmoney list");

				// Drops any token carried over from the phone list, so the pre-fill check after
				// the loops finds nothing for an existing contact.
				Session.remVal("paypeople_ContactAddToken");
				
				// Hide the Add Name editText
				LinearLayout l = (LinearLayout) fragmentActivity.findViewById(R.id.LinearLayout_contact_detail_addName);
				if (l != null) {
					l.setVisibility(View.GONE);
				}
				
        		// Set the contact's name at the top
        		TextView tv = (TextView) fragmentActivity.findViewById(R.id.payPeople_contact_detail_nameTitle);
				if (tv != null) {
					// An existing contact's full name is shown as a title in place of the editable
					// name fields.
					tv.setText(payPeopleContact.firstName + " " + payPeopleContact.lastName);
				}
        	}
    		
            //*****************************************************************************
            //* Populate the token boxes
            //*****************************************************************************

			PayPeople_ContactToken defaultContactToken = payPeopleContact.getDefaultContactToken();

            // Unhide and initialize the Account tokens
			accountTokenCount = Math.min(MAX_ACCOUNT_TOKENS, payPeopleContact.contactAccountTokens.size());
			// Only the first three account tokens get rows, e.g. five account tokens give
			// accountTokenCount 3 and rows 0 to 2.
			for (int i=0; i<accountTokenCount; i++) {
				PayPeople_ContactToken payPeopleContactToken = payPeopleContact.contactAccountTokens.get(i);
				
				// Any status other than exactly "Active" (case-sensitive here) shows a suspended
				// label instead of a selectable button.
				boolean activeToken = payPeopleContactToken.status.equals("Active");
				
				String resStr = "payPeople_contact_deliveryMethod_radio_account" + String.valueOf(i);
				// Row IDs are resolved by resource name at run time, e.g. index 1 gives
				// "payPeople_contact_deliveryMethod_radio_account1", which is RB_ACCOUNT1.
				int resID = getResources().getIdentifier(resStr, "id", fragmentActivity.getPackageName());
				RadioButton rb = (RadioButton)  fragmentActivity.findViewById(resID);
				resStr = "LL_contacttoken_suspended_account" + String.valueOf(i);
				resID = getResources().getIdentifier(resStr, "id", fragmentActivity.getPackageName());
				LinearLayout ll = (LinearLayout) fragmentActivity.findViewById(resID);
				rb.setVisibility(activeToken ? LinearLayout.VISIBLE : LinearLayout.GONE);
				ll.setVisibility(!activeToken ? LinearLayout.VISIBLE : LinearLayout.GONE);
				if (activeToken) {
					rb.setText(payPeopleContactToken.getFormattedValue());
					// The default token is matched by value ignoring case; if several rows match,
					// the last one stays checked because each check clears the others.
					if (defaultContactToken.value.equalsIgnoreCase(payPeopleContactToken.value)) {
						checkRadioButton(rb);
					}
				} else {
					resStr = "contacttoken_suspended_account" + String.valueOf(i);
					resID = getResources().getIdentifier(resStr, "id", fragmentActivity.getPackageName());
					TextView tv = (TextView) fragmentActivity.findViewById(resID);
					// A suspended token shows its value as plain text and cannot be selected.
					tv.setText(payPeopleContactToken.getFormattedValue() );
				}
			}
			
            // Unhide and initialize the Email tokens
			emailTokenCount = Math.min(MAX_EMAIL_TOKENS, payPeopleContact.contactEmailTokens.size());
			for (int i=0; i<emailTokenCount; i++) {
				PayPeople_ContactToken payPeopleContactToken = payPeopleContact.contactEmailTokens.get(i);
				
				// An unsaved token (isNew) goes into the new-email box instead of a row; the GONE
				// check lets only the first such token fill it, and the row with the same index is
				// left untouched.
				if (payPeopleContactToken.isNew()) {
					// A new email token goes into the input box.
					if (rbEmail_new != null && etNewEmailToken != null) {
						if (etNewEmailToken.getVisibility() == LinearLayout.GONE) {
							rbEmail_new.setVisibility(LinearLayout.VISIBLE);
							checkRadioButton(rbEmail_new);
							etNewEmailToken.setVisibility(EditText.VISIBLE);
							etNewEmailToken.setText(payPeopleContactToken.getFormattedValue(), TextView.BufferType.EDITABLE);
						}
					}
				} else {
					boolean activeToken = payPeopleContactToken.status.equals("Active");
					
					String resStr = "payPeople_contact_deliveryMethod_radio_email" + String.valueOf(i);
					int resID = getResources().getIdentifier(resStr, "id", fragmentActivity.getPackageName());
					RadioButton rb = (RadioButton) fragmentActivity.findViewById(resID);
					resStr = "LL_contacttoken_suspended_email" + String.valueOf(i);
					resID = getResources().getIdentifier(resStr, "id", fragmentActivity.getPackageName());
					LinearLayout ll = (LinearLayout) fragmentActivity.findViewById(resID);
					rb.setVisibility(activeToken ? LinearLayout.VISIBLE : LinearLayout.GONE);
					ll.setVisibility(!activeToken ? LinearLayout.VISIBLE : LinearLayout.GONE);
					if (activeToken) {
						rb.setText(payPeopleContactToken.getFormattedValue());
						if (defaultContactToken.value.equalsIgnoreCase(payPeopleContactToken.value)) {
							checkRadioButton(rb);
						}
					} else {
						resStr = "contacttoken_suspended_email" + String.valueOf(i);
						resID = getResources().getIdentifier(resStr, "id", fragmentActivity.getPackageName());
						TextView tv = (TextView) fragmentActivity.findViewById(resID);
						tv.setText(payPeopleContactToken.getFormattedValue() );
					}
				}
			}
			
            // Unhide and initialize the Phone token
			phoneTokenCount = Math.min(MAX_PHONE_TOKENS, payPeopleContact.contactPhoneTokens.size());
			// Same handling as the email loop: unsaved phone tokens fill the new-phone box, saved
			// ones fill rows by index.
			for (int i=0; i<phoneTokenCount; i++) {
				PayPeople_ContactToken payPeopleContactToken = payPeopleContact.contactPhoneTokens.get(i);

				if (payPeopleContactToken.isNew()) {
					// A new phone token also goes into the input box.
					if (rbPhone_new != null && etNewPhoneToken != null) {
						if (etNewPhoneToken.getVisibility() == LinearLayout.GONE) {
							rbPhone_new.setVisibility(LinearLayout.VISIBLE);
							checkRadioButton(rbPhone_new);
							etNewPhoneToken.setVisibility(EditText.VISIBLE);
							etNewPhoneToken.setText(payPeopleContactToken.getFormattedValue(), TextView.BufferType.EDITABLE);
						}
					}
				} else {

				boolean activeToken = payPeopleContactToken.status.equals("Active");
				
				String resStr = "payPeople_contact_deliveryMethod_radio_phone" + String.valueOf(i);
				int resID = getResources().getIdentifier(resStr, "id", fragmentActivity.getPackageName());
				RadioButton rb = (RadioButton) fragmentActivity.findViewById(resID);
				resStr = "LL_contacttoken_suspended_phone" + String.valueOf(i);
				resID = getResources().getIdentifier(resStr, "id", fragmentActivity.getPackageName());
				LinearLayout ll = (LinearLayout) fragmentActivity.findViewById(resID);
				rb.setVisibility(activeToken ? LinearLayout.VISIBLE : LinearLayout.GONE);
				ll.setVisibility(!activeToken ? LinearLayout.VISIBLE : LinearLayout.GONE);
				if (activeToken) {
					rb.setText(payPeopleContactToken.getFormattedValue());
					if (defaultContactToken.value.equalsIgnoreCase(payPeopleContactToken.value)) {
						checkRadioButton(rb);
					}
				} else {
					resStr = "contacttoken_suspended_phone" + String.valueOf(i);
					resID = getResources().getIdentifier(resStr, "id", fragmentActivity.getPackageName());
					TextView tv = (TextView) fragmentActivity.findViewById(resID);
					tv.setText(payPeopleContactToken.getFormattedValue());
				}
				}
			}

			// A token picked from the phone list is pre-filled only for a new contact, since the
			// existing-contact branch removed this key, and only while that kind has fewer than
			// three tokens and its box is still hidden.
			PayPeople_ContactToken payPeopleContactToken_new = (PayPeople_ContactToken) Session.getVal("paypeople_ContactAddToken");
			if (payPeopleContactToken_new != null) {
				// Types "Email" and "Phone" are matched exactly; a token of any other type is
				// ignored.
				if ("Email".equals(payPeopleContactToken_new.type)) {
					if (emailTokenCount < MAX_EMAIL_TOKENS) {
						if (rbEmail_new != null && etNewEmailToken != null) {
							if (etNewEmailToken.getVisibility() == LinearLayout.GONE) {
								rbEmail_new.setVisibility(LinearLayout.VISIBLE);
								checkRadioButton(rbEmail_new);
								etNewEmailToken.setVisibility(EditText.VISIBLE);
								etNewEmailToken.setText(payPeopleContactToken_new.getFormattedValue(), TextView.BufferType.EDITABLE);
							}
						}
					}
				}
				else if ("Phone".equals(payPeopleContactToken_new.type)) {
					if (phoneTokenCount < MAX_PHONE_TOKENS) {
						if (rbPhone_new != null && etNewPhoneToken != null) {
							if (etNewPhoneToken.getVisibility() == LinearLayout.GONE) {
								rbPhone_new.setVisibility(LinearLayout.VISIBLE);
								checkRadioButton(rbPhone_new);
								etNewPhoneToken.setVisibility(EditText.VISIBLE);
								etNewPhoneToken.setText(payPeopleContactToken_new.getFormattedValue(), TextView.BufferType.EDITABLE);
							}
						}
					}
				}
			}
    	} else {
    		// New Contact
			LogCat.Log(LogCat.d,this,".onResume: session contact does not exist");
			// With no session contact, both new-address boxes open empty and the email box is
			// selected, so the contact is built entirely from typed input.
			isNewContact = true;
			
			// Hide the contact's name at top as well as the Mobile and Email buttons
			LinearLayout l = (LinearLayout) fragmentActivity.findViewById(R.id.LinearLayout_contact_detail_displayName);
			if (l != null) {
				l.setVisibility(View.GONE);
			}
			// The add-mobile and add-email buttons are hidden because both boxes are already open.
			LinearLayout llMobile = (LinearLayout) fragmentActivity.findViewById(R.id.llMobileBtn);
			if (llMobile != null) {
				llMobile.setVisibility(View.GONE);
			}
			LinearLayout llEmail = (LinearLayout) fragmentActivity.findViewById(R.id.llEmailBtn);
			if (llEmail != null) {
				llEmail.setVisibility(View.GONE);
			}        			

    		// Show the email token input box
			if (rbEmail_new != null && etNewEmailToken != null) {
				if (etNewEmailToken.getVisibility() == LinearLayout.GONE) {
					rbEmail_new.setVisibility(LinearLayout.VISIBLE);
					checkRadioButton(rbEmail_new);
					etNewEmailToken.setVisibility(EditText.VISIBLE);
				}
			}

    		// Show the phone token input box
			if (rbPhone_new != null && etNewPhoneToken != null) {
				if (etNewPhoneToken.getVisibility() == LinearLayout.GONE) {
					rbPhone_new.setVisibility(LinearLayout.VISIBLE);
					// The phone box is shown without being selected; focusing it selects it
					// through the focus listener.
					etNewPhoneToken.setVisibility(EditText.VISIBLE);
				}
			}        			

			EditText et = (EditText) fragmentActivity.findViewById(R.id.editText_ContactFirstName);
			if (et != null) {
				et.requestFocus();
				Util.displaySoftKeyboard(et);
			}			
    	}
    }

    @Override
    public void clickHandler(View v)
    {
        // The log tag is the static instance, which is this fragment once onCreateView has run.
        LogCat.Log(LogCat.d, thisFragment, ".clickHandler");
        
        int id = v.getId();
        if (id == R.id.llEmailBtn) {
	        // Below three email tokens the input box opens; at three, a dialog offers to phone
	        // support instead.
	        if (emailTokenCount < MAX_EMAIL_TOKENS) {
				// If there is room for an additional email address, display the input box.
				if (rbEmail_new != null && etNewEmailToken != null) {
					rbEmail_new.setVisibility(LinearLayout.VISIBLE);
					checkRadioButton(rbEmail_new);
					etNewEmailToken.setVisibility(EditText.VISIBLE);
					etNewEmailToken.requestFocus();
					Util.displaySoftKeyboard(etNewEmailToken);
			    	
					// Put the cursor at the end of any existing text.
					Editable ns = etNewEmailToken.getText();
			    	etNewEmailToken.setText("");
			    	etNewEmailToken.append(ns);
				}			        			
			} else {
				fragmentActivity.runOnUiThread(new Runnable() {
	    	        public void run() {
	    	        	String supportPhone = fragmentActivity.getString(R.string.contactUs_phone1);
	    	    		String title = fragmentActivity.getString(R.string.paypeople_contact_maxEmailTokensReachedTitle);
	    	    		String format = fragmentActivity.getString(R.string.paypeople_contact_maxEmailTokensReached);
	    	    		// MessageFormat puts the support number into argument {0} of the format
	    	    		// string.
	    	    		String message = MessageFormat.format(format, supportPhone);
	    	    		
	    		        AlertDialog.Builder adb = new AlertDialog.Builder(fragmentActivity);

	    		        adb.setTitle(title);
	    		        adb.setMessage(message);
	    		        // The cancel button needs no action because an AlertDialog closes itself
	    		        // when any of its buttons is pressed.
	    		        adb.setPositiveButton(fragmentActivity.getString(R.string.paypeople_result_dialogbutton_cancel), new AlertDialog.OnClickListener() {
	    		        public void onClick(DialogInterface dialog, int which)
	    		        {

	    		        }
	    		        });
	    		        adb.setNegativeButton(fragmentActivity.getString(R.string.paypeople_result_dialogbutton_call), new AlertDialog.OnClickListener() {
	    		        public void onClick(DialogInterface dialog, int which)
	    		        {
	    		        	String phoneNumber = "tel:" + fragmentActivity.getString(R.string.contactUs_phone1);
	    		    		// ACTION_DIAL opens the dialer with the support number filled in; it
	    		    		// does not place the call itself.
	    		    		Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
	    				    thisFragment.startActivity(callIntent);
	    		        	// Close the dialog
	    		        	dialog.dismiss();
	    		        }
	    		        });
	    				
	    		        // Showing a dialog for a finishing activity can fail, so it is skipped
	    		        // then.
	    		        if (!fragmentActivity.isFinishing()) {
	    		        	adb.show();
	    		        }	    		        
	    	        }
    			});
			}        			
    	}
        else if (id == R.id.llMobileBtn) {
	        // Same rule as email: the phone box opens only while fewer than three phone tokens are
	        // shown.
	        if (phoneTokenCount < MAX_PHONE_TOKENS) {
				// If there is room for an additional phone number, display the input box.
				if (rbPhone_new != null && etNewPhoneToken != null) {
					rbPhone_new.setVisibility(LinearLayout.VISIBLE);
					checkRadioButton(rbPhone_new);
					etNewPhoneToken.setVisibility(EditText.VISIBLE);
					etNewPhoneToken.requestFocus();
					Util.displaySoftKeyboard(etNewPhoneToken);
					
					// Put the cursor at the end of any existing text.
					Editable ns = etNewPhoneToken.getText();
			    	etNewPhoneToken.setText("");
			    	etNewPhoneToken.append(ns);
				}			        			
			} else {
				// No room for another phone number; offer to call support.
				fragmentActivity.runOnUiThread(new Runnable() {
	    	        public void run() {
	    	        	// Builds the same dialog as the email case, with the phone-specific title
	    	        	// and message.
	    	        	String supportPhone = fragmentActivity.getString(R.string.contactUs_phone1);
	    	    		String title = fragmentActivity.getString(R.string.paypeople_contact_maxPhoneTokensReachedTitle);
	    	    		String format = fragmentActivity.getString(R.string.paypeople_contact_maxPhoneTokensReached);
	    	    		String message = MessageFormat.format(format, supportPhone);
	    	    		
	    		        AlertDialog.Builder adb = new AlertDialog.Builder(fragmentActivity);
			    			
	    		        adb.setTitle(title);
	    		        adb.setMessage(message);
	    		        adb.setPositiveButton(fragmentActivity.getString(R.string.paypeople_result_dialogbutton_cancel), new AlertDialog.OnClickListener() {
	    		        public void onClick(DialogInterface dialog, int which)
	    		        {

	    		        }
	    		        });
	    		        adb.setNegativeButton(fragmentActivity.getString(R.string.paypeople_result_dialogbutton_call), new AlertDialog.OnClickListener() {
	    		        public void onClick(DialogInterface dialog, int which)
	    		        {
	    		        	String phoneNumber = "tel:" + fragmentActivity.getString(R.string.contactUs_phone1);
	    		    		Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
	    				    thisFragment.startActivity(callIntent);
	    		        	// Close the dialog
	    		        	dialog.dismiss();
	    		        }
	    		        });
	    				
	    		        if (!fragmentActivity.isFinishing()) {
	    		        	adb.show();
	    		        }
	    	        }
				});
			}        			
    	}
        else if (id == R.id.doneBtn) {
        	doneAction();
        }
    	else if (id == RB_ACCOUNT0 || id == RB_ACCOUNT1 || id == RB_ACCOUNT2 ||
    			 id == RB_EMAIL0 || id == RB_EMAIL1 || id == RB_EMAIL2 || id == RB_EMAIL_NEW ||
    			 id == RB_PHONE0 || id == RB_PHONE1 || id == RB_PHONE2 || id == RB_PHONE_NEW) {
        	// Any of the eleven delivery buttons: exclusivity across all of them is kept by
        	// checkRadioButton in code rather than left to the layout.
        	RadioButton rb = (RadioButton) fragmentActivity.findViewById(id);
        	checkRadioButton(rb);
        }
    }    
    
	/**
	 * Makes rb the only checked button of the eleven by clearing them all first; rb must be
	 * non-null and onResume must already have assigned every field.
	 */
	protected void checkRadioButton(RadioButton rb)
	{
		clearRadioSelection();
		rb.setChecked(true);
	}
	
	protected void clearRadioSelection()
	{
		rbAccount0.setChecked(false);
		rbAccount1.setChecked(false);
		rbAccount2.setChecked(false);
		rbEmail0.setChecked(false);
		rbEmail1.setChecked(false);
		rbEmail2.setChecked(false);
		rbPhone0.setChecked(false);
		rbPhone1.setChecked(false);
		rbPhone2.setChecked(false);
		rbEmail_new.setChecked(false);
		rbPhone_new.setChecked(false);
	}    

	/**
	 * Maps the checked button to a token: row n of a kind returns element n of that list, e.g.
	 * rbEmail1 returns contactEmailTokens.get(1). The two new-address buttons return a fresh token
	 * holding only the trimmed box text, which may be empty. With nothing checked the result is
	 * null. The contact is read only for the row buttons, which onResume shows only when a session
	 * contact exists.
	 */
	protected PayPeople_ContactToken getSelectedToken(PayPeople_Contact payPeopleContact)
	{
		PayPeople_ContactToken payPeopleContactToken = null;
		
		// Capture the token with the radio button that is depressed.
		if (rbAccount0.isChecked()) {
			payPeopleContactToken = payPeopleContact.contactAccountTokens.get(0);
		}
		else if (rbAccount1.isChecked()) {
			payPeopleContactToken = payPeopleContact.contactAccountTokens.get(1);
		}
		else if (rbAccount2.isChecked()) {
			payPeopleContactToken = payPeopleContact.contactAccountTokens.get(2);
		}
		else if (rbEmail0.isChecked()) {
			payPeopleContactToken = payPeopleContact.contactEmailTokens.get(0);
		}
		else if (rbEmail1.isChecked()) {
			payPeopleContactToken = payPeopleContact.contactEmailTokens.get(1);
		}
		else if (rbEmail2.isChecked()) {
			payPeopleContactToken = payPeopleContact.contactEmailTokens.get(2);
		}
		else if (rbPhone0.isChecked()) {
			payPeopleContactToken = payPeopleContact.contactPhoneTokens.get(0);
		}
		else if (rbPhone1.isChecked()) {
			payPeopleContactToken = payPeopleContact.contactPhoneTokens.get(1);
		}
		else if (rbPhone2.isChecked()) {
			payPeopleContactToken = payPeopleContact.contactPhoneTokens.get(2);
		}
		else if (rbEmail_new.isChecked()) {
			payPeopleContactToken = new PayPeople_ContactToken();
			payPeopleContactToken.value = etNewEmailToken.getText().toString().trim();
		}
		else if (rbPhone_new.isChecked()) {
			payPeopleContactToken = new PayPeople_ContactToken();
			payPeopleContactToken.value = etNewPhoneToken.getText().toString().trim();
		}
		return payPeopleContactToken;
	}	
			
    /**
     * On success, merges the server's ids into a clone of the contact saved under
     * "paypeople_ContactAdd_Sent", then either reopens this screen or saves it to the list and
     * goes to the pay-a-person sub-tab; on failure, shows statusTitle and statusMessage.
     */
    public void payPeople_AddEditContactDidFinish(AndHttpReq req, AndHttpResp resp, Boolean success, PayPeople_Contact payPeopleContact, String statusCode, String statusMessage, String statusTitle)
    {
    	// Called back by the webservice request; UI updates go through runOnUiThread().
    	
    	// Don't have to worry about closing the Wait Dialog for all exit paths.
    	Alerts.getInstance().dismissAlert();
    	
    	if (success) {
    		// Local flag decided from the sent copy below; it shadows the field of the same name.
    		Boolean isNewContact = false;
    		PayPeople_Contact payPeopleContact_Sent = (PayPeople_Contact) Session.getVal("paypeople_ContactAdd_Sent");

    		// Work from a copy of the sent PayPeople_Contact.
    		PayPeople_Contact payPeopleContact_Master = new PayPeople_Contact();
    		// If cloning throws, work goes on with the empty contact created just above, which
    		// then counts as new.
    		try {
    			payPeopleContact_Master = (PayPeople_Contact) payPeopleContact_Sent.clone();
    		} catch (CloneNotSupportedException e) {
    			LogCat.Log(LogCat.e,this,".clickHandler: Clone PayPeopleContact", e);
    		}
    		
    		PayPeople_Contacts payPeopleContacts = (PayPeople_Contacts) Session.getVal("paypeople_Contacts");
    		
    		Boolean goBackToThisScreenWithSameData = false;
    		Boolean hasEmailTokenError = false;
    		Boolean hasPhoneTokenError = false;

    		// The sent contact had no id, so the server's contactId and contactStatus are copied
    		// onto the copy.
    		if (payPeopleContact_Master.contactId == null || payPeopleContact_Master.contactId.length() == 0) {
    			// This is a new contact
    			isNewContact = true;
    			// Register the contact ID
    			payPeopleContact_Master.contactId = payPeopleContact.contactId;
    			payPeopleContact_Master.contactStatus = payPeopleContact.contactStatus;
    		}
    		
    		// The server's first email token is compared only with the first sent email token that
    		// has no id. Example: sent tokens T1 with an id and T2 without one, reply token Active
    		// with T2's value in any case: T2 takes the returned id and status.
    		if (payPeopleContact.contactEmailTokens.size() > 0) {
    			// Only the first token without an id is matched; it may have been added or suspended.
    			for (PayPeople_ContactToken payPeopleContact_Master_Token : payPeopleContact_Master.contactEmailTokens) {
	    			if (payPeopleContact_Master_Token.id == null || payPeopleContact_Master_Token.id.length() == 0) {
	    				// This is the new Token
	    				if (payPeopleContact.contactEmailTokens.get(0).status.equalsIgnoreCase("Active")) {
	    					// An Active reply token whose value differs leaves the sent token
	    					// without an id and raises no error.
	    					if (payPeopleContact_Master_Token.value.equalsIgnoreCase(payPeopleContact.contactEmailTokens.get(0).value)) {
	    						payPeopleContact_Master_Token.id = payPeopleContact.contactEmailTokens.get(0).id;
	    						payPeopleContact_Master_Token.status = payPeopleContact.contactEmailTokens.get(0).status;
	    						hasEmailTokenError = false;
	    						// Set the new token as selected if that is the case
	    						if (payPeopleContact_Master_Token.value.equalsIgnoreCase(payPeopleContact_Master.selectedContactToken.value)) {
	    							payPeopleContact_Master.selectedContactToken = payPeopleContact_Master_Token;
	    						}
	    					}
	    				} else {
	    					// Email has been suspended
	    					hasEmailTokenError = true;
	    				}
	    				// Stops after the first id-less token whether or not it matched.
	    				break;
	    			}
    			}
    		}
    		// Same matching as for email, applied to the phone tokens.
    		if (payPeopleContact.contactPhoneTokens.size() > 0) {
    			// Only the first token without an id is matched; it may have been added or suspended.
    			for (PayPeople_ContactToken payPeopleContact_Master_Token : payPeopleContact_Master.contactPhoneTokens) {
	    			if (payPeopleContact_Master_Token.id == null || payPeopleContact_Master_Token.id.length() == 0) {
	    				// This is the new Token
	    				if (payPeopleContact.contactPhoneTokens.get(0).status.equalsIgnoreCase("Active")) {
	    					if (payPeopleContact_Master_Token.value.equalsIgnoreCase(payPeopleContact.contactPhoneTokens.get(0).value)) {
	    						payPeopleContact_Master_Token.id = payPeopleContact.contactPhoneTokens.get(0).id;
	    						payPeopleContact_Master_Token.status = payPeopleContact.contactPhoneTokens.get(0).status;
	    						hasPhoneTokenError = false;
	    						// Set the new token as selected if that is the case
	    						if (payPeopleContact_Master_Token.value.equalsIgnoreCase(payPeopleContact_Master.selectedContactToken.value)) {
	    							payPeopleContact_Master.selectedContactToken = payPeopleContact_Master_Token;
	    						}
	    					}
	    				} else {
	    					// Phone has been suspended
	    					hasPhoneTokenError = true;
	    				}
	    				break;
	    			}
    			}
    		}
    		
    		// The screen reopens only when both the new email and the new phone came back not
    		// Active; one suspended token alone still saves the contact.
    		if (hasEmailTokenError && hasPhoneTokenError) {	
    			// Both new tokens were suspended, so return to this screen with the same data.
    			goBackToThisScreenWithSameData = true;
    		}

    		if (goBackToThisScreenWithSameData == true) {	
				// The flag and the merged contact go back into Session before a new instance is
				// made, because its onCreate and onResume rebuild from these keys.
				Session.setVal("paypeople_Contact_PopmoneyTab", true);
    			Session.setVal("paypeople_ContactAdd",payPeopleContact_Master);
    			// Once the server has returned a contactId, the reopened screen treats the contact
    			// as existing and shows its tokens as rows.
    			fragmentActivity.replaceFragment(new PayPeople_ContactDetail_Fragment());
    		}
			else {
				payPeopleContact_Master.prepForList(true);
				
	    		// Add the contact to the Contacts list, or update it there.
	    		if (isNewContact) {
					// A new contact is appended and the list re-sorted; an existing one is
					// replaced through updatePopmoneyContact.
					payPeopleContacts.popmoneyContacts.add(payPeopleContact_Master);
					payPeopleContacts.sortContactList(payPeopleContacts.popmoneyContacts);
	    		} else {
					payPeopleContacts.updatePopmoneyContact(payPeopleContact_Master);
	    		}

    			// The pay-a-person screen takes the chosen contact from this key, and the three
    			// add-flow keys are removed so the next visit starts without them.
    			Session.setVal("paypeople_ContactSelected",payPeopleContact_Master);
    			
    			// Clean up the Session variables
    			Session.remVal("paypeople_ContactAdd");
    			Session.remVal("paypeople_ContactAddToken");
    			Session.remVal("paypeople_ContactAdd_Sent");

    			// If the keyboard was displayed, hide it.
    			View view = getView();
    	        // The user already left this screen if its view is gone.
    	        if (view == null)
    	        	return;
    	        // Hides the keyboard with the fragment view's window token; when the view is gone,
    	        // the early return above also skips the sub-tab switch, though the list and
    	        // Session are already updated.
    	        InputMethodManager inputMgr = (InputMethodManager) view.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
    	        inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);

    			// Go back to the Pay-a-Person tab.
    			fragmentActivity.runOnUiThread(new Runnable() {
    	    	        public void run() {
    	    	        	// Replaces this screen with the pay-a-person sub-page of
    	    	        	// InternalTab_Screen.
    	    	        	InternalTab_Screen.getInstance().subTabNav_SetFragment(InternalTab_Screen.PAYPEOPLE_SUBPAGE_PAYAPERSON);
    	    	        }
    	    	});
			}

    	} else {
    		// The request was not successful; display the returned error, if any.
    		if (statusMessage != null && statusMessage.length() > 0) {
    			// Copied into fields so the Runnable can read them; a failure with a null or empty
    			// message shows nothing at all.
    			payPeople_AddEditContactDidFinish_statusTitle = statusTitle;
    			payPeople_AddEditContactDidFinish_statusMessage = statusMessage;
    			fragmentActivity.runOnUiThread(new Runnable() {
    				public void run() {
	    				// Title and message are joined by a blank line, e.g. title "Error" and
	    				// message "Try again" show as "Error", an empty line, then "Try again"; an
	    				// empty title shows the message alone.
	    				String errMsg = payPeople_AddEditContactDidFinish_statusTitle;
	    				if (errMsg != null && errMsg.length() > 0) {
	    					errMsg += "\n\n";
	    				}
	    				errMsg += payPeople_AddEditContactDidFinish_statusMessage;
	    		        Alerts.getInstance().showError(errMsg, fragmentActivity);
	   		        	payPeople_AddEditContactDidFinish_statusTitle = "";
	   		        	payPeople_AddEditContactDidFinish_statusMessage = "";
	    		    }
	    		});
	    	}
    	}    	
    }
    
	/**
	 * Nothing is refreshed when the fragment is reactivated.
	 */
	@Override
	public void onReactivate() {
	}
	
	/**
	 * Validates the screen and finishes it. With a new address typed in, a clone of the session
	 * contact is sent to the web service; with none, an existing contact's chosen row is saved
	 * straight to Session, and a new contact gets a prompt to enter an address. Each failed check
	 * shows a message and returns with nothing sent or saved.
	 */
	public void doneAction() {
		PayPeople_Contacts payPeopleContacts = (PayPeople_Contacts) Session.getVal("paypeople_Contacts");
		
		PayPeople_Contact payPeopleContact_master = (PayPeople_Contact) Session.getVal("paypeople_ContactAdd");
		PayPeople_Contact payPeopleContact = null;
		// The web call gets a clone or a fresh contact, so the session contact itself changes only
		// in the no-new-address path at the end.
		if (payPeopleContact_master == null) {
			payPeopleContact = new PayPeople_Contact();
		} else {
			try {
				payPeopleContact  = (PayPeople_Contact) payPeopleContact_master.clone();
	
			} catch (CloneNotSupportedException e) {
				LogCat.Log(LogCat.e,this,".clickHandler: Clone PayPeopleContact", e);
			}
		}
    	
		// Names are read and checked only for a new contact; an existing contact keeps its cloned
		// names.
		if (isNewContact) {
			//*****************************************************************************
			//* Validate input and update contact from the input fields
			//*****************************************************************************
			EditText et = (EditText) fragmentActivity.findViewById(R.id.editText_ContactFirstName);
			if (et != null) {
				payPeopleContact.firstName = et.getText().toString().trim();
			}
			// A positive minimum size in resources makes the name required; a name longer than the
			// maximum size is rejected.
			if (fragmentActivity.getResources().getInteger( R.integer.payPeopleFirstNameMinSize ) > 0) {
				if (payPeopleContact.firstName == null || payPeopleContact.firstName.length() == 0) {
					Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString( R.string.paypeople_contact_nameNeedsBoth ), Toast.LENGTH_LONG).show();
	        		return;
				}
			}
			if (payPeopleContact.firstName.length() > fragmentActivity.getResources().getInteger( R.integer.payPeopleFirstNameMaxSize )) {
				Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString( R.string.paypeople_contact_nameRequirements ), Toast.LENGTH_LONG).show();
        		return;
			}
			
			// Names longer than one character are checked against one allowed-character set and
			// single-character names against another, each with its own message.
			if (payPeopleContact.firstName.length() > 1) {	        			
				if (!Util.validCharCheck(payPeopleContact.firstName, fragmentActivity.getResources().getString(R.string.validCharsPayPeopleFirstName))) {
					Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString( R.string.paypeople_contact_nameRequirements ), Toast.LENGTH_LONG).show();
					return;
				}
				// With the single-space rule on, a name with two or more spaces fails: "Mary Ann
				// Lee" gives indexOf 4 and lastIndexOf 8, so it is rejected, while "Mary Ann"
				// gives 4 and 4 and passes.
				if (fragmentActivity.getResources().getBoolean(R.bool.payPeopleFirstNameOnlySingleSpace)) {
					int firstSpaceIndex = payPeopleContact.firstName.indexOf(' ');
					if (firstSpaceIndex != -1 && firstSpaceIndex != payPeopleContact.firstName.lastIndexOf(' ')) {
						Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString( R.string.paypeople_contact_nameRequirements ), Toast.LENGTH_LONG).show();
						return;
					}
					
				}
			} else if (payPeopleContact.firstName.length() == 1){
				if (!Util.validCharCheck(payPeopleContact.firstName, fragmentActivity.getResources().getString(R.string.validCharsPayPeopleFirstName1))) {
					Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString( R.string.paypeople_contact_nameRequirements1 ), Toast.LENGTH_LONG).show();
        			return;
				}
			}
			// The last name goes through the same checks, using its own resource limits and
			// character sets.
			TextView tv = (TextView) fragmentActivity.findViewById(R.id.editText_ContactLastName);
			if (tv != null) {
				payPeopleContact.lastName = tv.getText().toString().trim();
			}
			if (fragmentActivity.getResources().getInteger( R.integer.payPeopleLastNameMinSize ) > 0) {
				if (payPeopleContact.lastName == null || payPeopleContact.lastName.length() == 0) {
					Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString( R.string.paypeople_contact_nameNeedsBoth ), Toast.LENGTH_LONG).show();
	        		return;
				}
			}
			if (payPeopleContact.lastName.length() > fragmentActivity.getResources().getInteger( R.integer.payPeopleLastNameMaxSize )) {
				Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString( R.string.paypeople_contact_nameRequirements ), Toast.LENGTH_LONG).show();
        		return;
			}
			
			if (payPeopleContact.lastName.length() > 1) {	        			
				if (!Util.validCharCheck(payPeopleContact.lastName, fragmentActivity.getResources().getString(R.string.validCharsPayPeopleLastName))) {
					Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString( R.string.paypeople_contact_nameRequirements ), Toast.LENGTH_LONG).show();
        			return;
				}
				if (fragmentActivity.getResources().getBoolean(R.bool.payPeopleLastNameOnlySingleSpace)) {
					int firstSpaceIndex = payPeopleContact.lastName.indexOf(' ');
					if (firstSpaceIndex != -1 && firstSpaceIndex != payPeopleContact.lastName.lastIndexOf(' ')) {
						Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString( R.string.paypeople_contact_nameRequirements ), Toast.LENGTH_LONG).show();
						return;
					}
					
				}
			} else if (payPeopleContact.lastName.length() == 1){
				if (!Util.validCharCheck(payPeopleContact.lastName, fragmentActivity.getResources().getString(R.string.validCharsPayPeopleLastName1))) {
					Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString( R.string.paypeople_contact_nameRequirements1 ), Toast.LENGTH_LONG).show();
        			return;
				}
			}

			// The first and last name pair must not already belong to a contact in the list.
			if (payPeopleContacts.containsContactName(payPeopleContact.firstName, payPeopleContact.lastName)) {
		        Alerts.getInstance().showError(fragmentActivity.getResources().getString( R.string.paypeople_contact_nameNotUnique ), fragmentActivity);
        		return;
			}
			
		}
		
		// If a new email address has been entered, validate it...
		Boolean newTokenAdded = false;
		// Only a visible box counts, and an empty one is skipped rather than refused; a filled one
		// must pass Util.isEmailAddressValid and not be found by containsEmailAddress before it is
		// added to the clone.
		if (etNewEmailToken != null && etNewEmailToken.getVisibility() == EditText.VISIBLE) {
			String newEmailAddress = etNewEmailToken.getText().toString().trim();
	    	if (newEmailAddress != null && newEmailAddress.length() > 0) {
	    		if (!Util.isEmailAddressValid(newEmailAddress)) {
	    	        Alerts.getInstance().showError(fragmentActivity.getResources().getString( R.string.paypeople_contact_emailAddressProblem ), fragmentActivity);
	        		return;
	    		}
	    		
	    		if (payPeopleContacts.containsEmailAddress(newEmailAddress)) {					    			
	    			Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString( R.string.paypeople_contact_emailAddressNotUnique ), Toast.LENGTH_LONG).show();
	        		return;	    				        					    			
	    		}
	    		
	    		// Add the email address to the contact object
				payPeopleContact.addEmailToken(newEmailAddress);
				newTokenAdded = true;
			}
		}

		// If a new phone number has been entered, validate it...
		if (etNewPhoneToken != null && etNewPhoneToken.getVisibility() == EditText.VISIBLE) {
			String newPhoneNumber = etNewPhoneToken.getText().toString().trim();
			// Util.stripToNumeric runs before the validity and duplicate checks, so the stripped
			// form is what gets checked and stored.
			newPhoneNumber = Util.stripToNumeric(newPhoneNumber);
	    	if (newPhoneNumber != null && newPhoneNumber.length() > 0) {
	    		if (!Util.isPhoneNumberValid(newPhoneNumber)) {
	    	        Alerts.getInstance().showError(fragmentActivity.getResources().getString( R.string.paypeople_contact_phoneNumberProblem ), fragmentActivity);
	        		return;
	    		}

	    		if (payPeopleContacts.containsPhoneNumber(newPhoneNumber)) {					    			
	    	        Alerts.getInstance().showError(fragmentActivity.getResources().getString( R.string.paypeople_contact_phoneNumberNotUnique ), fragmentActivity);
	        		return;	    				        					    			
	    		}
	    		
	    		// Add the phone number to the contact object
				payPeopleContact.addPhoneToken(newPhoneNumber);
				newTokenAdded = true;
			}
		}
		
		// Any new address means the contact must go through the web service before it is used.
		if (newTokenAdded) {
			payPeopleContact.prepForList(true);
			
			// Determine which token the user selected as the one he wishes to be the preferred delivery method
			PayPeople_ContactToken paypeopleContactToken_selected = getSelectedToken(payPeopleContact_master);
			if (paypeopleContactToken_selected != null) {
				// A checked new-address button with an empty box gives an empty value and is
				// refused like no selection.
				if (paypeopleContactToken_selected.value.length() > 0) {
					payPeopleContact.selectedContactToken = paypeopleContactToken_selected;
				} else {
					Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString( R.string.paypeople_contact_noContactSelected ), Toast.LENGTH_LONG).show();
					return;		
				}		
			} else {
				Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString( R.string.paypeople_contact_noContactSelected ), Toast.LENGTH_LONG).show();
				return;
			}	
			
			// Remember the contact we are trying to add as the webservice is called.
			Session.setVal("paypeople_ContactAdd_Sent",payPeopleContact);

			if (isNewContact) {
				// The wait dialog stays up until payPeople_AddEditContactDidFinish dismisses it.
				Alerts.getInstance().showPleaseWait(fragmentActivity.getString(R.string.paypeople_contact_addingContactTitle), fragmentActivity.getString(R.string.paypeople_contact_addingContactMessage), fragmentActivity);
			} else {
				Alerts.getInstance().showPleaseWait(fragmentActivity.getString(R.string.paypeople_contact_updatingContact), fragmentActivity);
			}
			
			// thisFragment is passed as the receiver of the reply; isNewContact chooses between
			// adding and editing.
			MBWebServices.getInstance().payPeople_AddEditContact((UserBean) Session.getVal("user_Bean"), (CE_SSO) Session.getVal("paypeople_ce_sso"), payPeopleContact, isNewContact, thisFragment);
        
    	} else {
    		// A new contact cannot be saved without at least one address entered.
    		if (isNewContact) {
    	        Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString( R.string.paypeople_contact_noContactTokenEntered ), Toast.LENGTH_LONG).show();
    		} else {
    			// Determine which token the user selected as the one he wishes to be the preferred delivery method
    			PayPeople_ContactToken paypeopleContactToken_selected = getSelectedToken(payPeopleContact_master);
    			if (paypeopleContactToken_selected != null) {
    				if (paypeopleContactToken_selected.value.length() > 0) {
    					payPeopleContact_master.selectedContactToken = paypeopleContactToken_selected;

    					// Remember the selected contact.
    					Session.setVal("paypeople_ContactSelected",payPeopleContact_master);

    					// return back to the PayPeople screen with the Pay-a-Person tab selected.
    					InternalTab_Screen.getInstance().subTabNav_SetFragment(InternalTab_Screen.PAYPEOPLE_SUBPAGE_PAYAPERSON);
    				} else {
    					Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString( R.string.paypeople_contact_noContactSelected ), Toast.LENGTH_LONG).show();
    					return;		
    				}		
    			} else {
    				Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString( R.string.paypeople_contact_noContactSelected ), Toast.LENGTH_LONG).show();
    				return;
    			}
    		}

    	}
	}

	/**
	 * Handles the Done key in the new-address boxes: hides the keyboard, runs doneAction and
	 * returns true so the key is consumed; other actions return false and keep their default
	 * handling.
	 */
	public class EditTextActionDoneListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
	    	Boolean returnvalue = false;
	    	if (actionId == EditorInfo.IME_ACTION_DONE) {
	        	InputMethodManager inputMgr = (InputMethodManager) tv.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
				inputMgr.hideSoftInputFromWindow(tv.getWindowToken(), 0);

				doneAction();
	    		returnvalue = true;
	    	}
	    	return returnvalue;
		}
	}	
	
	/**
	 * Row limits per token kind; the radio IDs and the branches in getSelectedToken cover indexes
	 * 0 to 2, matching these values.
	 */
	public static final int MAX_ACCOUNT_TOKENS = 3;
	public static final int MAX_EMAIL_TOKENS = 3;
	public static final int MAX_PHONE_TOKENS = 3;
	
}
