/*
 * Writes the plain trace line, with fields joined by one space in a fixed order: begin time,
 * logger name, level, thread, session, transaction id, request type, duration, byte counts, socket
 * addresses, node and method. In standard mode it adds a parenthesised argument list and then
 * "=value" or "!!!" with the full stack trace. In compact mode only "!!!" and the exception
 * message follow. escapeDelemiter returns its input as is, so a value containing spaces lands in
 * the line unquoted.
 */
package com.minetra.trace;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;

class PlainMessageBuilder extends MessageBaseBuilder {

	/**
	 * Also used between each argument name and its value in buildParameterInfo.
	 */
	private static final String PREFIX_RETURN_VALUE = "=";

	private static final String PREFIX_EXCEPTION = "!!!";

	private static final String SUFFIX_DURATION = " msecs";

	private static final String SUFFIX_BYTES_SENT = " bytes sent";

	private static final String SUFFIX_BYTES_RECEIVED = " bytes received";

	PlainMessageBuilder(final RPCTracingInfo info, final RPCTracingConfig config) {
		super(info, config);
	}

	/**
	 * Duration is endTime minus beginTime, e.g. begin 1000 and end 1250 give "250 msecs"; both
	 * come from System.currentTimeMillis in RPCTracer.
	 */
	@Override
	void buildMainBody() {
		// date time
		buffer.append(getDateTimeInfo(info.beginTime));
		// logger name
		buffer.append(getDelemiter4TracingItem()).append(RPCTracer.RPC_LOGGER.getName());
		// trace level
		buffer.append(getDelemiter4TracingItem()).append(RPCTracer.RPC_TRACING_LOG_LEVEL.toString());
		// thread id
		buffer.append(getDelemiter4TracingItem()).append(escapeDelemiter(getThreadId()));
		// session id
		buffer.append(getDelemiter4TracingItem()).append(escapeDelemiter(getSessionId()));
		// transaction id
		buffer.append(getDelemiter4TracingItem()).append(info.txId);
		// request type
		buffer.append(getDelemiter4TracingItem()).append(escapeDelemiter(info.requestType));
		// duration
		buffer.append(getDelemiter4TracingItem()).append(info.endTime - info.beginTime).append(SUFFIX_DURATION);
		// bytes sent
		buffer.append(getDelemiter4TracingItem()).append(info.bytesSent).append(SUFFIX_BYTES_SENT);
		// bytes received
		buffer.append(getDelemiter4TracingItem()).append(info.bytesReceived).append(SUFFIX_BYTES_RECEIVED);
		// connection info
		buildConnectionInfo();
		// node name
		buffer.append(getDelemiter4TracingItem()).append(escapeDelemiter(info.nodeName));
		// method name
		buffer.append(getDelemiter4TracingItem()).append(escapeDelemiter(info.methodName));
	}

	@Override
	void buildParameterInfo() {
		// The loop runs over argNames, so argTypes and methodArgs must be at least as long.
		// Example: names {"user","password"} with String values "bob" and "x" give
		// "(user=bob,password=******)".
		assert info.methodArgs.length == info.argNames.length;
		buffer.append("(");
		for (int i = 0; i < info.argNames.length; i++) {
			if (i > 0) {
				buffer.append(",");
			}
			buffer.append(info.argNames[i]).append(PREFIX_RETURN_VALUE)
					.append(RPCTraceUtil.getStringValue(info.argTypes[i], info.argNames[i], info.methodArgs[i]));
		}
		buffer.append(")");
	}

	@Override
	void buildReturnValue() {
		buffer.append(getDelemiter4TracingItem()).append(PREFIX_RETURN_VALUE)
				.append(RPCTraceUtil.getStringValue(info.returnType, null, info.returnValue));
	}

	/**
	 * In standard mode the full stack trace is written, and it can span many lines. In compact
	 * mode getMessage is appended, and a null message shows as "null".
	 */
	@Override
	void buildExceptionTrace() {
		final Throwable t = info.t;
		buffer.append(getDelemiter4TracingItem()).append(PREFIX_EXCEPTION);
		if (config.isStandardMode()) {
			// get full stacktrace in STANDARD mode
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			// Closing flushes the PrintWriter so the StringWriter holds the whole trace before it
			// is read.
			pw.close();
			final String fullTrace = sw.toString();
			buffer.append(fullTrace);
		} else {
			// get simple exception message in COMPACT mode
			buffer.append(info.t.getMessage());
		}
	}

	@Override
	void buildTail() {
		// nothing to do
	}

	/**
	 * Runs only in standard mode and only on a connected, open socket; a null address is skipped.
	 * The line may then hold zero, one or two address fields, so later fields have no fixed
	 * position.
	 */
	private void buildConnectionInfo() {
		if (config.isStandardMode()) {
			final Socket socket = info.socket;
			if (socket != null && socket.isConnected() && !socket.isClosed()) {
				final InetAddress localAddress = socket.getLocalAddress();
				if (localAddress != null) {
					buffer.append(getDelemiter4TracingItem()).append(localAddress.getHostAddress()).append(":")
							.append(socket.getLocalPort());
				}
				final InetAddress remoteAddress = socket.getInetAddress();
				if (remoteAddress != null) {
					buffer.append(getDelemiter4TracingItem()).append(remoteAddress.getHostAddress()).append(":")
							.append(socket.getPort());
				}
			}
		}
	}

	private static String getDelemiter4TracingItem() {
		return " ";
	}

	private static String escapeDelemiter(final String str) {
		return str;
	}

}
