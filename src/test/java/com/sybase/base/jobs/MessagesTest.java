/*
 * Exercises the signed-in Messages tab against the bank server's mail store. Each test signs the
 * test user in, selects the Messages tab and waits for the inbox. It then drives the list, the
 * long-press bubble popup, the message detail and the compose dialog. Results are checked on
 * screen (rows read through the adapter, the tab badge, dialogs) and at the bank through the
 * user's Bank.Mail records. waitFor polls until both the bank and the screen reflect the change.
 * openMessages assigns tabs, and every test calls it first.
 */
package com.sybase.base.jobs;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sybase.base.AppTest;
import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.Session;
import com.sybase.base.fragments.Messages_Detail_Fragment;
import com.sybase.base.fragments.Messages_Fragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import bankserver.Bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages and alerts: the Messages tab, reading, deleting and writing messages. */
public class MessagesTest extends AppTest {
	private InternalTab_Screen tabs;

	/** Signs alice in and taps the Messages tab; returns once the inbox is there. */
	private void openMessages() {
		tabs = signIn(0, "alice", "Sunny#Day42");
		// Robolectric's TabHost keeps the tabs without their indicator views: select the tab as its tap does.
		TabHost th = (TabHost) tabs.findViewById(android.R.id.tabhost);
		th.setCurrentTabByTag("TAB-MESSAGES");
		idle();
		assertEquals("TAB-MESSAGES", th.getCurrentTabTag());
		// The inbox counts as ready only when Session's "messages_retrieved" is TRUE and the
		// messages fragment is current. Boolean.TRUE.equals treats a missing value as false.
		waitFor("the inbox", () -> Boolean.TRUE.equals(Session.getVal("messages_retrieved")) && currentFragment(tabs) instanceof Messages_Fragment);
	}

	private ListView list() {
		return (ListView) tabs.findViewById(android.R.id.list);
	}

	private View row(int i) {
		return list().getAdapter().getView(i, null, list());
	}

	private String rowText(int i, int id) {
		return ((TextView) row(i).findViewById(id)).getText().toString();
	}

	private int rowIcon(int i) {
		// Compares icons by the drawable resource they were created from.
		return shadowOf(((ImageView) row(i).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	private TextView badge() {
		TabHost th = (TabHost) tabs.findViewById(android.R.id.tabhost);
		TabHost.TabSpec spec = shadowOf(th).getSpecByTag("TAB-MESSAGES");
		// The badge is the tabBadge view inside the Messages tab's indicator, reached through the
		// TabSpec's shadow.
		return (TextView) ((org.robolectric.shadows.ShadowTabHost.ShadowTabSpec) org.robolectric.shadow.api.Shadow.extract(spec)).getIndicatorAsView().findViewById(R.id.tabBadge);
	}

	private void open(int i) {
		list().performItemClick(row(i), i, i);
		idle();
		assertTrue(currentFragment(tabs) instanceof Messages_Detail_Fragment);
	}

	/** Long-presses row i and returns the bubble's item views by their titles. */
	private List<TextView> bubble(int i) {
		// Calls the list's long-click listener directly. The popup's content holds one TextView
		// per bubble item, in display order. Each call opens a new popup, so callers call bubble
		// again before each use.
		list().getOnItemLongClickListener().onItemLongClick(list(), row(i), i, i);
		idle();
		ViewGroup track = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		List<TextView> items = new ArrayList<TextView>();
		for (int k = 0; k < track.getChildCount(); k++) {
			items.add((TextView) track.getChildAt(k));
		}
		return items;
	}

	private static List<String> titles(List<TextView> items) {
		List<String> l = new ArrayList<String>();
		for (TextView t : items) {
			l.add(t.getText().toString());
		}
		return l;
	}

	private static TextView item(List<TextView> items, String title) {
		for (TextView t : items) {
			if (t.getText().toString().equals(title)) {
				return t;
			}
		}
		// Fails with the titles that are present, so a missing item is easy to diagnose.
		throw new AssertionError("no " + title + " in " + titles(items));
	}

	/**
	 * Looks up the first of the user's mails at the bank with this subject.
	 */
	private Bank.Mail mail(String subject) {
		for (Bank.Mail m : server.bank().user("alice").mails) {
			if (subject.equals(m.subject)) {
				return m;
			}
		}
		throw new AssertionError("no mail " + subject);
	}

	/**
	 * Returns the first sent mail, or null. The compose test checks that none exists before its
	 * first send.
	 */
	private Bank.Mail sent() {
		for (Bank.Mail m : server.bank().user("alice").mails) {
			if (m.sent) {
				return m;
			}
		}
		return null;
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** True when the latest dialog shows this message (the app's alert dialog). */
	private static boolean shown(String message) {
		Dialog d = dialog();
		View m = d == null ? null : d.findViewById(R.id.dlgMessage);
		return d.isShowing() && m instanceof TextView && message.equals(((TextView) m).getText().toString());
	}

	/** Lets the app's delayed steps (animations before a redraw) run. */
	private static void later(int ms) {
		// Advances the main looper's clock by ms and runs every task that falls due, including
		// delayed redraws after a deletion animation.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	private static String dialogText(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	@Test
	public void listsUnreadMessagesAndAlertsWithTheCountOnTheTabBadge() {
		openMessages();
		// Three unread items: one alert and two messages; the badge shows the same count, 3.
		assertEquals(3, list().getAdapter().getCount());
		assertEquals("Alert", rowText(0, R.id.fromLine));
		assertEquals("Low balance alert", rowText(0, R.id.subjectLine));
		assertEquals(R.drawable.ic_notification_alert_normal, rowIcon(0));
		assertEquals("Customer Service", rowText(1, R.id.fromLine));
		assertEquals("Your new debit card", rowText(1, R.id.subjectLine));
		assertEquals(R.drawable.ic_notification_msg_normal, rowIcon(1));
		assertEquals("Statement ready", rowText(2, R.id.subjectLine));
		// The body line keeps the "&" of the message text.
		assertTrue(rowText(2, R.id.bodyLine).endsWith("Call us at 1-800-555-0100 & we will help."));
		assertEquals(View.VISIBLE, badge().getVisibility());
		assertEquals("3", badge().getText().toString());
	}

	@Test
	public void openingAMessageShowsItAndMarksItRead() {
		openMessages();
		open(1);
		assertEquals("Your new debit card", text(tabs, R.id.subjectLine));
		assertTrue(text(tabs, R.id.bodyLine).startsWith("Your new debit card is on its way."));
		// Opening a message marks it Read at the bank, and the badge drops from 3 to 2.
		waitFor("the mail read at the bank", () -> mail("Your new debit card").status.equals("Read"));
		assertEquals("2", badge().getText().toString());

		tabs.onBackPressed();
		idle();
		// Back in the list, only the opened message's icon changes to the read form.
		assertEquals(R.drawable.ic_notification_msg_read, rowIcon(1));
		assertEquals(R.drawable.ic_notification_alert_normal, rowIcon(0));
	}

	@Test
	public void deletesFromTheBubbleAndFromTheOpenMessage() {
		openMessages();
		// A message's bubble has three items: Reply, Delete and New Message.
		assertEquals(titles(bubble(1)).toString(), 3, bubble(1).size());
		item(bubble(1), "Delete").performClick();
		waitFor("the mail deleted at the bank", () -> mail("Your new debit card").deleted);
		// Deleting row 1 leaves 2 rows; Statement ready moves up to row 1, and the badge shows 2.
		assertEquals(2, list().getAdapter().getCount());
		assertEquals("Statement ready", rowText(1, R.id.subjectLine));
		assertEquals("2", badge().getText().toString());

		open(0);
		assertEquals("Low balance alert", text(tabs, R.id.subjectLine));
		click(tabs, R.id.deleteMessageButton);
		waitFor("the alert deleted at the bank", () -> mail("Low balance alert").deleted);
		waitFor("the next message shown", () -> {
			// Each poll advances the clock by a second, so the delayed switch to the next message
			// gets time to run.
			later(1000);
			return "Statement ready".equals(text(tabs, R.id.subjectLine));
		});
		assertFalse(mail("Statement ready").deleted);
	}

	@Test
	public void writesANewMessageAndAsksForAMissingSubjectOrBody() {
		openMessages();
		open(1);
		click(tabs, R.id.sendMessageButton);
		assertTrue(dialog().isShowing());
		dialog().findViewById(R.id.dlgOkBtn).performClick();
		// Validation with both fields empty asks for both; a subject alone asks for the message,
		// and a body alone asks for the subject. Until both are filled, the dialog stays open and
		// nothing is sent.
		assertEquals("Please enter a subject and a message.", dialogText(R.id.dlgErrorMessage));
		((TextView) dialog().findViewById(R.id.dlgSubject)).setText("Card limit");
		dialog().findViewById(R.id.dlgOkBtn).performClick();
		assertEquals("Please enter a message.", dialogText(R.id.dlgErrorMessage));
		((TextView) dialog().findViewById(R.id.dlgSubject)).setText("");
		((TextView) dialog().findViewById(R.id.dlgMessageBody)).setText("Please raise my limit.");
		dialog().findViewById(R.id.dlgOkBtn).performClick();
		assertEquals("Please enter a subject.", dialogText(R.id.dlgErrorMessage));
		assertTrue(dialog().isShowing());
		assertEquals(null, sent());

		((TextView) dialog().findViewById(R.id.dlgSubject)).setText("Card limit");
		// Captured before OK because dialog() returns the latest dialog, which becomes the
		// acknowledgement once the message is sent.
		Dialog compose = dialog();
		compose.findViewById(R.id.dlgOkBtn).performClick();
		assertFalse(compose.isShowing());
		waitFor("the message at the bank", () -> sent() != null);
		assertEquals("Card limit", sent().subject);
		assertEquals("Please raise my limit.", sent().body);
		waitFor("the acknowledgement", () -> shown("Your message has been sent."));
	}

	@Test
	public void newMessageShowsTheSubjectHintAndDropsInvalidBodyCharacters() {
		openMessages();
		item(bubble(0), "New Message").performClick();
		idle();
		assertEquals(tabs.getString(R.string.subjectHint), ((TextView) dialog().findViewById(R.id.dlgSubject)).getHint().toString());
		((TextView) dialog().findViewById(R.id.dlgMessageBody)).setText("Fee is 5% <high>");
		// The characters %, < and > are dropped as they are typed, and the spaces stay: "Fee is 5%
		// <high>" becomes "Fee is 5 high".
		assertEquals("Fee is 5 high", dialogText(R.id.dlgMessageBody));
	}

	@Test
	public void aReplyTakesTheSubjectWithThePrefixAndQuotesTheBody() {
		openMessages();
		// An alert's bubble offers no Reply.
		assertFalse("alerts take no reply", titles(bubble(0)).contains("Reply"));
		assertEquals("[Reply, Delete, New Message]", titles(bubble(1)).toString());
		item(bubble(1), "Reply").performClick();
		idle();
		// A reply hides the editable subject and shows a fixed subject with the "RE: " prefix.
		assertEquals(View.GONE, dialog().findViewById(R.id.dlgSubject).getVisibility());
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.dlgReplySubject).getVisibility());
		assertEquals("RE: Your new debit card", dialogText(R.id.dlgReplySubject));
		String body = dialogText(R.id.dlgMessageBody);
		assertTrue(body, body.endsWith("----- Original Message -----\nYour new debit card is on its way. It should arrive within 7 to 10 business days."));
		((TextView) dialog().findViewById(R.id.dlgMessageBody)).setText("Thanks, it came today." + body);
		dialog().findViewById(R.id.dlgOkBtn).performClick();
		waitFor("the reply at the bank", () -> sent() != null);
		assertEquals("RE: Your new debit card", sent().subject);
		assertTrue(sent().body.startsWith("Thanks, it came today.\n\n----- Original Message -----\nYour new debit card"));
	}

	@Test
	public void deletingTheLastOpenMessageShowsTheOneBeforeIt() {
		openMessages();
		// Row 2 is the last message, so after the deletion the detail moves to the one before it.
		open(2);
		click(tabs, R.id.deleteMessageButton);
		waitFor("the mail deleted at the bank", () -> mail("Statement ready").deleted);
		waitFor("the one before shown", () -> {
			later(1000);
			return "Your new debit card".equals(text(tabs, R.id.subjectLine));
		});
		assertFalse(mail("Your new debit card").deleted);
		// Session's "mail_List" keeps the 2 remaining items.
		assertEquals(2, ((java.util.List<?>) Session.getVal("mail_List")).size());
	}

	@Test
	public void deletingEveryMessageShowsTheEmptyNoticeWhoseBubbleOffersOnlyANewMessage() {
		openMessages();
		String[] subjects = { "Low balance alert", "Your new debit card", "Statement ready" };
		for (int k = 0; k < subjects.length; k++) {
			String subject = subjects[k];
			// left counts the rows expected after this deletion: 2, then 1, then 0.
			int left = subjects.length - 1 - k;
			// a tap while the last deletion is still finishing does nothing (actionClicked): the user taps again
			waitFor(subject + " deleted at the bank", () -> {
				if (!mail(subject).deleted) item(bubble(0), "Delete").performClick();
				return mail(subject).deleted;
			});
			// While messages remain, the list must have left rows and a different first row. After
			// the last deletion, the empty notice replaces the list.
			waitFor(subject + " gone from the list", () -> left == 0 ? "You have no messages.".equals(text(tabs, R.id.nomessages))
					: list().getAdapter().getCount() == left && !subject.equals(rowText(0, R.id.subjectLine)));
		}
		assertEquals("You have no messages.", text(tabs, R.id.nomessages));
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.nomessages).getVisibility());
		assertEquals(View.GONE, list().getVisibility());
		// The badge is hidden when no unread items remain.
		assertEquals(View.GONE, badge().getVisibility());

		((View) tabs.findViewById(R.id.nomessages).getParent()).performLongClick();
		idle();
		ViewGroup track = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// On the empty notice, the bubble has a single item, New Message.
		assertEquals(1, track.getChildCount());
		assertEquals("New Message", ((TextView) track.getChildAt(0)).getText().toString());
	}
}
