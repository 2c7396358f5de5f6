/*
 * Holds five slf4j loggers, created once when the class initializes under fixed category names,
 * and returns the same instance on every call. Output for core, multipath query, indexing, merging
 * and RPC tracing can therefore be configured by those names in the logging backend.
 */
package com.minetra.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static accessor for loggers.
 */
public final class Loggers {

    /**
     * Private constructor to avoid making instances.
     */
    private Loggers() {}

    /**
     * Logger for com.minetra.core.
     */
    private static final Logger coreLogger = LoggerFactory.getLogger("com.minetra.core");

    /**
     * Logger for com.minetra.index.multipath.query.
     */
    private static final Logger queryLogger = LoggerFactory.getLogger("com.minetra.index.multipath.query");


    /**
     * Logger for com.minetra.index.multipath.indexing.
     */
    private static final Logger indexingLogger = LoggerFactory.getLogger("com.minetra.index.multipath.indexing");

    /**
     * Logger for com.minetra.index.multipath.merging.
     */
    private static final Logger mergingLogger = LoggerFactory.getLogger("com.minetra.index.multipath.merging");

    /**
     * Logger for com.minetra.trace.rpc.
     */
    private static final Logger rpcTraceLogger = LoggerFactory.getLogger("com.minetra.trace.rpc");

    /**
     * Static accessor for core logger.
     * @return com.minetra.core logger.
     */
    public static Logger getCoreLogger() {
        // Returns the shared instance rather than asking LoggerFactory again.
        return coreLogger;
    }

    /**
     * Static accessor for query logger.
     * @return com.minetra.index.multipath.query logger.
     */
    public static Logger getQueryLogger() {
        return queryLogger;
    }


    /**
     * Static accessor for indexing logger.
     * @return com.minetra.index.multipath.indexing logger.
     */
    public static Logger getIndexingLogger() {
        return indexingLogger;
    }

    /**
     * Static accessor for merging logger.
     * @return com.minetra.index.multipath.merging logger.
     */
    public static Logger getMergingLogger() {
        return mergingLogger;
    }

    /**
     * Static accessor for RPC trace logger.
     * @return com.minetra.trace.rpc logger.
     */
    public static Logger getRpcTraceLogger() {
        // The categories are plain strings rather than classes, so renaming a package does not
        // change which logging configuration applies.
        return rpcTraceLogger;
    }
}
