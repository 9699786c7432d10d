/*
 * Drives the recent-activity list of the pay-people screens on the signed-in test user's pay form
 * and checks its rows, the detail screen behind each entry, and cancelling a scheduled payment.
 * recentActivity() opens the list from the pay form. rows() turns each list row into one
 * comparable string. tapRow() opens the entry at a list position. Each test returns to the list
 * with Back, then waits for it to fill again before reading or tapping rows.
 */
package com.sybase.base.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.fragments.PayPeople_RecentActivity_Detail_Fragment;
import com.sybase.base.fragments.PayPeople_RecentActivity_Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class PayPeopleActivityTest extends PayPeopleBaseTest {
	/**
	 * Starts from the pay form, which payAPerson leaves with its from account filled, then
	 * switches to the recent-activity tab. It returns only once the list fragment is resumed and
	 * its adapter holds rows.
	 */
	private InternalTab_Screen recentActivity() {
		InternalTab_Screen tabs = payAPerson();
		click(tabs, R.id.payPeopleRecentActivityBtn);
		shown(tabs, PayPeople_RecentActivity_Fragment.class);
		ListView lv = (ListView) tabs.findViewById(android.R.id.list);
		// More than one row is required, so a lone section title is not taken as a loaded list.
		waitFor("the activities", () -> lv.getAdapter().getCount() > 1);
		return tabs;
	}

	/** Each row: a section title, or "to/from | type/status | amount". */
	private static List<String> rows(InternalTab_Screen tabs) {
		ListView lv = (ListView) tabs.findViewById(android.R.id.list);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			// Section title rows have no tofrom view, so a null here picks the title text;
			// activity rows join three fields with " | ", which the test uses to tell the two
			// kinds apart.
			TextView tofrom = (TextView) v.findViewById(R.id.tofrom);
			l.add(tofrom == null ? ((TextView) v.findViewById(R.id.title)).getText().toString()
					: tofrom.getText().toString().trim() + " | " + ((TextView) v.findViewById(R.id.description)).getText() + " | "
							+ ((TextView) v.findViewById(R.id.amount)).getText());
		}
		return l;
	}

	private static void tapRow(InternalTab_Screen tabs, int i) {
		ListView lv = (ListView) tabs.findViewById(android.R.id.list);
		// Builds a fresh row view for position i and passes i as both position and id; idle() then
		// runs the work the click posted, so the detail fragment can be waited for.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		idle();
	}

	@Test
	public void listsScheduledAndCompletedAndShowsTheDetailOfEachKind() {
		InternalTab_Screen tabs = recentActivity();
		List<String> rows = rows(tabs);
		assertEquals(Arrays.asList("Scheduled", "Tom Baker | Payment Sent/Scheduled | ($40.00)", "Completed",
				"Ann Lee | Payment Sent/Completed | ($45.00)", "Priya Shah | Payment Sent/Completed | ($150.00)",
				"Marco Rossi | Incoming Deposit/Deposited | $60.00", "Alice Walker | Request for Money/Unpaid | $90.00",
				"Tom Baker | Payment Request/Unpaid | ($0.00)", "Priya Shah | Invoice/Unpaid | $120.00",
				"Everyday Checking | Gift Card/Completed | $25.00"), rows);
		List<String> details = new ArrayList<String>();
		for (int i = 0; i < rows.size(); i++) {
			// Title rows such as "Scheduled" or "Completed" have no detail screen, so only rows
			// containing the separator are tapped.
			if (!rows.get(i).contains(" | ")) continue;
			tapRow(tabs, i);
			shown(tabs, PayPeople_RecentActivity_Detail_Fragment.class);
			// recentActivity_to1 does not always hold the counterparty: for the request-for-money
			// entry the expected value is other text, as the list below shows.
			details.add(text(tabs, R.id.headerTitle) + " | " + text(tabs, R.id.recentActivity_status) + " | " + text(tabs, R.id.recentActivity_to1));
			tabs.onBackPressed();
			shown(tabs, PayPeople_RecentActivity_Fragment.class);
			// The list view is looked up again after Back, and the loop waits until it has more
			// than one row before the next tapRow reads its adapter.
			ListView lv = (ListView) tabs.findViewById(android.R.id.list);
			waitFor("the activities", () -> lv.getAdapter().getCount() > 1);
		}
		assertEquals(Arrays.asList("Payment Sent | Scheduled | Tom Baker", "Payment Sent | Completed | Ann Lee",
				"Payment Sent | Completed | Priya Shah", "Incoming Deposit | Deposited | Marco Rossi", "Request for Money | Unpaid | Team lunch",
				"Payment Request | Unpaid | Tom Baker", "Invoice Received | Unpaid | Priya Shah", "Gift Card | Completed | Ann Lee"), details);
	}

	@Test
	public void cancelsAScheduledPayment() {
		InternalTab_Screen tabs = recentActivity();
		// Position 1 is the first entry under the "Scheduled" title at position 0.
		tapRow(tabs, 1);
		shown(tabs, PayPeople_RecentActivity_Detail_Fragment.class);
		assertEquals("Scheduled", text(tabs, R.id.recentActivity_status));
		click(tabs, R.id.recentActivities_cancelPaymentBtn);
		// The latest alert is the confirmation that the cancel button just opened.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The status view is checked for null before text() reads it, so the wait keeps polling
		// while that view is absent.
		waitFor("the cancelled payment", () -> tabs.findViewById(R.id.recentActivity_status) != null
				&& text(tabs, R.id.recentActivity_status).equals("Cancelled"));
		tabs.onBackPressed();
		shown(tabs, PayPeople_RecentActivity_Fragment.class);
		waitFor("the activities again", () -> rows(tabs).contains("No scheduled activity."));
		// Once the scheduled section shows its empty message, index 3 assumes the order
		// "Scheduled", the empty message, "Completed", and then the cancelled payment as the first
		// completed row.
		assertEquals("Tom Baker | Payment Sent/Cancelled | ($40.00)", rows(tabs).get(3));
	}

	@Test
	public void theCancelButtonAsksAgainAfterTheConfirmIsDismissedWithBack() {
		InternalTab_Screen tabs = recentActivity();
		tapRow(tabs, 1);
		shown(tabs, PayPeople_RecentActivity_Detail_Fragment.class);
		click(tabs, R.id.recentActivities_cancelPaymentBtn);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		first.cancel(); // as Back does
		idle();
		click(tabs, R.id.recentActivities_cancelPaymentBtn);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// A second, separate dialog has to be built after the first was cancelled; getting the
		// same instance back would mean the button reused the dismissed one.
		assertNotSame("no new confirm dialog", first, again);
		assertTrue(again.isShowing());
	}
}
