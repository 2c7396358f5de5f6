/*
 * Implements a two-argument trace that passes its first argument through unchanged and, when the
 * settings supply a trace output stream, logs each item as it is read. Logging is lazy: items are
 * written only when the consumer pulls them through getNext, and in that order.
 */
package com.minetra.xquery.functions;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;

public class Trace extends TypeCheckedFunction {
    private static final SequenceType[] SIGNATURE = {SequenceType.ITEM_STAR, SequenceType.ATOMIC_318};

    public boolean checkNargs(int argc) {
        return argc == 2;
    }

    @Override
    public XQueryResult callTyped(ExprInfo info, XQueryContext context, boolean ordered, XQueryResult[] args) {
        java.io.PrintWriter stream = info.getSettings().getDebugStream(context, Settings.Type.TRACE_OUTPUT);
        // With no trace stream the label argument is never read, and the first result is returned
        // as is with no wrapper.
        if (stream == null) {
            return args[0];
        }
        XQueryValueIf outLabel = args[1].getValue();
        String outLabelStr = outLabel.asString();
        XQueryResult origRes = args[0];
        return new TraceResult(context, info, stream, origRes, outLabelStr);
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    public boolean isNonDeterministic() {
        return true;
    }

    private static class TraceResult extends XQueryResult {
        private final XQueryResult sr;
        private final String prefix;
        private final PrintWriter stream;

        public TraceResult(XQueryContext context, ExprInfo info, java.io.PrintWriter debugStream, XQueryResult subres, String label) {
            super(info, context);
            stream = debugStream;
            // The prefix joins the string form of the expression info with the label; for label
            // "n" and item 5, the line is that info string followed by "n:5".
            prefix = info + label;
            sr = subres;
        }

        public XQueryValueIf getNext() {
            XQueryValueIf next = sr.getNext();
            if (next != null) {
                // The end of input (null) prints nothing and is passed back as is.
                stream.println(prefix + ':' + next.toString());
            }
            return next;
        }

        public int getProperties() {
            return sr.getProperties();
        }
    }

    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
