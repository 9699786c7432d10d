/*
 * Checks what the test user sees when signing in to pay people: the three-page walkthrough on the
 * first visit, and no walkthrough once the bank keeps the splash flag. It also checks the alert
 * each account status produces. Status and flag live in the bank's per-user props, which the tests
 * set or read directly.
 */
package com.sybase.base.jobs;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.fragments.PayPeople_PayAPerson_Fragment;
import com.sybase.base.fragments.PayPeople_WalkThrough_Fragment;

import android.widget.TabHost;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PayPeopleSignOnTest extends PayPeopleBaseTest {
	@Test
	public void walkThroughShowsThreePagesOnceThenSignsOn() {
		// Signs in without payPeople(), which would set the splash flag, so the walkthrough is
		// shown.
		InternalTab_Screen tabs = signIn(3, "alice", "Sunny#Day42");
		shown(tabs, PayPeople_WalkThrough_Fragment.class);
		assertEquals("Welcome (1 of 3)", text(tabs, R.id.headerTitle));
		click(tabs, R.id.dlgNextBtn);
		assertEquals("Welcome (2 of 3)", text(tabs, R.id.headerTitle));
		click(tabs, R.id.dlgNextBtn);
		assertEquals("Welcome (3 of 3)", text(tabs, R.id.headerTitle));
		// On the last page the next button reads "Done", and tapping it ends the walkthrough and
		// opens the pay form.
		assertEquals("Done", text(tabs, R.id.dlgNextBtn));
		click(tabs, R.id.dlgNextBtn);
		shown(tabs, PayPeople_PayAPerson_Fragment.class);
		waitFor("the from account", () -> text(tabs, R.id.ppPayAPersonFromAcctName).startsWith("Everyday Checking"));
		// Finishing the walkthrough stores "1" under popMoneySplashFlag at the bank, which is why
		// the second sign-in below goes straight to the pay form.
		waitFor("the flag kept by the bank", () -> "1".equals(server.bank().user("alice").props.get("popMoneySplashFlag")));

		InternalTab_Screen again = signIn(3, "alice", "Sunny#Day42");
		shown(again, PayPeople_PayAPerson_Fragment.class);
		waitFor("the from account", () -> text(again, R.id.ppPayAPersonFromAcctName).startsWith("Everyday Checking"));
	}

	@Test
	public void eachUserStatusAtSignOnShowsItsOwnMessage() {
		// Each status is put in the user's props before payPeople() signs in again, and alert()
		// waits for the dialog whose text holds the given word.
		server.bank().user("alice").props.put("payPeopleStatus", "Suspended");
		payPeople();
		assertEquals("Service Suspended / Your Pay People service is suspended. For help, call Customer Service at 1-800-555-0100.",
				alert("suspended"));

		// A numeric status code selects the enrollment-problem message.
		server.bank().user("alice").props.put("payPeopleStatus", "100100409");
		payPeople();
		assertEquals("Enrollment Problem / We could not complete your Pay People enrollment. Please call us at 1-800-555-0100.",
				alert("enrollment"));

		server.bank().user("alice").props.put("payPeopleStatus", "Closed");
		InternalTab_Screen tabs = payPeople();
		assertEquals("Service Unavailable / We are unable to complete your request at this time. For help, call Customer Service at 1-800-555-0100.",
				alert("unable"));
		// After the Closed alert the tab host goes back to the accounts tab.
		waitFor("the previous tab", () -> "TAB-ACCOUNTS".equals(((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTabTag()));

		// carol's Pay People is locked: the bank's title and message, the support phone in place of "@"
		server.bank().user("carol").login = "plain";
		payPeople("carol", "Maple&Leaf9");
		assertEquals("Pay People Locked / Your Pay People service is locked. Please call us at 1-800-555-0100 to unlock it.",
				alert("locked"));
	}
}
