package com.minetra.trace.log;

import com.minetra.trace.RPCTraceUtil;

import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Log formatter that does not write simple messages in an XML format
 */
public class RPCSimpleFormatter extends SimpleFormatter {

    /**
	 *  Constructor
	 */
	public RPCSimpleFormatter() {	
	}
	/**
	 * Write a message to the log file
	 */
	@Override
    public synchronized String format(LogRecord record) {
		// RPC records skip SimpleFormatter entirely, with no timestamp, level or source, and the
		// raw message is written without parameter substitution.
		if( record instanceof RPCLogRecord) {
			//instead of writing sql traces in a structured format, do not format at all just write the message to a single line
			return  record.getMessage() + RPCTraceUtil.LINE_SEPARATOR;
		}
		return super.format(record);
	}

}
