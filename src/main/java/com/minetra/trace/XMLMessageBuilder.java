/*
 * Builds one rpc-trace XML element into the inherited buffer, piece by piece. buildHead opens the
 * start tag and buildMainBody adds the attributes and closes it. The parameter, return and
 * exception builders then add child elements, and buildTail closes the element, so the text is
 * well formed only when they are called in that order. Standard mode also adds socket addresses
 * and full stack traces.
 */
package com.minetra.trace;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Writes one rpc-trace element: the call's facts as attributes, then the parameters, the return
 * value or the exception as child elements. Values are escaped with RPCTraceUtil.
 */
class XMLMessageBuilder extends MessageBaseBuilder {

	XMLMessageBuilder(final RPCTracingInfo info, final RPCTracingConfig config) {
		super(info, config);
	}

	@Override
	public void buildHead() {
		buffer.append("<rpc-trace");
	}

	@Override
	void buildMainBody() {
		appendAttribute("time", getDateTimeInfo(info.beginTime));
		appendAttribute("logger", RPCTracer.RPC_LOGGER.getName());
		appendAttribute("level", RPCTracer.RPC_TRACING_LOG_LEVEL.toString());
		appendAttribute("thread", getThreadId());
		appendAttribute("session", getSessionId());
		appendAttribute("transaction", String.valueOf(info.txId));
		appendAttribute("request", info.requestType);
		// Difference of the two times, in the units info stores them in; a begin of 1000 and an
		// end of 1250 give "250".
		appendAttribute("duration", String.valueOf(info.endTime - info.beginTime));
		appendAttribute("bytes-sent", String.valueOf(info.bytesSent));
		appendAttribute("bytes-received", String.valueOf(info.bytesReceived));
		if (config.isStandardMode()) {
			final Socket socket = info.socket;
			// Addresses are read only from a socket that is connected and still open.
			if (socket != null && socket.isConnected() && !socket.isClosed()) {
				final InetAddress localAddress = socket.getLocalAddress();
				if (localAddress != null) {
					// Written as the host address, a colon and the port.
					appendAttribute("local", localAddress.getHostAddress() + ":" + socket.getLocalPort());
				}
				final InetAddress remoteAddress = socket.getInetAddress();
				if (remoteAddress != null) {
					appendAttribute("remote", remoteAddress.getHostAddress() + ":" + socket.getPort());
				}
			}
		}
		appendAttribute("node", info.nodeName);
		appendAttribute("method", info.methodName);
		// Closes the start tag, so every attribute must be appended before this point.
		buffer.append(">");
	}

	@Override
	void buildParameterInfo() {
		// argNames, argTypes and methodArgs are indexed in parallel, with one param element per
		// name.
		assert info.methodArgs.length == info.argNames.length;
		for (int i = 0; i < info.argNames.length; i++) {
			buffer.append("<param");
			appendAttribute("name", info.argNames[i]);
			buffer.append(">");
			RPCTraceUtil.escapeXMLText(buffer,
					RPCTraceUtil.getStringValue(info.argTypes[i], info.argNames[i], info.methodArgs[i]));
			buffer.append("</param>");
		}
	}

	@Override
	void buildReturnValue() {
		buffer.append("<return>");
		RPCTraceUtil.escapeXMLText(buffer, RPCTraceUtil.getStringValue(info.returnType, null, info.returnValue));
		buffer.append("</return>");
	}

	@Override
	void buildExceptionTrace() {
		buffer.append("<exception>");
		// Standard mode writes the whole stack trace; otherwise only the message is written.
		if (config.isStandardMode()) {
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			info.t.printStackTrace(pw);
			// Closing flushes the writer, so sw holds the full trace before it is escaped.
			pw.close();
			RPCTraceUtil.escapeXMLText(buffer, sw.toString());
		} else {
			RPCTraceUtil.escapeXMLText(buffer, info.t.getMessage());
		}
		buffer.append("</exception>");
	}

	@Override
	void buildTail() {
		buffer.append("</rpc-trace>");
	}

	/**
	 * The value is escaped for attribute text, but the name is appended as is.
	 * appendAttribute("thread", "7") adds a space followed by thread="7".
	 */
	private void appendAttribute(final String name, final String value) {
		buffer.append(' ').append(name).append("=\"");
		RPCTraceUtil.escapeXMLAttribute(buffer, value);
		buffer.append('"');
	}
}
