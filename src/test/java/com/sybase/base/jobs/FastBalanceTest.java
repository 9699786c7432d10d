/*
 * Tests Fast Balance in two parts: turning it on or off from the Settings tab after sign-in, and
 * the balance view that a long press on the main menu header opens without signing in. Set-up
 * tests sign in through settings, then walk the splash, terms and account list with taps and
 * waits. Later checks reuse longPressMainMenu and balancesBeforeSignIn to read what the signed-out
 * view lists. Several tests first store an installation id that the bank already holds Fast
 * Balance accounts for. Without it, the long press finds the device not set up.
 */
package com.sybase.base.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sybase.base.AppTest;
import com.sybase.base.R;
import com.sybase.base.activities.FastBalance_View;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.activities.Login_Screen;
import com.sybase.base.activities.MainMenu_Screen;
import com.sybase.base.beans.AppData;
import com.sybase.base.fragments.Account_Balance_Fragment;
import com.sybase.base.fragments.FastBalance_Settings_Fragment;
import com.sybase.base.fragments.FastBalance_Splash_Fragment;
import com.sybase.base.fragments.FastBalance_Terms_Fragment;
import com.sybase.base.fragments.FastBalance_View_Fragment;
import com.sybase.base.fragments.FastBalance_View_Splash_Fragment;
import com.sybase.base.fragments.MobileDeposit_Init_Fragment;
import com.sybase.base.fragments.Settings_Fragment;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bankserver.BankServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fast Balance: set-up from Settings and the balances shown before sign-in. */
public class FastBalanceTest extends AppTest {
	@Before
	public void plainSignIn() {
		// As in the deposit tests, these two users get the plain login mode before each test.
		server.bank().user("bob").login = "plain";
		server.bank().user("carol").login = "plain";
	}

	// ---------------------------------------------------------------- set-up from Settings

	@Test
	public void setsUpFastBalanceFromSettings() {
		InternalTab_Screen tabs = settings("alice", "Sunny#Day42");
		// row1 opens the Fast Balance splash with no bank call, so no wait is needed.
		click(tabs, R.id.row1);
		assertTrue(currentFragment(tabs) instanceof FastBalance_Splash_Fragment);
		click(tabs, R.id.getStartedBtn);
		waitFor("the terms", () -> currentFragment(tabs) instanceof FastBalance_Terms_Fragment);
		// The terms load in a WebView and are checked through the last URL its shadow recorded.
		assertEquals("http://127.0.0.1:18080/agreements/fast-balance", shadowOf((WebView) tabs.findViewById(R.id.terms_bodytext)).getLastLoadedUrl());
		click(tabs, R.id.btn_accept);
		waitFor("the accounts", () -> currentFragment(tabs) instanceof FastBalance_Settings_Fragment);
		// The coach image is tapped before check1. check1 turns Fast Balance on here and off in
		// the turning-off test.
		click(tabs, R.id.coachImage);
		click(tabs, R.id.check1);
		ListView list = ((ListFragment) currentFragment(tabs)).getListView();
		// Headers for each account type alternate with account rows, showing live balances.
		assertEquals(Arrays.asList("Checking Accounts", "Everyday Checking xxxx0231 $3,250.75", "Savings Accounts", "Rainy Day Savings xxxx0498 $12,480.00"),
				rows(list));
		// Position 1 chooses the checking account under the first header.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		idle();
		click(tabs, R.id.doneBtn);
		assertEquals("Set Up Fast Balance", title(alert()));
		// The set-up alert's positive button returns to Settings.
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(currentFragment(tabs) instanceof Settings_Fragment);

		// The signed-out view then lists only the chosen checking account.
		assertEquals(Arrays.asList("Everyday Checking xxxx0231 $3,250.75"), rows(balancesBeforeSignIn()));
	}

	@Test
	public void choosingNoAccountGivesItsMessage() {
		InternalTab_Screen tabs = settings("alice", "Sunny#Day42");
		click(tabs, R.id.row1);
		click(tabs, R.id.getStartedBtn);
		waitFor("the terms", () -> currentFragment(tabs) instanceof FastBalance_Terms_Fragment);
		click(tabs, R.id.btn_accept);
		waitFor("the accounts", () -> currentFragment(tabs) instanceof FastBalance_Settings_Fragment);
		click(tabs, R.id.coachImage);
		click(tabs, R.id.check1);
		// Fast Balance is on but no account is chosen, so Done shows this alert and keeps the
		// account screen.
		click(tabs, R.id.doneBtn);
		assertEquals("No Accounts Selected", title(alert()));
		assertTrue(currentFragment(tabs) instanceof FastBalance_Settings_Fragment);
	}

	@Test
	public void turningItOffLeavesOnlyTheSplashBeforeSignIn() {
		// With this installation id the device is already set up for this user. Get started
		// therefore skips the terms, and the checkbox starts checked.
		AppData.setString("UniqueInstallationId", "carol-tablet-0001");
		InternalTab_Screen tabs = settings("carol", "Maple&Leaf9");
		click(tabs, R.id.row1);
		click(tabs, R.id.getStartedBtn);
		waitFor("the accounts", () -> currentFragment(tabs) instanceof FastBalance_Settings_Fragment);
		assertTrue(((android.widget.CheckBox) tabs.findViewById(R.id.check1)).isChecked());
		click(tabs, R.id.check1);
		click(tabs, R.id.doneBtn);
		assertEquals("Fast Balance Off", title(alert()));

		// Once it is off, the signed-out view shows only its splash.
		Activity view = longPressMainMenu();
		waitFor("the splash", () -> currentFragment((FastBalance_View) view) instanceof FastBalance_View_Splash_Fragment);
	}

	@Test
	public void anotherUsersDeviceLeadsBackToSettings() {
		// The same id belongs to a different user's set-up, so Get started raises the in-use
		// alert. Its negative button returns to Settings.
		AppData.setString("UniqueInstallationId", "carol-tablet-0001");
		InternalTab_Screen tabs = settings("bob", "River&Stone7");
		click(tabs, R.id.row1);
		click(tabs, R.id.getStartedBtn);
		assertEquals("Fast Balance in Use", title(alert()));
		alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(currentFragment(tabs) instanceof Settings_Fragment);
	}

	@Test
	public void notNowOnTheAccountsSplashStaysWithTheAccounts() {
		// This entry leads to the accounts, where a user not yet set up is offered the Fast
		// Balance splash first.
		InternalTab_Screen tabs = signIn(0, "alice", "Sunny#Day42");
		waitFor("the splash", () -> currentFragment(tabs) instanceof FastBalance_Splash_Fragment);
		click(tabs, R.id.notNowBtn);
		// Not now shows the balances and keeps the home tab current.
		assertTrue(currentFragment(tabs) instanceof Account_Balance_Fragment);
		assertEquals(InternalTab_Screen.TAB_HOME, ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTabTag());
	}

	// ---------------------------------------------------------------- balances before sign-in

	@Test
	public void longPressShowsTheChosenAccountsBalances() {
		AppData.setString("UniqueInstallationId", "carol-tablet-0001");
		// The two accounts set up for this installation id, in the order the bank returns them.
		assertEquals(Arrays.asList("Business Checking xxxx0555 $25,400.00", "Business Reserve xxxx0666 $40,000.00"), rows(balancesBeforeSignIn()));
	}

	@Test
	public void longPressOnADeviceNotSetUpShowsTheSplashWhichLeadsToSignIn() {
		FastBalance_View view = (FastBalance_View) longPressMainMenu();
		waitFor("the splash", () -> currentFragment(view) instanceof FastBalance_View_Splash_Fragment);
		// Get started on the signed-out splash starts the login screen, and only its component
		// class is checked.
		click(view, R.id.getStartedBtn);
		assertEquals(Login_Screen.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void whenTheBankCannotBeReachedTheViewSaysSoAndCloses() throws Exception {
		AppData.setString("UniqueInstallationId", "carol-tablet-0001");
		// With the server stopped, the view's balance request fails.
		server.stop();
		try {
			FastBalance_View view = (FastBalance_View) longPressMainMenu();
			// The alert appears only after the failed request, so the wait checks that it exists
			// and has this title before its button is pressed.
			waitFor("the message", () -> alert() != null && "Fast Balance Unavailable".equals(title(alert())));
			alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(view.isFinishing());
		} finally {
			// Restarts the bank on the fixed port and stores it back in the shared field, even
			// when an assertion above fails.
			server = BankServer.start(BankServer.PORT);
		}
	}

	// ---------------------------------------------------------------- helpers

	/** Signs in (from the mobile deposit entry, which opens no Fast Balance splash of its own) and opens the Settings tab. */
	private static InternalTab_Screen settings(String user, String password) {
		InternalTab_Screen tabs = signIn(4, user, password);
		// Waits only until mobile deposit has left its initial fragment. Where it lands depends on
		// the user, so no particular fragment is required.
		waitFor("mobile deposit", () -> !(currentFragment(tabs) instanceof MobileDeposit_Init_Fragment));
		tabs.setCurrentTab(InternalTab_Screen.TAB_SETTINGS);
		idle();
		assertTrue(currentFragment(tabs) instanceof Settings_Fragment);
		return tabs;
	}

	/** A long press on the main menu's header, and the view it opens. */
	private static Activity longPressMainMenu() {
		// Launched with an empty intent.
		MainMenu_Screen menu = launch(MainMenu_Screen.class, new Intent());
		menu.findViewById(R.id.header).performLongClick();
		// follow returns the activity that the long press started.
		return follow(menu);
	}

	/** The balance list that the long press shows. */
	private static ListView balancesBeforeSignIn() {
		FastBalance_View view = (FastBalance_View) longPressMainMenu();
		// The view fills its list only after the bank answers.
		waitFor("the balances", () -> currentFragment(view) instanceof FastBalance_View_Fragment);
		return ((ListFragment) currentFragment(view)).getListView();
	}

	private static String title(AlertDialog d) {
		// Read through the shadow, since AlertDialog offers no public getter for its title.
		return shadowOf(d).getTitle().toString();
	}

	/** Each row's texts joined by spaces. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			StringBuilder sb = new StringBuilder();
			texts(list.getAdapter().getView(i, null, list), sb);
			rows.add(sb.toString().trim());
		}
		return rows;
	}

	private static void texts(View v, StringBuilder sb) {
		// Unlike the deposit helper, this walk stops at any hidden view, so a hidden group's
		// children are skipped, and no view id is excluded.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(' ');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}
}
