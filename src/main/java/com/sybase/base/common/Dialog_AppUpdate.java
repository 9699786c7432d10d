/*
 * Builds a title-less update prompt from an AppUpdateState, copying the title, message and OK
 * label into the layout when both the view and the value exist. Of the two button rows, the
 * horizontal one is shown in landscape and the vertical one otherwise, and only the visible row's
 * buttons get listeners. The width is set to a percentage of the display width. Either button
 * calls its listener and then dismisses.
 */
package com.sybase.base.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.AppUpdateState;
import com.sybase.base.listeners.OnOkListener;

public class Dialog_AppUpdate  extends Dialog implements View.OnClickListener  {

	private Context context = null;
	private int widthTargetPercentage = 80; // % of the device width
	private OnOkListener onOkListener;
	private AppUpdateState appUpdateState;
	private OnCancelListener onCancelListener;
	
	
	public Dialog_AppUpdate(Context context, AppUpdateState appUpdateState,
			OnOkListener onOkListener, OnCancelListener onCancelListener) {
		super(context);
		
		this.context = context;
		this.appUpdateState = appUpdateState;
		this.onOkListener = onOkListener;
		this.onCancelListener = onCancelListener;

		initDialog();
	}

	
	private void initDialog() {

		// remove the title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Content is set only after requestWindowFeature, which Android rejects once content has
		// been added.
		setContentView(R.layout.dialog_app_update);
		
		TextView title = (TextView) this.findViewById(R.id.Title);
		if (title != null &&  appUpdateState.title != null) {
			title.setText(appUpdateState.title);
		}
		
		TextView message = (TextView) this.findViewById(R.id.Message);
		if (message != null && appUpdateState.message != null) {
			message.setText(appUpdateState.message);
		}
		
		View buttonsHorizontal = this.findViewById(R.id.buttonsHorizontal);
		View buttonsVertical = this.findViewById(R.id.buttonsVertical);
		Button okBtn = null;
		Button cancelBtn = null;
		
		// select the right buttons to setup depending on the device's orientation.
		if ( Util.isLandscapeOrientation(this.context)) {
			if (buttonsHorizontal != null) buttonsHorizontal.setVisibility(View.VISIBLE);
			if (buttonsVertical != null) buttonsVertical.setVisibility(View.GONE);
			okBtn = (Button) this.findViewById(R.id.okBtn_L);
			cancelBtn = (Button) this.findViewById(R.id.cancelBtn_L);
		} else {
			if (buttonsHorizontal != null) buttonsHorizontal.setVisibility(View.GONE);
			if (buttonsVertical != null) buttonsVertical.setVisibility(View.VISIBLE);
			okBtn = (Button) this.findViewById(R.id.okBtn);
			cancelBtn = (Button) this.findViewById(R.id.cancelBtn);
		}
		
		
		// Only the OK label is customised; the cancel button keeps its layout text.
		if ( okBtn != null && appUpdateState.okTitle != null) {
			okBtn.setText(appUpdateState.okTitle);	
		} 
		
		
		// adjust the dialog width based on the device display size
		int winwidth = 0;
		
		WindowManager mgr = (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE);
		Display defaultDisplay = (mgr != null) ? mgr.getDefaultDisplay() : null;
		// A width of 0 means no display was available, and the layout's own width is kept.
		winwidth = (defaultDisplay != null) ? defaultDisplay.getWidth() : 0;

		if ( winwidth > 0) {

			LinearLayout dlg = (LinearLayout) this.findViewById(R.id.rateThisAppDlg);
			if ( dlg != null) {
				ViewGroup.LayoutParams layoutParams = dlg.getLayoutParams();
				// Multiplying before dividing keeps integer precision: 80 * 1080 / 100 = 864
				// pixels on a 1080-pixel display.
				layoutParams.width = widthTargetPercentage * winwidth / 100;
				dlg.setLayoutParams(layoutParams);				
			}
		}
		
		
        // Set the events for this dialog
        if ( okBtn != null) {
        	okBtn.setOnClickListener(this);
        }
        
        if ( cancelBtn != null) {
        	cancelBtn.setOnClickListener(this);
        }
	}
	
	
    protected void onPrepareDialog(int id, Dialog dialog) {     
   
    }
   
	
	@Override
	public void onClick(View view) {

		int viewId;
		
		viewId = view.getId();
		if (viewId == R.id.okBtn || viewId == R.id.okBtn_L) {
			// Both listeners must be non-null, since each is called without a check before
			// dismiss.
			onOkListener.onOk();
		} else if (viewId == R.id.cancelBtn || viewId == R.id.cancelBtn_L) {
			// The listener receives null instead of this dialog, so it must not rely on its
			// argument.
			onCancelListener.onCancel(null);
		}
		
		// Dismissal follows the listener call, so the listener runs while the dialog is still
		// showing.
		dismiss();
	}

}
