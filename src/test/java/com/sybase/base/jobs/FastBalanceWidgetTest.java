package com.sybase.base.jobs;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.sybase.base.AppTest;
import com.sybase.base.R;
import com.sybase.base.beans.AppData;
import com.sybase.base.widgets.FastBalance_AppWidget_Provider;
import com.sybase.base.widgets.FastBalance_AppWidget_Updater;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bankserver.Bank;
import bankserver.BankServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen Fast Balance widget: its alarm, the updater service and the redraw.
 * Under the host, FastBalance_AppWidget_Provider's action names are fixed before App.onCreate runs (the host creates the
 * manifest's receivers first), so they do not match the manifest; the tests hand the service start and the UPDATE_UI
 * broadcast to the updater and the provider themselves, as the platform would.
 */
@Config(shadows = { FastBalanceWidgetTest.WidgetHost.class, FastBalanceWidgetTest.Target19Context.class })
public class FastBalanceWidgetTest extends AppTest {
	/** Redraws every widget of a provider, as the platform does for updateAppWidget(ComponentName, ...). */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/** The app targets API 19, where a service may still be started by an implicit intent (the host refuses it for any target). */
	@Implements(className = "android.app.ContextImpl")
	public static class Target19Context extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
		}
	}

	private Application app;
	private AlarmManager alarms;
	private int widget;
	private AppWidgetProvider provider;

	@Before
	public void carolsDeviceWithTheWidget() {
		app = RuntimeEnvironment.getApplication();
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		AppData.setString("UniqueInstallationId", "carol-tablet-0001");
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		widget = shadowOf(manager).createWidget(FastBalance_AppWidget_Provider.class, R.layout.fastbalance_widget);
		provider = shadowOf(manager).getAppWidgetProviderFor(widget);
		shadowOf(app).clearStartedServices();
	}

	@Test
	public void enablingSetsTheAlarmWhoseUpdateRedrawsTheBalancesAndDisablingCancelsIt() {
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(2 * 3600 * 1000L, alarm.getIntervalMs());

		shadowOf(alarms).fireAlarm(alarm);
		update();
		assertEquals(Arrays.asList("Business Checking\nxxxx0555", "$25,400.00", "Business Reserve\nxxxx0666", "$40,000.00"), rows());
		assertTrue(updateTime().startsWith("Updated "));

		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void refreshRedrawsWithTheCurrentBalances() {
		refresh();
		Bank bank = server.bank();
		bank.credit(bank.account(bank.user("carol"), "4417300555"), 10000);
		refresh();
		assertEquals("$25,500.00", rows().get(1));
	}

	@Test
	public void aDeviceNotSetUpShowsHowToSetItUp() {
		AppData.setString("UniqueInstallationId", "a-new-device");
		refresh();
		assertEquals(Arrays.asList("Open Mobile Banking to set up Fast Balance."), rows());
		assertEquals("", updateTime());
	}

	@Test
	public void whenTheBankCannotBeReachedTheWidgetRedrawsTheCachedBalances() throws Exception {
		refresh();
		String time = updateTime();
		server.stop();
		try {
			refresh();
			assertEquals(Arrays.asList("Business Checking\nxxxx0555", "$25,400.00", "Business Reserve\nxxxx0666", "$40,000.00"), rows());
			assertEquals(time, updateTime());
		} finally {
			server = BankServer.start(BankServer.PORT);
		}
	}

	// ---------------------------------------------------------------- helpers

	/** Taps the widget's refresh button and lets the update run. */
	private void refresh() {
		shadowOf(app).clearStartedServices();
		shadowOf(app).clearBroadcastIntents();
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.refreshBtn).performClick();
		update();
	}

	/** Starts the updater the app asked for and hands its UPDATE_UI broadcasts to the widget once it has stopped. */
	private void update() {
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(FastBalance_AppWidget_Provider.UPDATE_BALANCES, start.getAction());
		ServiceController<FastBalance_AppWidget_Updater> updater =
				Robolectric.buildService(FastBalance_AppWidget_Updater.class, new Intent(start)).create().startCommand(0, 1);
		waitFor("the updater to finish", () -> shadowOf(updater.get()).isStoppedBySelf());
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (FastBalance_AppWidget_Provider.UPDATE_UI.equals(i.getAction())) provider.onReceive(app, i);
		}
		idle();
	}

	/** The texts of the widget's rows, top down. */
	private List<String> rows() {
		List<String> out = new ArrayList<String>();
		texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.list), out);
		return out;
	}

	private String updateTime() {
		return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.updateTime)).getText().toString();
	}

	private static void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}
}
