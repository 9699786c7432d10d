package com.sybase.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.activities.Login_Screen;
import com.sybase.base.activities.MainMenu_Screen;
import com.sybase.base.beans.AppData;
import com.sybase.base.common.App;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import bankserver.BankServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: a fresh bank server stand-in on 127.0.0.1:18080 for each test, the app's session cleared,
 * and helpers that drive the app's own screens the way a user does.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
	protected BankServer server;

	@Before
	public void startBank() throws Exception {
		App.getSsessionData().clear();
		// AppData keeps its preferences in a static: a test starts like a fresh install
		Field prefs = AppData.class.getDeclaredField("sharedPreferences");
		prefs.setAccessible(true);
		prefs.set(null, null);
		server = BankServer.start(BankServer.PORT);
	}

	@After
	public void stopBank() {
		server.stop();
	}

	/** Runs the main looper until the condition holds (the client answers on its own thread). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the activity that the given one asked for last, as Android would. */
	protected static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started by " + from.getClass().getSimpleName(), next);
		try {
			return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the activity asks for another one, then starts it. */
	protected static Activity awaitNext(Activity from) {
		final Intent[] next = new Intent[1];
		waitFor("an activity started by " + from.getClass().getSimpleName(),
				() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		try {
			return launch(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
		v.performClick();
		idle();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The main menu entry at position, as the user taps it (0 accounts ... 5 locations). */
	protected static Activity fromMainMenu(int position) {
		MainMenu_Screen menu = launch(MainMenu_Screen.class, new Intent());
		GridView grid = (GridView) menu.findViewById(R.id.gridview);
		grid.getAdapter().getView(position, null, grid).performClick();
		return follow(menu);
	}

	/** Signs in from the main menu entry with a user that the bank asks for nothing more than the password. */
	protected static InternalTab_Screen signIn(int mainMenuEntry, String user, String password) {
		Login_Screen login = (Login_Screen) fromMainMenu(mainMenuEntry);
		type(login, R.id.userIdText, user);
		click(login, R.id.okButton);
		Activity passwordScreen = awaitNext(login);
		type(passwordScreen, R.id.passwordText, password);
		click(passwordScreen, R.id.continueButton);
		return (InternalTab_Screen) awaitNext(passwordScreen);
	}

	/** The alert dialog shown last, once it is one that is not a please-wait. */
	protected static AlertDialog alert() {
		waitFor("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The fragment shown in the host's content area once it is there. */
	protected static Fragment currentFragment(FragmentActivity host) {
		waitFor("a fragment in mainfragmentcontent",
				() -> host.getSupportFragmentManager().findFragmentById(R.id.mainfragmentcontent) != null);
		return host.getSupportFragmentManager().findFragmentById(R.id.mainfragmentcontent);
	}
}
