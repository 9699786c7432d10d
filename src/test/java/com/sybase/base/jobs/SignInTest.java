/*
 * Drives the app's sign-in flows end to end under Robolectric and checks both the screens and the
 * state the bank server holds for the session, user and devices. Each test starts from the main
 * menu, types into fields, taps buttons and waits for the next activity. Screens started for a
 * result have their outcome handed back by returnResult, in the order they were started. The tests
 * share AppData preferences, Session values, the server's bank, and static timing fields in Util,
 * which are set by reflection. Dialogs are found by scanning Robolectric's list of shown dialogs
 * from the newest back, and ShadowDialog.reset clears that list between phases so stale dialogs
 * are not matched.
 */
package com.sybase.base.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sybase.base.AppTest;
import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.activities.Login_Screen;
import com.sybase.base.activities.MFA_Screen;
import com.sybase.base.activities.MainMenu_Screen;
import com.sybase.base.activities.Password_Screen;
import com.sybase.base.activities.SavedIDs_Screen;
import com.sybase.base.activities.StepUpFailed_Screen;
import com.sybase.base.activities.StepUpQuestions_Screen;
import com.sybase.base.activities.StepUpRequestCode_Screen;
import com.sybase.base.activities.StepUpVerifyCode_Screen;
import com.sybase.base.beans.AppData;
import com.sybase.base.beans.Session;
import com.sybase.base.common.Dialog_AppUpdate;
import com.sybase.base.common.Dialog_CustomAlert;
import com.sybase.base.common.Dialog_RateThisApp;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.MBWebServices;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import bankserver.Bank;
import bankserver.BankServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in (plain, MFA, step-up), saved ids, signing out, staying signed in, rate-this-app and update prompts. */
public class SignInTest extends AppTest {

	// ------------------------------------------------------------------ jobs

	@Test
	public void signsInWithSecurityImageAndPasswordOnTheChosenTab() {
		// The argument 1 picks the start that ends on the bill-pay tab, as the TAB-BILLPAY
		// assertion below checks.
		Login_Screen login = (Login_Screen) fromMainMenu(1);
		type(login, R.id.userIdText, "alice");
		click(login, R.id.okButton);
		Activity password = awaitNext(login);
		// The passmark text is the user's security phrase. It is checked before any password is
		// typed.
		assertEquals("Blue skies over the harbor", text(password, R.id.passmarkText));
		// The image appears after the screen does, so the test polls for a drawable instead of
		// reading it at once.
		waitFor("the security image", () -> ((ImageView) password.findViewById(R.id.passmarkImage)).getDrawable() != null);
		InternalTab_Screen tabs = enterPassword(password, "Sunny#Day42");

		assertEquals("TAB-BILLPAY", tabHost(tabs).getCurrentTabTag());
		// The app's account array must hold exactly one entry per account the bank lists for
		// alice.
		assertEquals(server.bank().user("alice").accounts.size(), MBWebServices.accounts.length);
		// jsession() reads the session cookie the app kept, so the test finds the same session the
		// app is using on the bank side.
		Bank.Session session = server.bank().session(jsession());
		assertTrue(session.authenticated);
		// Both values arrive only after the tabs open, so they are awaited together before their
		// contents are compared.
		waitFor("the transfer session and the bank holidays", () -> Session.getVal("default_bank_holidays") != null
				&& Session.getVal("transfer_session_id") != null);
		assertEquals(session.props.get("transferSessionId"), Session.getVal("transfer_session_id"));
		assertTrue(((java.util.Calendar[]) Session.getVal("default_bank_holidays")).length > 0);
	}

	@Test
	public void mfaQuestionAnsweredOnARememberedDeviceIsNotAskedAgain() {
		Login_Screen login = (Login_Screen) fromMainMenu(0);
		type(login, R.id.userIdText, "bob");
		click(login, R.id.okButton);
		// bob's device is not yet known to the bank, so a security question is asked before the
		// password.
		MFA_Screen mfa = (MFA_Screen) awaitNext(login);
		assertEquals("What was the name of your first pet?", text(mfa, R.id.mfaLabel4TextView));
		type(mfa, R.id.answerText, "biscuit");
		((CheckBox) mfa.findViewById(R.id.rememberThisDeviceCheckBox)).setChecked(true);
		click(mfa, R.id.continueButton);
		// MFA_Screen was started for a result. Handing its outcome to login lets login go on to
		// the password screen.
		returnResult(login, mfa);
		Activity password = awaitNext(login);
		assertEquals("Morning tea with lemon", text(password, R.id.passmarkText));
		assertEquals("TAB-ACCOUNTS", tabHost(enterPassword(password, "River&Stone7")).getCurrentTabTag());

		String device = AppData.getString("Cookie_PMData");
		// The device value the app stored must be among bob's devices at the bank. A second
		// sign-in then skips the question and lands straight on Password_Screen.
		assertTrue(server.bank().user("bob").devices.contains(device));
		Login_Screen again = (Login_Screen) fromMainMenu(0);
		type(again, R.id.userIdText, "bob");
		click(again, R.id.okButton);
		assertTrue(awaitNext(again) instanceof Password_Screen);
	}

	@Test
	public void emptyFieldsAndAWrongPasswordGiveTheirMessages() {
		Login_Screen login = (Login_Screen) fromMainMenu(0);
		// With no user id, a custom alert gives the required message and no activity is started.
		click(login, R.id.okButton);
		assertEquals(login.getString(R.string.userIDRequiredMsg), alertMessage());
		assertNull(shadowOf(login).getNextStartedActivity());

		type(login, R.id.userIdText, "alice");
		click(login, R.id.okButton);
		Activity password = awaitNext(login);
		click(password, R.id.continueButton);
		assertEquals(login.getString(R.string.passwordRequiredMsg), alertMessage());

		// This password differs from alice's real one by a single character.
		type(password, R.id.passwordText, "Sunny#Day41");
		click(password, R.id.continueButton);
		// A wrong password is reported in a plain AlertDialog rather than the custom alert, hence
		// awaitAlertDialog.
		AlertDialog wrong = awaitAlertDialog();
		assertEquals(login.getString(R.string.invalidUsernamePWMsg), shadowOf(wrong).getMessage().toString());
		wrong.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// After OK the password field is cleared and Continue is enabled again, while the bank
		// session stays unauthenticated.
		assertEquals("", text(password, R.id.passwordText));
		assertTrue(password.findViewById(R.id.continueButton).isEnabled());
		assertFalse(server.bank().session(jsession()).authenticated);
	}

	@Test
	public void savedIdsAreKeptEncryptedPrefilledMaskedChosenAndDeleted() {
		Login_Screen login = (Login_Screen) fromMainMenu(0);
		type(login, R.id.userIdText, "alice");
		((CheckBox) login.findViewById(R.id.saveUserIdCheckBox)).setChecked(true);
		click(login, R.id.okButton);
		enterPassword(awaitNext(login), "Sunny#Day42");
		// The id is saved once. The raw string stored under SAVED_USERIDS must not contain it in
		// plain form.
		assertArrayEquals(new String[] { "alice" }, AppData.getSavedIDs());
		String stored = AppData.getSessionInfo().getString(AppData.SAVED_USERIDS, null);
		assertNotNull(stored);
		assertFalse(stored.contains("alice"));

		// next start: the one saved id is prefilled masked and used as it is
		Login_Screen next = (Login_Screen) fromMainMenu(0);
		// Saved ids are shown masked: "alice" appears as "*lice" here, and "carol.diaz" as
		// "******diaz" below. The bank still receives the full id, as the session's user check
		// shows.
		assertEquals("*lice", text(next, R.id.userIdText));
		assertTrue(((CheckBox) next.findViewById(R.id.saveUserIdCheckBox)).isChecked());
		click(next, R.id.okButton);
		assertTrue(awaitNext(next) instanceof Password_Screen);
		assertEquals("alice", server.bank().session(jsession()).user.id);

		// several saved ids: the list screen; one is deleted, one chosen
		AppData.putSavedID("carol.diaz", true);
		// With two saved ids, starting sign-in opens SavedIDs_Screen instead of the login screen.
		SavedIDs_Screen saved = (SavedIDs_Screen) follow(fromMainMenu(0));
		ListView list = saved.getListView();
		int carol = row(list, "******diaz");
		// A long press on carol's row offers deletion. Its negative button is the delete choice,
		// since afterwards only alice remains.
		list.getOnItemLongClickListener().onItemLongClick(list, null, carol, carol);
		idle();
		alertShown().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertArrayEquals(new String[] { "alice" }, AppData.getSavedIDs());
		// Once one id is left, the list screen moves on to a login screen prefilled with it.
		Login_Screen single = (Login_Screen) awaitNext(saved);
		assertEquals("*lice", text(single, R.id.userIdText));

		AppData.putSavedID("carol", true);
		saved = (SavedIDs_Screen) follow(fromMainMenu(0));
		list = saved.getListView();
		int alice = row(list, "*lice");
		// performItemClick needs a row view, so one is built with getView for the chosen index.
		list.performItemClick(list.getAdapter().getView(alice, null, list), alice, alice);
		Login_Screen chosen = (Login_Screen) awaitNext(saved);
		// The chosen id is submitted without another tap: the login screen opens the password
		// screen by itself.
		assertTrue(awaitNext(chosen) instanceof Password_Screen);
		assertEquals("alice", server.bank().session(jsession()).user.id);
	}

	@Test
	public void stepUpByACodeSentByVoiceToTheChosenNumber() {
		Login_Screen login = (Login_Screen) fromMainMenu(0);
		StepUpRequestCode_Screen request = toRequestCode(login);
		// The request screen first shows the default contact number.
		assertEquals("(555) 010-2233", text(request, R.id.stepupRequestCodePhoneNumber));
		click(request, R.id.stepupRequestCodePhoneButton);
		// The phone button opens a dialog listing the numbers. Tapping the one with matching text
		// picks it.
		ViewGroup numbers = (ViewGroup) alertShown().findViewById(R.id.stepupDialogPhoneNumbersGroup);
		withText(numbers, "(555) 010-4455").performClick();
		idle();
		click(request, R.id.stepupRequestCodeVoiceButton);
		click(request, R.id.stepupRequestCodeContinueButton);
		StepUpVerifyCode_Screen verify = (StepUpVerifyCode_Screen) awaitNext(request);
		Bank.Session session = server.bank().session(jsession());
		// The bank records the contact as digits plus a delivery mode, so this confirms both the
		// chosen number and voice reached it.
		assertEquals("5550104455 voice", session.props.get("stepUpContact"));

		String code = BankServer.lastVerificationCode();
		// The wrong code is chosen to differ from the real one for certain: "111111" if the real
		// code is "000000", otherwise "000000".
		type(verify, R.id.stepupVerifyCodeVerificationCode, code.equals("000000") ? "111111" : "000000");
		click(verify, R.id.stepupVerifyCodeVerifyButton);
		// A wrong code shows an inline error and keeps the verify screen open.
		waitFor("the wrong-code message", () -> verify.findViewById(R.id.stepupVerifyCodeVerificationCodeError).getVisibility() == View.VISIBLE);
		type(verify, R.id.stepupVerifyCodeVerificationCode, code);
		click(verify, R.id.stepupVerifyCodeVerifyButton);
		// Results go back down the chain in the order the screens were started: verify to request,
		// then request to login.
		returnResult(request, verify);
		returnResult(login, request);
		assertEquals("TAB-ACCOUNTS", tabHost(enterPassword(awaitNext(login), "Maple&Leaf9")).getCurrentTabTag());
	}

	@Test
	public void stepUpBySecurityQuestions() {
		Login_Screen login = (Login_Screen) fromMainMenu(0);
		StepUpQuestions_Screen questions = toQuestions(login);
		// answer taps, within question row 0, the answer whose label matches.
		answer(questions, 0, "Harbor Road");
		answer(questions, 1, "None of these");
		click(questions, R.id.stepupQuestionsContinueButton);
		returnResult(login, questions);
		assertEquals("TAB-ACCOUNTS", tabHost(enterPassword(awaitNext(login), "Maple&Leaf9")).getCurrentTabTag());
	}

	@Test
	public void signOutFromTheMenuAndByBackAtATabRootRunsThePayPeopleSignOutSilently() {
		InternalTab_Screen tabs = signIn(2, "alice", "Sunny#Day42");
		Bank.Session session = server.bank().session(jsession());
		// This puts a pay-people session id on the bank session. Its removal below shows that the
		// app ended it during sign-out.
		session.props.put("ceSessionId", "pay-people session");
		currentFragment(tabs);
		shadowOf(tabs).clickMenuItem(R.id.menu_logout);
		// false presses the positive button, which keeps the user signed in, so no activity is
		// started.
		confirmLogout(false);
		assertNull(shadowOf(tabs).getNextStartedActivity());

		// Clearing the shown-dialog list makes confirmLogout see only the dialog raised by the
		// back press.
		ShadowDialog.reset();
		tabs.onBackPressed();
		idle();
		confirmLogout(true);
		Intent home = shadowOf(tabs).getNextStartedActivity();
		assertEquals(MainMenu_Screen.class.getName(), home.getComponent().getClassName());
		// The pay-people sign-out runs after the move home, so it is polled for.
		waitFor("the pay-people sign-out", () -> !session.props.containsKey("ceSessionId"));
		idle();
		// No custom alert stays on screen, so that sign-out reported nothing to the user.
		assertNull(shown(Dialog_CustomAlert.class));
	}

	@Test
	public void keepAlivePingOnlyAfterFiveMinutesOfUse() throws Exception {
		InternalTab_Screen tabs = signIn(0, "alice", "Sunny#Day42");
		Bank.Session session = server.bank().session(jsession());
		currentFragment(tabs);
		long start = System.currentTimeMillis();
		// With lastTime set to now, a menu tap must leave it unchanged and send no ping.
		setStatic(Util.class, "lastTime", start);
		shadowOf(tabs).clickMenuItem(R.id.menu_help);
		waitFor("the help tab", () -> "TAB-HELP".equals(tabHost(tabs).getCurrentTabTag()));
		assertEquals(start, getStatic(Util.class, "lastTime"));

		// 5 × 60000 + 1000 = 301000 ms moves the last use to five minutes and one second ago, just
		// past the limit.
		setStatic(Util.class, "lastTime", start - 5 * 60000L - 1000);
		shadowOf(tabs).clickMenuItem(R.id.menu_info);
		waitFor("the info tab", () -> "TAB-INFO".equals(tabHost(tabs).getCurrentTabTag()));
		// The request the app starts on this tap is read from MBWebServices' current req, and must
		// be the ping.
		AndHttpReq ping = MBWebServices.getInstance().req;
		assertTrue(ping.url.endsWith("/ping"));
		waitFor("the ping", () -> !ping.isAlive());
		assertEquals(0, ping.resp.error);
		// The bank's "pings" property shows the ping actually reached it.
		assertNotNull(session.props.get("pings"));
	}

	@Test
	public void inactivityTimeOutSignsTheUserOut() throws Exception {
		InternalTab_Screen tabs = signIn(0, "alice", "Sunny#Day42");
		currentFragment(tabs);
		// The inactivity reset time is moved back 301000 ms, so the next tap finds the session
		// timed out.
		setStatic(Util.class, "lastInactivityTimerReset", System.currentTimeMillis() - 5 * 60000L - 1000);
		shadowOf(tabs).clickMenuItem(R.id.menu_help);
		idle();
		Dialog_CustomAlert alert = shown(Dialog_CustomAlert.class);
		assertNotNull(alert);
		assertEquals(tabs.getString(R.string.sessionTimeout_Message), ((TextView) alert.findViewById(R.id.dlgMessage)).getText().toString());
		// OK on the timeout alert sends the user to the main menu.
		alert.findViewById(R.id.dlgOkBtn).performClick();
		idle();
		assertEquals(MainMenu_Screen.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rateThisAppPromptAfterEnoughSignInsAndDaysThenItsThreeAnswers() {
		signIn(0, "alice", "Sunny#Day42");
		// The first sign-in shows no prompt but turns the Rate_App_Check flag on.
		assertNull(shown(Dialog_RateThisApp.class));
		assertTrue(AppData.getBoolean("Rate_App_Check", false));

		// Four sign-ins and a first login 4 × 86400000 = 345600000 ms (four days) ago are enough
		// to raise the prompt on the next sign-in.
		AppData.setInteger("Login_Count", 4);
		AppData.setLong("First_Login_Date", System.currentTimeMillis() - 4 * 86400000L);
		InternalTab_Screen tabs = signIn(0, "alice", "Sunny#Day42");
		Dialog_RateThisApp rate = shown(Dialog_RateThisApp.class);
		assertNotNull(rate);
		// visible returns whichever of the two layouts' "later" buttons is on screen.
		visible(rate, R.id.rateItLater, R.id.rateItLater_L).performClick();
		assertFalse(rate.isShowing());
		// Later restarts the counting: the count becomes 0 and the first login date falls within
		// the last day.
		assertEquals(0, AppData.getInteger("Login_Count", -1));
		assertTrue(System.currentTimeMillis() - AppData.getLong("First_Login_Date", 0L) < 86400000L);

		// The dialog is built directly so that each answer can be tried without another sign-in.
		rate = new Dialog_RateThisApp(tabs);
		rate.show();
		visible(rate, R.id.rateItNow, R.id.rateItNow_L).performClick();
		assertEquals("market://details?id=com.sybase.base", shadowOf(tabs).getNextStartedActivity().getDataString());
		// Rate now opens the store entry and clears the flag, so the prompt does not come back.
		assertFalse(AppData.getBoolean("Rate_App_Check", true));

		AppData.setBoolean("Rate_App_Check", true);
		rate = new Dialog_RateThisApp(tabs);
		rate.show();
		// Never starts no activity and also clears the flag.
		visible(rate, R.id.rateItNever, R.id.rateItNever_L).performClick();
		assertNull(shadowOf(tabs).getNextStartedActivity());
		assertFalse(AppData.getBoolean("Rate_App_Check", true));
		// Even 10 sign-ins over 30 days bring no prompt once the flag is off.
		AppData.setInteger("Login_Count", 10);
		AppData.setLong("First_Login_Date", System.currentTimeMillis() - 30 * 86400000L);
		ShadowDialog.reset();
		signIn(0, "alice", "Sunny#Day42");
		assertNull(shown(Dialog_RateThisApp.class));
	}

	@Test
	public void appUpdatePromptOpensTheStoreOrIsDismissed() {
		MainMenu_Screen menu = launch(MainMenu_Screen.class, new Intent());
		// Launching the main menu starts an update check, read from MBWebServices' current
		// request.
		AndHttpReq check = MBWebServices.getInstance().req;
		assertTrue(check.url.endsWith("/getAppUpdateState"));
		waitFor("the update check", () -> !check.isAlive());
		idle();
		// With the bank's default release, no update dialog is shown.
		assertNull(shown(Dialog_AppUpdate.class));

		// The store entry opened on OK comes from the third field of this array, and the dialog's
		// text comes from the fifth.
		server.bank().release = new String[] { "1.2", "false", "com.example.bank", "Update available", "Version 1.2 is ready." };
		menu = launch(MainMenu_Screen.class, new Intent());
		Dialog_AppUpdate update = awaitDialog(Dialog_AppUpdate.class);
		assertEquals("Version 1.2 is ready.", ((TextView) update.findViewById(R.id.Message)).getText().toString());
		visible(update, R.id.okBtn, R.id.okBtn_L).performClick();
		assertEquals("market://details?id=com.example.bank", shadowOf(menu).getNextStartedActivity().getDataString());
		// OK opens the store but leaves the menu running.
		assertFalse(menu.isFinishing());

		ShadowDialog.reset();
		menu = launch(MainMenu_Screen.class, new Intent());
		visible(awaitDialog(Dialog_AppUpdate.class), R.id.cancelBtn, R.id.cancelBtn_L).performClick();
		assertFalse(menu.isFinishing());

		// Setting the second field to "true" makes Cancel finish the menu instead of just closing
		// the dialog.
		server.bank().release[1] = "true";
		ShadowDialog.reset();
		menu = launch(MainMenu_Screen.class, new Intent());
		visible(awaitDialog(Dialog_AppUpdate.class), R.id.cancelBtn, R.id.cancelBtn_L).performClick();
		assertTrue(menu.isFinishing());
	}

	// ------------------------------------------------------------------ rules the sign-in rests on

	@Test
	public void unknownUserIdIsRefusedWithItsMessage() {
		Login_Screen login = (Login_Screen) fromMainMenu(0);
		type(login, R.id.userIdText, "mallory");
		click(login, R.id.okButton);
		Dialog_CustomAlert alert = awaitDialog(Dialog_CustomAlert.class);
		assertEquals(login.getString(R.string.userIDInvalidMsg), ((TextView) alert.findViewById(R.id.dlgMessage)).getText().toString());
		// The refusal re-enables OK and starts nothing.
		assertTrue(login.findViewById(R.id.okButton).isEnabled());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void thirdWrongPasswordLocksTheAccountAndLeavesForHome() {
		Login_Screen login = (Login_Screen) fromMainMenu(0);
		type(login, R.id.userIdText, "alice");
		click(login, R.id.okButton);
		Activity password = awaitNext(login);
		// Two misses, each dismissed with OK so the next try can be typed.
		for (int i = 0; i < 2; i++) {
			type(password, R.id.passwordText, "Wrong#" + i);
			click(password, R.id.continueButton);
			awaitAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
		// The third miss, one character short of the real password, locks the account.
		type(password, R.id.passwordText, "Sunny#Day4");
		click(password, R.id.continueButton);
		Dialog_CustomAlert locked = awaitDialog(Dialog_CustomAlert.class);
		assertTrue(((TextView) locked.findViewById(R.id.dlgMessage)).getText().toString().startsWith("Your account has been locked."));
		// The lock is shown only in the custom alert; no plain alert is open alongside it.
		assertNull(alertShown());
		assertTrue(server.bank().user("alice").locked);
		locked.findViewById(R.id.dlgOkBtn).performClick();
		idle();
		assertEquals(MainMenu_Screen.class.getName(), shadowOf(password).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongMfaAnswerAsksTheNextQuestionAndTooManyEndTheSignIn() {
		Login_Screen login = (Login_Screen) fromMainMenu(0);
		type(login, R.id.userIdText, "bob");
		click(login, R.id.okButton);
		MFA_Screen mfa = (MFA_Screen) awaitNext(login);
		type(mfa, R.id.answerText, "Rex");
		click(mfa, R.id.continueButton);
		// A wrong answer brings the next question and clears the field, while the screen stays
		// open.
		waitFor("the next question", () -> "In what city were you born?".equals(text(mfa, R.id.mfaLabel4TextView)));
		assertFalse(mfa.isFinishing());
		assertEquals("", text(mfa, R.id.answerText));

		type(mfa, R.id.answerText, "Paris");
		click(mfa, R.id.continueButton);
		waitFor("the third question", () -> "What is your favorite color?".equals(text(mfa, R.id.mfaLabel4TextView)));
		type(mfa, R.id.answerText, "Red");
		click(mfa, R.id.continueButton);
		// A wrong third answer ends the sign-in with the attempts message and locks bob at the
		// bank.
		Dialog_CustomAlert alert = awaitDialog(Dialog_CustomAlert.class);
		assertTrue(((TextView) alert.findViewById(R.id.dlgMessage)).getText().toString().startsWith("You have reached the maximum number of attempts."));
		assertTrue(server.bank().user("bob").locked);
	}

	@Test
	public void repeatedWrongCodesOpenStepUpFailedWhichOffersTheQuestions() {
		Login_Screen login = (Login_Screen) fromMainMenu(0);
		StepUpRequestCode_Screen request = toRequestCode(login);
		StepUpVerifyCode_Screen verify = codeByText(request);
		// codeByText sends by text to the default number, recorded as "5550102233 text".
		assertEquals("5550102233 text", server.bank().session(jsession()).props.get("stepUpContact"));
		String wrong = BankServer.lastVerificationCode().equals("000000") ? "111111" : "000000";
		// Three wrong codes. Each try waits for its request to end and runs idle, so the next try
		// starts only after the bank has answered.
		for (int i = 0; i < 3; i++) {
			type(verify, R.id.stepupVerifyCodeVerificationCode, wrong);
			click(verify, R.id.stepupVerifyCodeVerifyButton);
			AndHttpReq sent = MBWebServices.getInstance().req;
			waitFor("the answer", () -> !sent.isAlive());
			idle();
		}
		StepUpFailed_Screen failed = (StepUpFailed_Screen) awaitNext(verify);
		assertEquals(verify.getString(R.string.stepupFailedCodeErrorTitle), text(failed, R.id.stepupFailedErrorTitle));
		// The failed screen's action button offers the questions. Its result passes back through
		// verify and request to login, which opens the questions screen.
		click(failed, R.id.stepupFailedActionButton);
		returnResult(verify, failed);
		returnResult(request, verify);
		returnResult(login, request);
		assertTrue(awaitNext(login) instanceof StepUpQuestions_Screen);
	}

	@Test
	public void keyboardDoneOnAnEmptyCodeSendsNothing() {
		Login_Screen login = (Login_Screen) fromMainMenu(0);
		StepUpRequestCode_Screen request = toRequestCode(login);
		StepUpVerifyCode_Screen verify = codeByText(request);
		((TextView) verify.findViewById(R.id.stepupVerifyCodeVerificationCode)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		AndHttpReq last = MBWebServices.getInstance().req;
		waitFor("the last request", () -> !last.isAlive());
		idle();
		// The bank's attempt count stays "0" and the error line stays GONE.
		assertEquals("0", server.bank().session(jsession()).props.get("stepUpAttempts"));
		assertEquals(View.GONE, verify.findViewById(R.id.stepupVerifyCodeVerificationCodeError).getVisibility());
	}

	@Test
	public void aNewCodeRequestedOnTheVerifyScreenReplacesTheOldOne() {
		Login_Screen login = (Login_Screen) fromMainMenu(0);
		StepUpRequestCode_Screen request = toRequestCode(login);
		StepUpVerifyCode_Screen verify = codeByText(request);
		// Requesting a new code on the verify screen sends a fresh requestVerificationCode. The
		// code that the bank handed out last then passes.
		click(verify, R.id.stepupVerifyCodeRequestButton);
		AndHttpReq sent = MBWebServices.getInstance().req;
		assertTrue(sent.url.endsWith("/requestVerificationCode"));
		waitFor("the new code's session", () -> !sent.isAlive());
		idle();
		type(verify, R.id.stepupVerifyCodeVerificationCode, BankServer.lastVerificationCode());
		click(verify, R.id.stepupVerifyCodeVerifyButton);
		returnResult(request, verify);
		returnResult(login, request);
		assertTrue(awaitNext(login) instanceof Password_Screen);
	}

	@Test
	public void wrongAnswersGiveASecondSetAndWrongAgainOpenStepUpFailed() {
		Login_Screen login = (Login_Screen) fromMainMenu(0);
		StepUpQuestions_Screen questions = toQuestions(login);
		answer(questions, 0, "Birch Lane");
		answer(questions, 1, "None of these");
		click(questions, R.id.stepupQuestionsContinueButton);
		// questionText returns "" until the rows exist, so this poll cannot fail on a missing row
		// while the second set loads.
		waitFor("the second set", () -> questionText(questions, 0).equals("In which county have you owned property?"));
		assertFalse(questions.isFinishing());
		answer(questions, 0, "Pine County");
		answer(questions, 1, "(555) 010-7788");
		click(questions, R.id.stepupQuestionsContinueButton);
		StepUpFailed_Screen failed = (StepUpFailed_Screen) awaitNext(questions);
		assertEquals(questions.getString(R.string.stepupFailedQuestionsErrorTitle), text(failed, R.id.stepupFailedErrorTitle));
	}

	@Test
	public void noSecurityQuestionsOnFileOpenStepUpFailed() {
		// carol's questions are cleared at the bank before the sign-in, so choosing questions
		// leads straight to the failed screen.
		server.bank().user("carol").questions.clear();
		Login_Screen login = (Login_Screen) fromMainMenu(0);
		StepUpFailed_Screen failed = (StepUpFailed_Screen) awaitNext(questionsChosen(login));
		assertEquals(login.getString(R.string.stepupFailedQuestionsErrorTitle), text(failed, R.id.stepupFailedErrorTitle));
	}

	// ------------------------------------------------------------------ helpers

	private static InternalTab_Screen enterPassword(Activity password, String pw) {
		type(password, R.id.passwordText, pw);
		click(password, R.id.continueButton);
		// The cast fails if the password does not lead to the tab screen.
		return (InternalTab_Screen) awaitNext(password);
	}

	/** carol's user id, which the bank answers with a step-up: the screen that asks how to send the code. */
	private static StepUpRequestCode_Screen toRequestCode(Login_Screen login) {
		type(login, R.id.userIdText, "carol");
		click(login, R.id.okButton);
		return (StepUpRequestCode_Screen) awaitNext(login);
	}

	/** On the request screen, the code sent by text message: the screen that asks for it. */
	private static StepUpVerifyCode_Screen codeByText(StepUpRequestCode_Screen request) {
		click(request, R.id.stepupRequestCodeSmsButton);
		click(request, R.id.stepupRequestCodeContinueButton);
		return (StepUpVerifyCode_Screen) awaitNext(request);
	}

	/** carol's step-up by security questions chosen on the request screen: the questions screen. */
	private static StepUpQuestions_Screen questionsChosen(Login_Screen login) {
		StepUpRequestCode_Screen request = toRequestCode(login);
		// Choosing questions finishes the request screen. Its result makes login start the
		// questions screen.
		click(request, R.id.stepupRequestCodeQuestionsButton);
		returnResult(login, request);
		return (StepUpQuestions_Screen) awaitNext(login);
	}

	private StepUpQuestions_Screen toQuestions(Login_Screen login) {
		StepUpQuestions_Screen questions = questionsChosen(login);
		// Returns only once the group holds exactly two question rows, the number the step-up
		// tests answer.
		waitFor("the questions", () -> ((ViewGroup) questions.findViewById(R.id.stepupQuestionsGroup)).getChildCount() == 2);
		return questions;
	}

	private static String questionText(Activity a, int index) {
		ViewGroup group = (ViewGroup) a.findViewById(R.id.stepupQuestionsGroup);
		// Fewer rows than the index gives "" so that polling callers can compare without an index
		// error.
		if (group.getChildCount() <= index) return "";
		return ((TextView) group.getChildAt(index).findViewById(R.id.stepupQuestion)).getText().toString();
	}

	private static void answer(Activity a, int question, String answer) {
		ViewGroup group = (ViewGroup) a.findViewById(R.id.stepupQuestionsGroup);
		// The answer is looked up inside the chosen question's own answers group, so equal labels
		// in other questions are not matched.
		withText((ViewGroup) group.getChildAt(question).findViewById(R.id.stepupAnswersGroup), answer).performClick();
		idle();
	}

	/** Hands the finished child's result to the parent that started it for a result, as Android does. */
	private static void returnResult(Activity parent, Activity child) {
		// isFinishing is the sign that the child called finish. Its own start intent tells the
		// parent which request the result belongs to.
		waitFor(child.getClass().getSimpleName() + " to finish", child::isFinishing);
		// Robolectric's receiveResult delivers the result to the parent's onActivityResult. idle
		// then runs what the parent posts in response.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	private static TabHost tabHost(Activity tabs) {
		return (TabHost) tabs.findViewById(android.R.id.tabhost);
	}

	private static String jsession() {
		return (String) Session.getVal("Cookie_JSESSIONID");
	}

	private static View withText(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			// Only direct children are searched, and any TextView matches, buttons included.
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		}
		throw new AssertionError("no " + text);
	}

	private static int row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row view is built fresh from the adapter and matched on its displayed, masked
			// id.
			TextView id = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.userID);
			if (id != null && text.equals(id.getText().toString())) return i;
		}
		throw new AssertionError("no row " + text);
	}

	private static void confirmLogout(boolean yes) {
		AlertDialog confirm = alertShown();
		assertNotNull(confirm);
		// The negative button confirms sign-out: confirmLogout(true) is followed by the move home.
		confirm.getButton(yes ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The newest dialog of the type still on screen, or null. */
	private static <T extends Dialog> T shown(Class<T> type) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// The search goes from the newest dialog back, and isShowing skips ones already dismissed.
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) return type.cast(dialogs.get(i));
		return null;
	}

	private static <T extends Dialog> T awaitDialog(Class<T> type) {
		// shown is called again after the wait, to return the dialog the poll found.
		waitFor("a " + type.getSimpleName(), () -> shown(type) != null);
		return shown(type);
	}

	/** The newest alert dialog on screen that is not a please-wait. */
	private static AlertDialog alertShown() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i) instanceof AlertDialog && !(dialogs.get(i) instanceof android.app.ProgressDialog) && dialogs.get(i).isShowing())
				return (AlertDialog) dialogs.get(i);
		return null;
	}

	private static AlertDialog awaitAlertDialog() {
		waitFor("an alert dialog", () -> alertShown() != null);
		return alertShown();
	}

	private static String alertMessage() {
		Dialog_CustomAlert alert = awaitDialog(Dialog_CustomAlert.class);
		String message = ((TextView) alert.findViewById(R.id.dlgMessage)).getText().toString();
		// OK is tapped before returning, so later steps find no alert in the way.
		alert.findViewById(R.id.dlgOkBtn).performClick();
		idle();
		return message;
	}

	private static View visible(Dialog d, int... ids) {
		for (int id : ids) {
			View v = d.findViewById(id);
			// The parent's visibility is checked too, since a button inside a hidden layout still
			// reports VISIBLE itself.
			if (v != null && v.getVisibility() == View.VISIBLE && ((View) v.getParent()).getVisibility() == View.VISIBLE) return v;
		}
		throw new AssertionError("no visible button " + Arrays.toString(ids));
	}

	private static Object getStatic(Class<?> c, String name) throws Exception {
		// getDeclaredField finds only fields declared on c itself, and setAccessible lets private
		// fields be read and written.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// A null receiver works only because the field is static.
		return f.get(null);
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
