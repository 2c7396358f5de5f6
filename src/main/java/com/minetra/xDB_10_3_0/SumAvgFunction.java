/*
 * Sums the atomized items of the first argument, or averages them when built with avg set to true.
 * The first item sets the running value and its type. Each further item is added to it with add,
 * and items are counted in a BigInteger. For an empty input, avg gives an empty sequence, while
 * sum gives integer 0, or the single atomized item of its second argument when one is given.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.EmptySequenceExpr2;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

import java.math.BigInteger;

/*
        fn:sum and fn:avg; fn:sum optionally takes a second argument returned for an empty sequence.
*/
public class SumAvgFunction extends BaseFunction {


    /**
     * Chosen at construction; it controls the behaviour, the arity and the function name in error
     * messages.
     */
    private final boolean average;

    public SumAvgFunction(boolean avg) {
        this.average = avg;
    }

    private String getFunctionName() {
        return average ? "fn:avg()" : "fn:sum()";
    }

    @Override
    public ResultSequence evaluate(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
        ResultSequence result = args[0].evaluate(context, false).atomize();
        // Starts at one because the first item is read before the loop.
        BigInteger count = BigInteger.ONE;
        Item sumList = result.nextItem();
        if (sumList != null) {
            // Items for which isNumber is false must have type code 345 or 346, which are kept as
            // they are, or 347, which is converted to a double. Any other type raises FORG0006.
            if (!sumList.isNumber()) {
                switch (sumList.getTypeCode()) {
                    case 345:
                    case 346:
                        break;
                    case 347:
                        sumList = new DoubleValue(sumList.asDouble());
                        break;
                    default:
                        throw new MinetraXQueryTypeException(info, "FORG0006", this.getFunctionName() + " invoked on illegal argument: " + sumList.getXQueryTypeName() + " argument must support addition.");
                }
            }

            Item nextValue;
            while ((nextValue = result.nextItem()) != null) {
                count = count.add(BigInteger.ONE);

                try {
                    // A type error from add is rethrown as FORG0006, with the function name and
                    // the original message.
                    sumList = sumList.add(info, nextValue);
                } catch (MinetraXQueryTypeException e) {
                    throw new MinetraXQueryTypeException(info, "FORG0006", e, "Error in " + this.getFunctionName() + ": " + e.getMessage());
                }
            }

            // The average divides only when there is more than one item. A single item is returned
            // unchanged. For inputs 2, 4 and 6, the sum is 12, count is 3, and the result is 12
            // divided by 3.
            if (this.average && !count.equals(BigInteger.ONE)) {
                return ConstantResult.ofValue(info, context, sumList.divide(info, IntegerValue.fromBigInteger(count)));
            } else {
                return ConstantResult.ofValue(info, context, sumList);
            }
        } else if (this.average) {
            return new EmptySequenceExpr2(info, context);
        } else if (args.length < 2) {
            return ConstantResult.ofValue(info, context, IntegerValue.fromLong(0L));
        } else {
            ResultSequence zeroResult = args[1].evaluate(context, false).atomize();
            Item zeroValue = zeroResult.nextItem();
            // A second item in the atomized zero argument raises XPTY0004. When it yields no item
            // at all, zeroValue is null.
            if (zeroResult.nextItem() != null) {
                throw new MinetraXQueryErrorException(info, "XPTY0004", "invalid second argument to " + this.getFunctionName() + ": should be zero or one atomic values");
            } else {
                return ConstantResult.ofValue(info, context, zeroValue);
            }
        }
    }

    @Override
    public boolean acceptsArity(int argc) {
        return argc == 1 || !this.average && argc == 2;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short)450);
    }

    @Override
    public boolean isUpdating() {
        return false;
    }
}
