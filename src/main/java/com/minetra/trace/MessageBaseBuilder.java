/*
 * Turns the RPCTracingInfo of one finished call into a single trace message. generateMessage
 * clears the shared buffer, then has the subclass append the head, main body, parameters, then
 * either the return value or the exception, and finally the tail. The config's mode decides
 * whether parameters and the return value are written.
 */
package com.minetra.trace;

import com.minetra.kernel.RemoteSession;

import java.util.Date;

abstract class MessageBaseBuilder {

	RPCTracingInfo info;

	RPCTracingConfig config;

	StringBuilder buffer;

	MessageBaseBuilder(final RPCTracingInfo info, final RPCTracingConfig config) {
		this.info = info;
		this.config = config;
	}

	public String generateMessage() {
		// Starts a new buffer on every call so output from an earlier message is never carried
		// over; the build methods expect to run only from here.
		buffer = new StringBuilder();

		buildHead();
		buildMainBody();
		if (config.isStandardMode())
			buildParameterInfo();

		// A thrown exception wins in both modes: its trace is written, and the return value is
		// skipped even in standard mode.
		if (info.t == null) {
			if (config.isStandardMode() && hasReturnValue(info.returnType)) {
				buildReturnValue();
			}
		} else {
			buildExceptionTrace();
		}

		buildTail();

		return buffer.toString();
	}

	public void buildHead() {
		// do nothing
	}

	abstract void buildMainBody();

	abstract void buildParameterInfo();

	abstract void buildReturnValue();

	abstract void buildExceptionTrace();

	abstract void buildTail();

	/**
	 * 
	 * @return current thread's name if it exists; or the id if not
	 */
	String getThreadId() {
		final Thread t = Thread.currentThread();
		final String name = t.getName();
		if (!RPCTraceUtil.isEmpty(name)) {
			return name;
		}
		return String.valueOf(t.getId());
	}

	String getSessionId() {
		final String sessionId = info.sessionId;
		if (!RPCTraceUtil.isEmpty(sessionId)) {
			return sessionId;
		}
		// RemoteSession is not primitive or string-like, so this yields "null" or the session's
		// class name, "@" and its hex identity hash.
		return RPCTraceUtil.getStringValue(RemoteSession.class, null, info.session);
	}

	String getDateTimeInfo(final long timeInMillis) {
		final Date date = new Date(timeInMillis);
		return config.getDateFormat().format(date);
	}

	boolean hasReturnValue(final Class<?> returnType) {
		return !void.class.equals(returnType);
	}
}
