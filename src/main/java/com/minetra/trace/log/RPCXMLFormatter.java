/*
 * Formats java.util.logging records as an XML log. RPC records whose tracing configuration asks
 * for plain format are escaped and wrapped in an rpc-trace element. Other RPC records are written
 * as their raw message on one line. All remaining records go through the standard XML formatter.
 * getHead and getTail bracket the output with an XML declaration and a log root element, taking
 * the encoding from the handler.
 */
package com.minetra.trace.log;

import com.minetra.trace.RPCTraceUtil;

import java.nio.charset.Charset;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.XMLFormatter;

/**
 * Log formatter that can write {@link RPCLogRecord}s in a structured xml format
 */
public class RPCXMLFormatter extends XMLFormatter {
    /* (non-Javadoc)
     * @see java.util.logging.XMLFormatter#format(java.util.logging.LogRecord)
     */
    @Override
    public String format(LogRecord record) {
        if( record instanceof RPCLogRecord) {
            RPCLogRecord lr = (RPCLogRecord)record;
            // A record with no configuration, or one not set to plain, falls through to the
            // unwrapped raw-message line below.
            if( lr.getTracingConfig() != null && lr.getTracingConfig().isPlainFormat()) {
                // wrap the escaped message in an rpc-trace element
                StringBuilder sb = new StringBuilder ("<rpc-trace>").append( RPCTraceUtil.LINE_SEPARATOR );
                RPCTraceUtil.escapeXMLText( sb,lr.getMessage() );
                sb.append( RPCTraceUtil.LINE_SEPARATOR );
                sb.append( "</rpc-trace>" ).append( RPCTraceUtil.LINE_SEPARATOR );
                return sb.toString();
            }
            return  record.getMessage() + RPCTraceUtil.LINE_SEPARATOR;
        }
        return super.format(record);
    }

    /* (non-Javadoc)
     * @see java.util.logging.XMLFormatter#getHead(java.util.logging.Handler)
     */
    @Override
    public String getHead(Handler handler) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\"");
        String encoding;
        if (handler != null) {
            encoding = handler.getEncoding();
        } else {
            encoding = null;
        }
        // Without a handler, or with no handler encoding, the platform default charset is used. A
        // given name is turned into the charset's canonical name, and Charset.forName throws for
        // an unknown or illegal name.
        if (encoding == null) {
            encoding = Charset.defaultCharset().name();
        } else {
            Charset cs = Charset.forName(encoding);
            encoding = cs.name();
        }
        sb.append(" encoding=\"");
        sb.append(encoding);
        sb.append("\"?>").append( RPCTraceUtil.LINE_SEPARATOR );
        sb.append("<log>").append( RPCTraceUtil.LINE_SEPARATOR );
        return sb.toString();
    }

    /* (non-Javadoc)
     * @see java.util.logging.XMLFormatter#getTail(java.util.logging.Handler)
     */
    @Override
    public String getTail(Handler h) {
        return "</log>" + RPCTraceUtil.LINE_SEPARATOR;
    }




}
