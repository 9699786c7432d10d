/*
 * Walks the send-money flow of the pay form: choosing a payee, then the amount, date, speed and
 * message, then the verify and confirm screens. It also covers the limits and the extra identity
 * steps that large or risky amounts trigger. toContact() opens the pay form and returns once the
 * chosen contact is filled in as payee. amountAndSend() is the short path that other test classes
 * also use. Results are checked on screen and against the bank's checking balance, which starts at
 * 325075 cents.
 */
package com.sybase.base.jobs;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.fragments.PayPeople_ContactList_Fragment;
import com.sybase.base.fragments.PayPeople_PayAPerson_Confirm_Fragment;
import com.sybase.base.fragments.PayPeople_PayAPerson_Fragment;
import com.sybase.base.fragments.PayPeople_PayAPerson_Verify_Fragment;

import android.view.View;
import android.widget.GridView;

import com.sybase.base.common.Dialog_Calendar;
import com.sybase.base.fragments.PayPeople_PayAPerson_Message_Fragment;

import com.sybase.base.common.Dialog_TextEntry;
import com.sybase.base.fragments.PayPeople_SharedSecret_Fragment;
import com.sybase.base.fragments.PayPeople_VerificationQuestions_Fragment;

import org.junit.Test;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PayPeopleSendMoneyTest extends PayPeopleBaseTest {
	/** Opens pay-a-person and picks the contact; returns when the speed row is filled. */
	private InternalTab_Screen toContact(String name) {
		InternalTab_Screen tabs = payPeople();
		shown(tabs, PayPeople_PayAPerson_Fragment.class);
		// The from account has to be filled before the To row is tapped, since the wait is on that
		// text first.
		waitFor("the from account", () -> text(tabs, R.id.ppPayAPersonFromAcctName).startsWith("Everyday Checking"));
		click(tabs, R.id.rowPayAPersonTo);
		shown(tabs, PayPeople_ContactList_Fragment.class);
		tapContact(tabs, name, false);
		shown(tabs, PayPeople_PayAPerson_Fragment.class);
		waitFor("the payee", () -> text(tabs, R.id.ppPayAPersonToName).equals(name));
		return tabs;
	}

	@Test
	public void paysAPersonWithDateSpeedFeeAndMessageThroughVerifyAndConfirm() {
		InternalTab_Screen tabs = toContact("Ann Lee");
		assertEquals("Send to ann.lee@example.com", text(tabs, R.id.ppPayAPersonToMethod));
		click(tabs, R.id.rowPayAPersonAmount);
		// The amount goes in through the shared text-entry dialog, and once it is accepted the
		// speed row fills with its default.
		enter("25.00");
		waitFor("the speed", () -> text(tabs, R.id.ppPayAPersonDeliverySpeed).startsWith("Standard"));
		assertEquals("$25.00", text(tabs, R.id.ppPayAPersonAmount));

		click(tabs, R.id.rowPayAPersonDate);
		Dialog_Calendar cal = Dialog_Calendar.getInstance();
		// Moving to the next month makes the picked date later than today, which is why the
		// payment ends up scheduled.
		cal.findViewById(R.id.btnNextMonth).performClick();
		GridView days = (GridView) cal.findViewById(R.id.griddays);
		// Taps the first clickable day. The loop checks cal.isShowing() on each pass and stops
		// once the dialog closes, so only one day is picked.
		for (int i = 0; cal.isShowing() && i < days.getAdapter().getCount(); i++) {
			View day = days.getAdapter().getView(i, null, days);
			if (day.isClickable()) day.performClick();
		}
		idle();
		// The pay form shows the date in long form, for example "March 5, 2025"; reformat turns it
		// into the verify screen's "03/05/2025".
		String sendDate = text(tabs, R.id.ppPayAPersonSendDate);

		click(tabs, R.id.rowPayAPersonDeliverySpeed);
		choose("Next Day");
		assertEquals("Next Day delivery", text(tabs, R.id.ppPayAPersonDeliverySpeed));
		// Next Day carries a $5.00 fee, so the verify screen's total becomes $25.00 + $5.00 =
		// $30.00.
		assertEquals("$5.00 Fee", text(tabs, R.id.ppPayAPersonDeliverySpeedInfo));

		click(tabs, R.id.rowPayAPersonMsg);
		shown(tabs, PayPeople_PayAPerson_Message_Fragment.class);
		type(tabs, R.id.editText_MessageText, "Thanks for the tickets");
		click(tabs, R.id.ppMessageDoneBtn);
		shown(tabs, PayPeople_PayAPerson_Fragment.class);
		waitFor("the message", () -> text(tabs, R.id.ppPayAPersonMsg).equals("Thanks for the tickets"));

		click(tabs, R.id.next);
		shown(tabs, PayPeople_PayAPerson_Verify_Fragment.class);
		assertEquals("Ann Lee", text(tabs, R.id.recentActivity_to1));
		assertEquals("$30.00", text(tabs, R.id.recentActivity_total));
		assertEquals(reformat(sendDate), text(tabs, R.id.recentActivity_sendDateStr));
		assertTrue(text(tabs, R.id.recentActivity_delivery).endsWith("($5.00)"));
		assertEquals("Thanks for the tickets", text(tabs, R.id.recentActivity_comments));
		click(tabs, R.id.next);
		shown(tabs, PayPeople_PayAPerson_Confirm_Fragment.class);
		// a later date: scheduled, nothing taken from the account yet
		assertEquals("pending", text(tabs, R.id.recentActivity_status));
		assertFalse(text(tabs, R.id.recentActivity_referenceNumber).isEmpty());
		// With a future send date nothing is taken from the account, so the balance is still
		// 325075.
		assertEquals(325075, checking());
	}

	@Test
	public void aPayeePickedInsteadOfAnotherIsOfferedOnlyTheSpeedsThatReachIt() {
		InternalTab_Screen tabs = toContact("Ann Lee");
		click(tabs, R.id.rowPayAPersonAmount);
		enter("25.00");
		waitFor("the speed", () -> text(tabs, R.id.ppPayAPersonDeliverySpeed).startsWith("Standard"));
		// For an email payee the speed chooser arrow is visible, meaning more than one speed is
		// offered.
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.ivDeliverySpeedSelect).getVisibility());
		click(tabs, R.id.rowPayAPersonTo);
		shown(tabs, PayPeople_ContactList_Fragment.class);
		tapContact(tabs, "Priya Shah", false);
		shown(tabs, PayPeople_PayAPerson_Fragment.class);
		assertEquals("Send to Checking xxxx8812", text(tabs, R.id.ppPayAPersonToMethod));
		click(tabs, R.id.rowPayAPersonAmount);
		enter("25.00");
		// After the payee changes, the speed row refills; also waiting for Continue to be enabled
		// ensures the form has finished updating before the arrow is checked.
		waitFor("the speed", () -> text(tabs, R.id.ppPayAPersonDeliverySpeed).startsWith("Standard") && tabs.findViewById(R.id.next).isEnabled());
		// an account token gets Standard only: no speed chooser
		assertEquals("speed chooser arrow", View.INVISIBLE, tabs.findViewById(R.id.ivDeliverySpeedSelect).getVisibility());
	}

	/** Enters the amount and waits for the default speed; then taps Continue and Confirm on the verify screen. */
	static void amountAndSend(InternalTab_Screen tabs, String amount) {
		click(tabs, R.id.rowPayAPersonAmount);
		enter(amount);
		waitFor("the speed", () -> text(tabs, R.id.ppPayAPersonDeliverySpeed).startsWith("Standard") && tabs.findViewById(R.id.next).isEnabled());
		click(tabs, R.id.next);
		shown(tabs, PayPeople_PayAPerson_Verify_Fragment.class);
		click(tabs, R.id.next);
	}

	@Test
	public void amountsTooLowOrTooHighAreRefusedAndKeepContinueDisabled() {
		InternalTab_Screen tabs = toContact("Ann Lee");
		click(tabs, R.id.rowPayAPersonAmount);
		// 0.50 is refused: the alert names the minimum, the amount stays empty and Continue stays
		// disabled.
		enter("0.50");
		alert("less than the minimum");
		assertEquals("", text(tabs, R.id.ppPayAPersonAmount));
		assertFalse(tabs.findViewById(R.id.next).isEnabled());
		// The entry dialog stays open after a refusal, so the next enter() types into the same
		// dialog.
		assertTrue(Dialog_TextEntry.getInstance().isShowing());
		enter("3000.00");
		alert("more than the maximum");
		assertEquals("", text(tabs, R.id.ppPayAPersonAmount));
		assertFalse(tabs.findViewById(R.id.next).isEnabled());
		enter("20.00");
		waitFor("continue enabled", () -> tabs.findViewById(R.id.next).isEnabled());
		// An accepted amount closes the dialog and shows the amount formatted with a dollar sign.
		assertFalse(Dialog_TextEntry.getInstance().isShowing());
		assertEquals("$20.00", text(tabs, R.id.ppPayAPersonAmount));
	}

	@Test
	public void aLargeEmailPaymentFirstTakesTheRecipientsMobileNumber() {
		InternalTab_Screen tabs = toContact("Marco Rossi");
		click(tabs, R.id.rowPayAPersonAmount);
		// At 600.00 an email payee needs identity verification, so the flow detours to the
		// shared-secret screen before the amount is kept.
		enter("600.00");
		alert("must verify their identity");
		shown(tabs, PayPeople_SharedSecret_Fragment.class);
		// Marco's mobile number is suspended: shown as such, not offered
		assertEquals("(617) 555-0102", text(tabs, R.id.sharedsecret_suspended_phone0));
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.LL_sharedsecret_suspended_phone0).getVisibility());
		click(tabs, R.id.llMobileBtn);
		// The mobile number may be typed already formatted; Done goes back to the pay form with
		// the $600.00 amount kept.
		type(tabs, R.id.editText_ContactPhoneToken, "(617) 555-0199");
		click(tabs, R.id.doneBtn);
		shown(tabs, PayPeople_PayAPerson_Fragment.class);
		waitFor("the speed", () -> tabs.findViewById(R.id.next).isEnabled());
		assertEquals("$600.00", text(tabs, R.id.ppPayAPersonAmount));
		click(tabs, R.id.next);
		shown(tabs, PayPeople_PayAPerson_Verify_Fragment.class);
		click(tabs, R.id.next);
		shown(tabs, PayPeople_PayAPerson_Confirm_Fragment.class);
		// Sent at once after confirm: 325075 - 60000 = 265075 cents.
		assertEquals(325075 - 60000, checking());
	}

	@Test
	public void aRiskyPaymentIsSentOnceTheQuestionsAreAnsweredRight() {
		InternalTab_Screen tabs = toContact("Tom Baker");
		// 1200.00 goes through verify and confirm but stops at the verification questions, and the
		// balance is unchanged until they are answered.
		amountAndSend(tabs, "1200.00");
		shown(tabs, PayPeople_VerificationQuestions_Fragment.class);
		assertEquals("Which of these streets have you lived on?", text(tabs, R.id.Question1Text));
		assertEquals(325075, checking());
		// These two choices are the answers this test treats as right; wrong ones lead to a held
		// payment, which the to-do test covers.
		click(tabs, R.id.Answer1_2);
		click(tabs, R.id.Answer2_1);
		click(tabs, R.id.submitPPVerification);
		shown(tabs, PayPeople_PayAPerson_Confirm_Fragment.class);
		assertEquals("Pending", text(tabs, R.id.recentActivity_status));
		// Once the answers pass, the payment is sent: 325075 - 120000 = 205075 cents.
		assertEquals(325075 - 120000, checking());
	}

	private static String reformat(String longDate) {
		try {
			// Both formats use Locale.US so month names parse the same on any machine; a date that
			// does not parse becomes an AssertionError and fails the test.
			return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new SimpleDateFormat("MMMM d, yyyy", Locale.US).parse(longDate));
		} catch (ParseException e) {
			throw new AssertionError(e);
		}
	}
}
