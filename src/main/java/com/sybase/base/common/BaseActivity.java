package com.sybase.base.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Each lifecycle and menu callback calls super first, then hands the activity to BaseCommon.
 * Subclasses that override them should call super to keep BaseCommon in step.
 */
public class BaseActivity extends Activity {
	protected boolean isSecure = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseCommon.getInstance().onCreate(this, savedInstanceState);
	}
	@Override
    protected void onStart() {
    	super.onStart();
    	BaseCommon.onStart(this);  	
    }
	@Override
    protected void onResume() {
        super.onResume();

        // Subclasses set isSecure before onResume so that authenticationShield runs on every
        // resume, ahead of BaseCommon.onResume.
        if(isSecure)
        {
        	authenticationShield();
        }
        
        BaseCommon.onResume(this);
    }
	@Override
	protected void onPause() {
		super.onPause();
		BaseCommon.onPause(this);
	}
	@Override
    protected void onStop() {
    	super.onStop();
    	BaseCommon.onStop(this);
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseCommon.onDestroy(this);
	}
	public void setTitle(Activity activity, int stringId) {
		BaseCommon.setTitle(activity,stringId);
	}
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// BaseCommon's return value decides whether the menu is shown; super's result is
		// discarded.
		return BaseCommon.onPrepareOptionsMenu(this, menu);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		return BaseCommon.onCreateOptionsMenu(this, menu);
	}
	public void closeActivity()
	{
		BaseCommon.closeActivity(this);
	}
	/**
	 * Empty hook that subclasses may override.
	 */
	public void onRefreshActivity()
	{
		
	}
	public int getApplicationInfoFlags()
    {
    	return BaseCommon.getInstance().applicationInfoFlags;
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return BaseCommon.onOptionsItemSelected(this, item);
	}

	protected void authenticationShield() {
		BaseCommon.authenticationShield(this);
	}

    /**
     * Attaches a touch listener to the given layout, if it exists.
     *
     * @param layoutId layout resource id
     */
    public void hideSoftKeyboardOnTouch(int layoutId) {

        View myView;
        View.OnTouchListener tl;

        // Declare myview to be the full layout for activity
        myView = this.findViewById(layoutId);

        // A missing view is skipped without error.
        if (null != myView) {
            // Create listener
            tl = new MyTL();

            // attach listener to myview
            myView.setOnTouchListener(tl);
        }
    }

    /**
     * Only logs the focus change.
     */
    protected class MyFCL implements View.OnFocusChangeListener {
         @Override
         public void onFocusChange(View view, boolean b) {
             LogCat.Log(LogCat.d, this, ".onFocusChange: view = "+view+", b = "+b);
         }
     }

    /**
     * Attaches a focus change listener to the given edit text and a touch
     * listener to the given layout, where they exist.
     *
     * @param textBoxResourceId - edit text resource id
     * @param layoutResourceId - layout resource id
     */
    public void hideSoftKeyboardOnFocusChange(int textBoxResourceId, int layoutResourceId)
    {
        // Local variables
        EditText editText;
        View myView;
        View.OnFocusChangeListener fcl;
        View.OnTouchListener tl;

        // Process resource id key
        editText = (EditText) findViewById(textBoxResourceId);
        if (null != editText) {
            // Create listener
            fcl = new MyFCL();

            // attach listener to edit text
            editText.setOnFocusChangeListener(fcl);
        }

        // Process layout resource id
        // Declare myview to be the full layout for activity
        myView = this.findViewById(layoutResourceId);
        if (null != myView) {
            // Create listener
            tl = new MyTL();

            // attach listener to myview
            myView.setOnTouchListener(tl);
        }
   }

    protected class MyTL implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            LogCat.Log(LogCat.d, this, ".OnTouchListener: view = "+view+", motion = "+motionEvent.toString());
            // Returns false so the touch is not consumed and the view still handles it; the
            // listener only logs.
            return false;
        }
    }

    /**
     * Shows the info view.
     *
     * @param v the clicked view
     */
    public void onInfoClick(final View v)
    {
        Util.showInfoView();
    }
}
