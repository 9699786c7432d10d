/*
 * Shows one or two multiple-choice verification questions for a transfer, counts down a time
 * limit, and submits the chosen answers through MBWebServices. The outcome is handled in
 * sendVerificationQuestionsDidFinish. The static transfer must be set before the fragment is
 * created: onCreate builds the question bean from it, onResume fills the views and starts a
 * one-second Timer, and radio clicks record answer indexes and recheck whether Submit can be
 * enabled. A timeout, a confirmed cancel, a FAILED status or a web-service error each call
 * putAccountOnHold and show a hold dialog that resets the tab back stack. PASSED moves on to the
 * confirm screen, and IDVREQUIRED reopens this screen with the returned transfer.
 */
package com.sybase.base.fragments;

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
import com.sybase.base.beans.CE_TransferVerification;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.Transfer;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.Dialog_TransferHold;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The static transfer and thisFragment are shared with other screens; thisFragment is the
 * reference passed to the web-service calls.
 */
public class Transfer_VerificationQuestions_Fragment extends BaseFragment implements DialogInterface.OnCancelListener {
	public static Transfer transfer = null;
	protected static Fragment thisFragment = null;
	public CE_TransferVerification ceTVQuestions = null;
	/**
	 * Defaults to two questions, but onCreate recomputes it only when transfer and its extra are
	 * non-null.
	 */
	private boolean twoQuestion = true;
	private boolean answer1Set = false;
	private boolean answer2Set = false;
	/**
	 * Time limits in seconds: 90 with two questions, 45 with one. The limit is shown at first and
	 * used as the countdown start.
	 */
	private int timeOut2Question = 90;
	private int timeOut1Question = 45;
	private MBWebServices mbWS = null;
	private Timer timeout = null;
	/**
	 * Remaining seconds; it is only reset when it is <= 0, so a rebuilt view continues the
	 * countdown instead of restarting it.
	 */
	private int timeoutSeconds = 0;
	
	public Transfer_VerificationQuestions_Fragment(){ super(); }
	public static Transfer_VerificationQuestions_Fragment getInstance(){ return (Transfer_VerificationQuestions_Fragment) thisFragment; }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleId = R.string.transferVerificationQuestionsTitle;
		if( transfer != null && transfer.extra != null ) {
			ceTVQuestions = new CE_TransferVerification(transfer);
			// Two questions only when CENumberOfQuestions is exactly 2; any other count shows a
			// single question.
			twoQuestion = ceTVQuestions!=null?ceTVQuestions.CENumberOfQuestions.intValue() == 2:false;
		}
		// Both flags are reset on each creation, so Submit starts disabled.
		answer1Set = false;
		answer2Set = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Set here rather than in onCreate, so getInstance returns null until a view has been
		// inflated.
		thisFragment = this;
		return inflater.inflate(R.layout.transfer_verificationquestions, container, false);
	}
	@Override
	public void onResume() {
		super.onResume();
		handleResults();
	}
	@Override
	public void onReactivate() { }
	public void handleResults() {
		// Skips filling when the question layout is not yet in the activity's view tree.
		if(fragmentActivity.findViewById(R.id.question1) != null){
			fragmentActivity.runOnUiThread(new Runnable() {
				public void run() {
					fillView();
				}
			});
			
		}  
	}
	
	private void fillView() {
		// Sets the Submit state from the answer flags before any text is filled.
		enableSubmit();
				
		if(transfer != null){
			if (ceTVQuestions != null) {
				if (fragmentActivity.findViewById(R.id.question1) != null) {
					((TextView) fragmentActivity.findViewById(R.id.InfoText1)).setText(twoQuestion ? R.string.questions2Info1
							: R.string.questions1Info1);
					((TextView) fragmentActivity.findViewById(R.id.InfoText2)).setText(twoQuestion ? R.string.questions2Info2
							: R.string.questions1Info2);

					// Example: with one question the seconds label starts at "45".
					Integer seconds = twoQuestion ? timeOut2Question : timeOut1Question;
					((TextView) fragmentActivity.findViewById(R.id.InfoText3_seconds)).setText(seconds.toString());

					((TextView) fragmentActivity.findViewById(R.id.InfoText3_3))
							.setText(twoQuestion ? R.string.questions2Info3_3 : R.string.questions1Info3_3);

					((TextView) fragmentActivity.findViewById(R.id.Question1Text))
							.setText(ceTVQuestions.QUESTION_TEXT_0);
					((RadioButton) fragmentActivity.findViewById(R.id.Answer1_1)).setText(ceTVQuestions.ANSWER_TEXT_0_0);
					((RadioButton) fragmentActivity.findViewById(R.id.Answer1_2)).setText(ceTVQuestions.ANSWER_TEXT_0_1);
					((RadioButton) fragmentActivity.findViewById(R.id.Answer1_3)).setText(ceTVQuestions.ANSWER_TEXT_0_2);
					((RadioButton) fragmentActivity.findViewById(R.id.Answer1_4)).setText(ceTVQuestions.ANSWER_TEXT_0_3);
					((RadioButton) fragmentActivity.findViewById(R.id.Answer1_5)).setText(ceTVQuestions.ANSWER_TEXT_0_4);
					((RadioButton) fragmentActivity.findViewById(R.id.Answer1_6)).setText(ceTVQuestions.ANSWER_TEXT_0_5);

					// Second-question texts are only filled for two questions; the question2 block
					// is hidden below otherwise.
					if (twoQuestion) {
						((TextView) fragmentActivity.findViewById(R.id.Question2Text))
								.setText(ceTVQuestions.QUESTION_TEXT_1);
						((RadioButton) fragmentActivity.findViewById(R.id.Answer2_1)).setText(ceTVQuestions.ANSWER_TEXT_1_0);
						((RadioButton) fragmentActivity.findViewById(R.id.Answer2_2)).setText(ceTVQuestions.ANSWER_TEXT_1_1);
						((RadioButton) fragmentActivity.findViewById(R.id.Answer2_3)).setText(ceTVQuestions.ANSWER_TEXT_1_2);
						((RadioButton) fragmentActivity.findViewById(R.id.Answer2_4)).setText(ceTVQuestions.ANSWER_TEXT_1_3);
						((RadioButton) fragmentActivity.findViewById(R.id.Answer2_5)).setText(ceTVQuestions.ANSWER_TEXT_1_4);
						((RadioButton) fragmentActivity.findViewById(R.id.Answer2_6)).setText(ceTVQuestions.ANSWER_TEXT_1_5);
					}
					View question2 = fragmentActivity.findViewById(R.id.question2);
					if (question2 != null) {
						question2.setVisibility(twoQuestion ? View.VISIBLE : View.GONE);
					}
					// Example: first fill with two questions has timeoutSeconds 0, so it becomes
					// 90 and the timer starts. A later fill with a running timer changes nothing.
					if(timeout == null) {
						if (timeoutSeconds <= 0)
							timeoutSeconds = twoQuestion ? timeOut2Question : timeOut1Question;
						startTimeoutTimer();
					}
				}
			}
		}
	}
	
	private void startTimeoutTimer() {
		if(timeout == null) {
			timeout = new Timer();
			// The task runs on the Timer's background thread, first after 1000 ms and then every
			// 1000 ms.
			timeout.schedule(new TimerTask() {
				public void run() {
					timerTick();
				}
			}, 1000, 1000);
		}
	}
	
	private void timerTick() {
		LogCat.Log(LogCat.d, this, " timerTick: "+timeoutSeconds);
		// Decrements before displaying, so a 90-second limit shows 89 after the first tick.
		timeoutSeconds--;
		// The label update is posted to the UI thread because the tick runs off it.
		fragmentActivity.runOnUiThread(new Runnable() {
			public void run() {
		    	TextView InfoText3_seconds = (TextView) fragmentActivity.findViewById(R.id.InfoText3_seconds);
		    	if(InfoText3_seconds != null)
		    		InfoText3_seconds.setText( (Integer.valueOf(timeoutSeconds)).toString() );
			}
		});
		// After 90 ticks (two questions) the count reaches exactly 0. The account is put on hold
		// and the timer is stopped.
		if(timeoutSeconds == 0) {
			displayError(R.string.timeOutErrorTitle);
			clearTimeoutTimer();
		}
	}
	
	private void clearTimeoutTimer() {
		if(timeout != null) {
			// Cancel stops further ticks, and nulling the field lets fillView start a new timer
			// later.
			timeout.cancel();
			timeout = null;
		}
	}
	@Override
	public void onDestroyView() {
		// Stops ticks before the view goes away, so no label update runs against a destroyed view.
		clearTimeoutTimer(); 
		super.onDestroyView();
	}

	@Override
    public void clickHandler(View view) {
    	final int viewID = view.getId();
    	
    	// The six radio ids per question map to answer indexes in setAnswer1 and setAnswer2.
    	if (viewID==R.id.Answer1_1 || viewID==R.id.Answer1_2 || viewID==R.id.Answer1_3 || viewID==R.id.Answer1_4 || viewID==R.id.Answer1_5 || viewID==R.id.Answer1_6 ) {
    		setAnswer1(viewID);

    	} else if (viewID==R.id.Answer2_1 || viewID==R.id.Answer2_2 || viewID==R.id.Answer2_3 || viewID==R.id.Answer2_4 || viewID==R.id.Answer2_5 || viewID==R.id.Answer2_6 ) {
    		setAnswer2(viewID);

        } else if (viewID == R.id.cancelTransferVerification) {
        	showCancelConfirmDialog();

        } else if (viewID == R.id.submitTransferVerification) {
        	// The countdown stops on any Submit click. If the network is disconnected, no request
        	// is sent and the timer is not restarted.
        	clearTimeoutTimer(); 
    		if( !Util.isNetworkDisconnected(true)) {
	    		View submitTransferVerification = fragmentActivity.findViewById(R.id.submitTransferVerification);
	    		if(submitTransferVerification != null) {
	    			// Disabling Submit blocks duplicate sends while the request runs; onCancel or
	    			// a missing status re-enables it.
	    			submitTransferVerification.setEnabled(false);
	    			submitTransferVerification.setClickable(false);
	    		}
    			ProgressDialog pd = Alerts.getInstance().showPleaseWait(
    					fragmentActivity.getResources().getString(R.string.submittingTransfer),fragmentActivity);
    			// Cancelling the progress dialog calls onCancel on this fragment.
    			pd.setOnCancelListener(this);
        		mbWS = MBWebServices.getInstance();
        		// Sends the transfer and the bean holding the chosen answer indexes.
        		mbWS.sendVerificationQuestions(transfer, ceTVQuestions, thisFragment);
        	}
    	}
	}

    public void showCancelConfirmDialog() {
		Util.showConfirmDialog(this.fragmentActivity, R.string.app_TransferVerificationCancel, dlgHandleCancelPrompt);
	}

    @Override
    public void onCancel(DialogInterface dialog) {
    	LogCat.Log(LogCat.d, this, " onCancel progress dialog...");
    	// Re-enables Submit and interrupts the outstanding request, if any.
    	enableSubmit();
    	if(mbWS != null && mbWS.req != null) {
    		mbWS.req.interrupt();
    	}
    }

	public void sendVerificationQuestionsDidFinish(AndHttpReq req, AndHttpResp resp, Transfer transfer) {
		LogCat.Log(LogCat.d, this, ".TransferVerficationQuestions.sendVerificationQuestionsDidFinish");
		LogCat.Log(LogCat.d, this, " transfer:"+transfer);
		LogCat.Log(LogCat.d, this, " ws error code:"+Session.getVal("WebServicesErrorCode"));
		// A WebServicesErrorCode of 0 with a non-null status selects the status branches. A status
		// other than PASSED, IDVREQUIRED or FAILED does nothing.
		if (transfer != null && transfer.status != null && ((Integer) Session.getVal("WebServicesErrorCode")).intValue() == 0) {
			LogCat.Log(LogCat.d, this, " transfer.status:"+transfer.status);
			if (transfer.status.equalsIgnoreCase("PASSED")) {
				Session.setVal("veridPassedInSession", "true");
				// The confirm screen reads its transfer from this static field.
				Transfer_Confirm_Fragment.transfer = transfer;
				Transfer_Confirm_Fragment.bCancelConfirm = false;
				Session.remVal("recent_transfers");

				fragmentActivity.runOnUiThread(new Runnable() {
					public void run() {
						// Pops two back-stack entries before showing the confirm screen.
						fragmentActivity.popFragment();
						fragmentActivity.popFragment();
						fragmentActivity.replaceFragment(new Transfer_Confirm_Fragment());
					}
				});
			} else if (transfer.status.equalsIgnoreCase("IDVREQUIRED")) {
				// The static transfer is replaced so the new instance's onCreate builds fresh
				// questions from it.
				Transfer_VerificationQuestions_Fragment.transfer = transfer;
				fragmentActivity.runOnUiThread(new Runnable() {
					public void run() {
						fragmentActivity.popFragment();
						fragmentActivity.replaceFragment(new Transfer_VerificationQuestions_Fragment());
					}
				});
			} else if (transfer.status.equalsIgnoreCase("FAILED")) {
				displayError(R.string.transferHoldMessage);
			}
		} else 	if (((Integer) Session.getVal("WebServicesErrorCode")).intValue() != 0) {
			displayError(R.string.transferHoldMessage);
		} else {
			enableSubmit();
		}
	}

	private void setAnswer1(int rb){
		// Stays 0 if the id matches no case.
		int _answer1 = 0;
		switch (rb) {
		case R.id.Answer1_1:
			_answer1 = 0;
			break;
		case R.id.Answer1_2:
			_answer1 = 1;
			break;
		case R.id.Answer1_3:
			_answer1 = 2;
			break;
		case R.id.Answer1_4:
			_answer1 = 3;
			break;
		case R.id.Answer1_5:
			_answer1 = 4;
			break;
		case R.id.Answer1_6:
			_answer1 = 5;
			break;
		}
		// Index 0–5 by button position; for example, Answer1_3 stores 2.
		ceTVQuestions.setAnswer1(_answer1);
		answer1Set = true;
		enableSubmit();
	}

	private void setAnswer2(int rb){
		int _answer2 = 0;
		switch (rb) {
		case R.id.Answer2_1:
			_answer2 = 0;
			break;
		case R.id.Answer2_2:
			_answer2 = 1;
			break;
		case R.id.Answer2_3:
			_answer2 = 2;
			break;
		case R.id.Answer2_4:
			_answer2 = 3;
			break;
		case R.id.Answer2_5:
			_answer2 = 4;
			break;
		case R.id.Answer2_6:
			_answer2 = 5;
			break;
		}
		ceTVQuestions.setAnswer2(_answer2);
		answer2Set = true;
		enableSubmit();
	}
	
	private void enableSubmit() {
		boolean enable = false;
		// Uses the bean's count rather than twoQuestion. Example: one question with answer1Set
		// true enables Submit, while two questions also need answer2Set.
		boolean is2Question = ceTVQuestions.CENumberOfQuestions.intValue() == 2;
		enable = answer1Set && (!is2Question || answer2Set);
		Resources res = fragmentActivity.getResources();
		Button submit = (Button) fragmentActivity.findViewById(R.id.submitTransferVerification);
		if(submit != null) {
			// The text colour follows the enabled state.
			submit.setTextColor( enable ? res.getColor(R.color.textColorInverse) : res.getColor(R.color.textColorLight) );
			submit.setEnabled(enable);
			submit.setClickable(enable);
		}
	}
	
	DialogInterface.OnClickListener dlgHandleCancelPrompt = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int item) {
			// -2 is DialogInterface.BUTTON_NEGATIVE, so only that button puts the account on hold
			// and shows the hold alert.
			if (item == -2) {
				putAccountOnHold();
				showTransferHoldAlert( fragmentActivity.getResources().getString(R.string.cancelledVerificationTitle) );
			}
	    }
	};
	
	/**
	 * Clears the cached accounts and sets the hold flag without sending a hold request, then shows
	 * the alert on the UI thread.
	 */
	public void showAccountOnHoldError() {
        Session.remVal("transfer_accounts");
		Session.setVal("external_transfer_accounts_on_hold", "true");
		fragmentActivity.runOnUiThread(new Runnable() {
			public void run() {
				showTransferHoldAlert( fragmentActivity.getResources().getString(R.string.incorrectAnswersTitle) );
			}
		});
	}
	/**
	 * Sends the hold request on the calling thread and posts the alert to the UI thread, so the
	 * timer thread can call it.
	 */
	public void displayError(final int stringMessageResourceId) {
		putAccountOnHold();
		fragmentActivity.runOnUiThread(new Runnable() {
			public void run() {
				showTransferHoldAlert( fragmentActivity.getResources().getString(stringMessageResourceId) );
			}
		});
	}

	public void showTransferHoldAlert(String title) {
		Dialog_TransferHold dlg = new Dialog_TransferHold(fragmentActivity, title);
		dlg.show();
		// Switches to the accounts tab, clears the back stack, then returns to the transfers tab
		// with its stack emptied.
		InternalTab_Screen.getInstance().setCurrentTab("TAB-ACCOUNTS");
		fragmentActivity.clearBackstack();
		InternalTab_Screen.getInstance().setCurrentTab("TAB-TRANSFERS");
	}
	
	private void putAccountOnHold() {
		// Sends the hold request with the current transfer and the answers chosen so far.
		MBWebServices.getInstance().sendExtTransferHoldReq(transfer,ceTVQuestions,thisFragment);
		// clear local cache of transfer accounts forcing a reload
		Session.remVal("transfer_accounts");
		Session.setVal("external_transfer_accounts_on_hold", "true");
		// Flags the pay-people to-do list for reload before navigating to that subpage.
		Session.setVal("paypeople_reload_ToDos", true);
		InternalTab_Screen.getInstance().subTabNav_SetFragment( InternalTab_Screen.PAYPEOPLE_SUBPAGE_TODOS );

	}

}//class
