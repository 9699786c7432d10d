/*
 * Holds pan offsets and zoom for an image shown in a view, as an Observable that marks itself
 * changed whenever a pan or zoom value really changes. Callers such as a touch listener set values
 * and then call notifyObservers. Pan setters consult image size, view size and aspect quotient, so
 * those must be set first for the edge limits to work. Size setters do not mark the state changed.
 */
package com.sybase.base.view;

import java.util.Observable;

public class ZoomState extends Observable {

	private float mPanX;
	private float mPanY;
	private float mZoom;
	private int mWidth = 0; 
	private int mHeight = 0; 
	private float mAspectQuotient = 0; 
	private int mViewWidth = 0;
	private int mViewHeight = 0;

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	public float getZoom() {
		return mZoom;
	}

	/**
	 * The axis that the aspect quotient shrinks gets the smaller zoom, e.g. quotient 2 gives zoomX
	 * = zoom and zoomY = zoom / 2.
	 */
	public float getZoomX(float aspectQuotient) {
		return Math.min(mZoom,  mZoom * aspectQuotient);
	}

	public float getZoomY(float aspectQuotient) {
		return Math.min(mZoom,  mZoom / aspectQuotient);
	}

	public void setPanX(float panX) {
		if (allowPanX(panX)) {
			mPanX = panX;
			setChanged();
		}
	}

	public void setPanY(float panY) {
		if (allowPanY(panY)) {
			mPanY = panY;
			setChanged();
		}
	}
	
	/**
	 * Rejects pans below -40 and unchanged values. Otherwise it maps the visible span back to
	 * image pixels. If that span runs past the image's right edge, it blocks only further
	 * increases once the edge sits at least 20 view pixels inside the view, so panning back stays
	 * possible.
	 */
	private boolean allowPanX(float panX) {
		boolean retVal = true;
		if ((panX < -40.0F) || (panX == mPanX)) {
			retVal = false;
		} else {
			// pane to right edge of image?
			float zoomX = getZoomX(mAspectQuotient) * mViewWidth / mWidth;
			int srcLeft = (int) (panX);
			int srcRight = (int) (srcLeft + mViewWidth / zoomX);
			if (srcRight > mWidth) {
				int dstRight = mViewWidth - (int) ((srcRight - mWidth ) * zoomX);
				if ((dstRight <= mViewWidth - 20) && 
						(panX > mPanX)) {
					retVal = false;
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Vertical counterpart of allowPanX, except that the bottom position is shifted by 40 image
	 * units scaled by zoomY and the full scaled image height is added before comparing with the
	 * view height minus 20.
	 */
	private boolean allowPanY(float panY) {
		boolean retVal = true;
		if ((panY < -40.0F) || (panY == mPanY)) {
			retVal = false;
		} else {
			float zoomY = getZoomY(mAspectQuotient) * mViewHeight / mHeight;
			int srcTop = (int) (panY);
			int srcBottom = (int) (srcTop + mViewHeight / zoomY);
			if (srcBottom > mHeight) {
				int dstBottom = mViewHeight - (int) ((srcBottom - mHeight ) * zoomY);
				dstBottom += (int) (40.0F * zoomY);
				if (((dstBottom + (int) (mHeight * zoomY)) <= mViewHeight - 20.0F) && 
						(panY > mPanY)) {
					retVal = false;
				}
			}
		}
		return retVal;
	}

	public void setZoom(float zoom) {
		// Equal values do not call setChanged, so a later notifyObservers reaches no one.
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public void setAspectQuotient(float aspectQuotient) {
		mAspectQuotient = aspectQuotient;	
	}

	public void setViewWidth(int viewWidth) {
		mViewWidth = viewWidth;	
	}

	public void setViewHeight(int viewHeight) {
		mViewHeight = viewHeight;	
	}

}
