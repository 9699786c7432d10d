/*
 * Turns touch events on a view into pan and pinch-zoom changes on a shared ZoomState, which then
 * notifies its observers. One-finger drags shift the pan by the drag distance divided by a
 * zoom-dependent factor. Pinches multiply the zoom, and only results within a fixed range are
 * accepted. setZoomState must be called before the first touch event, because every move or scale
 * step dereferences the state.
 */
package com.sybase.base.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ZoomListener implements View.OnTouchListener {
	
	private float mX;
	private float mY;
	private ZoomState mState;
	
	float maxScale = 2.f;
	float minScale = .5f;
	/**
	 * Held as Object and created only when SDK_INT > 7, so it stays null on older platforms;
	 * onTouch guards its cast with the same check.
	 */
	Object mScaleDetector;
	
	@SuppressLint("NewApi")
	public ZoomListener(Context ctx) {
		if (android.os.Build.VERSION.SDK_INT > 7) {
			mScaleDetector = new ScaleGestureDetector(ctx, new ScaleListener());
		}
	}
	
	public void setZoomState(ZoomState state) {
		mState = state;
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onTouch(View v, MotionEvent event) {
		if (android.os.Build.VERSION.SDK_INT > 7) {
			((ScaleGestureDetector) mScaleDetector).onTouchEvent(event);
		}
		
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mX = x;
			mY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// panning is skipped while a pinch zoom is in progress
			if ((mScaleDetector != null) && ((ScaleGestureDetector)mScaleDetector).isInProgress()) {
				break;
			}
			float dx = x - mX;
			float dy = y - mY;
			// Divisor that scales screen drag into pan units, e.g. zoom 1.0 gives 0.7, so a 7px
			// drag moves the pan by 10; from zoom 1.25 up it is fixed at 0.9.
			float df = mState.getZoom()<1.25f?mState.getZoom() - .3f:0.9f;
			mState.setPanX(mState.getPanX() - dx / df);
			mState.setPanY(mState.getPanY() - dy / df);
			mState.notifyObservers();
			// Storing the current point makes each move relative to the previous event, not to the
			// initial touch.
			mX = x;
			mY = y;
			break;
		}
		return true;
	}
	
	@SuppressLint("NewApi")
	private class ScaleListener
	extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float mScaleFactor = mState.getZoom() * detector.getScaleFactor();
			// Out-of-range products are ignored rather than clamped, e.g. zoom 1.8 times factor
			// 1.2 gives 2.16, so the zoom stays 1.8.
			if ((mScaleFactor < maxScale) && (mScaleFactor > minScale)) {
				mState.setZoom(mScaleFactor);
				mState.notifyObservers();
			}
			return true;
		}
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Resets the drag origin to the pinch focus so the first move after the pinch does not
			// jump.
			mX = detector.getFocusX();
			mY = detector.getFocusY();
		} 
	}
}
