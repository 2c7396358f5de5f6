/*
 * Static helpers for tracing: XML escaping for text and attributes, and string rendering of traced
 * values. The renderer masks string parameters whose names contain "password" and shows other
 * objects as class name plus identity hash. It also forwards an RPCLogRecord to an SLF4J logger at
 * a level mapped from its java.util.logging level.
 */
package com.minetra.trace;

import com.minetra.trace.log.RPCLogRecord;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.slf4j.Logger;

public final class RPCTraceUtil {

	private RPCTraceUtil() {
		// do nothing
	}

	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private static final String PASSWORD_PATTERN = "password";

	private static final String PASSWORD_MASKER = "******";

	/**
	 * Escapes <, > and & for element content and leaves quotes as they are; e.g. "a<b&c" becomes
	 * "a&lt;b&amp;c", and null becomes "null".
	 */
	public static void escapeXMLText(final StringBuilder buffer, String text) {
		if (text == null)
			text = "null";
		for (int i = 0; i < text.length(); i++) {
			final char ch = text.charAt(i);
			if (ch == '<') {
				buffer.append("&lt;");
			} else if (ch == '>') {
				buffer.append("&gt;");
			} else if (ch == '&') {
				buffer.append("&amp;");
			} else {
				buffer.append(ch);
			}
		}
	}

	/**
	 * Double quotes, & and < are replaced, so the value must sit inside a double-quoted attribute;
	 * null becomes "null".
	 */
	public static void escapeXMLAttribute(final StringBuilder buffer, String text) {
		if (text == null)
			text = "null";
		for (int i = 0; i < text.length(); i++) {
			final char ch = text.charAt(i);
			if (ch == '"') {
				buffer.append("&quot;");
			} else if (ch == '&') {
				buffer.append("&amp;");
			} else if (ch == '<') {
				buffer.append("&lt;");
			} else {
				buffer.append(ch);
			}
		}
	}

	static boolean isEmpty(final String str) {
		// Whitespace-only counts as empty, so a thread named "  " falls back to its numeric id.
		return str == null || "".equals(str.trim());
	}

	/**
	 * The declared type decides: only primitives, String, StringBuffer and StringBuilder print
	 * their value. A null type or any other type gives the runtime class name, "@" and the hex
	 * identity hash. A null value is always "null". Masking applies only when a name is given, so
	 * return values are never masked.
	 */
	static String getStringValue(Class<?> type, final String paramName, final Object value) {
		if (value == null) {
			return "null";
		}
		if (type != null && (type.isPrimitive() || RESERVED_CLASS_SET.contains(type.getName()))) {
			if (paramName != null && value instanceof String) {
				return maskIfPassword(paramName, (String) value);
			}
			return value.toString();
		}

		// fall back to typename@hashcode
		type = value.getClass();
		return (type != null ? type.getName() : "") + "@" + Integer.toHexString(System.identityHashCode(value));
	}

	private static String maskIfPassword(final String paramName, final String paramValue) {
		// The match is a case-insensitive substring, so "newPassword" and "PASSWORD_HASH" are both
		// masked.
		final String lower = paramName.toLowerCase();
		if (lower.contains(PASSWORD_PATTERN)) {
			return PASSWORD_MASKER;
		}
		return paramValue;
	}

	/**
	 * Static initializers run in textual order, so this set exists before the static block below
	 * fills it.
	 */
	private static final Set<String> RESERVED_CLASS_SET = new HashSet<String>();

	static {
		RESERVED_CLASS_SET.add(String.class.getName());
		RESERVED_CLASS_SET.add(StringBuffer.class.getName());
		RESERVED_CLASS_SET.add(StringBuilder.class.getName());
	}

	/**
	 * log content in record
	 * 
	 * @param logger
	 *            the backend real trace logger
	 * @param logRecord
	 *            logrecord to be traced
	 */
	public static void log(final Logger logger, final RPCLogRecord logRecord) {
		// A null record or a record with a null message is dropped without logging.
		if (logRecord == null) {
			return;
		}
		final String message = logRecord.getMessage();
		if (message != null) {
			slf4jLog(logger, logRecord);
		}
	}

	private static final int TRACE_FINEST_LEVEL = Level.FINEST.intValue();

	private static final int TRACE_DEBUG_LEVEL = Level.FINE.intValue();

	private static final int TRACE_INFO_LEVEL = Level.INFO.intValue();

	private static final int TRACE_WARN_LEVEL = Level.WARNING.intValue();

	/**
	 * <pre>
	 *  translate java.util.logging.Level to slf4j level
	 *  	FINEST			{@link org.slf4j.Logger#trace(String, Throwable)}
	 * 		FINER,FINE		{@link org.slf4j.Logger#debug(String, Throwable)}
	 * 		CONFIG,INFO		{@link org.slf4j.Logger#info(String, Throwable)}
	 * 		WARNING			{@link org.slf4j.Logger#warn(String, Throwable)}
	 * 		SEVERE,OFF		{@link org.slf4j.Logger#error(String, Throwable)}
	 * </pre>
	 */
	private static void slf4jLog(final Logger slf4jLogger, final RPCLogRecord record) {
		// Each threshold is inclusive, checked against java.util.logging values (FINEST 300, FINE
		// 500, INFO 800, WARNING 900). For example, FINER 400 goes to debug, CONFIG 700 to info,
		// and SEVERE 1000 or OFF to error. The default tracing level FINEST maps to trace.
		final int level = record.getLevel().intValue();
		if (level <= TRACE_FINEST_LEVEL) {
			slf4jLogger.trace(record.getMessage(), record.getThrown());
		} else if (level <= TRACE_DEBUG_LEVEL) {
			slf4jLogger.debug(record.getMessage(), record.getThrown());
		} else if (level <= TRACE_INFO_LEVEL) {
			slf4jLogger.info(record.getMessage(), record.getThrown());
		} else if (level <= TRACE_WARN_LEVEL) {
			slf4jLogger.warn(record.getMessage(), record.getThrown());
		} else {
			slf4jLogger.error(record.getMessage(), record.getThrown());
		}
	}
}
