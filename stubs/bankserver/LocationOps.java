// Stands in for the bank's branch and ATM locator: filters by type, orders by distance from a point or from a town/zip it knows.
package bankserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class LocationOps {
	static final int MAX_RESULTS = 50;
	static final String[] DAYS = { "mon", "tues", "wed", "thurs", "fri", "sat", "sun" };

	private LocationOps() {
	}

	static void register(BankServer s) {
		s.register("getBranchLocations", LocationOps::find);
	}

	/**
	 * filter: "(null)" or terms like branch_type='ATM' joined by " or " (already %-decoded); other words in it may name a
	 * town or zip the data knows, which then replaces lat/lon as the origin.
	 */
	static Reply find(Request r) {
		String filter = r.param("filter");
		if (filter == null || filter.equals("(null)")) filter = "";
		List<String> types = new ArrayList<String>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("branch_type\\s*=\\s*'([^']*)'").matcher(filter);
		while (m.find())
			types.add(m.group(1).toLowerCase(Locale.US));
		String rest = filter.replaceAll("branch_type\\s*=\\s*'[^']*'", " ").replaceAll("(?i)\\b(or|and|city|zip|town)\\b|[=']", " ").trim()
				.toLowerCase(Locale.US);
		Double lat = number(r.param("lat")), lon = number(r.param("lon"));
		for (Bank.Place p : r.bank().places)
			if (!rest.isEmpty() && (rest.contains(p.name.toLowerCase(Locale.US)) || rest.contains(p.zip))) {
				lat = p.lat;
				lon = p.lon;
			}
		List<Bank.Location> hits = new ArrayList<Bank.Location>();
		for (Bank.Location l : r.bank().locations)
			if (types.isEmpty() || types.contains(l.type.toLowerCase(Locale.US))) hits.add(l);
		final Double la = lat, lo = lon;
		if (la != null && lo != null) hits.sort((a, b) -> Double.compare(miles(la, lo, a.lat, a.lon), miles(la, lo, b.lat, b.lon)));
		else hits.sort((a, b) -> a.title.compareTo(b.title));
		StringBuilder b = new StringBuilder();
		for (Bank.Location l : hits.subList(0, Math.min(MAX_RESULTS, hits.size()))) {
			b.append("<branch>").append(Xml.plain("title", l.title)).append(Xml.plain("address", l.address)).append(Xml.plain("city", l.city))
					.append(Xml.plain("state", l.state)).append(Xml.plain("zip", l.zip))
					.append(Xml.plain("dist", la == null || lo == null ? "" : String.format(Locale.US, "%.1f mi", miles(la, lo, l.lat, l.lon))))
					.append(Xml.plain("phone", l.phone.isEmpty() ? "NA" : l.phone)).append(Xml.plain("type", l.type));
			for (int i = 0; i < 7; i++)
				b.append(Xml.plain(DAYS[i] + "_hours", l.hours[i]));
			b.append(Xml.plain("lat", l.lat)).append(Xml.plain("lon", l.lon)).append("</branch>");
		}
		return Reply.ok("<locations>" + b + "</locations>");
	}

	static Double number(String s) {
		try {
			return s == null || s.isEmpty() ? null : Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Great-circle distance in miles. */
	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
