/*
 * List fragment base that forwards each lifecycle callback to BaseFragmentCommon after the
 * framework's own handling. It exposes empty hooks that BaseFragmentActivity dispatches to when
 * this fragment is in its main content container.
 */
package com.sybase.base.common;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.OverlayItem;
import com.sybase.base.beans.BranchLocation;

public class BaseListFragment extends ListFragment {
		
	public int titleId;
	protected BaseFragmentActivity fragmentActivity = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		BaseFragmentCommon.onCreateView(this, savedInstanceState);		
		// The cast throws ClassCastException if the host activity is not a BaseFragmentActivity.
		fragmentActivity = (BaseFragmentActivity) getActivity();
		
		return container;		

	}
	
	@Override
	public void onStart() {
		super.onStart();
		BaseFragmentCommon.onStart(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resume goes through the shared instance because it also reselects the stored sub-tab
		// button.
		BaseFragmentCommon.getInstance().onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		BaseFragmentCommon.onPause(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		BaseFragmentCommon.onStop(this);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		BaseFragmentCommon.onDestroyView(this);
	}
	
	@Override	
	public void onDestroy() {
		super.onDestroy();
		BaseFragmentCommon.onDestroy(this);
	}
	
	@Override
	public void onDetach() {		
		super.onDetach();	
		BaseFragmentCommon.onDetach(this);

	}
	
	
	
	public void clickHandler( View view) {	
	}
	
	
	public void onBranchClicked( OverlayItem organization, BranchLocation branch) {	
	}
	
	
	/**
	 * Called by BaseFragmentActivity.reactivateFragment after a back stack change when this
	 * fragment is in the main container; empty by default.
	 */
	public void onReactivate() {
		
	}
	
	/**
	 * set Sub Tab Navigation Button
	 * @param subTabNavBtn
	 */
	public void setSubTabNavBtn(int subTabNavBtn) {
		
		// Stores the button on the shared instance rather than on this fragment, so the value is
		// dropped while the back stack is being cleared.
		BaseFragmentCommon baseFragment = BaseFragmentCommon.getInstance();
		baseFragment.setSubTabNavBtn(subTabNavBtn);
	}
}
