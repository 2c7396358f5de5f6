/*
 * Implements a two-argument trace that passes its first argument through unchanged. When the
 * settings supply a trace output writer, each item is printed as it is read, prefixed by the
 * expression info and the label and followed by a colon and the item's toString; without a writer
 * the first argument is returned directly. hasSideEffects returns true.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Settings;

import java.io.PrintWriter;

public class TraceFunction extends XQueryFunction {

    private final static SequenceType[] argTypes = {SequenceType.ITEM_STAR, SequenceType.ATOMIC_318};

    @Override
    public boolean acceptsArity(int argc) {
        return argc == 2;
    }

    @Override
    public ResultSequence evaluateSequences(ExprInfo info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        final PrintWriter stream = info.getSettings().getDebugWriter(context, Settings.Type.TRACE_OUTPUT);
        if (stream == null) {
            // No writer means no wrapping, so tracing adds no cost when trace output is off.
            return args[0];
        }
        // The label must be a single item; it is turned into a string once and reused for every
        // printed line.
        final Item outLabel = args[1].getSingleItem();
        final String outLabelStr = outLabel.asString();
        final ResultSequence origRes = args[0];
        return new TraceIterator(context, info, stream, origRes, outLabelStr);
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    private static class TraceIterator extends ResultSequence {

        private final ResultSequence subResult;
        private final String prefix;
        private final PrintWriter debugStream;

        public TraceIterator(XQueryContext context, ExprInfo info, PrintWriter debugStream, ResultSequence subres, String label) {
            super(info, context);
            this.debugStream = debugStream;
            // The prefix joins the info's string form and the label, so label "x" and item 5 print
            // the info text followed by "x:5".
            prefix = info + label;
            subResult = subres;
        }

        @Override
        public Item getNext() {
            final Item next = subResult.getNext();
            if (next != null) {
                // Output happens lazily as items are read; items never read are never printed.
                debugStream.println(prefix + ':' + next.toString());
            }
            return next;
        }

        @Override
        public int getFlags() {
            return subResult.getFlags();
        }
    }

    @Override
    public SequenceType[] getParameterTypes(int argc) {
        return argTypes;
    }


    @Override
    public boolean hasSideEffects() {
        return true;
    }

}
