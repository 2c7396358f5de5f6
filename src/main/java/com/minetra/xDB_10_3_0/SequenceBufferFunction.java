/*
 * Fully evaluates its single argument up front and replays the buffered items in order.
 * BufferedIterator drains the source sequence into a list in its constructor. nextItem then walks
 * that list with an index, and getFlags reports the flags of the source sequence.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

import java.util.ArrayList;

public class SequenceBufferFunction extends BaseFunction {

    @Override
    public ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean ordered, XQueryExpr[] args) {
        return new BufferedIterator(info, context, ordered, args);
    }

    @Override
    public boolean acceptsArity(int argc) {
        return argc == 1;
    }

    private static class BufferedIterator extends ResultSequence {
        private final ResultSequence source;
        private ArrayList<XQueryValue> buffer;
        private int index;

        BufferedIterator(ExprInfo info, QueryContext2 context, boolean ordered, XQueryExpr[] args) {
            super(info, context);
            // The source is evaluated with the caller's ordered flag and kept, so getFlags can
            // still ask it for its flags after it has been drained.
            this.source = args[0].evaluate(context, ordered);
            if (this.buffer == null) {
                this.buffer = new ArrayList<>();
            }
            this.buffer.clear();
            XQueryValue value;
            // All source items are read here, at construction, so any error raised while
            // evaluating the argument surfaces when evaluate is called.
            while ((value = source.nextItem()) != null) {
                this.buffer.add(value);
            }
            this.index = 0;
        }

        @Override
        public XQueryValue nextItem() {
            // index only moves forward, so the buffer is replayed once. Once every item has been
            // returned, each further call returns null.
            if (this.index < this.buffer.size()) {
                return this.buffer.get(this.index++);
            } else {
                return null;
            }
        }

        @Override
        public int getFlags() {
            // Forwards the drained source's flags unchanged.
            return this.source.getFlags();
        }
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    public boolean isUpdating() {
        return false;
    }
}
