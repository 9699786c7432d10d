/*
 * Follows a held payment from the moment it is held until it is released from the to-do list. A
 * $1200 payment answered wrongly twice is held. The next sign-in raises the hold as the user's
 * status, and its dialog leads to the to-dos. Answering correctly there sends the money and sets
 * the status to "Success". rows() reads the to-do list, and answer() fills one verification
 * question.
 */
package com.sybase.base.jobs;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.fragments.PayPeople_ContactList_Fragment;
import com.sybase.base.fragments.PayPeople_PayAPerson_Fragment;
import com.sybase.base.fragments.PayPeople_ToDo_Fragment;
import com.sybase.base.fragments.PayPeople_TransHoldMitigate_Confirm_Fragment;
import com.sybase.base.fragments.PayPeople_TransHoldMitigate_Verify_Fragment;
import com.sybase.base.fragments.PayPeople_VerificationQuestions_Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class PayPeopleToDoTest extends PayPeopleBaseTest {
	/**
	 * Rows without a subjectLine view are section titles; item rows become "subject | amount", so
	 * an item with no amount ends in "| ".
	 */
	private static List<String> rows(InternalTab_Screen tabs) {
		ListView lv = (ListView) tabs.findViewById(android.R.id.list);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			TextView subject = (TextView) v.findViewById(R.id.subjectLine);
			l.add(subject == null ? ((TextView) v.findViewById(R.id.title)).getText().toString()
					: subject.getText() + " | " + ((TextView) v.findViewById(R.id.amount)).getText());
		}
		return l;
	}

	private static void answer(InternalTab_Screen tabs, String question, int a1, int a2) {
		shown(tabs, PayPeople_VerificationQuestions_Fragment.class);
		// Successive questions reuse the same fragment class, so the wait is on the question text,
		// not just on the fragment being shown.
		waitFor("the question " + question, () -> text(tabs, R.id.Question1Text).equals(question));
		click(tabs, a1);
		click(tabs, a2);
		click(tabs, R.id.submitPPVerification);
	}

	@Test
	public void aHeldPaymentIsListedFirstAndReleasedThroughItsVerification() {
		InternalTab_Screen tabs = payAPerson();
		click(tabs, R.id.rowPayAPersonTo);
		shown(tabs, PayPeople_ContactList_Fragment.class);
		tapContact(tabs, "Tom Baker", false);
		shown(tabs, PayPeople_PayAPerson_Fragment.class);
		PayPeopleSendMoneyTest.amountAndSend(tabs, "1200.00");
		// wrong answers twice: the payment is held
		answer(tabs, "Which of these streets have you lived on?", R.id.Answer1_1, R.id.Answer2_2);
		// The second wrong attempt puts the payment on hold, with an alert saying so and no money
		// taken.
		answer(tabs, "In which city was your first job?", R.id.Answer1_1, R.id.Answer2_1);
		alert("on hold for review");
		// alerted holds the dialog alert() last found; dismissing it clears the screen before the
		// next sign-in.
		alerted.dismiss();
		assertEquals(325075, checking());

		// at the next sign-on the hold is the user's status; its dialog leads to the to-dos
		InternalTab_Screen again = payPeople();
		alert("on hold for review");
		// The positive button of the status alert is what opens the to-do list.
		alerted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		shown(again, PayPeople_ToDo_Fragment.class);
		// The adapter is null-checked because the list may not have one yet; more than one row
		// means items beyond the first section title.
		waitFor("the to-dos", () -> ((ListView) again.findViewById(android.R.id.list)).getAdapter() != null
				&& ((ListView) again.findViewById(android.R.id.list)).getAdapter().getCount() > 1);
		// The held payment is the first item under "High Priority", at position 1 after the title
		// at position 0.
		assertEquals(Arrays.asList("High Priority", "Payment On Hold | $1200.00", "Payment Request | $35.00", "Money Waiting | $20.00",
				"Other Items", "Confirm Your Email | "), rows(again));

		ListView lv = (ListView) again.findViewById(android.R.id.list);
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		idle();
		shown(again, PayPeople_TransHoldMitigate_Verify_Fragment.class);
		assertEquals("Tom Baker", text(again, R.id.transHold_to1));
		// The mitigate button starts the same verification questions; right answers release the
		// hold.
		click(again, R.id.mitigate);
		answer(again, "Which of these streets have you lived on?", R.id.Answer1_2, R.id.Answer2_1);
		alert("released");
		alerted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		shown(again, PayPeople_TransHoldMitigate_Confirm_Fragment.class);
		// Releasing sends the payment: 325075 - 120000 = 205075 cents, and the user's status
		// becomes "Success".
		assertEquals(325075 - 120000, checking());
		assertEquals("Success", server.bank().user("alice").props.get("payPeopleStatus"));
	}
}
