/*
 * Creates one SLF4J logger per fixed category name when the class loads. Static getters hand these
 * out, so every call site shares the same instances instead of calling LoggerFactory itself.
 */
package com.minetra.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenient access to the Logger for a given category.
 */
public final class Loggers {

	private Loggers(){
	}
	
	private static final Logger CORE_LOGGER = LoggerFactory.getLogger("com.minetra.core");
	
	private static final Logger MULTI_PATH_QUERY_LOGGER = LoggerFactory.getLogger("com.minetra.index.multipath.query");
	
	/**
	 * This category ends in indexing, although its getter is named getMultiPathIndexLogger.
	 */
	private static final Logger MULTI_PATH_LOGGER = LoggerFactory.getLogger("com.minetra.index.multipath.indexing");
	
	private static final Logger MULTI_PATH_MERGING_LOGGER = LoggerFactory.getLogger("com.minetra.index.multipath.merging");
	
	private static final Logger RPC_TRACE_LOGGER = LoggerFactory.getLogger("com.minetra.trace.rpc");
	
	public static Logger getCoreLogger() {
		return CORE_LOGGER;
	}
	
	public static Logger getMultiPathQueryLogger() {
		return MULTI_PATH_QUERY_LOGGER;
	}

	public static Logger getMultiPathIndexLogger() {
		return MULTI_PATH_LOGGER;
	}

	public static Logger getMultiPathMergingLogger() {
		return MULTI_PATH_MERGING_LOGGER;
	}
	
	public static Logger getRpcTraceLogger() {
		return RPC_TRACE_LOGGER;
	}
}
