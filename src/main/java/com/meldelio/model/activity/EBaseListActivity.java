/*
 * Wraps BaseListActivity so that its lifecycle callbacks and list item clicks are reported to
 * MeldelioActivityHandler before the superclass runs. Each report carries this activity, an event
 * name matching the callback, and its arguments as an Object array, or null when there are none.
 * onCreateDialog alone delegates to the superclass without reporting.
 */
package com.meldelio.model.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.sybase.base.common.BaseListActivity;

public class EBaseListActivity extends BaseListActivity
{

	// Activity Lifecycle Events Entry Point
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// A null savedInstanceState on first launch still yields a one-element array, not a null
		// array.
		MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{savedInstanceState});
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart()
	{

		MeldelioActivityHandler.onLifecycleMethod(this, "onStart", null);
		super.onStart();
	}

	@Override
	protected void onResume()
	{

		MeldelioActivityHandler.onLifecycleMethod(this, "onResume", null);
		super.onResume();
	}

	@Override
	protected void onPause()
	{

		MeldelioActivityHandler.onLifecycleMethod(this, "onPause", null);
		super.onPause();
	}

	@Override
	protected void onStop()
	{

		MeldelioActivityHandler.onLifecycleMethod(this, "onStop", null);
		super.onStop();
	}

	@Override
	protected void onRestart()
	{

		MeldelioActivityHandler.onLifecycleMethod(this, "onRestart", null);
		super.onRestart();
	}

	@Override
	protected void onDestroy()
	{

		MeldelioActivityHandler.onLifecycleMethod(this, "onDestroy", null);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult", new Object[]{requestCode, resultCode, data});
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		return super.onCreateDialog(id);
	}

	// Handle ListItemClick Events
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // position is boxed as Integer and id as Long, in that order after the ListView and row
        // View. The label is the bare callback name, unlike the list fragment, which appends
        // Fragment.
        MeldelioActivityHandler.onLifecycleMethod(this, "onListItemClick", new Object[]{l, v, position, id});
        super.onListItemClick(l, v, position, id);
    }

}
