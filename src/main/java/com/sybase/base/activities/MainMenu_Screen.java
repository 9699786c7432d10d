/*
 * Shows a six-button launcher grid and sends each tap to the next screen. The first five buttons
 * store a tab name under "TAB-ACCOUNTS" in Session and open Login_Screen, and the sixth opens
 * Locations_Screen. A long press opens FastBalance_View, either as a long-click on the header,
 * layouts, footer or a grid button, or as a touch held on the grid. Creation also asks
 * MBWebServices for the app update state, and getAppUpdateStateDidFinish shows the update dialog.
 * Each resume resets the app and clears the session's login state.
 */
package com.sybase.base.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.AppUpdateState;
import com.sybase.base.beans.Session;
import com.sybase.base.common.BaseActivity;
import com.sybase.base.common.BaseCommon;
import com.sybase.base.common.Dialog_AppUpdate;
import com.sybase.base.common.Util;
import com.sybase.base.listeners.OnOkListener;
import com.sybase.base.webservices.MBWebServices;

import java.util.Date;

public class MainMenu_Screen extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener
{
	/**
	 * Static, so it survives across instances. It is set in onCreate when
	 * Util.isNetworkDisconnected(false) is true, and cleared in onResume after the call with true.
	 */
	public	static		boolean	isAirplaneMode 	= false;
	
	protected	GridView	gridView		= null;
	protected	static	boolean	didLogout		= false;
	protected	static	Activity	thisActivity	= null;
	public	static	final	String	ENROLLSUCCESS	= "enrollSuccess";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // Must come before any listener registration, because addOnLongClickListner,
        // addOnTouchListner and GridAdapter.getView all cast this static field to MainMenu_Screen.
        thisActivity = this;
        
        setTheme(R.style.AppTheme);
        setContentView(R.layout.mainmenu_screen);
        
        TextView tv =	((TextView)findViewById(R.id.headerImage));
        if(tv != null)
        	tv.setVisibility(View.VISIBLE);
        
        if(Util.isNetworkDisconnected(false))	// check for airplane mode
        	isAirplaneMode = true;

        addOnLongClickListner(R.id.header);
        addOnLongClickListner(R.id.mainMenuLayout);
        addOnLongClickListner(R.id.mainMenuRelLayout);
        addOnTouchListner(R.id.gridview);
        addOnLongClickListner(R.id.footer);
        // The current package version name is sent with the request, and
        // getAppUpdateStateDidFinish acts on the reply.
        MBWebServices.getInstance().getAppUpdateState(BaseCommon.getInstance().packageInfo.versionName, this);
    }

	/** Shows Dialog_AppUpdate when the server has an update: OK opens the store page; a mandatory update leaves the app. */
	public void getAppUpdateStateDidFinish(final AppUpdateState state) {
		if (!state.updateAvailable) return;
		// Dialogs must be built on the UI thread, so runOnUiThread posts the work there, or runs
		// it at once if already on it.
		runOnUiThread(new Runnable() {
			public void run() {
				new Dialog_AppUpdate(thisActivity, state, new OnOkListener() {
					public void onOk() {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + state.appid)));
						} catch (ActivityNotFoundException e) {
						}
						// A mandatory update ends this screen whether or not the store opened. An
						// optional one leaves the menu in place.
						if (state.mandatory) finish();
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (state.mandatory) finish();
					}
				}).show();
			}
		});
	}
    

    @Override
    protected void onResume() 
    {
        // Runs before super.onResume on every return to the menu, so each visit starts from reset
        // app state.
        Util.resetApp();
        Util.initApp();
        super.onResume();
        
        // A new adapter each resume means new button views, since GridAdapter caches its views per
        // adapter instance.
        GridView gridView = (GridView)findViewById(R.id.gridview);
        if(gridView != null)
        	gridView.setAdapter(new GridAdapter());
        
        // Clearing the flag and the "login_start" time set by Password_Screen makes a return to
        // this menu count as logged out.
        Session.setVal("isAuthenticated", false);
		Session.remVal("login_start");
        
        if(isAirplaneMode) {
        	Util.isNetworkDisconnected(true);	// revert the airplane mode
        	isAirplaneMode = false;
        }
    }
    

    @Override
    public void onBackPressed() 	//	Called on the main thread when the user presses the back button. 
    {
    	super.onBackPressed();
    	finish();
    }
    
    
	public static void setDidLogout()
	{
		didLogout = true;		
	}
	
	@Override
	public void onClick(View v)	//	Override method: listener dispatcher.  
	{
		// Login_Screen is the default target. The ids 0 to 5 come from GridAdapter.getView's
		// setId(position), so a tap on the third button (id 2) stores "TAB-TRANSFERS" and opens
		// Login_Screen.
		Class c = Login_Screen.class;
		switch(v.getId())
		{
			case 0:						//	Login
				Session.setVal("TAB-ACCOUNTS","TAB-ACCOUNTS");
				break;
			case 1:						//	Bill Pay
				Session.setVal("TAB-ACCOUNTS","TAB-BILLPAY");
				break;
			case 2:						//	Transfers
				Session.setVal("TAB-ACCOUNTS","TAB-TRANSFERS");
				break;
			case 3:						//	Pay People
				Session.setVal("TAB-ACCOUNTS","TAB-PAYPEOPLE");
				break;
			case 4:						//	Mobile Deposit
				Session.setVal("TAB-ACCOUNTS","TAB-MOBILEDEPOSIT");
				break;
			case 5:						// Locations
				// Position 5 is the only case that changes the target, and it stores no tab name.
				c = Locations_Screen.class;
				break;
			default:
				break;
		}
		
	   Intent i = new Intent (thisActivity, c);
	   thisActivity.startActivity(i);
	}


	@Override
	public boolean onLongClick(View v) {
		thisActivity.startActivity(new Intent(thisActivity, FastBalance_View.class));
		// Returning true consumes the long press, so the view's click handler does not also fire.
		return true;
	}


	/**
	 * addOnLongClickListner: Sets this activity as the long-click listener of the view with the given id.
	 */
	private void addOnLongClickListner ( int id )
	{
		View v = findViewById(id);
		if ( v != null)
			v.setOnLongClickListener ((MainMenu_Screen) thisActivity );
	}

	
	//	Get the 'long touch' action for the Fast Balance View
	private long touchDownTime;

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{

		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				touchDownTime = new Date().getTime();
				break;
				
			case MotionEvent.ACTION_UP:
				touchDownTime = 0;
				break;
				
			// A long press is detected only while the finger moves. With a 500 ms timeout, a down
			// at t and a move at t+600 opens FastBalance_View. Resetting to 0 stops later moves
			// from opening it again.
			case MotionEvent.ACTION_MOVE:
				synchronized (this)
				{
					long now = new Date().getTime();

				    if (touchDownTime != 0 && (now - touchDownTime) >= ViewConfiguration.getLongPressTimeout()) 
				    {
				    	touchDownTime = 0;
					    thisActivity.startActivity(new Intent(thisActivity, FastBalance_View.class));
				    }
				}
				break;
		}

		// Returns true for every event, so the GridView's own onTouchEvent handling is skipped.
		return true;
	}


	
	/**
	 * addOnTouchListner: Sets this activity as the touch listener of the view with the given id.
	 */
	private void addOnTouchListner ( int id )
	{
		View v = findViewById(id);
		if (v != null)
			v.setOnTouchListener((MainMenu_Screen) thisActivity );
	}


	/**
	 * The icon and label arrays are matched by index, and the index also becomes the button's view
	 * id that onClick switches on.
	 */
	private class GridAdapter extends BaseAdapter
	{
		int	items[] =
		{
			R.drawable.ic_login_accounts,
			R.drawable.ic_login_paybills,
			R.drawable.ic_login_transfers,
			R.drawable.ic_login_paypeople,
			R.drawable.ic_login_mobiledeposit,
			R.drawable.ic_login_locations
		};
		
		int labels[] = 
		{
			R.string.mainmenu_login,
			R.string.mainmenu_payBills,
			R.string.mainmenu_transfers,
			R.string.mainmenu_payPeople,
			R.string.mainmenu_mobileDeposit,
			R.string.mainmenu_locator
		};
		
		/**
		 * Holds one inflated view per position. convertView is ignored, so each position always
		 * gets back its own view with its own id and listeners.
		 */
		View	btns[] = new View[items.length];
		
		@Override
		public int getCount()
		{
			return items.length;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View	btn = btns[position];
			if(btn == null)
			{
				btn = getLayoutInflater().inflate(R.layout.mainmenu_btn, null);
				
				ImageView	i = (ImageView) btn.findViewById(R.id.mainmenu_icon);
				if(i != null) i.setImageResource(items[position]);
				
				TextView	t = (TextView) btn.findViewById(R.id.mainmenu_text);
				if(t != null) t.setText(labels[position]);
				
				btn.setOnClickListener((MainMenu_Screen) thisActivity);
				btn.setOnLongClickListener((MainMenu_Screen) thisActivity);
				
				// The position becomes the view id that onClick reads.
				btn.setId(position);
				btn.setClickable(true);
				btn.setFocusable(false);
				btn.setSelected(true);
				
				btns[position] = btn;
			}
			return btn;
		}
	}
}
