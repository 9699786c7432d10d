/*
 * Drives the branch and ATM finder through Robolectric against the bank server that the base test
 * class runs. Each test opens the finder, either from the main menu or from the signed-in tab
 * screen, and feeds it a simulated GPS fix. It then waits until the expected nearest location
 * heads the list. A shadowed Geocoder resolves only the places the bank server publishes, so
 * searches by town or zip land on known coordinates. Rows are read through the list adapter, and
 * the map pins, the menu and dialog filters and the detail fragment are checked against the same
 * data. Each test assigns host before it uses any helper.
 */
package com.sybase.base.jobs;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.sybase.base.AppTest;
import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.activities.Locations_Screen;
import com.sybase.base.beans.Session;
import com.sybase.base.common.BranchesOverlay;
import com.sybase.base.fragments.Locations_Detail_Fragment;
import com.sybase.base.fragments.Locations_Fragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import bankserver.Bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Branch and ATM finder: near me as a list and on the map, search by place, filters, detail. */
@Config(shadows = LocationsTest.PlaceGeocoder.class)
public class LocationsTest extends AppTest {
	/** Riverton's station square: Riverton Main Office lies about 0.7 mi away, Riverton Station ATM about 0.1 mi. */
	private static final double LAT = 40.0075, LON = -83.0290;

	/** The device's geocoder: finds the towns and zips the bank server knows, nothing else. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		/**
		 * Static, so it is shared across tests and keeps whatever was last assigned. Until a test
		 * assigns the bank's places, it is an empty list and every lookup finds nothing.
		 */
		static List<Bank.Place> places = new ArrayList<Bank.Place>();

		/**
		 * Replaces the listener form of getFromLocationName with a synchronous one: the listener
		 * runs before the method returns. The result count and the bounding box are ignored. A
		 * name matches a place when, trimmed, it equals the place's name ignoring case or equals
		 * its zip exactly. For example, " lakeside " finds a place named Lakeside, and "43003"
		 * finds only the place with that zip.
		 */
		@Implementation
		protected void getFromLocationName(String name, int max, double llLat, double llLon, double urLat, double urLon,
				Geocoder.GeocodeListener listener) {
			List<Address> found = new ArrayList<Address>();
			for (Bank.Place p : places) {
				if (name.trim().equalsIgnoreCase(p.name) || name.trim().equals(p.zip)) {
					Address a = new Address(Locale.US);
					a.setLatitude(p.lat);
					a.setLongitude(p.lon);
					found.add(a);
				}
			}
			// The listener always gets a list, which is empty when nothing matched; the search
			// test expects the app's "No locations were found." toast in that case.
			listener.onGeocode(found);
		}
	}

	private FragmentActivity host;

	/**
	 * Sets provider, accuracy, wall-clock time and elapsed realtime, all of which the platform
	 * requires before it treats a Location as complete.
	 */
	private static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/** The device reports its position while the finder waits for it; returns once the list is there. */
	private void findNearMe() {
		// Assigned before the finder can run a search, so the geocoder knows the bank's towns and
		// zips.
		PlaceGeocoder.places = server.bank().places;
		// Waits until the finder fragment sits in the main content container, so the fix below
		// arrives while the finder is waiting for a position.
		waitFor("the finder", () -> host.getSupportFragmentManager().findFragmentById(R.id.mainfragmentcontent) instanceof Locations_Fragment);
		idle();
		shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(LAT, LON));
		// Riverton Station ATM lies about 0.1 mi from LAT/LON, so a list ordered nearest first
		// starts with it.
		waitForList("Riverton Station ATM");
	}

	/**
	 * Polls until the list exists, is non-empty and has the given title in row 0. Checking only
	 * the count would pass on the previous list that is still shown before a new search answers.
	 */
	private void waitForList(String first) {
		waitFor(first + " listed first", () -> {
			ListView l = list();
			return l != null && l.getAdapter().getCount() > 0 && first.equals(rowText(0, R.id.locationListItemTitle));
		});
	}

	private ListView list() {
		return (ListView) host.findViewById(android.R.id.list);
	}

	/**
	 * Builds a fresh row view from the adapter with no recycled view, so rows can be read whether
	 * or not they are laid out on screen.
	 */
	private View row(int i) {
		return list().getAdapter().getView(i, null, list());
	}

	private String rowText(int i, int id) {
		return ((TextView) row(i).findViewById(id)).getText().toString();
	}

	private List<String> titles() {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			l.add(rowText(i, R.id.locationListItemTitle));
		}
		return l;
	}

	/**
	 * Passes the position as the item id too, then requires that the detail fragment has replaced
	 * the list.
	 */
	private void tapRow(int i) {
		list().performItemClick(row(i), i, i);
		idle();
		assertTrue(currentFragment(host) instanceof Locations_Detail_Fragment);
	}

	private void menu(int itemId) {
		shadowOf(host).clickMenuItem(itemId);
		idle();
	}

	private Intent nextStarted() {
		return shadowOf(host).getNextStartedActivity();
	}

	@Test
	public void beforeSignInFindsNearMeAsAListAndOnTheMapAndOpensTheDetail() {
		host = (Locations_Screen) fromMainMenu(5);
		findNearMe();
		// 11 locations in all: the filter test below finds 4 branches, 2 in-store branches and 5
		// ATMs, and 4 + 2 + 5 = 11.
		assertEquals(11, list().getAdapter().getCount());
		assertEquals("2 Depot Square, Riverton, OH", rowText(0, R.id.locationListItemAddress));
		// The info line reads "<distance> mi | <kind>".
		assertEquals("0.1 mi | ATM", rowText(0, R.id.locationListItemInfo));
		assertEquals("Riverton Main Office", rowText(1, R.id.locationListItemTitle));

		click(host, R.id.locationMapBtn);
		assertEquals(View.GONE, host.findViewById(R.id.locationsList).getVisibility());
		// The finder keeps its MapView in Session under "locations_mapview"; it must now sit
		// inside the map container.
		MapView map = (MapView) Session.getVal("locations_mapview");
		assertTrue(map.getParent() == host.findViewById(R.id.locationsMap));
		BranchesOverlay pins = (BranchesOverlay) map.getOverlays().get(0);
		// One pin per listed location, in the same order, so pin 0 is the nearest.
		assertEquals(11, pins.size());
		assertEquals("Riverton Station ATM", pins.getItem(0).getTitle());
		// The map is centred on the nearest pin: a tap on the map's centre lands on it.
		long t = SystemClock.uptimeMillis();
		// A down and an up event at the same point 50 ms apart form a tap. At the map's centre it
		// hits the nearest pin and opens that pin's detail.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		idle();
		assertTrue(currentFragment(host) instanceof Locations_Detail_Fragment);
		assertEquals("Riverton Station ATM", text(host, R.id.locationTitle));

		// Back returns to the finder, which still shows the map; the list button switches back so
		// a row can be tapped.
		host.onBackPressed();
		idle();
		click(host, R.id.locationListBtn);
		tapRow(1);
		assertEquals("Riverton Main Office", text(host, R.id.locationTitle));
	}

	@Test
	public void signedInTheLocationsTabFindsNearMe() {
		InternalTab_Screen tabs = signIn(0, "alice", "Sunny#Day42");
		host = tabs;
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag("TAB-LOCATIONS");
		// The same helper works inside the tab screen because it looks for the finder in the same
		// content container.
		findNearMe();
		tapRow(0);
		assertEquals("Riverton Station ATM", text(host, R.id.locationTitle));
	}

	@Test
	public void searchesByATownOrZipAndSaysWhenNothingIsFound() {
		host = (Locations_Screen) fromMainMenu(5);
		findNearMe();
		EditText search = (EditText) host.findViewById(R.id.locationsearch);
		// The search runs through PlaceGeocoder. Both Lakeside locations come back, with the
		// in-store branch listed first.
		search.setText("Lakeside");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForList("Lakeside GroceryWorld Branch");
		assertEquals("Lakeside Branch", rowText(1, R.id.locationListItemTitle));

		// A zip matches only by exact equality with a place's zip.
		search.setText("43003");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForList("Maple Grove Branch");

		// Atlantis is not a known place, so the geocoder returns an empty list. The app shows a
		// toast and keeps the previous results.
		search.setText("Atlantis");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals("No locations were found.", ShadowToast.getTextOfLatestToast());
		assertEquals("Maple Grove Branch", rowText(0, R.id.locationListItemTitle));

		// My Location goes back to the device fix, restores the near-me order and empties the
		// search box.
		menu(R.id.menu_mylocation);
		waitForList("Riverton Station ATM");
		assertEquals("", search.getText().toString());
	}

	@Test
	public void filtersByAtmsBranchesAndInStoreBranchesFromTheMenu() {
		host = (Locations_Screen) fromMainMenu(5);
		findNearMe();
		// A fresh menu is passed through onPrepareOptionsMenu, so only the visibility the activity
		// sets is checked; log out stays hidden before sign-in.
		android.view.Menu options = new org.robolectric.fakes.RoboMenu(host);
		host.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.menu_atms).isVisible());
		assertTrue(options.findItem(R.id.menu_filter).isVisible());
		assertFalse("no log out before sign-in", options.findItem(R.id.menu_logout).isVisible());
		menu(R.id.menu_branches);
		waitForList("Riverton Main Office");
		// The Branches filter gives the 4 full branches and leaves out the in-store ones.
		assertEquals("[Riverton Main Office, Oakdale Branch, Maple Grove Branch, Lakeside Branch]", titles().toString());

		menu(R.id.menu_instorebranch);
		waitForList("Oakdale FreshMart Branch");
		assertEquals("[Oakdale FreshMart Branch, Lakeside GroceryWorld Branch]", titles().toString());

		menu(R.id.menu_atms);
		waitForList("Riverton Station ATM");
		assertEquals(5, titles().size());
		// Each of the 5 ATM rows must end with the ATM kind.
		for (int i = 0; i < 5; i++) {
			assertTrue(rowText(i, R.id.locationListItemInfo), rowText(i, R.id.locationListItemInfo).endsWith("| ATM"));
		}
	}

	@Test
	public void theFilterDialogCombinesKindsAndListsThemNearestFirst() {
		host = (Locations_Screen) fromMainMenu(5);
		findNearMe();
		menu(R.id.menu_filter);
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		ListView choices = (ListView) d.findViewById(R.id.selectList);
		// The filter dialog offers three kinds; choices 0 and 2 are ticked together.
		assertEquals(3, choices.getAdapter().getCount());
		clickChoice(choices, 0);
		clickChoice(choices, 2);
		clickOk(d);
		waitForList("Riverton Station ATM");
		// The 7 titles are the 5 ATMs plus the 2 in-store branches, merged into one list ordered
		// by distance rather than grouped by kind.
		assertEquals("[Riverton Station ATM, Riverton Main Office ATM, Oakdale FreshMart Branch, Oakdale FreshMart ATM, "
				+ "Maple Grove Library ATM, Lakeside GroceryWorld Branch, Pine Hill Gas Station ATM]", titles().toString());
		double last = 0;
		for (int i = 0; i < titles().size(); i++) {
			// Takes the leading number of the info line; for example, "0.7 mi | Branch" split on
			// spaces gives 0.7. Each value must be at least the one before it, starting from 0.
			double miles = Double.parseDouble(rowText(i, R.id.locationListItemInfo).split(" ")[0]);
			assertTrue(titles() + " not nearest first", miles >= last);
			last = miles;
		}
	}

	@Test
	public void theDetailShowsAddressPhoneAndEachDaysHoursOfABranchAndDials() {
		host = (Locations_Screen) fromMainMenu(5);
		findNearMe();
		// Row 1 is Riverton Main Office, a full branch with a phone number and hours.
		tapRow(1);
		assertEquals("100 Main Street, Riverton, OH 43001", text(host, R.id.locationDetailAddress));
		assertEquals("(555) 010-1000", text(host, R.id.locationDetailPhone));
		assertEquals("0.7 mi | Branch", text(host, R.id.locationDetailInfo));
		assertEquals("9:00 AM - 5:00 PM", text(host, R.id.locationDetailMonHours));
		assertEquals("9:00 AM - 6:00 PM", text(host, R.id.locationDetailFriHours));
		assertEquals("9:00 AM - 1:00 PM", text(host, R.id.locationDetailSatHours));
		assertEquals("Closed", text(host, R.id.locationDetailSunHours));
		int[] labels = { R.id.locationDetailSunHoursLabel, R.id.locationDetailMonHoursLabel, R.id.locationDetailTuesHoursLabel,
				R.id.locationDetailWedHoursLabel, R.id.locationDetailThurHoursLabel, R.id.locationDetailFriHoursLabel, R.id.locationDetailSatHoursLabel };
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes labels,
		// which starts at Sunday; a Wednesday gives 4 - 1 = 3, the Wed label.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		for (int i = 0; i < 7; i++) {
			TextView label = (TextView) host.findViewById(labels[i]);
			// Only today's label may be bold. A null typeface counts as not bold.
			assertEquals(label.getText() + " bold", i == today, label.getTypeface() != null && (label.getTypeface().getStyle() & android.graphics.Typeface.BOLD) != 0);
		}

		click(host, R.id.locationDetailPhoneLayout);
		// The dial intent carries the number exactly as displayed, formatting included.
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:(555) 010-1000", dial.getData().toString());
	}

	@Test
	public void theDetailOfAnAtmSaysItsHoursAreNotAvailable() {
		host = (Locations_Screen) fromMainMenu(5);
		findNearMe();
		// Row 0 is the ATM, which has no phone: a tap on the phone row starts nothing.
		tapRow(0);
		assertEquals("", text(host, R.id.locationDetailPhone));
		click(host, R.id.locationDetailPhoneLayout);
		assertEquals(null, nextStarted());
		// An ATM reuses the Monday label for "Not available" and hides the other day labels.
		assertEquals("Not available", text(host, R.id.locationDetailMonHoursLabel));
		assertEquals(View.GONE, host.findViewById(R.id.locationDetailTuesHoursLabel).getVisibility());
		assertEquals(View.GONE, host.findViewById(R.id.locationDetailSunHoursLabel).getVisibility());
	}

	private static void clickChoice(ListView choices, int i) {
		// Clicks a freshly built choice row; idle lets the dialog's click handling run.
		choices.performItemClick(choices.getAdapter().getView(i, null, choices), i, i);
		idle();
	}

	private static void clickOk(android.app.Dialog d) {
		View ok = d.findViewById(R.id.dlgOkBtn);
		ok.performClick();
		idle();
	}


	@Test
	public void withLocationServicesOffItWarnsAndASearchStillFinds() {
		LocationManager lm = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Location is turned off before the finder is created, so the finder finds it off when it
		// starts.
		shadowOf(lm).setLocationEnabled(false);
		// Assigned here because this test skips findNearMe.
		PlaceGeocoder.places = server.bank().places;
		host = (Locations_Screen) fromMainMenu(5);
		// Lets the finder show its warning dialog before the test reads it.
		idle();
		android.app.Dialog warning = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		assertEquals("Location services are turned off. Please turn them on to find nearby locations.",
				((TextView) warning.findViewById(R.id.dlgMessage)).getText().toString());
		// The no-locations notice stays visible while there is no list.
		assertEquals(View.VISIBLE, host.findViewById(R.id.locationsNone).getVisibility());

		// After the warning is dismissed, a search still works because the geocoder supplies the
		// coordinates without a device fix.
		warning.findViewById(R.id.dlgOkBtn).performClick();
		EditText search = (EditText) host.findViewById(R.id.locationsearch);
		search.setText("Oakdale");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForList("Oakdale Branch");
		// The notice is hidden once search results are listed.
		assertEquals(View.GONE, host.findViewById(R.id.locationsNone).getVisibility());
	}
}
