package com.sybase.base.jobs;

import android.app.AlertDialog;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import com.sybase.base.AppTest;
import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.fragments.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

public class FastBalanceTest extends AppTest {
	@Test
	public void probe() {
		InternalTab_Screen tabs = signIn(4, "alice", "Sunny#Day42");
		waitFor("md", () -> currentFragment(tabs) instanceof MobileDeposit_MakeADeposit_Fragment);
		tabs.setCurrentTab(InternalTab_Screen.TAB_SETTINGS);
		idle();
		System.out.println("FRAG " + currentFragment(tabs));
		click(tabs, R.id.row1);
		System.out.println("FRAG " + currentFragment(tabs));
		click(tabs, R.id.getStartedBtn);
		waitFor("terms", () -> currentFragment(tabs) instanceof FastBalance_Terms_Fragment);
		click(tabs, R.id.btn_accept);
		for (int i = 0; i < 20; i++) { idle(); try { Thread.sleep(100); } catch (Exception e) {} }
		com.sybase.base.beans.FastBalance fb = (com.sybase.base.beans.FastBalance) com.sybase.base.beans.Session.getVal("FastBalance_Bean");
		System.out.println("FRAG " + currentFragment(tabs) + " " + fb.statusCode + " " + fb.accountPreferences.size() + " " + ShadowAlertDialog.getLatestAlertDialog());
		waitFor("settings", () -> currentFragment(tabs) instanceof FastBalance_Settings_Fragment);
		click(tabs, R.id.coachImage);
		click(tabs, R.id.check1);
		ListView list = ((ListFragment) currentFragment(tabs)).getListView();
		System.out.println("ROWS " + list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		idle();
		click(tabs, R.id.doneBtn);
		waitFor("saved", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		System.out.println("DLG " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + " | " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		System.out.println("FRAG " + currentFragment(tabs));
	}
}
