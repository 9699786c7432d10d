/*
 * Shows a one-button alert whose title variant (error, warning or info) comes from the style, with
 * its text set through setMessage. The dialog width is 80 percent of the shorter screen side,
 * capped at 480 pixels. Pressing OK runs an optional reflected callback before dismissing.
 * Cancelling by back key or outside touch sends the app home through BaseCommon when the session
 * holds a session_timeout value.
 */
package com.sybase.base.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.Session;

import java.lang.reflect.Method;

public class Dialog_CustomAlert extends Dialog implements View.OnClickListener {
	
	/**
	 * A style value other than these three hides all the titles.
	 */
	public static final int DLGSTYLE_ERROR = 1;
	public static final int DLGSTYLE_WARNING = 2;
	public static final int DLGSTYLE_INFO = 3;
	
	private TextView message = null;
	
	private Method callbackMethod = null;
	private Object callbackObject = null;
	private Object[] callbackParams = null;
	
	private int widthTargetPercentage = 80;
	private int widthMax = 480;
	
	

	public Dialog_CustomAlert(Context context) {
		super(context);
		initCustomAlertDialog(context, DLGSTYLE_ERROR);
	}
	
	public Dialog_CustomAlert(Context context, int style) {
		super(context);
		initCustomAlertDialog(context, style);
	}
	
	private void initCustomAlertDialog(Context context, int style) {
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		setOnCancelListener(new OnCancelListener()
		{
		  public void onCancel(DialogInterface dialog) 
		  {
			// Outside touches cancel the dialog, so this check runs for them too.
			if (Session.getVal("session_timeout") != null) { 
  	  			BaseCommon.getInstance().exitToHome((Activity)Session.getVal("currentActivity")); 
  			}
		  }
		}); 
		
		Util.sessionCheck();
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_custom_alert);
		
		TextView dlgErrorTitle = (TextView) findViewById(R.id.dlgErrorTitle);
		if (dlgErrorTitle != null) dlgErrorTitle.setVisibility((style == DLGSTYLE_ERROR) ? View.VISIBLE : View.GONE);
		TextView dlgWarningTitle = (TextView) findViewById(R.id.dlgWarningTitle);
		if (dlgWarningTitle != null) dlgWarningTitle.setVisibility((style == DLGSTYLE_WARNING) ? View.VISIBLE : View.GONE);
		TextView dlgInfoTitle = (TextView) findViewById(R.id.dlgInfoTitle);
		if (dlgInfoTitle != null) dlgInfoTitle.setVisibility((style == DLGSTYLE_INFO) ? View.VISIBLE : View.GONE);

		message = (TextView) findViewById(R.id.dlgMessage);
		
		WindowManager mgr = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = (mgr != null) ? mgr.getDefaultDisplay() : null;
		int dlgWidth = 0;        
		
		if (display != null) {
            // The shorter side is used so the width is the same in either orientation. Example: a
            // 720 by 1280 display gives 576, which is capped to 480.
            dlgWidth = display.getWidth();  
			if (display.getHeight() < dlgWidth) dlgWidth = display.getHeight();
        } 
		
		if (dlgWidth > 0) {
			RelativeLayout dlg = (RelativeLayout) findViewById(R.id.customAlertDlg); 
			if (dlg != null) {
				ViewGroup.LayoutParams params = dlg.getLayoutParams();
				params.width = widthTargetPercentage * dlgWidth / 100;
				params.width = params.width > widthMax ? widthMax : params.width;
				dlg.setLayoutParams(params);
			}
		}

		View dlgOkBtn = findViewById(R.id.dlgOkBtn); 
		if (dlgOkBtn != null) dlgOkBtn.setOnClickListener(this);
		
		callbackObject = null;
		callbackMethod = null;
	}
	
	public void setMessage(String text) {
		if (message != null) {
			message.setText(text);
		}
	}
	
	/**
	 * The method is invoked on target with args as its parameters; for a static method target may
	 * be null. Without a method, OK only dismisses.
	 */
	public void setCallback(Object target, Method method, Object[] args) {
		callbackObject = target;
		callbackMethod = method;
		callbackParams = args;
	}
	
	@Override
	public void onClick(View view) {
		Util.sessionCheck();
		
		if (callbackMethod != null) {
			try {
		 		// Any exception from the callback is logged, and the dialog is still dismissed
		 		// below.
		 		callbackMethod.invoke(callbackObject, callbackParams);
			} catch (Exception e) {
				LogCat.Log(LogCat.e, this, ".onClick", e);
			}
		}

		dismiss();
	}
	
	@Override
    public void onBackPressed() 
  	{ 
  		// With a session timeout value present, back exits home instead of cancelling; otherwise
  		// the default back action cancels the dialog and the cancel listener repeats the same
  		// check.
  		if (Session.getVal("session_timeout") != null) { 
  			BaseCommon.getInstance().exitToHome((Activity)Session.getVal("currentActivity")); 
  		} else { 
  			super.onBackPressed(); 
  		} 
    }

}
