/*
 * Implements removal of the item at a 1-based position by streaming the first argument and
 * skipping exactly one item.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class RemoveAtFunction extends AbstractSimpleFunction {
    private static final SequenceType[] argumentTypes;

    @Override
    public boolean acceptsArity(int argc) {
        return argc == 2;
    }
    private static class RemoveAtIterator extends ResultSequence {
        @Override
        public XQueryValue nextValue() {
            XQueryValue value;
            do {
                value = sequence.nextValue();
                if (value == null)
                    return null;
            } while (++index == position);
            return value;
        }
        RemoveAtIterator(ExprInfo info, XQueryContext context, ResultSequence args[]) {
            super(info, context);
            sequence = args[0];
            // The position is read once in the constructor, while items are only pulled as
            // nextValue asks for them.
            position = args[1].getSingleValue().asInt();
            index = 0;
        }
        private final ResultSequence sequence;
        private final int position;
        private int index;
        @Override
        public int getEstimatedSize() {
            return sequence.getEstimatedSize();
        }
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }
    @Override
    protected ResultSequence createIterator(ExprInfo info, XQueryContext context, boolean ordered, ResultSequence args[]) {
        return new RemoveAtIterator(info, context, args);
    }
    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return argumentTypes;
    }
    static {
        argumentTypes = (
		(new SequenceType[] {
                SequenceType.ITEM_STAR, SequenceType.atomicSingleType((short)305)
            })
		);
    }
}
