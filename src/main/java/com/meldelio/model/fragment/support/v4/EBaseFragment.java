/*
 * Reports each lifecycle callback of this BaseFragment subclass to MeldelioActivityHandler,
 * passing this fragment, an event label and the callback's arguments, or null, and then calls the
 * superclass. Callbacks whose names also exist on activities are sent with a Fragment suffix, such
 * as onStartFragment, keeping them apart from activity reports. Fragment-only callbacks such as
 * onAttach and onDetach keep their plain names.
 */
package com.meldelio.model.fragment.support.v4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelio.model.activity.MeldelioActivityHandler;
import com.sybase.base.common.BaseFragment;

public class EBaseFragment extends BaseFragment
{

	// Fragment Lifecycle Events Entry Point
	@Override
	public void onAttach(Activity activity)
	{

		MeldelioActivityHandler.onLifecycleMethod(this, "onAttach", new Object[]{activity});
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// Labelled onCreateFragment rather than onCreate so it does not collide with the activity
		// onCreate report.
		MeldelioActivityHandler.onLifecycleMethod(this, "onCreateFragment", new Object[]{savedInstanceState});
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// The handler is called before any view is built, so it gets the inflater, a container
		// that may be null and the saved state, but never the resulting view, which is returned
		// unchanged.
		MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView", new Object[]{inflater, container, savedInstanceState});
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{

		MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{savedInstanceState});
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart()
	{

		MeldelioActivityHandler.onLifecycleMethod(this, "onStartFragment", null);
		super.onStart();
	}

	@Override
	public void onResume()
	{

		MeldelioActivityHandler.onLifecycleMethod(this, "onResumeFragment", null);
		super.onResume();
	}

	@Override
	public void onPause()
	{

		MeldelioActivityHandler.onLifecycleMethod(this, "onPauseFragment", null);
		super.onPause();
	}

	@Override
	public void onStop()
	{

		MeldelioActivityHandler.onLifecycleMethod(this, "onStopFragment", null);
		super.onStop();
	}

	@Override
	public void onDestroyView()
	{

		MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyView", null);
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{

		MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyFragment", null);
		super.onDestroy();
	}

	@Override
	public void onDetach()
	{

		MeldelioActivityHandler.onLifecycleMethod(this, "onDetach", null);
		super.onDetach();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Request and result codes are boxed to Integer; the Fragment suffix separates this from
		// the host activity's onActivityResult report.
		MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResultFragment", new Object[]{requestCode, resultCode, data});
		super.onActivityResult(requestCode, resultCode, data);
	}

}
