// Stands in for the bank web service's XML writer: the element, extraMap, amount and date forms the app's beans parse (test server).
package bankserver;

import java.util.Map;

public final class Xml {
	public static final String NS = "http://services.mbanking.sybase.com/schema";
	public static final String ZONE = "America/New_York";

	private Xml() {
	}

	public static String esc(String s) {
		if (s == null) return "";
		StringBuilder b = new StringBuilder(s.length() + 8);
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	public static String unesc(String s) {
		if (s == null) return null;
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	/** {@code <ns1:name>esc(value)</ns1:name>}; a null value gives an empty element. */
	public static String el(String name, Object value) {
		return "<ns1:" + name + ">" + esc(value == null ? "" : String.valueOf(value)) + "</ns1:" + name + ">";
	}

	/** {@code <ns1:name>inner</ns1:name>} with inner already XML. */
	public static String raw(String name, String inner) {
		return "<ns1:" + name + ">" + inner + "</ns1:" + name + ">";
	}

	/** List item wrapper {@code <ns0:name xmlns:ns0="...">inner</ns0:name>}. */
	public static String item(String name, String inner) {
		return "<ns0:" + name + " xmlns:ns0=\"" + NS + "\">" + inner + "</ns0:" + name + ">";
	}

	/** No-namespace element (branch locations, fast balances). */
	public static String plain(String name, Object value) {
		return "<" + name + ">" + esc(value == null ? "" : String.valueOf(value)) + "</" + name + ">";
	}

	/** The extraMap form the string parsers and the DOM parsers read; "" when the map is empty. A "memo" value is URL-encoded (the parser decodes it). */
	public static String extraMap(Map<String, String> m) {
		if (m == null || m.isEmpty()) return "";
		StringBuilder b = new StringBuilder("<ns1:extraMap xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ns1:size=\"")
				.append(m.size()).append("\">");
		for (Map.Entry<String, String> e : m.entrySet())
			b.append("<ns1:entry ns1:key=\"").append(esc(e.getKey())).append("\" xsi:type=\"xsd:string\">")
					.append(esc("memo".equals(e.getKey()) && e.getValue() != null ? java.net.URLEncoder.encode(e.getValue(), java.nio.charset.StandardCharsets.UTF_8) : e.getValue())).append("</ns1:entry>");
		return b.append("</ns1:extraMap>").toString();
	}

	/** A reply document: {@code <ns1:root xmlns:ns1="...">inner</ns1:root>}. */
	public static String doc(String root, String inner) {
		return "<ns1:" + root + " xmlns:ns1=\"" + NS + "\">" + inner + "</ns1:" + root + ">";
	}

	/** A DOM-parsed reply: root holding {@code <ns1:error>} with the code and description, then inner. */
	public static String dom(String root, int errorCode, String errorDesc, String inner) {
		return doc(root, "<ns1:error>" + el("errorCode", errorCode) + el("errorDesc", errorDesc) + "</ns1:error>" + inner);
	}

	/** "ms:America-New_York". */
	public static String axisDate(long epochMs) {
		return epochMs + ":" + ZONE.replace('/', '-');
	}

	/** 1234 -> "12.34", -5 -> "-0.05". */
	public static String amount(long cents) {
		long a = Math.abs(cents);
		return (cents < 0 ? "-" : "") + (a / 100) + "." + (a % 100 < 10 ? "0" : "") + (a % 100);
	}

	/** "12.34", "12.5", "5", "-1,234.56", "$5" -> cents; NumberFormatException on bad input. */
	public static long cents(String s) {
		if (s == null) throw new NumberFormatException("null amount");
		String t = s.trim().replace(",", "").replace("$", "");
		return new java.math.BigDecimal(t).movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).longValueExact();
	}
}
