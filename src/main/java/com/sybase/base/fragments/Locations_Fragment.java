package com.sybase.base.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.sybase.base.R;
import com.sybase.base.beans.BranchLocation;
import com.sybase.base.beans.LocationFilter;
import com.sybase.base.beans.Session;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseCommon;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.common.BranchesOverlay;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that shows branch locations either as a list or on a map.
 *
 */
public class Locations_Fragment extends BaseListFragment implements LocationListener, 
					AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {
	public final static int MAPVIEW_ID = 1;
	public final static int VIEW_LIST = 0;
	public final static int VIEW_MAP = 1;	
	protected static Locations_Fragment thisFragment = null;
	public static LocationDataAdapter locationDataAdapter = null;
	LayoutInflater inflater;
	protected LocationManager locationManager = null;
	View locationsFragmentView = null;
	protected ImageView mLocationImageView = null;
	protected TextView mLocationTitleView = null;
	protected TextView mLocationAddressView = null;
	protected Drawable mMapMarker = null;
	protected View mLocationView = null;
	protected Boolean centerMapOnLocation = false;
	protected Boolean centerMapOnOverlay = true;
	protected Boolean zoomMap = true;
	protected Boolean searchChanged = false;
	protected Boolean filterChanged = false;
	protected Boolean warnOnNoLocationService = true;
	protected Boolean overlayAdded = false;
	protected Boolean listFilled = false;
	protected MapController mapController = null;
	protected ViewGroup container = null;
	private Timer findingStopTimer = null;
	
	/**
	 * Acts as the Constructor for the Fragment
	 * 
	 * @param savedInstanceState - Parameters being passed through save instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		 this.titleId = R.string.locationsTitle; 
	}
	
	/**
	 * Creates the view, initializing the list and view and data
	 * items.
	 * 
	 * @param inflater - Inflates the layout for this fragment
	 * @param container - The layout containing the Fragment
	 * @param savedInstanceState - Previous Data
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		LogCat.Log(LogCat.d, thisFragment, ".onCreateView start");
		// The static instance is always the most recently created view, and getInstance returns
		// it.
		thisFragment = this;
		this.inflater = inflater;
		this.container = container;
		
		locationDataAdapter = new LocationDataAdapter();
		setListAdapter(locationDataAdapter);
		locationManager = (LocationManager) fragmentActivity.getSystemService(Context.LOCATION_SERVICE);
		
		if (container != null) {
			try {
				// When container is null the fragment has no UI and null is returned.
				this.locationsFragmentView = inflater.inflate(R.layout.locations_fragment, container, false);
			}
			catch (Exception ex) {
				LogCat.Log(LogCat.e, thisFragment, ".onCreateView", ex);
			}
		}

		return locationsFragmentView;
	}

	/**
	 * Will resume the fragment and preps the system before that 
	 */
	@Override
	public void onResume() {
		setSubTabNavBtn(VIEW_LIST);
		super.onResume();
		
		LogCat.Log(LogCat.d, thisFragment, ".onResume");
			
		String searchText = (String)Session.getVal("locations_searchtext");
		EditText targetEditText = (EditText)fragmentActivity.findViewById(R.id.locationsearch);

		if (targetEditText != null) {
			targetEditText.setOnEditorActionListener(new OnSearchActionListener());
			
			if (searchText != null && searchText.length() > 0) {				
				targetEditText.setText(searchText);
			}
		}

		BranchLocation[] locationsArray = getLocationsArray();
		//try to re-find the last location
		//search might take long if it hasn't found one earlier 
		if (locationsArray.length == 0) {
			this.updateLocationArray(null);
		}
		fragmentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.prepView();
	}

	/**
	 * When destroying view already inflated
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		LogCat.Log(LogCat.d, thisFragment, ".onDestroyView");

		//need to cancel anything that uses context
		cleanUp(false);
	}
	
	/**
	 * Returns the current fragment instance
	 * 
	 * @return thisFragment instance 
	 */
	public static Locations_Fragment getInstance () {
		LogCat.Log(LogCat.d, thisFragment, ".getInstance");
		return thisFragment;
	}
	
	/**
	 * Called by the fragment manager on reactivation; only logs the call.
	 */
	@Override
	public void onReactivate() {
		LogCat.Log(LogCat.d, thisFragment, ".onReactivate");
	}
	

	
	/**
	 * initializes the list within the view and sets the listeners
	 */
	public void initListView() {
		LogCat.Log(LogCat.d, thisFragment, ".initListView");
		ListView lv = this.getListView();
		
		lv.setOnItemClickListener(this);
	}

	
	/**
	 * Determines whether to lay out the map or list and prepares the 
	 * view by calling its methods.
	 */
	public void prepView() {
		LogCat.Log(LogCat.d, thisFragment, ".prepView");
		int activeView = getActiveView();
		
		//highlight and unhighlight the icons
		setSelectedView(activeView);
		BranchLocation[] locationsArray = this.getLocationsArray();

		//show the list if the VIEW_LIST is selected
		if (getActiveView() == VIEW_LIST) {
			//if no address info found display warning
			if( locationsArray.length == 0) {
				TextView tvNone = (TextView)fragmentActivity.findViewById(R.id.locationsNone);
				
				if (tvNone != null) {
					tvNone.setVisibility(TextView.VISIBLE);
				}
			}
			else {
				if (!listFilled) {
					locationDataAdapter.notifyDataSetChanged();
				}	
				
				initListView();				
			}
		}
		else {  // otherwise show the map
			MapView mapView = getMapView();
			
			mapController = mapView.getController();
			mapView.setId(MAPVIEW_ID);
			MapView.LayoutParams lp = new MapView.LayoutParams(
		               MapView.LayoutParams.FILL_PARENT,
		               MapView.LayoutParams.FILL_PARENT, 17, 48, 48);
			mapView.setLayoutParams(lp);
			mapView.setClickable(true);         
			
			if (mapView != null) {
				mapView.setSatellite(false);
				mapView.setBuiltInZoomControls(true);
				
				// The MapView lives in the Session and outlives this fragment's views. It must
				// leave its old parent before addView, because a view with a parent cannot be
				// added again.
				if (mapView.getParent() != null) {
					try {
						((RelativeLayout)mapView.getParent()).removeView(mapView);
					}
					catch (Exception ex) {
						LogCat.Log(LogCat.d, this, ".onReactivate", ex);
					}
				}

				// Need to use the fragment layout to inflate the map view into
				RelativeLayout mapLayout = (RelativeLayout)fragmentActivity.findViewById(R.id.locationsMap);
				
				if (mapLayout != null) {
					mapLayout.addView(mapView);
				}				
				
				mapView.setVisibility(MapView.VISIBLE);
				if (!overlayAdded) {
					addBranchOverlay();
				}
			}		
		}		
	}

	/**
	 * When getting the activeView searches on the saved session for
	 * that value
	 * 
	 * @return int values for the actionView retrieved
	 */
	protected int getActiveView() {
		LogCat.Log(LogCat.d, thisFragment, ".getActiveView");
		Object activeViewObject = Session.getVal("locations_activeview");

		int activeView;	
		if (activeViewObject == null) {
			activeView = VIEW_LIST;
		}
		else {
			// The Session holds either VIEW_LIST or VIEW_MAP. The list is the default when nothing
			// is stored.
			activeView = (Integer)activeViewObject;
		}
		return activeView;
	}

	/**
	 * Stores the active view in the session.
	 * 
	 * @param activeView - VIEW_LIST or VIEW_MAP
	 */
	protected void setActiveView(int activeView) {
		LogCat.Log(LogCat.d, thisFragment, ".setActiveView");
		Session.setVal("locations_activeview", activeView);
	}

	/**
	 * Will create a new map view instance if there none and saves it to
	 * the saved session  
	 * 
	 * @return mapView - The current MapView instance
	 */
	protected MapView getMapView() {
		LogCat.Log(LogCat.d, thisFragment, ".getMapView");
		// One MapView is created and then reused across fragment instances through the Session.
		MapView mapView = (MapView)Session.getVal("locations_mapview");
		
		if (mapView == null) {
			mapView = new MapView(fragmentActivity, fragmentActivity.getResources().getString(R.string.mapApiKey));
			Session.setVal("locations_mapview", mapView);
		}
		
		return mapView;
	}

	/**
	 * Will attempt to obtain saved array of BranchLocations by QUERYING
	 * the session bundle for its presence. If present will attach to locationsArray
	 * otherwise initialized array to zero data.
	 */
	public static BranchLocation[] getLocationsArray () {
		BranchLocation[] locationsArray = (BranchLocation[]) Session.getVal("locations_locationsarray");

		if (locationsArray == null) {
			locationsArray = new BranchLocation[0];
			// The size is stored together with the empty array so the Integer casts of
			// "locations_locationsarraysize" elsewhere find a value.
			Session.setVal("locations_locationsarray", locationsArray);
			Session.setVal("locations_locationsarraysize", 0);
		}

		return locationsArray;
	}

	/**
	 * Used to populate the array 
	 * 
	 * @param locationsArray - BranchLocation array to use on array list
	 */
	public static void setLocationsArray (BranchLocation[] locationsArray) {
		LogCat.Log(LogCat.d, thisFragment, ".setLocationsArray");
		Session.setVal("locations_locationsarray", locationsArray);
		// Every new result set starts at a page of 20. onItemClick grows it by 20 per "Load More"
		// click.
		Session.setVal("locations_locationsarraysize", 20);
	}


	/**
	 * Based on the selected view it toggles between the MapView
	 * and List View
	 * 
	 * @param selectedView - currently selected view by user
	 */
	public void setSelectedView(int selectedView) {
		LogCat.Log(LogCat.d, thisFragment, ".setSelectedView");
		View listView = fragmentActivity.findViewById(R.id.locationsList);
		View mapView = fragmentActivity.findViewById(R.id.locationsMap);

		int activeView = this.getActiveView();
		
		if(selectedView == VIEW_LIST) {
			activeView = VIEW_LIST;
			setActiveView(activeView);
			
			if (mapView != null) {
				mapView.setVisibility(View.GONE);
			}
			
			if (listView != null) {
				listView.setVisibility(View.VISIBLE);
				
				TextView tvNone = (TextView)fragmentActivity.findViewById(R.id.locationsNone);
				BranchLocation[] branchLocations = getLocationsArray();
				
				if (tvNone != null) {
					if (branchLocations != null && branchLocations.length != 0) {
						tvNone.setVisibility(View.GONE);
					}
					else {
						tvNone.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		else if (selectedView == VIEW_MAP) {
			activeView = VIEW_MAP;
			setActiveView(activeView);
			
			if (listView != null) {
				listView.setVisibility(View.GONE);
			}
			
			if (mapView != null) {
				mapView.setVisibility(View.VISIBLE);
			}
		}
		
		ImageButton btnList = (ImageButton)fragmentActivity.findViewById(R.id.locationListBtn);
		ImageButton btnMap = (ImageButton)fragmentActivity.findViewById(R.id.locationMapBtn);
		
		if (btnList != null) {
			btnList.setSelected(activeView == VIEW_LIST);
		}
		
		if (btnMap != null) {
			btnMap.setSelected(activeView == VIEW_MAP); 
		}	
	}

	/**
	 * When a user clicks on a item within the list this overridden method
	 * will be invoked. Saves the position of the array list and replaces
	 * the current fragment with the detailed fragment.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LogCat.Log(LogCat.d, thisFragment, ".onItemClick");
		// A row is a branch only if it lies inside both the array and the shown page size. Any
		// other position is the trailing "Load More" row that getCount adds when more results
		// exist than are shown.
		if (position < this.getLocationsArray().length && position < (Integer)Session.getVal("locations_locationsarraysize")) {	
			Session.setVal("locations_selectedindex", position);
			fragmentActivity.replaceFragment(new Locations_Detail_Fragment());
		}
		else {
			//the "Load More" item was clicked, show the next page of results
			overlayAdded = false;
			// Grows the page by 20. With 45 results, a size of 20 shows rows 0-19 plus "Load More"
			// at 20. A click makes it 40 (41 rows), and another makes it 60, so all 45 show and
			// the extra row disappears.
			Session.setVal("locations_locationsarraysize", 
					(Integer)Session.getVal("locations_locationsarraysize") + 20);
			locationDataAdapter.notifyDataSetChanged();
		}
	}	
	
	/**
	 * LocationAdapter class responsible for retrieving and setting the
	 * list of items to the listview.
	 */
	class LocationDataAdapter extends BaseAdapter {
		
		/**
		 * Grabs the count of the current location array
		 * 
		 * @return count of total branch locations
		 */
		@Override
		public int getCount() {
			// Every count query clears listFilled, so prepView asks the adapter to refresh.
			Locations_Fragment.this.listFilled = false;
			BranchLocation[] locationsArray = Locations_Fragment.getLocationsArray();
			
			int result = 0;

			//Need to show the "Load More" if there are more items than is show which is
			//in the locationsArraySize
			if (locationsArray.length <= (Integer)Session.getVal("locations_locationsarraysize")) {
				result = locationsArray.length;
			}
			else {
				//Need to include an item that indicates "more" records available
				//it should be the after the ones currently shown per locationsArraySize incrementor
				result = (Integer)Session.getVal("locations_locationsarraysize") + 1;
			}
	
			return result;
		}
	
		/**
		 * Empty Method will return current position
		 * 
		 * @return position - position of the current item
		 */
		@Override
		public Object getItem(int position) {
			LogCat.Log(LogCat.d, thisFragment, ".getItem");
			return position;
		}
	
		/**
		 * Retrieves current position of the item selected
		 * 
		 * @return position - position of the current item
		 */
		@Override
		public long getItemId(int position) {
			LogCat.Log(LogCat.d, thisFragment, ".getItemId");
			return position;
		}

		/**
		 * Will construct the List locationView with the information
		 * laid out in the locations_listitem.xml file
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			LogCat.Log(LogCat.d, thisFragment, ".getView");
			BranchLocation[] locationsArray = Locations_Fragment.getLocationsArray();
			// TODO Really should use convert view version, but hard to sort out custom views (below) as one or the other block of views.
			// Then how do you hide and show the main stuff?
			View locationListView = inflater.inflate(R.layout.locations_listitem, parent, false);

			//when showing the "Load More" at the end.
			if ((locationsArray != null) && ((Integer)Session.getVal("locations_locationsarraysize") < locationsArray.length) &&
				(position == (Integer)Session.getVal("locations_locationsarraysize"))) {
				
				View locationListItemTitle = locationListView.findViewById(R.id.locationListItemTitle);
				
				if (locationListItemTitle != null) {
					locationListItemTitle.setVisibility(View.GONE);
				}
				
				View locationListItemAddress = locationListView.findViewById(R.id.locationListItemAddress);
				
				if (locationListItemAddress != null) {
					locationListItemAddress.setVisibility(View.GONE);
				}
				
				View locationListItemInfo = locationListView.findViewById(R.id.locationListItemInfo);
				
				if (locationListItemInfo != null) {
					locationListItemInfo.setVisibility(View.GONE);
				}
				
				View locationListItemArrow = locationListView.findViewById(R.id.locationListItemArrow);
				
				if (locationListItemArrow != null) {
					locationListItemArrow.setVisibility(View.GONE);
				}
				
				TextView tv = (TextView)locationListView.findViewById(R.id.locationListItemMoreResults);
				
				if (tv != null) {
					tv.setVisibility(View.VISIBLE);
					tv.setText("Load More Results...");
				}

			}
			else if ((locationsArray != null) && (locationsArray.length >= (position + 1))) {
				String title = Util.decode(locationsArray[position].title);
				String address = Util.decode(locationsArray[position].address);
				TextView locationListItemTitle = (TextView)locationListView.findViewById(R.id.locationListItemTitle);
				
				if (locationListItemTitle != null) {
					locationListItemTitle.setText(title);
				}
				
				TextView locationListItemAddress = (TextView)locationListView.findViewById(R.id.locationListItemAddress);
				
				if (locationListItemAddress != null) {
					locationListItemAddress.setText(address + ", " + 
						locationsArray[position].city + ", " + locationsArray[position].state);
				}
				
				TextView locationListItemInfo = (TextView)locationListView.findViewById(R.id.locationListItemInfo);
				
				if (locationListItemInfo != null) {
					locationListItemInfo.setText(locationsArray[position].distance + " | " + locationsArray[position].type); 					
				}
			}
			else {
				LogCat.Log(LogCat.e, thisFragment, ".getView: IndexOutOfBounds for locationsArray (" + 
										locationsArray.length + ":" + position + ")");
			}

			return locationListView;	
		}
	}

	/**
	 * Called with new coordinates from the location provider; stops the
	 * location search and updates the location array if the view is shown.
	 * 
	 * @param location - Current location coordinates received
	 */
	@Override
	public void onLocationChanged(Location location) {
		LogCat.Log(LogCat.d, this, ".onLocationChanged: Accuracy = " + Float.toString(location.getAccuracy()) + 
									"Lat = " + Double.toString(location.getLatitude()) +
									"Lon = " + Double.toString(location.getLongitude()));
		// Stops updates, the timeout timer and the wait dialog before searching, so one fix
		// triggers only one branch search.
		cleanUp(false);

		if (Util.isViewShown(fragmentActivity, R.id.locationsFragment)) {
			updateLocationArray(location);
		}	
	}
	
	/**
	 * When an update to the array is called. This method will retrieve the current
	 * last known location and re-sync it and store values for the coordinates
	 * that pertain to this event. If no last location data was found the system
	 * will send request out for location.
	 * 
	 * @param  location - current location from previous request if one exists
	 * @return location - the location used, or null if a new location was requested
	 */
	public Location updateLocationArray(Location location) {
		LogCat.Log(LogCat.d, thisFragment, ".updateLocationArray");
		
		long mapMinMilliseconds = fragmentActivity.getResources().getInteger(R.integer.mapMinMilliseconds);
		int mapMinMeters = fragmentActivity.getResources().getInteger(R.integer.mapMinMeters);
		
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			Boolean locationIsOld = true;
			if (location != null) {
				long locationMills = location.getTime(); 
				long currentMills = System.currentTimeMillis();
				// A fix counts as old when its time is at or before now minus mapMinMilliseconds.
				// With a limit of 60000 ms, a fix taken 90 s ago is old and a new one is
				// requested.
				locationIsOld = locationMills <= currentMills - mapMinMilliseconds;
			}
		
			if (location == null || locationIsOld) {		
				Criteria criteria = new Criteria();
		
				// PowerRequirement and accuracy affect the power consumption of the query
				criteria.setAccuracy(Criteria.ACCURACY_LOW);
				criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
		
				// Get the name of the best provider
				String locationprovider = locationManager.getBestProvider(criteria, true);
			
				if (locationprovider != null && locationprovider.length() != 0) {
					try {
						Alerts.getInstance().dismissAlert();
						ProgressDialog pd = Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().getString(R.string.locationsFindingYourLocation), fragmentActivity);
						pd.setOnCancelListener(this);
						
						startTimer();
						// Request updates at most every second and every 20 meters
						locationManager.requestLocationUpdates(locationprovider, 1000, 20, thisFragment);
						// Returns null while waiting. The fix arrives later through
						// onLocationChanged, which calls this method again with a non-null
						// location.
						return null;
					} 
					catch (Exception ex) {
						LogCat.Log(LogCat.e, thisFragment, ".updateLocationArray: Failed on call to requestSingleUpdate", ex);
						
						// Only the first failure shows a warning dialog. Later failures in the
						// same fragment only show a toast.
						if (warnOnNoLocationService) {
							warnOnNoLocationService = false;
							Alerts.getInstance().showWarning(fragmentActivity.getResources().getString(R.string.locationsNoLocationServices), fragmentActivity);			
						} 
						else {
							Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString(R.string.locationsNoLocationServices), Toast.LENGTH_LONG).show();
						}
						
						return null;   // evidently we can't provide accurate old data
					}
				} 
				else {
					if (warnOnNoLocationService) {
						warnOnNoLocationService = false;
						Alerts.getInstance().showWarning(fragmentActivity.getResources().getString(R.string.locationsNoLocationServices), fragmentActivity);			
					} 
					else {
						Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString(R.string.locationsNoLocationServices),  Toast.LENGTH_LONG).show();
					}
					
					return null; // evidently we can't provide accurate old data.			
				}
			}
		}

		Location locationOfLastList = (Location)Session.getVal("locations_locationoflastlist");

		if (location != null) {
			String lat = String.valueOf(location.getLatitude());
			String lon = String.valueOf(location.getLongitude());
			LogCat.Log(LogCat.d, this, ".onLocationChanged: Accuracy = " + Float.toString(location.getAccuracy()) + 
										"Lat = " + lat + 
										"Lon = " + lon);
			BranchLocation[] locationsArray = getLocationsArray();
			Boolean needNewLocationArray = false;
			
			// A new branch request is needed when nothing is loaded yet, the search or filter
			// changed, there is no previous list location, or the device moved more than
			// mapMinMeters from it.
			if (locationsArray.length == 0 || searchChanged || filterChanged || locationOfLastList == null ||
				locationOfLastList.distanceTo(location) > mapMinMeters) {
	
				needNewLocationArray = true;
			}

			Alerts.getInstance().dismissAlert();
			if (needNewLocationArray && !Util.isNetworkDisconnected(true)) {
				Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().getString(R.string.locationsFinding), fragmentActivity);
					
				try {
					MBWebServices.getInstance().getBranchLocations(fragmentActivity.getResources().getString(R.string.app_Brand), LocationFilter.getLocationFilterText(), lat, lon, null, BaseCommon.getInstance().packageInfo.versionName, thisFragment);					
					// The list location is recorded only after the request call returns without
					// throwing. A failed request therefore leaves the old location in place.
					Session.setVal("locations_locationoflastlist", location);
					filterChanged = false;
				}
				catch (Exception ex) {
					Alerts.getInstance().dismissAlert();
					LogCat.Log(LogCat.e, thisFragment, ".onLocationChanged", ex);
				}					
			}
			else {
				//No need to redraw the array, but need to re-center the map on the current spot if
				//the search didn't change anything...otherwise the map gets centered on the selected
				//search spot...but only if the overlay doesn't fill the screen
				centerMapOnOverlay = true;
				positionMap(null);				
			}
		}

		return location;
	}

	/**
	 * Callback for MBWebServices. Sets the current branch locations and 
	 * refreshes the list or the map overlay. 
	 * 
	 * @param req - request that was sent
	 * @param resp - response to the request 
	 * @param branchLocations - returned branchLocations
	 */
	public void getBranchLocationsDidFinish(AndHttpReq req, AndHttpResp resp, BranchLocation[] branchLocations) {
	    LogCat.Log(LogCat.d, this, ".getBranchLocationsDidFinish");
		// Storing the new results also resets the page size to 20.
		setLocationsArray(branchLocations);
		int activeView = getActiveView();
		// Both flags are cleared so the next prepView refreshes the list and rebuilds the map pins
		// from the new results.
		listFilled = false;
		overlayAdded = false;
		
		if (activeView == VIEW_LIST) {
			// The list is updated on the UI thread because this callback may arrive on another
			// thread.
			fragmentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView tvNone = (TextView)fragmentActivity.findViewById(R.id.locationsNone);
					
					if (tvNone != null) {
						BranchLocation[] branchLocations = getLocationsArray();
						
						if (branchLocations != null && branchLocations.length != 0) {
							tvNone.setVisibility(View.GONE);
							
							initListView();
							
							locationDataAdapter.notifyDataSetChanged();						
						}
						else {
							tvNone.setVisibility(View.VISIBLE); 
						}
					}
				}
			});
		}
		else {
			addBranchOverlay();
		}
	}

	/**
	 * Acts as an interface for overlay's with label's to display. Will
	 * retrieve each branch location within the selected branch locations
	 * and place it on the map with its associated information. 
	 */
	private void addBranchOverlay() {
		LogCat.Log(LogCat.d, thisFragment, ".addBranchOverlay");
		this.mMapMarker = fragmentActivity.getResources().getDrawable(R.drawable.ic_map_marker);
		
		try {
			MapView mapView = (MapView)Session.getVal("locations_mapview");
			BranchLocation[] locationsArray = getLocationsArray();
			// The pin click handler is found by reflection on the activity class. It must have a
			// public onBranchClicked(OverlayItem, BranchLocation), otherwise the exception is
			// logged and no overlay is added.
			Method branchClickedMethod = fragmentActivity.getClass().getMethod(
					"onBranchClicked", OverlayItem.class, BranchLocation.class);
			//instantiate the label as the origin
			BranchesOverlay mBranchesOverlay = new BranchesOverlay(this.mMapMarker, branchClickedMethod, fragmentActivity, fragmentActivity);
	
			// Only the branches of the current page get pins, the same ones the list shows.
			for (int i = 0; i < locationsArray.length && i < (Integer)Session.getVal("locations_locationsarraysize"); i++) {
				mBranchesOverlay.addBranchLocation(locationsArray[i]);
			}
	
			mBranchesOverlay.populateOverlay();
	
			positionMap(mBranchesOverlay);
	
			List<Overlay> overlays = mapView.getOverlays();
			
			/*
			 * Replace the existing overlay with the new one
			 */
			if (overlays.size() > 0) {
				overlays.remove(0);
			}
			overlays.add(mBranchesOverlay);
			overlayAdded = true;
		}
		catch (SecurityException ex) {
			LogCat.Log(LogCat.d, this, ".addBranchOverlay (Security)", ex);
		} 
		catch (NoSuchMethodException ex) {
			LogCat.Log(LogCat.d, this, ".addBranchOverlay (NoSuchMethod)", ex);
		}	
	}

	/**
	 * Centers the map on the first branch of the overlay, on the location
	 * of the last list or on the current map center, and zooms it if needed.
	 *  
	 * @param mBranchesOverlay - array list of branch overlay objects
	 */
	protected void positionMap(BranchesOverlay mBranchesOverlay) {
		// mapController is set only in the map branch of prepView. Before the map has been shown,
		// positioning does nothing.
		if (this.mapController != null) {
			LogCat.Log(LogCat.d, thisFragment, ".positionMap");
			Location location = (Location)Session.getVal("locations_locationoflastlist");
			Boolean mapWasCentered = false;
		
			// Centring order: the first pin of the overlay, then the list location, then the
			// current map centre. An empty or null overlay falls through to the list location.
			if (centerMapOnOverlay) {
				if (mBranchesOverlay != null && mBranchesOverlay.size() > 0) {
					GeoPoint gp = mBranchesOverlay.getItem(0).getPoint();
					mapController.animateTo(gp);              
					mapWasCentered = true;
				}
				else {
					centerMapOnLocation = true;
				}
			}
	
			if (centerMapOnLocation && location != null) {
				// Converts degrees to the microdegrees GeoPoint takes. For example, 40.7128
				// becomes 40712800; the cast drops anything beyond six decimals.
				int latE6 = (int)(location.getLatitude() * 1000000);
				int lonE6 = (int)(location.getLongitude() * 1000000);
				GeoPoint gp = new GeoPoint(latE6, lonE6);
				mapController.animateTo(gp);              			
				mapWasCentered = true;
			}
			
			if (!mapWasCentered) {
				MapView mapView = this.getMapView();
				
				if (this.mapController != null && mapView != null) {
					this.mapController.animateTo(mapView.getMapCenter());
				}
			}
			
			if (zoomMap) {
				mapController.setZoom(fragmentActivity.getResources().getInteger(R.integer.mapDefaultZoom));
			}          
	
			// All three flags are one-shot. Callers must set them again before each positionMap
			// call that should re-centre or zoom.
			centerMapOnLocation = false;
			centerMapOnOverlay = false;
			zoomMap = false;
		}
	}
	
	/**
	 * Reports whether a route is displayed on the map
	 * 
	 * @return always false
	 */
	protected boolean isRouteDisplayed() {
		LogCat.Log(LogCat.d, thisFragment, ".isRouteDisplayed");
		return false;
	}
	
	/**
	 * Handler for the compass; only logs the call.
	 * 
	 * @param target - View acting as the clicked on view
	 */
	public void compassHandler(View target) {
		LogCat.Log(LogCat.d, thisFragment, ".compassHandler");
	}
	
	/**
	 * Handler for toggling between the views; only logs the call.
	 * 
	 * @param target - View acting as the clicked on view
	 */
	public void toggleHandler(View target) {
		LogCat.Log(LogCat.d, thisFragment, ".toggleHandler");
	}
	
	/**
	 * Handler for the location filter; only logs the call.
	 * 
	 * @param target - View acting as the clicked on view
	 */
	public void filterHandler(View target) {
		LogCat.Log(LogCat.d, thisFragment, ".filterHandler");
	}
	
	/**
	 * Handler for the map; only logs the call.
	 * 
	 * @param target - View acting as the clicked on view
	 */
	public void mapHandler(View target) {
		LogCat.Log(LogCat.d, thisFragment, ".mapHandler");
	}
	
	/**
	 * Called back from the BranchesOverlay when a user touches a pin.
	 * placed in the code for the use of the BranchesOverlay.
	 * 
	 * @param overlayItem - Object representing one of the OverlayItems
	 * @param branch - BranchLocation information on the pin selected
	 */
	@Override
	public void onBranchClicked(OverlayItem overlayItem, BranchLocation branch) {
		LogCat.Log(LogCat.d, thisFragment, ".onBranchClicked start");

		try {
			BranchLocation[] locationsArray = getLocationsArray();
		
			for (int i = 0; i < locationsArray.length && i < (Integer)Session.getVal("locations_locationsarraysize"); i++) {
				// A pin is matched to a branch by equal lat and lon strings within the shown page.
				// If two branches share coordinates, the first one wins.
				if (locationsArray[i].lat.equals(branch.lat) && locationsArray[i].lon.equals(branch.lon)) {
					Session.setVal("locations_selectedindex", i);
					fragmentActivity.replaceFragment(new Locations_Detail_Fragment());
					return;
				}
			}
		} 
		catch (Exception ex) {
			LogCat.Log(LogCat.e, thisFragment, ".onBranchClicked", ex);
		}
	}

	/**
	 * Retrieves the central branches that are not empty and places them into
	 * a string buffer as a string literal for their output.
	 * 
	 * @param branch - BranchLocation data used to extract address,city, and state
	 * @return sb - string buffer to display info for Branch id
	 */
	protected String getBranchDescription(BranchLocation branch) {
		LogCat.Log(LogCat.d, thisFragment, ".getBranchDescription");
		StringBuffer sb = new StringBuffer();
		
		if (branch.address != null && branch.address.length() > 0) {
			// Example: "1 Main St, Springfield, IL". Empty or null parts are skipped, but the
			// separator after address or city stays in the text.
			sb.append(branch.address + ", ");
		}
		
		if (branch.city != null && branch.city.length() > 0) {
			sb.append(branch.city + ", ");
		}
		
		if (branch.state != null && branch.state.length() > 0) {
			sb.append(branch.state);
		}

		return sb.toString();
	}
	
	/**
	 * Handler for all of the click events taking place
	 * on both the list and map view
	 * 
	 * @param target - View representing the target selected
	 */
	@Override
	public void clickHandler(View target) {
		int clickedId = target.getId();
		LogCat.Log(LogCat.d, this, ".clickHandler: Clicked object: " + clickedId);
		
		if (clickedId == R.id.locationListBtn) {
			this.setActiveView(VIEW_LIST);
			prepView();
		}
		else if (clickedId == R.id.locationMapBtn) {
			this.setActiveView(VIEW_MAP);
			prepView();
		}
	}

	/**
	 * Called when the user starts a search from the search EditText.
	 * Looks up the entered address and updates the locations for it.
	 * If nothing is found a message is shown. If the search text 
	 * is blank the stored search text is cleared and the current
	 * location is used.
	 * 
	 * @param searchText - user entered string literal used for search term
	 */
	public void onSearchTextChanged(String searchText) {
		LogCat.Log(LogCat.d, thisFragment, ".onSearchTextChanged");
	
		if(searchText == null) {
			searchText = "";
		}

		String lastSearchText = ""; 
		if (Session.getVal("locations_searchtext") == null) {
			lastSearchText = "";
		}
		else {
			lastSearchText = (String)Session.getVal("locations_searchtext");
		}
		
		searchChanged = false;
		if (!searchText.equals(lastSearchText)) {
			searchChanged = true;
		}

		// Blank text clears the stored search and falls back to the device location, centring on
		// it.
		if (searchText.length() == 0) {
			Session.setVal("locations_searchtext", "");
			centerMapOnLocation = true;
			updateLocationArray(null);	
		} 
		else {
			Geocoder geocoder = new Geocoder(fragmentActivity, Locale.US);

			try {
				// Only the first geocoder match is used.
				List<Address> addressResult = geocoder.getFromLocationName(searchText, 1);
	
				if (addressResult != null && !addressResult.isEmpty()) {
					Address resultAddress = addressResult.get(0);
					Location location = new Location("");
					location.setLatitude(resultAddress.getLatitude());
					location.setLongitude(resultAddress.getLongitude());

					// The search text is stored only when geocoding finds a place. A failed search
					// leaves the previous text, so searchChanged is computed against the last
					// successful search.
					Session.setVal("locations_searchtext", searchText);
					centerMapOnOverlay = true;
					updateLocationArray(location);
				}
				else {
					Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString(R.string.locationsSearchUnsuccessful), Toast.LENGTH_SHORT).show();
				}
				
			} 
			catch (IOException ex) {
				LogCat.Log(LogCat.e, thisFragment, ".onSearchTextChanged: Contact Location Lookup Failed", ex);
				Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString(R.string.locationsSearchFailed), Toast.LENGTH_SHORT).show();
			}	
		}		
	}

	/**
	 * Handler for a change in the location filter. Reloads the
	 * locations around the location of the last list.
	 */
	public void onLocationFilterChanged() {
		LogCat.Log(LogCat.d, thisFragment, ".onLocationFilterChanged");
		filterChanged = true;
		Location locationOfLastList = (Location)Session.getVal("locations_locationoflastlist");
		// Reloads around the last list location. When there is none, updateLocationArray(null)
		// asks for a new fix first.
		updateLocationArray(locationOfLastList);
	}

	/**
	 * Clears the search text, centers the map on the user's current
	 * position and updates the locations for it.
	 */
	public void onMyLocation() {
		LogCat.Log(LogCat.d, thisFragment, ".onMyLocation");
		Session.setVal("locations_searchtext", "");
		centerMapOnLocation = true;
		
		EditText targetEditText = (EditText)fragmentActivity.findViewById(R.id.locationsearch);
		
		if (targetEditText != null) {
			targetEditText.setText("");
		}
		
		updateLocationArray(null);
	}
	
	/**
	 * Called when the please wait dialog is cancelled; stops the
	 * location search.
	 * 
	 * @param dialog - the cancelled dialog
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		LogCat.Log(LogCat.d, thisFragment, ".onCancel");
		cleanUp(false);	
	}
	
	/**
	 * Starts a timer that stops the location search after a delay
	 * and tells the user the location could not be determined.
	 */
	public void startTimer() {
		LogCat.Log(LogCat.d, thisFragment, ".startTimer");
		if (findingStopTimer != null) {
			findingStopTimer.cancel();
		}
		findingStopTimer = new Timer(); 
		findingStopTimer.schedule(new TimerTask() {
			@Override
		    public void run() {
		    	// Runs on the Timer thread after mapTimerCancelSearchDelay milliseconds.
		    	// cleanUp(true) posts its toast to the UI thread for that reason.
		    	cleanUp(true);		    			
		    }
		}, fragmentActivity.getResources().getInteger(R.integer.mapTimerCancelSearchDelay));
	}
	
	/**
	 * Dismisses the present alert, cancels the timer and stops the
	 * location updates.
	 * 
	 * @param showToast - Boolean to determine if to show a search alert
	 */
	public void cleanUp(boolean showToast) {
		LogCat.Log(LogCat.d, thisFragment, ".stopTimer showToast? " + showToast);
		Alerts.getInstance().dismissAlert();
		
		// Cancelling the timer keeps a fix that arrived in time from being followed by the
		// "undetermined" toast.
		if (findingStopTimer != null) {
			findingStopTimer.cancel();
		}
		
		if (locationManager != null) {	
			locationManager.removeUpdates(thisFragment);
		}
		
		if (showToast) {
			fragmentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					 Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString(R.string.locationsSearchUndetermined), 
							 Toast.LENGTH_LONG).show();
				}
			});                        	
		}		
	}
	
    /**
     * OnSearchActionListener implementation for handling keyboard actions within the search
     * text box. Starts a search for the entered address.
     */
    class OnSearchActionListener implements TextView.OnEditorActionListener {
		/**
		 * On the search or enter action hides the keyboard and starts
		 * a search with the text of the search box.
		 * 
		 * @param v - view in which the current editText instance sits as child
		 * @param actionId - key code of key specified in the text view, selected pressed
		 * @param event - key event instance being triggered 
		 * 
		 * @return handled - whether the action was handled
		 */
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            LogCat.Log(LogCat.d, thisFragment, ".OnSearchActionListener");

            // IME_NULL covers the enter key, which reports no IME action.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
	        	InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

	    		String searchText = "";
	    		EditText targetEditText = (EditText)fragmentActivity.findViewById(R.id.locationsearch);
	    		
	    		if (targetEditText != null) {
	    			searchText = targetEditText.getText().toString();
	    		}

	    		onSearchTextChanged(searchText);
	    		handled = true;
            }

            return handled;
        }
    }	
}
