/*
 * Reads a declared variable's value. Evaluation returns a lazy iterator over the LazyBinding
 * stored in the context at the variable's address. The iterator keeps a zero-based start and a
 * length, so subsequence builds a new window over the same binding, and items are fetched one at a
 * time. Each fetch pauses and then resumes the context's timers for that address.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.context.LazyBinding;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Variable;

import java.util.List;

public class DeclaredVariableAccess extends XQueryExpr {
    private final Variable variable;

    public DeclaredVariableAccess(ExprInfo info, Variable variable) {
        super(info);
        this.variable = variable;
    }

    @Override
    public ResultSequence evaluate(final XQueryContext context, final boolean ordered) {
        // Start 0 with length Integer.MAX_VALUE is an unbounded window; getCount clips it to the
        // binding's size.
        return new VariableIterator(context, 0, Integer.MAX_VALUE);
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.ITEM_STAR;
    }

    private class VariableIterator extends ResultSequence {

        private final LazyBinding declaredVar;
        /**
         * Zero-based index into the binding of this window's first item.
         */
        private final int start;
        /**
         * Maximum number of items in the window; Integer.MAX_VALUE means no limit.
         */
        private final int length;
        private final int variableAddress;
        /**
         * Items already returned by nextItem, counted from start.
         */
        private int index;

        /**
         * If the result of this expression is accessed as an iterator, it will start at the item
         * number 'start' (zero based), and will only contain 'length' items.
         */
        public VariableIterator(final XQueryContext context, final int start, final int length) {
            super(DeclaredVariableAccess.this.info, context);
            this.variableAddress = variable.getAddress();
            // The binding is looked up once per iterator, at construction.
            declaredVar = context.getDeclaredVar(variableAddress);
            assert start >= 0 : start;
            this.start = start;
            assert length >= 0 : length;
            this.length = length;

            index = 0;
        }

        @Override
        public Item nextItem() {
            if (index >= length) return null;

            context.pauseAllTimers(variableAddress);
            // The absolute index is start plus the items already returned: with start 2, the
            // second call reads binding index 3.
            Item value = declaredVar.getItem(index++ + start);
            context.resumeAllTimers(variableAddress);

            return value;
        }

        @Override
        public List<? extends Item> getItems() {
            return declaredVar.getValues();
        }

        @Override
        public long getCount() {
            // Items left in the binding after start, capped at length: a 10-item binding with
            // start 3 and length 5 gives min(5, 7) = 5, and a start past the end gives 0.
            return Math.min(length, Math.max(0, declaredVar.getCount() - start));
        }

        @Override
        public Item getItemAt(final long i) {
            // i is one-based, so with start 2 position 1 reads binding index 2; positions beyond
            // length return null.
            final long item = start + i - 1;
            return i > length || item > Integer.MAX_VALUE ? null : declaredVar.getItem((int) item);
        }

        @Override
        public ResultSequence subsequenceFrom(final long itemNo) {
            // The rest of the window from one-based position itemNo.
            return subsequence(itemNo, Integer.MAX_VALUE);
        }

        @Override
        public ResultSequence subsequence(long startPos, long subLength) {
            // A start at or before 0 is moved to 1 and the length shortened by the positions
            // skipped: startPos 0 with subLength 3 becomes startPos 1 with subLength 2.
            if (startPos <= 0) {
                subLength += startPos - 1;
                startPos = 1;
            }
            // st is the one-based binding position; it and the new length are clamped to int, and
            // a negative length becomes 0. With start 2, length 10 and subsequence(3, 4), st is 5
            // and len is min(4, 8) = 4, giving a window with start 4 and length 4.
            final long st = start + startPos;
            final int startInt = st > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) st;
            final long len = Math.min(subLength, (long) length + 1 - startPos);
            final int lengthInt = len < 0 ? 0 : len > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) len;
            return new VariableIterator(context, startInt - 1, lengthInt);
        }

        @Override
        public int getSize() {
            return declaredVar.getItemType();
        }

    }

    @Override
    public void addVisitorAttributes(final ExprVisitor.AttributeWriter vis) {
        super.addVisitorAttributes(vis);
        vis.writeAttribute("variable", variable);
    }

    @Override
    public String getElementName() {
        return "declared-variable-access";
    }

    @Override
    public String toString() {
        // Prints as the variable itself.
        return variable.toString();
    }
}
