package com.sybase.base.jobs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.sybase.base.AppTest;
import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.common.Dialog_SingleChoiceList;
import com.sybase.base.common.Dialog_TextEntry;
import com.sybase.base.fragments.PayPeople_PayAPerson_Fragment;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the pay-people job tests: sign-on as alice, screens, dialogs. */
public abstract class PayPeopleBaseTest extends AppTest {
	/**
	 * AppTest.waitFor that also moves the looper's clock on: the pay-people screens poll with delayed posts
	 * (PayPeople_PayAPerson_Fragment checks every 100 ms for the sign-on data), which a paused clock never runs.
	 */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Signs alice in from the main menu's Pay People entry, past the walkthrough (already seen). */
	protected InternalTab_Screen payPeople() {
		server.bank().user("alice").props.put("popMoneySplashFlag", "1");
		return payPeople("alice", "Sunny#Day42");
	}

	/** Signs the user in from the main menu's Pay People entry. */
	protected static InternalTab_Screen payPeople(String user, String password) {
		// the screen left behind finishes its delayed work before the next sign-in replaces the session's user
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return signIn(3, user, password);
	}

	/** alice's pay form once it shows her from account. */
	protected InternalTab_Screen payAPerson() {
		InternalTab_Screen tabs = payPeople();
		shown(tabs, PayPeople_PayAPerson_Fragment.class);
		waitFor("the from account", () -> text(tabs, R.id.ppPayAPersonFromAcctName).length() > 0);
		return tabs;
	}

	/** alice's Everyday Checking balance at the bank. */
	protected long checking() {
		return server.bank().account(server.bank().user("alice"), "4417100231").balanceCents;
	}

	/** Waits until the host shows a fragment of the type. */
	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T shown(InternalTab_Screen tabs, Class<T> type) {
		waitFor(type.getSimpleName(), () -> type.isInstance(tabs.getSupportFragmentManager().findFragmentById(R.id.mainfragmentcontent))
				&& tabs.getSupportFragmentManager().findFragmentById(R.id.mainfragmentcontent).isResumed());
		idle();
		return (T) tabs.getSupportFragmentManager().findFragmentById(R.id.mainfragmentcontent);
	}

	/** The alert that alert(part) found last. */
	protected static AlertDialog alerted;

	/** Waits for a shown alert whose message contains the text; returns title + " / " + message. */
	protected static String alert(String part) {
		final String[] found = new String[1];
		waitFor("an alert with " + part, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing()) {
					ShadowAlertDialog s = org.robolectric.Shadows.shadowOf((AlertDialog) d);
					String t = s.getTitle() + " / " + s.getMessage();
					if (t.contains(part)) {
						found[0] = t;
						alerted = (AlertDialog) d;
						return true;
					}
				}
			}
			return false;
		});
		return found[0];
	}

	/** Waits for the contact list to show the name, then taps its row (or its edit icon). */
	protected static void tapContact(InternalTab_Screen tabs, String name, boolean edit) {
		ListView lv = (ListView) tabs.findViewById(android.R.id.list);
		waitFor("contact " + name, () -> row(lv, name) >= 0);
		int i = row(lv, name);
		android.view.View v = lv.getAdapter().getView(i, null, lv);
		if (edit) v.findViewById(R.id.iconEdit).performClick();
		else lv.performItemClick(v, i, i);
		idle();
	}

	protected static int row(ListView lv, String name) {
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			if (((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.contactLine)).getText().toString().equals(name)) return i;
		return -1;
	}

	/** Types into the open text-entry dialog and presses its OK. */
	protected static void enter(String text) {
		Dialog_TextEntry d = Dialog_TextEntry.getInstance();
		assertNotNull("no text entry dialog", d);
		((TextView) d.findViewById(R.id.dlgTextField)).setText(text);
		d.findViewById(R.id.dlgOkBtn).performClick();
		idle();
	}

	/** Taps the row whose title starts with the text in the open single-choice dialog. */
	protected static void choose(String title) {
		Dialog_SingleChoiceList d = Dialog_SingleChoiceList.getInstance();
		assertNotNull("no choice dialog", d);
		ListView lv = (ListView) d.findViewById(R.id.selectList);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			android.view.View row = lv.getAdapter().getView(i, null, lv);
			if (((TextView) row.findViewById(R.id.itemName)).getText().toString().startsWith(title)) {
				lv.performItemClick(row, i, i);
				idle();
				return;
			}
		}
		fail("no choice " + title);
	}
}
