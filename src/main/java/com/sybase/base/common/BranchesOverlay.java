package com.sybase.base.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.sybase.base.beans.BranchLocation;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * mOverlays and mBranches are parallel lists: index i in one matches index i in the other.
 */
public class BranchesOverlay extends ItemizedOverlay<OverlayItem> {
	protected Drawable mDefaultMarker = null;
	protected ArrayList<OverlayItem> mOverlays = null;
	protected ArrayList<BranchLocation> mBranches = null;
	protected Context mContext = null;
	protected Object mSender = null;
	protected Method mOnClickMethod = null;
	
	
	//Range of the geo points
	int minLatE6;
	int maxLatE6;
	int minLonE6;
	int maxLonE6;
	
	
	
	public BranchesOverlay(Drawable defaultMarker, Method mOnClickMethod,
			Object sender, Context context) {
		super(defaultMarker);

		this.mContext = context;
		this.mOverlays = new ArrayList<OverlayItem>();
		this.mBranches = new ArrayList<BranchLocation>();
		this.mDefaultMarker = defaultMarker;
		this.mSender = sender;
		this.mOnClickMethod = mOnClickMethod;
		boundCenterBottom(defaultMarker);

		// Sentinels, so the first added point becomes both the min and the max.
		minLatE6 = Integer.MAX_VALUE;
		maxLatE6 = Integer.MIN_VALUE;
		minLonE6 = Integer.MAX_VALUE;
		maxLonE6 = Integer.MIN_VALUE;
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	
	/**
	 * Pass in the property location details, populate and associate the Overlay
	 * @param branch BranchLocation for the geopoint
	 * @return The Overlay item
	 */
	public OverlayItem addBranchLocation(BranchLocation branch) {
		//Generate the Geopoints
        int latE6 = (int) (Double.parseDouble(branch.lat) * 1E6);
        // Degrees are scaled by 1E6 and truncated, so "37.7749" gives 37774900. Non-numeric text
        // throws NumberFormatException. Call populateOverlay after adding points.
        int lonE6 = (int) (Double.parseDouble(branch.lon) * 1E6);
        minLatE6 = Math.min(latE6, minLatE6);
        maxLatE6 = Math.max(latE6, maxLatE6);
        minLonE6 = Math.min(lonE6, minLonE6);
        maxLonE6 = Math.max(lonE6, maxLonE6);
		GeoPoint geo = new GeoPoint(latE6, lonE6);
		
		//Create the Overlay with the geoPoint
		OverlayItem geoIcon = new OverlayItem(geo, branch.title, "");
		
		//Add the item to the list the holds the Overlays for the entire map
		mOverlays.add(geoIcon);

		//Keep Track of the properties
		this.mBranches.add(branch);
		
		return geoIcon;
	}
	
	
	/**
	 * Add the Overlay list to the Map
	 * This is in a method call so when we multiple geoPOint we will only render at the end
	 * which is more efficient
	 */
	public void populateOverlay() {
		// Populate the Map with all the geopoints
		populate();

	}

	/**
	 * Handle the Overlay image being clicked
	 * @param i The index
	 * @return true if handled
	 */
	@Override
	protected boolean onTap(int i) {

		try {

			// get the Overlay at the given the i (i.e. index of overlay)
			OverlayItem branchGeo = mOverlays.get(i);
			BranchLocation branch = mBranches.get(i);

            // The method is invoked reflectively with (OverlayItem, BranchLocation). Any failure
            // is logged, and super.onTap still runs.
            mOnClickMethod.invoke(mSender, branchGeo, branch);

		} catch (Exception ex) {
			LogCat.Log(LogCat.e, this, ".onTap", ex);
		}

		return super.onTap(i);
	}
	
	/**
	 * Given the min/max info for the map find the center location GeoPoint
	 * @return A middle geopoint
	 */
	public GeoPoint getMidPoint() throws IllegalAccessException{
		
		// Center of the bounding box, e.g. longitudes -122000000 and -121000000 give -121500000.
		// Even at extreme coordinates the sums stay within int range.
		GeoPoint result = null;
		
		//If we have at least one Overlay
		if (mOverlays.size() > 0) {
		
			// find the center of all the points
			result = new GeoPoint( ( maxLatE6 + minLatE6)/2, ( maxLonE6 + minLonE6)/2 );
		} else {
			// With no points the min and max still hold sentinels, so an empty overlay throws
			// instead.
			throw new IllegalAccessException();
		}
		
		return result;

	}
	
}
