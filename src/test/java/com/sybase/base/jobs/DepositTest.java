/*
 * Drives the mobile deposit tab end to end against the local test bank. Each test signs in, waits
 * for a given fragment to become current, taps views by id, and then checks on-screen text or the
 * bank's stored state. The helpers at the bottom build on one another: deposit calls prepare,
 * which picks the first account, answers two camera requests with takePicture and enters an amount
 * through enterAmount. Steps that reach the bank are followed by waitFor, because the fragment
 * change arrives later. Local taps are followed by idle so that posted work runs first.
 */
package com.sybase.base.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sybase.base.AppTest;
import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.Dialog_SingleChoiceList;
import com.sybase.base.fragments.CheckImage_Fragment;
import com.sybase.base.fragments.MobileDeposit_GetAmount_Fragment;
import com.sybase.base.fragments.MobileDeposit_ImageReview_Fragment;
import com.sybase.base.fragments.MobileDeposit_MakeADeposit_Confirm_Fragment;
import com.sybase.base.fragments.MobileDeposit_MakeADeposit_Fragment;
import com.sybase.base.fragments.MobileDeposit_RecentActivity_Detail_Fragment;
import com.sybase.base.fragments.MobileDeposit_RecentActivity_Fragment;
import com.sybase.base.fragments.MobileDeposit_Splash_Fragment;
import com.sybase.base.fragments.MobileDeposit_Terms_Fragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bankserver.Bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mobile deposit: terms, making a deposit with the camera, deposit history. */
public class DepositTest extends AppTest {
	/**
	 * Runs before each test, so every test here starts with these two users in the plain login
	 * mode. The field is set on the bank's user objects directly, not through the app.
	 */
	@Before
	public void plainSignIn() {
		// bob (no terms accepted yet) and carol (an older terms version) sign in with the password alone here
		server.bank().user("bob").login = "plain";
		server.bank().user("carol").login = "plain";
	}

	// ---------------------------------------------------------------- terms

	@Test
	public void firstUseShowsSplashAndTermsAndAcceptingOpensMakeADeposit() {
		// Uses the same entry that makeADeposit uses. A user who has never accepted the terms
		// lands on the splash first.
		InternalTab_Screen tabs = signIn(4, "bob", "River&Stone7");
		waitFor("the splash", () -> currentFragment(tabs) instanceof MobileDeposit_Splash_Fragment);
		tapSplash(tabs);
		// No wait is needed here, because tapSplash already idles and the terms screen needs no
		// bank round trip.
		assertTrue(currentFragment(tabs) instanceof MobileDeposit_Terms_Fragment);
		// The terms body is a WebView, so the test checks the last URL the shadow recorded rather
		// than rendered text.
		assertEquals("http://127.0.0.1:18080/agreements/mobile-deposit.html",
				shadowOf((WebView) tabs.findViewById(R.id.terms_bodytext)).getLastLoadedUrl());
		click(tabs, R.id.btn_accept);
		waitFor("make a deposit", () -> currentFragment(tabs) instanceof MobileDeposit_MakeADeposit_Fragment);
		// the bank keeps the acceptance: the next visit goes straight to Make a deposit
		tabs.subTabNavClickHandler(tabs.findViewById(R.id.mobileDeposit_RecentActivityBtn));
		idle();
		tabs.setCurrentTab(InternalTab_Screen.TAB_HOME);
		tabs.setCurrentTab(InternalTab_Screen.TAB_MOBILEDEPOSIT);
		waitFor("make a deposit again", () -> currentFragment(tabs) instanceof MobileDeposit_MakeADeposit_Fragment);
	}

	@Test
	public void aNewTermsVersionAsksAgainWithoutTheSplash() {
		// This user had accepted an older terms version, so the terms screen comes first with no
		// splash, and its info line carries the new-version string.
		InternalTab_Screen tabs = signIn(4, "carol", "Maple&Leaf9");
		waitFor("the terms", () -> currentFragment(tabs) instanceof MobileDeposit_Terms_Fragment);
		assertEquals(tabs.getString(R.string.mobileDeposit_terms_typeInfo_NewVersion), text(tabs, R.id.txt_termsTypeInfo));
		click(tabs, R.id.btn_accept);
		waitFor("make a deposit", () -> currentFragment(tabs) instanceof MobileDeposit_MakeADeposit_Fragment);
	}

	@Test
	public void termsCanBeEmailedAndCancellingLeavesMobileDeposit() {
		InternalTab_Screen tabs = signIn(4, "bob", "River&Stone7");
		waitFor("the splash", () -> currentFragment(tabs) instanceof MobileDeposit_Splash_Fragment);
		tapSplash(tabs);
		click(tabs, R.id.btn_sendbyemail);
		// The started intent wraps the mail intent under EXTRA_INTENT, as a chooser does, so the
		// test unwraps it before reading subject and body.
		Intent mail = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(tabs.getString(R.string.mobileDeposit_terms_EmailSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:18080/agreements/mobile-deposit"));

		// Cancel raises a confirmation whose negative button leaves mobile deposit. The idle call
		// lets the tab switch run before the tab tag is read.
		click(tabs, R.id.btn_cancel);
		alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNotEquals(InternalTab_Screen.TAB_MOBILEDEPOSIT, ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTabTag());
	}

	// ---------------------------------------------------------------- making a deposit

	@Test
	public void makesADepositWithPicturesOfBothSides() {
		InternalTab_Screen tabs = makeADeposit("alice", "Sunny#Day42");
		click(tabs, R.id.makeDepositAccountRow);
		// Row 0 of the account picker is expected to be the checking account that the next line
		// checks.
		pick(0);
		assertEquals("Everyday Checking xxxx0231", text(tabs, R.id.makeDepositAccount));
		click(tabs, R.id.makeDepositFrontRow);
		// The front row opens the camera, and answering it shows the review screen for that
		// picture.
		takePicture(tabs);
		assertTrue(currentFragment(tabs) instanceof MobileDeposit_ImageReview_Fragment);
		click(tabs, R.id.useImageBtn);
		takePicture(tabs); // the back follows the front
		click(tabs, R.id.useImageBtn);
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.makeDepositBackImage).getVisibility());
		// The amount is typed as a plain number, and the row then shows it formatted with a dollar
		// sign and two decimals.
		enterAmount(tabs, "125.00");
		assertEquals("$125.00", text(tabs, R.id.makeDepositAmount));

		click(tabs, R.id.makeDepositSubmitBtn);
		waitFor("the confirmation", () -> currentFragment(tabs) instanceof MobileDeposit_MakeADeposit_Confirm_Fragment);
		assertEquals("$125.00", text(tabs, R.id.amount));
		// The confirmation puts the account name and the masked number on separate lines.
		assertEquals("Everyday Checking\nxxxx0231", text(tabs, R.id.account));
		assertFalse(text(tabs, R.id.reference).isEmpty());
		assertFalse(text(tabs, R.id.available).isEmpty());
		Bank.Account checking = server.bank().account(server.bank().user("alice"), "4417100231");
		// Balances are kept in cents: the starting 3,250.75 is 325075 and the 125.00 deposit adds
		// 12500, so the account must hold 337575 after submit.
		assertEquals(325075 + 12500, checking.balanceCents);
	}

	@Test
	public void retakeTakesTheSameSideAgain() {
		InternalTab_Screen tabs = makeADeposit("alice", "Sunny#Day42");
		click(tabs, R.id.makeDepositFrontRow);
		takePicture(tabs);
		// Retake asks the camera again for the same side. After the second picture the review
		// title is still the front one, and only useImageBtn moves on to the back.
		click(tabs, R.id.retakeBtn);
		takePicture(tabs);
		assertEquals(R.string.mobileDeposit_reviewFrontImageTitle, ((BaseFragment) currentFragment(tabs)).titleId);
		click(tabs, R.id.useImageBtn);
		takePicture(tabs);
		assertEquals(R.string.mobileDeposit_reviewBackImageTitle, ((BaseFragment) currentFragment(tabs)).titleId);
	}

	@Test
	public void amountEntryTakesOnlyAnAmountWithinTheRemainingLimit() {
		InternalTab_Screen tabs = makeADeposit("alice", "Sunny#Day42");
		click(tabs, R.id.makeDepositAmountRow);
		// Nothing has been deposited yet in this test, so the whole 2,500.00 limit remains.
		assertEquals("Your remaining deposit limit is $2,500.00.", text(tabs, R.id.remainder));
		String[] bad = { "2500.01", "abc", "0" };
		// message[i] is the view expected to be visible for bad[i]. The 0 matches neither id, so
		// for "0" both messages must stay hidden while Continue is still disabled.
		int[] message = { R.id.overLimitMessage, R.id.invalidAmount, 0 };
		for (int i = 0; i < bad.length; i++) {
			type(tabs, R.id.amount, bad[i]);
			click(tabs, R.id.continueButton);
			assertTrue(bad[i], currentFragment(tabs) instanceof MobileDeposit_GetAmount_Fragment);
			assertFalse(bad[i], tabs.findViewById(R.id.continueButton).isEnabled());
			// For each bad input, only the expected message view may be visible and the other must
			// be hidden.
			for (int id : new int[] { R.id.overLimitMessage, R.id.invalidAmount })
				assertEquals(bad[i], message[i] == id, tabs.findViewById(id).getVisibility() == View.VISIBLE);
		}
		// 2500 equals the limit and is accepted, while 2500.01 above it was refused.
		type(tabs, R.id.amount, "2500");
		click(tabs, R.id.continueButton);
		assertEquals("$2,500.00", text(tabs, R.id.makeDepositAmount));
	}

	@Test
	public void depositsCountAgainstTheDailyLimitUntilItIsReached() {
		InternalTab_Screen tabs = makeADeposit("alice", "Sunny#Day42");
		// 2000 of the 2500 limit leaves 500, which the amount screen must report on the next
		// deposit.
		deposit(tabs, "2000");
		click(tabs, R.id.makeAnotherDepositBtn);
		waitFor("make a deposit", () -> currentFragment(tabs) instanceof MobileDeposit_MakeADeposit_Fragment);
		click(tabs, R.id.makeDepositAmountRow);
		assertEquals("Your remaining deposit limit is $500.00.", text(tabs, R.id.remainder));
		// Pops the amount screen without entering anything, returning to Make a deposit for the
		// next full deposit.
		back(tabs);
		// This 500 uses up the rest of the limit, so asking for another deposit raises the limit
		// alert instead of opening Make a deposit.
		deposit(tabs, "500");
		click(tabs, R.id.makeAnotherDepositBtn);
		assertEquals("Deposit Limit Reached", shadowOf(alert()).getTitle().toString());
		// The alert's positive button leads to recent activity.
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(currentFragment(tabs) instanceof MobileDeposit_RecentActivity_Fragment);
	}

	@Test
	public void anAmountThatDiffersFromTheChequeIsAskedForAgainAndResubmitted() {
		InternalTab_Screen tabs = makeADeposit("alice", "Sunny#Day42");
		prepare(tabs, "120.00"); // the bank reads $125.00 from this cheque
		// The entered 120.00 differs from the bank's reading. Submit therefore returns to the
		// amount screen, with the bank's figure in parentheses in the message.
		click(tabs, R.id.makeDepositSubmitBtn);
		waitFor("the amount again", () -> currentFragment(tabs) instanceof MobileDeposit_GetAmount_Fragment);
		assertTrue(text(tabs, R.id.verifyAmountMessage).contains("($125.00)"));
		type(tabs, R.id.amount, "125.00");
		click(tabs, R.id.continueButton);
		waitFor("the confirmation", () -> currentFragment(tabs) instanceof MobileDeposit_MakeADeposit_Confirm_Fragment);
		assertEquals("$125.00", text(tabs, R.id.amount));
		Bank.Account checking = server.bank().account(server.bank().user("alice"), "4417100231");
		// Only the corrected amount is credited: 325075 plus 12500 cents, with nothing added for
		// the refused 120.00.
		assertEquals(325075 + 12500, checking.balanceCents);
	}

	// ---------------------------------------------------------------- deposit history

	@Test
	public void historyListsRecentDepositsAndShowsADepositsChequeImages() {
		InternalTab_Screen tabs = makeADeposit("alice", "Sunny#Day42");
		tabs.subTabNavClickHandler(tabs.findViewById(R.id.mobileDeposit_RecentActivityBtn));
		ListView list = historyList(tabs);
		// Period headers alternate with deposit rows. Dates are left out by texts, so each deposit
		// row reads account then amount.
		assertEquals(Arrays.asList("Last 7 Days", "Everyday Checking xxxx0231 $350.00", "Last 30 Days", "Rainy Day Savings xxxx0498 $1,200.00"),
				rows(list));
		// Position 1 is the first deposit, under the header at position 0.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		idle();
		assertTrue(currentFragment(tabs) instanceof MobileDeposit_RecentActivity_Detail_Fragment);
		assertEquals("$350.00", text(tabs, R.id.amount));
		assertEquals("Everyday Checking\nxxxx0231", text(tabs, R.id.account));
		click(tabs, R.id.viewCheckImagesBtn);
		waitFor("the cheque images", () -> currentFragment(tabs) instanceof CheckImage_Fragment);
		// The images are read from a static field of the image fragment. A length over 100 only
		// shows that real image data came back.
		assertTrue(CheckImage_Fragment.checkImage.frontImage.length() > 100);
		assertTrue(CheckImage_Fragment.checkImage.backImage.length() > 100);
	}

	@Test
	public void aNewDepositHeadsTheHistory() {
		InternalTab_Screen tabs = makeADeposit("alice", "Sunny#Day42");
		tabs.subTabNavClickHandler(tabs.findViewById(R.id.mobileDeposit_RecentActivityBtn));
		// Two headers and two deposits.
		assertEquals(4, rows(historyList(tabs)).size());
		tabs.subTabNavClickHandler(tabs.findViewById(R.id.mobileDeposit_MakeADepositBtn));
		idle();
		deposit(tabs, "42.10");
		tabs.subTabNavClickHandler(tabs.findViewById(R.id.mobileDeposit_RecentActivityBtn));
		ListView list = historyList(tabs);
		// The list is filled again from the bank after the deposit, so the count is polled until
		// the fifth row appears.
		waitFor("the new deposit", () -> rows(list).size() == 5);
		// The new deposit lands at the top of the first period, ahead of the 350.00 one.
		assertEquals("Everyday Checking xxxx0231 $42.10", rows(list).get(1));
	}

	// ---------------------------------------------------------------- helpers

	/** Signs in from the main menu's mobile deposit entry and waits for Make a deposit. */
	private static InternalTab_Screen makeADeposit(String user, String password) {
		InternalTab_Screen tabs = signIn(4, user, password);
		waitFor("make a deposit", () -> currentFragment(tabs) instanceof MobileDeposit_MakeADeposit_Fragment);
		return tabs;
	}

	/** Taps the splash (the fragment's layout sits in the fragment manager's own frame). */
	private static void tapSplash(InternalTab_Screen tabs) {
		((ViewGroup) currentFragment(tabs).getView()).getChildAt(0).performClick();
		// Runs the fragment change that the click posted.
		idle();
	}

	/** A whole deposit to the first account: pictures, amount, submit; waits for the confirmation. */
	private static void deposit(InternalTab_Screen tabs, String amount) {
		prepare(tabs, amount);
		click(tabs, R.id.makeDepositSubmitBtn);
		waitFor("the confirmation", () -> currentFragment(tabs) instanceof MobileDeposit_MakeADeposit_Confirm_Fragment);
	}

	/** The first account, both pictures and the amount, ready to submit. */
	private static void prepare(InternalTab_Screen tabs, String amount) {
		// The account row opens a single-choice dialog, and pick selects its first row.
		click(tabs, R.id.makeDepositAccountRow);
		pick(0);
		click(tabs, R.id.makeDepositFrontRow);
		takePicture(tabs);
		// Using the front picture makes the app ask the camera again for the back, so the second
		// takePicture answers that request.
		click(tabs, R.id.useImageBtn);
		takePicture(tabs);
		click(tabs, R.id.useImageBtn);
		enterAmount(tabs, amount);
	}

	private static void enterAmount(InternalTab_Screen tabs, String amount) {
		// The amount row opens the amount screen. Continue returns to Make a deposit with the
		// value filled in.
		click(tabs, R.id.makeDepositAmountRow);
		type(tabs, R.id.amount, amount);
		click(tabs, R.id.continueButton);
	}

	private static void back(InternalTab_Screen tabs) {
		// Removes the top fragment from the back stack, as the back key would.
		tabs.getSupportFragmentManager().popBackStack();
		idle();
	}

	/** Picks a row of the open single-choice list. */
	private static void pick(int row) {
		// The dialog is found through its static getInstance, so this works only while a
		// single-choice dialog is open.
		ListView list = (ListView) Dialog_SingleChoiceList.getInstance().findViewById(R.id.selectList);
		// The row view is built from the adapter, so performItemClick gets the same view, position
		// and id a tap would give.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle();
	}

	/** Answers the camera the app opened with a picture, as a device does: the app is covered while the camera runs. */
	private static void takePicture(Activity host) {
		// The assertion fails unless the host's last started activity for result was an image
		// capture.
		ShadowActivity.IntentForResult camera = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Instrumentation in = new Instrumentation();
		// Pausing and stopping first matches a device, where the result arrives while the app is
		// hidden. The restart, start and resume that follow let the app take it up as it would on
		// return.
		in.callActivityOnPause(host);
		in.callActivityOnStop(host);
		// A solid 320 by 140 bitmap, sent under the "data" extra where a camera returns its
		// thumbnail.
		Bitmap picture = Bitmap.createBitmap(320, 140, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFFE8F0E0);
		shadowOf(host).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		in.callActivityOnRestart(host);
		in.callActivityOnStart(host);
		in.callActivityOnResume(host);
		idle();
	}

	/** The history list once the bank has answered. */
	private static ListView historyList(InternalTab_Screen tabs) {
		// Both conditions are needed: the fragment is current before the bank answers, and an
		// empty adapter would give no rows.
		waitFor("the history", () -> currentFragment(tabs) instanceof MobileDeposit_RecentActivity_Fragment
				&& ((ListFragment) currentFragment(tabs)).getListAdapter().getCount() > 0);
		return ((ListFragment) currentFragment(tabs)).getListView();
	}

	/** Each row's texts joined by spaces. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Each row view is built fresh from the adapter rather than read off the screen, so rows
		// scrolled out of sight are still included.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			StringBuilder sb = new StringBuilder();
			texts(list.getAdapter().getView(i, null, list), sb);
			rows.add(sb.toString().trim());
		}
		return rows;
	}

	private static void texts(View v, StringBuilder sb) {
		// Only visible, non-empty TextViews count, and the activity date view is skipped so rows
		// compare without date text. Hidden ViewGroups are still walked.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0
				&& v.getId() != R.id.activityDate) {
			sb.append(((TextView) v).getText()).append(' ');
		}
		// Walks children depth first in layout order, so texts appear as they are laid out.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
