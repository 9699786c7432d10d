/*
 * Forwards each lifecycle callback to BaseFragmentCommon after the superclass call, caches its
 * host as a BaseFragmentActivity, and offers empty hooks that subclasses override for clicks,
 * branch selection and reactivation.
 */
package com.sybase.base.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.OverlayItem;
import com.sybase.base.beans.BranchLocation;

public class BaseFragment extends Fragment {

  protected BaseFragmentActivity fragmentActivity= null;
  public int titleId;
  
  public BaseFragment() {
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

      // Every host activity must be a BaseFragmentActivity; any other host makes this cast throw
      // ClassCastException.
      fragmentActivity= (BaseFragmentActivity)getActivity();
  }
  
  @Override
  public View  onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    BaseFragmentCommon.onCreateView(this, savedInstanceState);
    // Returns the passed container instead of inflating a layout; when the container is null, the
    // fragment has no view.
    return container;
  }

  @Override
  public void onResume() {
    super.onResume();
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

  public void clickHandler(View v) {
    return;
  }
  public void onBranchClicked(OverlayItem item, BranchLocation branch) {
    return;
  }
  public void onReactivate() {
    return;
  }
  
  // Set the state of a sub tab navigation button.
  // 
  // PARAMETERS:
  //  subTabNavBtn is the ID of the sub tab button layout widget
  //
  public void  setSubTabNavBtn(int subTabNavBtn) {
    // Forwards the ID unchanged to the BaseFragmentCommon singleton.
    BaseFragmentCommon.getInstance().setSubTabNavBtn(subTabNavBtn);
  }
}
