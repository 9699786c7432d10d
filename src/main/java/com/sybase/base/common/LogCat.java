package com.sybase.base.common;

import android.util.Log;

/**
 * Levels run from e (0) to v (4). A message is written only when its level is at most
 * Util.getMaxLogLevel(), so a maximum of w lets through errors and warnings only.
 */
public class LogCat
{
	/** Log Error messages. */
	public static final int e = 0;
	/** Log Warning messages. */
	public static final int w = 1;
	/** Log Info messages. */
	public static final int i = 2;
	/** Log Debug messages. */
	public static final int d = 3;
	/** Log Verbose messages. */
	public static final int v = 4;
	/** Default log level. */
	public static final int defaultLogLevel = w;

	/**
	 * Write a log message.
	 * @param index
	 *            The log level to use for the message.
	 * @param caller
	 *            The calling object; its class name prefixes the message.
	 * @param message
	 *            The message being logged.
	 */
	public static void Log(int index, Object caller, String message)
	{
		final String appName = App.appName;
		// The message is secured before the caller prefix is added, so the class name is never
		// escaped.
		message = secureMessage(message);
		final String logMsg = (caller == null) ? message : caller.getClass().getName() + " | " + message;

		final int level = Util.getMaxLogLevel();
		// Index values outside 0..4 match no branch, so nothing is logged.
		if (index == v && index <= level)
			Log.v(appName, logMsg);
		else if (index == d && index <= level)
			Log.d(appName, logMsg);
		else if (index == i && index <= level)
			Log.i(appName, logMsg);
		else if (index == w && index <= level)
			Log.w(appName, logMsg);
		else if (index == e && index <= level)
			Log.e(appName, logMsg);
	}

	/**
	 * Write a log message together with an exception.
	 * @param index
	 *            The log level to use for the message.
	 * @param caller
	 *            The calling object; its class name prefixes the message.
	 * @param message
	 *            The message being logged.
	 * @param exc
	 *            The exception to include in the log.
	 */
	public static void Log(int index, Object caller, String message, Throwable exc)
	{
		final String appName = App.appName;
		message = secureMessage(message);
		final String logMsg = (caller == null) ? message : caller.getClass().getName() + " | " + message;

		final int level = Util.getMaxLogLevel();
		// The exception is handed to Log unchanged; only the message text is secured.
		if (index == v && index <= level)
			Log.v(appName, logMsg, exc);
		else if (index == d && index <= level)
			Log.d(appName, logMsg, exc);
		else if (index == i && index <= level)
			Log.i(appName, logMsg, exc);
		else if (index == w && index <= level)
			Log.w(appName, logMsg, exc);
		else if (index == e && index <= level)
			Log.e(appName, logMsg, exc);
	}

	/**
	 * If the log level is w (warn) or lower, remove line breaks and escape HTML in log messages.
	 * 
	 * @param message
	 *            The message to be written
	 * @return The secured message.
	 */
	public static String secureMessage(String message)
	{
		final int level = Util.getMaxLogLevel();
		String secured = message;
		// Each line-break character is replaced on its own, so "a\r\nb" becomes "a --  -- b".
		if (level <= w)
			secured = Util.escapeHtml(message).replaceAll("[\n\r]", " -- ");
		return secured;
	}
}
