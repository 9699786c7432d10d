/*
 * Drives the transfer jobs through the tab screen under Robolectric and checks the bank's records
 * and balances after each one. The jobs covered are own-account and other-bank transfers, identity
 * questions, holds, scheduled dates, and cancelling or editing a pending transfer. Each test signs
 * alice in on the transfers tab. fillTransfer and submit walk the Make Transfer and Verify
 * fragments, and the bank is then read through acct and transfer. The default time zone is set to
 * the bank's before each test and restored after it, so dates built on the phone and at the bank
 * agree.
 */
package com.sybase.base.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.sybase.base.AppTest;
import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.common.Dialog_SingleChoiceList;
import com.sybase.base.common.Dialog_TextEntry;
import com.sybase.base.common.Dialog_TransferHold;
import com.sybase.base.fragments.Transfer_Confirm_Fragment;
import com.sybase.base.fragments.Transfer_Details_Fragment;
import com.sybase.base.fragments.Transfer_VerificationQuestions_Fragment;
import com.sybase.base.fragments.Transfer_Verify_Fragment;
import com.sybase.base.fragments.Transfers_Fragment;
import com.sybase.base.fragments.Transfers_MakeTransfer_Fragment;
import com.sybase.base.fragments.Transfers_RecentList_Fragment;
import com.sybase.base.webservices.MBWebServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.TimeZone;

import bankserver.Bank;

import static com.sybase.base.jobs.AccountsTest.await;
import static com.sybase.base.jobs.AccountsTest.choose;
import static com.sybase.base.jobs.AccountsTest.dialogMessage;
import static com.sybase.base.jobs.AccountsTest.rows;
import static com.sybase.base.jobs.AccountsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TransfersTest extends AppTest {
	/**
	 * Account ids as the bank keeps them, used with acct to read balances in cents.
	 */
	static final String CHECKING = "4417100231", SAVINGS = "4417100498", HELOC = "6620077001", OTHER_BANK = "3021558877";
	/**
	 * Holds the phone's zone so that phoneTime can restore it after each test.
	 */
	private TimeZone zone;

	/** The phone keeps the bank's time zone, so "today" is the same day on both sides at any hour. */
	@Before
	public void bankTime() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(Bank.TZ);
	}

	@After
	public void phoneTime() {
		// Restoring the zone keeps later tests from seeing the bank's zone.
		TimeZone.setDefault(zone);
	}

	// --- helpers ---

	Bank.Account acct(String id) {
		return server.bank().account(server.bank().user("alice"), id);
	}

	Bank.Transfer transfer(String id) {
		for (Bank.Transfer t : server.bank().user("alice").transfers)
			if (t.id.equals(id)) return t;
		// A missing reference number fails the test with the id in the message.
		throw new AssertionError("no transfer " + id);
	}

	static InternalTab_Screen signInToTransfers() {
		InternalTab_Screen tabs = signIn(2, "alice", "Sunny#Day42");
		TabHost th = (TabHost) tabs.findViewById(android.R.id.tabhost);
		// The sign-in may land on another tab, so the test switches tabs only when it is not
		// already on transfers.
		if (!"TAB-TRANSFERS".equals(th.getCurrentTabTag())) AccountsTest.showTab(tabs, "TAB-TRANSFERS");
		await(tabs, Transfers_Fragment.class);
		return tabs;
	}

	static void typeInDialog(String text) {
		Dialog_TextEntry d = Dialog_TextEntry.getInstance();
		// Dialog_TextEntry is reached through its single instance, which must be on screen.
		assertTrue("no text entry", d != null && d.isShowing());
		((EditText) d.findViewById(R.id.dlgTextField)).setText(text);
		d.findViewById(R.id.dlgOkBtn).performClick();
		idle();
	}

	/** Make Transfer with from, to and amount chosen; the date stays the earliest (today). */
	static void fillTransfer(InternalTab_Screen tabs, String from, String to, String amount) {
		click(tabs, R.id.rowMakeTransfer);
		await(tabs, Transfers_MakeTransfer_Fragment.class);
		// The test waits until the session holds the transfer accounts before the pickers are
		// opened.
		waitFor("transfer accounts", () -> com.sybase.base.beans.Session.getVal("transfer_accounts") != null);
		idle();
		click(tabs, R.id.rowTransferFrom);
		choose(from);
		click(tabs, R.id.rowTransferTo);
		choose(to);
		click(tabs, R.id.rowAmount);
		typeInDialog(amount);
	}

	/** Taps Next on Verify, going on past the express cut-off notice when it is that late in the day. */
	static void submit(InternalTab_Screen tabs) {
		click(tabs, R.id.next);
		AlertDialog late = ShadowAlertDialog.getLatestAlertDialog();
		// The notice is optional, so a missing or closed dialog is simply skipped.
		if (late != null && late.isShowing()) {
			late.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
	}

	/** Month/day of a day from today, as the recent list shows it. */
	static String day(int days) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.DAY_OF_MONTH, days);
		// MONTH is zero-based, hence +1. For example, on 29 January, day(5) gives "2/3".
		return (c.get(java.util.Calendar.MONTH) + 1) + "/" + c.get(java.util.Calendar.DAY_OF_MONTH);
	}

	static void answerYes() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no confirmation", d != null && d.isShowing());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Yes" is the negative button
		idle();
	}

	// --- jobs ---

	@Test
	public void makeTransferWithPaymentTypeConfirmsWithReferenceAndBalancesChange() {
		InternalTab_Screen tabs = signInToTransfers();
		fillTransfer(tabs, "Everyday Checking", "Home Equity Line", "250");
		// a line of credit offers its payment types; Regular is the default
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.rowPmtType).getVisibility());
		assertEquals("Regular Payment", text(tabs, R.id.pmtType));
		click(tabs, R.id.rowPmtType);
		choose("Principal Only");
		// The typed "250" is shown formatted as "$250.00".
		assertEquals("$250.00", text(tabs, R.id.amount));
		click(tabs, R.id.next);
		await(tabs, Transfer_Verify_Fragment.class);
		assertTrue(text(tabs, R.id.fromaccount).startsWith("Everyday Checking - "));
		assertTrue(text(tabs, R.id.toaccount).startsWith("Home Equity Line - "));
		assertEquals("Principal Only", text(tabs, R.id.paymentType));
		submit(tabs);
		await(tabs, Transfer_Confirm_Fragment.class);
		String ref = text(tabs, R.id.confirmTransferRefNum);
		Bank.Transfer t = transfer(ref);
		assertEquals("completed", t.status);
		// The bank records Principal Only as "P".
		assertEquals("P", t.pmtType);
		assertEquals("Transfer Complete", text(tabs, R.id.transferCompletedTitle));
		assertEquals("$250.00", text(tabs, R.id.amount));
		// Checking started at 325075 cents: 325075 − 25000 = 300075.
		assertEquals(300075, acct(CHECKING).balanceCents);
		assertEquals(225000, acct(HELOC).balanceCents);

		// the app fetches the balances again; back on the accounts tab they show the change
		waitFor("balances fetched", () -> MBWebServices.accounts[0].balance.equals("3000.75"));
		click(tabs, R.id.returnToAccounts);
		List<String> r = rows(AccountsTest.accounts(tabs).getListView());
		assertTrue(r.toString(), r.contains("Everyday Checking | $3,000.75 | >") && r.contains("Home Equity Line | $2,250.00 | >"));
	}

	@Test
	public void nextWaitsForEveryFieldAndAnAmountOverTodaysBalanceGivesItsMessage() {
		InternalTab_Screen tabs = signInToTransfers();
		click(tabs, R.id.rowMakeTransfer);
		await(tabs, Transfers_MakeTransfer_Fragment.class);
		waitFor("transfer accounts", () -> com.sybase.base.beans.Session.getVal("transfer_accounts") != null);
		idle();
		click(tabs, R.id.rowTransferFrom);
		choose("Rainy Day Savings");
		click(tabs, R.id.rowTransferTo);
		choose("Everyday Checking");
		// Next stays disabled until an amount is entered.
		assertFalse(tabs.findViewById(R.id.next).isEnabled());
		assertEquals("", text(tabs, R.id.amount));
		click(tabs, R.id.rowAmount);
		typeInDialog("20000");
		assertTrue(tabs.findViewById(R.id.next).isEnabled());
		click(tabs, R.id.next);
		// 20000 dollars is 2,000,000 cents, more than savings' 1,248,000. The phone refuses it,
		// stays on Make Transfer and moves nothing.
		assertEquals("The transfer amount exceeds the available balance.", dialogMessage());
		assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.mainfragmentcontent) instanceof Transfers_MakeTransfer_Fragment);
		assertEquals(1248000, acct(SAVINGS).balanceCents);
	}

	/** Starts a transfer to the other bank that needs the identity questions; returns the verification screen. */
	Transfer_VerificationQuestions_Fragment externalTransferToQuestions(InternalTab_Screen tabs) {
		fillTransfer(tabs, "Everyday Checking", "(E) Other Bank Checking", "1500");
		// the other bank's account offers delivery speeds with their fees
		waitFor("delivery speeds", () -> tabs.findViewById(R.id.rowDeliverySpeed).getVisibility() == View.VISIBLE
				&& text(tabs, R.id.deliverySpeed).length() > 0);
		assertEquals("Standard", text(tabs, R.id.deliverySpeed));
		click(tabs, R.id.rowDeliverySpeed);
		// replaceAll drops each row cell that mentions Radio, leaving only each speed's label and
		// description.
		assertEquals("[Standard - no fee | Arrives in 3 business days, Express - $5.00 fee | Arrives the next business day]",
				rows((ListView) Dialog_SingleChoiceList.getInstance().findViewById(R.id.selectList)).toString().replaceAll(" \\| [^|]*Radio[^|]*", ""));
		choose("Express - $5.00 fee");
		assertEquals("Express", text(tabs, R.id.deliverySpeed));
		click(tabs, R.id.next);
		await(tabs, Transfer_Verify_Fragment.class);
		// The Verify screen shows the speed together with its fee.
		assertEquals("Express - $5.00 fee", text(tabs, R.id.deliverySpeed));
		click(tabs, R.id.enterMemoRow);
		typeInDialog("Rent share");
		submit(tabs);
		Transfer_VerificationQuestions_Fragment q = await(tabs, Transfer_VerificationQuestions_Fragment.class);
		// two questions, 90 seconds, counting down
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.question2).getVisibility());
		// six labelled answers to each question
		for (int[] radios : new int[][] { FIRST, SECOND })
			for (int id : radios)
				assertTrue(text(tabs, id).length() > 0);
		// A value under 90 shows the timer is running. Submit stays disabled until both questions
		// are answered.
		waitFor("the countdown", () -> Integer.parseInt(text(tabs, R.id.InfoText3_seconds)) < 90);
		assertFalse(tabs.findViewById(R.id.submitTransferVerification).isEnabled());
		return q;
	}

	/** Taps the right (or a wrong) answer of the question shown in questionText among the given radio buttons. */
	void answer(InternalTab_Screen tabs, int questionText, int[] radios, boolean right) {
		String question = text(tabs, questionText);
		// Finds the bank's question whose text is on screen, then each answer whose rightness
		// matches right. It taps the first radio labelled with that answer, so with right false
		// the first wrong answer shown is used.
		for (Bank.Question q : server.bank().idvQuestions)
			if (q.text.equals(question))
				for (String[] a : q.answers)
					if (a[0].equals(q.rightAnswerId) == right)
						for (int id : radios)
							if (((RadioButton) tabs.findViewById(id)).getText().toString().equals(a[1])) {
								click(tabs, id);
								return;
							}
		// Reached only when no shown radio carries a suitable answer.
		throw new AssertionError("cannot answer " + question);
	}

	/**
	 * Radio ids for the six answers of each question, in screen order.
	 */
	static final int[] FIRST = { R.id.Answer1_1, R.id.Answer1_2, R.id.Answer1_3, R.id.Answer1_4, R.id.Answer1_5, R.id.Answer1_6 },
			SECOND = { R.id.Answer2_1, R.id.Answer2_2, R.id.Answer2_3, R.id.Answer2_4, R.id.Answer2_5, R.id.Answer2_6 };

	@Test
	public void externalTransferWithSpeedFeeAndRightAnswersIsConfirmed() {
		InternalTab_Screen tabs = signInToTransfers();
		externalTransferToQuestions(tabs);
		answer(tabs, R.id.Question1Text, FIRST, true);
		answer(tabs, R.id.Question2Text, SECOND, true);
		click(tabs, R.id.submitTransferVerification);
		await(tabs, Transfer_Confirm_Fragment.class);
		Bank.Transfer t = transfer(text(tabs, R.id.confirmTransferRefNum));
		assertEquals("pending", t.status); // sent, on its way to the other bank
		assertEquals("Rent share", t.memo);
		// 500 cents is the $5.00 express fee.
		assertEquals(500, t.feeCents);
		assertEquals("Rent share", text(tabs, R.id.memoText));
		assertEquals("alice.walker@example.com", text(tabs, R.id.confirmTransferNotifications));
		// 325075 − 150000 − 500 = 174575 cents: the amount plus the fee leave checking at once.
		assertEquals(325075 - 150000 - 500, acct(CHECKING).balanceCents);
	}

	@Test
	public void externalTransferWithWrongAnswersGoesOnHold() {
		InternalTab_Screen tabs = signInToTransfers();
		externalTransferToQuestions(tabs);
		answer(tabs, R.id.Question1Text, FIRST, true);
		answer(tabs, R.id.Question2Text, SECOND, false);
		click(tabs, R.id.submitTransferVerification);
		// A one-element array lets the lambda pass out the dialog it finds.
		final android.app.Dialog[] hold = new android.app.Dialog[1];
		waitFor("the hold dialog", () -> {
			for (android.app.Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof Dialog_TransferHold) hold[0] = d;
			return hold[0] != null;
		});
		TextView message = (TextView) hold[0].findViewById(R.id.Message);
		assertEquals("This transfer is on hold for review. Please call Customer Service for help.", message.getText().toString());
		// The first of alice's transfers is taken as the one just made. On hold, the other bank's
		// account is flagged too, and checking keeps its balance.
		Bank.Transfer t = server.bank().user("alice").transfers.get(0);
		assertEquals("hold", t.status);
		assertEquals("hold", acct(OTHER_BANK).extra.get("CEAcctStatus"));
		assertEquals(325075, acct(CHECKING).balanceCents);
	}

	@Test
	public void cancellingTheQuestionsPutsTheTransferOnHold() {
		InternalTab_Screen tabs = signInToTransfers();
		externalTransferToQuestions(tabs);
		click(tabs, R.id.cancelTransferVerification);
		// Confirming the cancel puts the transfer on hold and shows the hold dialog titled
		// Verification Cancelled.
		answerYes();
		final android.app.Dialog[] hold = new android.app.Dialog[1];
		waitFor("the hold dialog", () -> {
			for (android.app.Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof Dialog_TransferHold) hold[0] = d;
			return hold[0] != null;
		});
		assertEquals("Verification Cancelled", ((TextView) hold[0].findViewById(R.id.Title)).getText().toString());
		// The hold is recorded at the bank after the dialog appears, so it is polled for.
		waitFor("the hold", () -> "hold".equals(server.bank().user("alice").transfers.get(0).status));
		assertEquals(325075, acct(CHECKING).balanceCents);
	}

	@Test
	public void aLaterDateSchedulesTheTransferAndTheBankRefusesMoreThanTheBalance() {
		InternalTab_Screen tabs = signInToTransfers();
		// 3500 dollars is 350000 cents, over checking's 325075, but a later date is not checked
		// against the balance on the phone.
		fillTransfer(tabs, "Everyday Checking", "Rainy Day Savings", "3500");
		click(tabs, R.id.rowDate);
		java.util.Calendar day = laterDay();
		AccountsTest.pickDay(day);
		click(tabs, R.id.next);
		// not checked on the phone for a later day: the bank refuses it
		await(tabs, Transfer_Verify_Fragment.class);
		submit(tabs);
		waitFor("the refusal", () -> ShadowDialog.getLatestDialog() instanceof com.sybase.base.common.Dialog_CustomAlert);
		assertEquals("The transfer amount exceeds the available balance.", dialogMessage());
		assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.mainfragmentcontent) instanceof Transfer_Verify_Fragment);

		// Popping back returns to Make Transfer with from, to and date kept. Only the amount is
		// changed.
		tabs.getSupportFragmentManager().popBackStackImmediate();
		await(tabs, Transfers_MakeTransfer_Fragment.class);
		click(tabs, R.id.rowAmount);
		typeInDialog("400");
		click(tabs, R.id.next);
		await(tabs, Transfer_Verify_Fragment.class);
		submit(tabs);
		await(tabs, Transfer_Confirm_Fragment.class);
		Bank.Transfer t = transfer(text(tabs, R.id.confirmTransferRefNum));
		assertEquals("pending", t.status);
		// Midnight of the chosen day in the default zone, which is the bank's zone here, must
		// equal the transfer's stored date.
		java.util.Calendar midnight = new java.util.GregorianCalendar(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
		assertEquals(midnight.getTimeInMillis(), t.date);
		assertEquals(325075, acct(CHECKING).balanceCents); // nothing moves before its day
	}

	/** The first day from three days ahead that the calendar lets the user pick (no bank holiday). */
	static java.util.Calendar laterDay() {
		// Holidays are read from the session; when none are there, no day clashes.
		java.util.Calendar[] holidays = (java.util.Calendar[]) com.sybase.base.beans.Session.getVal("default_bank_holidays");
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.DAY_OF_MONTH, 3);
		// The loop steps one day at a time while the date matches any holiday by year and day of
		// year. For example, if the days three and four days ahead are both holidays, the result
		// is five days ahead.
		for (boolean clash = true; clash;) {
			clash = false;
			for (int i = 0; holidays != null && i < holidays.length; i++)
				if (holidays[i].get(java.util.Calendar.YEAR) == c.get(java.util.Calendar.YEAR)
						&& holidays[i].get(java.util.Calendar.DAY_OF_YEAR) == c.get(java.util.Calendar.DAY_OF_YEAR)) clash = true;
			if (clash) c.add(java.util.Calendar.DAY_OF_MONTH, 1);
		}
		return c;
	}

	@Test
	public void recentTransfersAreGroupedByStatusAndAPendingOneCanBeCancelled() {
		InternalTab_Screen tabs = signInToTransfers();
		click(tabs, R.id.rowRecentTransfers);
		Transfers_RecentList_Fragment f = await(tabs, Transfers_RecentList_Fragment.class);
		waitFor("the list", () -> f.getListAdapter() != null);
		List<String> r = rows(f.getListView());
		// Status headers come before their rows, and the dates are relative to today as day()
		// formats them.
		assertEquals("[Scheduled, " + day(5) + " | Rainy Day Savings | $300.00 | >, Completed, " + day(-10) + " | Auto Loan | $325.00 | >, "
				+ "Cancelled and Rejected, " + day(-20) + " | Everyday Checking | $75.00 | >, On Hold, " + day(-3) + " | (E) Credit Union Savings | $500.00 | >, "
				+ "Stopped, " + day(-30) + " | Rainy Day Savings | $120.00 | >]", r.toString());

		tapRow(f.getListView(), "$300.00");
		await(tabs, Transfer_Details_Fragment.class);
		// A pending transfer offers both cancel and edit.
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.cancelTransfer).getVisibility());
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.editTransfer).getVisibility());
		String ref = text(tabs, R.id.confirmTransferRefNum);
		click(tabs, R.id.cancelTransfer);
		answerYes();
		await(tabs, Transfer_Confirm_Fragment.class);
		assertEquals("Transfer Cancelled", text(tabs, R.id.transferCompletedTitle));
		// After a cancel, the amount field reads Cancelled.
		assertEquals("Cancelled", text(tabs, R.id.amount));
		assertEquals("cancelled", transfer(ref).status);
	}

	@Test
	public void aPendingTransferCanBeEdited() {
		InternalTab_Screen tabs = signInToTransfers();
		click(tabs, R.id.rowRecentTransfers);
		Transfers_RecentList_Fragment f = await(tabs, Transfers_RecentList_Fragment.class);
		waitFor("the list", () -> f.getListAdapter() != null);
		tapRow(f.getListView(), "$300.00");
		await(tabs, Transfer_Details_Fragment.class);
		String ref = text(tabs, R.id.confirmTransferRefNum);
		click(tabs, R.id.editTransfer);
		await(tabs, Transfers_MakeTransfer_Fragment.class);
		idle();
		// The accounts cannot be changed while editing: the From row is not clickable.
		assertFalse(tabs.findViewById(R.id.rowTransferFrom).isClickable()); // the accounts stay
		assertEquals("$300.00", text(tabs, R.id.amount));
		click(tabs, R.id.rowAmount);
		typeInDialog("350.00");
		click(tabs, R.id.next);
		await(tabs, Transfer_Verify_Fragment.class);
		submit(tabs);
		await(tabs, Transfer_Confirm_Fragment.class);
		// The edit keeps the same reference number. 350.00 is stored as 35000 cents, the transfer
		// stays pending, and no money moves.
		assertEquals(ref, text(tabs, R.id.confirmTransferRefNum));
		assertEquals(35000, transfer(ref).cents);
		assertEquals("pending", transfer(ref).status);
		assertEquals(325075, acct(CHECKING).balanceCents);
	}
}
