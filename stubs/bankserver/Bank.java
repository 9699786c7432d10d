// Stands in for the bank's back office: users, accounts, transactions, transfers, messages and branches, seeded from bank-data.txt (test server).
package bankserver;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public final class Bank {
	public static final TimeZone TZ = TimeZone.getTimeZone(Xml.ZONE);
	public static final long DAY = 86400000L;

	public static final class User {
		public final String id;
		public String password, firstName, lastName, email;
		public final List<Account> accounts = new ArrayList<Account>();
		/** Extras sent at login: passmarkImgSrc, secretPhrase, usertype, enrolledbillpay, cashedgestatus... */
		public final Map<String, String> props = new LinkedHashMap<String, String>();
		/** MFA questions: {question, answer}. */
		public final List<String[]> mfa = new ArrayList<String[]>();
		/** Step-up phones: {formatted, raw}. */
		public final List<String[]> phones = new ArrayList<String[]>();
		/** Step-up security questions. */
		public final List<Question> questions = new ArrayList<Question>();
		/** External transfer accounts (other banks). */
		public final List<Account> external = new ArrayList<Account>();
		public final List<Mail> mails = new ArrayList<Mail>();
		public final List<Transfer> transfers = new ArrayList<Transfer>();
		/** Sign-in kind: plain, mfa or stepup. */
		public String login = "plain";
		/** Device tokens (PMData cookie) registered after an MFA answer; such devices skip MFA. */
		public final java.util.Set<String> devices = new java.util.HashSet<String>();
		/** Failed password / MFA / step-up attempts. */
		public int failures;
		public boolean locked;

		User(String id) {
			this.id = id;
		}

		public String prop(String k, String def) {
			String v = props.get(k);
			return v == null ? def : v;
		}
	}

	public static final class Account {
		public final String id;
		public String type, nickName;
		/** Deposit accounts: money held; Credit Card, Loan, Line of Credit, Mortgage: amount owed. */
		public long balanceCents;
		public final List<String> ops = new ArrayList<String>();
		public final Map<String, String> extra = new LinkedHashMap<String, String>();
		public final List<Txn> txns = new ArrayList<Txn>();

		Account(String id) {
			this.id = id;
		}

		public boolean owed() {
			return type.equals("Credit Card") || type.equals("Loan") || type.equals("Line of Credit") || type.equals("Mortgage")
					|| type.equals("Business Loan");
		}

		/** Money the account can give: the balance, or the unused credit limit. */
		public long available() {
			if (!owed()) return balanceCents;
			String lim = extra.get("creditlimit");
			return lim == null ? 0 : Xml.cents(lim) - balanceCents;
		}

		public String xml() {
			return xml(extra);
		}

		/** The item with another extra map (e.g. with "preferred" added). */
		public String xml(Map<String, String> extra) {
			return Xml.item("account", fields(extra));
		}

		/** The account's elements without a wrapper (for {@code <ns1:fromAccount>} and the like). */
		public String fields(Map<String, String> extra) {
			StringBuilder b = new StringBuilder();
			b.append(Xml.el("accountId", id)).append(Xml.el("fullAccountId", id)).append(Xml.el("type", type))
					.append(Xml.el("balance", Xml.amount(balanceCents))).append(Xml.el("currencyCode", "USD")).append(Xml.el("nickName", nickName));
			StringBuilder o = new StringBuilder();
			for (String op : ops)
				o.append(Xml.el("op", op));
			return b.append(Xml.raw("supportedOps", o.toString())).append(Xml.extraMap(extra)).toString();
		}
	}

	/** One account movement. Dates are epoch ms. */
	public static final class Txn {
		public final String id;
		public long date;
		public String description;
		public long cents;
		public boolean pending;
		/** Cheque number and payee, or null. */
		public String check, payee;
		public String memo;

		Txn(String id) {
			this.id = id;
		}
	}

	public static final class Question {
		public final String id, text;
		/** {id, text}, in order. */
		public final List<String[]> answers = new ArrayList<String[]>();
		public String rightAnswerId;

		Question(String id, String text) {
			this.id = id;
			this.text = text;
		}
	}

	public static final class Mail {
		public final String id;
		public long date;
		public String type = "Message", status = "Unread", from, subject, body, caseNum;
		public boolean sent, deleted;

		Mail(String id) {
			this.id = id;
		}
	}

	public static final class Transfer {
		public final String id;
		public Account from, to;
		/** Send date and (external) delivery date, midnight New York. */
		public long cents, feeCents, date, deliver;
		/** pending, completed, cancelled, rejected, hold, IDVREQUIRED */
		public String status;
		public String speed = "Standard", memo = "", pmtType;
		public boolean external;
		/** Money has left the source account. */
		public boolean executed;
		public long created = System.currentTimeMillis();
		/** Identity check of this transfer (external only): reference id and the questions asked. */
		public String idvRef;
		public List<Question> idv;

		Transfer(String id) {
			this.id = id;
		}
	}

	public static final class Location {
		public String type, title, address, city, state, zip, phone;
		public double lat, lon;
		/** mon..sun hours */
		public String[] hours = new String[7];
	}

	/** A named place (town or zip) the branch search knows. */
	public static final class Place {
		public String name, zip;
		public double lat, lon;
	}

	public static final class Session {
		public final String id;
		public User user;
		public boolean authenticated;
		/** Per-session scratch state (step-up code, MFA state...). */
		public final Map<String, String> props = new java.util.concurrent.ConcurrentHashMap<String, String>();
		public long lastUsed = System.currentTimeMillis();

		Session(String id, User u) {
			this.id = id;
			this.user = u;
		}

		void touch() {
			lastUsed = System.currentTimeMillis();
		}
	}

	final Map<String, User> users = new LinkedHashMap<String, User>();
	public final List<Location> locations = new ArrayList<Location>();
	public final List<Place> places = new ArrayList<Place>();
	/** The newest app release: version, mandatory (true/false), store id, title, message. */
	public String[] release;
	/** Identity questions for external transfers. */
	public final List<Question> idvQuestions = new ArrayList<Question>();
	final Map<String, Session> sessions = new HashMap<String, Session>();
	private final SecureRandom random = new SecureRandom();
	private int seq = 1000;

	public synchronized String nextId() {
		return String.valueOf(++seq);
	}

	public synchronized User user(String id) {
		return id == null ? null : users.get(id.trim().toLowerCase());
	}

	public synchronized List<User> users() {
		return new ArrayList<User>(users.values());
	}

	/** The user's own or external account with that id (also matches the last 4 digits of a masked id), null if absent. */
	public synchronized Account account(User u, String accountId) {
		if (u == null || accountId == null) return null;
		for (List<Account> l : Arrays.asList(u.accounts, u.external))
			for (Account a : l)
				if (a.id.equals(accountId) || accountId.equals(a.extra.get("CFIID"))) return a;
		return null;
	}

	public synchronized void debit(Account a, long cents) {
		a.balanceCents += a.owed() ? cents : -cents;
	}

	public synchronized void credit(Account a, long cents) {
		a.balanceCents += a.owed() ? -cents : cents;
	}

	/** Posted today; positive cents = money in. */
	public synchronized void addTransaction(Account a, String description, long cents) {
		Txn t = new Txn(nextId());
		t.date = System.currentTimeMillis();
		t.description = description;
		t.cents = cents;
		a.txns.add(0, t);
	}

	/** Moves money now and records both sides. */
	public synchronized void move(Account from, Account to, long cents, String description) {
		debit(from, cents);
		addTransaction(from, description, -cents);
		if (to != null) {
			credit(to, cents);
			addTransaction(to, description, cents);
		}
	}

	synchronized Session newSession(User u) {
		byte[] b = new byte[12];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x));
		Session se = new Session(s.toString(), u);
		sessions.put(se.id, se);
		return se;
	}

	/** Sessions unused this long are dropped. */
	public static final long SESSION_TIMEOUT = 20 * 60000L;

	public synchronized Session session(String id) {
		Session s = id == null ? null : sessions.get(id);
		if (s != null && System.currentTimeMillis() - s.lastUsed > SESSION_TIMEOUT) {
			sessions.remove(id);
			return null;
		}
		if (s != null) s.touch();
		return s;
	}

	public synchronized void endSession(String id) {
		if (id != null) sessions.remove(id);
	}

	/** Midnight (New York) of today plus days. */
	public static long day(int days) {
		Calendar c = Calendar.getInstance(TZ);
		c.setTimeInMillis(midnight(System.currentTimeMillis()));
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis();
	}

	/** Midnight (New York) of the day holding ms. */
	public static long midnight(long ms) {
		Calendar c = Calendar.getInstance(TZ);
		c.setTimeInMillis(ms);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	// --- loading bank-data.txt ---

	/**
	 * Reads the data file: one record a line, fields split by '|', '#' starts a comment. A record belongs to the latest
	 * user (and account) above it. Kinds: user, prop, phone, question, answer, account, extra, tx, external, mail, idv,
	 * branch, place. See the comments in bank-data.txt.
	 */
	static Bank load(InputStream in) throws java.io.IOException {
		Bank bank = new Bank();
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		User u = null;
		Account a = null;
		Question q = null;
		String line;
		int n = 0;
		while ((line = r.readLine()) != null) {
			n++;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\s*\\|\\s*", -1);
			try {
				switch (f[0]) {
				case "user":
					u = new User(f[1]);
					u.password = f[2];
					u.firstName = f[3];
					u.lastName = f[4];
					u.email = f[5];
					u.login = f[6];
					bank.users.put(u.id.toLowerCase(), u);
					a = null;
					break;
				case "prop":
					u.props.put(f[1], f[2]);
					break;
				case "mfa":
					u.mfa.add(new String[] { f[1], f[2] });
					break;
				case "phone":
					u.phones.add(new String[] { f[1], f[2] });
					break;
				case "question":
				case "idv":
					q = new Question(f[1], f[2]);
					for (int i = 3; i < f.length; i++) {
						boolean right = f[i].startsWith("*");
						String[] idText = (right ? f[i].substring(1) : f[i]).split("=", 2);
						q.answers.add(idText);
						if (right) q.rightAnswerId = idText[0];
					}
					(f[0].equals("idv") ? bank.idvQuestions : u.questions).add(q);
					break;
				case "account":
				case "external":
					a = new Account(f[1]);
					a.type = f[2];
					a.nickName = f[3];
					a.balanceCents = Xml.cents(f[4]);
					if (f[5].length() > 0) a.ops.addAll(Arrays.asList(f[5].split(",")));
					a.extra.put("coreaccount", f[0].equals("account") ? "1" : "2");
					for (int i = 6; i < f.length; i++) {
						String[] kv = f[i].split("=", 2);
						a.extra.put(kv[0], kv[1]);
					}
					(f[0].equals("account") ? u.accounts : u.external).add(a);
					break;
				case "tx": { // tx | days ago | description | amount | [pending] [check=N] [payee=...] [memo=...]
					Txn t = new Txn(bank.nextId());
					t.date = day(-Integer.parseInt(f[1])) + 12 * 3600000L;
					t.description = f[2];
					t.cents = Xml.cents(f[3]);
					for (int i = 4; i < f.length; i++) {
						if (f[i].equals("pending")) t.pending = true;
						else if (f[i].startsWith("check=")) t.check = f[i].substring(6);
						else if (f[i].startsWith("payee=")) t.payee = f[i].substring(6);
						else if (f[i].startsWith("memo=")) t.memo = f[i].substring(5);
					}
					a.txns.add(t);
					break;
				}
				case "mail": { // mail | days ago | type | from | subject | body
					Mail m = new Mail(bank.nextId());
					m.date = System.currentTimeMillis() - Long.parseLong(f[1]) * DAY;
					m.type = f[2];
					m.from = f[3];
					m.subject = f[4];
					m.body = f[5];
					if (f.length > 6) m.status = f[6];
					u.mails.add(m);
					break;
				}
				case "branch": { // branch | type | title | address | city | state | zip | phone | lat | lon | mon..sun hours (comma separated)
					Location l = new Location();
					l.type = f[1];
					l.title = f[2];
					l.address = f[3];
					l.city = f[4];
					l.state = f[5];
					l.zip = f[6];
					l.phone = f[7];
					l.lat = Double.parseDouble(f[8]);
					l.lon = Double.parseDouble(f[9]);
					String[] h = f[10].split(",");
					for (int i = 0; i < 7; i++)
						l.hours[i] = i < h.length ? h[i].trim() : "";
					bank.locations.add(l);
					break;
				}
				case "release": // release | version | mandatory | appid | title | message
					bank.release = java.util.Arrays.copyOfRange(f, 1, 6);
					break;
				case "place": { // place | name | zip | lat | lon
					Place p = new Place();
					p.name = f[1];
					p.zip = f[2];
					p.lat = Double.parseDouble(f[3]);
					p.lon = Double.parseDouble(f[4]);
					bank.places.add(p);
					break;
				}
				default:
					throw new IllegalArgumentException("unknown record " + f[0]);
				}
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("bank-data.txt line " + n + ": " + line, e);
			}
		}
		// newest first
		for (User x : bank.users.values())
			for (Account ac : x.accounts)
				ac.txns.sort((t1, t2) -> Long.compare(t2.date, t1.date));
		return bank;
	}
}
