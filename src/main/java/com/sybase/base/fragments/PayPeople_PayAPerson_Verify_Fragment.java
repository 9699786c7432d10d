/*
 * Shows a pay-a-person transfer for the user to verify, then sends it and routes the web service
 * replies. onCreate reads the PayPeople_SendMoney object from Session, and onResume fills the
 * labels through fillView. Next runs date, cutoff and balance checks, then either calls
 * sendCashEdgeSendMoney or shows an alert and leaves. The reply comes back to
 * cashEdgeSendMoneyDidFinish, which can start a risk mitigation request whose reply goes to
 * cashEdgeSendMoneyRiskMitigationDidFinish. The static thisFragment is the callback target, and
 * state is shared through Session keys.
 */
package com.sybase.base.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.CE_PPRiskVerification;
import com.sybase.base.beans.CE_SSO;
import com.sybase.base.beans.PayPeople_SendMoney;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.Errors;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.Common;
import com.sybase.base.webservices.MBWebServices;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PayPeople_PayAPerson_Verify_Fragment extends BaseFragment {
    
    /**
     * Set in onCreateView to the newest instance and passed to the web service calls as the
     * callback target; getInstance returns null until a view has been created.
     */
    protected static Fragment           thisFragment            = null;
    
    public static final int             TRANSFER_STATUS_PENDING     = 1;
    public static final int             TRANSFER_STATUS_COMPLETED   = 2;
    public static final int             TRANSFER_STATUS_CANCELLED   = 3;
    
    /**
     * Starts as TRANSFER_STATUS_COMPLETED; nothing in this class changes it.
     */
    public int                          recentActivityStatus    = TRANSFER_STATUS_COMPLETED;
    /**
     * First read from Session in onCreate, then read again in both web service callbacks, so they
     * use whatever object Session holds when the reply arrives.
     */
    public PayPeople_SendMoney          payPeopleSendMoney      = null;
    
    
    public static PayPeople_PayAPerson_Verify_Fragment getInstance() {
        LogCat.Log(LogCat.d, thisFragment, ".getInstance");
        return (PayPeople_PayAPerson_Verify_Fragment) thisFragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleId = R.string.ppVerificationConfirmHeader; 
        // If the Session key is absent this stays null and fillView leaves every label unset.
        payPeopleSendMoney = (PayPeople_SendMoney)Session.getVal("paypeople_sendmoney_object");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Assigned before inflating so that getInstance and the later web service calls refer to
        // this fragment.
        thisFragment = this;
        View view = inflater.inflate(R.layout.paypeople_payaperson_verify, container, false);
        return view;
    }

    @Override
    public void onResume() {
        setSubTabNavBtn(0);
        super.onResume();
        handleResults();
    }
    
    public void handleResults(){
        // fillView finds its labels through the activity, not this fragment's view, so nothing is
        // filled unless the layout is already attached to the activity.
        if(fragmentActivity.findViewById(R.id.recentActivity_from1) != null){
            fragmentActivity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    fillView();
                }
            });
        }
    }
    
    private void fillView(){
        if(payPeopleSendMoney != null){

            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            long amount = payPeopleSendMoney.amount;
            // The parsed fee string is multiplied by 100 and added to amount without any other
            // conversion to give total.
            long fee = Common.amountLongFromString(payPeopleSendMoney.speedData.fee)*100;
            long total = amount+fee;
            SparseArray<String> h = new SparseArray<String>();
            // Only a fee above zero is shown, appended in parentheses; a zero fee leaves the
            // delivery description unchanged.
            String formattedDeliveryDescription = payPeopleSendMoney.speedData.formattedDeliveryDescription;
            if(fee > 0){
                formattedDeliveryDescription += " (" + MBWebServices.formatAmountForDisplay(fee) + ")";
            }
            
            h.put(R.id.recentActivity_from1, payPeopleSendMoney.account.nickName);
            h.put(R.id.recentActivity_from2, payPeopleSendMoney.account.maskedAcctId);
            h.put(R.id.recentActivity_to1, payPeopleSendMoney.payPeopleContact.firstName+" "+payPeopleSendMoney.payPeopleContact.lastName);
            h.put(R.id.recentActivity_to2, payPeopleSendMoney.payPeopleContact.getDefaultContactToken().getFormattedValue());
            h.put(R.id.recentActivity_sendDateStr, formatter.format(payPeopleSendMoney.date));
            // Amount and total go through axisAmountFromLong before formatting, but the fee in the
            // delivery text is formatted directly.
            h.put(R.id.recentActivity_amount, MBWebServices.formatAmountForDisplay(Common.axisAmountFromLong(amount)));
            h.put(R.id.recentActivity_delivery, formattedDeliveryDescription);
            h.put(R.id.recentActivity_total, MBWebServices.formatAmountForDisplay(Common.axisAmountFromLong(total)));
            h.put(R.id.recentActivity_message, payPeopleSendMoney.getDisplayMessageSubject());
            h.put(R.id.recentActivity_comments, payPeopleSendMoney.message);

            // A default contact token whose type is "Phone", in any letter case, gets the
            // text-message wording; every other type gets the email wording.
            if (payPeopleSendMoney.payPeopleContact.getDefaultContactToken().type.equalsIgnoreCase("Phone"))
            {
                h.put(R.id.payPeople_PayAPerson_VerifyMsg, fragmentActivity.getString(R.string.payPeople_PayAPerson_VerifyMsg_Text));
            }
            else
            {
                h.put(R.id.payPeople_PayAPerson_VerifyMsg, fragmentActivity.getString(R.string.payPeople_PayAPerson_VerifyMsg_Email));
            }
            
            // Labels that are missing from the current layout are skipped rather than failing.
            for(int c = 0; c < h.size(); c++){
                int  id = h.keyAt(c);
                TextView t = (TextView)fragmentActivity.findViewById(id);
                if(t != null){
                    t.setText(h.get(id));
                }
            }
        }
    }

    @Override
    public void clickHandler(View v) {
        if (v.getId() == R.id.cancel)
        {
            PromptForCancel();
        }
        else if(v.getId() == R.id.next){
            Calendar now = Calendar.getInstance();
            Calendar payOn = Calendar.getInstance();
            payOn.setTime(payPeopleSendMoney.date);
            LogCat.Log(LogCat.d, fragmentActivity, ": Next, date="+payPeopleSendMoney.date);
            String title = "", msg = "";
            // Transfers dated today or earlier get the cutoff and balance checks; later dates skip
            // both and go straight to sending.
            if(payOn.get(Calendar.YEAR) * 1000 + payOn.get(Calendar.DAY_OF_YEAR) <= now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR)){
                // A transfer past the cutoff hour is blocked only when its speed is not
                // "Standard". A blocked transfer skips the balance check, so only one alert is
                // ever shown.
                Boolean isPastCutOff = Util.getETZHour() >= fragmentActivity.getResources().getInteger(R.integer.transactionNextDayCutOff);
                if(isPastCutOff && !"Standard".equals(payPeopleSendMoney.speedData.name)){
                    title = fragmentActivity.getString(R.string.payPeople_SendMoney_PastCutOffTitle);
                    msg = fragmentActivity.getString(R.string.payPeople_SendMoney_PastCutOffMessage);
                }
                else{
                    long balance = MBWebServices.parseAmount(payPeopleSendMoney.account.balance);
                    LogCat.Log(LogCat.d, fragmentActivity, ": Next, amount="+payPeopleSendMoney.amount+", balance="+balance);
                    // A transfer equal to the balance is allowed; only an amount strictly above it
                    // is rejected.
                    if(payPeopleSendMoney.amount > balance){
                        title = fragmentActivity.getString(R.string.ppTransferExceedsBalanceTitle);
                        msg = fragmentActivity.getString(R.string.ppTransferExceedsBalanceMessage);
                    }
                }
            }
            // Both strings stay empty only when no check failed. Future-dated transfers always
            // arrive here empty and are sent without any check.
            if ("".equals(title) && "".equals(msg)) {
                Alerts.getInstance().showPleaseWait(fragmentActivity.getString(R.string.payPeople_SendMoney_PleaseWaitMsg), fragmentActivity);
                MBWebServices.getInstance().sendCashEdgeSendMoney((UserBean)Session.getVal("user_Bean"), (CE_SSO)Session.getVal("paypeople_ce_sso"), payPeopleSendMoney, thisFragment);
            }
            else{
                // The current object is written back under its Session key before the alert is
                // shown and this screen is popped.
                Session.setVal("paypeople_sendmoney_object", payPeopleSendMoney);
                Alerts.getInstance().showAlert(title, msg, fragmentActivity);
                fragmentActivity.popFragment();
            }
        }
    }
    
    /**
     * Dismisses the please-wait shown before sending and drops the cached recent-activity list. It
     * then takes statusCode from the object now in Session, not from the response.
     */
    public void cashEdgeSendMoneyDidFinish(AndHttpReq request,  AndHttpResp response, CE_PPRiskVerification ce_PPRiskVerification){
        Alerts.getInstance().dismissAlert();
        Session.remVal("Pay_People_RecentActivities");
        payPeopleSendMoney = (PayPeople_SendMoney)Session.getVal("paypeople_sendmoney_object");
        String statusCode = payPeopleSendMoney.statusCode;
        // "pending" or "Success", in any letter case, counts as sent. This screen is popped and
        // the confirmation screen takes its place.
        if(statusCode != null && (statusCode.equalsIgnoreCase("pending") || statusCode.equalsIgnoreCase("Success"))){
            fragmentActivity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    fragmentActivity.popFragment();
                    fragmentActivity.replaceFragment(new PayPeople_PayAPerson_Confirm_Fragment());
                }
            });
        }
        else if(ce_PPRiskVerification != null && statusCode != null && statusCode.equalsIgnoreCase("RSK-1001")){
            fragmentActivity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().getString(R.string.pleaseWait), fragmentActivity);
                    UserBean u = (UserBean) Session.getVal("user_Bean");
                    CE_SSO ce_sso = (CE_SSO)Session.getVal("paypeople_ce_sso");
                    MBWebServices.getInstance().sendCashEdgeSendMoneyRiskMitigation(u, ce_sso, thisFragment);
                }
            });
        }
        else{
            // Any other status shows the pay-people error with the server's statusMessage and pops
            // this screen. A response timeout does neither, so the user stays on this screen.
            if(response.error != fragmentActivity.getResources().getInteger(R.integer.ERR_WS_IO_RESPONSE_TIMEOUT_ERROR)) {
                Errors.display(fragmentActivity.getResources().getInteger(R.integer.ERR_WS_PAYPEOPLE_ERROR), new Object[] {payPeopleSendMoney.statusMessage });
                fragmentActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        fragmentActivity.popFragment();  
                    }
                });
            }
        }
    }
    
    
    /**
     * Switches the enclosing tab screen to the recent-activities subpage on the UI thread.
     */
    public void cashEdgeSendMoneyGoToRecentActivity(){
        fragmentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                InternalTab_Screen.getInstance().subTabNav_SetFragment(InternalTab_Screen.PAYPEOPLE_SUBPAGE_RECENTACTIVITIES);  
            }
        });

    }
    
    /**
     * A null qa, or any reply that matches none of the three cases, changes nothing on screen.
     */
    public void cashEdgeSendMoneyRiskMitigationDidFinish(AndHttpReq request,  AndHttpResp response, final CE_PPRiskVerification qa) {
        if (qa != null) {
            if ("RESTRICTEDHOLD".equals(qa.StatusCode)) {
                // Display Blocked Message with Title and StatusMessage from Web Service Reply
                fragmentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String title, msg;
                        // The server's title and message are used only when both are present. Each
                        // "@" in the message is replaced by the contact phone string; otherwise a
                        // generic message with that phone number is built.
                        if (qa.title != null && qa.StatusMessage != null) {
                            title = qa.title;
                            msg = qa.StatusMessage.replaceAll("@", getString(R.string.contactUs_phone1));
                        } else { // Unknown Error
                            title  = getString(R.string.ppUserStatusUnknownTitle);
                            msg = MessageFormat.format(getString(R.string.ppUserStatusUnknownMessage), getString(R.string.contactUs_phone1));
                        }
                        // Both blocked outcomes clear the pending transfer and selected contact
                        // and set the restricted flag before showing a dialog.
                        Session.remVal("paypeople_sendmoney_object");
                        Session.remVal("paypeople_ContactSelected");
                        Session.setVal("paypeople_restricted", true);
                        InternalTab_Screen.getInstance().showCommonAlertDialog(title, msg, null, null, false);
                    }
                });
            } else if ("Failed".equals(qa.StatusCode)) {
                fragmentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String title = getString(R.string.ppUserStatusUnknownTitle);
                        String msg = MessageFormat.format(getString(R.string.ppUserStatusUnknownMessage), getString(R.string.contactUs_phone1));
                        Session.remVal("paypeople_sendmoney_object");
                        Session.remVal("paypeople_ContactSelected");
                        Session.setVal("paypeople_restricted", true);
                        InternalTab_Screen.getInstance().showCommonAlertDialog(title, msg, null, null, false);
                    }
                });
            } else if (qa.CENumberOfQuestions > 0 && (Integer) Session.getVal("WebServicesErrorCode") == 0) // Proceed to questions
            {
                payPeopleSendMoney = (PayPeople_SendMoney)Session.getVal("paypeople_sendmoney_object");
                // The risk reference is taken from the transfer's confirmationId. The static
                // fields on the questions fragment are set before that fragment is created, so it
                // can read them.
                qa.RiskReferenceId = payPeopleSendMoney.confirmationId;
                PayPeople_VerificationQuestions_Fragment.ceTVQuestions = qa;
                PayPeople_VerificationQuestions_Fragment.fromTodoList = false;
                fragmentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragmentActivity.replaceFragment(new PayPeople_VerificationQuestions_Fragment());
                    }
                });
            }
        }
    }
    
    
    /**
     * Only the negative button counts as confirming the cancel. It clears the transfer and contact
     * from Session and returns to the pay-a-person subpage; any other button leaves this screen as
     * it is.
     */
    DialogInterface.OnClickListener dlgHandleCancelPrompt = new DialogInterface.OnClickListener() 
    {
        @Override
        public void onClick(DialogInterface dialog, int item) 
        {
        if (item == DialogInterface.BUTTON_NEGATIVE) {
               // Cancel
            // Clean up
            Session.remVal("paypeople_sendmoney_object");
            Session.remVal("paypeople_ContactSelected");
            InternalTab_Screen.getInstance().subTabNav_SetFragment(InternalTab_Screen.PAYPEOPLE_SUBPAGE_PAYAPERSON);
        }
        }
    };

    public void PromptForCancel()
    {
        // The confirm dialog reports the user's choice to dlgHandleCancelPrompt.
        Util.showConfirmDialog(fragmentActivity, R.string.app_VerifyCancel,dlgHandleCancelPrompt);
    }
    
}
