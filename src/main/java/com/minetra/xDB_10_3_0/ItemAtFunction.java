/*
 * Implements an item-at lookup that reads the first argument up to the requested 1-based position
 * and returns that single item as a constant result, doing all the work eagerly inside
 * createIterator.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class ItemAtFunction extends AbstractSimpleFunction {
    private static final SequenceType[] argumentTypes;

    @Override
    public boolean acceptsArity(int argc) {
        return argc == 2;
    }
    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short)350);
    }
    @Override
    protected ResultSequence createIterator(ExprInfo info, XQueryContext context, boolean ordered, ResultSequence args[]) {
        int index = 1;
        int pos = args[1].getSingleValue().asInt();
        // Positions below 1 and positions past the end both raise XPTY0004.
        if (pos <= 0) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "Invalid position in second argument to function item-at");
        } else {
            XQueryValue value;
            // Trace for position 3: value starts as item 1 with index 1, then the loop reads item
            // 2 (index 2) and item 3 (index 3) and stops. Items after the position are never read.
            for (value = args[0].nextValue(); value != null && pos != index; index++)
                value = args[0].nextValue();
            if (value != null)
                return ConstantResult.ofValue(info, context, value);
            else
                throw new MinetraXQueryErrorException(info, "XPTY0004", "Invalid position in second argument to function item-at");
        }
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
