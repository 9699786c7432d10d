/*
 * Launches MainMenu_Screen only to reach the app's Resources. It then checks the error-code
 * integers, the feedback URL pattern, the MessageFormat patterns and the item positions in both
 * options menus that other code relies on.
 */
package com.sybase.base.rules;

import android.content.Intent;
import android.content.res.Resources;

import com.sybase.base.AppTest;
import com.sybase.base.R;
import com.sybase.base.activities.MainMenu_Screen;
import com.sybase.base.common.BaseCommon;
import com.sybase.base.common.Util;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.text.MessageFormat;

import static org.junit.Assert.assertEquals;

/** Resource values that the jobs depend on. */
public class ResourcesTest extends AppTest {

	@Test
	public void errorCodesPatternsAndMenuOrder() {
		MainMenu_Screen a = launch(MainMenu_Screen.class, new Intent());
		Resources res = a.getResources();

		assertEquals(1012, res.getInteger(R.integer.ERR_WS_TRANSFER_1012));
		assertEquals(0, res.getInteger(R.integer.ERR_WS_BILLPAY_000));
		assertEquals(9001, res.getInteger(R.integer.ERR_WS_IO_COMMUNICATION_ERROR));
		// read as a string by the app; 1 keeps the plain menus
		assertEquals(1, Util.getMaxLogLevel());

		// {0}, {1} and {2} fill version, cis and type, in that order.
		assertEquals("http://127.0.0.1:18080/feedback/comment?version=12&cis=C77&type=SB",
				MessageFormat.format(res.getString(R.string.opinionLab_commentCardURL), "12", "C77", "SB"));
		// patterns the code fills with MessageFormat: each placeholder filled, apostrophes kept
		for (int id : new int[] { R.string.defaultErrMsg, R.string.emailFooter, R.string.rateThisAppDlgMsg, R.string.xOfCntMsg,
				R.string.ppPayAPersonMessageSubject, R.string.ppUserSuspendedMessage, R.string.ppAccountsUnavailableMessage }) {
			String pattern = res.getString(id);
			// MessageFormat turns '' into one apostrophe. A lone ' would quote the rest of the
			// pattern and leave placeholders unfilled, and this comparison would then fail.
			assertEquals(pattern.replace("''", "'").replace("{0}", "A").replace("{1}", "B"), MessageFormat.format(pattern, "A", "B"));
		}

		// Both menus must keep the same order, because the BaseCommon.MENU_ constants are
		// positions used with either one.
		for (int menuId : new int[] { R.menu.main, R.menu.main_debug }) {
			RoboMenu menu = new RoboMenu(a);
			a.getMenuInflater().inflate(menuId, menu);
			// getItem takes a position, not an item id.
			assertEquals(R.id.menu_help, menu.getItem(BaseCommon.MENU_HELP).getItemId());
			assertEquals(R.id.menu_info, menu.getItem(BaseCommon.MENU_INFO).getItemId());
			assertEquals(R.id.menu_contact, menu.getItem(BaseCommon.MENU_CONTACT).getItemId());
			assertEquals(R.id.menu_logout, menu.getItem(BaseCommon.MENU_LOGOUT).getItemId());
		}
	}
}
