/*
 * Opens each host activity the way the app starts it: from options-menu items, the contact-us
 * feedback row, the main-menu grid and the step-up failure button. follow() takes up each started
 * Intent. assertShows then checks four things about the result: its class, its manifest entry, the
 * fragment it shows and its header title. fromOptionsMenu repeats the menu's create, prepare and
 * select sequence with no one signed in, so every path here runs before login.
 */
package com.sybase.base.rules;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.GridView;

import com.sybase.base.AppTest;
import com.sybase.base.R;
import com.sybase.base.activities.AppFeedback_Screen;
import com.sybase.base.activities.ContactUs_Screen;
import com.sybase.base.activities.FastBalance_View;
import com.sybase.base.activities.Help_Screen;
import com.sybase.base.activities.Info_Screen;
import com.sybase.base.activities.Locations_Screen;
import com.sybase.base.activities.MainMenu_Screen;
import com.sybase.base.activities.StepUpFailed_Screen;
import com.sybase.base.fragments.AppFeedback_Fragment;
import com.sybase.base.fragments.ContactUs_Fragment;
import com.sybase.base.fragments.FastBalance_View_Init_Fragment;
import com.sybase.base.fragments.Help_Fragment;
import com.sybase.base.fragments.Info_Fragment;
import com.sybase.base.fragments.Locations_Fragment;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The six host activities open from where the app starts them and show their fragment and its title. */
public class HostScreensTest extends AppTest {

	/** Builds and prepares the options menu as Android does before showing it, then picks the item. */
	private static Activity fromOptionsMenu(Activity a, int itemId) {
		// RoboMenu gives the activity a menu to fill without a real window.
		RoboMenu menu = new RoboMenu(a);
		// Create and then prepare, the order Android uses, so any visibility changes made in
		// prepare apply before the checks below.
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(itemId);
		assertTrue(item.isVisible());
		// No test here signs in, so the logout item must be hidden.
		assertFalse("logout is hidden before login", menu.findItem(R.id.menu_logout).isVisible());
		a.onOptionsItemSelected(item);
		// follow returns the activity that the selected item started.
		return follow(a);
	}

	private static void assertShows(Activity host, Class<?> hostType, Class<?> fragmentType, int titleId) {
		assertEquals(hostType, host.getClass());
		// resolveActivity returns null for an activity the manifest does not declare.
		assertNotNull("declared in the manifest", host.getPackageManager().resolveActivity(new Intent(host, hostType), 0));
		// The cast throws for a host that is not a FragmentActivity.
		assertEquals(fragmentType, currentFragment((FragmentActivity) host).getClass());
		// Compared with the string resource rather than literal text, so the check follows the
		// resource values.
		assertEquals(host.getString(titleId), text(host, R.id.headerTitle));
	}

	@Test
	public void optionsMenuBeforeLoginOpensHelpInfoAndContactUsWhichOpensFeedback() {
		// An empty Intent opens the menu as at app start, with no one signed in.
		MainMenu_Screen menu = launch(MainMenu_Screen.class, new Intent());
		Activity help = fromOptionsMenu(menu, R.id.menu_help);
		assertShows(help, Help_Screen.class, Help_Fragment.class, R.string.helpTitle);
		// Back at the root fragment leaves the screen instead of showing an empty one
		help.onBackPressed();
		idle();
		// idle lets the back handling run first, and isFinishing then shows the host closed
		// itself.
		assertTrue(help.isFinishing());
		// The same menu activity serves each item, and fromOptionsMenu builds a fresh menu every
		// time.
		assertShows(fromOptionsMenu(menu, R.id.menu_info), Info_Screen.class, Info_Fragment.class, R.string.infoTitle);
		Activity contact = fromOptionsMenu(menu, R.id.menu_contact);
		assertShows(contact, ContactUs_Screen.class, ContactUs_Fragment.class, R.string.contactusTitle);

		click(contact, R.id.provideAppFeedback_row);
		assertShows(follow(contact), AppFeedback_Screen.class, AppFeedback_Fragment.class, R.string.appFeedbackTitle);
	}

	@Test
	public void mainMenuLocatorEntryAndLongPressOpenLocationsAndFastBalance() {
		// fromMainMenu(5) picks the grid entry at index 5, which must open Locations.
		assertShows(fromMainMenu(5), Locations_Screen.class, Locations_Fragment.class, R.string.locationsTitle);

		MainMenu_Screen menu = launch(MainMenu_Screen.class, new Intent());
		GridView grid = (GridView) menu.findViewById(R.id.gridview);
		// performLongClick returns true only when a long-click listener handled the press on the
		// first grid cell.
		assertTrue(grid.getAdapter().getView(0, null, grid).performLongClick());
		Activity fast = follow(menu);
		assertEquals(FastBalance_View.class, fast.getClass());
		// it starts with the init fragment, which fetches and moves on to the balances or the splash
		android.support.v4.app.FragmentManager fm = ((FragmentActivity) fast).getSupportFragmentManager();
		// The init fragment stays findable by its tag, while the current fragment may be whichever
		// FastBalance_View fragment it moved on to; so only the name prefix is checked.
		assertTrue(fm.findFragmentByTag("FastBalance_View_Init_Fragment") instanceof FastBalance_View_Init_Fragment);
		assertTrue(currentFragment((FragmentActivity) fast).getClass().getSimpleName().startsWith("FastBalance_View"));
	}

	@Test
	public void stepUpFailureBranchButtonOpensLocations() {
		Intent i = new Intent().putExtra(StepUpFailed_Screen.EXTRA_MODE, StepUpFailed_Screen.MODE_QUESTIONS);
		StepUpFailed_Screen failed = launch(StepUpFailed_Screen.class, i);
		click(failed, R.id.stepupFailedBranchButton);
		// The failure screen finishes itself as it starts Locations.
		assertTrue(failed.isFinishing());
		assertShows(follow(failed), Locations_Screen.class, Locations_Fragment.class, R.string.locationsTitle);
	}
}
