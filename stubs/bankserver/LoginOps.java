// Stands in for the bank web service's sign-in operations: user check, MFA question, password, step-up code and questions, session keep-alive.
package bankserver;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LoginOps {
	static final int MAX_FAILURES = 3;
	static final long CODE_LIFETIME = 10 * 60000L;
	private static final SecureRandom RANDOM = new SecureRandom();

	private LoginOps() {
	}

	static void register(BankServer s) {
		s.register("validateUser", LoginOps::validateUser);
		s.register("getMultifactor", LoginOps::getMultifactor);
		s.register("login", LoginOps::login);
		s.register("getTransferSessionID", r -> {
			String id = token();
			r.user();
			r.session().props.put("transferSessionId", id);
			return Reply.ok(Xml.doc("getTransferSessionIDResponse", Xml.el("sessionId", id)));
		});
		s.register("getDefaultBankHolidays", LoginOps::holidays);
		s.register("ping", r -> {
			r.user();
			r.session().props.merge("pings", "1", (a, b) -> String.valueOf(Integer.parseInt(a) + 1));
			return Reply.ok(Xml.doc("pingResponse", ""));
		});
		s.register("cashEdgeSSOLogout", r -> {
			Bank.Session se = r.session();
			if (se != null) se.props.remove("ceSessionId");
			return Reply.ok(Xml.doc("cashEdgeSSOLogoutResponse", ""));
		});
		s.register("getAppUpdateState", LoginOps::appUpdate);
		s.register("requestVerificationCode", LoginOps::requestCode);
		s.register("validateVerificationCode", LoginOps::validateCode);
		s.register("getSecurityQuestions", r -> questions(r, "getSecurityQuestionsResponse"));
		s.register("continueSecurityQuestions", r -> questions(r, "continueSecurityQuestionsResponse"));
		s.register("validateAnswers", r -> questions(r, "validateAnswersResponse"));
	}

	/** The update state as JSON: "{}" when the app's version is the newest release or later. */
	static Reply appUpdate(Request r) {
		String[] rel = r.bank().release;
		if (rel == null || compareVersions(r.tag("appVersion", "0"), rel[0]) >= 0) return Reply.ok("{}");
		return Reply.ok("{\"updateAvailable\":\"true\",\"mandatory\":\"" + rel[1] + "\",\"appid\":\"" + rel[2] + "\",\"title\":\"" + rel[3]
				+ "\",\"message\":\"" + rel[4] + "\",\"okTitle\":\"Update\"}");
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0, i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0);
			if (c != 0) return c;
		}
		return 0;
	}

	static String token() {
		byte[] b = new byte[10];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	/** The {@code <ns1:user>} block the UserBean parser reads. challenge != null adds the MFA question. */
	static String userBlock(Bank.User u, Bank.Session s, boolean authenticated, String challenge, Map<String, String> extra) {
		StringBuilder b = new StringBuilder("<ns1:user>");
		b.append(Xml.el("userId", u.id)).append(Xml.el("backendUserId", u.id)).append(Xml.el("type", "consumer")).append(Xml.el("locale", "en_US"))
				.append(Xml.el("channelSessionId", s == null ? "" : s.id)).append(Xml.el("authenticated", authenticated));
		if (challenge != null)
			b.append("<ns1:multifactorSecurityInfo><ns0:multifactorInfo xmlns:ns0=\"").append(Xml.NS).append("\">").append(Xml.el("challenge", challenge))
					.append("</ns0:multifactorInfo></ns1:multifactorSecurityInfo>");
		return b.append(Xml.extraMap(extra)).append("</ns1:user>").toString();
	}

	/** Cookie and security image/phrase extras (image URL made absolute). */
	static Map<String, String> passmark(Request r, Bank.User u, Bank.Session s, boolean withImage) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("Cookie_JSESSIONID", s.id);
		if (withImage) {
			String img = u.prop("passmarkImgSrc", "");
			m.put("passmarkImgSrc", img.startsWith("/") ? r.base + img : img);
			m.put("secretPhrase", u.prop("secretPhrase", ""));
		}
		return m;
	}

	static final String SECURITY_INFO_ROOT = "getMultifactorSecurityInfoResponse";

	static Reply domError(String root, int code, String message) {
		return Reply.error(code, message, Xml.dom(root, code, message, ""));
	}

	static Reply validateUser(Request r) {
		Bank.User u = r.bank().user(r.tag("userId"));
		if (u == null) return domError(SECURITY_INFO_ROOT, Reply.USERNAME_IS_INVALID, "");
		synchronized (r.bank()) {
			if (u.locked) return domError(SECURITY_INFO_ROOT, Reply.ACCT_LOCKED, "");
			Bank.Session s = r.startSession(u);
			String device = r.extra("pmdata");
			if (device == null || device.isEmpty()) device = r.extra("Cookie_PMData");
			String challenge = null;
			String tail = Xml.el("authType", "RSA");
			if (u.login.equals("stepup")) {
				StringBuilder f = new StringBuilder(), raw = new StringBuilder();
				for (String[] p : u.phones) {
					f.append(Xml.el("phoneNumber", p[0]));
					raw.append(Xml.el("unformattedPhoneNumber", p[1]));
				}
				tail = Xml.el("authType", "StepUp") + Xml.raw("phoneNumbers", f.toString()) + Xml.raw("unformattedPhoneNumbers", raw.toString());
			} else if (u.login.equals("mfa") && !u.mfa.isEmpty() && (device == null || !u.devices.contains(device))) {
				s.props.put("mfaIndex", "0");
				challenge = u.mfa.get(0)[0];
			} else s.props.put("verified", "true");
			String body = userBlock(u, s, false, challenge, passmark(r, u, s, challenge == null)) + tail;
			return Reply.ok(Xml.dom(SECURITY_INFO_ROOT, 0, "", body));
		}
	}

	/** The session of a sign-in in progress (user known, password not yet given). */
	static Bank.Session pending(Request r) {
		Bank.Session s = r.session();
		if (s == null || s.user == null) throw new Reply.Failure(Reply.SESSION_EXPIRED, "");
		if (s.user.locked) throw new Reply.Failure(Reply.ACCT_LOCKED, "");
		return s;
	}

	static Reply getMultifactor(Request r) {
		Bank.Session s;
		try {
			s = pending(r);
		} catch (Reply.Failure f) {
			return domError(SECURITY_INFO_ROOT, f.code, f.getMessage());
		}
		Bank.User u = s.user;
		synchronized (r.bank()) {
			int i = Integer.parseInt(s.props.getOrDefault("mfaIndex", "0"));
			Request mfa = r.in("multifactorSecurityInfo");
			String answer = mfa == null ? null : mfa.tag("response");
			if (u.mfa.isEmpty() || "true".equals(s.props.get("verified")))
				return Reply.ok(Xml.dom(SECURITY_INFO_ROOT, 0, "", userBlock(u, s, false, null, passmark(r, u, s, true))));
			if (answer != null && answer.trim().equalsIgnoreCase(u.mfa.get(i)[1].trim())) {
				s.props.put("verified", "true");
				u.failures = 0;
				Map<String, String> extra = passmark(r, u, s, true);
				if ("true".equals(mfa.extra("registerDevice"))) {
					String token = token();
					u.devices.add(token);
					extra.put("Cookie_PMData", token);
				}
				return Reply.ok(Xml.dom(SECURITY_INFO_ROOT, 0, "", userBlock(u, s, false, null, extra)));
			}
			if (++u.failures >= MAX_FAILURES) {
				u.locked = true;
				return domError(SECURITY_INFO_ROOT, Reply.MFA_MAX_ATTEMPTS, "");
			}
			i = (i + 1) % u.mfa.size();
			s.props.put("mfaIndex", String.valueOf(i));
			return Reply.ok(Xml.dom(SECURITY_INFO_ROOT, 0, "", userBlock(u, s, false, u.mfa.get(i)[0], passmark(r, u, s, false))));
		}
	}

	static Reply login(Request r) {
		Bank.Session s = pending(r);
		Bank.User u = s.user;
		String id = r.tag("userId");
		if (id != null && !id.trim().equalsIgnoreCase(u.id)) throw new Reply.Failure(Reply.LOGIN_FAILED, "");
		if (!"true".equals(s.props.get("verified"))) throw new Reply.Failure(Reply.LOGIN_FAILED, "");
		String given;
		try {
			given = new String(Base64.getMimeDecoder().decode(r.tag("password", "")), java.nio.charset.StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			given = "";
		}
		synchronized (r.bank()) {
			if (!given.equals(u.password)) {
				String body = Xml.doc("loginResponse", userBlock(u, s, false, null, null));
				if (++u.failures >= MAX_FAILURES) {
					u.locked = true;
					return Reply.error(Reply.ACCT_LOCKED, "", body);
				}
				return Reply.error(Reply.INVALID_USERNAME_PASSWORD, "", body);
			}
			u.failures = 0;
			s.authenticated = true;
			int alerts = 0, messages = 0;
			for (Bank.Mail m : u.mails)
				if (!m.sent && !m.deleted && m.status.equals("Unread")) {
					if (m.type.equals("Alert")) alerts++;
					else messages++;
				}
			Map<String, String> extra = new LinkedHashMap<String, String>(u.props);
			extra.putAll(passmark(r, u, s, true));
			extra.put("unread_alerts_count", String.valueOf(alerts));
			extra.put("unread_messages_count", String.valueOf(messages));
			for (String[] d : new String[][] { { "ToDoCount", "0" }, { "usertype", "0" }, { "enrolledbillpay", "false" }, { "getebillcount", "false" },
					{ "cashedgestatus", "0" }, { "popmoneyenrolled", "false" }, { "popMoneySplashFlag", "0" } })
				extra.putIfAbsent(d[0], d[1]);
			extra.put("fullname", u.firstName + " " + u.lastName);
			return Reply.ok(Xml.doc("loginResponse", userBlock(u, s, true, null, extra)));
		}
	}

	// --- step-up ---

	static Reply requestCode(Request r) {
		String root = "requestVerificationCodeResponse";
		Bank.Session s;
		try {
			s = pending(r);
		} catch (Reply.Failure f) {
			return domError(root, f.code, f.getMessage());
		}
		String phone = r.tag("contactPoint", ""), channel = r.tag("channel", "text");
		boolean known = false;
		for (String[] p : s.user.phones)
			known |= p[1].equals(phone.replaceAll("\\D", ""));
		if (!known) return Reply.ok(Xml.dom(root, 2, "Unknown phone number", ""));
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		String sid = token();
		synchronized (r.bank()) {
			s.props.put("stepUpCode", code);
			s.props.put("stepUpSessionId", sid);
			s.props.put("stepUpCodeTime", String.valueOf(System.currentTimeMillis()));
			s.props.put("stepUpAttempts", "0");
			s.props.put("stepUpContact", phone + " " + channel);
		}
		BankServer.codeSent(phone, channel, code);
		return Reply.ok(Xml.dom(root, 0, "", Xml.el("stepUpSessionId", sid)));
	}

	/** errorCode 0 = right code, 1 = wrong code (try again), 2 = failed (too many tries, expired or unknown session). */
	static Reply validateCode(Request r) {
		String root = "validateVerificationCodeResponse";
		Bank.Session s;
		try {
			s = pending(r);
		} catch (Reply.Failure f) {
			return domError(root, f.code, f.getMessage());
		}
		synchronized (r.bank()) {
			String code = s.props.get("stepUpCode");
			long time = Long.parseLong(s.props.getOrDefault("stepUpCodeTime", "0"));
			if (code == null || !s.props.get("stepUpSessionId").equals(r.tag("stepUpSessionId"))
					|| System.currentTimeMillis() - time > CODE_LIFETIME)
				return stepUpFailed(s, root, "The verification code has expired.");
			if (code.equals(r.tag("code", "").trim())) {
				s.props.remove("stepUpCode");
				s.props.put("verified", "true");
				s.user.failures = 0;
				return Reply.ok(Xml.dom(root, 0, "", ""));
			}
			int tries = Integer.parseInt(s.props.get("stepUpAttempts")) + 1;
			s.props.put("stepUpAttempts", String.valueOf(tries));
			if (tries >= MAX_FAILURES) return stepUpFailed(s, root, "Too many wrong codes.");
			return Reply.ok(Xml.dom(root, 1, "The code is not correct.", ""));
		}
	}

	/**
	 * A failed step-up round (DOM errorCode 2, header ERR_STEPUP_MESSAGE_FAILED or ERR_STEPUP_QUESTIONS_FAILED): the code
	 * (or question set) is dropped; MAX_FAILURES failed rounds lock the user.
	 */
	private static Reply stepUpFailed(Bank.Session s, String root, String why) {
		s.props.remove("stepUpCode");
		s.props.remove("sqTransactionId");
		if (++s.user.failures >= MAX_FAILURES) s.user.locked = true;
		int code = root.contains("VerificationCode") ? Reply.STEPUP_MESSAGE_FAILED : Reply.STEPUP_QUESTIONS_FAILED;
		return Reply.error(code, why, Xml.dom(root, 2, why, ""));
	}

	/**
	 * getSecurityQuestions gives the first set (two questions). continueSecurityQuestions with right answers succeeds (no
	 * questions); wrong answers give errorCode 1 and the second set, which validateAnswers checks (0 = right, 2 = failed).
	 */
	static Reply questions(Request r, String root) {
		Bank.Session s;
		try {
			s = pending(r);
		} catch (Reply.Failure f) {
			return domError(root, f.code, f.getMessage());
		}
		List<Bank.Question> qs = s.user.questions;
		synchronized (r.bank()) {
			if (root.startsWith("get")) {
				if (qs.isEmpty()) return Reply.ok(Xml.dom(root, 2, "No security questions on file.", ""));
				return Reply.ok(Xml.dom(root, 0, "", questionSet(s, 1)));
			}
			String tx = s.props.get("sqTransactionId");
			int set = Integer.parseInt(s.props.getOrDefault("sqSetId", "1"));
			if (tx == null || !tx.equals(r.tag("transactionId")) || !String.valueOf(set).equals(r.tag("questionSetId", String.valueOf(set))))
				return stepUpFailed(s, root, "The questions have expired.");
			boolean right = true;
			int answered = 0;
			for (String a : r.all("answer")) {
				Request ar = r.sub(a);
				String qid = ar.tag("questionId"), aid = ar.tag("answerId");
				for (Bank.Question q : set(qs, set))
					if (q.id.equals(qid)) {
						answered++;
						right &= q.rightAnswerId.equals(aid);
					}
			}
			right &= answered == set(qs, set).size();
			if (right) {
				s.props.remove("sqTransactionId");
				s.props.put("verified", "true");
				s.user.failures = 0;
				return Reply.ok(Xml.dom(root, 0, "", ""));
			}
			if (root.startsWith("continue") && set == 1 && qs.size() > 2) return Reply.ok(Xml.dom(root, 1, "Please answer these questions.", questionSet(s, 2)));
			return stepUpFailed(s, root, "The answers are not correct.");
		}
	}

	private static List<Bank.Question> set(List<Bank.Question> qs, int set) {
		return set == 1 ? qs.subList(0, Math.min(2, qs.size())) : qs.subList(Math.min(2, qs.size()), qs.size());
	}

	private static String questionSet(Bank.Session s, int set) {
		String tx = token();
		s.props.put("sqTransactionId", tx);
		s.props.put("sqSetId", String.valueOf(set));
		StringBuilder b = new StringBuilder(Xml.el("stepUpQuestionSetId", set) + Xml.el("stepUpTransactionId", tx) + Xml.el("stepUpAmbiguousUser", "false"));
		for (Bank.Question q : set(s.user.questions, set)) {
			b.append("<ns1:securityQuestion>").append(Xml.el("id", q.id)).append(Xml.el("question", q.text));
			for (String[] a : q.answers)
				b.append("<ns1:securityAnswer>").append(Xml.el("id", a[0])).append(Xml.el("answer", a[1])).append("</ns1:securityAnswer>");
			b.append("</ns1:securityQuestion>");
		}
		return b.toString();
	}

	// --- holidays ---

	/** US federal holidays (observed dates) of this year and the next, as {@code <ns1:holiday>yyyyMMdd</ns1:holiday>}. */
	static Reply holidays(Request r) {
		StringBuilder b = new StringBuilder();
		int year = Calendar.getInstance(Bank.TZ).get(Calendar.YEAR);
		for (int y = year; y <= year + 1; y++)
			for (long d : holidays(y))
				b.append(Xml.el("holiday", d));
		return Reply.ok(Xml.doc("getDefaultBankHolidaysResponse", b.toString()));
	}

	static long[] holidays(int y) {
		return new long[] { observed(y, 0, 1), nth(y, 0, Calendar.MONDAY, 3), nth(y, 1, Calendar.MONDAY, 3), nth(y, 4, Calendar.MONDAY, -1),
				observed(y, 5, 19), observed(y, 6, 4), nth(y, 8, Calendar.MONDAY, 1), nth(y, 9, Calendar.MONDAY, 2), observed(y, 10, 11),
				nth(y, 10, Calendar.THURSDAY, 4), observed(y, 11, 25) };
	}

	private static long ymd(Calendar c) {
		return c.get(Calendar.YEAR) * 10000L + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	private static long observed(int y, int month, int day) {
		Calendar c = Calendar.getInstance(Bank.TZ);
		c.clear();
		c.set(y, month, day);
		int w = c.get(Calendar.DAY_OF_WEEK);
		if (w == Calendar.SATURDAY) c.add(Calendar.DAY_OF_MONTH, -1);
		if (w == Calendar.SUNDAY) c.add(Calendar.DAY_OF_MONTH, 1);
		return ymd(c);
	}

	/** n-th weekday of the month; n = -1 for the last one. */
	private static long nth(int y, int month, int weekday, int n) {
		Calendar c = Calendar.getInstance(Bank.TZ);
		c.clear();
		c.set(y, month, 1);
		if (n < 0) {
			c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
			while (c.get(Calendar.DAY_OF_WEEK) != weekday)
				c.add(Calendar.DAY_OF_MONTH, -1);
		} else {
			while (c.get(Calendar.DAY_OF_WEEK) != weekday)
				c.add(Calendar.DAY_OF_MONTH, 1);
			c.add(Calendar.DAY_OF_MONTH, 7 * (n - 1));
		}
		return ymd(c);
	}
}
