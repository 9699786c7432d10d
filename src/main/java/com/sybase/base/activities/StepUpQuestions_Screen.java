/*
 * Runs a security-question step-up check as a small state machine held in mState. onCreate starts
 * in STATE_GET_QUESTIONS and fetches questions at once, without waiting for a click. Each
 * web-service callback stores the returned questions, transaction id and question set id, then
 * chooses the next state. On the UI thread it either redraws the questions as radio buttons or,
 * for a final state, acts on that state straight away. The Continue button runs handleState for
 * the current state and is enabled only once every shown question has an answer. Success and
 * cancel finish with RESULT_OK and RESULT_CANCELED. Failure opens StepUpFailed_Screen and passes
 * its result back to the caller.
 */
package com.sybase.base.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.ContinueSecurityQuestionsResponse;
import com.sybase.base.beans.GetSecurityQuestionsResponse;
import com.sybase.base.beans.SecurityAnswer;
import com.sybase.base.beans.SecurityQuestion;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.beans.ValidateAnswersResponse;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseCommon;
import com.sybase.base.common.BaseStepUpActivity;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.MBWebServices;

import java.util.ArrayList;
import java.util.Date;

public class StepUpQuestions_Screen extends BaseStepUpActivity implements DialogInterface.OnCancelListener
{
    public static final String TAG = "StepUpQuestions_Screen";

    /**
     * AMBIGUOUS_USER through ANSWER_QUESTIONS each name the server call that handleState makes
     * next. FAILED, SUCCESS and CANCEL are the final states, as tested by isFinalState.
     */
    protected static final int STATE_AMBIGUOUS_USER = 0;
    protected static final int STATE_GET_QUESTIONS = 1;
    protected static final int STATE_CONTINUE_QUESTIONS = 2;
    protected static final int STATE_ANSWER_QUESTIONS = 3;
    protected static final int STATE_FAILED = 4;
    protected static final int STATE_SUCCESS = 5;
    protected static final int STATE_CANCEL = 6;

    /**
     * Written by the DidFinish callbacks and read by handleState and isFinalState.
     * continueSecurityQuestionsDidFinish also branches on the state the request was sent in.
     */
    protected int mState;

    protected UserBean user = null;
    protected Button mContinueButton = null;

    /**
     * Replaced whole by each callback. radioClickHandler fills in each question's answer field,
     * and the list is sent back in the continue and validate requests, so the server receives the
     * user's choices.
     */
    protected ArrayList<SecurityQuestion> mQuestions = new ArrayList<>();
    /**
     * Both ids come from each successful response and are passed back in the next continue or
     * validate request; validateAnswersDidFinish clears them.
     */
    protected String mQuestionSetId = null;
    protected String mTransactionId = null;

    @Override
    public void onCreate(Bundle savedInstanceStatus)
    {
        Log.d(TAG, "onCreate: enter");
        super.onCreate(savedInstanceStatus);
        this.getIntent().getExtras();

        this.setContentView(R.layout.stepup_questions);

        TextView header = (TextView)findViewById(R.id.headerImage);
        if (header != null) {
            header.setVisibility(View.VISIBLE);
        }

        // Load a user bean object
        user = (UserBean) Session.getVal("user_Bean");
        // Every request needs the session's user bean. Without it the screen returns to the main
        // menu, reusing the existing instance and clearing the activities above it, and stops
        // before any view lookups.
        if (null == user) {
            Log.e(TAG, "onCreate: User object is null -- returning to Main Screen");
            Intent mainScreen = new Intent(this, MainMenu_Screen.class);
            mainScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(mainScreen);
            finish();
            return;
        }

        mContinueButton = (Button)findViewById(R.id.stepupQuestionsContinueButton);

        // The Continue button is disabled at this point because the question list is still empty.
        mState = STATE_GET_QUESTIONS;
        updateContinueButton();
        handleState();
    }

    protected void handleState()
    {
        switch (mState) {
        // The ambiguous-user state and the continue state both send the continue request; the
        // callback tells them apart by mState.
        case STATE_AMBIGUOUS_USER:
            continueSecurityQuestions();
            break;
        case STATE_GET_QUESTIONS:
            getSecurityQuestions();
            break;
        case STATE_CONTINUE_QUESTIONS:
            continueSecurityQuestions();
            break;
        case STATE_ANSWER_QUESTIONS:
            validateAnswers();
            break;
        case STATE_FAILED:
        {
            Intent intent = new Intent(this, StepUpFailed_Screen.class);
            intent.putExtra(StepUpFailed_Screen.EXTRA_MODE, StepUpFailed_Screen.MODE_QUESTIONS);
            // The failure screen's result comes back through onActivityResult.
            startActivityForResult(intent, BaseCommon.STEPUP_FLOW);
        }
            break;
        case STATE_SUCCESS:
            setResult(Activity.RESULT_OK);
            finish();
            break;
        case STATE_CANCEL:
            setResult(Activity.RESULT_CANCELED);
            finish();
            break;
        default:
            break;
        }
    }

    protected boolean isFinalState()
    {
        return (  (STATE_FAILED == mState)
               || (STATE_SUCCESS == mState)
               || (STATE_CANCEL == mState) );
    }

    @Override
    protected void onResume()
    {
        Log.d(TAG, "onCreate: resume");
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forwards whatever the failure screen returns unchanged as this screen's result,
        // including RESULT_STEPUP_CODE or RESULT_STEPUP_QUESTIONS.
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode);
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // cancels the running thread
        MBWebServices mbServices = MBWebServices.getInstance();

        // Interrupt thread
        if ((mbServices != null) && (mbServices.req != null)) {
            // Cancelling a please-wait dialog interrupts the running web-service request, if there
            // is one. The screen then leaves the step-up entirely through exitToHome instead of
            // returning a result.
            mbServices.req.interrupt();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                BaseCommon.getInstance().exitToHome(StepUpQuestions_Screen.this);
            }
        });    }

    public void clickHandler(View v)
    {
        // If mobile network is disabled for this application
        if (Util.isNetworkDisconnected(true)) {
            // log it
            Log.d(TAG, "clickHandler: Network is disconnected");
        }
        else {
            final int id = v.getId();
            if (R.id.stepupQuestionsContinueButton == id) {
                // Only the Continue button acts; clicks with any other id are ignored.
                handleState();
            }
        }
    }

    public void radioClickHandler(View v)
    {
        // Each radio button's tag is its SecurityAnswer, set in updateQuestionsDisplay. Storing it
        // on the parent question records the choice and replaces any earlier choice for that
        // question.
        SecurityAnswer answer = (SecurityAnswer)v.getTag();
        answer.parent.answer = answer;
        updateContinueButton();
    }

    protected void updateQuestionsDisplay()
    {
        // Final states are acted on at once rather than drawn. For example, STATE_SUCCESS finishes
        // with RESULT_OK without any click.
        if (isFinalState()) {
            handleState();
        }
        else {
            ViewGroup questionsGroup = (ViewGroup)this.findViewById(R.id.stepupQuestionsGroup);
            // The views are rebuilt from scratch each round because each response replaces the
            // whole question list.
            questionsGroup.removeAllViews();
            if (!mQuestions.isEmpty()) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (SecurityQuestion question : mQuestions) {
                    View questionView = inflater.inflate(R.layout.stepup_question, null);
                    ((TextView) questionView.findViewById(R.id.stepupQuestion)).setText(question.text);
                    ViewGroup answersGroup = (ViewGroup) questionView.findViewById(R.id.stepupAnswersGroup);
                    for (SecurityAnswer answer : question.answers) {
                        RadioButton answerButton = (RadioButton)(inflater.inflate(R.layout.stepup_answer, null));
                        answerButton.setId(Util.generateViewId());
                        answerButton.setTag(answer);
                        answerButton.setText(answer.text);
                        answerButton.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        answersGroup.addView(answerButton);
                    }
                    questionsGroup.addView(questionView);
                }
            }
            updateContinueButton();
        }
    }

    protected void updateContinueButton()
    {
        // Enabled only when there is at least one question and none is left unanswered. For
        // example, three questions with two answered keep Continue disabled.
        boolean bEnabled = !mQuestions.isEmpty();
        for (SecurityQuestion question : mQuestions) {
            if (null == question.answer) {
                bEnabled = false;
                break;
            }
        }
        mContinueButton.setEnabled(bEnabled);
        mContinueButton.setClickable(bEnabled);
    }

    /**
     * Gets the question and the question sets associated with the user.
     * <p>operation name: getSecurityQuestions<br/>
     *
     */
    protected void getSecurityQuestions()
    {
        // Show Please Wait Dialog
        ProgressDialog pd = Alerts.getInstance()
                .showPleaseWait(getResources().getString(R.string.retrievingQuestionsMessage), this);
        // Cancelling the wait dialog runs onCancel, which aborts the request.
        pd.setOnCancelListener(this);

        Date now = new Date();
        MBWebServices service = MBWebServices.getInstance();
        // The response is delivered to getSecurityQuestionsDidFinish, which posts its UI work with
        // runOnUiThread.
        service.getSecurityQuestions("StepUpVerifyCode_Screen", now.getTime(), user, this);
    }

    public void getSecurityQuestionsDidFinish(GetSecurityQuestionsResponse response)
    {
        // On error the list is emptied and the step-up fails, as in the later rounds.
        if (0 == response.errorCode) {
            // A successful response keeps the new ids for the next request. An ambiguous user must
            // go through an extra continue round before the normal continue round.
            mQuestions = response.questions;
            mTransactionId = response.transactionId;
            mQuestionSetId = response.questionSetId;
            if (response.bAmbiguousUser) {
                mState = STATE_AMBIGUOUS_USER;
            }
            else {
                mState = STATE_CONTINUE_QUESTIONS;
            }
        }
        else {
            mQuestions = new ArrayList<>();
            mState = STATE_FAILED;
        }
        // Dismisses the wait dialog, then redraws or finishes on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Alerts.getInstance().dismissAlert();
                updateQuestionsDisplay();
            }
        });
    }

    protected void continueSecurityQuestions()
    {
        // Show Please Wait Dialog
        ProgressDialog pd = Alerts.getInstance()
                .showPleaseWait(getResources().getString(R.string.retrievingQuestionsMessage), this);
        pd.setOnCancelListener(this);

        Date now = new Date();
        MBWebServices service = MBWebServices.getInstance();
        service.continueSecurityQuestions("StepUpVerifyCode_Screen", now.getTime(), user, mTransactionId, mQuestionSetId, mQuestions, this);
    }

    public void continueSecurityQuestionsDidFinish(ContinueSecurityQuestionsResponse response)
    {
        // Code 0 after an ambiguous-user round moves to the normal continue state. Code 0 with no
        // questions left means success; otherwise the returned questions must be answered and
        // validated. Code 1 with questions also asks for answers, except during the ambiguous-user
        // round, where it fails. Any other outcome fails.
        if (0 == response.errorCode) {
            mQuestions = response.questions;
            mTransactionId = response.transactionId;
            mQuestionSetId = response.questionSetId;
            if (STATE_AMBIGUOUS_USER == mState) {
                mState = STATE_CONTINUE_QUESTIONS;
            }
            else if (Util.isEmpty(response.questions)) {
                mState = STATE_SUCCESS;
            }
            else {
                mState = STATE_ANSWER_QUESTIONS;
            }
        }
        else if ((1 == response.errorCode) && !Util.isEmpty(response.questions)) {
            mQuestions = response.questions;
            mTransactionId = response.transactionId;
            mQuestionSetId = response.questionSetId;
            if (STATE_AMBIGUOUS_USER == mState) {
                mState = STATE_FAILED;
            }
            else {
                mState = STATE_ANSWER_QUESTIONS;
            }
        }
        else {
            mQuestions = new ArrayList<>();
            mState = STATE_FAILED;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Alerts.getInstance().dismissAlert();
                updateQuestionsDisplay();
            }
        });
    }

    protected void validateAnswers()
    {
        // Show Please Wait Dialog
        ProgressDialog pd = Alerts.getInstance()
                .showPleaseWait(getResources().getString(R.string.validatingQuestionsMessage), this);
        pd.setOnCancelListener(this);

        Date now = new Date();
        MBWebServices service = MBWebServices.getInstance();
        service.validateAnswers("StepUpVerifyCode_Screen", now.getTime(), user, mTransactionId, mQuestionSetId, mQuestions, this);
    }

    public void validateAnswersDidFinish(ValidateAnswersResponse response)
    {
        // Validation ends the exchange whatever the outcome, so the questions and ids are dropped.
        // The redraw then sees a final state and either finishes or opens the failure screen.
        mQuestions = new ArrayList<>();
        mTransactionId = null;
        mQuestionSetId = null;
        if (0 == response.errorCode) {
            mState = STATE_SUCCESS;
        }
        else {
            mState = STATE_FAILED;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Alerts.getInstance().dismissAlert();
                updateQuestionsDisplay();
            }
        });
    }
}
