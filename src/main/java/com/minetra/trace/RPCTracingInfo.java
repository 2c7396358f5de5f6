/*
 * Mutable record for one RPC call. The constructor stores entry data. RPCTracer later fills in
 * socket, node, transaction id, byte counts, return value, throwable and end time, and the message
 * builders read the fields directly.
 */
package com.minetra.trace;

import com.minetra.kernel.RemoteSession;

import java.net.Socket;

class RPCTracingInfo {

	String requestType;

	int intRequestType;

	RemoteSession session;

	/**
	 * Set from sessionName; when blank, getSessionId renders the session object instead.
	 */
	String sessionId;

	long txId;

	Socket socket;

	String nodeName;

	long beginTime;

	long endTime;

	String methodName;

	Object[] methodArgs;

	Class<?>[] argTypes;

	String[] argNames;

	Class<?> returnType;

	Object returnValue;

	Throwable t;

	long bytesSent;

	long bytesReceived;

	RPCTracingInfo(final String requestType, final RemoteSession session, final String sessionName,
			final long beginTime, final String methodName, final Object[] methodArgs, final Class<?>[] argTypes,
			final String[] argNames) {
		this.requestType = requestType;
		this.session = session;
		this.sessionId = sessionName;
		this.beginTime = beginTime;
		this.methodName = methodName;
		this.methodArgs = methodArgs;
		this.argTypes = argTypes;
		this.argNames = argNames;
	}
}
