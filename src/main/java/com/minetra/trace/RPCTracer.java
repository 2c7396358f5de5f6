package com.minetra.trace;

import com.minetra.core.Loggers;
import com.minetra.error.Assert;
import com.minetra.kernel.RemoteSession;
import com.minetra.trace.log.RPCLogRecord;

import java.io.PrintWriter;
import java.net.Socket;
import java.util.Stack;
import java.util.logging.Level;

import org.slf4j.Logger;

public final class RPCTracer {

	private RPCTracer() {
		// do nothing
	}

	public static final String PROP_TRACING_ENABLE = "MINETRA_RPC_TRACING_ENABLE";

	public static final String PROP_TRACING_FORMAT = "MINETRA_RPC_TRACING_FORMAT";

	public static final String PROP_TRACING_MODE = "MINETRA_RPC_TRACING_MODE";

	/**
	 * the default log level while log trace info
	 */
	public static final Level RPC_TRACING_LOG_LEVEL = Level.FINEST;

	static final Logger RPC_LOGGER = Loggers.getRpcTraceLogger();

	/**
	 * global rpc tracing config, default value is null, which means tracing is
	 * disabled.
	 */
	private static RPCTracingConfig globalConfig;

	/**
	 * enable rpc tracing globally.
	 * 
	 * @param isPlainFormat
	 *            rpc messageFormat, value 'true' stands for plain format, while
	 *            value'false' stands for xml format.
	 * @param isStandardMode
	 *            'true' for standard mode, 'false' for compact mode; indicates
	 *            the content verbose level in the tracing message
	 * @param writer
	 *            the writer of this tracing message
	 */
	public static void enableRPCTracing(final boolean isPlainFormat, final boolean isStandardMode,
			final PrintWriter writer) {
		Assert.paramNotNull(writer, "writer");
		final RPCTracingFormat format = isPlainFormat ? RPCTracingFormat.PLAIN : RPCTracingFormat.XML;
		final RPCTracingMode mode = isStandardMode ? RPCTracingMode.STANDARD : RPCTracingMode.COMPACT;
		// Applies only to threads that create a tracing context afterwards, and only for sessions
		// without their own config.
		globalConfig = new RPCTracingConfig(true, format, mode, writer);
	}

	/**
	 * disable rpc tracing globally
	 */
	public static void disableRPCTracing() {
		// set globalConfig to default disabled state
		globalConfig = new RPCTracingConfig(false);
	}

	/**
	 * Unlike disableRPCTracing, which forces tracing off, null lets the lookup fall back to the
	 * system properties.
	 */
	public static void clearRPCTracing() {
		globalConfig = null;
	}

	/**
	 * @param requestType
	 *            request description, eg:getDocument,findDocuments
	 * @param methodName
	 *            name of the rpc method
	 * @param methodArgs
	 *            method args
	 * @param argTypes
	 *            argument types
	 * @param argNames
	 *            argument names
	 * @param session
	 *            current remote session
	 * @param sessionName
	 *            session name, used as session id in the message if not empty
	 */
	public static void rpcMethodEntrance(final String requestType, final String methodName, final Object[] methodArgs,
			final Class<?>[] argTypes, final String[] argNames, final RemoteSession session, final String sessionName) {
		// Relies on isTracingEnable(RemoteSession) having already created this thread's context.
		// Each entrance pushes one record, and depth mirrors the stack size.
		final TracingContext tracingContext = getTracingContext();
		assert tracingContext.depth == tracingContext.stack.size();
		final RPCTracingInfo rpcInfo = new RPCTracingInfo(requestType, session, sessionName,
				System.currentTimeMillis(), methodName, methodArgs, argTypes, argNames);
		tracingContext.stack.push(rpcInfo);

		tracingContext.depth++;
	}

	/**
	 * 
	 * @param returnType
	 *            return type of the rpc method
	 * @param result
	 *            result of the rpc method
	 * @param t
	 *            throwable of the rpc method if any
	 */
	public static void rpcMethodExit(final Class<?> returnType, final Object result, final Throwable t) {
		try {
			final TracingContext tracingContext = getTracingContext();
			if (tracingContext.stack == null || tracingContext.stack.isEmpty()) {
				RPC_LOGGER.warn("###tracingStack is empty!!!");
				return;
			}
			final RPCTracingInfo rpcInfo = tracingContext.stack.pop();
			tracingContext.depth--;
			assert tracingContext.depth == tracingContext.stack.size();

			// Calls that sent and received nothing are only logged at info, not traced.
			if (hasNoRPCTraffic(rpcInfo)) {
				RPC_LOGGER.info("no rpc traffic for {}", rpcInfo.methodName);
				return;
			}

			// Results are filled in after the pop, so the message describes the innermost open
			// call.
			rpcInfo.returnType = returnType;
			rpcInfo.returnValue = result;
			rpcInfo.t = t;
			rpcInfo.endTime = System.currentTimeMillis();

			final String message = buildTracingMessage(rpcInfo, tracingContext.config);
			logRPC(message, tracingContext.config);
		} finally {
			// Runs on every return path. The thread-local is dropped only once the outermost call
			// has exited, so the next call looks up the config again.
			clearTracingContext();
		}
	}

	/**
	 * 
	 * @param socket
	 *            socket the request is sent on
	 */
	public static void sendRequest(final Socket socket, final String nodeName, final int intRequestType) {
		final RPCTracingInfo info = getCurrentRPCTracingInfo();
		if (info == null) {
			return;
		}
		// Only the first request of a call records socket, node, type and transaction id; later
		// sends in the same call keep them.
		if (info.socket == null) {
			info.socket = socket;
			info.nodeName = nodeName;
			info.intRequestType = intRequestType;
			final RemoteSession session = info.session;
			info.txId = session.getTransactionId();
		}
	}

	public static void incBytesSent(final int length) {
		// Negative lengths are ignored. Counts go to the innermost open call only, and nothing is
		// counted when no call is open.
		if (length < 0) {
			return;
		}
		final RPCTracingInfo info = getCurrentRPCTracingInfo();
		if (info != null) {
			info.bytesSent += length;
		}
	}

	public static void incBytesReceived(final int length) {
		if (length < 0) {
			return;
		}
		final RPCTracingInfo info = getCurrentRPCTracingInfo();
		if (info != null) {
			info.bytesReceived += length;
		}
	}

	public static void incBytesSent(final String str) {
		incBytesSent(countUTFLength(str));
	}

	public static void incBytesReceived(final String str) {
		incBytesReceived(countUTFLength(str));
	}

	/**
	 * computes the number of bytes that
	 * DataOutputStream#writeUTF(String) writes.<br/>
	 * utflen(2 bytes)+real bytes
	 * 
	 * @param str
	 *            string whose length is to be required
	 * @return real bytes length, including 2-bytes stands for the string
	 *         length.
	 */
	private static int countUTFLength(final String str) {
		if (str == null) {
			return 0;
		}
		final int strlen = str.length();
		int utflen = 0;
		int c = 0;
		for (int i = 0; i < strlen; i++) {
			c = str.charAt(i);
			if ((c >= 0x0001) && (c <= 0x007F)) {
				utflen++;
			} else if (c > 0x07FF) {
				utflen += 3;
			} else {
				utflen += 2;
			}
		}
		return utflen + 2;
	}

	/**
	 * 
	 * @param info
	 *            tracing info of the rpc call
	 * @return true if there is no rpc traffic(nor request nor response)
	 */
	private static boolean hasNoRPCTraffic(final RPCTracingInfo info) {
		return info.bytesReceived == 0 && info.bytesSent == 0;
	}

	private static String buildTracingMessage(final RPCTracingInfo info, final RPCTracingConfig config) {
		MessageBaseBuilder builder = null;
		if (config.isPlainFormat()) {
			builder = new PlainMessageBuilder(info, config);
		} else {
			builder = new XMLMessageBuilder(info, config);
		}
		return builder.generateMessage();
	}

	private static void logRPC(final String message, final RPCTracingConfig config) {
		// Without a writer the message goes to slf4j at FINEST, which maps to trace. A writer gets
		// the message plus the line separator.
		if (config.getWriter() == null) {
			final RPCLogRecord lr = new RPCLogRecord(RPC_TRACING_LOG_LEVEL, message, config);
			RPCTraceUtil.log(RPC_LOGGER, lr);
		} else {
			// user specified writer
			config.getWriter().append(message).append(RPCTraceUtil.LINE_SEPARATOR);
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// implementation for thread local usage
	// ////////////////////////////////////////////////////////////////////

	static class TracingContext {
		/**
		 * the stack to hold the method call hierarchy
		 */
		private final Stack<RPCTracingInfo> stack = new Stack<RPCTracingInfo>();

		/**
		 * Fixed when the context is created and used by every nested call in this thread.
		 */
		private RPCTracingConfig config;

		private int depth;
	}

	private static ThreadLocal<TracingContext> tracingContextLocal = new ThreadLocal<TracingContext>();

	private static TracingContext getTracingContext() {
		return tracingContextLocal.get();
	}

	private static void setTracingContext(final RPCTracingConfig config) {
		final TracingContext tracingContext = new TracingContext();
		tracingContext.config = config;
		tracingContext.depth = 0;
		tracingContextLocal.set(tracingContext);
	}

	private static RPCTracingInfo getCurrentRPCTracingInfo() {
		final TracingContext tracingContext = tracingContextLocal.get();
		if (tracingContext == null || tracingContext.stack == null || tracingContext.stack.isEmpty()) {
			return null;
		}
		return tracingContext.stack.peek();
	}

	private static void clearTracingContext() {
		final TracingContext tracingContext = tracingContextLocal.get();
		// keep the context while nested calls are still on the stack
		if (tracingContext != null && (tracingContext.stack == null || tracingContext.stack.isEmpty())) {
			tracingContextLocal.set(null);
		}
	}

	/**
	 * this method should be called in the very beginning in all RPC methods.
	 * It looks up the tracing config in two layers:
	 * <ul>
	 * <li>In ThreadLocal: if a tracing context already exists for this
	 * thread, tracing is enabled.</li>
	 * <li>Otherwise the config of the RemoteSession, a copy of the global
	 * config, or the config from system properties is used; if it is enabled,
	 * it is stored in a new ThreadLocal tracing context.</li>
	 * </ul>
	 * 
	 * @param session
	 *            current remote session
	 * @return true if tracing is enabled in current session, false otherwise
	 */
	public static boolean isTracingEnable(final RemoteSession session) {
		// the 1st layer threadlocal config
		{
			final TracingContext tracingContext = getTracingContext();
			// An existing context means an outer call already enabled tracing, so nested calls
			// skip the lookup and inherit its config.
			if (tracingContext != null) {
				return true;
			}
		}
		// the 2nd layer session config
		{
			final RPCTracingConfig config = getTracingConfig(session);
			if (config != null && config.isEnabled()) {
				setTracingContext(config);
				return true;
			}
		}
		return false;
	}

	private static RPCTracingConfig getTracingConfig(final RemoteSession session) {
		// Precedence: session config, then a copy of the global config, then system properties. A
		// disabled session config wins over an enabled global one.
		final RPCTracingConfig sessionConfig = session.getRPCTracingConfig();
		return sessionConfig != null ? sessionConfig
				: (globalConfig != null ? RPCTracingConfig.copy(globalConfig) : getGlobalConfigViaSystemProperties());
	}

	/**
	 * this method can be called in places where we do not have a session. It
	 * returns false if isTracingEnable(RemoteSession) has not been invoked
	 * before in the current thread.
	 * 
	 * @return true if and only if current ThreadLocal's RPCTracingContext is
	 *         already created.
	 */
	public static boolean isTracingEnable() {
		return getTracingContext() != null;
	}

	private static RPCTracingConfig getGlobalConfigViaSystemProperties() {
		// The enable property must read "true", ignoring case. Format and mode are matched
		// case-insensitively against the enum names.
		if (isGlobalEnabledViaSystemProperties()) {
			final String format = System.getProperty(PROP_TRACING_FORMAT);
			final String mode = System.getProperty(PROP_TRACING_MODE);
			return new RPCTracingConfig(format, mode);
		}
		return null;
	}

	private static boolean isGlobalEnabledViaSystemProperties() {
		final String enableValue = System.getProperty(PROP_TRACING_ENABLE);
		return Boolean.parseBoolean(enableValue);
	}

}
