/*
 * Applies the same report-then-delegate pattern to the support library's ActionBarActivity, which
 * it extends directly rather than through one of the Base activity types. Each override,
 * onCreateDialog included, first calls MeldelioActivityHandler with this activity, the callback
 * name and its arguments as an Object array, or null when it has none, and only then runs the
 * superclass.
 */
package com.meldelio.model.activity.support.v7;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.meldelio.model.activity.MeldelioActivityHandler;

public class MeldelioActionBarActivityV7 extends ActionBarActivity
{

	// Activity Lifecycle Events Entry Point
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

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

		// The codes are boxed to Integer; data may be null when the finished activity returned no
		// Intent.
		MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult", new Object[]{requestCode, resultCode, data});
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{

		// Unlike the other dialog overrides, this one reports the dialog id, boxed as Integer,
		// before asking ActionBarActivity to build the dialog.
		MeldelioActivityHandler.onLifecycleMethod(this, "onCreateDialog", new Object[]{id});
		return super.onCreateDialog(id);
	}

}
