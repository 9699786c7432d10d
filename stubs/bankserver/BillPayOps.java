// Stands in for the bank's bill-pay service (payees, e-bills due, scheduled payments, biller directory) and holds the small
// helpers the other S2 operation classes share (test server).
package bankserver;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class BillPayOps {
	// Error codes (integers.xml)
	static final int MISSING = 100, INVALID = 101, CONTACT_SUPPORT = 104, NOT_ENROLLED = 1000, TOO_EARLY = 1301, DUPLICATE = 1302,
			BAD_AMOUNT = 1303, AMOUNT_MAX = 1304, BAD_DATE = 1305, POSSIBLE_DUPLICATE = 1310, TOO_LATE = 1314, DAILY_LIMIT = 1315,
			BILLER_200 = 200, BILLER_266 = 266;
	static final long MAX_PAYMENT = 999999, DAILY_MAX = 1500000;

	// ---- shared helpers (also used by PayPeopleOps, DepositOps, FastBalanceOps) ----

	/** Records of a data file on the class path: one a line, fields split by '|', '#' starts a comment. */
	static List<String[]> data(String file) {
		List<String[]> out = new ArrayList<String[]>();
		try (InputStream in = BillPayOps.class.getResourceAsStream(file)) {
			if (in == null) throw new IllegalStateException(file + " not on the class path");
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#")) out.add(line.split("\\s*\\|\\s*", -1));
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return out;
	}

	/** A Failure whose reply keeps a body (e.g. the status scalars a screen shows). */
	static final class Refused extends Reply.Failure {
		final String body;

		Refused(int code, String message, String body) {
			super(code, message);
			this.body = body;
		}
	}

	/** The reply document {@code <ns1:OPResponse>} holding body; a Refused becomes an error reply that keeps its body. */
	static Reply reply(Request r, java.util.function.Supplier<String> body) {
		try {
			return Reply.ok(Xml.doc(r.op + "Response", body.get()));
		} catch (Refused f) {
			return Reply.error(f.code, f.getMessage(), Xml.doc(r.op + "Response", f.body));
		}
	}

	/** One operation of the signed-in user u, with the domain's state st of that user; returns the reply body. */
	interface Op<S> {
		String run(Request r, Bank.User u, S st);
	}

	/** A date in the bank's zone, e.g. fmt(ms, "yyyy-MM-dd"). */
	static String fmt(long ms, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(Bank.TZ);
		return f.format(new Date(ms));
	}

	static boolean weekend(long ms) {
		Calendar c = Calendar.getInstance(Bank.TZ);
		c.setTimeInMillis(ms);
		int d = c.get(Calendar.DAY_OF_WEEK);
		return d == Calendar.SATURDAY || d == Calendar.SUNDAY;
	}

	/** Midnight of the n-th business day (Mon-Fri) after the day of ms. */
	static long businessDays(long ms, int n) {
		long d = Bank.midnight(ms);
		while (n > 0) {
			d = Bank.midnight(d + Bank.DAY + 3600000L);
			if (!weekend(d)) n--;
		}
		return d;
	}

	/** The account fields the Account bean reads (no item wrapper), with extra entries added: key, value, key, value... */
	static String account(Bank.Account a, String... kv) {
		String item = a.xml(withExtra(a, kv));
		return item.substring(item.indexOf('>') + 1, item.lastIndexOf("</"));
	}

	/** The account list item with extra entries added. */
	static String accountItem(Bank.Account a, String... kv) {
		return a.xml(withExtra(a, kv));
	}

	private static Map<String, String> withExtra(Bank.Account a, String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>(a.extra);
		for (int i = 0; i + 1 < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	static String status(Object code, String message, String title) {
		return Xml.el("statusCode", code) + Xml.el("statusMessage", message) + Xml.el("title", title);
	}

	/** Cents of an amount text; Failure(code) when it is missing or bad. */
	static long cents(String s, int code) {
		try {
			return Xml.cents(s);
		} catch (RuntimeException e) {
			throw new Reply.Failure(code, "The amount is not valid.");
		}
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	static String masked(String number) {
		String d = number == null ? "" : number;
		return "xxxx" + (d.length() > 4 ? d.substring(d.length() - 4) : d);
	}

	/** Epoch ms of an axis date "ms:Zone" (or plain ms); -1 when absent or bad. */
	static long axisMs(String s) {
		if (s == null) return -1;
		try {
			return Long.parseLong(s.trim().split(":")[0]);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	// ---- bill pay ----

	/** A payee, or a directory biller. addressOnFile: a payee's address is the user's own (editable); a biller's address is known. */
	static final class Payee {
		String id, name, account = "", nick = "", phone = "", addr1 = "", addr2 = "", city = "", state = "", zip = "", merchant = "0";
		boolean ebill, addressOnFile, zipRequired;
		int lead = 1;
	}

	static final class Bill {
		String id;
		Payee payee;
		long due, cents, min, balance;
	}

	static final class Payment {
		String txId, ref, accountId, memo = "", status;
		Payee payee;
		long cents, date, post;
	}

	static final class State {
		final Map<String, Payee> payees = new LinkedHashMap<String, Payee>();
		final List<Bill> bills = new ArrayList<Bill>();
		final List<Payment> payments = new ArrayList<Payment>();
	}

	private final Bank bank;
	private final List<Payee> directory = new ArrayList<Payee>();
	private final Map<String, State> states = new HashMap<String, State>();

	private BillPayOps(Bank bank) {
		this.bank = bank;
		State st = null;
		Payee p = null;
		for (String[] f : data("billpay-data.txt")) {
			switch (f[0]) {
			case "directory": // directory | id | name | merchantNumber | phone | address1 | city | state | zip | zip required Y/N
				Payee d = payee(f[1], f[2], "", f[4], f[5], f[6], f[7], f[8]);
				d.merchant = f[3];
				d.addressOnFile = !f[5].isEmpty();
				d.zipRequired = f[9].equals("Y");
				directory.add(d);
				break;
			case "payee": // payee | user | id | name | account | nickname | phone | address1 | city | state | zip | ebill Y/N | lead days | merchantNumber
				st = state(f[1]);
				p = payee(f[2], f[3], f[4], f[6], f[7], f[8], f[9], f[10]);
				p.nick = f[5];
				p.ebill = f[11].equals("Y");
				p.lead = Integer.parseInt(f[12]);
				if (f.length > 13) p.merchant = f[13];
				p.addressOnFile = p.merchant.equals("0");
				st.payees.put(p.id, p);
				break;
			case "bill": { // bill | due in days | amount | minimum | balance   (e-bill of the payee above)
				Bill b = new Bill();
				b.id = "EB" + bank.nextId();
				b.payee = p;
				b.due = Bank.day(Integer.parseInt(f[1]));
				b.cents = Xml.cents(f[2]);
				b.min = Xml.cents(f[3]);
				b.balance = Xml.cents(f[4]);
				st.bills.add(b);
				break;
			}
			case "payment": { // payment | from account | amount | days from today | status | memo   (to the payee above)
				Payment m = new Payment();
				m.txId = bank.nextId();
				m.ref = "BP" + m.txId;
				m.payee = p;
				m.accountId = f[1];
				m.cents = Xml.cents(f[2]);
				m.date = Bank.day(Integer.parseInt(f[3]));
				m.status = f[4];
				m.memo = f.length > 5 ? f[5] : "";
				if (m.status.equals("Processed") || m.status.equals("Cancelled")) m.post = m.date + 12 * 3600000L;
				st.payments.add(m);
				break;
			}
			default:
				throw new IllegalArgumentException("billpay-data.txt: unknown record " + f[0]);
			}
		}
	}

	private static Payee payee(String id, String name, String account, String phone, String addr1, String city, String state, String zip) {
		Payee p = new Payee();
		p.id = id;
		p.name = name;
		p.account = account;
		p.phone = digits(phone);
		p.addr1 = addr1;
		p.city = city;
		p.state = state;
		p.zip = zip;
		return p;
	}

	private State state(String userId) {
		return states.computeIfAbsent(userId.toLowerCase(), k -> new State());
	}

	public static void register(BankServer s) {
		BillPayOps o = new BillPayOps(s.bank());
		s.register("getPayees", r -> o.call(r, o::getPayees));
		s.register("getBillsDue", r -> o.call(r, o::getBillsDue));
		s.register("getPendingPayments", r -> o.call(r, o::getPendingPayments));
		s.register("getRecentPayments", r -> o.call(r, o::getRecentPayments));
		s.register("getPaymentDetails", r -> o.call(r, o::getPaymentDetails));
		s.register("searchPayees", r -> o.call(r, o::searchPayees));
		s.register("addModifyPayee", r -> o.call(r, o::addModifyPayee));
		s.register("cancelPayee", r -> o.call(r, o::cancelPayee));
		s.register("sendBillPay", r -> o.call(r, o::sendBillPay));
		s.register("modifyBillPay", r -> o.call(r, o::modifyBillPay));
		s.register("cancelBillPay", r -> o.call(r, o::cancelBillPay));
	}

	/** Runs one operation for the signed-in, bill-pay enrolled user, after posting the payments now due. */
	private synchronized Reply call(Request r, Op<State> op) {
		Bank.User u = r.user();
		String enrolled = u.prop("enrolledbillpay", "true");
		if (enrolled.equalsIgnoreCase("false") || enrolled.equals("0") || enrolled.equalsIgnoreCase("N"))
			throw new Reply.Failure(NOT_ENROLLED, "You are not enrolled in Bill Pay.");
		State st = state(u.id);
		settle(u, st);
		return reply(r, () -> op.run(r, u, st));
	}

	/** Payments dated before today are paid (the account is debited); today's are in process. */
	private void settle(Bank.User u, State st) {
		long today = Bank.day(0);
		for (Payment m : st.payments) {
			if (!m.status.equals("Pending") && !m.status.equals("InProcess")) continue;
			if (m.date < today) {
				Bank.Account a = bank.account(u, m.accountId);
				if (a != null) {
					bank.debit(a, m.cents);
					bank.addTransaction(a, "BILL PAY " + m.payee.name, -m.cents);
				}
				m.status = "Processed";
				m.post = m.date + 12 * 3600000L;
			} else if (m.date < today + Bank.DAY) m.status = "InProcess";
		}
	}

	// ---- replies ----

	private String payeeXml(Payee p, boolean directoryEntry) {
		Map<String, String> x = new LinkedHashMap<String, String>();
		if (!p.nick.isEmpty()) x.put("nickname", p.nick);
		x.put("address1", p.addr1);
		x.put("address2", p.addr2);
		x.put("city", p.city);
		x.put("state", p.state);
		x.put("zip", p.zip);
		x.put("phonenumber", p.phone);
		if (!directoryEntry) {
			long now = System.currentTimeMillis();
			long earliest = businessDays(now, p.lead);
			x.put("acctnummasked", masked(p.account));
			x.put("ebillenabled", String.valueOf(p.ebill));
			x.put("paperpmtenabled", String.valueOf(p.merchant.equals("0")));
			x.put("earliestpmtdate", fmt(earliest, "yyyyMMdd"));
			x.put("nextpmtdate", fmt(businessDays(earliest, 1), "yyyyMMdd"));
			x.put("cutofftime", fmt(now, "yyyyMMdd") + " 14:00:00");
		}
		return Xml.el("account", p.account) + Xml.el("name", p.name) + Xml.el("id", p.id) + Xml.el("merchantNumber", p.merchant)
				+ Xml.el("addressOnFile", p.addressOnFile) + Xml.el("isAddressAvailable", directoryEntry && p.addressOnFile)
				+ Xml.el("merchantZipRequired", p.zipRequired) + Xml.el("currencyCode", "USD") + Xml.extraMap(x);
	}

	/** Bill-pay dates go out at noon (bank zone) so every US device sees the same day. */
	private static String day(long ms) {
		return Xml.axisDate(Bank.midnight(ms) + 12 * 3600000L);
	}

	private String paymentXml(Bank.User u, Payment m, String operation) {
		Bank.Account a = bank.account(u, m.accountId);
		Map<String, String> x = new LinkedHashMap<String, String>();
		x.put("transactionid", m.txId);
		x.put("memo", m.memo);
		if (operation != null) x.put("Operation", operation);
		return Xml.item("payment", Xml.raw("payee", payeeXml(m.payee, false)) + (a == null ? "" : Xml.raw("account", account(a)))
				+ Xml.el("amount", Xml.amount(m.cents)) + Xml.el("dueDateAsCal", day(m.date)) + (m.post > 0 ? Xml.el("postDateAsCal", Xml.axisDate(m.post)) : "")
				+ Xml.el("referenceId", m.ref) + Xml.el("status", m.status) + Xml.extraMap(x));
	}

	private String getPayees(Request r, Bank.User u, State st) {
		StringBuilder b = new StringBuilder();
		for (Payee p : st.payees.values())
			b.append(Xml.item("payee", payeeXml(p, false)));
		return b.toString();
	}

	private String getBillsDue(Request r, Bank.User u, State st) {
		StringBuilder b = new StringBuilder();
		for (Bill bill : st.bills) {
			Map<String, String> x = new LinkedHashMap<String, String>();
			x.put("ebillid", bill.id);
			x.put("minamountdue", Xml.amount(bill.min));
			x.put("balance", Xml.amount(bill.balance));
			b.append(Xml.item("payment", Xml.raw("payee", payeeXml(bill.payee, false)) + Xml.el("amount", Xml.amount(bill.cents))
					+ Xml.el("dueDateAsCal", day(bill.due)) + Xml.el("status", "Unpaid") + Xml.extraMap(x)));
		}
		return b.toString();
	}

	private String getPendingPayments(Request r, Bank.User u, State st) {
		StringBuilder b = new StringBuilder();
		for (Payment m : st.payments)
			if (m.status.equals("Pending") || m.status.equals("InProcess")) b.append(paymentXml(u, m, null));
		return b.toString();
	}

	/** Paid and cancelled payments, newest first (the recent and cancelled lists). */
	private String getRecentPayments(Request r, Bank.User u, State st) {
		List<Payment> l = new ArrayList<Payment>();
		for (Payment m : st.payments)
			if (m.post > 0) l.add(m);
		l.sort((a, b) -> Long.compare(b.post, a.post));
		StringBuilder b = new StringBuilder();
		for (Payment m : l)
			b.append(paymentXml(u, m, null));
		return b.toString();
	}

	private String getPaymentDetails(Request r, Bank.User u, State st) {
		return paymentXml(u, find(r, st), null);
	}

	/** The payment named by the request's extra "transactionid" (else its referenceId). */
	private static Payment find(Request r, State st) {
		String id = r.extra("transactionid");
		String ref = r.tag("referenceId");
		for (Payment m : st.payments)
			if (m.txId.equals(id) || (id == null && m.ref.equals(ref))) return m;
		throw new Reply.Failure(INVALID, "The payment was not found.");
	}

	/** The biller directory by name (any part) or by 10-digit phone. */
	private String searchPayees(Request r, Bank.User u, State st) {
		String text = r.tag("text", "").trim();
		boolean byName = !"false".equalsIgnoreCase(r.tag("byName", "true"));
		StringBuilder b = new StringBuilder();
		for (Payee d : directory)
			if (byName ? d.name.toLowerCase().contains(text.toLowerCase()) : d.phone.equals(digits(text))) b.append(Xml.item("payee", payeeXml(d, true)));
		return b.toString();
	}

	private Payee directoryEntry(String merchant) {
		for (Payee d : directory)
			if (d.merchant.equals(merchant)) return d;
		return null;
	}

	/** Adds or edits a payee; statusCode 0 on success, else 100/101, 200 (already on the list) or 266 (zip not valid). */
	private String addModifyPayee(Request r, Bank.User u, State st) {
		Request q = r.in("payee");
		if (q == null) return manageError(MISSING, "Missing information", "Please enter the payee details.");
		String id = q.tag("id", "");
		boolean isNew = r.tag("isNew") != null ? !"false".equalsIgnoreCase(r.tag("isNew")) : id.isEmpty();
		Payee dir = directoryEntry(q.tag("merchantNumber", "0"));
		String name = dir != null ? dir.name : q.tag("name", "").trim();
		String account = q.tag("account", "").trim(), zip = q.tag("zip", "").trim(), phone = digits(q.tag("phone", ""));
		Payee p = isNew ? new Payee() : st.payees.get(id);
		if (p == null) return manageError(INVALID, "Payee not found", "This payee is no longer on your list.");
		if (name.isEmpty()) return manageError(MISSING, "Missing information", "Please enter the payee name.");
		if (dir != null && account.isEmpty()) return manageError(MISSING, "Missing information", "Please enter your account number with " + name + ".");
		if (dir == null && phone.length() != 10) return manageError(INVALID, "Invalid phone number", "Please enter the payee's 10-digit phone number.");
		if (!zip.matches("\\d{5}(-?\\d{4})?") || (dir != null && dir.zipRequired && !zip.startsWith(dir.zip)))
			return manageError(BILLER_266, "Invalid zip code", "The zip code is not valid for this payee.");
		for (Payee o : st.payees.values())
			if (o != p && o.name.equalsIgnoreCase(name) && o.account.equals(account))
				return manageError(BILLER_200, "Payee already added", name + " is already on your payee list.");
		if (isNew) {
			p.id = "P" + bank.nextId();
			p.merchant = dir != null ? dir.merchant : "0";
			p.addressOnFile = dir == null;
			p.zipRequired = dir != null && dir.zipRequired;
			p.lead = dir != null ? 2 : 5;
			st.payees.put(p.id, p);
		}
		p.name = name;
		p.account = account;
		p.nick = q.tag("nickName", "");
		p.phone = dir != null ? dir.phone : phone;
		p.zip = zip;
		if (dir != null && dir.addressOnFile) {
			p.addr1 = dir.addr1;
			p.addr2 = "";
			p.city = dir.city;
			p.state = dir.state;
		} else if (q.tag("addr1") != null) {
			p.addr1 = q.tag("addr1", "");
			p.addr2 = q.tag("addr2", "");
			p.city = q.tag("city", "");
			p.state = q.tag("state", "");
		}
		return status(0, isNew ? name + " was added to your payees." : name + " was updated.", isNew ? "Payee Added" : "Payee Updated")
				+ Xml.item("payee", payeeXml(p, false));
	}

	/** A manage-biller refusal: the code goes in the header and in statusCode, with a title and message for the screen. */
	private static String manageError(int code, String title, String message) {
		throw new Refused(code, message, status(code, message, title));
	}

	private String cancelPayee(Request r, Bank.User u, State st) {
		Payee p = st.payees.get(r.tag("payeeId", ""));
		if (p == null) return manageError(INVALID, "Payee not found", "This payee is no longer on your list.");
		for (Payment m : st.payments)
			if (m.payee == p && (m.status.equals("Pending") || m.status.equals("InProcess")))
				return manageError(301, "Payments scheduled", "Please cancel the scheduled payments to " + p.name + " before deleting this payee.");
		st.payees.remove(p.id);
		st.bills.removeIf(b -> b.payee == p);
		return status(0, p.name + " was deleted from your payees.", "Payee Deleted");
	}

	private String sendBillPay(Request r, Bank.User u, State st) {
		Payment m = new Payment();
		check(r, u, st, m, null);
		m.txId = bank.nextId();
		m.ref = "BP" + m.txId;
		m.status = "Pending";
		st.payments.add(m);
		// the e-bill is scheduled to be paid
		String ebill = r.extra("ebillid");
		st.bills.removeIf(b -> b.payee == m.payee && (ebill == null || ebill.isEmpty() || b.id.equals(ebill)));
		return paymentXml(u, m, "Add");
	}

	private String modifyBillPay(Request r, Bank.User u, State st) {
		Payment old = find(r, st);
		if (!old.status.equals("Pending")) throw new Reply.Failure(CONTACT_SUPPORT, "This payment is being processed and can no longer be changed.");
		Payment m = new Payment();
		check(r, u, st, m, old);
		old.payee = m.payee;
		old.accountId = m.accountId;
		old.cents = m.cents;
		old.date = m.date;
		old.memo = m.memo;
		return paymentXml(u, old, "Modify");
	}

	private String cancelBillPay(Request r, Bank.User u, State st) {
		Payment m = find(r, st);
		if (!m.status.equals("Pending")) throw new Reply.Failure(CONTACT_SUPPORT, "This payment is being processed and can no longer be cancelled.");
		m.status = "Cancelled";
		m.post = System.currentTimeMillis();
		return paymentXml(u, m, "Cancel");
	}

	/** Reads the request's payment into m and refuses an invalid or duplicate one (old = the payment being modified). */
	private void check(Request r, Bank.User u, State st, Payment m, Payment old) {
		Request p = r.in("payment");
		if (p == null) throw new Reply.Failure(MISSING, "The payment is missing.");
		Request payee = p.in("payee");
		int cut = p.body.indexOf("<ns1:payee>");
		Request from = p.sub(cut < 0 ? p.body : p.body.substring(0, cut)).in("account");
		m.payee = payee == null ? null : st.payees.get(payee.tag("id", ""));
		if (m.payee == null) throw new Reply.Failure(INVALID, "Please choose a payee from your list.");
		Bank.Account a = from == null ? null : bank.account(u, from.tag("accountId"));
		if (a == null || !a.ops.contains("PAYMENT")) throw new Reply.Failure(INVALID, "Please choose an account to pay from.");
		m.accountId = a.id;
		m.cents = cents(p.tag("amount"), BAD_AMOUNT);
		m.memo = r.extra("memo") == null ? "" : r.extra("memo");
		long ms = axisMs(p.tag("dueDateAsCal"));
		if (ms < 0) throw new Reply.Failure(MISSING, "Please choose a payment date.");
		m.date = Bank.midnight(ms);
		if (m.cents <= 0) throw new Reply.Failure(BAD_AMOUNT, "Please enter an amount greater than zero.");
		if (m.cents > MAX_PAYMENT) throw new Reply.Failure(AMOUNT_MAX, "The amount is over the limit of $" + Xml.amount(MAX_PAYMENT) + " for one payment.");
		if (weekend(m.date)) throw new Reply.Failure(BAD_DATE, "Payments cannot be made on a weekend.");
		long now = System.currentTimeMillis();
		long earliest = businessDays(now, m.payee.lead);
		if (now >= Bank.midnight(now) + 14 * 3600000L) earliest = businessDays(earliest, 1);
		if (m.date < earliest) throw new Reply.Failure(TOO_EARLY, "The earliest payment date for " + m.payee.name + " is " + fmt(earliest, "MM/dd/yyyy") + ".");
		if (m.date > Bank.day(365)) throw new Reply.Failure(TOO_LATE, "Payments can be scheduled up to one year ahead.");
		long day = m.cents;
		for (Payment o : st.payments) {
			if (o == old || !(o.status.equals("Pending") || o.status.equals("InProcess"))) continue;
			if (o.date == m.date) day += o.cents;
			if (o.payee == m.payee && o.cents == m.cents) {
				if (o.date == m.date) throw new Reply.Failure(DUPLICATE, "This payment is already scheduled.");
				if (Math.abs(o.date - m.date) <= 3 * Bank.DAY) throw new Reply.Failure(POSSIBLE_DUPLICATE, "A payment of the same amount to " + m.payee.name + " is scheduled on " + fmt(o.date, "MM/dd/yyyy") + ".");
			}
		}
		if (day > DAILY_MAX) throw new Reply.Failure(DAILY_LIMIT, "The payments scheduled for this day are over the daily limit.");
	}
}
