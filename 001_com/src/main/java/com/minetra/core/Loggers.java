/*
 * Holds the five SLF4J loggers the driver writes to. Each is created once in the static
 * initializer under a fixed name, and its getter always returns that same instance. The private
 * constructor keeps the class from being instantiated.
 */
package com.minetra.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holder of the loggers of xDB
 * 
 *
 */
public final class Loggers {
	private Loggers() {
	}

	/**
	 * The Logger for the Core of xDB. It is named 'com.minetra.core'
	 */
	private static final Logger coreLogger;

	/**
	 * a logger for receiving multipath query tracing
	 */
	private static final Logger multipathQueryLogger;

	/**
	 * a logger for receiving multipath indexing tracing
	 */
	private static final Logger multipathIndexingLogger;

	/**
	 * a logger for receiving multipath merging tracing
	 */
	private static final Logger multipathMergingLogger;
	
	/**
	 * a logger for receiving RPC tracing
	 */
	private static final Logger rpcTraceLogger;

	static {
		// The names are fixed strings rather than class names, so logging configuration targets
		// them directly. The three multipath loggers share the com.minetra.index.multipath prefix,
		// so a backend that treats dotted names as a hierarchy can configure all three at once.
		coreLogger = LoggerFactory.getLogger("com.minetra.core");
		multipathQueryLogger = LoggerFactory.getLogger("com.minetra.index.multipath.query");
		multipathIndexingLogger = LoggerFactory.getLogger("com.minetra.index.multipath.indexing");
		multipathMergingLogger = LoggerFactory.getLogger("com.minetra.index.multipath.merging");
		rpcTraceLogger = LoggerFactory.getLogger("com.minetra.trace.rpc");
	}

	/**
	 * @return the coreLogger
	 */
	public static Logger getCoreLogger() {
		return coreLogger;
	}

	/**
	 * @return the multipathQueryLogger
	 */
	public static Logger getMultipathQueryLogger() {
		return multipathQueryLogger;
	}

	/**
	 * @return the multipathIndexingLogger
	 */
	public static Logger getMultipathIndexingLogger() {
		return multipathIndexingLogger;
	}

	/**
	 * @return the multipathMergingLogger
	 */
	public static Logger getMultipathMergingLogger() {
		return multipathMergingLogger;
	}
	
	/**
	 * @return the rpcTraceLogger
	 */
	public static Logger getRpcTraceLogger() {
		return rpcTraceLogger;
	}

}
