package com.sybase.base.beans;

import com.sybase.base.R;

import java.util.ArrayList;

/**
 * The set of location filters that are applicable: ATMs, branches and in-store branches
 */
public class LocationFilter
{
	public int 						titleId;
	public Boolean					selected;

	/**
	 * These indices must follow the add order in getLocationFilterArray: ATMs, then branches, then
	 * in-store.
	 */
	public static final int     	LOCATIONFILTERIDX_ATMS      = 0;
	public static final int		LOCATIONFILTERIDX_BRANCHES  = 1;
	public static final int		LOCATIONFILTERIDX_INSTORE   = 2;

	/**
	 * Matches the three entries that getLocationFilterArray builds.
	 */
	public static int             	filterCount    = 3;

	public static final int	    LOCATIONFILTER_ATMS         = R.string.menu_filterATMs;
	public static final int	    LOCATIONFILTER_BRANCHES     = R.string.menu_filterBranches;
	public static final int	    LOCATIONFILTER_INSTORE      = R.string.menu_filterInstore;

	public LocationFilter()
	{
		this.titleId      = 0;
		this.selected   = false;
	}
	public LocationFilter(int TitleId, Boolean selected)
	{
		this.titleId      = TitleId;
		this.selected   = selected;
	}

	/**
	 * Returns the newly created default Filter array
	 *
	 * @return filter array (new instance)
	 */
	public static ArrayList<LocationFilter> getLocationFilterArray()
	{
		ArrayList<LocationFilter> locationFilters = new ArrayList<LocationFilter>();

		// NOTE : Connecting TitleIds of the Filters to indices of LOCATIONFILTERIDX_XXX constants
		locationFilters.add(new LocationFilter(LOCATIONFILTER_ATMS,      false));
		locationFilters.add(new LocationFilter(LOCATIONFILTER_BRANCHES,  false));
		locationFilters.add(new LocationFilter(LOCATIONFILTER_INSTORE,   false));

		return locationFilters;
	}

	/**
	 * Returns the stored Filter array, creating and storing the default one if none is stored
	 *
	 * @return the filter array
	 */
	public static ArrayList<LocationFilter> getLocationFilters()
	{
		ArrayList<LocationFilter> locationFilters = (ArrayList<LocationFilter>)Session.getVal("locations_locationfilters");
		if(locationFilters == null)
		{
			locationFilters = LocationFilter.getLocationFilterArray();
			// Stored at once, so later calls return this same list and changes to selected
			// persist.
			LocationFilter.setLocationFilters(locationFilters);
		}
		return locationFilters;

	}
	/**
	 * Stores the Filter Array
	 *
	 * @param locationFilters the filter array to be stored
	 */
	public static void setLocationFilters(ArrayList<LocationFilter> locationFilters)
	{
		// Uses the same Session key that getLocationFilters reads.
		Session.setVal("locations_locationfilters", locationFilters);
	}

	/**
	 * Return the filter string built from the selected filter items,
	 * joined with "%20or%20"
	 * 
	 * @return the filter string, or "(null)" if no filter is selected
	 */
	public static String getLocationFilterText()
	{
		String filter = "";
		Boolean afterFirstfiltered = false;

		// Every entry's selected must be non-null. Unboxing a null Boolean in the checks below
		// throws NullPointerException.
		ArrayList<LocationFilter> locationFilters = getLocationFilters();

		//If ATM's selected
		if(locationFilters.get(LOCATIONFILTERIDX_ATMS).selected)
		{
			filter += ("branch_type='ATM'");
			afterFirstfiltered = true;
		}

		//If Branches selected
		if(locationFilters.get(LOCATIONFILTERIDX_BRANCHES).selected)
		{
			if(afterFirstfiltered)
			{
				// %20 is a percent-encoded space, so the terms join as " or ". With ATMs and
				// in-store selected, the result is
				// branch_type='ATM'%20or%20branch_type='Supermarket%20Branch'.
				filter += ("%20or%20");
			}
			filter += ("branch_type='Branch'");
			afterFirstfiltered = true;
		}

		//If in-store branches selected
		if(locationFilters.get(LOCATIONFILTERIDX_INSTORE).selected)
		{
			if(afterFirstfiltered)
			{
				filter += ("%20or%20");
			}
			filter += ("branch_type='Supermarket%20Branch'");
		}

		//If all filters are false, give a null filter..
		if (filter.length() == 0)
		{
		  // This is the literal text "(null)", not a null reference.
		  filter="(null)";
		}
		return filter;
	}
}
