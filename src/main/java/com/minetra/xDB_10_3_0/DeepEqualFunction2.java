/*
 * Compares two argument sequences item by item with Item.equals, pulling items lazily from both.
 * If either sequence is empty at its first item, the result is an empty sequence rather than a
 * boolean. Otherwise the result is true only when every pair matched and both sequences ran out at
 * the same step.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.BooleanValue;
import com.minetra.xquery.EmptySequenceExpr2;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

public class DeepEqualFunction2 extends BaseFunction {
    @Override
    public ResultSequence evaluate(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
        ResultSequence result1 = args[0].evaluate(context, true);
        Item value1 = result1.nextItem();
        if (value1 == null) {
            return new EmptySequenceExpr2(info, context);
        } else {
            // The second argument is evaluated only after the first has given a non-empty first
            // item.
            ResultSequence result2 = args[1].evaluate(context, true);
            Item value2 = result2.nextItem();
            if (value2 == null) {
                return new EmptySequenceExpr2(info, context);
            } else {
                // Both sequences advance together until the first mismatch, or until the first
                // runs out. For (1,2) against (1,2,3), value1 becomes null after two pairs while
                // value2 holds 3, so the result is false.
                while (value1 != null && value1.equals(value2)) {
                    value1 = result1.nextItem();
                    value2 = result2.nextItem();
                }
                // This must be final so the anonymous BooleanValue below can capture it.
                final boolean result = value1 == null && value2 == null;
                return new BooleanValue(info, context) {
                    @Override
                    public boolean getBooleanValue() {
                        return result;
                    }
                };
            }
        }
    }

    @Override
    public boolean acceptsArity(int argc) {
        return argc == 2;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short)301);
    }

    @Override
    public boolean isUpdating() {
        return false;
    }
}
