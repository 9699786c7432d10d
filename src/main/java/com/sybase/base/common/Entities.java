/*
 * Forwards HTML 4.0 entity escaping and unescaping to commons-lang StringEscapeUtils, which writes
 * the result to the given writer; HTML40 is the single shared instance callers use.
 */
package com.sybase.base.common;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * HTML 4.0 entity escaping for Util.escapeHtml / unescapeHtml, done by commons-lang.
 */
public class Entities {

	public static final Entities HTML40 = new Entities();

	public void escape(Writer writer, String str) throws IOException {
		StringEscapeUtils.escapeHtml(writer, str);
	}

	public void unescape(Writer writer, String str) throws IOException {
		StringEscapeUtils.unescapeHtml(writer, str);
	}
}
