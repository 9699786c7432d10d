package com.sybase.base.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import com.sybase.base.R;

public class BaseStepUpActivity extends BaseActivity {
	
	/**
	 * Result codes indicating whether the authentication came from the code screen
	 * or from the challenge questions, or whether the flow timed out.
	 */
	public static final int RESULT_STEPUP_CODE = 2;
	/**
	 * Returned to the caller through setResult.
	 */
	public static final int RESULT_STEPUP_QUESTIONS = 3;
	public static final int RESULT_STEPUP_TIMEOUT = 4;
	
	/* Step Up Login flow timeout handling */
	private CountDownTimer mTimer = null;
	private long mTimeOut;
	private long mStartTime;
	private boolean mTimedOut = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The timeout resource is in seconds. Multiplying by 1000L keeps the math in long; for
		// example, 300 becomes 300000 ms.
		super.onCreate(savedInstanceState);

		// store for activity creation time
		mStartTime = System.currentTimeMillis();
		// Retrieve timeout from resources
		mTimeOut = getResources().getInteger(R.integer.stepUpTimeout) * 1000L;
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Every user interaction restarts the full timeout.
		startTimeOutTimer(true);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// handle the timeout if it already expired, otherwise restart the timeout counter
		if ( (System.currentTimeMillis() - mStartTime) > mTimeOut ) {
			// The timer is cancelled in onStop, so time spent in the background is caught here. It
			// is measured from the last timer start.
			handleTimeOut();
		} else {
			startTimeOutTimer(true);		
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		stopTimeOutTimer();
	}

	protected void startTimeOutTimer(boolean bStopExistingTimer) {
		if (bStopExistingTimer) {
			stopTimeOutTimer();
		}
		
		// If a timer already exists and no stop was requested, it keeps running with its original
		// start time.
		if (mTimer == null) {
			mStartTime = System.currentTimeMillis();
			// Interval equals duration, so onTick does no useful work and onFinish fires once
			// after mTimeOut.
			mTimer = new CountDownTimer( mTimeOut, mTimeOut )
			{
				@Override
				public void onTick(long millisUntilFinished) {
					// sync dummy - no update for us here
				}
				
				@Override
				public void onFinish() {
					handleTimeOut();
				}
			};
			mTimer.start();
		}		
	}

	protected void stopTimeOutTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * Handle stepup login timeout
	 */
	protected void handleTimeOut() {
		Log.w("BaseStepUpActivity", "StepUp login flow timed out.");
		stopTimeOutTimer();
		// The dialog is shown once; a later resume or timer does not stack another.
		if (mTimedOut) return;
		mTimedOut = true;
		
		// onFinish and onResume both call this. Posting keeps the dialog work on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		
				// create dialog builder
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseStepUpActivity.this);	
				builder.setTitle(R.string.stepupTimedOutTitle)
					.setIcon( R.drawable.ic_alert)
					.setMessage(R.string.stepupTimedOutText)
					.setPositiveButton( R.string.okLabel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Set before finish() so the caller receives RESULT_STEPUP_TIMEOUT.
							setResult( RESULT_STEPUP_TIMEOUT);
							finish();
						}
					});

				// render dialog
				AlertDialog alert = builder.create();
				alert.show();
				
			}			
		});
	}
	
}
