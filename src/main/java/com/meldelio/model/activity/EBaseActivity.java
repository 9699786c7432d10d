/*
 * Every lifecycle override here calls MeldelioActivityHandler.onLifecycleMethod before the
 * superclass method, so the handler sees each event before BaseActivity processes it. Each call
 * passes this activity, the event name as a string, and the callback's arguments in an Object
 * array, or null when the callback takes none.
 */
package com.meldelio.model.activity;

import android.content.Intent;
import android.os.Bundle;

import com.sybase.base.common.BaseActivity;

/**
 * Reports each activity lifecycle event to MeldelioActivityHandler, then runs the BaseActivity
 * behaviour unchanged.
 */
public class EBaseActivity extends BaseActivity
{

	// Activity Lifecycle Events Entry Point
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// savedInstanceState is wrapped as a one-element array and is null on a first launch, so
		// the handler has to accept a null element.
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

		// requestCode and resultCode are autoboxed to Integer, the array keeps the callback's
		// parameter order, and data may be null when the finished activity returned no Intent.
		MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult", new Object[]{requestCode, resultCode, data});
		super.onActivityResult(requestCode, resultCode, data);
	}

}
