/*
 * Provides static helpers for scanning SOAP-style XML text held in buffers and for converting date
 * and amount strings. The tag readers look for an ns1: prefix first and fall back to ns0:. The get
 * variants only read, while the use and cut variants also delete what they matched from the
 * buffer, so repeated calls walk through successive elements. Failures are logged and come back as
 * null, -1 or a default rather than as exceptions.
 */
package com.sybase.base.webservices;

import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Common {
	public static enum TagStructure {
		TagNotDuplicated,
		TagDuplicated		
	}
	
	/**
	 * Naive byte search starting at matchStart; returns the offset of the first match or -1,
	 * including when the substring is empty (the caught index error).
	 */
	public static int indexOf(byte[] array, String substring, int matchStart) {
		try {
			byte[] b = substring.getBytes();
			int i = matchStart;
			int o = 0;
			while (i < array.length) {
				if (array[i] == b[o]) {
					o++;
					if (o == b.length) {
						return (i - (b.length - 1));
					}
				} else {
					// Backtracking by the matched count restarts one past the partial match, e.g.
					// "aab" in "aaab" is found at 1 rather than missed.
					i -= o;
					o = 0;
				}
				i++;
			}
		} catch (Exception ex) {
			LogCat.Log(LogCat.e, null, ".Common.indexOf", ex);
		}
		return (-1);
	}
	
	/**
	 * Finds each segment in order, each search starting after the previous hit, and returns the
	 * index just past the last one; returns -1 if any is absent, or start if there are no
	 * segments.
	 */
	public static int findSequence(String[] segments, StringBuffer inString, int start) {
		int o = start;
		int i = 0;
		while (i < segments.length) {
			int j = inString.indexOf(segments[i], o);
			if (j == -1) {
				o = -1;
				break;
			}
			o = j + segments[i].length();
			i++;
		}
		return o;
	}
	
	/**
	 * Example: segments {"<a", "<b>"} with endTag "</b>" on "x<a><b>7</b>y" returns "7" and leaves
	 * "xy". It returns null and leaves the buffer untouched if any segment or the end tag is
	 * missing.
	 */
	public static String cutSequence(String[] segments, String endTag, StringBuffer inString) {
		String s = null;
		int o = 0;
		int i = 0;
		int p = -1;
		while (i < segments.length) {
			int j = inString.indexOf(segments[i], o);
			if (j == -1) {
				break;
			}
			o = j + segments[i].length();
			if (i == 0) {
				p = j;
			}
			i++;
		}
		if (i == segments.length) {
			int j = inString.indexOf(endTag, o);
			if (j != -1) {
				s = inString.substring(o, j);
				inString.delete(p, j + endTag.length());
			}
		}
		return s;
	}
	
	public static String getTagInRange(String tag, StringBuffer inString) { 
		return getTagInRange(tag, inString, 0, inString.length());
	}
	
	/**
	 * Like getTagInStr but limited to [start, end); an ns1 hit beyond end falls back to the ns0
	 * search.
	 */
	public static String getTagInRange(String tag, StringBuffer inString, int start, int end) {
		String s = null;
		try {
			int ns = 1;
			int i = inString.indexOf("<ns1:" + tag, start);
			if ((i == -1) || (i > end)) {
				i = inString.indexOf("<ns0:" + tag, start);
				ns = 0;
			}
			if ((i != -1) && (i < end)) {
				// Skips the five-character prefix plus the tag name, so the '>' found closes this
				// start tag even when it has attributes.
				int k = inString.indexOf(">", i + tag.length() + 4 + 1);
				// A self-closing tag has no content, so it yields null.
				if ((k != -1) && (!(inString.charAt(k - 1) == '/'))) {
					int l = inString.indexOf(ns==1?"</ns1:" + tag + ">":"</ns0:" + tag + ">", i);
					if ((l != -1) && (l < end)) {
						s = inString.substring(k + 1, l);
					}
				}
			}
		} catch (Exception ex) {
			LogCat.Log(LogCat.e, null, ".Common.getTagInRange", ex);
		}
		return s;
	}

	/**
	 * Reads the content of an unprefixed element, then removes that content and its closing tag
	 * from the buffer.
	 */
	public static String useTagNoNS(String tag, StringBuffer inString) {
		try {
			String tg = "<" + tag + ">";
			int i = inString.indexOf(tg);
			if (i != -1) {
				i = i + tg.length();
				int k = inString.indexOf("</" + tag + ">", i);
				if (k != -1) {
					String s = inString.substring(i, k);
					inString.delete(i, k + 1 + tg.length());
					return s;
				}
			}
		} catch (Exception ex) {
			LogCat.Log(LogCat.e, null, ".Common.useTagNoNS", ex);		
		}
		return null;
	}
	
	/**
	 * Read-only lookup in a String; returns the content between the start tag's '>' and the first
	 * matching closing tag, or null.
	 */
	public static String getTagInStr(String tag, String inString) {
		String s = null;
		try {
			int ns = 1;
			int i = inString.indexOf("<ns1:" + tag);
			if (i == -1) {
				i = inString.indexOf("<ns0:" + tag);
				ns = 0;
			}
			if (i != -1) {
				int k = inString.indexOf(">", i + tag.length() + 4 + 1);
				if ((k != -1) && (!(inString.charAt(k - 1) == '/'))) {
					int l = inString.indexOf(ns==1?"</ns1:" + tag + ">":"</ns0:" + tag + ">", i);
					if (l != -1) {
						s = inString.substring(k + 1, l);
					}
				}
			}
		} catch (Exception ex) {
			LogCat.Log(LogCat.e, null, ".Common.getTagInStr", ex);		
		}
		return s;
	}
	
	public static String useTag(String tag, StringBuffer inString) {
		return useTag(tag, inString, TagStructure.TagNotDuplicated);
	}
	
	/**
	 * Returns the element's content and deletes the whole element, start tag through end tag, from
	 * the buffer.
	 */
	public static String useTag(String tag, StringBuffer inString, TagStructure tagStructure) {
		try {
			int ns = 1;
			int i = inString.indexOf("<ns1:" + tag);
			if (i == -1) {
				i = inString.indexOf("<ns0:" + tag);
				ns = 0;
			}
			if (i != -1) {
				int k = inString.indexOf(">", i + tag.length() + 4 + 1);
				if ((k != -1) && (!(inString.charAt(k - 1) == '/'))) {
					String endTag = ns==1?"</ns1:" + tag + ">":"</ns0:" + tag + ">";
					int endTagLen = endTag.length();
					// TagDuplicated handles an element nested in one of the same name: on
					// "<ns1:a><ns1:a>x</ns1:a></ns1:a>" the doubled end tag is located and the
					// result is "<ns1:a>x</ns1:a>".
					int l = (tagStructure.equals(TagStructure.TagDuplicated)?
							inString.indexOf(endTag + endTag, i):
								inString.indexOf(endTag, i))	;
					if ((l != -1) && tagStructure.equals(TagStructure.TagDuplicated)) {
						l += endTagLen;
					}
					if (l != -1) {
						String s = inString.substring(k + 1, l);
						inString.delete(i, l + endTagLen);
						return s;
					}
				}
			}
		} catch (Exception ex) {
			LogCat.Log(LogCat.e, null, ".Common.useTag", ex);
		}
		return null;
	}
	
	/**
	 * Accepts either "millis:Zone-Id" or a plain count of days before now, and returns the value
	 * produced by Util.calendarToLong. Any parse error yields a fixed fallback.
	 */
	public static long dateFromAxisString(String date) {
		long axisDate;
		try {
			GregorianCalendar cal;
			Date d;
			String tmp, tz;
			TimeZone tzi;
			int i = date.indexOf(":");
			if (i != -1) {
				tmp = date.substring(0, i);
				d = new Date(Long.parseLong(tmp)); 
				cal = new GregorianCalendar();
				cal.setTime(d);
				tz = date.substring(i + 1);
				// Zone IDs arrive with '-' in place of '/', the reverse of axisDateFromLong's
				// output.
				tz = tz.replace("-", "/");
				tzi = TimeZone.getTimeZone(tz);
				cal.setTimeZone(tzi);
				axisDate = Util.calendarToLong(cal);
			} else {
				// number of days back from now
				long oneDay = 86400000L;
				cal = new GregorianCalendar();
				long now = cal.getTimeInMillis() - Long.parseLong(date) * oneDay;
				cal.setTimeInMillis(now);
				axisDate = Util.calendarToLong(cal);
			}
		} catch (Exception ex) {
			LogCat.Log(LogCat.e, null, ex.getMessage(), ex);
			axisDate = 20100101L;
		}
		return axisDate;
	}
	
	/**
	 * Tries a pattern with a zone offset first; if that fails, it parses as UTC without an offset.
	 * It returns null when both fail, since the parse errors are caught.
	 */
	public static Date dateFromTransString(String iso8601string) throws ParseException  {
		Date dt = null;
		String s;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
		s = iso8601string;
		try {
			dt = sdf.parse(s);
		} catch (Exception e) {
			LogCat.Log(LogCat.d, null, "Common.dateFromTransString 1st format");
		}
		if (dt == null) {
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The appended offset is extra trailing text, which SimpleDateFormat.parse leaves
			// unread.
			s = iso8601string + "+00:00";
			try {
				dt = sdf.parse(s);
			} catch (Exception e) {
				LogCat.Log(LogCat.d, null, "Common.dateFromTransString 2nd format");
			}
		}
		return dt;
	}
	
	/**
	 * Formats cents as a decimal string, e.g. -1205 gives "-12.05" and -5 gives "-0.05", because
	 * the sign is added separately from the truncated quotient.
	 */
	public static String axisAmountFromLong(long amount) {
		String d = (amount < 0 ? "-" : "") + String.valueOf(Math.abs(amount / 100L));
		String c = String.valueOf(Math.abs(amount) % 100L);
		c = (c.length() < 2? "0":"") + c;
		return d + "." + c;
	}
	
	/**
	 * Expects the date packed as year*10000 + month*100 + day, and produces
	 * "millis:America-New_York", the form dateFromAxisString reads back.
	 */
	public static String axisDateFromLong(long axisDate) {
		String s = "";
		try {
			int y, m, d;
			y = (int) (axisDate / 10000L);
			m = (int) ((axisDate / 100L) % 100L);
			d = (int) (axisDate % 100L);
			GregorianCalendar cal = new GregorianCalendar(y, m - 1, d, 4, 0);
			cal.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
			s = cal.getTimeInMillis() + ":America-New_York";
		} catch (Exception ex) {
			LogCat.Log(LogCat.e, null, ex.getMessage(), ex);
		}
		return s;
	}
	
	public static String dateStrFromAxisDate(String date) {
		long l = dateFromAxisString(date);
		return Util.getDateString(l);
	}
	
	public static long amountLongFromString(String amount) {
		// Commas, '$' and '.' are all removed, so "$1,234.56" becomes 123456.
		String s = amount.replace(",", "");
		s = s.replace("$", "");
		s = s.replace(".", "");
		// if s can't be converted from string to long value return 0L
		// especially if something is wrong with the string
		long l = 0;
		try {
			l = new Long(s);
		} catch (Exception ex) {;}
		return l;
	}
	
}
