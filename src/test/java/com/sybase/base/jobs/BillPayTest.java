/*
 * Drives the bill pay screens end to end under Robolectric against the test server's bank data:
 * each test signs in through billPay, clicks rows, fills the app's text-entry dialogs and asserts
 * on the fragment held in the main content frame. The helpers share one flow. show waits for a
 * fragment type. list waits for an exact row count and lays the list out so that row and tapRow
 * can find its child views. texts flattens any view tree into '|'-joined text, which row,
 * dialogShowing and the calendar helpers match against. The date tests read the calendar dialog's
 * month title and day cells to work out which days can be picked.
 */
package com.sybase.base.jobs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.sybase.base.AppTest;
import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.Util;
import com.sybase.base.fragments.BillPay_BillerDetails_Fragment;
import com.sybase.base.fragments.BillPay_CancelledPayments_Fragment;
import com.sybase.base.fragments.BillPay_Confirm_Fragment;
import com.sybase.base.fragments.BillPay_Details_Fragment;
import com.sybase.base.fragments.BillPay_Fragment;
import com.sybase.base.fragments.BillPay_MakePayment_Fragment;
import com.sybase.base.fragments.BillPay_Payee_List_Fragment;
import com.sybase.base.fragments.BillPay_Payee_ManageFragment;
import com.sybase.base.fragments.BillPay_Payees_Fragment;
import com.sybase.base.fragments.BillPay_PendingPayments_Fragment;
import com.sybase.base.fragments.BillPay_RecentPayments_Fragment;
import com.sybase.base.fragments.BillPay_Verify_Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BillPayTest extends AppTest {
	@Test
	public void paysABillWithMemo() {
		// billPay returns only once the menu's disabled overlay is gone, so the menu rows can be
		// clicked right away.
		InternalTab_Screen tabs = billPay("alice", "Sunny#Day42");
		click(tabs, R.id.rowMakePayment);
		show(tabs, BillPay_MakePayment_Fragment.class);
		// The pay-from name is filled in after the fragment appears, so its text is polled before
		// the payee row is used.
		waitFor("pay-from account", () -> text(tabs, R.id.payFromName).equals("Everyday Checking"));
		click(tabs, R.id.rowPayee);
		// list returns only when the adapter holds exactly 4 rows, not counting headers and
		// footers, so a wrong payee count fails here rather than in tapRow.
		ListView list = list(tabs, BillPay_Payees_Fragment.class, 4);
		tapRow(list, "Dr. Susan Park Dental");
		show(tabs, BillPay_MakePayment_Fragment.class);
		waitFor("payee", () -> text(tabs, R.id.makePaymentPayeeName).equals("Dr. Susan Park Dental"));
		click(tabs, R.id.rowAmount);
		// enter writes into the latest dialog, which is the amount prompt opened by the row click,
		// and then presses OK; the amount 64.25 comes back formatted as $64.25.
		enter("64.25");
		assertEquals("$64.25", text(tabs, R.id.payBillAmount));
		click(tabs, R.id.next);
		show(tabs, BillPay_Verify_Fragment.class);
		waitFor("verify", () -> text(tabs, R.id.payee).equals("Dr. Susan Park Dental"));
		assertEquals("Everyday Checking", text(tabs, R.id.fromaccount));
		click(tabs, R.id.enterMemoRow);
		enter("Filling 12/2");
		click(tabs, R.id.next);
		show(tabs, BillPay_Confirm_Fragment.class);
		// A reference number starting with BP appears only after the bank has accepted the
		// payment, so it marks the request as finished.
		waitFor("confirmation", () -> text(tabs, R.id.refnum).startsWith("BP"));
		assertEquals("$64.25", text(tabs, R.id.amount));
		assertEquals("Filling 12/2", text(tabs, R.id.memoText));
		// the bank holds it: the history asks the bank again
		click(tabs, R.id.payMoreBills);
		show(tabs, BillPay_Fragment.class);
		click(tabs, R.id.rowPaymentHistory);
		// The pending list held three payments before this test's payment, so it now needs four
		// rows, one of them with the new amount.
		assertTrue(texts(list(tabs, BillPay_PendingPayments_Fragment.class, 4)).contains("$64.25"));
	}

	@Test
	public void editsAndCancelsPendingPayments() {
		InternalTab_Screen tabs = billPay("alice", "Sunny#Day42");
		click(tabs, R.id.rowPaymentHistory);
		ListView pending = list(tabs, BillPay_PendingPayments_Fragment.class, 3);
		assertTrue(texts(row(pending, "Dr. Susan Park Dental")).contains("$75.00"));
		tapRow(pending, "Dr. Susan Park Dental");
		show(tabs, BillPay_Details_Fragment.class);
		waitFor("details", () -> text(tabs, R.id.memo).equals("Cleaning visit"));
		// The reference is kept to prove that the edit changes this same payment instead of
		// creating another one.
		String ref = text(tabs, R.id.refnum);
		// buttonsRow holds the edit and cancel actions; for a pending payment it is visible, and
		// the history test checks that it is hidden for a cancelled one.
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.buttonsRow).getVisibility());
		click(tabs, R.id.editPayment);
		show(tabs, BillPay_MakePayment_Fragment.class);
		waitFor("payment to edit", () -> text(tabs, R.id.payBillAmount).equals("$75.00"));
		assertFalse(tabs.findViewById(R.id.rowPayee).isClickable()); // the payee stays
		click(tabs, R.id.rowAmount);
		// The amount 80 must show as $80.00 on the confirmation below.
		enter("80");
		click(tabs, R.id.next);
		show(tabs, BillPay_Verify_Fragment.class);
		click(tabs, R.id.next);
		show(tabs, BillPay_Confirm_Fragment.class);
		waitFor("confirmation", () -> text(tabs, R.id.amount).equals("$80.00"));
		assertEquals(ref, text(tabs, R.id.refnum));

		// the history asks the bank again: the edited payment, then cancel the other one
		click(tabs, R.id.payMoreBills);
		show(tabs, BillPay_Fragment.class);
		click(tabs, R.id.rowPaymentHistory);
		// There are still three rows: the edit replaced the old amount instead of adding a
		// payment.
		pending = list(tabs, BillPay_PendingPayments_Fragment.class, 3);
		assertTrue(texts(row(pending, "Dr. Susan Park Dental")).contains("$80.00"));
		tapRow(pending, "Greenway Insurance");
		show(tabs, BillPay_Details_Fragment.class);
		waitFor("details", () -> text(tabs, R.id.payeeName).equals("Greenway Insurance"));
		// The prompt that follows cancels the payment on its negative button, which is why
		// BUTTON_NEGATIVE is pressed and the confirmation then reads Cancelled.
		click(tabs, R.id.cancelPayment);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		show(tabs, BillPay_Confirm_Fragment.class);
		waitFor("cancel confirmation", () -> text(tabs, R.id.amount).equals("Cancelled"));
		click(tabs, R.id.payMoreBills);
		click(tabs, R.id.rowPaymentHistory);
		// One of three payments was cancelled, so two rows remain; the same payee still appears
		// because its other payment, which is in process today, cannot be cancelled.
		pending = list(tabs, BillPay_PendingPayments_Fragment.class, 2);
		assertTrue(texts(pending).contains("Greenway Insurance")); // the one in process today stays
	}

	@Test
	public void historyReachesRecentAndCancelledPayments() {
		InternalTab_Screen tabs = billPay("alice", "Sunny#Day42");
		click(tabs, R.id.rowPaymentHistory);
		list(tabs, BillPay_PendingPayments_Fragment.class, 3);
		// The nav bar with the Pending, Recent and Cancelled buttons sits above each history list.
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.payBillsPaymentHistoryNav).getVisibility());
		click(tabs, R.id.payBillsRecentPaymentsBtn);
		ListView recent = list(tabs, BillPay_RecentPayments_Fragment.class, 5);
		assertTrue(texts(row(recent, "Metro Wireless")).contains("$86.40"));
		click(tabs, R.id.payBillsCancelledPaymentsBtn);
		ListView cancelled = list(tabs, BillPay_CancelledPayments_Fragment.class, 5);
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.payBillsPaymentHistoryNav).getVisibility());
		// The selected state marks the button of the list being shown.
		assertTrue(tabs.findViewById(R.id.payBillsCancelledPaymentsBtn).isSelected());
		tapRow(cancelled, "Dr. Susan Park Dental");
		show(tabs, BillPay_Details_Fragment.class);
		waitFor("details", () -> text(tabs, R.id.amount).equals("$40.00"));
		// A cancelled payment's details hide the edit and cancel buttons.
		assertEquals(View.GONE, tabs.findViewById(R.id.buttonsRow).getVisibility());
		assertEquals("Duplicate bill", text(tabs, R.id.memo));

		// back to Pending: it alone is selected, and the next payment's details show its own memo
		pressBack(tabs);
		click(tabs, R.id.payBillsPendingPaymentsBtn);
		ListView pending = list(tabs, BillPay_PendingPayments_Fragment.class, 3);
		assertTrue(tabs.findViewById(R.id.payBillsPendingPaymentsBtn).isSelected());
		assertFalse(tabs.findViewById(R.id.payBillsCancelledPaymentsBtn).isSelected());
		tapRow(pending, "Dr. Susan Park Dental");
		show(tabs, BillPay_Details_Fragment.class);
		// $75.00 and the pending payment's own memo prove that the details screen is refilled for
		// each payment and does not keep the cancelled one's memo.
		waitFor("details", () -> text(tabs, R.id.amount).equals("$75.00"));
		assertEquals("Cleaning visit", text(tabs, R.id.memo));
	}

	@Test
	public void addsABillerFoundByNameAndOneByPhone() {
		InternalTab_Screen tabs = billPay("alice", "Sunny#Day42");
		click(tabs, R.id.rowManageBillers);
		list(tabs, BillPay_Payee_List_Fragment.class, 4);
		// Add opens a dialog that offers a directory search or manual entry; searchBtn chooses the
		// directory.
		click(tabs, R.id.addPayeeBtn);
		ShadowDialog.getLatestDialog().findViewById(R.id.searchBtn).performClick();
		idle();
		searchDirectory(tabs, "harbor");
		// Two directory entries match the word.
		ListView found = list(tabs, BillPay_Payee_List_Fragment.class, 2);
		assertEquals("Payees matching your search:", text(tabs, R.id.searchResult_message));
		// Rows of the payee list are driven by raw touch events; dx 0 makes a tap, and a sideways
		// dx of 300 later makes a swipe.
		touch(row(found, "Harbor Gas & Light"), 0);
		show(tabs, BillPay_Payee_ManageFragment.class);
		waitFor("form", () -> text(tabs, R.id.payee_name).equals("Harbor Gas & Light"));
		// A payee chosen from the directory keeps its name locked.
		assertFalse(tabs.findViewById(R.id.payee_name).isEnabled());
		assertFalse(tabs.findViewById(R.id.payee_addpayee_doneButton).isEnabled()); // account number required
		// The account number has to be typed twice and both entries must match.
		type(tabs, R.id.payee_accountNumber, "GL-55012");
		type(tabs, R.id.payee_confirmAccountNumber, "GL-55012");
		type(tabs, R.id.payee_nickname, "Gas");
		click(tabs, R.id.payee_addpayee_doneButton);
		// The new payee makes five rows and shows its nickname.
		ListView mine = list(tabs, BillPay_Payee_List_Fragment.class, 5);
		assertTrue(texts(row(mine, "Harbor Gas & Light")).contains("Gas"));

		click(tabs, R.id.addPayeeBtn);
		ShadowDialog.getLatestDialog().findViewById(R.id.searchBtn).performClick();
		idle();
		searchDirectory(tabs, "(888) 555-0144");
		found = list(tabs, BillPay_Payee_List_Fragment.class, 1);
		// A phone number search gets its own heading, different from the name search.
		assertEquals("Payees matching this phone number:", text(tabs, R.id.searchResult_message));
		touch(row(found, "Northeast Cable TV"), 0);
		show(tabs, BillPay_Payee_ManageFragment.class);
		waitFor("form", () -> text(tabs, R.id.payee_name).equals("Northeast Cable TV"));
		type(tabs, R.id.payee_accountNumber, "77120");
		type(tabs, R.id.payee_confirmAccountNumber, "77120");
		address(tabs, "9 Cable Way", "Springfield", "MA", "01103");
		click(tabs, R.id.payee_addpayee_doneButton);
		// The second added payee brings the list to six.
		mine = list(tabs, BillPay_Payee_List_Fragment.class, 6);
		row(mine, "Northeast Cable TV");
	}

	@Test
	public void addsModifiesAndDeletesABillerTypedIn() {
		// This leaves the manual-entry form open with only the name typed in.
		InternalTab_Screen tabs = newBillerTypedIn("Lakeside Lawn Care");
		type(tabs, R.id.payee_phone, "6175550199");
		address(tabs, "4 Pond Rd", "Newton", "MA", "02458");
		click(tabs, R.id.payee_addpayee_doneButton);
		ListView mine = list(tabs, BillPay_Payee_List_Fragment.class, 5);

		touch(row(mine, "Lakeside Lawn Care"), 0);
		show(tabs, BillPay_Payee_ManageFragment.class);
		waitFor("form", () -> text(tabs, R.id.payee_street).equals("4 Pond Rd"));
		// Opening an existing payee turns the done button into Update.
		assertEquals("Update", text(tabs, R.id.payee_addpayee_doneButton));
		type(tabs, R.id.payee_nickname, "Lawn");
		click(tabs, R.id.payee_addpayee_doneButton);
		mine = list(tabs, BillPay_Payee_List_Fragment.class, 5);
		// texts ends each TextView with '|', so "Lawn|" matches only a text that ends in Lawn,
		// such as the nickname; the name "Lakeside Lawn Care|" does not match.
		assertTrue(texts(row(mine, "Lakeside Lawn Care")).contains("Lawn|"));

		touch(row(mine, "Lakeside Lawn Care"), 0);
		show(tabs, BillPay_Payee_ManageFragment.class);
		// The delete prompt confirms on its positive button.
		click(tabs, R.id.payee_addpayee_deleteButton);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The deleted payee takes the list back to four rows.
		mine = list(tabs, BillPay_Payee_List_Fragment.class, 4);
		assertFalse(texts(mine).contains("Lakeside"));

		// a swipe deletes too, but the bank keeps a payee with payments scheduled
		touch(row(mine, "Dr. Susan Park Dental"), 300);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The swipe's delete request is refused, and the refusal appears as a dialog that names
		// the payee.
		dialogShowing("Please cancel the scheduled payments to Dr. Susan Park Dental");
	}

	@Test
	public void theDeletePromptCancelledWithBackLeavesDeleteWorkingAndThePhoneKeepsTenDigits() {
		InternalTab_Screen tabs = billPay("alice", "Sunny#Day42");
		click(tabs, R.id.rowManageBillers);
		touch(row(list(tabs, BillPay_Payee_List_Fragment.class, 4), "Dr. Susan Park Dental"), 0);
		show(tabs, BillPay_Payee_ManageFragment.class);
		waitFor("form", () -> text(tabs, R.id.payee_street).equals("12 Elm St"));
		// The phone field already holds a full ten-digit number, so a digit inserted at its start
		// must be dropped and the text left unchanged.
		String phone = text(tabs, R.id.payee_phone);
		((EditText) tabs.findViewById(R.id.payee_phone)).getText().insert(0, "1"); // typed at the start of a full number
		assertEquals(phone, text(tabs, R.id.payee_phone));
		click(tabs, R.id.payee_addpayee_deleteButton);
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		prompt.cancel(); // Back instead of No
		idle();
		click(tabs, R.id.payee_addpayee_deleteButton);
		// A new, showing prompt proves that cancelling the first one with Back left the delete
		// button working.
		assertTrue("no delete prompt after Back on the first", ShadowAlertDialog.getLatestDialog() != prompt && ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theBillerFilterSkipsEmptyWords() {
		InternalTab_Screen tabs = billPay("alice", "Sunny#Day42");
		click(tabs, R.id.rowManageBillers);
		list(tabs, BillPay_Payee_List_Fragment.class, 4);
		// The leading space would split off an empty first word; the filter still finds one row.
		type(tabs, R.id.editText_PayeeSearch, " dental");
		row(list(tabs, BillPay_Payee_List_Fragment.class, 1), "Dr. Susan Park Dental");
		// The double space gives an empty middle word, and the two real words still select one
		// payee.
		type(tabs, R.id.editText_PayeeSearch, "metro  wireless");
		row(list(tabs, BillPay_Payee_List_Fragment.class, 1), "Metro Wireless");
	}

	@Test
	public void paysABillDueWithTheMinimumAmount() {
		InternalTab_Screen tabs = billPay("alice", "Sunny#Day42");
		// The badge counts the bills that are due, two for this user.
		waitFor("bills due badge", () -> text(tabs, R.id.billsDueBadge).equals("2"));
		click(tabs, R.id.rowBillsDue);
		ListView bills = list(tabs, BillPay_Payees_Fragment.class, 2);
		assertTrue(texts(row(bills, "Harbor Electric Company")).contains("142.37"));
		// arrow takes the row's last child, which opens the bill details.
		arrow(row(bills, "Harbor Electric Company")).performClick();
		idle();
		show(tabs, BillPay_BillerDetails_Fragment.class);
		waitFor("bill details", () -> text(tabs, R.id.minAmount).equals("$35.00"));
		assertEquals("$142.37", text(tabs, R.id.fullAmount));
		assertEquals("Other Amount", text(tabs, R.id.otherAmountLabel));
		assertEquals("$128.90", text(tabs, R.id.payment1amount)); // its recent payments, newest first
		assertEquals("$131.12", text(tabs, R.id.payment2amount));
		// The minimum-payment row carries $35.00 into the payment form.
		click(tabs, R.id.minPaymentRow);
		show(tabs, BillPay_MakePayment_Fragment.class);
		waitFor("amount", () -> text(tabs, R.id.payBillAmount).equals("$35.00"));
		assertEquals("Harbor Electric Company", text(tabs, R.id.makePaymentPayeeName));
		click(tabs, R.id.next);
		show(tabs, BillPay_Verify_Fragment.class);
		click(tabs, R.id.next);
		show(tabs, BillPay_Confirm_Fragment.class);
		waitFor("confirmation", () -> text(tabs, R.id.refnum).startsWith("BP"));
		// the paid bill leaves the cached bills due and the badge count
		click(tabs, R.id.payMoreBills);
		show(tabs, BillPay_Fragment.class);
		// After the payment the badge drops from 2 to 1.
		waitFor("bills due badge", () -> text(tabs, R.id.billsDueBadge).equals("1"));
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void continueNeedsPayeeAmountAndDate() {
		InternalTab_Screen tabs = billPay("alice", "Sunny#Day42");
		click(tabs, R.id.rowMakePayment);
		show(tabs, BillPay_MakePayment_Fragment.class);
		waitFor("pay-from account", () -> text(tabs, R.id.payFromName).equals("Everyday Checking"));
		assertFalse(tabs.findViewById(R.id.next).isEnabled());
		// The amount row cannot be clicked until a payee has been chosen.
		assertFalse(tabs.findViewById(R.id.rowAmount).isClickable());
		click(tabs, R.id.next); // the disabled button's handler still names what is missing
		dialogShowing(tabs.getString(R.string.billpaySelectErrMsg));
		click(tabs, R.id.rowPayee);
		tapRow(list(tabs, BillPay_Payees_Fragment.class, 4), "Greenway Insurance");
		show(tabs, BillPay_MakePayment_Fragment.class);
		waitFor("payee", () -> text(tabs, R.id.makePaymentPayeeName).equals("Greenway Insurance"));
		assertTrue(tabs.findViewById(R.id.rowAmount).isClickable());
		assertFalse(tabs.findViewById(R.id.next).isEnabled()); // no amount yet
		click(tabs, R.id.rowAmount);
		// 12.x is rejected, and the latest dialog then shows the invalid-amount text; enter("45")
		// below writes into whatever dialog is latest.
		enter("12.x");
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(tabs.getString(R.string.invalid_amount)));
		enter("45");
		// Payee, amount and the date filled in by default together enable Continue.
		assertTrue(tabs.findViewById(R.id.next).isEnabled());
	}

	@Test
	public void calendarOffersNoWeekendAndNoDayBeforeTheEarliest() {
		InternalTab_Screen tabs = billPay("alice", "Sunny#Day42");
		click(tabs, R.id.rowMakePayment);
		show(tabs, BillPay_MakePayment_Fragment.class);
		click(tabs, R.id.rowPayee);
		tapRow(list(tabs, BillPay_Payees_Fragment.class, 4), "Dr. Susan Park Dental"); // 5 business days ahead
		show(tabs, BillPay_MakePayment_Fragment.class);
		click(tabs, R.id.rowAmount);
		enter("30");
		// The date row already holds the earliest allowed day for this payee.
		String earliest = text(tabs, R.id.payBillDate);
		Calendar first = parse(earliest);
		Calendar min = Calendar.getInstance();
		// This counts five business days forward from today, skipping weekends. Starting on a
		// Friday, for example, Saturday and Sunday are skipped, Monday through Friday count 1 to
		// 5, and min lands on the next Friday.
		for (int n = 0; n < 5; ) {
			min.add(Calendar.DAY_OF_YEAR, 1);
			if (min.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && min.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) n++;
		}
		// day() sets min to midnight, to match the parsed date, which has no time of day; without
		// it the same calendar day would compare as earlier.
		assertFalse(first.before(day(min)));
		click(tabs, R.id.rowDate);
		Dialog cal = ShadowDialog.getLatestDialog();
		// Every day the calendar lets the user tap must be on or after the earliest day and must
		// be a weekday.
		for (Calendar d : clickableDays(cal)) {
			assertFalse(d.before(first));
			assertTrue(d.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && d.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
		}
		cal.findViewById(R.id.btnNextMonth).performClick();
		idle();
		// The first day that can be picked in the next month.
		Calendar later = clickableDays(cal).get(0);
		pickDay(cal, later);
		assertEquals(Util.getDateString(Util.calendarToLong(later)), text(tabs, R.id.payBillDate));
		click(tabs, R.id.next);
		show(tabs, BillPay_Verify_Fragment.class);
		click(tabs, R.id.next);
		show(tabs, BillPay_Confirm_Fragment.class);
		// The picked day carries through Verify to the confirmation.
		waitFor("confirmation", () -> text(tabs, R.id.date).equals(Util.getDateString(Util.calendarToLong(later))));
	}

	@Test
	public void billAmountsWarnBelowTheMinimumAndAboveTheBalanceAndAfterTheDueDate() {
		InternalTab_Screen tabs = billPay("alice", "Sunny#Day42");
		click(tabs, R.id.rowBillsDue);
		arrow(row(list(tabs, BillPay_Payees_Fragment.class, 2), "Harbor Electric Company")).performClick();
		idle();
		show(tabs, BillPay_BillerDetails_Fragment.class);
		waitFor("bill details", () -> text(tabs, R.id.fullAmount).equals("$142.37"));
		click(tabs, R.id.fullPaymentRow);
		show(tabs, BillPay_MakePayment_Fragment.class);
		waitFor("amount", () -> text(tabs, R.id.payBillAmount).equals("$142.37"));
		click(tabs, R.id.rowAmount);
		// 20 is below the bill's $35.00 minimum.
		enter("20");
		dialogShowing(tabs.getString(R.string.billpayLessThanMinimum)).dismiss();
		click(tabs, R.id.rowAmount);
		// 150 is above the $142.37 balance.
		enter("150");
		dialogShowing(tabs.getString(R.string.billpayGreaterThanBalance)).dismiss();
		click(tabs, R.id.rowDate);
		Dialog cal = ShadowDialog.getLatestDialog();
		cal.findViewById(R.id.btnNextMonth).performClick();
		idle();
		cal.findViewById(R.id.btnNextMonth).performClick(); // the bill is due within 9 days
		idle();
		// The first day that can be picked two months ahead lies after the due date, so picking it
		// shows the after-due-date warning.
		pickDay(cal, clickableDays(cal).get(0));
		dialogShowing(tabs.getString(R.string.billpayAfterDueDate));
	}

	@Test
	public void theBankRefusesTheSamePaymentTwice() {
		InternalTab_Screen tabs = billPay("alice", "Sunny#Day42");
		// Both passes use the same payee, the same amount and the default date. The first pass
		// goes through to the confirmation and back to the menu; the second is stopped at Verify.
		for (int i = 0; i < 2; i++) {
			click(tabs, R.id.rowMakePayment);
			show(tabs, BillPay_MakePayment_Fragment.class);
			click(tabs, R.id.rowPayee);
			tapRow(list(tabs, BillPay_Payees_Fragment.class, 4), "Dr. Susan Park Dental");
			show(tabs, BillPay_MakePayment_Fragment.class);
			click(tabs, R.id.rowAmount);
			enter("30");
			click(tabs, R.id.next);
			show(tabs, BillPay_Verify_Fragment.class);
			click(tabs, R.id.next);
			if (i == 0) {
				show(tabs, BillPay_Confirm_Fragment.class);
				click(tabs, R.id.payMoreBills);
				show(tabs, BillPay_Fragment.class);
			}
		}
		dialogShowing(tabs.getString(R.string.BPPmtDuplicateMsg));
		// The refusal keeps the user on Verify instead of moving on to the confirmation.
		assertTrue(currentFragment(tabs) instanceof BillPay_Verify_Fragment);
	}

	@Test
	public void payeeFieldsFollowTheLayoutExpressionsAndTheBanksZipAndDuplicateChecks() {
		InternalTab_Screen tabs = newBillerTypedIn("Lakeside Lawn Care");
		// Each value breaks one field rule: the street is only a number, the city contains a
		// digit, and the zip fails the zip rule.
		address(tabs, "44", "Newton1", "MA", "00000");
		assertFalse(tabs.findViewById(R.id.payee_addpayee_doneButton).isEnabled()); // phone required
		// Nine digits, one fewer than a full phone number.
		type(tabs, R.id.payee_phone, "617555019");
		// The two account numbers differ.
		type(tabs, R.id.payee_accountNumber, "A-1");
		type(tabs, R.id.payee_confirmAccountNumber, "A-2");
		click(tabs, R.id.payee_addpayee_doneButton);
		// All five errors come back in a single alert, so each message is looked for in that
		// alert's joined text.
		String shown = texts(dialogShowing(tabs.getString(R.string.payeeAddPayee_errorTitle)).getWindow().getDecorView());
		for (int msg : new int[] { R.string.billpayManagePayeesStreetExceptionError, R.string.billpayManagePayeesCityError,
				R.string.ManageBillerZipCodeNotValid, R.string.billpayManagePayeesPhoneError, R.string.payeeAddPayee_accountErrorMessage })
			assertTrue(tabs.getString(msg), shown.contains(tabs.getString(msg)));
		Alerts.getInstance().dismissAlert();

		// the bank's checks: a directory payee's zip, then a payee already on the list
		pressBack(tabs);
		list(tabs, BillPay_Payee_List_Fragment.class, 4);
		click(tabs, R.id.addPayeeBtn);
		ShadowDialog.getLatestDialog().findViewById(R.id.searchBtn).performClick();
		idle();
		searchDirectory(tabs, "electric");
		touch(row(list(tabs, BillPay_Payee_List_Fragment.class, 1), "Harbor Electric Company"), 0);
		show(tabs, BillPay_Payee_ManageFragment.class);
		type(tabs, R.id.payee_accountNumber, "88120045");
		type(tabs, R.id.payee_confirmAccountNumber, "88120045");
		// The bank rejects this zip for this directory payee.
		type(tabs, R.id.payee_zip, "02101");
		click(tabs, R.id.payee_addpayee_doneButton);
		dialogShowing(tabs.getString(R.string.ManageBillerZipCodeNotValid));
		Alerts.getInstance().dismissAlert();
		// With a zip the bank accepts, the request gets as far as the duplicate check, because
		// this payee is already on the list.
		type(tabs, R.id.payee_zip, "02205");
		click(tabs, R.id.payee_addpayee_doneButton);
		dialogShowing("already on your payee list");
	}

	@Test
	public void aUserNotEnrolledIsSentBackFromTheBillPayTab() {
		// The enrolled flag is set to false on the server before sign-in; signIn(0) starts on the
		// first tab, and the bill pay tab is then chosen by its tag.
		server.bank().user("alice").props.put("enrolledbillpay", "false");
		InternalTab_Screen tabs = signIn(0, "alice", "Sunny#Day42");
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		host.setCurrentTabByTag("TAB-BILLPAY");
		idle();
		AlertDialog notEnrolled = (AlertDialog) dialogShowing(tabs.getString(R.string.billpay_payee_notEnrolledMessage));
		notEnrolled.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming the not-enrolled message switches back to the accounts tab.
		assertEquals("TAB-ACCOUNTS", host.getCurrentTabTag());
	}

	// ---- helpers ----

	/** Signs in on the Bill Pay entry and waits for the bill pay menu. */
	static InternalTab_Screen billPay(String user, String password) {
		// The null check is needed because the condition is evaluated before the bill pay layout
		// may be on screen.
		InternalTab_Screen tabs = signIn(1, user, password);
		waitFor("bill pay menu with the payees loaded", () -> tabs.findViewById(R.id.billpayDisabled) != null
				&& tabs.findViewById(R.id.billpayDisabled).getVisibility() == View.GONE);
		return tabs;
	}

	/** alice's Manage Billers, Add, typed in by hand: the biller form with the name filled. */
	static InternalTab_Screen newBillerTypedIn(String name) {
		InternalTab_Screen tabs = billPay("alice", "Sunny#Day42");
		click(tabs, R.id.rowManageBillers);
		list(tabs, BillPay_Payee_List_Fragment.class, 4);
		click(tabs, R.id.addPayeeBtn);
		// manualBtn chooses entry by hand instead of the directory search.
		ShadowDialog.getLatestDialog().findViewById(R.id.manualBtn).performClick();
		idle();
		show(tabs, BillPay_Payee_ManageFragment.class);
		type(tabs, R.id.payee_name, name);
		return tabs;
	}

	/**
	 * Only the fragment's type is checked; idle() runs after the match so the fragment's pending
	 * work can settle before the caller reads its views, and the unchecked cast holds because the
	 * type was just matched.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T show(InternalTab_Screen tabs, Class<T> type) {
		waitFor(type.getSimpleName(), () -> type.isInstance(tabs.getSupportFragmentManager().findFragmentById(R.id.mainfragmentcontent)));
		idle();
		return (T) tabs.getSupportFragmentManager().findFragmentById(R.id.mainfragmentcontent);
	}

	/** The list of the fragment shown once it holds n rows (headers aside), laid out. */
	static ListView list(InternalTab_Screen tabs, Class<? extends Fragment> type, int n) {
		waitFor(n + " rows in " + type.getSimpleName(), () -> {
			Fragment f = tabs.getSupportFragmentManager().findFragmentById(R.id.mainfragmentcontent);
			// Each step is checked for null because the condition can run while the fragment is
			// still being replaced or before its view exists.
			ListView l = f != null && type.isInstance(f) && f.getView() != null ? (ListView) f.getView().findViewById(android.R.id.list) : null;
			// Headers and footers are left out of the count: a list with one header and four
			// payees has getCount() 5 and matches n = 4.
			return l != null && l.getAdapter() != null && l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount() == n;
		});
		ListView l = (ListView) tabs.getSupportFragmentManager().findFragmentById(R.id.mainfragmentcontent).getView().findViewById(android.R.id.list);
		// A ListView creates its child views only during layout. A 480 by 4000 pixel layout makes
		// room for many rows, so row can find them among the children; a row past that height is
		// not a child.
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 4000);
		return l;
	}

	/** The row of the list that shows the text. */
	static View row(ListView l, String text) {
		// Only the laid-out children are searched, and the first row whose joined text contains
		// the string is returned.
		for (int i = 0; i < l.getChildCount(); i++)
			if (texts(l.getChildAt(i)).contains(text)) return l.getChildAt(i);
		throw new AssertionError("no row " + text + " in " + texts(l));
	}

	static void tapRow(ListView l, String text) {
		View r = row(l, text);
		// The adapter position and id come from the row view itself, so headers are counted the
		// same way the list counts them.
		int pos = l.getPositionForView(r);
		l.performItemClick(r, pos, l.getAdapter().getItemId(pos));
		idle();
	}

	/** All texts below the view, joined by '|'. */
	static String texts(View v) {
		// A TextView, EditText included, ends the recursion with its text and a '|'; a view that
		// is neither a TextView nor a ViewGroup adds nothing.
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}


	/** Types the text into the directory search and starts the search. */
	static void searchDirectory(InternalTab_Screen tabs, String text) {
		show(tabs, BillPay_Payee_List_Fragment.class);
		// The field is typed into only once the search-again button shows, so the text goes to the
		// search layout.
		waitFor("search field", () -> tabs.findViewById(R.id.searchResult_searchAgainButton).getVisibility() == View.VISIBLE);
		type(tabs, R.id.editText_PayeeSearch, text);
		click(tabs, R.id.searchResult_searchAgainButton);
	}

	static void address(InternalTab_Screen tabs, String street, String city, String state, String zip) {
		type(tabs, R.id.payee_street, street);
		type(tabs, R.id.payee_city, city);
		Spinner s = (Spinner) tabs.findViewById(R.id.payee_state);
		// The index comes from the same abbreviation array the spinner is matched against; indexOf
		// gives -1 when the abbreviation is not in it.
		s.setSelection(java.util.Arrays.asList(tabs.getResources().getStringArray(R.array.state_abbreviations)).indexOf(state));
		idle();
		type(tabs, R.id.payee_zip, zip);
	}

	/** A tap on the view (dx 0) or a sideways swipe of dx pixels. */
	static void touch(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		// Both events share the down time t. The up event comes 50 ms later at x + dx, so dx 0
		// reads as a tap and dx 300 as a sideways swipe.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
		idle();
	}


	/** The "&gt;" of a payee row, which opens the biller's details. */
	static View arrow(View row) {
		ViewGroup g = (ViewGroup) row;
		return g.getChildAt(g.getChildCount() - 1);
	}


	/** The calendar days of the shown month that can be tapped, in order. */
	static List<Calendar> clickableDays(Dialog cal) {
		// The grid also shows days of the neighbouring months. The first cell numbered 1 turns in
		// on and the next 1 turns it off, so only the shown month's days are kept.
		GridView g = (GridView) cal.findViewById(R.id.griddays);
		List<Calendar> days = new ArrayList<Calendar>();
		// The first and last words of the title, the month name and the year, are rebuilt as
		// "month 1, year" so that parse accepts them.
		String[] title = ((TextView) cal.findViewById(R.id.monthYearTitle)).getText().toString().split(" ");
		Calendar month = parse(title[0] + " 1, " + title[title.length - 1]);
		boolean in = false;
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh cell, so its clickable state is
			// the one the adapter sets for that position.
			View v = g.getAdapter().getView(i, null, g);
			// The cell's joined text without '|' must be just the day number, or parseInt throws.
			int d = Integer.parseInt(texts(v).replace("|", ""));
			if (d == 1) in = !in;
			if (in && v.isClickable()) {
				// Each day is cloned from the month so that the entries stay independent.
				Calendar c = (Calendar) month.clone();
				c.set(Calendar.DAY_OF_MONTH, d);
				days.add(c);
			}
		}
		return days;
	}

	static void pickDay(Dialog cal, Calendar day) {
		GridView g = (GridView) cal.findViewById(R.id.griddays);
		boolean in = false;
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			View v = g.getAdapter().getView(i, null, g);
			int d = Integer.parseInt(texts(v).replace("|", ""));
			// The same toggle on day 1 as in clickableDays, so a day number from a neighbouring
			// month is never clicked.
			if (d == 1) in = !in;
			if (in && d == day.get(Calendar.DAY_OF_MONTH)) {
				v.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no day " + day.getTime());
	}

	/** A date as the app shows it ("December 24, 2026"), at midnight. */
	static Calendar parse(String s) {
		try {
			Calendar c = Calendar.getInstance();
			// Locale.US lets English month names parse whatever the default locale is; the pattern
			// has no time, so the result is at midnight.
			c.setTime(new SimpleDateFormat("MMMM d, yyyy", Locale.US).parse(s));
			return c;
		} catch (ParseException e) {
			throw new AssertionError(s, e);
		}
	}

	static Calendar day(Calendar c) {
		// The caller's Calendar is cloned, so only the copy is set to midnight.
		Calendar d = (Calendar) c.clone();
		d.set(Calendar.HOUR_OF_DAY, 0);
		d.set(Calendar.MINUTE, 0);
		d.set(Calendar.SECOND, 0);
		d.set(Calendar.MILLISECOND, 0);
		return d;
	}


	static void pressBack(InternalTab_Screen tabs) {
		tabs.onBackPressed();
		idle();
	}

	/** Types into the text-entry dialog shown last and presses its OK button. */
	static void enter(String s) {
		// The text and the OK press go to whichever dialog was shown last.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dlgTextField)).setText(s);
		d.findViewById(R.id.dlgOkBtn).performClick();
		idle();
	}

	/** Waits until a dialog on screen shows the text. */
	static Dialog dialogShowing(String text) {
		// The one-element array carries the match out of the lambda, which can only capture
		// effectively final locals.
		final Dialog[] found = new Dialog[1];
		waitFor("a dialog showing " + text, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) {
					found[0] = d;
					return true;
				}
			return false;
		});
		return found[0];
	}
}
