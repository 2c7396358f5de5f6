/*
 * Holds the tracing settings: an enabled flag, plus message format, mode, date format and an
 * optional writer. A disabled config leaves all but the flag null, so isStandardMode and
 * isPlainFormat return false and getDateFormat returns null. An enabled config defaults to PLAIN
 * and STANDARD. The string constructor parses names taken from system properties and always
 * produces an enabled config.
 */
package com.minetra.trace;

import com.minetra.core.Loggers;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;

public class RPCTracingConfig {

	private final boolean enabled;

	private RPCTracingFormat messageFormat;

	private RPCTracingMode mode;

	private DateFormat df;

	private PrintWriter writer;

	private static final Logger LOGGER = Loggers.getRpcTraceLogger();

	RPCTracingConfig(final String messageFormat, final String mode) {
		this(true, getEnumValue(messageFormat, RPCTracingFormat.PLAIN), getEnumValue(mode, RPCTracingMode.STANDARD),
				null);
	}

	public RPCTracingConfig(final boolean enabled) {
		this(enabled, null, null, null);
	}

	public RPCTracingConfig(final boolean enabled, final RPCTracingFormat messageFormat, final RPCTracingMode mode,
			final PrintWriter writer) {
		this.enabled = enabled;
		if (enabled) {
			this.messageFormat = messageFormat != null ? messageFormat : RPCTracingFormat.PLAIN;
			this.mode = mode != null ? mode : RPCTracingMode.STANDARD;
			// Each enabled config gets its own formatter, and a config made by copy also gets a
			// new one, so copies never share this SimpleDateFormat.
			this.df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			this.writer = writer;
		}
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isStandardMode() {
		return mode == RPCTracingMode.STANDARD;
	}

	public boolean isPlainFormat() {
		return this.messageFormat == RPCTracingFormat.PLAIN;
	}

	public DateFormat getDateFormat() {
		return this.df;
	}

	public PrintWriter getWriter() {
		return this.writer;
	}

	/**
	 * Goes through the main constructor, so a disabled source gives a disabled copy; the writer
	 * itself is shared, not duplicated.
	 */
	public static RPCTracingConfig copy(final RPCTracingConfig source) {
		return new RPCTracingConfig(source.enabled, source.messageFormat, source.mode, source.writer);
	}

	private static <T extends Enum<T>> T getEnumValue(final String str, final T defaultValue) {
		assert defaultValue != null;
		if (str == null) {
			return defaultValue;
		}
		try {
			// Upper-casing lets "xml" or "Compact" match. An unknown name such as "json" logs a
			// warning and returns the default.
			return Enum.valueOf(defaultValue.getDeclaringClass(), str.toUpperCase());
		} catch (final Exception ex) {
			LOGGER.warn(
					String.format("wrong property value %s for %s, use default value %s", str,
							defaultValue.getDeclaringClass().getName(), defaultValue.toString()), ex);
			return defaultValue;
		}
	}

}
