// Stands in for the bank's mobile-banking web service and its feedback/agreement web pages, on a local port for tests and manual runs.
package bankserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class BankServer {
	public static final int PORT = 18080;
	private static volatile BankServer current;
	private static volatile String lastCode;

	private final HttpServer http;
	private final Bank bank;
	private final Map<String, Handler> ops = new HashMap<String, Handler>();
	/** Security images by file name (PNG bytes), made at startup. */
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	/** Feedback comments posted to /feedback/close, newest last (test hook). */
	public final java.util.List<Map<String, String>> feedback = new java.util.concurrent.CopyOnWriteArrayList<Map<String, String>>();

	private BankServer(int port) throws IOException {
		try (InputStream in = BankServer.class.getResourceAsStream("bank-data.txt")) {
			if (in == null) throw new IOException("bank-data.txt not on the class path");
			bank = Bank.load(in);
		}
		LoginOps.register(this);
		AccountOps.register(this);
		TransferOps.register(this);
		MessageOps.register(this);
		LocationOps.register(this);
		BillPayOps.register(this);
		PayPeopleOps.register(this);
		DepositOps.register(this);
		FastBalanceOps.register(this);
		makeImages();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/mbanking/", this::service);
		http.createContext("/feedback/", this::feedbackPage);
		http.createContext("/agreements/", this::agreementPage);
		http.createContext("/images/", this::image);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "bankserver");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	/** Starts a server with a fresh bank on the port (127.0.0.1). */
	public static synchronized BankServer start(int port) throws IOException {
		BankServer s = new BankServer(port);
		current = s;
		lastCode = null;
		return s;
	}

	public void stop() {
		http.stop(0);
		if (current == this) current = null;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("bank server on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT) + "/mbanking/");
		Thread.currentThread().join();
	}

	/** Registers the handler of one operation (the path after /mbanking/). */
	public void register(String op, Handler h) {
		ops.put(op, h);
	}

	public Bank bank() {
		return bank;
	}

	/** The server start() made last, or null. */
	public static BankServer current() {
		return current;
	}

	/** The step-up verification code sent last (test hook), or null. */
	public static String lastVerificationCode() {
		return lastCode;
	}

	static void codeSent(String phone, String channel, String code) {
		lastCode = code;
		System.out.println("bankserver: verification code " + code + " sent by " + channel + " to " + phone);
	}

	// --- web service ---

	private void service(HttpExchange x) throws IOException {
		String op = x.getRequestURI().getPath().substring("/mbanking/".length());
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Request req = new Request(op, body, query(x.getRequestURI().getRawQuery()), bank, cookie(x, "JSESSIONID"));
		String host = x.getRequestHeaders().getFirst("Host");
		if (host != null) req.base = "http://" + host;
		Handler h = ops.get(op);
		Reply rep;
		if (h == null) rep = Reply.error(404, "Unknown operation " + op, "");
		else {
			try {
				rep = h.handle(req);
			} catch (Reply.Failure f) {
				rep = Reply.error(f.code, f.getMessage(), "");
			} catch (Exception e) {
				e.printStackTrace();
				rep = Reply.error(Reply.DEF_UNAVAILABLE, String.valueOf(e), "");
			}
		}
		if (req.newSessionId != null) x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + req.newSessionId + "; Path=/");
		x.getResponseHeaders().set("X-MB-Error-Code", String.valueOf(rep.code));
		x.getResponseHeaders().set("X-MB-Error-Message", URLEncoder.encode(rep.message, StandardCharsets.UTF_8));
		send(x, h == null ? 404 : 200, rep.contentType, rep.body);
	}

	private static String cookie(HttpExchange x, String name) {
		for (String h : x.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.<String>emptyList()))
			for (String c : h.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) return kv[1];
			}
		return null;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty()) return m;
		for (String p : raw.split("&")) {
			String[] kv = p.split("=", 2);
			m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return m;
	}

	private static void send(HttpExchange x, int status, String type, String body) throws IOException {
		send(x, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange x, int status, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}

	// --- plain web pages ---

	private static String page(String title, String inner) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + Xml.esc(title)
				+ "</title></head><body><h1>" + Xml.esc(title) + "</h1>" + inner + "</body></html>";
	}

	private void feedbackPage(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map<String, String> q = query(x.getRequestURI().getRawQuery());
		if (path.equals("/feedback/comment")) {
			StringBuilder hidden = new StringBuilder();
			for (String k : new String[] { "version", "cis", "type" })
				hidden.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(Xml.esc(q.getOrDefault(k, ""))).append("\">");
			send(x, 200, "text/html; charset=UTF-8", page("Tell us what you think",
					"<form method=\"post\" action=\"/feedback/close\">" + hidden
							+ "<p><label>Overall rating <select name=\"rating\"><option>5</option><option>4</option><option>3</option><option>2</option><option>1</option></select></label></p>"
							+ "<p><label>Comments<br><textarea name=\"comment\" rows=\"6\" cols=\"30\"></textarea></label></p>"
							+ "<p><input type=\"submit\" value=\"Submit\"></p></form>"));
		} else if (path.equals("/feedback/close")) {
			Map<String, String> form = new LinkedHashMap<String, String>(q);
			form.putAll(query(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			if (!form.isEmpty()) feedback.add(form);
			send(x, 200, "text/html; charset=UTF-8", page("Thank you", "<p>Thank you for your feedback.</p>"));
		} else send(x, 404, "text/html; charset=UTF-8", page("Not found", ""));
	}

	/** Agreement pages by file name: {title, text}. */
	private static final Map<String, String[]> AGREEMENTS = Map.of(
			"online-banking", new String[] { "Online Banking Agreement",
					"This agreement covers your use of online and mobile banking: viewing balances and history, transfers between your accounts and to other banks, bill payment and secure messages. Keep your password and security answers private; we will never ask for them." },
			"mobile-deposit", new String[] { "Mobile Deposit Agreement",
					"You may deposit eligible cheques by taking pictures of both sides. Write \"For mobile deposit only\" under your signature, keep the paper cheque for 14 days, then destroy it. Deposits made after 8:00 PM Eastern or on non-business days are processed the next business day." },
			"pay-people", new String[] { "Pay People Agreement",
					"Pay People lets you send money to people by email address or mobile number. Payments cannot be cancelled once the recipient has accepted them. Daily and monthly limits apply." },
			"privacy", new String[] { "Privacy Policy",
					"We collect the information needed to provide our services and to protect your accounts. We do not sell your personal information. You may limit sharing for marketing by calling Customer Service." });

	private void agreementPage(HttpExchange x) throws IOException {
		String name = x.getRequestURI().getPath().substring("/agreements/".length()).replaceAll("\\.html?$", "");
		String[] a = AGREEMENTS.get(name);
		if (a == null) send(x, 404, "text/html; charset=UTF-8", page("Not found", "<p>There is no such agreement.</p>"));
		else send(x, 200, "text/html; charset=UTF-8", page(a[0], "<p>" + Xml.esc(a[1]) + "</p>"));
	}

	private void image(HttpExchange x) throws IOException {
		byte[] b = images.get(x.getRequestURI().getPath().substring("/images/".length()));
		if (b == null) send(x, 404, "text/plain", "no such image");
		// Plain bytes: the app reads URL.getContent() as a stream, which the JVM's host gives only for types without an image handler.
		else send(x, 200, "application/octet-stream", b);
	}

	private static volatile boolean noFonts;

	/** Draws text, or nothing on a machine without usable fonts (the picture keeps its lines and boxes). */
	static void text(Graphics2D g, String s, int x, int y) {
		if (noFonts) return;
		try {
			g.drawString(s, x, y);
		} catch (Throwable e) {
			noFonts = true;
		}
	}

	/** One small PNG per security image named in the data (passmarkImgSrc ending in /images/NAME.png); colour from the name. */
	private void makeImages() throws IOException {
		for (Bank.User u : bank.users()) {
			String src = u.props.get("passmarkImgSrc");
			if (src == null || !src.contains("/images/")) continue;
			String name = src.substring(src.lastIndexOf("/images/") + 8);
			BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0xFFFFFF & name.hashCode() | 0x404040));
			g.fillRect(0, 0, 120, 90);
			g.setColor(Color.WHITE);
			g.fillOval(30, 15, 60, 60);
			g.setColor(Color.BLACK);
			text(g, name.replaceAll("\\..*", ""), 8, 84);
			g.dispose();
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(img, "png", o);
			images.put(name, o.toByteArray());
		}
	}
}
