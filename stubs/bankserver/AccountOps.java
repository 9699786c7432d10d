// Stands in for the bank web service's account operations: account list, transaction history (ranges, card statements) and cheque images.
package bankserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

final class AccountOps {
	/** Default history: this many days back. */
	static final int DEFAULT_DAYS = 30;
	/** At most this many posted rows per reply; a HAS_MORE row follows when more exist. */
	static final int PAGE = 40;

	private AccountOps() {
	}

	static void register(BankServer s) throws IOException {
		Map<String, String[]> images = new HashMap<String, String[]>();
		for (Bank.User u : s.bank().users())
			for (Bank.Account a : u.accounts)
				for (Bank.Txn t : a.txns)
					if (t.check != null) images.put(t.id, checkImages(u, a, t));
		s.register("getAccounts", AccountOps::getAccounts);
		s.register("getTransactions", AccountOps::getTransactions);
		s.register("getCheckImage", r -> getCheckImage(r, images));
	}

	static Reply getAccounts(Request r) {
		Bank.User u = r.user();
		boolean billPay = "true".equalsIgnoreCase(r.tag("billPay"));
		StringBuilder b = new StringBuilder();
		synchronized (r.bank()) {
			TransferOps.processDue(r.bank(), u);
			boolean preferred = false;
			for (Bank.Account a : u.accounts) {
				if (!billPay) b.append(a.xml());
				else if (a.ops.contains("PAYMENT")) {
					Map<String, String> extra = new LinkedHashMap<String, String>(a.extra);
					if (!preferred) extra.put("preferred", "true");
					// the preferred account goes first
					if (!preferred) b.insert(0, a.xml(extra));
					else b.append(a.xml(extra));
					preferred = true;
				}
			}
		}
		return Reply.ok(Xml.doc("getAccountsResponse", b.toString()));
	}

	/** The user's own account named by the request's first accountId; Failure(WRONG_ACCOUNT) if none. */
	static Bank.Account ownAccount(Request r, Bank.User u, String element) {
		Request in = element == null ? r : r.in(element);
		String id = in == null ? null : in.tag("accountId");
		Bank.Account a = r.bank().account(u, id);
		if (a == null || !u.accounts.contains(a)) throw new Reply.Failure(Reply.WRONG_ACCOUNT, "Unknown account " + id);
		return a;
	}

	/** yyyyMMdd -> midnight (New York); "" or "-1" -> def. */
	static long date(String s, long def) {
		if (s == null || s.trim().isEmpty() || s.trim().equals("-1")) return def;
		try {
			SimpleDateFormat f = new SimpleDateFormat(s.contains("/") ? "MM/dd/yyyy" : "yyyyMMdd", Locale.US);
			f.setTimeZone(Bank.TZ);
			f.setLenient(false);
			return f.parse(s.trim()).getTime();
		} catch (java.text.ParseException e) {
			throw new Reply.Failure(Reply.DEF_GET_TRANSACTIONS, "Bad date " + s);
		}
	}

	/** End of the card's current statement cycle: the next closing day (extra "stmtday") on or after today, or one month after a closing "stmtdaysago" days back. */
	static long cycleEnd(Bank.Account a) {
		if (a.extra.containsKey("stmtdaysago")) {
			Calendar c = Calendar.getInstance(Bank.TZ);
			c.setTimeInMillis(Bank.day(-Integer.parseInt(a.extra.get("stmtdaysago"))));
			c.add(Calendar.MONTH, 1);
			return c.getTimeInMillis();
		}
		int day = Integer.parseInt(a.extra.getOrDefault("stmtday", "15"));
		Calendar c = Calendar.getInstance(Bank.TZ);
		c.setTimeInMillis(Bank.day(0));
		if (c.get(Calendar.DAY_OF_MONTH) > Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH))) c.add(Calendar.MONTH, 1);
		c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
		return c.getTimeInMillis();
	}

	static long minusMonth(long t) {
		Calendar c = Calendar.getInstance(Bank.TZ);
		c.setTimeInMillis(t);
		c.add(Calendar.MONTH, -1);
		return c.getTimeInMillis();
	}

	/**
	 * Pending rows first (default range only), then posted rows newest first within the range [from, to] (days, inclusive). Ranges: from/to
	 * yyyyMMdd, "" or "-1" = default (last DEFAULT_DAYS days). Credit cards: the statement closing on statementDate
	 * (MM/dd/yyyy), or the current cycle when absent; a first STMT_CYCLE_DATE row carries the current cycle end.
	 */
	static Reply getTransactions(Request r) {
		Bank.User u = r.user();
		Bank.Account a = ownAccount(r, u, null);
		long today = Bank.day(0), from, to;
		boolean pending = true, card = a.type.equals("Credit Card");
		StringBuilder b = new StringBuilder();
		synchronized (r.bank()) {
			TransferOps.processDue(r.bank(), u);
			if (card) {
				long end = cycleEnd(a), stmt = date(r.tag("statementDate"), end);
				if (stmt > end) stmt = end;
				b.append(row(null, String.valueOf(end), stmt - Bank.DAY, "Statement cycle", 0, "STMT_CYCLE_DATE"));
				pending = stmt == end;
				from = minusMonth(stmt) + Bank.DAY;
				to = stmt;
			} else {
				// pending rows belong to the default view, not to a chosen range
				pending = r.tag("from", "").trim().isEmpty() || r.tag("from").trim().equals("-1");
				to = date(r.tag("to"), today);
				from = date(r.tag("from"), to - (DEFAULT_DAYS - 1) * Bank.DAY);
				if (from > to) {
					long x = from;
					from = to;
					to = x;
				}
			}
			long end = to + Bank.DAY;
			List<Bank.Txn> rows = new ArrayList<Bank.Txn>();
			boolean more = false;
			for (Bank.Txn t : a.txns) {
				if (t.pending) {
					if (pending) b.append(row(t, null, 0, null, 0, null));
				} else if (t.date >= from && t.date < end) {
					if (rows.size() < PAGE) rows.add(t);
					else more = true;
				} else if (t.date < from && !card) more |= r.tag("from", "").isEmpty() || r.tag("from").equals("-1");
			}
			for (Bank.Txn t : rows)
				b.append(row(t, null, 0, null, 0, null));
			if (more) b.append(row(null, "true", rows.isEmpty() ? from : rows.get(rows.size() - 1).date, "More transactions are available. Choose a date range to see them.", 0, "HAS_MORE"));
		}
		return Reply.ok(Xml.doc("getTransactionsResponse", b.toString()));
	}

	/** One transaction item; t == null makes a marker row (key = value). */
	private static String row(Bank.Txn t, String value, long date, String description, long cents, String key) {
		Map<String, String> extra = new LinkedHashMap<String, String>();
		String ref;
		if (t != null) {
			date = t.date;
			description = t.description;
			cents = t.cents;
			ref = t.check != null ? t.check : t.id;
			if (t.pending) extra.put("pending", "true");
			if (t.check != null) extra.put("check", "true");
			if (t.memo != null) extra.put("MEMO", t.memo);
		} else {
			ref = "";
			extra.put(key, value);
		}
		return Xml.item("transaction", Xml.el("transactionDateAsCal", Xml.axisDate(date)) + Xml.el("description", description)
				+ Xml.el("amount", Xml.amount(cents)) + Xml.el("referenceId", ref) + Xml.extraMap(extra));
	}

	/** The cheque named by referenceId (cheque number) in the user's accounts; the amount breaks ties. */
	static Reply getCheckImage(Request r, Map<String, String[]> images) {
		Bank.User u = r.user();
		Request tr = r.in("transaction");
		if (tr == null) tr = r;
		String number = tr.tag("referenceId"), amount = tr.tag("amount");
		Bank.Txn found = null;
		synchronized (r.bank()) {
			for (Bank.Account a : u.accounts)
				for (Bank.Txn t : a.txns)
					if (t.check != null && t.check.equals(number) && (found == null || amount != null && Xml.cents(amount) == t.cents)) found = t;
		}
		if (found == null || images.get(found.id) == null) throw new Reply.Failure(Reply.DEF_GET_CHECK_IMAGE, "No image for cheque " + number);
		String[] img = images.get(found.id);
		Map<String, String> extra = new LinkedHashMap<String, String>();
		extra.put("checkNumber", found.check);
		return Reply.ok(Xml.doc("getCheckImageResponse", Xml.el("frontImage", img[0]) + Xml.el("backImage", img[1]) + Xml.el("imageType", "TIFF")
				+ Xml.extraMap(extra)));
	}

	// --- cheque pictures ---

	/** {front as Base64 little-endian TIFF, back as Base64 PNG}, drawn from the cheque's data. */
	static String[] checkImages(Bank.User u, Bank.Account a, Bank.Txn t) throws IOException {
		BufferedImage front = new BufferedImage(600, 270, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = paper(front);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
		BankServer.text(g, u.firstName.toUpperCase() + " " + u.lastName.toUpperCase(), 20, 30);
		BankServer.text(g, t.check, 530, 30);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 15));
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		df.setTimeZone(Bank.TZ);
		BankServer.text(g, "DATE  " + df.format(new Date(t.date - 2 * Bank.DAY)), 400, 70);
		BankServer.text(g, "PAY TO THE ORDER OF  " + (t.payee != null ? t.payee : t.description), 20, 110);
		g.drawRect(470, 92, 110, 26);
		BankServer.text(g, "$ " + Xml.amount(Math.abs(t.cents)), 480, 111);
		g.drawLine(20, 150, 580, 150);
		BankServer.text(g, words(Math.abs(t.cents)) + " DOLLARS", 24, 145);
		BankServer.text(g, "MEMO " + (t.memo == null ? "" : t.memo), 20, 200);
		g.drawLine(360, 200, 580, 200);
		BankServer.text(g, u.firstName + " " + u.lastName, 380, 195);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
		BankServer.text(g, ":" + a.extra.getOrDefault("routingnum", "021000021") + ": " + a.id + "\" " + t.check, 40, 250);
		g.dispose();
		BufferedImage back = new BufferedImage(600, 270, BufferedImage.TYPE_BYTE_GRAY);
		g = paper(back);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
		BankServer.text(g, "ENDORSE HERE", 40, 30);
		g.drawLine(40, 60, 260, 60);
		BankServer.text(g, "FOR DEPOSIT ONLY", 40, 85);
		BankServer.text(g, "DO NOT WRITE, STAMP OR SIGN BELOW THIS LINE", 40, 120);
		BankServer.text(g, "PAID " + df.format(new Date(t.date)), 380, 160);
		g.dispose();
		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(tiff)) {
			// little-endian ("II*", Base64 "SUkqA..."), uncompressed bilevel: the form the app's TIFF decoder expects
			IIOMetadata stream = w.getDefaultStreamMetadata(null);
			IIOMetadataNode root = new IIOMetadataNode(stream.getNativeMetadataFormatName()), order = new IIOMetadataNode("ByteOrder");
			order.setAttribute("value", ByteOrder.LITTLE_ENDIAN.toString());
			root.appendChild(order);
			stream.mergeTree(stream.getNativeMetadataFormatName(), root);
			w.setOutput(out);
			w.write(stream, new IIOImage(front, null, null), null);
		} finally {
			w.dispose();
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(back, "png", png);
		return new String[] { Base64.getEncoder().encodeToString(tiff.toByteArray()), Base64.getEncoder().encodeToString(png.toByteArray()) };
	}

	private static Graphics2D paper(BufferedImage img) {
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(new Color(235, 235, 235));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.DARK_GRAY);
		g.setStroke(new BasicStroke(2));
		g.drawRect(4, 4, img.getWidth() - 9, img.getHeight() - 9);
		g.setStroke(new BasicStroke(1));
		return g;
	}

	private static final String[] ONES = { "", "ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN", "EIGHT", "NINE", "TEN", "ELEVEN", "TWELVE",
			"THIRTEEN", "FOURTEEN", "FIFTEEN", "SIXTEEN", "SEVENTEEN", "EIGHTEEN", "NINETEEN" };
	private static final String[] TENS = { "", "", "TWENTY", "THIRTY", "FORTY", "FIFTY", "SIXTY", "SEVENTY", "EIGHTY", "NINETY" };

	/** 12345 -> "ONE HUNDRED TWENTY-THREE AND 45/100". */
	static String words(long cents) {
		long d = cents / 100;
		return (d == 0 ? "ZERO" : words((int) d)) + " AND " + String.format("%02d", cents % 100) + "/100";
	}

	private static String words(int n) {
		if (n >= 1000000) return (words(n / 1000000) + " MILLION " + words(n % 1000000)).trim();
		if (n >= 1000) return (words(n / 1000) + " THOUSAND " + words(n % 1000)).trim();
		if (n >= 100) return (ONES[n / 100] + " HUNDRED " + words(n % 100)).trim();
		if (n >= 20) return TENS[n / 10] + (n % 10 > 0 ? "-" + ONES[n % 10] : "");
		return ONES[n];
	}
}
