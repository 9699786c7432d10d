/*
 * Same reporting scheme as the plain fragment wrapper, built on BaseListFragment and adding list
 * item clicks. Each override sends this fragment, an event label and the callback's arguments, or
 * null, to MeldelioActivityHandler and then calls the superclass, so the handler always runs
 * first. Labels shared with activity callbacks get a Fragment suffix, while onAttach,
 * onCreateView, onActivityCreated, onDestroyView and onDetach keep plain names.
 */
package com.meldelio.model.fragment.support.v4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.meldelio.model.activity.MeldelioActivityHandler;
import com.sybase.base.common.BaseListFragment;

/**
 * Declared abstract, so only subclasses can be instantiated; it adds no abstract methods of its
 * own.
 */
public abstract class EBaseListFragment extends BaseListFragment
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

		// A null savedInstanceState still becomes a one-element array rather than a null array.
		MeldelioActivityHandler.onLifecycleMethod(this, "onCreateFragment", new Object[]{savedInstanceState});
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView", new Object[]{inflater, container, savedInstanceState});
		// The superclass view is returned unchanged; the handler only observes the inflation
		// arguments.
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
	public void onListItemClick(ListView l, View v, int position, long id)
	{

		// Reported as onListItemClickFragment, distinct from the list activity's onListItemClick
		// label; position is boxed to Integer and id to Long.
		MeldelioActivityHandler.onLifecycleMethod(this, "onListItemClickFragment", new Object[]{l, v, position, id});
		super.onListItemClick(l, v, position, id);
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

		// data may be null when no result Intent was returned; both codes are boxed to Integer.
		MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResultFragment", new Object[]{requestCode, resultCode, data});
		super.onActivityResult(requestCode, resultCode, data);
	}

}
