package com.minetra.trace;

/**
 * STANDARD is chosen when an enabled config gets no mode or an unrecognised property value.
 */
public enum RPCTracingMode {

	/**
	 * This is the default mode. It shows the full details for RPC calls, such
	 * as the parameters sent (with values if possible), the result returned,
	 * the local and remote socket addresses and the full stack trace of a
	 * thrown exception.
	 */
	STANDARD,

	/**
	 * The information shown for RPC calls in this mode does not include the
	 * parameters sent, the result returned or the socket addresses, but only
	 * includes request type, execution time, number of bytes sent and
	 * received, node and method name, and only the message of a thrown
	 * exception.
	 */
	COMPACT;

}
