// Stands in for the bank web service's secure-message operations: inbox of unread messages and alerts, read/delete, and sending a message to the bank.
package bankserver;

import java.util.List;

final class MessageOps {
	private MessageOps() {
	}

	static void register(BankServer s) {
		s.register("getUnreadMessages", MessageOps::unread);
		s.register("markMessageRead", r -> mark(r, false));
		s.register("deleteMessage", r -> mark(r, true));
		s.register("sendMessage", MessageOps::send);
	}

	static String xml(Bank.Mail m) {
		return Xml.item("message", Xml.el("messageId", m.id) + Xml.el("status", m.status) + Xml.el("type", m.type) + Xml.el("subject", m.subject)
				+ Xml.el("from", m.from) + Xml.el("body", m.body) + Xml.el("caseNum", m.caseNum == null ? "" : m.caseNum)
				+ Xml.el("date", Xml.axisDate(m.date)));
	}

	/** Unread, undeleted messages and alerts sent to the user, newest first. */
	static Reply unread(Request r) {
		Bank.User u = r.user();
		StringBuilder b = new StringBuilder();
		synchronized (r.bank()) {
			u.mails.stream().filter(m -> !m.sent && !m.deleted && m.status.equals("Unread")).sorted((a, c) -> Long.compare(c.date, a.date))
					.forEach(m -> b.append(xml(m)));
		}
		return Reply.ok(Xml.doc("getUnreadMessagesResponse", b.toString()));
	}

	/** Marks every listed id read (or deleted); an unknown id fails the whole call and changes nothing. */
	static Reply mark(Request r, boolean delete) {
		Bank.User u = r.user();
		List<String> ids = r.all("id");
		synchronized (r.bank()) {
			if (ids.isEmpty()) throw new Reply.Failure(delete ? Reply.DEF_DELETE_MESSAGE : Reply.DEF_GET_MESSAGES, "No message given.");
			for (String id : ids)
				if (find(u, id) == null) throw new Reply.Failure(delete ? Reply.DEF_DELETE_MESSAGE : Reply.DEF_GET_MESSAGES, "No message " + id);
			for (String id : ids) {
				Bank.Mail m = find(u, id);
				if (delete) m.deleted = true;
				else m.status = "Read";
			}
		}
		return Reply.ok(Xml.doc(r.op + "Response", Xml.el("result", true)));
	}

	static Bank.Mail find(Bank.User u, String id) {
		for (Bank.Mail m : u.mails)
			if (m.id.equals(id.trim()) && !m.deleted) return m;
		return null;
	}

	/** Keeps the message as sent and answers with it, now carrying a case number. */
	static Reply send(Request r) {
		Bank.User u = r.user();
		Request in = r.in("message");
		if (in == null) in = r;
		String subject = Xml.unesc(in.tag("subject", "")), body = Xml.unesc(in.tag("body", ""));
		if (subject.trim().isEmpty() && body.trim().isEmpty()) throw new Reply.Failure(Reply.DEF_UNAVAILABLE, "The message is empty.");
		Bank.Mail m;
		synchronized (r.bank()) {
			m = new Bank.Mail(r.bank().nextId());
			m.sent = true;
			m.status = "Sent";
			m.type = in.tag("type", "Message");
			m.from = u.firstName + " " + u.lastName;
			m.subject = subject;
			m.body = body;
			m.date = System.currentTimeMillis();
			m.caseNum = "C" + m.id;
			u.mails.add(m);
		}
		return Reply.ok(Xml.doc("sendMessageResponse", xml(m)));
	}
}
