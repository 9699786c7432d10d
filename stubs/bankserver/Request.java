// Stands in for the bank web service's request reader: one call's operation, XML body, query and session (test server).
package bankserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Request {
	public final String op;
	public final String body;
	public final Map<String, String> query;
	final Bank bank;
	/** "http://host:port" this request came to (for absolute links in replies). */
	public String base = "http://127.0.0.1:" + BankServer.PORT;
	/** Session id from the request's JSESSIONID cookie, or the one startSession made. */
	String sessionId;
	/** Set by startSession: the server sends it back as Set-Cookie. */
	String newSessionId;

	Request(String op, String body, Map<String, String> query, Bank bank, String sessionId) {
		this.op = op;
		this.body = body == null ? "" : body;
		this.query = query == null ? Collections.<String, String>emptyMap() : query;
		this.bank = bank;
		this.sessionId = sessionId;
	}

	/** A view of the given XML with the same session (e.g. the inside of one element). */
	public Request sub(String xml) {
		Request r = new Request(op, xml, query, bank, sessionId);
		r.newSessionId = newSessionId;
		r.base = base;
		return r;
	}

	/** The inside of the first element {@code name} as a Request, or null if absent. */
	public Request in(String name) {
		String[] e = find(body, name, 0);
		return e == null ? null : sub(e[0]);
	}

	/** Text of the first {@code <ns1:name>} (else ns0, else unprefixed) element, null if absent. */
	public String tag(String name) {
		String[] e = find(body, name, 0);
		return e == null ? null : text(e[0]);
	}

	/** tag(name) or def when absent or empty. */
	public String tag(String name, String def) {
		String s = tag(name);
		return s == null || s.length() == 0 ? def : s;
	}

	/** Texts of every such element in order (inner XML when it holds elements). */
	public List<String> all(String name) {
		List<String> out = new ArrayList<String>();
		int from = 0;
		String[] e;
		while ((e = find(body, name, from)) != null) {
			out.add(text(e[0]));
			from = Integer.parseInt(e[1]);
		}
		return out;
	}

	/** Value of extraMap entry {@code key} anywhere in the body (CDATA and escapes removed, memo URL-decoded), null if absent. */
	public String extra(String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("<(?:ns\\d:)?entry [^>]*key=\"" + java.util.regex.Pattern.quote(key) + "\"[^>]*>(.*?)</(?:ns\\d:)?entry>", java.util.regex.Pattern.DOTALL)
				.matcher(body);
		if (!m.find()) return null;
		String v = text(m.group(1));
		if ("null".equals(v) || "(null)".equals(v)) v = "";
		if ("memo".equals(key)) v = URLDecoder.decode(v, StandardCharsets.UTF_8);
		return v;
	}

	/** GET query value, else tag(name). */
	public String param(String name) {
		String q = query.get(name);
		return q != null ? q : tag(name);
	}

	public Bank bank() {
		return bank;
	}

	/** The session of this request, or null. */
	public Bank.Session session() {
		return bank.session(sessionId);
	}

	/** Starts a new session bound to u (not yet authenticated); the reply carries its Set-Cookie. */
	public Bank.Session startSession(Bank.User u) {
		Bank.Session s = bank.newSession(u);
		sessionId = s.id;
		newSessionId = s.id;
		return s;
	}

	/** The signed-in user of this request's session; Failure(ERR_WS_SESSION_EXPIRED) if none. */
	public Bank.User user() {
		Bank.Session s = session();
		if (s == null || !s.authenticated || s.user == null) throw new Reply.Failure(Reply.SESSION_EXPIRED, "");
		return s.user;
	}

	// --- XML scanning ---

	/** {inner, endIndex} of the first element with local name {@code name}, ns1 first, then ns0, then no prefix; nesting of the same name counted. */
	static String[] find(String xml, String name, int from) {
		for (String p : new String[] { "ns1:", "ns0:", "" }) {
			String[] r = findWith(xml, p + name, from);
			if (r != null) return r;
		}
		return null;
	}

	private static String[] findWith(String xml, String qname, int from) {
		int i = openAt(xml, qname, from);
		if (i < 0) return null;
		int gt = xml.indexOf('>', i);
		if (gt < 0) return null;
		if (xml.charAt(gt - 1) == '/') return new String[] { "", String.valueOf(gt + 1) };
		int depth = 1, pos = gt + 1;
		String close = "</" + qname + ">";
		while (true) {
			int c = xml.indexOf(close, pos);
			if (c < 0) return null;
			int o = openAt(xml, qname, pos);
			if (o >= 0 && o < c) {
				int g = xml.indexOf('>', o);
				if (g > 0 && xml.charAt(g - 1) != '/') depth++;
				pos = g + 1;
				continue;
			}
			if (--depth == 0) return new String[] { xml.substring(gt + 1, c), String.valueOf(c + close.length()) };
			pos = c + close.length();
		}
	}

	private static int openAt(String xml, String qname, int from) {
		String t = "<" + qname;
		int i = from;
		while ((i = xml.indexOf(t, i)) >= 0) {
			int e = i + t.length();
			if (e < xml.length()) {
				char c = xml.charAt(e);
				if (c == '>' || c == '/' || Character.isWhitespace(c)) return i;
			}
			i = e;
		}
		return -1;
	}

	/** Plain text: CDATA unwrapped and entities decoded; inner XML returned as is when it holds elements. */
	static String text(String inner) {
		String s = inner.trim();
		if (s.startsWith("<![CDATA[") && s.endsWith("]]>") && s.indexOf("]]>") == s.length() - 3) return s.substring(9, s.length() - 3);
		if (s.indexOf('<') >= 0) return inner;
		return Xml.unesc(s);
	}
}
