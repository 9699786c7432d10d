/*
 * Tests the contact, help and info screens and the options menu, both before sign-in, when menu
 * items start separate activities, and after it, when they switch tabs of the signed-in screen.
 * Feedback is exercised without running the web view: the card page is fetched over HTTP from the
 * test server, its form is posted as the page would post it, and the web view client is then told
 * that a page started at the close address. The send-log item is reached by storing a
 * DebugBuildActivity as the session's current activity, whose resources report a higher
 * maxLogLevel.
 */
package com.sybase.base.jobs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sybase.base.AppTest;
import com.sybase.base.R;
import com.sybase.base.activities.AppFeedback_Screen;
import com.sybase.base.activities.ContactUs_Screen;
import com.sybase.base.activities.Help_Screen;
import com.sybase.base.activities.Info_Screen;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.activities.MainMenu_Screen;
import com.sybase.base.beans.Session;
import com.sybase.base.common.Dialog_Message;
import com.sybase.base.fragments.AppFeedback_Fragment;
import com.sybase.base.fragments.ContactUs_Fragment;
import com.sybase.base.fragments.Help_Detail_Fragment;
import com.sybase.base.fragments.Help_Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contact us (dial, message, app feedback), help topics, app info and the debug log menu. */
public class ContactHelpTest extends AppTest {
	/**
	 * The card's form posts to this address and the web view client watches for it; reachClose
	 * reports it as a started page.
	 */
	private static final String CLOSE = "http://127.0.0.1:18080/feedback/close";

	/** An app built with maxLogLevel 2: the app reads the level through the current activity's resources. */
	public static class DebugBuildActivity extends Activity {
		private Resources debug;

		@Override
		public Resources getResources() {
			// The wrapping Resources is built once and reused. It shares the real assets, metrics
			// and configuration, so only one lookup differs.
			if (debug == null) {
				Resources r = super.getResources();
				debug = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public String getString(int id) {
						// A getString lookup of maxLogLevel answers "2"; every other id goes to
						// the real resources.
						return id == R.integer.maxLogLevel ? "2" : super.getString(id);
					}
				};
			}
			return debug;
		}
	}

	/** The main menu's options menu item, before sign-in; returns the screen it starts. */
	private static Activity fromOptionsMenu(int itemId) {
		MainMenu_Screen menu = launch(MainMenu_Screen.class, new Intent());
		// The item click starts the next screen, and follow returns it.
		shadowOf(menu).clickMenuItem(itemId);
		return follow(menu);
	}

	private static List<Integer> menuItems(Activity a) {
		Menu m = new RoboMenu(a);
		// Items come from the activity's own prepare step, and only those it leaves visible are
		// collected, in menu order.
		a.onPrepareOptionsMenu(m);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < m.size(); i++) {
			if (m.getItem(i).isVisible()) {
				ids.add(m.getItem(i).getItemId());
			}
		}
		return ids;
	}

	private static WebView webView(Activity a) {
		return (WebView) a.findViewById(R.id.viewHTML);
	}

	private static String loaded(Activity a) {
		// The URL the web view was last asked to load, read from the shadow.
		return shadowOf(webView(a)).getLastLoadedUrl();
	}

	/** What the web view does with the feedback card: fetch the page, send its form to the close URL the page names. */
	private static void submitFeedbackCard(String cardUrl) throws Exception {
		HttpURLConnection get = (HttpURLConnection) new URL(cardUrl).openConnection();
		String page;
		try (InputStream in = get.getInputStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The page must name the close path as its form action.
		assertTrue(page, page.contains("action=\"/feedback/close\""));
		// The form is encoded as the browser would send it, so "Quick+and+easy" must reach the
		// server as "Quick and easy", as the first test asserts.
		StringBuilder form = new StringBuilder("rating=4&comment=Quick+and+easy");
		for (String k : new String[] { "version", "cis", "type" }) {
			String mark = "name=\"" + k + "\" value=\"";
			// Each value is the text between value=" and the next quote. A page with name="cis"
			// value="X" adds &cis=X to the form, copied without further encoding.
			int i = page.indexOf(mark) + mark.length();
			form.append('&').append(k).append('=').append(page, i, page.indexOf('"', i));
		}
		HttpURLConnection post = (HttpURLConnection) new URL(CLOSE).openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = post.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		// The server must accept the post, which stores the form in server.feedback for the tests
		// to read.
		assertEquals(200, post.getResponseCode());
	}

	/** The web view starts loading the close URL the card's form posts to. */
	private static void reachClose(Activity a) {
		// Only onPageStarted is called, where the client reacts to the close address; no page is
		// loaded.
		shadowOf(webView(a)).getWebViewClient().onPageStarted(webView(a), CLOSE, null);
		idle();
	}

	@Test
	public void beforeSignInContactUsDialsEachRowAndOpensTheFeedbackScreen() throws Exception {
		Activity contact = fromOptionsMenu(R.id.menu_contact);
		assertTrue(contact instanceof ContactUs_Screen);
		assertEquals(View.GONE, contact.findViewById(R.id.authenticatedElements).getVisibility());
		// Each row id is paired with the text view of the number it dials.
		int[][] rows = { { R.id.row1, R.id.phone1 }, { R.id.row2, R.id.phone2 }, { R.id.row3, R.id.phone3 }, { R.id.row4, R.id.phone4 } };
		java.util.Set<String> dialled = new java.util.HashSet<String>();
		for (int[] row : rows) {
			assertEquals(View.VISIBLE, contact.findViewById(row[0]).getVisibility());
			click(contact, row[0]);
			Intent dial = shadowOf(contact).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			// The dial intent's data is "tel:" followed by the number shown in the row.
			assertEquals("tel:" + text(contact, row[1]), dial.getData().toString());
			dialled.add(dial.getData().toString());
		}
		assertEquals(4, dialled.size()); // each row its own number
		assertEquals("tel:1-800-555-0100", "tel:" + text(contact, R.id.phone1));

		click(contact, R.id.provideAppFeedback_row);
		Activity feedback = follow(contact);
		assertTrue(feedback instanceof AppFeedback_Screen);
		// Before sign-in the card URL carries cis and type as the text null.
		assertEquals("http://127.0.0.1:18080/feedback/comment?version=1&cis=null&type=null", loaded(feedback));
		submitFeedbackCard(loaded(feedback));
		reachClose(feedback);
		// Before sign-in the close address finishes the separate feedback screen.
		assertTrue(feedback.isFinishing());
		Map<String, String> sent = server.feedback.get(0);
		assertEquals("1", sent.get("version"));
		assertEquals("null", sent.get("type"));
		assertEquals("Quick and easy", sent.get("comment"));
	}

	@Test
	public void signedInContactUsWritesAMessageAndGivesFeedbackInTheTab() throws Exception {
		InternalTab_Screen tabs = signIn(0, "alice", "Sunny#Day42");
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag("TAB-CONTACT");
		assertTrue(currentFragment(tabs) instanceof ContactUs_Fragment);
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.authenticatedElements).getVisibility());

		click(tabs, R.id.sendMessage_row);
		assertTrue(ShadowDialog.getLatestDialog() instanceof Dialog_Message);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		click(tabs, R.id.provideAppFeedback_row);
		assertTrue(currentFragment(tabs) instanceof AppFeedback_Fragment);
		assertNull("no separate screen when signed in", shadowOf(tabs).getNextStartedActivity());
		assertEquals("http://127.0.0.1:18080/feedback/comment?version=1&cis=100200300&type=P", loaded(tabs));
		submitFeedbackCard(loaded(tabs));
		// Signed in, the form carries the customer's cis.
		assertEquals("100200300", server.feedback.get(0).get("cis"));
		reachClose(tabs);
		// Signed in, the close address takes the tab back to Contact Us instead of finishing an
		// activity.
		assertTrue(currentFragment(tabs) instanceof ContactUs_Fragment);
		assertFalse(tabs.isFinishing());
	}

	@Test
	public void theFeedbackCardItselfAndOtherPagesDoNotClose() {
		Activity feedback = fromOptionsMenu(R.id.menu_contact);
		click(feedback, R.id.provideAppFeedback_row);
		feedback = follow(feedback);
		WebView wv = webView(feedback);
		// The card's own address at page start does not close the screen, and a link to another
		// page is not overridden.
		shadowOf(wv).getWebViewClient().onPageStarted(wv, loaded(feedback), null);
		assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://127.0.0.1:18080/agreements/privacy.html"));
		idle();
		assertFalse(feedback.isFinishing());
		// The close address is overridden and finishes the screen even with a query string added.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, CLOSE + "?done=1"));
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void helpListsTheCategoriesAndATopicOpensItsPage() throws Exception {
		FragmentActivity help = (FragmentActivity) fromOptionsMenu(R.id.menu_help);
		assertTrue(help instanceof Help_Screen);
		ListView list = (ListView) help.findViewById(android.R.id.list);
		// The list has 11 entries, and entry 1 is Accounts.
		assertEquals(11, list.getAdapter().getCount());
		View accounts = list.getAdapter().getView(1, null, list);
		assertEquals("Accounts", ((TextView) accounts.findViewById(R.id.title)).getText().toString());
		list.performItemClick(accounts, 1, 1);
		idle();
		assertTrue(currentFragment(help) instanceof Help_Detail_Fragment);
		// A topic loads its bundled asset page; Accounts loads help2.html, and the asset's heading
		// is checked below.
		assertEquals("file:///android_asset/help2.html", loaded(help));
		try (InputStream page = help.getAssets().open("help2.html")) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>Accounts</h2>"));
		}

		help.onBackPressed();
		idle();
		list = (ListView) help.findViewById(android.R.id.list);
		// Entry 9 opens another list rather than a page, so a Help_Fragment takes the place of the
		// top list.
		list.performItemClick(list.getAdapter().getView(9, null, list), 9, 9);
		idle();
		assertTrue(currentFragment(help) instanceof Help_Fragment);
		list = (ListView) help.findViewById(android.R.id.list);
		View privacy = list.getAdapter().getView(3, null, list);
		assertEquals("Privacy Policy", ((TextView) privacy.findViewById(R.id.title)).getText().toString());
		list.performItemClick(privacy, 3, 3);
		idle();
		assertTrue(currentFragment(help) instanceof Help_Detail_Fragment);
		// The privacy topic loads from the server's agreements path instead of an asset.
		assertTrue(loaded(help), loaded(help).startsWith("http://127.0.0.1:18080/agreements/"));
	}

	@Test
	public void infoShowsTheVersionAndBuildInformation() {
		Activity info = fromOptionsMenu(R.id.menu_info);
		assertTrue(info instanceof Info_Screen);
		assertEquals("Version 1.0", text(info, R.id.appVersion));
		String build = text(info, R.id.appBuildInfo);
		assertTrue(build, build.contains("Version code:    1"));
		// The build information is filled in but hidden until a long press on the container.
		assertEquals(View.GONE, info.findViewById(R.id.appBuildInfo).getVisibility());
		info.findViewById(R.id.infoContainer).performLongClick();
		assertEquals(View.VISIBLE, info.findViewById(R.id.appBuildInfo).getVisibility());
	}

	@Test
	public void theMenuFollowsTheLogLevelAndTheSignIn() {
		Activity help = fromOptionsMenu(R.id.menu_help);
		// With the default log level, before sign-in, the menu shows three items.
		assertEquals(List.of(R.id.menu_help, R.id.menu_info, R.id.menu_contact), menuItems(help));
		// The current activity stored in the session is replaced by a DebugBuildActivity, whose
		// log level adds the send-log item.
		Session.setVal("currentActivity", Robolectric.buildActivity(DebugBuildActivity.class).create().get());
		assertEquals(List.of(R.id.menu_help, R.id.menu_info, R.id.menu_contact, R.id.menu_sendLogInfo), menuItems(help));

		InternalTab_Screen tabs = signIn(0, "alice", "Sunny#Day42");
		// After sign-in logout appears, and send-log is hidden until the debug activity is stored
		// again.
		assertEquals(List.of(R.id.menu_help, R.id.menu_info, R.id.menu_contact, R.id.menu_logout), menuItems(tabs));
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag("TAB-LOCATIONS");
		// The locations tab adds its ATM item.
		assertTrue(menuItems(tabs).contains(R.id.menu_atms));
		assertFalse(menuItems(tabs).contains(R.id.menu_sendLogInfo));
		Session.setVal("currentActivity", Robolectric.buildActivity(DebugBuildActivity.class).create().get());
		assertTrue(menuItems(tabs).contains(R.id.menu_sendLogInfo));

		shadowOf(tabs).clickMenuItem(R.id.menu_help);
		idle();
		// Signed in, help switches to its tab instead of starting a screen.
		assertEquals("TAB-HELP", ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		assertNull("signed in, help is a tab", shadowOf(tabs).getNextStartedActivity());
	}

	/** logcat is a device program: the build puts its stand-in (stubs/bin) on the tests' PATH. */
	@Test
	public void sendLogInfoWritesTheLogFileAndOffersItToAMailApp() throws Exception {
		Activity info = fromOptionsMenu(R.id.menu_info);
		Session.setVal("currentActivity", Robolectric.buildActivity(DebugBuildActivity.class).create().get());
		assertTrue(menuItems(info).contains(R.id.menu_sendLogInfo));
		shadowOf(info).clickMenuItem(R.id.menu_sendLogInfo);
		final Intent[] chooser = new Intent[1];
		// The intent is captured inside the lambda through a one-element array, because
		// getNextStartedActivity removes it from the queue of started intents.
		waitFor("the mail app chooser", () -> (chooser[0] = shadowOf(info).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("app log as of"));
		String file = String.valueOf(mail.getParcelableExtra(Intent.EXTRA_STREAM));
		// The attachment must be a file URI ending in logcat_ and .txt.
		assertTrue(file, file.matches("file:/.*/logcat_.*\\.txt"));
		assertNotNull(mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
		java.io.File log = new java.io.File(android.net.Uri.parse(file).getPath());
		waitFor("the log file removed, the app being in front again", () -> !log.exists());
	}
}
