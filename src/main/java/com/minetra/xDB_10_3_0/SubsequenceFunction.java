/*
 * Returns part of a sequence given a 1-based start and, optionally, a length. Both numbers are
 * converted through toNumeric().toIntegral() to longs. The two-argument form hands only the start
 * to subsequenceFrom. The three-argument form first clamps a start below 1 and then calls
 * subsequence.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class SubsequenceFunction extends AbstractSimpleFunction {
    private static final SequenceType[] argumentTypes = new SequenceType[]{SequenceType.ITEM_STAR, SequenceType.atomicSingleType((short)303), SequenceType.atomicSingleType((short)303)};

    @Override
    public boolean acceptsArity(int argc) {
        return argc == 2 || argc == 3;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    protected ResultSequence evaluate(ExprInfo info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        long start;
        ResultSequence res;
        long length;
        if (args.length == 2) {
            res = args[0];
            // In the two-argument form the start is passed through without clamping.
            start = args[1].getSingleItem().toNumeric().toIntegral().asLong();
            return res.subsequenceFrom(start);
        } else {
            res = args[0];
            // Only the first item of the start and length arguments is read.
            Item startVal = args[1].nextItem();
            start = startVal.toNumeric().toIntegral().asLong();
            Item lengthVal = args[2].nextItem();
            length = lengthVal.toNumeric().toIntegral().asLong();
            // a start before position 1 shortens the length by the same amount
            if (start <= 0L) {
                // A start below 1 is moved to 1, and the length shrinks by the positions that lie
                // before 1. With start -1 and length 5, the length becomes 5 + (-1 - 1) = 3, which
                // covers positions 1 to 3.
                length += start - 1L;
                start = 1L;
            }

            // Here start is at least 1. The length may be zero or negative when the original range
            // lies entirely before position 1.
            return res.subsequence(start, length);
        }
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return argumentTypes;
    }
}
