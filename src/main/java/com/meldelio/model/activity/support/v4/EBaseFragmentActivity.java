/*
 * Wraps BaseFragmentActivity so that its lifecycle callbacks and activity results are reported to
 * MeldelioActivityHandler, always before the superclass handles them. Each report passes this
 * activity, the callback name and its arguments as an Object array, or null when there are none.
 * The labels are the same strings the other activity wrappers send.
 */
package com.meldelio.model.activity.support.v4;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.meldelio.model.activity.MeldelioActivityHandler;
import com.sybase.base.common.BaseFragmentActivity;

public class EBaseFragmentActivity extends BaseFragmentActivity
{

	// Activity Lifecycle Events Entry Point
	@Override
	public void onCreate(Bundle savedInstanceState)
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

		// Both codes are boxed to Integer and kept in parameter order ahead of the possibly null
		// Intent.
		MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult", new Object[]{requestCode, resultCode, data});
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// Delegates straight to BaseFragmentActivity without a report, so dialog creation from
		// this class never reaches the handler.
		return super.onCreateDialog(id);
	}

}
