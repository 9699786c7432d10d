/*
 * Rate-the-app prompt with three choices: rate now, later, or never. Each choice appears in two
 * button layouts, and orientation decides which layout is visible. initDialog builds the layout,
 * fills title and message with the app name, sizes the dialog and wires all six buttons to
 * onClick. onClick records the choice through AppData, opens the store page for rate now, and then
 * always dismisses.
 */
package com.sybase.base.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.AppData;
import com.sybase.base.beans.Session;

import java.text.MessageFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class Dialog_RateThisApp
extends Dialog 
implements View.OnClickListener
{

	private Context context = null;
	private int widthTargetPercentage = 80;
	
	public Dialog_RateThisApp(Context context) 
	{
		super(context);
		this.context = context;
		initDialog();
	}
	
	private void initDialog()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_rate_this_app);
		
		Resources res = context.getResources();
		
		TextView TV = (TextView)findViewById(R.id.Title);
		if (TV != null)
		{
			// The app name string is substituted into the format's first placeholder; the message
			// below is built the same way.
			TV.setText(MessageFormat.format(res.getString(R.string.rateThisAppDlgTitle), res.getString(R.string.app_name)));
		}
		
		TV = (TextView)findViewById(R.id.Message);
		if (TV != null)
		{
			TV.setText(MessageFormat.format(res.getString(R.string.rateThisAppDlgMsg), res.getString(R.string.app_name)));
		}
		
		View linearLayout = findViewById(R.id.buttonsHorizontal);
		if (linearLayout != null)
		{
			// Horizontal buttons show in landscape and vertical buttons otherwise; this check and
			// the next keep exactly one set visible.
			linearLayout.setVisibility(Util.isLandscapeOrientation(context) ? View.VISIBLE : View.GONE);
		} 
		
		linearLayout = findViewById(R.id.buttonsVertical);
		if (linearLayout != null)
		{
			linearLayout.setVisibility(Util.isLandscapeOrientation(context) ? View.GONE : View.VISIBLE);
		}
		
		Display d = null;
    	WindowManager mgr = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
    	if (mgr != null)
    	{
    		d = mgr.getDefaultDisplay();
    	}
    	int width = 0;
    	if (d != null)
    	{
    		width = d.getWidth();
    	}
    	if (width > 0)
    	{
    		LinearLayout lLayout = (LinearLayout)findViewById(R.id.rateThisAppDlg);			
			if (lLayout != null)
			{
				ViewGroup.LayoutParams params = lLayout.getLayoutParams();
				// Integer math on the display width, e.g. 1080 px gives 1080 * 80 / 100 = 864 px.
				params.width = width * widthTargetPercentage / 100;
				lLayout.setLayoutParams(params);
			}
    	}
    	
    	View anchorButton = findViewById(R.id.rateItNow);
		if (anchorButton != null)
		{
			anchorButton.setOnClickListener(this);
		}
		anchorButton = findViewById(R.id.rateItNow_L);
		if (anchorButton != null)
		{
			anchorButton.setOnClickListener(this);
		}
		anchorButton = findViewById(R.id.rateItLater);
		if (anchorButton != null)
		{
			anchorButton.setOnClickListener(this);
		}
		anchorButton = findViewById(R.id.rateItLater_L);
		if (anchorButton != null)
		{
			anchorButton.setOnClickListener(this);
		}
		anchorButton = findViewById(R.id.rateItNever);
		if (anchorButton != null)
		{
			anchorButton.setOnClickListener(this);
		}
		anchorButton = findViewById(R.id.rateItNever_L);
		if (anchorButton != null)
		{
			anchorButton.setOnClickListener(this);
		}
	}
	
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		
	}
	@Override
	public void onClick(View v) 
	{
		// The package name comes from the current activity stored in Session when there is one,
		// otherwise from the dialog's context.
		Activity activity = (Activity)Session.getVal("currentActivity");
		int id = v.getId();
		if (id == R.id.rateItNow || id == R.id.rateItNow_L)
		{
			String packageName = (activity != null ? activity : context).getPackageName();
			try
			{
				context.startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName) ));	
				// Reached only if startActivity did not throw, so when no app handles the store
				// link the prompt stays enabled.
				AppData.setBoolean("Rate_App_Check", false);
			}
			catch (ActivityNotFoundException e)
			{
			}
		}
		else if (id == R.id.rateItLater || id == R.id.rateItLater_L)
		{
			// Restarts both counters: the login count goes back to 0 and the first-login date to
			// midnight of today in local time. Date.getYear counts years since 1900, hence the
			// +1900, and the calendar's time fields default to zero.
			AppData.setInteger("Login_Count", 0);
			Date date = new Date();
			AppData.setLong("First_Login_Date", new GregorianCalendar(date.getYear()+1900, date.getMonth(),date.getDate()).getTimeInMillis());
		}
		else if (id == R.id.rateItNever || id == R.id.rateItNever_L)
		{
			AppData.setBoolean("Rate_App_Check", false);
		}
		// Every button closes the dialog, whether or not the store opened.
		dismiss();
	}

}
