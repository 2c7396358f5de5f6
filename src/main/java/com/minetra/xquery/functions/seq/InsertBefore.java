/*
 * Inserts one sequence into another before a given position, lazily, using a small state machine.
 * The constructor evaluates the target and the position eagerly. getNext emits target items while
 * counting the position down (BEFORE), then the inserted items (DURING), then the remaining target
 * items (AFTER). If the target runs out before the position is reached, state INSERTS appends the
 * inserted items at the end.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class InsertBefore extends DeterministicFunction {

    public XQueryResult createResult(final ExprInfo info, final XQueryContext context, boolean ordered_required, final XQueryExpr[] args) {
        XQueryResult res = new InsertResult(info, context, ordered_required, args);
        return res;
    }


    public boolean checkNargs(int argc) {
        return argc == 3;
    }

    private static final class InsertResult extends XQueryResult
    {
        private static final int BEFORE = 0;
        private static final int DURING = 1;
        private static final int AFTER = 2;
        private static final int INSERTS = 3;
        /**
         * Kept as an expression so the inserted sequence is evaluated only once the insertion
         * point is reached.
         */
        private final XQueryExpr arg3;
        private final XQueryResult result1;
        private final XQueryResult result2;
        private XQueryResult result3;
        private int position;
        private int state;

        InsertResult(ExprInfo info, final XQueryContext context, boolean ordered_required, final XQueryExpr[] args) {
            super(info, context);
            arg3 = args[2];
            result1 = args[0].createResult(context, ordered_required);
            result2 = args[1].createResult(context, true);
            // An empty position argument raises XPTY0004.
            XQueryValueIf positionVal = result2.getValue();
            if (positionVal == null) {
                throw new MinetraXQueryErrorException(info, "XPTY0004", "Illegal parameter #2 to function fn:insert-before - required at least one item in typed expression, but found none");
            }
            // The position is read as an int, and any value of 1 or less inserts at the very
            // front.
            position = positionVal.asInt();
            state = BEFORE;
        }

        public XQueryValueIf getNext() {
            XQueryValueIf value;
            switch (state) {
                case BEFORE:
                    // With position 3 and target (a, b, c), a and b are returned while the
                    // position drops from 3 to 1, then the inserted items follow, then c.
                    if (position <= 1) {
                        state = DURING;
                        result3 = arg3.createResult(context, true);
                        // Recursing once lets DURING return the first inserted item, or move
                        // straight to AFTER when the inserted sequence is empty.
                        return getNext();
                    }
                    position--;
                    value = result1.getNext();
                    if (value == null) {
                        // When the target is exhausted early the inserted items are appended;
                        // position 10 with target (a) gives a followed by the inserted items.
                        state = INSERTS;
                        result3 = arg3.createResult(context, true);
                        return result3.getNext();
                    }
                    return value;
                case DURING:
                    value = result3.getNext();
                    if (value == null) {
                        state = AFTER;
                        // The item pulled here is the first target item after the insertion point.
                        return result1.getNext();
                    }
                    return value;
                case AFTER:
                    return result1.getNext();
                case INSERTS:
                    return result3.getNext();
            }
            return null;
        }

        public int getProperties() {
            // No property flags are claimed for the combined result.
            return 0;
        }

    }

    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }


    public boolean isUpdating() {
        return false;
    }
}
