/*
 * A log record that carries an RPC tracing configuration next to its level and message, so
 * formatters can pick their output from it.
 */
package com.minetra.trace.log;

import com.minetra.trace.RPCTracingConfig;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Trace Log record with trace configuration
 */
public class RPCLogRecord extends LogRecord{

    private static final long serialVersionUID = -687991492884005033L;

    /**
     * Transient, so the configuration is not serialized and reads as null on a deserialized
     * record.
     */
    private transient RPCTracingConfig config;

	public RPCLogRecord(Level level, String msg, RPCTracingConfig config) {
		super(level, msg);
		this.config = config;
	}

    public RPCTracingConfig getTracingConfig() {
        return config;
    }

}
