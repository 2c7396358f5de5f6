/*
 * Implements a one-or-more check that passes its argument through unchanged but raises FORG0004
 * when the argument is empty. The iterator reads one item ahead. Because the constructor fetches
 * the first item, the emptiness check happens when the iterator is built rather than on first use.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

public class OneOrMoreFunction extends BaseFunction {
    @Override
    public ResultSequence evaluate(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
        ResultSequence res = new OneOrMoreIterator(info, context, ordered, args);
        return res;
    }
    @Override
    public boolean acceptsArity(int argc) {
        return argc == 1;
    }
    @Override
    public SequenceType getResultType() {
        return SequenceType.create((short)507, null, (short)350, (short)2);
    }
    @Override
    public boolean isUpdating() {
        return false;
    }
    private static class OneOrMoreIterator extends ResultSequence {

        @Override
        public XQueryValue nextValue() {
            // Returns the item already read ahead and fetches the next one; once the look-ahead is
            // null, the inner sequence is not read again.
            XQueryValue resultValue = current;
            if (current != null)
                current = inner.nextValue();
            return resultValue;
        }
        OneOrMoreIterator(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr args[]) {
            super(info, context);
            inner = args[0].iterate(context, ordered);
            current = inner.nextValue();
            if (current == null)
                throw new MinetraXQueryErrorException(info, "FORG0004", "fn:one-or-more called with a sequence containing zero items");
        }
        private final ResultSequence inner;
        private XQueryValue current;
        
        @Override
        public int getEstimatedSize() {
            return inner.getEstimatedSize();
        }
    }

}
