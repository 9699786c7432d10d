/*
 * Drives the accounts part of the app as a user would: each test signs in as alice through main
 * menu entry 0, waits for the accounts list, then taps rows, buttons and dialogs and compares the
 * visible texts with what the bank serves. The static helpers flatten list rows into strings, wait
 * for fragments in the tab screen's content area and pick calendar days or single choices. Some
 * tests change the bank's data first through server.bank() before signing in, so the app fetches
 * the changed data. The default time zone is set to the bank's before each test and restored
 * after, so day offsets built with daysAgo name the same calendar days as the server's.
 */
package com.sybase.base.jobs;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sybase.base.AppTest;
import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.common.Dialog_Calendar;
import com.sybase.base.common.Dialog_SingleChoiceList;
import com.sybase.base.fragments.Account_Balance_Fragment;
import com.sybase.base.fragments.Account_History_Fragment;
import com.sybase.base.fragments.CheckImage_Fragment;
import com.sybase.base.fragments.DateRange_Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountsTest extends AppTest {
	/**
	 * Display names of the two accounts the tests open; tapRow matches by substring, so a row only
	 * has to contain them.
	 */
	static final String CHECKING = "Everyday Checking", CARD = "Rewards Visa";
	/**
	 * Holds the default zone from before the test; TimeZone.setDefault changes it for the whole
	 * JVM, so phoneTime puts it back.
	 */
	private java.util.TimeZone zone;

	/** The phone keeps the bank's time zone, so "today" is the same day on both sides at any hour. */
	@org.junit.Before
	public void bankTime() {
		zone = java.util.TimeZone.getDefault();
		java.util.TimeZone.setDefault(bankserver.Bank.TZ);
	}

	/**
	 * Runs after each test so later tests in the same JVM start with the zone they had.
	 */
	@org.junit.After
	public void phoneTime() {
		java.util.TimeZone.setDefault(zone);
	}

	// --- helpers for list screens and dialogs (also used by TransfersTest) ---

	/** Each row of the list as its visible texts joined by " | ". */
	static List<String> rows(ListView lv) {
		// A fresh view is built per position with nothing to reuse, so rows outside the visible
		// area are included too; a list without an adapter gives an empty list.
		List<String> out = new ArrayList<String>();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++)
			out.add(texts(a.getView(i, null, lv)));
		return out;
	}

	static String texts(View v) {
		// Hidden and gone views add nothing, so invisible parts of a row do not show up in its
		// text.
		if (v == null || v.getVisibility() != View.VISIBLE) return "";
		// A TextView, buttons included, ends the descent with its text, even when that text is
		// empty.
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String s = texts(((ViewGroup) v).getChildAt(i));
				// Empty child texts are skipped, so the separator only stands between real values:
				// a row with name, amount and arrow reads "Everyday Checking | $3,250.75 | >".
				if (s.length() > 0) b.append(b.length() > 0 ? " | " : "").append(s);
			}
		return b.toString();
	}

	/** Taps the first row whose texts contain the given text. */
	static void tapRow(ListView lv, String text) {
		List<String> r = rows(lv);
		for (int i = 0; i < r.size(); i++)
			if (r.get(i).contains(text)) {
				// Passes the index as both position and id, then idles the main looper so whatever
				// the click posts has run before the caller continues.
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				idle();
				return;
			}
		// Listing every row in the message shows what was on screen when no match was found.
		throw new AssertionError("no row " + text + " in " + r);
	}

	/** Picks the entry with the given title in the single-choice dialog on screen. */
	static void choose(String title) {
		Dialog_SingleChoiceList d = Dialog_SingleChoiceList.getInstance();
		assertTrue("no choice dialog", d != null && d.isShowing());
		tapRow((ListView) d.findViewById(R.id.selectList), title);
	}

	/** Picks the day in the calendar dialog on screen, going to its month first. */
	static void pickDay(Calendar day) {
		Dialog_Calendar d = Dialog_Calendar.getInstance();
		assertTrue("no calendar", d != null && d.isShowing());
		// The month title is parsed with US month names, so it must read as a full English month
		// name and four-digit year.
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("MMMM yyyy", java.util.Locale.US);
		// At most 24 presses of the month buttons; if the month is still not reached, the day
		// search below fails instead of looping on.
		for (int n = 0; n < 24; n++) {
			Calendar shown = Calendar.getInstance();
			try {
				shown.setTime(f.parse(((TextView) d.findViewById(R.id.monthYearTitle)).getText().toString()));
			} catch (java.text.ParseException e) {
				throw new AssertionError(e);
			}
			// Signed month distance from the shown month to the wanted one: two months later than
			// shown gives 2 and presses Next; one month earlier gives -1 and presses Previous.
			int diff = (day.get(Calendar.YEAR) - shown.get(Calendar.YEAR)) * 12 + day.get(Calendar.MONTH) - shown.get(Calendar.MONTH);
			if (diff == 0) break;
			d.findViewById(diff > 0 ? R.id.btnNextMonth : R.id.btnPrevMonth).performClick();
		}
		GridView g = (GridView) d.findViewById(R.id.griddays);
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			View cell = g.getAdapter().getView(i, null, g);
			// Only clickable cells count, so a non-clickable cell with the same number is passed
			// over.
			if (cell.isClickable() && texts(cell).equals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)))) {
				cell.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("day not selectable: " + day.getTime());
	}

	/** The message text of the newest dialog. */
	static String dialogMessage() {
		// Idles first so a dialog posted by the last action is already shown when the newest one
		// is read.
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("no dialog", d != null);
		return ((TextView) d.findViewById(R.id.dlgMessage)).getText().toString();
	}

	static <T extends Fragment> T await(InternalTab_Screen tabs, Class<T> type) {
		// isInstance is false for null, so this waits both for a fragment to appear and for it to
		// be the wanted kind, not just the previous one still in place.
		waitFor(type.getSimpleName(), () -> type.isInstance(tabs.getSupportFragmentManager().findFragmentById(R.id.mainfragmentcontent)));
		idle();
		return type.cast(tabs.getSupportFragmentManager().findFragmentById(R.id.mainfragmentcontent));
	}

	/** The accounts list after sign-in; the Fast Balance offer that may come first is answered "Not now". */
	static Account_Balance_Fragment accounts(InternalTab_Screen tabs) {
		// Either the Fast Balance offer's Not now button or the accounts fragment may come first,
		// so the wait accepts both.
		waitFor("accounts or the Fast Balance offer", () -> tabs.findViewById(R.id.notNowBtn) != null
				|| tabs.getSupportFragmentManager().findFragmentById(R.id.mainfragmentcontent) instanceof Account_Balance_Fragment);
		if (tabs.findViewById(R.id.notNowBtn) != null) click(tabs, R.id.notNowBtn);
		return await(tabs, Account_Balance_Fragment.class);
	}

	static void showTab(InternalTab_Screen tabs, String tag) {
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		idle();
	}

	static Calendar daysAgo(int n) {
		// Counted back from now in the default zone, which bankTime has set to the bank's.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -n);
		return c;
	}

	// --- jobs ---

	@Test
	public void balancesAreGroupedByKindWithTotalsAndRefreshWhenTheTabIsShownAgain() {
		InternalTab_Screen tabs = signIn(0, "alice", "Sunny#Day42");
		ListFragment f = accounts(tabs);
		List<String> r = rows(f.getListView());
		// Group rows carry the sum of their accounts: 3,250.75 + 12,480.00 + 5,000.00 = 20,730.75
		// for deposits and 9,320.55 + 184,220.10 = 193,540.65 for loans.
		assertEquals("[Deposit Accounts | $20,730.75, Everyday Checking | $3,250.75 | >, Rainy Day Savings | $12,480.00 | >, 12-Month CD | $5,000.00 | >, "
				+ "Credit Line Accounts | $2,500.00, Home Equity Line | $2,500.00 | >, "
				+ "Loan Accounts | $193,540.65, Auto Loan | $9,320.55 | >, Home Mortgage | $184,220.10 | >, "
				+ "Credit Card Accounts | $842.16, Rewards Visa | $842.16 | >]", r.toString());

		// the bank pays interest; the app fetches the balances in the background (as after a transfer) and shows them on the tab
		server.bank().credit(server.bank().account(server.bank().user("alice"), "4417100498"), 1000);
		// The credit of 1000 shows as $10.00 below: Rainy Day Savings goes from $12,480.00 to
		// $12,490.00 and its group from $20,730.75 to $20,740.75.
		Account_Balance_Fragment.doBackgroundUpdate();
		showTab(tabs, "TAB-TRANSFERS");
		// Leaving the tab and waiting until index 1 of the app's fetched accounts holds the new
		// savings balance makes sure the refreshed figures are in before the tab is shown again.
		waitFor("accounts fetched", () -> com.sybase.base.webservices.MBWebServices.accounts[1].balance.equals("12490.00"));
		showTab(tabs, "TAB-ACCOUNTS");
		r = rows(await(tabs, Account_Balance_Fragment.class).getListView());
		assertTrue(r.toString(), r.contains("Deposit Accounts | $20,740.75") && r.contains("Rainy Day Savings | $12,490.00 | >"));
	}

	@Test
	public void historyShowsPendingThenPostedNewestFirstWithMoreRowAndADateRange() {
		InternalTab_Screen tabs = signIn(0, "alice", "Sunny#Day42");
		tapRow(accounts(tabs).getListView(), CHECKING);
		Account_History_Fragment h = await(tabs, Account_History_Fragment.class);
		List<String> r = rows(h.getListView());
		// Default view: a header, pending rows dated today, a second header, then posted rows
		// under day headers, newest first, ending with the More row.
		assertEquals("Pending Transactions", r.get(0));
		assertEquals("COFFEE CORNER #212 | " + dateHeader(0) + " | ($4.75)", r.get(1));
		assertEquals("FUEL STOP 88 | " + dateHeader(0) + " | ($38.20)", r.get(2));
		assertEquals("Transaction History", r.get(3));
		assertEquals(com.sybase.base.common.Util.getDateString(com.sybase.base.common.Util.calendarToLong(daysAgo(1))), r.get(4));
		assertEquals("GROCERY MART | ($84.12)", r.get(5));
		assertEquals("PAYROLL DEPOSIT ACME CO | $2,150.00", r.get(7));
		assertEquals("More transactions...", r.get(r.size() - 1));
		assertFalse(r.toString(), r.toString().contains("HARDWARE DEPOT")); // 34 days back: outside the default range

		// choose a range from 50 to 40 days back: only what happened then
		assertEquals("Select Date Range", text(tabs, R.id.select_date_range));
		click(tabs, R.id.select_date_range);
		await(tabs, DateRange_Fragment.class);
		// OK stays disabled until both ends of the range are chosen.
		assertFalse(tabs.findViewById(R.id.okBtn).isEnabled());
		click(tabs, R.id.fromDateBtn);
		pickDay(daysAgo(50));
		click(tabs, R.id.toDateBtn);
		pickDay(daysAgo(40));
		click(tabs, R.id.okBtn);
		h = await(tabs, Account_History_Fragment.class);
		final Account_History_Fragment hh = h;
		// The range is fetched off the main thread, so the wait polls the list until a row from
		// inside the range appears.
		waitFor("the range's transactions", () -> rows(hh.getListView()).toString().contains("CHECK 1040"));
		r = rows(h.getListView());
		assertEquals("Clear Date Range", text(tabs, R.id.select_date_range));
		// Only transactions between 40 and 50 days back remain, newest first under headers for
		// days 41, 44 and 47, with no Pending section and no More row.
		assertEquals("[Transaction History, " + dateHeader(41) + ", GROCERY MART | ($91.05), " + dateHeader(44)
				+ ", PAYROLL DEPOSIT ACME CO | $2,150.00, " + dateHeader(47) + ", CHECK 1040 | #1040 | ($1,450.00) | >]", r.toString());

		// the same button now clears the range: back to the default view
		click(tabs, R.id.select_date_range);
		// Only the default view has the Pending section, so its return marks the cleared range.
		waitFor("the default view", () -> rows(hh.getListView()).contains("Pending Transactions"));
		assertEquals("Select Date Range", text(tabs, R.id.select_date_range));
		assertFalse(rows(h.getListView()).toString().contains("CHECK 1040"));
	}

	@Test
	public void aRangeWithNothingInItSaysSoAndKeepsTheList() {
		InternalTab_Screen tabs = signIn(0, "alice", "Sunny#Day42");
		tapRow(accounts(tabs).getListView(), CHECKING);
		Account_History_Fragment h = await(tabs, Account_History_Fragment.class);
		List<String> before = rows(h.getListView());
		click(tabs, R.id.select_date_range);
		await(tabs, DateRange_Fragment.class);
		click(tabs, R.id.fromDateBtn);
		pickDay(daysAgo(51));
		click(tabs, R.id.toDateBtn);
		pickDay(daysAgo(48));
		// The test expects this range from 51 to 48 days back to hold nothing, and waits for the
		// message dialog instead of a new list.
		click(tabs, R.id.okBtn);
		waitFor("the message", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dlgMessage) != null);
		assertEquals("No transactions were found for this date range.", dialogMessage());
		h = await(tabs, Account_History_Fragment.class);
		// The list matches the one from before row for row and the button keeps its Select label,
		// so the empty range was not applied.
		assertEquals(before, rows(h.getListView()));
		assertEquals("Select Date Range", text(tabs, R.id.select_date_range));
	}

	static String dateHeader(int daysAgo) {
		// Goes through the app's own date helpers so expected headers use exactly the app's date
		// format.
		return com.sybase.base.common.Util.getDateString(com.sybase.base.common.Util.calendarToLong(daysAgo(daysAgo)));
	}

	@Test
	public void creditCardOffersItsStatements() {
		InternalTab_Screen tabs = signIn(0, "alice", "Sunny#Day42");
		tapRow(accounts(tabs).getListView(), CARD);
		Account_History_Fragment h = await(tabs, Account_History_Fragment.class);
		List<String> r = rows(h.getListView());
		// the current cycle (the last one closed 10 days ago): the pending charge, then what posted since
		assertEquals("AIRLINE TICKETS | " + dateHeader(0) + " | $318.40", r.get(1));
		assertTrue(r.toString(), r.contains("GROCERY MART | $56.20") && r.contains("PAYMENT THANK YOU | ($400.00)"));
		// HOTEL DOWNTOWN belongs to an earlier statement, so it must not show in the current one.
		assertFalse(r.toString(), r.toString().contains("HOTEL DOWNTOWN"));
		assertEquals("Select Statement", text(tabs, R.id.select_date_range));
		click(tabs, R.id.select_date_range);
		List<String> statements = rows((ListView) Dialog_SingleChoiceList.getInstance().findViewById(R.id.selectList));
		// Current Statement plus twelve more entries makes 13 rows in the chooser.
		assertEquals(13, statements.size());
		assertEquals("Current Statement", statements.get(0));
		// Picks the first entry after Current Statement by its own title.
		choose(statements.get(1));
		final Account_History_Fragment hh = h;
		waitFor("the previous statement", () -> rows(hh.getListView()).toString().contains("HOTEL DOWNTOWN"));
		r = rows(h.getListView());
		assertFalse(r.toString(), r.toString().contains("AIRLINE") || r.toString().contains("GROCERY MART"));
		assertTrue(r.toString(), r.contains("HOTEL DOWNTOWN | $210.00") && r.contains("PAYMENT THANK YOU | ($350.00)"));

		// and back to the current one
		click(tabs, R.id.select_date_range);
		choose("Current Statement");
		waitFor("the current statement", () -> rows(hh.getListView()).toString().contains("AIRLINE TICKETS"));
		assertFalse(rows(h.getListView()).toString().contains("HOTEL DOWNTOWN"));
	}

	@Test
	public void chequeTransactionOpensFrontAndBackImages() {
		InternalTab_Screen tabs = signIn(0, "alice", "Sunny#Day42");
		tapRow(accounts(tabs).getListView(), CHECKING);
		tapRow(await(tabs, Account_History_Fragment.class).getListView(), "#1043");
		await(tabs, CheckImage_Fragment.class);
		WebView wv = (WebView) tabs.findViewById(R.id.webView);
		// The images are inline in the HTML the fragment last loaded into the WebView, read back
		// through Robolectric's shadow.
		String html = shadowOf(wv).getLastLoadData().data;
		// the TIFF front went through the decoder: both images are PNG now
		assertEquals(2, html.split("base64,iVBORw0KGgo", -1).length - 1);
		// The cannot-be-displayed notice stays gone when both images load.
		assertEquals(View.GONE, tabs.findViewById(R.id.checkCannotBeDisplayed).getVisibility());
	}

	@Test
	public void aChequeWithoutImageOnFileSaysTheImageIsNotAvailable() {
		// a cheque that cleared after the bank made its images
		bankserver.Bank bank = server.bank();
		bankserver.Bank.Account checking = bank.account(bank.user("alice"), "4417100231");
		// A debit of 5000 on alice's checking, added before sign-in so the history the app fetches
		// includes it.
		bank.addTransaction(checking, "CHECK 1044", -5000);
		// Sets the check number on entry 0 of txns, the transaction just added, which gives its
		// row the #1044 the tap below looks for.
		checking.txns.get(0).check = "1044";
		InternalTab_Screen tabs = signIn(0, "alice", "Sunny#Day42");
		tapRow(accounts(tabs).getListView(), CHECKING);
		tapRow(await(tabs, Account_History_Fragment.class).getListView(), "#1044");
		waitFor("the message", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dlgMessage) != null);
		assertEquals("The check image is not available.", dialogMessage());
		// After the message the history fragment is still the one in the content area.
		await(tabs, Account_History_Fragment.class);
	}
}
