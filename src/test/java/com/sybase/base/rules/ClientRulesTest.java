/*
 * Checks the web-service client's amount and date helpers and its error paths, against the shared
 * bank server and against a scripted HttpServer. The helper tests call MBWebServices statically.
 * The request tests start a call through MBWebServices or BillPayCachedData, wait for the
 * callback, and then read what landed in the caller and in Session. The scripted server binds the
 * bank's port, so each test that uses it stops the default server first and stops its own server
 * in finally, leaving the port free for the next bind. user() stores the signed-in bean in Session
 * before each request.
 */
package com.sybase.base.rules;

import bankserver.BankServer;
import com.sun.net.httpserver.HttpServer;
import com.sybase.base.AppTest;
import com.sybase.base.beans.Account;
import com.sybase.base.beans.BillPayCachedData;
import com.sybase.base.beans.CachedData;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.Common;
import com.sybase.base.webservices.MBWebServices;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Rules the web-service client rests on: amount and date helpers, error codes, callback dispatch. */
public class ClientRulesTest extends AppTest {

	@Test
	public void displayedAmountsParseBackAndJunkIsRefused() {
		// formatAmountForDisplay takes cents. -5 becomes -$0.05, with the minus before the dollar
		// sign, two decimals and comma grouping above a thousand.
		assertEquals("-$0.05", MBWebServices.formatAmountForDisplay(-5));
		assertEquals("-$1,234.56", MBWebServices.formatAmountForDisplay(-123456));
		assertEquals("$1,000.00", MBWebServices.formatAmountForDisplay(100000));
		// pay people shows amounts given as axis text
		assertEquals("-$0.05", MBWebServices.formatAmountForDisplay(Common.axisAmountFromLong(-5)));
		// The String overload reads a decimal dollar text, so "-1234.5" is padded to two places as
		// -$1,234.50.
		assertEquals("-$1,234.50", MBWebServices.formatAmountForDisplay("-1234.5"));
		// Each cents value formatted and parsed back must equal itself. For example, -987654321
		// shows as -$9,876,543.21 and parses back to -987654321, so parseAmount must accept the
		// sign, dollar sign and commas that the formatter writes.
		for (long cents : new long[] { 0, 7, -7, 99, -100, 123456, -987654321 }) {
			assertEquals(cents, MBWebServices.parseAmount(MBWebServices.formatAmountForDisplay(cents)));
		}
		// Empty, blank, a bare dollar sign, letters, two dots and trailing letters must each throw
		// NumberFormatException rather than yield a number.
		for (String junk : new String[] { "", " ", "$", "abc", "12.3.4", "1,2x" }) {
			try {
				MBWebServices.parseAmount(junk);
				// Reached only if parseAmount returned, and the message names the input it
				// accepted.
				fail("parsed '" + junk + "'");
			} catch (NumberFormatException expected) {
			}
		}
	}

	@Test
	public void axisDatesParseAndBadOnesDoNotThrow() {
		// Axis date text is epoch millis, a colon, then a zone id with its slash written as a
		// dash; the parsed Calendar must carry both.
		Calendar c = MBWebServices.calendarFromAxisString("1700000000000:America-New_York");
		assertEquals(1700000000000L, c.getTimeInMillis());
		assertEquals("America/New_York", c.getTimeZone().getID());
		// the app's own axis date text reads back as that day
		c = MBWebServices.calendarFromAxisString(Common.axisDateFromLong(20261216));
		// axisDateFromLong takes a yyyyMMdd number, so 20261216 must read back as 16 December
		// 2026; Calendar months are zero-based, hence the DECEMBER constant.
		assertEquals(2026, c.get(Calendar.YEAR));
		assertEquals(Calendar.DECEMBER, c.get(Calendar.MONTH));
		assertEquals(16, c.get(Calendar.DAY_OF_MONTH));
		// Null, empty, missing parts, non-numeric millis and a millis value beyond long range must
		// each still give a Calendar instead of throwing.
		for (String bad : new String[] { null, "", "abc", ":", "12:", "x:America-New_York", "99999999999999999999:UTC" }) {
			assertNotNull(MBWebServices.calendarFromAxisString(bad));
		}
	}

	/**
	 * Written by the thread that runs the payees request and polled by the test thread, so
	 * volatile keeps the write visible.
	 */
	static volatile boolean payeesFailed;

	/** The error method the bill pay screens hand to BillPayCachedData. */
	public static void payeesFailed() {
		payeesFailed = true;
	}

	/**
	 * Puts a bean for "alice" under user_Bean in Session and returns it for calls that take the
	 * user directly.
	 */
	private static UserBean user() {
		UserBean u = new UserBean();
		u.userId = "alice";
		Session.setVal("user_Bean", u);
		return u;
	}

	@Test
	public void unreachableServerGivesCommunicationErrorAndTheStaticHandlerStillRuns() throws Exception {
		// With the bank server stopped, nothing answers on its port, so the request fails to
		// connect.
		server.stop();
		user();
		payeesFailed = false;
		// The failure handler goes in as a reflected Method, which is why payeesFailed is public
		// and static.
		BillPayCachedData.getBillPayPayees(null, null, ClientRulesTest.class.getMethod("payeesFailed"));
		waitFor("the payees handler", () -> payeesFailed);
		// 9001 is the ERR_WS_IO_COMMUNICATION_ERROR value, and a failed fetch must leave no payees
		// in the cache.
		assertEquals(Integer.valueOf(9001), Session.getVal("WebServicesErrorCode"));
		assertNull(CachedData.getCachedData("billpay_payees"));
	}

	/** A caller of getAccounts. */
	public static class AccountsCaller {
		/**
		 * Written on the request's thread and read by the test, hence volatile; resp is also the
		 * finished signal that waitFor checks.
		 */
		volatile AndHttpResp resp;
		volatile Account[] accounts;

		public void getAccountsDidFinish(AndHttpReq req, AndHttpResp resp, Account[] accounts) {
			// accounts is stored before resp, so once the test sees resp non-null, accounts
			// already holds its final value.
			this.accounts = accounts;
			this.resp = resp;
		}
	}

	@Test
	public void serverErrorCodeReachesTheResponseTheSessionAndTheCaller() {
		// no session yet: the bank refuses with ERR_WS_SESSION_EXPIRED in X-MB-Error-Code
		AccountsCaller caller = new AccountsCaller();
		MBWebServices.getInstance().getAccounts(user(), caller, false);
		waitFor("getAccountsDidFinish", () -> caller.resp != null);
		// One code, 9101, must reach three places: the response's error field, the caller (whose
		// accounts stay null), and Session.
		assertEquals(9101, caller.resp.error);
		assertNull(caller.accounts);
		assertEquals(Integer.valueOf(9101), Session.getVal("WebServicesErrorCode"));
	}

	/** Serves getAccounts from a script instead of the bank: the reply waits for release. */
	private static HttpServer scripted(int status, String code, String message, CountDownLatch arrived, CountDownLatch release)
			throws Exception {
		// Binds the bank's own port on loopback so the client's usual URL reaches this server;
		// this only works once the default server is stopped.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", BankServer.PORT), 0);
		s.createContext("/", x -> {
			// Counts down before blocking, so a test can act while the request is in flight.
			arrived.countDown();
			try {
				// Waits at most 20 seconds, and a zero-count latch passes at once. The await
				// result is ignored, so a timeout still sends the reply.
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			if (code != null) x.getResponseHeaders().set("X-MB-Error-Code", code);
			if (message != null) x.getResponseHeaders().set("X-MB-Error-Message", message);
			// Length -1 sends no body, so only the status and the two error headers carry the
			// outcome.
			x.sendResponseHeaders(status, -1);
			x.close();
		});
		s.start();
		return s;
	}

	@Test
	public void errorMessageIsDecodedAndAFailedHttpStatusIsUnavailable() throws Exception {
		server.stop();
		// A latch of zero never blocks, so both scripted servers reply at once.
		CountDownLatch open = new CountDownLatch(0);
		// Status 200 with code 1012 and a URL-encoded UTF-8 message; the asserts give the decoded
		// text the client must produce.
		HttpServer s = scripted(200, "1012", "Caf%C3%A9+%26+co%3A+limit", new CountDownLatch(1), open);
		try {
			AccountsCaller caller = new AccountsCaller();
			MBWebServices.getInstance().getAccounts(user(), caller, false);
			waitFor("getAccountsDidFinish", () -> caller.resp != null);
			assertEquals(1012, caller.resp.error);
			assertEquals("Caf\u00e9 & co: limit", caller.resp.error_message);
			assertEquals("Caf\u00e9 & co: limit", Session.getVal("WebServicesErrorMessage"));
		} finally {
			// Stopped before the second script rebinds the same port.
			s.stop(0);
		}
		// A 503 with no error headers must map to 9010 and leave accounts null.
		s = scripted(503, null, null, new CountDownLatch(1), open);
		try {
			AccountsCaller caller = new AccountsCaller();
			MBWebServices.getInstance().getAccounts(user(), caller, false);
			waitFor("getAccountsDidFinish", () -> caller.resp != null);
			assertEquals(9010, caller.resp.error);
			assertNull(caller.accounts);
		} finally {
			s.stop(0);
		}
	}

	@Test
	public void anInterruptedRequestCallsNoOne() throws Exception {
		server.stop();
		// arrived marks the moment the request reaches the server, and release holds its reply
		// back.
		CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
		HttpServer s = scripted(200, "0", null, arrived, release);
		try {
			AccountsCaller caller = new AccountsCaller();
			MBWebServices.getInstance().getAccounts(user(), caller, false);
			// Read right after getAccounts returns, req is the thread that carries this request.
			AndHttpReq req = MBWebServices.getInstance().req;
			assertTrue(arrived.await(20, TimeUnit.SECONDS));
			// Interrupted while the server still holds the reply, then released so the thread can
			// run to its end.
			req.interrupt();
			release.countDown();
			// The join is bounded at 20 seconds; isAlive false shows that the thread ended.
			req.join(20000);
			assertFalse(req.isAlive());
			idle();
			// Even after idle(), resp stays null, so no callback was made for the interrupted
			// request.
			assertNull(caller.resp);
		} finally {
			// Counted down again in finally so that a failed assertion cannot leave the handler
			// blocked while the server stops.
			release.countDown();
			s.stop(0);
		}
	}
}
