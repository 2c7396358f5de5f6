/*
 * Implements reversal of a sequence with lazy evaluation. The first nextValue call drains the
 * argument into a singly linked list built by prepending, so the list head is the last source
 * item. Later calls pop items from the head.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

public class ReverseFunction extends BaseFunction {
    @Override
    public ResultSequence evaluate(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
        ResultSequence res = new ReverseIterator2(info, context, ordered, args);
        return res;
    }
    @Override
    public boolean acceptsArity(int argc) {
        return argc == 1;
    }
    private static class ReverseIterator2 extends ResultSequence {

        @Override
        public XQueryValue nextValue() {
            // Source (a, b, c) becomes the list c, b, a, which is returned in that order.
            if (!initialized)
                initialize();
            if (head == null)
                return null;
            XQueryValue retval = head.value;
            head = head.next;
            return retval;
        }
        // builds a linked list in reverse order of the source
        private void initialize() {
            XQueryValue value;
            while ((value = source.nextValue()) != null) 
                head = new ReverseNode(value, head);
            initialized = true;
        }
        @Override
        public long getCount() {
            // The count comes from the source and is only valid before the list is built, since
            // building it consumes the source.
            assert !initialized;
            return source.getCount();
        }
        ReverseIterator2(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr args[]) {
            super(info, context);
            source = args[0].iterate(context, ordered);
        }
        private final ResultSequence source;
        private boolean initialized;
        private ReverseNode head;
        @Override
        public int getEstimatedSize() {
            // The source estimate is passed on with its bit of value 2 cleared.
            return source.getEstimatedSize() & -3;
        }

    }

    /**
     * Immutable list cell; each node holds one item and a link to the node built before it.
     */
    private static final class ReverseNode {
        private final XQueryValue value;
        private final ReverseNode next;
        private ReverseNode(XQueryValue value, ReverseNode next) {
            this.value = value;
            this.next = next;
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
