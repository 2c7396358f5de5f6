/*
 * Implements fn:deep-equal by walking both argument sequences in lockstep and comparing each pair
 * with TypeConverter.deepEqual under a collation. The collation is the static context's default
 * when two arguments are given, and otherwise comes from the single item of the third argument.
 * Comparison is deferred to getSingleItem of a OnceIterator and stops at the first unequal pair or
 * when both sides run out.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.BooleanValue;
import com.minetra.xDB_10_5_11.Collation;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

/**
 * fn:deep-equal
 */
public class DeepEqual extends ArgumentCheckedFunction {

    /**
     * Returned for either arity, so the collation type always sits in third place.
     */
    private static final SequenceType[] ARG_TYPES = {
        SequenceType.ITEM_STAR, SequenceType.ITEM_STAR, SequenceType.ATOMIC_318
    };

    @Override
    public boolean acceptsArgCount(int n) {
        return n == 2 | n == 3;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.BOOLEAN);
    }


    @Override
    public SequenceType[] getSignatures(int argCount) {
        return ARG_TYPES;
    }

// ACTION INNER CLASS

    private static class DeepEqualSequence extends OnceIterator {
        private Collation collator;
        private final ResultSequence firstArg;
        private final ResultSequence secondArg;

        DeepEqualSequence(ExprInfo info, QueryContext2 qc, boolean evalLastToo, ResultSequence[] args) {
            super(info, qc);

            // The collation is resolved eagerly in the constructor, before any item is compared;
            // for three arguments only the single item of args[2] is read.
            if (args.length == 2) {
                collator = qc.getStaticContext().getDefaultCollation();
            } else {
                XQueryValue v = args[2].getSingleItem();
                collator = TypeConverter.getCollation(info, v, qc);
            }
            this.firstArg = args[0];
            this.secondArg = args[1];
        }

        @Override
        public XQueryValue getSingleItem() {
            //not the most efficient way but for now ok
            boolean result = true;
            while (true) {
                XQueryValue item1 = firstArg.nextItem();
                XQueryValue item2 = secondArg.nextItem();
                // The sequences are equal only when both inputs end on the same step. If just one
                // side is exhausted, its null is passed on to TypeConverter.deepEqual, which
                // decides the mismatch.
                if (item1 == null && item2 == null) {
                    break;
                }
                // A function item on either side raises FOTY0015 before that pair is compared,
                // even if every earlier pair matched.
                if ((item1 != null && item1.isFunction()) || (item2 != null && item2.isFunction())) {
                    throw new MinetraXQueryErrorException(getExprInfo(), "FOTY0015", "Function item argument not allowed");
                }
                if (!TypeConverter.deepEqual(item1, item2, collator)) {
                    result = false;
                    break;
                }
            }
            return BooleanValue.valueOf(result);
        }
    }

    @Override
    protected ResultSequence invoke(
        final ExprInfo info, final QueryContext2 qc, boolean evalLastToo, ResultSequence[] args) {
        return new DeepEqualSequence(info, qc, evalLastToo, args);


    }
}
