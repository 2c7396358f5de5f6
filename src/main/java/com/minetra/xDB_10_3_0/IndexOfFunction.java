/*
 * Implements an index-of search: it streams the first argument and returns the 1-based position of
 * each item that compares equal to the single search item under a collation. The collation is the
 * static default when only two arguments are given; otherwise it is resolved from the third
 * argument. The collation and the search item are both fixed in the constructor.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.XQueryContext;

public class IndexOfFunction extends AbstractSimpleFunction {
    private static final SequenceType argumentTypes[];

    @Override
    public boolean acceptsArity(int argc) {
        return argc == 3 || argc == 2;
    }
    private static class IndexOfIterator extends ResultSequence {
        @Override
        public XQueryValue nextValue() {
            XQueryValue value;
            do {
                value = sequence.nextValue();
                if (value == null)
                    return null;
                index++;
            } while (searchItem.compare(value, collation) != 0);
            return IntegerFactory.fromInt(index);
        }
        IndexOfIterator(ExprInfo info, XQueryContext context, ResultSequence args[]) {
            super(info, context);
            if (args.length < 3) {
                collation = context.getStaticContext().getDefaultCollation();
            } else {
                XQueryValue value = args[2].getSingleValue();
                collation = TypeConverter.getCollation(info, value, context);
            }
            sequence = args[0];
            searchItem = args[1].getSingleValue();
            index = 0;
        }
        private final ResultSequence sequence;
        Collation collation;
        XQueryValue searchItem;
        int index;
        
        @Override
        public int getEstimatedSize() {
            return 7;
        }
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType((short)305, (short)1);
    }
    @Override
    protected ResultSequence createIterator(ExprInfo info, XQueryContext context, boolean ordered, ResultSequence args[]) {
        return new IndexOfIterator(info, context, args);
    }
    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return argumentTypes;
    }
    static {
        argumentTypes = (
		(new SequenceType[] {
                SequenceType.atomicType((short)348, (short)1), SequenceType.atomicSingleType((short)348), SequenceType.COLLATION
            })
		);
    }
}
