/*
 * Presents one or two multiple-choice risk questions from the static ceTVQuestions, which other
 * code sets before this fragment is shown, and submits the chosen answers through MBWebServices
 * with this fragment as the result delegate. fillView fills the text and shows or hides the second
 * question. It also starts a Timer that counts timeoutSeconds down once per second, and reaching
 * zero shows the transaction hold alert. Radio clicks record answer indexes, and enableSubmit
 * allows submission once each shown question is answered. Submitting stops the countdown and
 * attaches a risk reference id taken from Session. cashEdgeSendMoneyWithAnswersDidFinish then
 * finishes the payment or hold mitigation, loads follow-up questions into a fresh fragment, or
 * puts the transaction on hold.
 */
package com.sybase.base.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.CE_PPRiskVerification;
import com.sybase.base.beans.CE_SSO;
import com.sybase.base.beans.PayPeople_SendMoney;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.ToDo;
import com.sybase.base.beans.ToDoActivity;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * PayPeople Verification Question Fragment
 */
public class PayPeople_VerificationQuestions_Fragment extends BaseFragment implements
        DialogInterface.OnCancelListener {

    /**
     * Last instance whose view was created; getInstance returns it, and it is passed to the web
     * service as the delegate that receives cashEdgeSendMoneyWithAnswersDidFinish.
     */
    protected static Fragment thisFragment = null;
    /**
     * Shared across instances: it holds the current questions and receives the chosen answer
     * indexes, and a "Questions" response replaces it before a new instance is shown.
     */
    public static CE_PPRiskVerification ceTVQuestions = null;
    public static boolean fromTodoList = false;
    /**
     * Per-instance answer flags; onCreate clears them so each new question set starts with submit
     * disabled.
     */
    private boolean answer1Set = false;
    private boolean answer2Set = false;
    // Timeout values in seconds
    private int timeOut2Question = 90;
    private int timeOut1Question = 45;
    private MBWebServices mbWS = null;
    private Timer timeout = null; // countdown timer for answering the questions
    // Timeout value, the initial value is set when the view is filled. It counts
    // down every
    // time the timer goes off. If it hits 0, the transaction hold alert is shown.
    private int timeoutSeconds = 0; // seconds remaining in
    // the timeout timer
    // save the dialog title for the transaction hold
    public String transHoldAlertDlgTitle = "";

    public static PayPeople_VerificationQuestions_Fragment getInstance() {
        return (PayPeople_VerificationQuestions_Fragment) thisFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleId = fromTodoList ? R.string.payPeopleVerificationQuestionsTitle
                : R.string.ppToDo_transHoldTitle;
        answer1Set = false;
        answer2Set = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        thisFragment = this;
        return inflater.inflate(R.layout.paypeople_verificationquestions, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        handleResults();
    }

    @Override
    public void onReactivate() {
        // nothing to do
    }

    /**
     * Refreshes only when the question layout is present in the activity, and posts fillView to
     * the UI thread so this can be called from a non-UI thread.
     */
    public void handleResults() {
        if (fragmentActivity.findViewById(R.id.question1) != null) {

            // on UI thread
            fragmentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fillView(); // update view on UI thread
                }
            });
        }
    }

    private void fillView() {
        enableSubmit();
        if (ceTVQuestions == null || fragmentActivity.findViewById(R.id.question1) == null) {
            return; // nothing to do
        }
        // Any count other than 2 is handled as a single question.
        boolean twoQuestion = ceTVQuestions.CENumberOfQuestions == 2;

        // switch info for one or two question
        ((TextView) fragmentActivity.findViewById(R.id.InfoText1)).
                setText(twoQuestion ? R.string.ppQuestions2Info1 : R.string.ppQuestions1Info1);

        ((TextView) fragmentActivity.findViewById(R.id.InfoText2)).
                setText(twoQuestion ? R.string.ppQuestions2Info2 : R.string.ppQuestions1Info2);

        // The full budget is shown here even when a running countdown is kept; the next tick
        // overwrites it with the remaining count.
        Integer seconds = twoQuestion ? timeOut2Question : timeOut1Question;
        ((TextView) fragmentActivity.findViewById(R.id.InfoText3_seconds)).setText(seconds.
                toString());

        // fill view
        ((TextView) fragmentActivity.findViewById(R.id.Question1Text)).
                setText(ceTVQuestions.QUESTION_TEXT_0);
        ((RadioButton) fragmentActivity.findViewById(R.id.Answer1_1)).
                setText(ceTVQuestions.ANSWER_TEXT_0_0);
        ((RadioButton) fragmentActivity.findViewById(R.id.Answer1_2)).
                setText(ceTVQuestions.ANSWER_TEXT_0_1);
        ((RadioButton) fragmentActivity.findViewById(R.id.Answer1_3)).
                setText(ceTVQuestions.ANSWER_TEXT_0_2);
        ((RadioButton) fragmentActivity.findViewById(R.id.Answer1_4)).
                setText(ceTVQuestions.ANSWER_TEXT_0_3);
        ((RadioButton) fragmentActivity.findViewById(R.id.Answer1_5)).
                setText(ceTVQuestions.ANSWER_TEXT_0_4);
        ((RadioButton) fragmentActivity.findViewById(R.id.Answer1_6)).
                setText(ceTVQuestions.ANSWER_TEXT_0_5);

        if (twoQuestion) {
            ((TextView) fragmentActivity.findViewById(R.id.Question2Text)).
                    setText(ceTVQuestions.QUESTION_TEXT_1);
            ((RadioButton) fragmentActivity.findViewById(R.id.Answer2_1)).
                    setText(ceTVQuestions.ANSWER_TEXT_1_0);
            ((RadioButton) fragmentActivity.findViewById(R.id.Answer2_2)).
                    setText(ceTVQuestions.ANSWER_TEXT_1_1);
            ((RadioButton) fragmentActivity.findViewById(R.id.Answer2_3)).
                    setText(ceTVQuestions.ANSWER_TEXT_1_2);
            ((RadioButton) fragmentActivity.findViewById(R.id.Answer2_4)).
                    setText(ceTVQuestions.ANSWER_TEXT_1_3);
            ((RadioButton) fragmentActivity.findViewById(R.id.Answer2_5)).
                    setText(ceTVQuestions.ANSWER_TEXT_1_4);
            ((RadioButton) fragmentActivity.findViewById(R.id.Answer2_6)).
                    setText(ceTVQuestions.ANSWER_TEXT_1_5);
        }

        // The second question block is shown for two questions and hidden for one.
        View question2 = fragmentActivity.findViewById(R.id.question2);
        if (question2 != null) {
            question2.setVisibility(twoQuestion ? View.VISIBLE : View.GONE);
        }

        // start the default timer
        if (timeout == null) {
            // The full budget is loaded only when no timer exists and none is left, so a
            // countdown keeps its remaining count when the view is recreated.
            if (timeoutSeconds <= 0)
                timeoutSeconds = twoQuestion ? timeOut2Question : timeOut1Question;
            startTimeoutTimer(); // start off the timer
        }
    }

    /**
     * start the timeout Timer for 1 second at a time
     */
    private void startTimeoutTimer() {
        // The guard keeps one Timer per instance; the task first runs one second after scheduling
        // and then every second, on the Timer's own thread rather than the UI thread.
        if (timeout == null) {
            timeout = new Timer();
            timeout.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerTick(); // count down one second
                }
            }, 1000, 1000); // start off every second, tick off 1 second
        }

    }

    /**
     * On timeout tick update timer on text view
     */
    private void timerTick() {
        // Runs on the Timer thread, so the count changes here and only view updates are posted to
        // the UI thread.
        LogCat.Log(LogCat.d, this, " timerTick: " + timeoutSeconds); // show ticking seconds

        // Example: with two questions the count goes 90, 89, and so on, and reaches 0 on the 90th
        // tick, about 90 seconds after the timer started.
        timeoutSeconds--;
        // now update the UI
        fragmentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView InfoText3 = (TextView) fragmentActivity.
                        findViewById(R.id.InfoText3_seconds);
                if (InfoText3 != null) {
                    InfoText3.setText(Integer.valueOf(timeoutSeconds).toString());
                }
            }
        });

        // at 0 seconds a error-out. If not, the repeating schedule goes on.
        if (timeoutSeconds == 0) {
            // The alert uses the timeout title instead of the default hold title, and the timer is
            // cancelled from the UI thread once the alert has been requested.
            fragmentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = fragmentActivity.getResources().
                            getString(R.string.ppTimeOutErrorTitle);
                    showTransactionHoldAlert(message);
                    clearTimeoutTimer();
                }
            });
        }
    }

    /**
     * clear the timeout timer
     */
    private void clearTimeoutTimer() {
        // Cancel stops further ticks, and nulling the field lets fillView or startTimeoutTimer
        // create a new Timer later.
        if (timeout != null) {
            timeout.cancel();
            timeout = null;
        }
    }

    /**
     * The timer is stopped before the view is torn down, so ticks stop updating its views.
     */
    @Override
    public void onDestroyView() {
        // stop timer
        clearTimeoutTimer();
        super.onDestroyView();
    }

    @Override
    public void clickHandler(View view) {
        int viewID = view.getId();
        // Radio clicks for each question go to their own setter, which turns the view id into an
        // answer index.
        if (viewID == R.id.Answer1_1 || viewID == R.id.Answer1_2 || viewID == R.id.Answer1_3
                || viewID == R.id.Answer1_4 || viewID == R.id.Answer1_5 || viewID == R.id.Answer1_6) {
            setAnswer1(viewID);
        }
        else if (viewID == R.id.Answer2_1 || viewID == R.id.Answer2_2 || viewID == R.id.Answer2_3
                || viewID == R.id.Answer2_4 || viewID == R.id.Answer2_5 || viewID == R.id.Answer2_6) {
            setAnswer2(viewID);
        }
        else if (viewID == R.id.submitPPVerification) {
            // The countdown stops before the network check, so it stays stopped whatever the check
            // returns.
            clearTimeoutTimer();
            if (!Util.isNetworkDisconnected(true)) {
                // Submit is disabled so a second request cannot start while this one runs;
                // enableSubmit or onCancel turn it back on.
                View submitPPVerification = fragmentActivity.findViewById(R.id.submitPPVerification);
                if (submitPPVerification != null) {
                    submitPPVerification.setEnabled(false); // disable submit (gray)
                    submitPPVerification.setClickable(false);
                }
                ProgressDialog pd = Alerts.getInstance().showPleaseWait(fragmentActivity
                        .getResources().getString(R.string.ppSubmittingPayment), fragmentActivity);
                // Cancelling the please-wait dialog calls onCancel, which re-enables submit and
                // interrupts the request.
                pd.setOnCancelListener(this);

                // set up service call
                String riskReferenceId = "";
                if (fromTodoList) {
                    ToDo todo = (ToDo) Session.getVal("paypeople_selected_todo_object");
                    if (todo != null) {
                        riskReferenceId = todo.transId;
                    }
                }
                else {
                    PayPeople_SendMoney pp = (PayPeople_SendMoney) Session.
                            getVal("paypeople_sendmoney_object");
                    if (pp != null) {
                        riskReferenceId = pp.confirmationId;
                    }
                }
                
                // Stored on the shared question object so it travels with the answers in the
                // request.
                ceTVQuestions.RiskReferenceId = riskReferenceId;
                mbWS = MBWebServices.getInstance();
                UserBean user = (UserBean) Session.getVal("user_Bean");
                CE_SSO ce_SSO = (CE_SSO) Session.getVal("paypeople_ce_sso");
                // The service reports back through cashEdgeSendMoneyWithAnswersDidFinish on
                // thisFragment.
                mbWS.sendCashEdgeSendMoneyWithAnswers(user, ce_SSO, thisFragment, ceTVQuestions);

            }
        }
    }

    /*
     * delegate interface for this class. the cashEdgeSendMoneyWithAnswersDidFinish() method is called
     * when the webservice has returned the result of the submitted answers.
     */
    public void cashEdgeSendMoneyWithAnswersDidFinish(AndHttpReq req, AndHttpResp resp,
            final CE_PPRiskVerification ceQAResp) {
        LogCat.Log(LogCat.d, this, ".sendVerificationQuestionsDidFinish");
        LogCat.Log(LogCat.d, this, " ceQAResp:" + ceQAResp);
        LogCat.Log(LogCat.d, this,
                " ws error code:" + Session.getVal("WebServicesErrorCode"));
        // A response is used only when it has a status code and the web service error code is 0;
        // the status, compared ignoring case, then picks one of three outcomes.
        if (ceQAResp != null && ceQAResp.StatusCode != null && ((Integer) Session
                .getVal("WebServicesErrorCode")) == 0) {
            LogCat.Log(LogCat.d, this, " ceQAResp.StatusCode:" + ceQAResp.StatusCode);
            if (ceQAResp.StatusCode.equalsIgnoreCase("SUCCESS")) {
                if (fromTodoList) {
                    // from the TODO list: the transaction hold was mitigated
                    ToDoActivity activity = (ToDoActivity) Session
                            .getVal("paypeople_transhold_activity");
                    activity.status = ceQAResp.StatusCode;

                    // UI steps are posted to the UI thread so this callback can be delivered on
                    // any thread.
                    fragmentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // switch back to the first sub tab
                            InternalTab_Screen.getInstance().setSubTabNavState(0);

                            // reload the TODO list
                            Session.setVal("paypeople_reload_ToDos", true);

                            // allow for TODO processing
                            Session.setVal("paypeople_restricted", false);
                            InternalTab_Screen.getInstance().enablePayPersonTab(true);

                            String title = fragmentActivity
                                    .getString(R.string.ppHoldMitigatedTitle);
                            String message = fragmentActivity
                                    .getString(R.string.ppHoldMitigatedMessage);

                            AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
                            builder.setTitle(title);
                            builder.setMessage(message);
                            builder.setPositiveButton(fragmentActivity.
                                    getString(R.string.okLabel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // OK clears the back stack before showing the confirm
                                    // fragment, so back navigation does not return to the answered
                                    // questions.
                                    fragmentActivity.clearBackstack();
                                    fragmentActivity
                                            .replaceFragment(
                                            new PayPeople_TransHoldMitigate_Confirm_Fragment());
                                }
                            });
                            // The dialog is not shown when the activity is finishing.
                            if (!fragmentActivity.isFinishing()) {
                                builder.show();
                            }
                        }
                    });
                }
                else {
                    // ok we good to go. Pass the result on as a send money result
                    PayPeople_PayAPerson_Verify_Fragment.getInstance().
                            cashEdgeSendMoneyDidFinish(req, resp, ceQAResp);
                }
            }
            else if (ceQAResp.StatusCode.equalsIgnoreCase("Questions")) {
                // The follow-up questions replace the shared object first, so the new fragment's
                // fillView shows them; that instance also starts with cleared answers and a full
                // timer.
                ceTVQuestions = ceQAResp;
                // more questions - restart the fragment
                fragmentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragmentActivity.
                                replaceFragment(new PayPeople_VerificationQuestions_Fragment());
                    }
                });
            }
            else { // Failed and the transaction is Held
                // Any other status means the transaction is held.
                fragmentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showTransactionHoldAlert();
                    }
                });
            }
        }
        else if (((Integer) Session.getVal("WebServicesErrorCode")) != 0) { // Failed
            // and the transaction is Held
            showTransactionHoldAlert();
        }
        else { // no usable response, retry enable submit
            // Reached when the error code is 0 but the response or its status is missing; only
            // submit is re-enabled, and the countdown stays stopped.
            enableSubmit();
        }
    }

    /**
     * The user's choice goes to dlgHandleCancelPrompt.
     */
    public void showCancelConfirmDialog() {
        Util.showConfirmDialog(fragmentActivity, R.string.payPeopleVerificationCancel,
                dlgHandleCancelPrompt);
    }

    DialogInterface.OnClickListener dlgHandleCancelPrompt = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int item) {
            // Only the negative button cancels, which puts the transaction on hold; any other
            // button leaves the questions open.
            if (item == DialogInterface.BUTTON_NEGATIVE) { // Cancel the Send Money
                showTransactionHoldAlert();
            }
        }
    };

    @Override
    public void onCancel(DialogInterface dialog) {
        LogCat.Log(LogCat.d, this, " onCancel progress dialog...");
        enableSubmit(); // re-enable button

        // remove the HTTP request
        if (mbWS != null && mbWS.req != null) {
            // mbWS is null until submit has been pressed, so cancelling before then only
            // re-enables submit; otherwise the request held by the service is interrupted.
            mbWS.req.interrupt();
        }
    }

    /**
     * Maps an answer view to a zero-based index, for example Answer1_4 gives 3; any id not matched
     * earlier falls through to 5.
     */
    private void setAnswer1(int viewId) {
        int answerIndex = 0;
        if (viewId == R.id.Answer1_1) {
            answerIndex = 0;
        }
        else if (viewId == R.id.Answer1_2) {
            answerIndex = 1;
        }
        else if (viewId == R.id.Answer1_3) {
            answerIndex = 2;
        }
        else if (viewId == R.id.Answer1_4) {
            answerIndex = 3;
        }
        else if (viewId == R.id.Answer1_5) {
            answerIndex = 4;
        }
        else {
            answerIndex = 5;
        }
        ceTVQuestions.setAnswer1(answerIndex);
        answer1Set = true;
        enableSubmit();
    }

    /**
     * Same mapping for the second question, stored through setAnswer2.
     */
    private void setAnswer2(int viewId) {
        int answerIndex = 0;
        if (viewId == R.id.Answer2_1) {
            answerIndex = 0;
        }
        else if (viewId == R.id.Answer2_2) {
            answerIndex = 1;
        }
        else if (viewId == R.id.Answer2_3) {
            answerIndex = 2;
        }
        else if (viewId == R.id.Answer2_4) {
            answerIndex = 3;
        }
        else if (viewId == R.id.Answer2_5) {
            answerIndex = 4;
        }
        else {
            answerIndex = 5;
        }
        ceTVQuestions.setAnswer2(answerIndex);
        answer2Set = true;
        enableSubmit();
    }

    private void enableSubmit() {
        boolean twoQuestion = ceTVQuestions.CENumberOfQuestions == 2;
        // Example: one question with answer1Set gives true; two questions need both flags, so
        // answer1Set alone gives false.
        boolean enabled = answer1Set && (!twoQuestion || answer2Set);
        Resources res = fragmentActivity.getResources();
        Button submit = (Button) fragmentActivity.findViewById(R.id.submitPPVerification);
        if (submit != null) {
            // Inverse text colour marks an enabled button and light text colour a disabled one.
            submit.setTextColor(enabled ? res.getColor(R.color.textColorInverse) : res
                    .getColor(R.color.textColorLight));
            submit.setEnabled(enabled);
            submit.setClickable(enabled);
        }
    }

    /**
     * Wrapper method to show the transaction hold alert. Since some usage will not pass in a
     * string, pass in defaults.
     */
    public void showTransactionHoldAlert() {
        String title = fragmentActivity.getResources().getString(R.string.ppTransactionHoldTitle);
        showTransactionHoldAlert(title);
    }

    /**
     * Shows PopMoney transaction hold message with the support phone number and marks
     * PayPeople as restricted.
     */
    public void showTransactionHoldAlert(String title) {
        // The title is kept in a field so the posted runnable can read it.
        transHoldAlertDlgTitle = title;
        fragmentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Resources res = fragmentActivity.getResources();

                String message = res.getString(R.string.contactUs_phone1);
                // The support phone number fills the placeholder of the hold message.
                message = MessageFormat.format(res
                        .getString(R.string.ppTransactionHoldMessageMobile), message);

                InternalTab_Screen.getInstance().showCommonAlertDialog(
                        transHoldAlertDlgTitle,
                        message,
                        res.getString(R.string.contactUs_phone1),
                        null, false);

                Session.remVal("paypeople_sendmoney_object");
                Session.remVal("paypeople_ContactSelected");
                Session.setVal("paypeople_restricted", true);
            }
        });

    }

}
