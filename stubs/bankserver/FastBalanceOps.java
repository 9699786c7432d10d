// Stands in for the bank's fast-balance service: per-device enrolment, terms acceptance, chosen accounts, and their
// balances shown without sign-in (test server).
package bankserver;

import static bankserver.BillPayOps.masked;
import static bankserver.BillPayOps.status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FastBalanceOps {
	static final int OK = 0, REFUSED = 1, TERMS_NOT_ACCEPTED = 101, NOT_ENROLLED = 201, ENROLLED_BUT_OFF = 202, OTHER_USER = 203;

	/** An account's choice on a device: {enabled, gaugeMax, gaugeMin}. */
	static final class Device {
		String userId;
		boolean enabled;
		final Map<String, String[]> accounts = new LinkedHashMap<String, String[]>();
	}

	private final Bank bank;
	private final Set<String> accepted = new HashSet<String>();
	private final Map<String, Device> devices = new HashMap<String, Device>();
	private String termsUrl = "";

	private FastBalanceOps(Bank bank) {
		this.bank = bank;
		for (String[] f : BillPayOps.data("fastbalance-data.txt")) {
			switch (f[0]) {
			case "terms": // terms | terms URL
				termsUrl = f[1];
				break;
			case "accepted": // accepted | user id   (accepted the terms)
				accepted.add(f[1].toLowerCase());
				break;
			case "device": { // device | device id | user id | enabled Y/N | account ids shown (comma separated)
				Device d = new Device();
				d.userId = f[2].toLowerCase();
				d.enabled = f[3].equals("Y");
				for (String id : f[4].split(","))
					if (!id.isEmpty()) d.accounts.put(id, new String[] { "true", "1000", "0" });
				devices.put(f[1], d);
				break;
			}
			default:
				throw new IllegalArgumentException("fastbalance-data.txt: unknown record " + f[0]);
			}
		}
	}

	public static void register(BankServer s) {
		FastBalanceOps o = new FastBalanceOps(s.bank());
		s.register("fastBalance_getFastBalancePreferences", o::preferences);
		s.register("fastBalance_setFBTermsAccepted", o::acceptTerms);
		s.register("fastBalance_setFastBalancePreferences", o::save);
		s.register("fastBalance_getFastBalances", o::balances);
		s.register("fastBalance_getFastBalancesWidget", o::balances);
	}

	/** Checking, savings and money-market accounts can be shown. */
	private static List<Bank.Account> eligible(Bank.User u) {
		List<Bank.Account> l = new ArrayList<Bank.Account>();
		for (Bank.Account a : u.accounts)
			if (type(a) != null) l.add(a);
		return l;
	}

	private static String type(Bank.Account a) {
		return a.owed() ? null : a.type.equals("Checking") ? "CHK" : a.type.equals("Savings") ? "SAV" : a.type.equals("Money Market") ? "MMA" : null;
	}

	/** 101 without the terms, 203 when another user's fast balance is on for this device; else null. */
	private String refusal(Bank.User u, Device d) {
		if (!accepted.contains(u.id.toLowerCase()))
			return status(TERMS_NOT_ACCEPTED, "Please read and accept the Fast Balance terms.", "Fast Balance") + Xml.el("termsURL", termsUrl);
		if (d != null && d.enabled && !d.userId.equals(u.id.toLowerCase()))
			return status(OTHER_USER, "Fast Balance on this device is set up for another user.", "Fast Balance");
		return null;
	}

	/** The status, the device's setting and one preference per account that can be shown. */
	private String preferencesXml(Bank.User u, Device d, String status) {
		boolean mine = d != null && d.userId.equals(u.id.toLowerCase());
		StringBuilder b = new StringBuilder(status + Xml.el("directoryId", u.id)
				+ Xml.el("fastBalanceEnabled", mine && d.enabled) + Xml.el("termsURL", termsUrl));
		for (Bank.Account a : eligible(u)) {
			String[] p = mine && d.accounts.containsKey(a.id) ? d.accounts.get(a.id) : new String[] { "false", "1000", "0" };
			b.append(Xml.item("accountPreference", Xml.el("accountNumber", a.id) + Xml.el("maskedAccountNumber", masked(a.id))
					+ Xml.el("accountNickName", a.nickName) + Xml.el("accountType", type(a)) + Xml.el("accountBalance", Xml.amount(a.balanceCents))
					+ Xml.el("fastBalanceEnabled", p[0]) + Xml.el("gaugeMax", p[1]) + Xml.el("gaugeMin", p[2])));
		}
		return b.toString();
	}

	private synchronized Reply preferences(Request r) {
		Bank.User u = r.user();
		Device d = devices.get(r.tag("deviceId", ""));
		String no = refusal(u, d);
		// 101 carries the preferences too: the app keeps them for the settings screen after accepting (that reply is read for its status only)
		boolean terms = !accepted.contains(u.id.toLowerCase());
		return Reply.ok(Xml.doc(r.op + "Response", no != null && !terms ? no : preferencesXml(u, d, no != null ? no : status(OK, "", ""))));
	}

	private synchronized Reply acceptTerms(Request r) {
		Bank.User u = r.user();
		accepted.add(u.id.toLowerCase());
		return Reply.ok(Xml.doc(r.op + "Response", preferencesXml(u, null, status(OK, "", ""))));
	}

	/** Saves the device's setting and chosen accounts; turning it off frees the device for another user. */
	private synchronized Reply save(Request r) {
		Bank.User u = r.user();
		Request q = r.in("fastBalancePreferenceRequest");
		if (q == null) q = r;
		String deviceId = q.tag("deviceId", "");
		Device d = devices.get(deviceId);
		String no = refusal(u, d);
		if (no == null && deviceId.isEmpty()) no = status(REFUSED, "The device is not known.", "Fast Balance");
		Device n = new Device();
		n.userId = u.id.toLowerCase();
		n.enabled = "true".equalsIgnoreCase(q.tag("fastBalanceEnabled", "false"));
		Request w = q.in("accountPreference");
		for (String item : w == null ? new ArrayList<String>() : w.all("accountPreference")) {
			Request p = q.sub(item);
			Bank.Account a = bank.account(u, p.tag("accountNumber", ""));
			if (no == null && (a == null || type(a) == null))
				no = status(REFUSED, "This account cannot be shown with Fast Balance.", "Fast Balance");
			if (a != null) n.accounts.put(a.id, new String[] { String.valueOf("true".equalsIgnoreCase(p.tag("fastBalanceEnabled", "false"))),
					p.tag("gaugeMax", "1000"), p.tag("gaugeMin", "0") });
		}
		if (no != null) return Reply.ok(Xml.doc(r.op + "Response", no));
		devices.put(deviceId, n);
		return Reply.ok(Xml.doc(r.op + "Response", status(OK, "Your Fast Balance settings were saved.", "Fast Balance") + Xml.el("fastBalanceEnabled", n.enabled)));
	}

	/** No sign-in: the current balances of the accounts chosen for this device (201 not set up, 202 turned off). */
	private synchronized Reply balances(Request r) {
		Device d = devices.get(r.tag("deviceId", ""));
		Bank.User u = d == null ? null : bank.user(d.userId);
		StringBuilder b = new StringBuilder();
		if (u == null) b.append(Xml.plain("returnCode", NOT_ENROLLED)).append(Xml.plain("returnMessage", "Fast Balance is not set up on this device."));
		else if (!d.enabled) b.append(Xml.plain("returnCode", ENROLLED_BUT_OFF)).append(Xml.plain("returnMessage", "Fast Balance is turned off on this device."));
		else {
			b.append(Xml.plain("returnCode", OK)).append(Xml.plain("returnMessage", "")).append(Xml.plain("directoryId", u.id))
					.append(Xml.plain("fastBalanceEnabled", true));
			for (Bank.Account a : eligible(u)) {
				String[] p = d.accounts.get(a.id);
				if (p != null && p[0].equals("true"))
					b.append("<accountInfo>").append(Xml.plain("accountNumber", masked(a.id))).append(Xml.plain("accountName", a.nickName))
							.append(Xml.plain("accountType", type(a))).append(Xml.plain("accountBalance", Xml.amount(a.balanceCents))).append("</accountInfo>");
			}
		}
		return Reply.ok("<" + r.op + "Response>" + b + "</" + r.op + "Response>");
	}
}
