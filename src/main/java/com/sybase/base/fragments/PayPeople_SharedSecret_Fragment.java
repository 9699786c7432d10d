/*
 * Lets the user choose which of a payee's phone numbers, or a newly typed one, serves as the
 * shared secret for a person-to-person payment. onResume reads the send-money object from Session,
 * shows each active phone token as a radio button and each suspended one as a text row, and
 * preselects the default token. On done, clickHandler validates the choice. An existing active
 * number becomes the two-factor token id and the screen pops. A new number is added to a cloned
 * contact and sent to the web service, whose callback updates Session and pops or shows the error.
 */
package com.sybase.base.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.CE_SSO;
import com.sybase.base.beans.PayPeople_Contact;
import com.sybase.base.beans.PayPeople_ContactToken;
import com.sybase.base.beans.PayPeople_Contacts;
import com.sybase.base.beans.PayPeople_SendMoney;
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
import java.util.ArrayList;

/**
 * Lets the user pick or add the phone number used as shared secret for Person 2 Person Payments.
 *  
 */
public class PayPeople_SharedSecret_Fragment extends BaseFragment
{
    // Constants
    // *****************
    public static final int MAX_PHONE_TOKENS = 3;

    // Fields
    // ******************
    protected static Fragment thisFragment = null;
    /**
     * Radio ids for the three stored-token slots and the new-number entry. clickHandler compares
     * clicked ids against them, and onResume's name-built lookups ("sharedsecret_radio_phone" plus
     * an index) use the same resource names as the first three.
     */
    protected static final int RB_PHONE0 = R.id.sharedsecret_radio_phone0;
    protected static final int RB_PHONE1 = R.id.sharedsecret_radio_phone1;
    protected static final int RB_PHONE2 = R.id.sharedsecret_radio_phone2;
    protected static final int RB_PHONE_NEW = R.id.payPeople_contact_deliveryMethod_radio_phone_new;
    
    // User Interface
    protected EditText etNewPhoneToken;
    /**
     * Bound in onResume. clearRadioSelection dereferences all four, so checkRadioButton and
     * getSelectedToken rely on onResume having run first.
     */
    protected RadioButton rbPhone0;
    protected RadioButton rbPhone1;
    protected RadioButton rbPhone2;
    protected RadioButton rbPhone_new;
    
    // Contact
    protected Boolean isPopmoneyTabSelected = true;
    /**
     * Set on each onResume from the contact's phone token list, or 0 when the list is null.
     * displayAddField compares it with MAX_PHONE_TOKENS to choose between the entry field and the
     * limit dialog.
     */
    protected int phoneTokenCount = 0;
    
    // Alerts
    protected String payPeople_AddEditContactDidFinish_statusTitle  = "";
    protected String payPeople_AddEditContactDidFinish_statusMessage = "";
    
    // Lifecycle Management
    // *********************
    /**
     * onCreate lifecycle handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Update Title
        super.onCreate(savedInstanceState);
        // Stores the screen title resource in the inherited titleId field.
        this.titleId = R.string.sharedSecretDetailTitle;
    }

    /**
     * Create View and assign Fragment member variable.
     */
    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // We need a view
        super.onCreateView(inflater, container, savedInstanceState);
        
        // Remember Fragment
        thisFragment = this;
        
        // Display view and interact
        View v = inflater.inflate(R.layout.paypeople_sharedsecret, container, false);
        // No views are bound here. onResume looks them up through the activity once this layout is
        // attached.
        return v;
    }
    
    /**
     * Bind views and display the contact's phone tokens.
     */
    @Override
    public void onResume()
    {
        setSubTabNavBtn(0);

        // Process Resume
        super.onResume();
        LogCat.Log(LogCat.d,this,".onResume");
        
        // View Manager
        etNewPhoneToken = (EditText)fragmentActivity.findViewById(R.id.editText_ContactPhoneToken);
        // Views are found through the activity rather than the inflated view, so they must already
        // be in the activity's hierarchy.
        rbPhone0 = (RadioButton)fragmentActivity.findViewById(RB_PHONE0);
        rbPhone1 = (RadioButton)fragmentActivity.findViewById(RB_PHONE1);
        rbPhone2 = (RadioButton)fragmentActivity.findViewById(RB_PHONE2);
        rbPhone_new = (RadioButton)fragmentActivity.findViewById(RB_PHONE_NEW);
        isPopmoneyTabSelected = (Boolean)Session.getVal("paypeople_Contact_PopmoneyTab");

        // Get Contact
        PayPeople_SendMoney payPeopleSendMoney = (PayPeople_SendMoney)Session.getVal("paypeople_sendmoney_object");
        // This send-money object is read again in getSelectedToken and clickHandler. Token indices
        // shown here therefore match the list indices used when a radio is read back.
        PayPeople_Contact payPeopleContact = payPeopleSendMoney.payPeopleContact;
        
        // With no contact, the token rows, the add button and the add field are all left as they
        // are.
        if (payPeopleContact != null)
        {
            // Display Name as People Title
            LinearLayout ll = (LinearLayout)fragmentActivity.findViewById(R.id.LinearLayout_contact_detail_addName);
            // Hides the add-name section and titles the screen with first and last name joined by
            // one space.
            if (ll != null)
                ll.setVisibility(View.GONE);
            TextView tv = (TextView)fragmentActivity.findViewById(R.id.payPeople_contact_detail_nameTitle);
            if (tv != null)
                tv.setText(payPeopleContact.firstName + " " + payPeopleContact.lastName);

            // Get Default
            PayPeople_ContactToken defaultContactToken = payPeopleContact.getDefaultContactToken();

            // Iterate over phone tokens
            phoneTokenCount = (payPeopleContact.contactPhoneTokens != null? payPeopleContact.contactPhoneTokens.size() : 0);
            LogCat.Log(LogCat.d,this,".onResume: phoneTokenCount="+phoneTokenCount);
            // For each index i the view ids are resolved by name with i appended. For example, i =
            // 1 gives "sharedsecret_radio_phone1" and "LL_sharedsecret_suspended_phone1". The
            // layout needs these ids for every index below the token count.
            if (phoneTokenCount > 0)
            {
                // Reference each
                for (int i = 0; i < phoneTokenCount; i++)
                {
                    // Get Phone
                    PayPeople_ContactToken payPeopleContactToken = payPeopleContact.contactPhoneTokens.get(i);
                    
                    // Active or suspended
                    boolean activeToken = payPeopleContactToken.status.equals("Active");
                    
                    // Radio Button
                    String resStr = "sharedsecret_radio_phone"+String.valueOf(i);
                    // getIdentifier turns the built name into a resource id at runtime, using the
                    // activity's package name.
                    int resID = getResources().getIdentifier(resStr, "id", fragmentActivity.getPackageName());
                    RadioButton rb = (RadioButton)fragmentActivity.findViewById(resID);
                    
                    // Linear Layout for Suspended
                    resStr = "LL_sharedsecret_suspended_phone" + String.valueOf(i);
                    resID = getResources().getIdentifier(resStr, "id", fragmentActivity.getPackageName());
                    ll = (LinearLayout)fragmentActivity.findViewById(resID);
                    
                    // Active/Suspended
                    rb.setVisibility(activeToken ? View.VISIBLE : View.GONE);
                    // An active token shows its radio button and hides the suspended row; a
                    // suspended one does the reverse. Each index shows one of the two. The status
                    // test is an exact, case-sensitive match on "Active", so any other status is
                    // treated as suspended.
                    ll.setVisibility(activeToken ? View.GONE : View.VISIBLE);
                    // Only active tokens can be preselected. The default is matched by value
                    // ignoring case, and because checkRadioButton clears the others, only the last
                    // match stays checked.
                    if (activeToken)
                    {
                        // Radio Description
                        rb.setText(payPeopleContactToken.getFormattedValue());
                    
                        // Set Default
                        if (defaultContactToken.value.equalsIgnoreCase(payPeopleContactToken.value))
                            checkRadioButton(rb);
                    }
                    else
                    {
                        // Suspended
                        resStr = "sharedsecret_suspended_phone" + String.valueOf(i);
                        // A suspended number is shown as plain text with no radio button, so it
                        // can't be selected.
                        resID = getResources().getIdentifier(resStr, "id", fragmentActivity.getPackageName());
                        TextView tv1 = (TextView)fragmentActivity.findViewById(resID);
                        tv1.setText(payPeopleContactToken.getFormattedValue());
                    }
                } // reference each phone
            } // at least one phone
            
            // Show add button
            LinearLayout llMobileBtn = (LinearLayout)fragmentActivity.findViewById(R.id.llMobileBtn);
            // The add button appears whenever a contact exists. displayAddField hides it again
            // once the entry field is open, and also opens that field directly when the contact
            // has no phone tokens.
            llMobileBtn.setVisibility(View.VISIBLE);
            
            // No Phones??
            if (phoneTokenCount == 0)
                displayAddField();
        }
    }
    
    /**
     * Button Click Handler.
     */
    @Override
    public void clickHandler(View v)
    {
        // Logging
        LogCat.Log(LogCat.d,thisFragment,".clickHandler");
        // Dispatches on the clicked view's id: the add button, the done button, or one of the four
        // radio buttons.
        int clickedViewId = v.getId();
        
        // Dispatch on clicked view
        if (clickedViewId == R.id.llMobileBtn)
            displayAddField();
        else if (clickedViewId == R.id.doneBtn)
        {
            // Contacts
            PayPeople_Contacts payPeopleContacts = (PayPeople_Contacts)Session.getVal("paypeople_Contacts");
            
            // Pay People Transfer
            PayPeople_SendMoney payPeopleSendMoney = (PayPeople_SendMoney)Session.getVal("paypeople_sendmoney_object");
            // Stays null when Session holds no send-money object.
            PayPeople_Contact payPeopleContact = null;
            if (payPeopleSendMoney != null)
                payPeopleContact = payPeopleSendMoney.payPeopleContact;
            
            // Phone Token
            PayPeople_ContactToken newContactToken = getSelectedToken();
            // With no radio checked, getSelectedToken returns null and pressing done does nothing.
            if (newContactToken != null)
            {
                // Validate: non-blank, valid and not suspended
                String phoneNumber = Util.stripToNumeric(newContactToken.value);
                LogCat.Log(LogCat.d,this,".clickHandler: phoneNumber="+phoneNumber);
                // The value is reduced by Util.stripToNumeric, then must be non-empty, pass
                // Util.isPhoneNumberValid, and not be suspended anywhere in the contact list.
                // Failing any of these goes to the error branch below.
                if (phoneNumber.length() > 0 && Util.isPhoneNumberValid(phoneNumber) && ! payPeopleContacts.hasSuspendedPhoneNumber(phoneNumber))
                {   // New/Suspended??
                    // isNew separates a number typed into the add field, built fresh in
                    // getSelectedToken, from one of the contact's stored tokens.
                    if (newContactToken.isNew())
                    {
                        // Phone must be unique
                        if (payPeopleContacts.containsPhoneNumber(phoneNumber))
                            Alerts.getInstance().showError(fragmentActivity.getResources().getString(R.string.paypeople_contact_phoneNumberNotUnique), fragmentActivity);
                        else
                        {
                            // Clone
                            PayPeople_Contact updatedContact = null;
                            // The number is added to a clone rather than to the contact object
                            // held by the send-money object. The callback later takes this clone
                            // back out of Session.
                            try { updatedContact = (PayPeople_Contact)payPeopleContact.clone(); }
                            catch (CloneNotSupportedException cnse) { LogCat.Log(LogCat.e,this,".clickHandler: Clone PayPeopleContact",cnse); }
                            
                            // Revise Contact
                            updatedContact.addPhoneToken(phoneNumber);
                            
                            // Store updated contact for the web service response
                            Session.setVal("paypeople_Contact_Verification_Phone", phoneNumber);
                            // Both keys must be set before the request goes out, because
                            // payPeople_AddEditContactDidFinish reads them and then removes them.
                            Session.setVal("paypeople_Contact_Verification_Sent", updatedContact);
                            
                            // Send updated contact
                            Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().getString(R.string.paypeople_contact_updatingContact), fragmentActivity);
                            // The please-wait alert stays up until the callback dismisses it. The
                            // static thisFragment is passed as the object that receives
                            // payPeople_AddEditContactDidFinish.
                            MBWebServices.getInstance().payPeople_AddEditContact(
                                (UserBean)Session.getVal("user_Bean"),
                                (CE_SSO)Session.getVal("paypeople_ce_sso"),
                                updatedContact,
                                false,
                                thisFragment);
                        }
                    }
                    else if (payPeopleContact.hasSuspendedPhoneNumber(phoneNumber))
                    {   LogCat.Log(LogCat.d,this,".clickHandler: existing phoneNumber "+phoneNumber+" has been suspended");
                        // A stored token whose number is suspended on this contact is refused with
                        // the same message used for an invalid number.
                        Alerts.getInstance().showError(fragmentActivity.getResources().getString(R.string.paypeople_contact_phoneNumberProblem), fragmentActivity);
                    }
                    else
                    {   // Return to Contact Page
                        LogCat.Log(LogCat.d,this,".clickHandler: existing phoneNumber "+phoneNumber+" is not suspended");
                        // An existing active number needs no service call. It becomes the
                        // two-factor token id, is written back to Session, and the screen pops
                        // straight back.
                        payPeopleSendMoney.twoFactorTokenId = phoneNumber;
                        Session.setVal("paypeople_sendmoney_object", payPeopleSendMoney);
                        fragmentActivity.popFragment();
                    }
                }
                else
                {
                    // Log Failure
                    LogCat.Log(LogCat.d,this,".clickHandler: phoneNumber "+phoneNumber+" is blank, not 10 digits, or suspended");
                    
                    // Clean for invalid add
                    if (newContactToken.isNew())
                    	etNewPhoneToken.setText("");
                    // The add field is cleared only when the rejected number was typed, so stored
                    // tokens keep their display.
                    Alerts.getInstance().showError(fragmentActivity.getResources().getString(R.string.paypeople_contact_phoneNumberProblem), fragmentActivity);
                }
            }
                
        }
        else if (clickedViewId == RB_PHONE0 || clickedViewId == RB_PHONE1 || clickedViewId == RB_PHONE2 || clickedViewId == RB_PHONE_NEW)
        {
            // Radio buttons are checked by hand. checkRadioButton clears the other three first, so
            // the clicked one is the only one left checked.
            RadioButton rb = (RadioButton)fragmentActivity.findViewById(clickedViewId);
            checkRadioButton(rb);
        }
    }
    
    // Web Service Handlers
    //*******************
    /**
     * Add/Edit Contact Did Finish.
     */
    public void payPeople_AddEditContactDidFinish(
        final AndHttpReq req,
        AndHttpResp resp,
        Boolean wasSuccessful,
        PayPeople_Contact payPeopleContact,
        String statusCode,
        String statusMessage,
        String statusTitle)
    {
        // Dismiss Alert
        Alerts.getInstance().dismissAlert();
        
        // Return or Error
        if (wasSuccessful)
        {
            // Get Contact
            PayPeople_Contact oldContact = (PayPeople_Contact)Session.getVal("paypeople_Contact_Verification_Sent");
            // oldContact is the clone sent earlier. Its matching phone token receives the id from
            // the response before it replaces the contact on the send-money object.
            PayPeople_SendMoney payPeopleSendMoney = (PayPeople_SendMoney)Session.getVal("paypeople_sendmoney_object");
            
            // Update Contact Token
            oldContact = updateEmailContactToken(oldContact,payPeopleContact);
            payPeopleSendMoney.payPeopleContact = oldContact;
            // The number saved before the call becomes the two-factor token id, just as when an
            // existing number is chosen.
            payPeopleSendMoney.twoFactorTokenId = (String)Session.getVal("paypeople_Contact_Verification_Phone");
            Session.setVal("paypeople_sendmoney_object", payPeopleSendMoney);
            // The same send-money object is also handed to the pay-a-person fragment through its
            // static setter, and the updated contact is stored as the selected contact.
            PayPeople_PayAPerson_Fragment.setPayPeopleSendMoneyObject(payPeopleSendMoney);
            Session.setVal("paypeople_ContactSelected", oldContact);
            
            // Reset
            Session.remVal("paypeople_Contact_Verification_Sent");
            // Both verification keys are removed once read, so they hold data for a single request
            // only.
            Session.remVal("paypeople_Contact_Verification_Phone");
            
            // Replace Contact at List
            PayPeople_Contacts payPeopleContacts = (PayPeople_Contacts)Session.getVal("paypeople_Contacts");
            // The contact list entry is replaced with the updated contact, so the list
            // clickHandler checks against includes the new number.
            payPeopleContacts.updatePopmoneyContact(oldContact);
            Session.setVal("paypeople_Contacts", payPeopleContacts);

            // Hide Keyboard
            View currView = this.getView();
            // The user already left this screen if its view is gone: nothing to hide or pop.
            if (currView == null)
                return;
            // All Session updates above happen before the null-view check, so they still take
            // effect if the user has already left.
            InputMethodManager imm = (InputMethodManager)currView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currView.getWindowToken(), 0);

            // Pop back to the previous screen
            fragmentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                { 
                    // popFragment is posted through runOnUiThread, so the pop happens on the UI
                    // thread whichever thread delivers the callback.
                    fragmentActivity.popFragment();
                }
            });
        }
        else if (statusMessage != null && statusMessage.length() > 0)
        {   // Error
            // A failure with an empty or null message shows nothing beyond dismissing the wait
            // alert.
            this.payPeople_AddEditContactDidFinish_statusTitle = statusTitle;
            this.payPeople_AddEditContactDidFinish_statusMessage = statusMessage;
            fragmentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {    // Display
                    // The title and message are joined by a blank line. A title "Error" with
                    // message "Try again" gives "Error\n\nTry again"; an empty title gives just
                    // the message.
                    String errMsg = payPeople_AddEditContactDidFinish_statusTitle;
                    if (errMsg != null && errMsg.length() > 0)
                        errMsg = errMsg + "\n\n";
                    errMsg = errMsg + payPeople_AddEditContactDidFinish_statusMessage;
                    Alerts.getInstance().showError(errMsg, fragmentActivity);
                
                    // Reset
                    payPeople_AddEditContactDidFinish_statusTitle = "";
                    payPeople_AddEditContactDidFinish_statusMessage = "";
                }
            });
        }
    } // payPeople_AddEditContactDidFinish
    
    // Contact Management
    // *******************
    /**
     * Copy the id of the first phone token returned by the web service
     * onto the matching phone token of the contact.
     * 
     * @param oldContact contact whose phone token id is updated
     * @param updatedContact contact returned in the web service response
     * @return the old contact
     */
    private PayPeople_Contact updateEmailContactToken(PayPeople_Contact oldContact, PayPeople_Contact updatedContact)
    {
        // Updated Token
        ArrayList<PayPeople_ContactToken> updatedTokens = updatedContact.contactPhoneTokens;
        // Only the first token in the response is used. Its id is copied onto the first stored
        // token with an exactly equal value. For example, a response token with value "2125550100"
        // and id "77" sets id "77" on the old token holding "2125550100". The same object is
        // returned whether or not a match is found.
        if (updatedTokens != null && updatedTokens.size() > 0)
        {
            // Updated Token
            PayPeople_ContactToken updatedToken = updatedTokens.get(0);
            
            // Old Tokens
            ArrayList<PayPeople_ContactToken> oldTokens = oldContact.contactPhoneTokens;
            if (oldTokens != null && oldTokens.size() > 0)
            {   // Replace Id
                // The loop returns at the first match, so any later token with the same value
                // keeps its old id.
                int cntPhoneTokens = oldTokens.size();
                for (int i = 0; i < cntPhoneTokens; i++)
                {   // Token
                    PayPeople_ContactToken token = oldTokens.get(i);
                    if (token.value.equals(updatedToken.value))
                    {   
                        token.id = updatedToken.id;
                        return oldContact;
                    }
                }
            }
        }
        
        // No Change
        return oldContact;
    } // updateEmailContactToken
     
    /**
     * Display the add field.
     */
    private void displayAddField()
    {
        // Issue Message: No more phones can be added
        if (phoneTokenCount >= MAX_PHONE_TOKENS)
        {   // Display
            // At or above the limit (3 or more tokens with MAX_PHONE_TOKENS at 3), a dialog is
            // shown instead of the field. MessageFormat fills the format string's argument
            // placeholder with the support number.
            fragmentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {   // Alert Message
                    String supportPhone = fragmentActivity.getString(R.string.contactUs_phone1);
                    String title = fragmentActivity.getString(R.string.paypeople_contact_maxPhoneTokensReachedTitle);
                    String format = fragmentActivity.getString(R.string.paypeople_contact_maxPhoneTokensReached);
                    String message = MessageFormat.format(format, supportPhone);
                        
                    // Call Customer Support?
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    // The positive button is labelled cancel and its listener is empty, so
                    // pressing it only closes the dialog.
                    builder.setPositiveButton(
                        fragmentActivity.getString(R.string.paypeople_result_dialogbutton_cancel),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            { ;; }
                        }
                    );
                    // The negative button opens the dialer with the support number prefilled.
                    // ACTION_DIAL does not place the call itself.
                    builder.setNegativeButton(
                        fragmentActivity.getString(R.string.paypeople_result_dialogbutton_call),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Setup Customer Support Number
                                String uri = "tel:" + fragmentActivity.getString(R.string.contactUs_phone1);
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                                // The dialer is started through the static thisFragment reference.
                                thisFragment.startActivity(intent);
                                
                                // Close Dialog
                                dialog.dismiss();
                            }
                        }
                    );

                    // Display
                    if (! fragmentActivity.isFinishing())
                        builder.show();
                }
            });
        }
        else
        {
            // Before onResume has bound these views, nothing is shown.
            if (rbPhone_new != null && etNewPhoneToken != null)
            {   // Add
                LinearLayout ll = (LinearLayout)fragmentActivity.findViewById(R.id.LinearLayout_deliveryMethod_radio_phone_new);
                ll.setVisibility(View.VISIBLE);
                checkRadioButton(rbPhone_new);
                etNewPhoneToken.requestFocus();
    
                // Hide Button
                LinearLayout llMobileBtn = (LinearLayout)fragmentActivity.findViewById(R.id.llMobileBtn);
                llMobileBtn.setVisibility(View.GONE);
                             
                // Display Mobile on top
                rbPhone_new.setVisibility(View.VISIBLE);
                // The radio is checked and the field focused again after both are made visible,
                // and then the soft keyboard is opened for the field.
                checkRadioButton(rbPhone_new);
                etNewPhoneToken.setVisibility(View.VISIBLE);
                etNewPhoneToken.requestFocus();
                Util.displaySoftKeyboard(etNewPhoneToken);
            }
        }
    } // displayAddField
    
    /**
     * Set a radio
     * @param rb
     */
    protected void checkRadioButton(RadioButton rb)
    {
        // Clearing all four first leaves at most one button checked afterwards.
        clearRadioSelection();
        rb.setChecked(true);
    }
    
    /**
     * Reset all radio buttons.
     */
    protected void clearRadioSelection()
    {
        rbPhone0.setChecked(false);
        rbPhone1.setChecked(false);
        rbPhone2.setChecked(false);
        rbPhone_new.setChecked(false);
    }
    
    /**
     * Get Selected Phone Token.
     */ 
    protected PayPeople_ContactToken getSelectedToken()
    {
        PayPeople_SendMoney payPeopleSendMoney = (PayPeople_SendMoney)Session.getVal("paypeople_sendmoney_object");
        PayPeople_Contact payPeopleContact = payPeopleSendMoney.payPeopleContact;

        PayPeople_ContactToken payPeopleContactToken = null;
        // Radio slot maps to list index: phone0 to get(0), phone1 to get(1), phone2 to get(2).
        // This matches onResume because both read the same send-money contact. The new-number
        // radio builds a fresh token from the trimmed field text.
        if (rbPhone0.isChecked())
            payPeopleContactToken = payPeopleContact.contactPhoneTokens.get(0);
        else if (rbPhone1.isChecked())
            payPeopleContactToken = payPeopleContact.contactPhoneTokens.get(1);
        else if (rbPhone2.isChecked())
            payPeopleContactToken = payPeopleContact.contactPhoneTokens.get(2);
        else if (rbPhone_new.isChecked())
        {   // New
            payPeopleContactToken = new PayPeople_ContactToken();
            payPeopleContactToken.value = etNewPhoneToken.getText().toString().trim();
        }
        return payPeopleContactToken;
    }

	/**
	 * Does nothing on reactivation; views and the token display are rebuilt in onResume instead.
	 */
	@Override
	public void onReactivate() {

	}
} // end class PayPeople_SharedSecret_Fragment
