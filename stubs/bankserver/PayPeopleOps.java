// Stands in for the pay-people (person-to-person payment) service the bank's site signs on to: contacts and their tokens,
// delivery speeds, amount limits, risk questions, payments sent, scheduled and held, and to-dos (test server).
package bankserver;

import static bankserver.BillPayOps.businessDays;
import static bankserver.BillPayOps.digits;
import static bankserver.BillPayOps.fmt;
import static bankserver.BillPayOps.masked;
import static bankserver.BillPayOps.status;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PayPeopleOps {
	static final String SUCCESS = "Success", HOLD = "TransactionHold", RESTRICTED = "RestrictedHold";
	/** The bank user's record of the pay-people status (Success, Suspended, RestrictedHold, TransactionHold, 100100209 ...). */
	static final String STATUS = "payPeopleStatus";

	static final class Token {
		String id, kind /* Email, Phone, Acount */, value, status = "Active", cfiid;
		boolean last;
	}

	static final class Contact {
		String id, first, last, status = "Active";
		final List<Token> tokens = new ArrayList<Token>();
	}

	static final class Activity {
		String transId, code, type, status, to1 = "", to2 = "", from1 = "", from2 = "", note = "", message = "", delivery = "", accountId;
		long cents, fee, create, send, due;
		boolean scheduled, cancelable, debited;
		/** Payments of a request for money: {payee, requested, paid, status}. */
		final List<String[]> payments = new ArrayList<String[]>();
	}

	static final class ToDo {
		String type, title, subTitle, status = "", where = "", transId = "";
		long cents, create, send, expiry;
		Activity act;
	}

	static final class Speed {
		String name, type, description;
		int fee, days;
		String kinds;
	}

	static final class Question {
		String id, text, right;
		final List<String[]> answers = new ArrayList<String[]>();
	}

	static final class State {
		String status = SUCCESS;
		final List<Contact> contacts = new ArrayList<Contact>();
		final List<Activity> activities = new ArrayList<Activity>();
		final List<ToDo> todos = new ArrayList<ToDo>();
		/** The payment waiting for (or held after) the risk questions, its question ids and tries. */
		Activity risk;
		String idvRef;
		List<Question> asked = new ArrayList<Question>();
		int tries;
	}

	private final Bank bank;
	private final Map<String, State> states = new HashMap<String, State>();
	private final List<Speed> speeds = new ArrayList<Speed>();
	private final List<Question> questions = new ArrayList<Question>();
	private long min = 100, max = 250000, twoFactor = 50000, risk = 100000;

	private PayPeopleOps(Bank bank) {
		this.bank = bank;
		State st = null;
		Contact c = null;
		Activity a = null;
		for (String[] f : BillPayOps.data("paypeople-data.txt")) {
			switch (f[0]) {
			case "limits": // limits | minimum | maximum | two-factor above (email recipients) | risk questions from
				min = Xml.cents(f[1]);
				max = Xml.cents(f[2]);
				twoFactor = Xml.cents(f[3]);
				risk = Xml.cents(f[4]);
				break;
			case "speed": { // speed | name | fee (whole dollars) | business days | speedType | description | token kinds
				Speed s = new Speed();
				s.name = f[1];
				s.fee = Integer.parseInt(f[2]);
				s.days = Integer.parseInt(f[3]);
				s.type = f[4];
				s.description = f[5];
				s.kinds = f[6];
				speeds.add(s);
				break;
			}
			case "question": { // question | id | text | *answerId=text | answerId=text ...  ('*' = right answer)
				Question q = new Question();
				q.id = f[1];
				q.text = f[2];
				for (int i = 3; i < f.length; i++) {
					String[] idText = f[i].replaceFirst("^\\*", "").split("=", 2);
					q.answers.add(idText);
					if (f[i].startsWith("*")) q.right = idText[0];
				}
				questions.add(q);
				break;
			}
			case "user": { // user | id | status (kept as the bank user's payPeopleStatus)
				st = state(f[1]);
				st.status = f[2];
				Bank.User u = bank.user(f[1]);
				if (u != null) u.props.put(STATUS, f[2]);
				break;
			}
			case "contact": // contact | id | first | last | status
				c = new Contact();
				c.id = f[1];
				c.first = f[2];
				c.last = f[3];
				c.status = f[4];
				st.contacts.add(c);
				break;
			case "token": { // token | Email, Phone or Acount | id | value | status   (of the contact above)
				Token t = new Token();
				t.kind = f[1];
				t.id = f[2];
				t.value = f[3];
				t.status = f[4];
				t.cfiid = "CE" + t.id;
				c.tokens.add(t);
				break;
			}
			case "activity": { // activity | scheduled|completed | typeCode | activityType | status | to1 | to2 | from1 | amount | fee | send day (from today) | cancelable Y/N | note
				a = new Activity();
				a.transId = bank.nextId();
				a.scheduled = f[1].equals("scheduled");
				a.code = f[2];
				a.type = f[3];
				a.status = f[4];
				a.to1 = f[5];
				a.to2 = f[6];
				a.from1 = f[7];
				a.cents = Xml.cents(f[8]);
				a.fee = Xml.cents(f[9]);
				a.send = Bank.day(Integer.parseInt(f[10])) + 12 * 3600000L;
				a.create = Math.min(a.send, Bank.day(0) + 12 * 3600000L);
				a.due = businessDays(a.send, 3);
				a.cancelable = f[11].equals("Y");
				a.note = f[12];
				a.debited = !a.scheduled;
				st.activities.add(a);
				break;
			}
			case "payment": // payment | payee | requested | paid | status   (of the request for money above)
				a.payments.add(new String[] { f[1], f[2], f[3], f[4] });
				break;
			case "todo": { // todo | type | title | subTitle | amount | sent days ago | expires in days | status | mitigateWhere
				ToDo t = new ToDo();
				t.type = f[1];
				t.title = f[2];
				t.subTitle = f[3];
				t.cents = Xml.cents(f[4]);
				t.send = Bank.day(-Integer.parseInt(f[5])) + 12 * 3600000L;
				t.create = t.send;
				t.expiry = Bank.day(Integer.parseInt(f[6]));
				t.status = f[7];
				t.where = f[8];
				t.transId = bank.nextId();
				st.todos.add(t);
				break;
			}
			default:
				throw new IllegalArgumentException("paypeople-data.txt: unknown record " + f[0]);
			}
		}
		for (Map.Entry<String, State> e : states.entrySet()) {
			Bank.User u = bank.user(e.getKey());
			if (u != null) u.props.put("ToDoCount", String.valueOf(e.getValue().todos.size()));
		}
	}

	private State state(String userId) {
		return states.computeIfAbsent(userId.toLowerCase(), k -> new State());
	}

	public static void register(BankServer s) {
		PayPeopleOps o = new PayPeopleOps(s.bank());
		s.register("cashEdgeSSORequest", r -> o.call(r, false, o::sso));
		s.register("payPeople_UpdateSplashScreenFlag", r -> o.call(r, false, (q, u, st) -> {
			u.props.put("popMoneySplashFlag", "1");
			return status(0, "", "");
		}));
		s.register("payPeople_GetContacts", r -> o.call(r, true, o::contacts));
		s.register("payPeople_AddEditContact", r -> o.call(r, true, o::addEditContact));
		s.register("cashEdgeGetSpeedForAccountSelection", r -> o.call(r, true, o::speeds));
		s.register("cashEdgeValidateMoneyAmount", r -> o.call(r, true, o::validate));
		s.register("sendCashEdgeSendMoney", r -> o.call(r, true, o::send));
		s.register("sendCashEdgeSendMoneyRiskMitigation", r -> o.call(r, true, o::riskQuestions));
		s.register("sendCashEdgeSendMoneyWithAnswers", r -> o.call(r, true, o::answers));
		s.register("payPeople_RecentActivities", r -> o.call(r, true, o::activities));
		s.register("cancelRecentActivity", r -> o.call(r, true, o::cancel));
		s.register("payPeople_ToDos", r -> o.call(r, true, o::todos));
	}

	/** Runs one operation for the signed-in user; pay-people calls after sign-on must carry its session id. */
	private synchronized Reply call(Request r, boolean signedOn, BillPayOps.Op<State> op) {
		Bank.User u = r.user();
		if (signedOn) {
			String ce = r.session().props.get("ceSessionId"), sent = r.tag("sessionId", "");
			if (ce == null || (!sent.isEmpty() && !sent.equals(ce)))
				throw new Reply.Failure(Reply.PAYPEOPLE_ERROR, "Your Pay People session has ended. Please open Pay People again.");
		}
		State st = state(u.id);
		st.status = u.props.getOrDefault(STATUS, st.status);
		settle(u, st);
		try {
			return BillPayOps.reply(r, () -> op.run(r, u, st));
		} finally {
			u.props.put(STATUS, st.status);
		}
	}

	/** Scheduled payments due today are sent (the account is debited); delivered ones are completed. */
	private void settle(Bank.User u, State st) {
		long now = System.currentTimeMillis();
		for (Activity a : st.activities) {
			if (a.scheduled && a.send <= now && a.status.equals("Scheduled")) {
				a.scheduled = false;
				a.status = "Pending";
				debit(u, a);
			}
			if (!a.scheduled && a.status.equals("Pending") && a.due <= now) {
				a.status = "Completed";
				a.cancelable = false;
			}
		}
		u.props.put("ToDoCount", String.valueOf(st.todos.size()));
	}

	private void debit(Bank.User u, Activity a) {
		Bank.Account acct = bank.account(u, a.accountId);
		if (acct != null && !a.debited) {
			bank.debit(acct, a.cents + a.fee);
			bank.addTransaction(acct, "PAY PEOPLE " + a.to1, -(a.cents + a.fee));
		}
		a.debited = true;
	}

	// ---- sign-on, contacts, speeds ----

	/** Checking, savings and money-market accounts can pay people; their pay-people id is extra CFIID (else "CE" + id). */
	private static List<Bank.Account> accounts(Bank.User u) {
		List<Bank.Account> l = new ArrayList<Bank.Account>();
		for (Bank.Account a : u.accounts)
			if (!a.owed() && (a.type.equals("Checking") || a.type.equals("Savings") || a.type.equals("Money Market"))) l.add(a);
		return l;
	}

	private static String cfiid(Bank.Account a) {
		String c = a.extra.get("CFIID");
		return c == null || c.isEmpty() ? "CE" + a.id : c;
	}

	private static Bank.Account account(Bank.User u, String cfiid) {
		for (Bank.Account a : accounts(u))
			if (cfiid(a).equals(cfiid)) return a;
		return null;
	}

	private String sso(Request r, Bank.User u, State st) {
		String id = "CES" + bank.nextId() + Long.toHexString(System.nanoTime());
		r.session().props.put("ceSessionId", id);
		String[] m = st.status.equals("100100209") ? new String[] { "Your Pay People enrollment is still being processed. Please try again later.", "Enrollment Pending" }
				: st.status.equals("100100409") ? new String[] { "We could not complete your Pay People enrollment. Please call us at @.", "Enrollment Problem" }
						: new String[] { "", "" };
		StringBuilder b = new StringBuilder(Xml.el("sessionId", id) + Xml.el("userStatus", st.status) + status(0, m[0], m[1])
				+ Xml.raw("badgeCounts", Xml.el("toDoCount", st.todos.size())));
		for (Bank.Account a : accounts(u))
			b.append(BillPayOps.accountItem(a, "CFIID", cfiid(a)));
		for (Speed s : speeds)
			b.append(speedXml(s, "", ""));
		return b.toString();
	}

	private String speedXml(Speed s, String from, String to) {
		String when = "Delivered by " + fmt(businessDays(System.currentTimeMillis(), s.days), "MM/dd/yyyy");
		return Xml.item("speedData", Xml.el("name", s.name) + Xml.el("fee", s.fee) + Xml.el("hostCFIID", from) + Xml.el("nonHostCFIID", to)
				+ Xml.el("speedType", s.type) + Xml.el("standardDescription", s.description) + Xml.el("formattedDeliveryDescription", when)
				+ Xml.el("formattedDescription", s.name + " - " + s.description) + Xml.el("limitMaxTransactionAmt", Xml.amount(max)));
	}

	private static String ns0El(String name, Object value) {
		return "<ns0:" + name + ">" + Xml.esc(String.valueOf(value)) + "</ns0:" + name + ">";
	}

	private String contacts(Request r, Bank.User u, State st) {
		StringBuilder b = new StringBuilder();
		for (Contact c : st.contacts) {
			StringBuilder x = new StringBuilder(ns0El("contactId", c.id) + ns0El("contactStatus", c.status) + ns0El("firstName", c.first) + ns0El("lastName", c.last));
			for (String kind : new String[] { "Acount", "Email", "Phone" }) {
				StringBuilder l = new StringBuilder();
				for (Token t : c.tokens)
					if (t.kind.equals(kind)) {
						String tag = "ns0:contact" + (kind.equals("Acount") ? "Account" : kind) + "Token";
						l.append("<" + tag + ">" + ns0El("id", t.id) + ns0El("type", t.kind) + ns0El("status", t.status) + ns0El("value", t.value)
								+ ns0El("CFIID", t.cfiid) + ns0El("lastToken", t.last) + "</" + tag + ">");
					}
				if (l.length() > 0) {
					String tag = "ns0:contact" + (kind.equals("Acount") ? "Account" : kind) + "Token";
					x.append("<" + tag + ">").append(l).append("</" + tag + ">");
				}
			}
			b.append(Xml.item("contact", x.toString()));
		}
		return Xml.el("userStatus", st.status) + status(0, "", "") + Xml.raw("contacts", b.toString());
	}

	private Token token(State st, String id) {
		for (Contact c : st.contacts)
			for (Token t : c.tokens)
				if (t.id.equals(id) || t.cfiid.equals(id)) return t;
		return null;
	}

	private Contact owner(State st, Token t) {
		for (Contact c : st.contacts)
			if (c.tokens.contains(t)) return c;
		return null;
	}

	private static String refuse(String title, String message) {
		throw new BillPayOps.Refused(Reply.PAYPEOPLE_ERROR, message, status(Reply.PAYPEOPLE_ERROR, message, title));
	}

	/** Adds a contact or new email/phone tokens to one; the reply names the contact and its new tokens. */
	private String addEditContact(Request r, Bank.User u, State st) {
		Request q = r.in("contact");
		if (q == null) return refuse("Contact not saved", "The contact is missing.");
		String id = q.tag("contactId", "");
		Contact c = null;
		for (Contact o : st.contacts)
			if (o.id.equals(id)) c = o;
		boolean isNew = c == null;
		if (isNew && !id.isEmpty()) return refuse("Contact not saved", "This contact no longer exists.");
		String first = q.tag("firstName", "").trim(), last = q.tag("lastName", "").trim();
		if (first.isEmpty() && last.isEmpty() && isNew) return refuse("Contact not saved", "Please enter the contact's name.");
		List<Token> added = new ArrayList<Token>();
		for (String kind : new String[] { "Email", "Phone" })
			for (String w : q.all("contact" + kind + "Token")) {
				String v = q.sub(w).tag("value", "").trim();
				if (kind.equals("Phone")) v = digits(v);
				if (kind.equals("Email") ? !v.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}") : v.length() != 10)
					return refuse("Contact not saved", (kind.equals("Email") ? "The email address " : "The mobile number ") + v + " is not valid.");
				for (Contact o : st.contacts)
					for (Token t : o.tokens)
						if (t.value.equalsIgnoreCase(v))
							return refuse("Contact not saved", v + (t.status.equals("Active") ? " already belongs to " + o.first + " " + o.last + "." : " cannot receive payments."));
				Token t = new Token();
				t.id = "T" + bank.nextId();
				t.cfiid = "CE" + t.id;
				t.kind = kind;
				t.value = v;
				added.add(t);
			}
		if (isNew && added.isEmpty()) return refuse("Contact not saved", "Please enter an email address or mobile number.");
		if (isNew) {
			c = new Contact();
			c.id = "C" + bank.nextId();
			st.contacts.add(c);
		}
		if (!first.isEmpty() || !last.isEmpty()) {
			c.first = first;
			c.last = last;
		}
		c.tokens.addAll(added);
		StringBuilder b = new StringBuilder(status(0, "The contact was saved.", "Contact Saved") + Xml.el("contactId", c.id));
		for (int i = 0; i < added.size(); i++) {
			Token t = added.get(i);
			b.append(Xml.el("tokenId" + i, t.id) + Xml.el("tokenValue" + i, t.value) + Xml.el("tokenStatus" + i, t.status) + Xml.el("tokenType" + i, t.kind));
		}
		return b.toString();
	}

	/** The speeds a payment from this account to this token can use (next-day speeds reach email and phone tokens only). */
	private String speeds(Request r, Bank.User u, State st) {
		String from = r.tag("fromCFIID", r.tag("acctCFIID", "")), to = r.tag("toCFIID", r.tag("tokenCFIID", ""));
		if (account(u, from) == null) throw new Reply.Failure(Reply.PAYPEOPLE_ERROR, "This account cannot be used for Pay People.");
		Token t = to.isEmpty() ? null : token(st, to);
		StringBuilder b = new StringBuilder();
		for (Speed s : speeds)
			if (t == null || s.kinds.contains(t.kind)) b.append(speedXml(s, from, to));
		return b.toString();
	}

	// ---- sending money ----

	private Speed speed(String name) {
		for (Speed s : speeds)
			if (s.name.equalsIgnoreCase(name)) return s;
		return null;
	}

	/** TWOFACTORREQUIRED, VALUETOOLOW, VALUETOOHIGH or OK for the request's sendMoneyData. */
	private String check(Request m, State st) {
		long cents;
		try {
			cents = Xml.cents(m.tag("amount", "0"));
		} catch (RuntimeException e) {
			return "VALUETOOLOW";
		}
		if (cents < min) return "VALUETOOLOW";
		if (cents > max) return "VALUETOOHIGH";
		Token t = token(st, m.tag("contactTokenId", ""));
		String kind = t != null ? t.kind : m.tag("contactTokenType", "");
		if (kind.equalsIgnoreCase("Email") && cents > twoFactor && m.tag("twoFactorTokenId", "").isEmpty()) return "TWOFACTORREQUIRED";
		return "OK";
	}

	private String validate(Request r, Bank.User u, State st) {
		Request m = r.in("sendMoneyData");
		String s = m == null ? "VALUETOOLOW" : check(m, st);
		String msg = s.equals("VALUETOOLOW") ? "The smallest payment is $" + Xml.amount(min) + "."
				: s.equals("VALUETOOHIGH") ? "The largest payment is $" + Xml.amount(max) + "."
						: s.equals("TWOFACTORREQUIRED") ? "Please add the recipient's mobile number to send more than $" + Xml.amount(twoFactor) + "." : "";
		return Xml.el("statusCode", s) + Xml.el("statusMessage", msg);
	}

	private static String failed(String message) {
		return Xml.el("statusCode", "Failed") + Xml.el("statusMessage", message) + Xml.el("confirmationId", "");
	}

	/** Sends (or schedules) a payment: Success/pending, RSK-1001 when the risk questions must be answered first, else Failed. */
	private String send(Request r, Bank.User u, State st) {
		if (!st.status.equals(SUCCESS)) return failed("Pay People is not available while your profile is on hold (" + st.status + ").");
		Request m = r.in("sendMoneyData");
		if (m == null) return failed("The payment is missing.");
		Bank.Account acct = account(u, m.tag("fromCFIID", ""));
		Token t = token(st, m.tag("contactTokenId", ""));
		Speed s = speed(m.tag("speed", ""));
		if (acct == null) return failed("Please choose an account to pay from.");
		if (t == null || s == null) return failed("Please choose a recipient and a delivery speed.");
		if (!t.status.equals("Active")) return failed(t.value + " cannot receive payments.");
		if (!s.kinds.contains(t.kind)) return failed(s.name + " delivery is not available for this recipient.");
		String limit = check(m, st);
		if (!limit.equals("OK")) return failed("The amount is not allowed (" + limit + ").");
		Activity a = new Activity();
		a.cents = Xml.cents(m.tag("amount"));
		a.fee = s.fee * 100L;
		if (a.cents + a.fee > acct.available()) return failed("The account does not have enough money for this payment.");
		Contact c = owner(st, t);
		long now = System.currentTimeMillis();
		a.transId = bank.nextId();
		a.code = t.kind.equals("Acount") ? "2" : "1";
		a.type = "Payment Sent";
		a.to1 = c.first + " " + c.last;
		a.to2 = t.value;
		a.from1 = acct.nickName;
		a.from2 = masked(acct.id);
		a.accountId = acct.id;
		a.message = m.tag("messageSubject", "");
		a.note = m.tag("message", "");
		a.delivery = s.name;
		a.create = now;
		a.send = now;
		String start = m.tag("startDate", "");
		if (!start.isEmpty()) {
			try {
				SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
				f.setTimeZone(Bank.TZ);
				a.send = f.parse(start).getTime() + 12 * 3600000L;
			} catch (ParseException e) {
				return failed("The send date is not valid.");
			}
			if (a.send > Bank.day(365)) return failed("Payments can be scheduled up to one year ahead.");
		}
		a.scheduled = a.send > Bank.day(1);
		a.due = businessDays(a.send, s.days);
		a.cancelable = true;
		for (Contact o : st.contacts)
			for (Token x : o.tokens)
				x.last = x == t;
		if (a.cents >= risk && !questions.isEmpty()) {
			a.status = "Pending Review";
			st.risk = a;
			st.tries = 0;
			return Xml.el("statusCode", "RSK-1001") + Xml.el("statusMessage", "Please answer a few questions to confirm this payment.")
					+ Xml.el("confirmationId", a.transId);
		}
		return accept(u, st, a, null);
	}

	/** Books an approved payment: scheduled ones wait for their date, others are debited now. */
	private String accept(Bank.User u, State st, Activity a, String code) {
		a.status = a.scheduled ? "Scheduled" : "Pending";
		if (!st.activities.contains(a)) st.activities.add(0, a);
		if (!a.scheduled) debit(u, a);
		return Xml.el("statusCode", code != null ? code : a.scheduled ? "pending" : SUCCESS)
				+ Xml.el("statusMessage", (a.scheduled ? "Your payment is scheduled for " + fmt(a.send, "MM/dd/yyyy") : "Your payment was sent") + ".")
				+ Xml.el("confirmationId", a.transId);
	}

	/** Two questions for the payment under review or on hold (another pair on each new try). */
	private String riskQuestions(Request r, Bank.User u, State st) {
		if (st.status.equals(RESTRICTED) || st.status.equals("Suspended"))
			return Xml.el("statusCode", "RESTRICTEDHOLD") + Xml.el("statusMessage", "Your Pay People profile is on hold. Please call us at @.")
					+ Xml.el("title", "Profile On Hold");
		if (st.risk == null || questions.isEmpty()) return Xml.el("statusCode", "Failed") + Xml.el("statusMessage", "There is no payment to verify.");
		return askQuestions(st, "Questions");
	}

	private String askQuestions(State st, String code) {
		st.idvRef = "IDV" + bank.nextId();
		st.asked = new ArrayList<Question>();
		StringBuilder b = new StringBuilder(Xml.el("sessionId", st.idvRef) + Xml.el("statusCode", code)
				+ Xml.el("statusMessage", "Please answer these questions.") + Xml.el("title", "Verify Your Identity") + Xml.el("messageId", "M" + st.idvRef)
				+ Xml.el("idvReferenceId", st.idvRef) + Xml.el("sequenceId", st.tries + 1));
		for (int n = 0; n < Math.min(2, questions.size()); n++) {
			Question q = questions.get((st.tries * 2 + n) % questions.size());
			st.asked.add(q);
			b.append(Xml.el("query" + n + "Id", q.id) + Xml.el("query" + n + "Text", q.text) + Xml.el("query" + n + "Type", "MultipleChoice"));
			for (int i = 0; i < q.answers.size() && i < 6; i++)
				b.append(Xml.el("query" + n + "Option" + i + "Id", q.answers.get(i)[0]) + Xml.el("query" + n + "Option" + i + "Text", q.answers.get(i)[1]));
		}
		return b.toString();
	}

	/** Right answers release the payment (SUCCESS); a wrong first try asks again (Questions); then the payment is held (Failed). */
	private String answers(Request r, Bank.User u, State st) {
		Activity a = st.risk;
		if (a == null || st.idvRef == null || !st.idvRef.equals(r.tag("idvReferenceId", "")))
			return Xml.el("statusCode", "Failed") + Xml.el("statusMessage", "These questions have expired.");
		Map<String, String> given = new HashMap<String, String>();
		Request data = r.in("idvData");
		for (String d : data == null ? new ArrayList<String>() : data.all("idvData")) {
			Request x = r.sub(d);
			if (x.tag("questionId") != null) given.put(x.tag("questionId"), x.tag("questionAnswerId", ""));
		}
		boolean right = true;
		for (Question q : st.asked)
			right &= q.right != null && q.right.equals(given.get(q.id));
		st.idvRef = null;
		if (right) {
			st.risk = null;
			st.todos.removeIf(t -> t.act == a);
			String reply = accept(u, st, a, "SUCCESS");
			if (st.status.equals(HOLD) && noHolds(st)) st.status = SUCCESS;
			return reply;
		}
		st.tries++;
		if (st.tries < 2) return askQuestions(st, "Questions");
		if (!a.status.equals("On Hold")) hold(st, a);
		else for (ToDo t : st.todos)
			if (t.act == a) t.where = "Call";
		return Xml.el("statusCode", "Failed") + Xml.el("statusMessage", "We could not verify your answers. The payment is on hold.")
				+ Xml.el("title", "Payment On Hold");
	}

	/** The payment waits (not debited) with a to-do to answer the questions again from the phone. */
	private void hold(State st, Activity a) {
		a.status = "On Hold";
		a.scheduled = false;
		st.activities.add(0, a);
		st.status = HOLD;
		ToDo t = new ToDo();
		t.type = "TransactionOnHoldViaMobile";
		t.title = "Payment On Hold";
		t.subTitle = a.to2;
		t.cents = a.cents;
		t.create = a.create;
		t.send = a.send;
		t.expiry = Bank.day(10);
		t.status = "On Hold";
		t.where = "Mobile";
		t.transId = a.transId;
		t.act = a;
		st.todos.add(0, t);
		st.tries = 0;
	}

	private static boolean noHolds(State st) {
		for (Activity x : st.activities)
			if (x.status.equals("On Hold")) return false;
		return true;
	}

	// ---- activities and to-dos ----

	private static String ymd(long ms) {
		return fmt(ms, "yyyy-MM-dd");
	}

	private static String activityXml(Activity a) {
		StringBuilder p = new StringBuilder();
		for (String[] x : a.payments)
			p.append(Xml.raw("activityPayment", Xml.el("amountPaid", x[2]) + Xml.el("amountRequested", x[1])
					+ Xml.el("amountUnpaid", Xml.amount(Xml.cents(x[1]) - Xml.cents(x[2]))) + Xml.el("payee", x[0]) + Xml.el("status", x[3])));
		long paid = 0;
		for (String[] x : a.payments)
			paid += Xml.cents(x[2]);
		return Xml.item("activity", (p.length() > 0 ? Xml.raw("activityPayments", p.toString()) : "") + Xml.el("createDate", ymd(a.create))
				+ Xml.el("dueDate", ymd(a.due)) + Xml.el("sendDate", ymd(a.send)) + Xml.el("activityType", a.type) + Xml.el("activityTypeCode", a.code)
				+ Xml.el("amount", Xml.amount(a.cents)) + Xml.el("amountPaid", Xml.amount(paid)) + Xml.el("amountUnpaid", Xml.amount(a.cents - paid))
				+ Xml.el("cancelable", a.cancelable ? "Y" : "N") + Xml.el("delivery", a.delivery) + Xml.el("duration", "") + Xml.el("fee", Xml.amount(a.fee))
				+ Xml.el("frequency", "Once") + Xml.el("from1", a.from1) + Xml.el("from2", a.from2) + Xml.el("isPaidInFull", paid >= a.cents ? "Y" : "N")
				+ Xml.el("message", a.message) + Xml.el("note", a.note) + Xml.el("recurring", "N") + Xml.el("status", a.status) + Xml.el("to1", a.to1)
				+ Xml.el("to2", a.to2) + Xml.el("toDoIndicator", a.status.equals("On Hold") ? "Y" : "N") + Xml.el("total", Xml.amount(a.cents + a.fee))
				+ Xml.el("transId", a.transId) + Xml.el("userType", "Consumer") + Xml.el("via", a.to2) + Xml.el("why", ""));
	}

	private String activities(Request r, Bank.User u, State st) {
		StringBuilder s = new StringBuilder(), c = new StringBuilder();
		for (Activity a : st.activities)
			(a.scheduled ? s : c).append(activityXml(a));
		return Xml.el("userStatus", st.status) + Xml.el("statusCode", 0) + Xml.el("statusMessage", "")
				+ Xml.raw("scheduledActivities", s.toString()) + Xml.raw("completedActivities", c.toString());
	}

	/** Cancels a scheduled, pending or held payment by its transId (money sent is returned). */
	private String cancel(Request r, Bank.User u, State st) {
		String id = r.tag("transId", "");
		for (Activity a : st.activities)
			if (a.transId.equals(id)) {
				if (!a.cancelable) throw new Reply.Failure(Reply.PAYPEOPLE_ERROR, "This payment can no longer be cancelled.");
				if (a.debited) {
					Bank.Account acct = bank.account(u, a.accountId);
					if (acct != null) {
						bank.credit(acct, a.cents + a.fee);
						bank.addTransaction(acct, "PAY PEOPLE CANCELLED " + a.to1, a.cents + a.fee);
					}
				}
				a.status = "Cancelled";
				a.cancelable = false;
				a.scheduled = false;
				st.todos.removeIf(t -> t.act == a);
				if (st.risk == a) st.risk = null;
				if (st.status.equals(HOLD) && noHolds(st)) st.status = SUCCESS;
				return status(0, "The payment was cancelled.", "Payment Cancelled");
			}
		throw new Reply.Failure(Reply.PAYPEOPLE_ERROR, "The payment was not found.");
	}

	private String todos(Request r, Bank.User u, State st) {
		StringBuilder b = new StringBuilder();
		for (ToDo t : st.todos) {
			Activity a = t.act;
			String act = a == null ? ""
					: Xml.raw("activity", Xml.el("status", a.status) + Xml.el("activityType", a.type) + Xml.el("activityTypeCode", a.code)
							+ Xml.el("userType", "Consumer") + Xml.el("transId", a.transId) + Xml.el("from1", a.from1) + Xml.el("from2", a.from2)
							+ Xml.el("to1", a.to1) + Xml.el("to2", a.to2) + Xml.el("amount", Xml.amount(a.cents)) + Xml.el("fee", Xml.amount(a.fee))
							+ Xml.el("total", Xml.amount(a.cents + a.fee)) + Xml.el("createDate", ymd(a.create)) + Xml.el("sendDate", ymd(a.send))
							+ Xml.el("message", a.message) + Xml.el("note", a.note) + Xml.el("delivery", a.delivery) + Xml.el("frequency", "Once")
							+ Xml.el("duration", "") + Xml.el("recurring", "N") + Xml.el("cancelable", a.cancelable ? "Y" : "N") + Xml.el("toDoIndicator", "Y"));
			b.append(Xml.item("toDo", Xml.el("title", t.title) + Xml.el("subTitle", t.subTitle) + Xml.el("amount", Xml.amount(t.cents))
					+ Xml.el("createDate", ymd(t.create)) + Xml.el("sendDate", ymd(t.send)) + Xml.el("expiryDate", ymd(t.expiry)) + Xml.el("toDoType", t.type)
					+ Xml.el("transId", t.transId) + Xml.el("status", t.status) + Xml.el("statusMessage", "") + Xml.el("mitigateWhere", t.where) + act));
		}
		return b.toString();
	}
}
