/*
 * Compares two sequences item by item for deep equality, optionally under a collation given as a
 * third argument. evaluateSequence wraps the evaluated argument sequences in a
 * DeepEqualExpression. Its single item is computed by walking both sequences in step until a pair
 * differs or both end. A function item in either sequence raises FOTY0015.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.BaseIterator;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.XQueryContext;

public class DeepEqualFunction extends AbstractSimpleFunction {

    private static final SequenceType[] argTypes = new SequenceType[]{
            SequenceType.ITEM_STAR,
            SequenceType.ITEM_STAR,
            SequenceType.ATOMIC_318,
    };

    public boolean acceptsArity(int nargs) {
        // With two arguments the static default collation is used; with three, the collation comes
        // from the third argument.
        return (nargs == 2 | nargs == 3);
    }

    private static class DeepEqualExpression extends BaseIterator {
        private Collation collation;
        private final ResultSequence leftArg;
        private final ResultSequence rightArg;

        DeepEqualExpression(ExprInfo ei, XQueryContext xctx, boolean ordered, ResultSequence[] args) {
            super(ei, xctx);
            // The collation is resolved once, at construction, before either sequence is read.
            if (args.length == 2)
                collation = xctx.getStaticContext().getDefaultCollation();
            else
                collation = TypeConverter.getCollation(ei, args[2].getSingleItem(), xctx);
            leftArg = args[0];
            rightArg = args[1];
        }

        public Item getSingleItem() {
            boolean result = true;
            Item leftItem, rightItem;
            // Each round pulls one item from each sequence. Unequal lengths appear as a null on
            // one side, and that null is passed to TypeConverter.deepEqual with the other item.
            // For example, (1, 2) against (1) compares 2 with null in the second round.
            while (true) {
                leftItem = leftArg.nextItem();
                rightItem = rightArg.nextItem();
                if (leftItem == null && rightItem == null)
                    return BooleanValue.fromBoolean(result);
                // Comparison happens only when neither side is a function item, and a null side
                // counts as not a function.
                if ((leftItem == null || !leftItem.isFunction()) && (rightItem == null || !rightItem.isFunction())) {
                    result = TypeConverter.deepEqual(leftItem, rightItem, collation);
                    if (result)
                        continue;
                } else
                    throw new MinetraXQueryErrorException(getExprInfo(), "FOTY0015", "Function item argument not allowed");
                // Reached only after deepEqual returned false, so this always yields false.
                return BooleanValue.fromBoolean(result);
            }
        }
    }


    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 301);
    }

    protected ResultSequence evaluateSequence(ExprInfo ei, XQueryContext xctx, boolean ordered, ResultSequence[] args) {
        ResultSequence res = new DeepEqualExpression(ei, xctx, ordered, args);
        return res;
    }

    public SequenceType[] getArgumentTypes(int nargs) {
        return DeepEqualFunction.argTypes;
    }
}
