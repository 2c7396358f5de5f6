/*
 * Implements insert-before over three arguments: the base sequence, the position and the sequence
 * to insert. The base sequence and the position are evaluated in the constructor. The inserted
 * expression is only iterated when its turn comes, through a small state machine in nextValue.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

public class InsertBeforeFunction extends BaseFunction {
    @Override
    public ResultSequence evaluate(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
        ResultSequence res = new InsertBeforeIterator(info, context, ordered, args);
        return res;
    }
    @Override
    public boolean acceptsArity(int argc) {
        return argc == 3;
    }
    private static final class InsertBeforeIterator extends ResultSequence {
        // states: 0 = before the insert position, 1 = returning inserted items,
        // 2 = rest of the base sequence, 3 = inserted items appended at the end
        @Override
        public XQueryValue nextValue() {
            XQueryValue value;
            switch (state) {
                case 0:
                    // A position of 1 or less inserts before the first base item. The state
                    // switches and the call recurses once, returning the first inserted item, or
                    // the first base item if nothing is inserted.
                    if (position <= 1) {
                        state = 1;
                        insertCursor = insertedSequence.iterate(queryContext, true);
                        return nextValue();
                    }
                    // position counts down by one for each base item passed. With position 3, base
                    // (a, b, c) and insert (x), the calls return a, b, x, then c.
                    position--;
                    value = baseSequence.nextValue();
                    // The base ran out before the position was reached, so the inserted items are
                    // appended at the end; for example, position 9 on (a) gives a and then the
                    // inserted items.
                    if (value == null) {
                        state = 3;
                        insertCursor = insertedSequence.iterate(queryContext, true);
                        return insertCursor.nextValue();
                    }
                    return value;
                case 1:
                    value = insertCursor.nextValue();
                    // Once the inserted items are exhausted, only the rest of the base sequence is
                    // passed through.
                    if (value == null) {
                        state = 2;
                        return baseSequence.nextValue();
                    }
                    return value;
                case 2:
                    return baseSequence.nextValue();
                case 3:
                    return insertCursor.nextValue();
            }
            return null;
        }
        InsertBeforeIterator(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr args[]) {
            super(info, context);
            insertedSequence = args[2];
            baseSequence = args[0].iterate(context, ordered);
            positionExpr = args[1].iterate(context, true);
            // The position must yield an item; an empty value raises XPTY0004 before any iteration
            // begins.
            XQueryValue positionVal = positionExpr.getSingleValue();
            if (positionVal == null)
                throw new MinetraXQueryErrorException(info, "XPTY0004", "Illegal parameter #2 to function fn:insert-before - required at least one item in typed expression, but found none");
            position = positionVal.asInt();
            state = 0;
        }
        private final XQueryExpr insertedSequence;
        private final ResultSequence baseSequence;
        private final ResultSequence positionExpr;
        private ResultSequence insertCursor;
        private int position;
        private int state;
        @Override
        public int getEstimatedSize() {
            return 0;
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
