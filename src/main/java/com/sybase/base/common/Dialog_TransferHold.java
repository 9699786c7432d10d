/*
 * Shows a transfer-hold notice with either a caller-supplied title or a default hold message. It
 * sizes itself to a share of the screen width, and a tap on the call-support view opens the phone
 * dialer with the support number and closes the dialog.
 */
package com.sybase.base.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybase.base.R;

public class Dialog_TransferHold extends Dialog implements android.view.View.OnClickListener {
	
	/**
	 * Kept so that onClick can read the phone string resource and start the dialer activity.
	 */
	private Context context = null;
	private int widthTargetPercentage = 80;		// target window width percentage
	private int widthMax = 480;					// maximum dialog width in pixels for larger devices
	
	public Dialog_TransferHold(Context context, String title) {
		super(context);
		this.context = context;
		initDialog(title);
	}
	
	private void initDialog(String title) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_transfer_hold);
        // A non-empty title fills only the title view; otherwise only the message view gets the
        // default hold text.
        if (title != null && title.length() > 0) {
        	TextView tv = (TextView)findViewById(R.id.Title);
        	if (tv != null) {
        		tv.setText(title);
        	}
        } else {
        	TextView tv = (TextView)findViewById(R.id.Message);
        	if (tv != null) {
        		tv.setText(R.string.transferHoldMessage);
        	}
        }
        
       	int winWidth = 0;
        WindowManager mgr = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = (mgr != null) ? mgr.getDefaultDisplay() : null; 
        winWidth = (display != null) ? display.getWidth() : 0;
        
        // A width of 0 means no window manager or display was found, so the layout width stays as
        // inflated.
        if (winWidth>0)
        {
        	LinearLayout dlg = (LinearLayout)findViewById(R.id.transferHoldDlg);
        	if ( dlg != null) {
				ViewGroup.LayoutParams params = dlg.getLayoutParams();
				// A 1080 px display gives 864, which is capped to 480; a 400 px display gives 320,
				// which is kept.
				params.width = (widthTargetPercentage * winWidth) / 100;
				// for larger devices, the width shall be limited to 480 pixels
				params.width = params.width > widthMax ? widthMax : params.width;
				dlg.setLayoutParams(params);
        	}
        }

        View callSupport = findViewById(R.id.callSupport);
        if (callSupport != null) {
        	callSupport.setOnClickListener(this);
        }
	}

	@Override
	public void onClick(View v) {
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
		String tel = "tel:"+context.getResources().getString(R.string.contactUs_phone1);
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(tel));
		context.startActivity(intent);
		this.dismiss();
	}
	

}
