// Stands in for the bank web service's transfer operations: internal and external transfers, delivery speeds, scheduling, edit/cancel and identity questions.
package bankserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TransferOps {
	static final int INVALID_ACCOUNT = 90420, NOT_ALLOWED = 90409, INVALID_AMOUNT = 90431, INVALID_DATE = 90407, BEYOND_MAX_DATE = 999949,
			OVER_MAX_AMOUNT = 1018, NOT_FOUND = 90423, CANNOT_CANCEL = 100100205, CANNOT_EDIT = 100100208, MISSING = 90424;
	/** External transfers at or above this amount need identity questions (once per session). */
	static final long IDV_THRESHOLD = 100000;
	/** Largest external transfer. */
	static final long EXTERNAL_LIMIT = 1000000;
	static final long EXPRESS_FEE = 500;
	static final int MAX_DAYS_AHEAD = 365;

	private TransferOps() {
	}

	static void register(BankServer s) {
		seed(s.bank());
		s.register("getExternalAccounts", TransferOps::getExternalAccounts);
		s.register("getTransferDeliverySpeed", TransferOps::getSpeeds);
		s.register("sendTransfer", r -> send(r, false));
		s.register("editTransfer", r -> send(r, true));
		s.register("cancelTransfer", TransferOps::cancel);
		s.register("getRecentTransfers", TransferOps::recent);
		s.register("sendVerificationQuestions", TransferOps::verify);
		s.register("sendExtTransferHoldReq", TransferOps::verify);
	}

	/** The transfer history of transfers-data.txt. */
	static void seed(Bank bank) {
		for (String[] f : BillPayOps.data("transfers-data.txt")) {
			Bank.User u = bank.user(f[1]);
			Bank.Transfer t = new Bank.Transfer("T" + bank.nextId());
			t.from = bank.account(u, f[2]);
			t.to = bank.account(u, f[3]);
			t.cents = Xml.cents(f[4]);
			t.date = Bank.day(Integer.parseInt(f[5]));
			t.status = f[6];
			t.memo = f.length > 7 ? f[7] : "";
			t.external = external(t.from) || external(t.to);
			t.deliver = t.external ? addBusinessDays(t.date, 3) : t.date;
			t.executed = !t.status.equals("pending");
			u.transfers.add(t);
		}
		for (Bank.User u : bank.users())
			u.transfers.sort((a, b) -> Long.compare(b.date, a.date));
	}

	static Reply getExternalAccounts(Request r) {
		Bank.User u = r.user();
		StringBuilder b = new StringBuilder(Xml.el("notificationEmail", u.email));
		synchronized (r.bank()) {
			processDue(r.bank(), u);
			for (Bank.Account a : u.accounts)
				if (a.ops.contains("TRANSFER_FROM") || a.ops.contains("TRANSFER_TO")) b.append(a.xml());
			for (Bank.Account a : u.external)
				b.append(a.xml());
		}
		return Reply.ok(Xml.doc("getExternalAccountsResponse", b.toString()));
	}

	/** Speeds for a pair: internal pairs move at once; outbound external transfers may go Standard or Next Day (fee), inbound Standard only. */
	static Reply getSpeeds(Request r) {
		Bank.User u = r.user();
		Bank.Account from = account(r, u, "fromAccount"), to = account(r, u, "toAccount");
		StringBuilder b = new StringBuilder();
		if (!external(from) && !external(to)) b.append(speed("Standard", 0, "Immediate - no fee", "Available today"));
		else {
			b.append(speed("Standard", 0, "Standard - no fee", "Arrives in 3 business days"));
			if (!external(from)) b.append(speed("Next Day", EXPRESS_FEE, "Express - $" + Xml.amount(EXPRESS_FEE) + " fee", "Arrives the next business day"));
		}
		return Reply.ok(Xml.doc("getTransferDeliverySpeedResponse", b.toString()));
	}

	private static String speed(String name, long fee, String description, String delivery) {
		return Xml.item("deliverySpeed", Xml.el("name", name) + Xml.el("fee", Xml.amount(fee)) + Xml.el("formattedDescription", description)
				+ Xml.el("formattedDeliveryDescription", delivery));
	}

	static boolean external(Bank.Account a) {
		return "2".equals(a.extra.get("coreaccount"));
	}

	/** The own or external account inside element (fromAccount / toAccount); Failure(90420) if unknown. */
	static Bank.Account account(Request r, Bank.User u, String element) {
		Request in = r.in(element);
		String id = in == null ? null : in.tag("accountId");
		if (id == null) throw new Reply.Failure(MISSING, "");
		Bank.Account a = r.bank().account(u, id);
		if (a == null) throw new Reply.Failure(INVALID_ACCOUNT, "");
		return a;
	}

	/** Axis date ("ms:Zone") or a bare day count -> midnight New York of that day; today when absent. */
	static long day(String axis) {
		if (axis == null || axis.isEmpty()) return Bank.day(0);
		int i = axis.indexOf(':');
		long ms = i < 0 ? System.currentTimeMillis() - Long.parseLong(axis) * Bank.DAY : Long.parseLong(axis.substring(0, i));
		return Bank.midnight(ms);
	}

	static boolean businessDay(long day) {
		Calendar c = Calendar.getInstance(Bank.TZ);
		c.setTimeInMillis(day);
		int w = c.get(Calendar.DAY_OF_WEEK);
		if (w == Calendar.SATURDAY || w == Calendar.SUNDAY) return false;
		long ymd = c.get(Calendar.YEAR) * 10000L + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
		for (long h : LoginOps.holidays(c.get(Calendar.YEAR)))
			if (h == ymd) return false;
		return true;
	}

	static long addBusinessDays(long day, int n) {
		Calendar c = Calendar.getInstance(Bank.TZ);
		c.setTimeInMillis(day);
		while (n > 0) {
			c.add(Calendar.DAY_OF_MONTH, 1);
			if (businessDay(c.getTimeInMillis())) n--;
		}
		return c.getTimeInMillis();
	}

	/** sendTransfer / editTransfer: checks, then stores the transfer; an internal one dated today moves the money now. */
	static Reply send(Request r, boolean edit) {
		Bank.User u = r.user();
		Bank.Session s = r.session();
		Request tr = r.in("transfer");
		if (tr == null) throw new Reply.Failure(MISSING, "");
		Bank bank = r.bank();
		synchronized (bank) {
			processDue(bank, u);
			Bank.Transfer t;
			if (edit) {
				t = find(u, tr.tag("referenceId"));
				if (t == null) throw new Reply.Failure(NOT_FOUND, "");
				if (!t.status.equals("pending") || t.executed) throw new Reply.Failure(CANNOT_EDIT, "");
			} else t = new Bank.Transfer("T" + bank.nextId());
			Bank.Account from = account(tr, u, "fromAccount"), to = account(tr, u, "toAccount");
			long cents;
			try {
				cents = Xml.cents(tr.tag("amount"));
			} catch (NumberFormatException e) {
				throw new Reply.Failure(INVALID_AMOUNT, "");
			}
			long date = day(tr.tag("dueDateAsCal")), today = Bank.day(0);
			String speed = tr.extra("Speed");
			boolean ext = external(from) || external(to);
			if (from == to || ext && external(from) && external(to) || !from.ops.contains("TRANSFER_FROM") || !to.ops.contains("TRANSFER_TO"))
				throw new Reply.Failure(NOT_ALLOWED, "");
			if (external(from) && "3".equals(to.extra.get("coreaccount"))) throw new Reply.Failure(Reply.TRANSFER_1013, "");
			if (cents <= 0) throw new Reply.Failure(INVALID_AMOUNT, "");
			if (date < today) throw new Reply.Failure(INVALID_DATE, "");
			if (date > today + MAX_DAYS_AHEAD * Bank.DAY) throw new Reply.Failure(BEYOND_MAX_DATE, "");
			Bank.Account ea = external(from) ? from : external(to) ? to : null;
			if (ea != null && "hold".equalsIgnoreCase(ea.extra.get("CEAcctStatus"))) throw new Reply.Failure(Reply.TRANSFER_CE_ERROR, "");
			if (ext && cents > EXTERNAL_LIMIT) throw new Reply.Failure(OVER_MAX_AMOUNT, "");
			boolean express = ext && !external(from) && speed != null && (speed.equalsIgnoreCase("Next Day") || speed.equalsIgnoreCase("Express"));
			long fee = express ? EXPRESS_FEE : 0;
			if (cents + fee > from.available()) throw new Reply.Failure(Reply.TRANSFER_1012, "");
			t.from = from;
			t.to = to;
			t.cents = cents;
			t.date = date;
			t.external = ext;
			t.speed = ext ? (express ? "Next Day" : "Standard") : "Standard";
			t.feeCents = fee;
			t.deliver = ext ? addBusinessDays(date, express ? 1 : 3) : date;
			String memo = tr.extra("memo");
			t.memo = memo == null ? "" : memo;
			t.pmtType = tr.extra("pmtType");
			t.status = "pending";
			if (!edit) u.transfers.add(0, t);
			boolean verified = "true".equals(s.props.get("idvPassed")) || "true".equalsIgnoreCase(tr.extra("veridpassedinsession"));
			if (ext && !edit && cents >= IDV_THRESHOLD && !verified && !bank.idvQuestions.isEmpty()) {
				t.status = "IDVREQUIRED";
				t.idvRef = "IDV" + bank.nextId();
				t.idv = new ArrayList<Bank.Question>();
				int n = bank.idvQuestions.size(), first = (int) (Long.parseLong(bank.nextId()) % n);
				for (int i = 0; i < Math.min(2, n); i++)
					t.idv.add(bank.idvQuestions.get((first + i) % n));
			} else processDue(bank, u);
			return Reply.ok(Xml.doc(edit ? "editTransferResponse" : "sendTransferResponse", xml(t, t.status)));
		}
	}

	static Bank.Transfer find(Bank.User u, String id) {
		for (Bank.Transfer t : u.transfers)
			if (t.id.equals(id)) return t;
		return null;
	}

	static Reply cancel(Request r) {
		Bank.User u = r.user();
		Request tr = r.in("transfer");
		synchronized (r.bank()) {
			processDue(r.bank(), u);
			Bank.Transfer t = find(u, (tr == null ? r : tr).tag("referenceId"));
			if (t == null) throw new Reply.Failure(NOT_FOUND, "");
			if (!t.status.equals("pending") || t.executed) throw new Reply.Failure(CANNOT_CANCEL, "");
			t.status = "cancelled";
		}
		return Reply.ok(Xml.doc("cancelTransferResponse", Xml.el("result", true)));
	}

	/** Transfers of the last 90 days and every open one, newest first. */
	static Reply recent(Request r) {
		Bank.User u = r.user();
		StringBuilder b = new StringBuilder();
		synchronized (r.bank()) {
			processDue(r.bank(), u);
			long since = Bank.day(-90);
			for (Bank.Transfer t : u.transfers)
				if (t.date >= since || t.status.equals("pending") || t.status.equals("hold"))
					b.append(xml(t, t.status.equals("IDVREQUIRED") ? "hold" : t.status));
		}
		return Reply.ok(Xml.doc("getRecentTransfersResponse", b.toString()));
	}

	/**
	 * sendVerificationQuestions (idvReferences status 0): right answers to every question asked -> PASSED and the transfer
	 * goes ahead; otherwise FAILED, the transfer and the external account are put on hold. sendExtTransferHoldReq (status 3):
	 * the user gave up; both go on hold.
	 */
	static Reply verify(Request r) {
		Bank.User u = r.user();
		Request idv = r.in("idvReferences");
		if (idv == null) throw new Reply.Failure(MISSING, "");
		String ref = idv.tag("idvReferenceId");
		synchronized (r.bank()) {
			Bank.Transfer t = null;
			for (Bank.Transfer x : u.transfers)
				if (ref != null && ref.equals(x.idvRef)) t = x;
			if (t == null || !t.status.equals("IDVREQUIRED")) throw new Reply.Failure(NOT_FOUND, "");
			boolean right = !"3".equals(idv.tag("status")) && r.op.equals("sendVerificationQuestions");
			List<String> qids = idv.all("questionId"), aids = idv.all("questionAnswerId");
			int answered = 0;
			for (Bank.Question q : t.idv)
				for (int i = 0; i < qids.size() && i < aids.size(); i++)
					if (q.id.equals(qids.get(i).trim())) {
						answered++;
						right &= q.rightAnswerId.equals(aids.get(i).trim());
					}
			right &= answered == t.idv.size();
			String result;
			if (right) {
				r.session().props.put("idvPassed", "true");
				t.status = "pending";
				processDue(r.bank(), u);
				result = "PASSED";
			} else {
				t.status = "hold";
				(external(t.from) ? t.from : t.to).extra.put("CEAcctStatus", "hold");
				result = "FAILED";
			}
			return Reply.ok(Xml.doc(r.op + "Response", xml(t, result)));
		}
	}

	/** Runs what is due: pending transfers whose date has come move money; external ones complete on their delivery day. */
	static void processDue(Bank bank, Bank.User u) {
		long today = Bank.day(0);
		for (Bank.Transfer t : new ArrayList<Bank.Transfer>(u.transfers)) {
			if (!t.status.equals("pending")) continue;
			if (!t.executed && t.date <= today) {
				if (t.cents + t.feeCents > t.from.available()) {
					t.status = "rejected";
					continue;
				}
				String what = "Transfer " + (t.external ? "to " : "") + t.to.nickName;
				bank.debit(t.from, t.cents);
				bank.addTransaction(t.from, what, -t.cents);
				if (t.feeCents > 0) {
					bank.debit(t.from, t.feeCents);
					bank.addTransaction(t.from, "Express transfer fee", -t.feeCents);
				}
				t.executed = true;
				if (!t.external) {
					bank.credit(t.to, t.cents);
					bank.addTransaction(t.to, "Transfer from " + t.from.nickName, t.cents);
					t.status = "completed";
				}
			}
			if (t.executed && t.external && t.deliver <= today) {
				bank.credit(t.to, t.cents);
				bank.addTransaction(t.to, "Transfer from " + t.from.nickName, t.cents);
				t.status = "completed";
			}
		}
	}

	/** One {@code <ns0:transfer>} item. */
	static String xml(Bank.Transfer t, String status) {
		Map<String, String> e = new LinkedHashMap<String, String>();
		e.put("Speed", t.speed);
		e.put("SpeedDescription", !t.external ? "Immediate" : t.speed.equals("Next Day") ? "Express - arrives the next business day"
				: "Standard - arrives in 3 business days");
		if (t.pmtType != null && !t.pmtType.isEmpty()) e.put("pmtType", t.pmtType);
		if (!t.memo.isEmpty()) e.put("memo", t.memo);
		e.put("isExternal", t.external ? "YES" : "NO");
		boolean open = t.status.equals("pending") && !t.executed;
		e.put("IsCancelable", String.valueOf(open));
		e.put("IsEditable", String.valueOf(open));
		if (t.external) {
			e.put("ExternalTransferId", "X" + t.id.substring(1));
			e.put("fee", Xml.amount(t.feeCents));
		}
		if (t.status.equals("IDVREQUIRED")) {
			e.put("IDVReferenceId", t.idvRef);
			e.put("IDVRiskReferenceId", "R" + t.idvRef);
			e.put("IDVSequenceId", "1");
			e.put("IDVMessageId", "M" + t.idvRef);
			e.put("CENumberOfQuestions", String.valueOf(t.idv.size()));
			int answers = 0;
			for (int i = 0; i < t.idv.size(); i++) {
				Bank.Question q = t.idv.get(i);
				e.put("QUESTION.ID." + i, q.id);
				e.put("QUESTION.TEXT." + i, q.text);
				for (int k = 0; k < q.answers.size() && k < 6; k++) {
					e.put("ANSWER.ID." + i + "." + k, q.answers.get(k)[0]);
					e.put("ANSWER.TEXT." + i + "." + k, q.answers.get(k)[1]);
				}
				answers = Math.max(answers, Math.min(6, q.answers.size()));
			}
			e.put("CENumberOfAnswers", String.valueOf(answers));
		}
		Map<String, String> fromExtra = t.from.extra, toExtra = t.to.extra;
		return Xml.item("transfer", Xml.raw("fromAccount", t.from.fields(fromExtra)) + Xml.raw("toAccount", t.to.fields(toExtra))
				+ Xml.el("dueDateAsCal", Xml.axisDate(t.date + 4 * 3600000L)) + Xml.el("amount", Xml.amount(t.cents)) + Xml.el("referenceId", t.id)
				+ Xml.el("status", status) + Xml.extraMap(e));
	}
}
