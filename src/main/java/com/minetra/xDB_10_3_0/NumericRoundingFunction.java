/*
 * Applies one of five numeric operations to a numeric argument, chosen by the operator code given
 * at construction. Codes 0 to 4 select abs, ceiling, floor, round and round-half-to-even. Only
 * code 4 accepts a second precision argument, and an empty first argument yields null.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class NumericRoundingFunction extends EagerBuiltinFunction {

    private static final SequenceType[] singleArgTypes = new SequenceType[]{
            SequenceType.atomicType((short) 450, (short) 3)
    };
    private static final SequenceType[] doubleArgTypes = new SequenceType[]{
            SequenceType.atomicType((short) 450, (short) 3),
            SequenceType.atomicType((short) 450, (short) 0)
    };

    private final short operator;

    public NumericRoundingFunction(short operator) {
        this.operator = operator;
    }

    public boolean acceptsArity(int nargs) {
        // Arity two is accepted only for operator 4; every other operator takes exactly one
        // argument.
        return nargs == 1 || (operator == 4 && nargs == 2);
    }

    public Item evaluate(ExprInfo ei, XQueryContext xctx, Item[] args) {
        // An empty first argument returns null before any numeric conversion or operator check.
        if (args[0] == null)
            return null;
        NumericValue arg = args[0].asNumeric();
        switch (operator) {
            case 0:
                return arg.abs();
            case 1:
                return arg.ceiling();
            case 2:
                return arg.floor();
            case 3:
                return arg.round();
            case 4:
                // With one argument the value is rounded with no precision. With two, an empty
                // precision raises XPTY0004 instead of defaulting; otherwise the precision is read
                // as an integer.
                if (args.length == 1)
                    return arg.roundHalfToEven();
                else if (args[1] == null)
                    throw new MinetraXQueryErrorException(ei, "XPTY0004", "empty second argument to round-half-to-even");
                else
                    return arg.roundHalfToEvenWithPrecision(args[1].asInteger());
            default:
                throw new MinetraXQueryInternalException(ei, "Unexpected numeric operator " + operator);
        }
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 450);
    }

    public SequenceType[] getArgumentTypes(int nargs) {
        // The signature is chosen by arity for operators 3 and 4. Every other operator always
        // reports the single-argument array.
        if (operator == 3 || operator == 4)
            return nargs == 2 ? doubleArgTypes : singleArgTypes;
        else
            return singleArgTypes;
    }
}
