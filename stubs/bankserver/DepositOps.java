// Stands in for the bank's mobile (remote) check deposit service: terms acceptance, daily limit, eligible accounts, deposits
// and their check images (test server).
package bankserver;

import static bankserver.BillPayOps.businessDays;
import static bankserver.BillPayOps.digits;
import static bankserver.BillPayOps.fmt;
import static bankserver.BillPayOps.status;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DepositOps {
	static final int OK = 0, REFUSED = 1, AMOUNT_MISMATCH = 1067;

	static final class Deposit {
		String id, accountId, front, back;
		long cents, date;
	}

	static final class State {
		int accepted;
		long limit = 250000;
		/** Account ids that take deposits; null = the accounts whose extra RDCEligibility is Y. */
		List<String> eligible;
		final List<Deposit> deposits = new ArrayList<Deposit>();
		/** Deposits refused for an amount mismatch: transactionId -> amount read from the check. */
		final Map<String, Long> mismatched = new HashMap<String, Long>();
	}

	private final Bank bank;
	private final Map<String, State> states = new HashMap<String, State>();
	/** The stand-in reads no pictures: an amount entered -> the amount it "reads" from that check instead. */
	private final Map<Long, Long> misread = new HashMap<Long, Long>();
	private int version = 1;
	private String termsUrl = "", termsWebUrl = "", routing = "";

	private DepositOps(Bank bank) {
		this.bank = bank;
		State st = null;
		for (String[] f : BillPayOps.data("deposit-data.txt")) {
			switch (f[0]) {
			case "terms": // terms | current version | terms URL | web URL
				version = Integer.parseInt(f[1]);
				termsUrl = f[2];
				termsWebUrl = f[3];
				break;
			case "routing": // routing | routing number of the bank
				routing = f[1];
				break;
			case "user": // user | id | terms version accepted (0 = none) | daily limit | eligible account ids (comma separated, empty = those marked RDCEligibility=Y)
				st = state(f[1]);
				st.accepted = Integer.parseInt(f[2]);
				st.limit = Xml.cents(f[3]);
				if (!f[4].isEmpty()) st.eligible = Arrays.asList(f[4].split(","));
				break;
			case "deposit": { // deposit | account id | amount | days ago | payer   (of the user above)
				Deposit d = new Deposit();
				d.id = bank.nextId();
				d.accountId = f[1];
				d.cents = Xml.cents(f[2]);
				d.date = Bank.day(-Integer.parseInt(f[3])) + 10 * 3600000L;
				d.front = checkImage(true, f[4] + "  $" + f[2]);
				d.back = checkImage(false, "For mobile deposit only");
				st.deposits.add(d);
				break;
			}
			case "misread": // misread | amount entered | amount read from the check
				misread.put(Xml.cents(f[1]), Xml.cents(f[2]));
				break;
			default:
				throw new IllegalArgumentException("deposit-data.txt: unknown record " + f[0]);
			}
		}
		for (State x : states.values())
			x.deposits.sort((d1, d2) -> Long.compare(d2.date, d1.date));
		// accounts that take deposits say so in their extra map (getAccounts shows it too)
		for (Bank.User u : bank.users())
			for (Bank.Account a : eligible(u))
				a.extra.put("RDCEligibility", "Y");
	}

	private State state(String userId) {
		return states.computeIfAbsent(userId.toLowerCase(), k -> new State());
	}

	public static void register(BankServer s) {
		DepositOps o = new DepositOps(s.bank());
		s.register("mobileDeposit_initiateRDC", r -> o.call(r, o::initiate));
		s.register("mobileDeposit_updateTermsAccepted", r -> o.call(r, o::acceptTerms));
		s.register("mobileDeposit_submitMobileDeposit", r -> o.call(r, o::submit));
		s.register("mobileDeposit_recentRDCTransactions", r -> o.call(r, o::recent));
		s.register("mobileDeposit_getRDCCheckImage", r -> o.call(r, o::image));
	}

	private synchronized Reply call(Request r, BillPayOps.Op<State> op) {
		Bank.User u = r.user();
		State st = state(u.id);
		return BillPayOps.reply(r, () -> op.run(r, u, st));
	}

	private List<Bank.Account> eligible(Bank.User u) {
		State st = state(u.id);
		List<Bank.Account> l = new ArrayList<Bank.Account>();
		for (Bank.Account a : u.accounts)
			if (st.eligible != null ? st.eligible.contains(a.id) : "Y".equals(a.extra.get("RDCEligibility"))) l.add(a);
		return l;
	}

	/** What is left of today's limit. */
	private long remaining(State st) {
		long left = st.limit, today = Bank.day(0);
		for (Deposit d : st.deposits)
			if (d.date >= today) left -= d.cents;
		return Math.max(0, left);
	}

	/** The status scalars MobileDeposit.parse reads, in its order. */
	private String statusXml(State st, int code, String message, String title) {
		return status(code, message, title) + Xml.el("termsAccepted", st.accepted > 0) + Xml.el("termsNewVersion", st.accepted > 0 && st.accepted < version)
				+ Xml.el("termsURL", termsUrl) + Xml.el("termsWebURL", termsWebUrl) + Xml.el("termsVersion", version)
				+ Xml.el("limit", Xml.amount(remaining(st))) + Xml.el("limitType", "Daily") + Xml.el("limitValue", Xml.amount(st.limit));
	}

	/** Status 0 (go on), or 1 when the terms are current but no deposit can be made today; the accounts that take deposits. */
	private String initiate(Request r, Bank.User u, State st) {
		List<Bank.Account> accounts = eligible(u);
		String body;
		if (st.accepted == version && accounts.isEmpty())
			body = statusXml(st, REFUSED, "None of your accounts can receive mobile deposits.", "Mobile Deposit");
		else if (st.accepted == version && remaining(st) == 0)
			body = statusXml(st, REFUSED, "You have reached today's mobile deposit limit. You can make more deposits tomorrow.", "Deposit Limit Reached");
		else body = statusXml(st, OK, "", "");
		StringBuilder b = new StringBuilder(body);
		for (Bank.Account a : accounts)
			b.append(BillPayOps.accountItem(a));
		return b.toString();
	}

	private String acceptTerms(Request r, Bank.User u, State st) {
		String v = r.tag("termsVersion", "");
		if (!v.equals(String.valueOf(version)))
			return statusXml(st, REFUSED, "These terms are out of date. Please review the current terms.", "Terms and Conditions");
		st.accepted = version;
		return statusXml(st, OK, "Thank you for accepting the terms.", "Terms Accepted");
	}

	/** Credits the account with a check; refuses it over the limit, and once (1067) when the amount read from the check differs. */
	private String submit(Request r, Bank.User u, State st) {
		Request q = r.in("request") != null ? r.in("request") : r;
		Request to = q.in("toAccount");
		Bank.Account a = to == null ? null : bank.account(u, to.tag("accountId"));
		String front = q.tag("checkFrontImage", ""), back = q.tag("checkBackImage", "");
		long cents;
		try {
			cents = Xml.cents(q.tag("amount"));
		} catch (RuntimeException e) {
			cents = 0;
		}
		if (st.accepted != version) return statusXml(st, REFUSED, "Please accept the mobile deposit terms first.", "Terms and Conditions");
		if (a == null || !eligible(u).contains(a)) return statusXml(st, REFUSED, "This account cannot receive mobile deposits.", "Deposit Not Accepted");
		if (cents <= 0) return statusXml(st, REFUSED, "Please enter the amount of the check.", "Deposit Not Accepted");
		if (front.isEmpty() || front.equals("null") || back.isEmpty() || back.equals("null"))
			return statusXml(st, REFUSED, "We could not read the check images. Please take the pictures again.", "Deposit Not Accepted");
		if (cents > remaining(st))
			return statusXml(st, REFUSED, "The amount is over your remaining deposit limit of $" + Xml.amount(remaining(st)) + " for today.", "Deposit Limit Exceeded");
		String tx = q.tag("transactionId", "0");
		Long read = misread.get(cents);
		if (read != null && read != cents && !st.mismatched.containsKey(tx)) {
			String id = bank.nextId();
			st.mismatched.put(id, read);
			return statusXml(st, AMOUNT_MISMATCH, "The amount you entered ($" + Xml.amount(cents) + ") does not match the amount on the check ($"
					+ Xml.amount(read) + "). Please check the amount and submit again.", "Verify Amount") + Xml.el("checkAmount", Xml.amount(read))
					+ Xml.el("transactionId", id);
		}
		st.mismatched.remove(tx);
		Deposit d = new Deposit();
		d.id = bank.nextId();
		d.accountId = a.id;
		d.cents = cents;
		d.date = System.currentTimeMillis();
		d.front = front;
		d.back = back;
		st.deposits.add(0, d);
		bank.credit(a, cents);
		bank.addTransaction(a, "MOBILE DEPOSIT", cents);
		return statusXml(st, OK, "Your deposit was received.", "Deposit Received") + Xml.el("checkAmount", Xml.amount(read != null ? read : cents))
				+ Xml.el("referenceId", d.id) + Xml.el("transactionId", d.id) + Xml.el("depositDate", iso(d.date))
				+ Xml.el("moneyAvailable", fmt(businessDays(d.date, 1), "MM/dd/yyyy"));
	}

	private static String iso(long ms) {
		return fmt(ms, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	}

	private String depositXml(Bank.User u, Deposit d, boolean images) {
		Bank.Account a = bank.account(u, d.accountId);
		String number = a == null ? d.accountId : a.extra.getOrDefault("number", digits(a.id));
		return Xml.raw("RDCTransaction", Xml.el("transactionDate", iso(d.date)) + Xml.el("amount", Xml.amount(d.cents)) + Xml.el("depositId", d.id)
				+ Xml.el("routingNumber", routing) + Xml.el("accountNumber", number)
				+ (images ? Xml.el("checkFrontImage", d.front) + Xml.el("checkBackImage", d.back) : ""));
	}

	private String recent(Request r, Bank.User u, State st) {
		StringBuilder b = new StringBuilder(status(OK, "", ""));
		for (Deposit d : st.deposits)
			b.append(depositXml(u, d, false));
		return b.toString();
	}

	private String image(Request r, Bank.User u, State st) {
		String id = r.tag("depositId", "");
		for (Deposit d : st.deposits)
			if (d.id.equals(id)) return status(OK, "", "") + depositXml(u, d, true);
		return status(REFUSED, "The check image is not available.", "Check Image");
	}

	/** A small check picture (PNG, base64) for the seeded deposits. */
	private String checkImage(boolean front, String text) {
		try {
			BufferedImage img = new BufferedImage(400, 180, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(front ? new Color(0xE8F0E0) : new Color(0xF4F4F4));
			g.fillRect(0, 0, 400, 180);
			g.setColor(Color.DARK_GRAY);
			g.drawRect(4, 4, 391, 171);
			g.drawString(front ? "PAY TO THE ORDER OF" : "ENDORSE HERE", 20, 40);
			g.drawString(text, 20, 90);
			// Every seeded check gets the same account and check number on its MICR line, whatever
			// the payer; on a real check those numbers are the payer's own.
			if (front) g.drawString("|:" + routing + "|: 000123456789 || 1001", 20, 160);
			g.dispose();
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(img, "png", o);
			return Base64.getEncoder().encodeToString(o.toByteArray());
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
