/*
 * One class serves five rounding functions, chosen by an operator code given to the constructor.
 * evaluate returns the empty sequence for an empty first argument. Otherwise it converts that
 * argument with toNumericValue and calls the matching method on the value. Only round and
 * round-half-to-even accept a second precision argument, and acceptsArgCount and getSignatures
 * both follow that rule.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class NumericRounding extends EagerArgsFunction {

    private static final SequenceType[] UNARY_ARG_TYPES = {SequenceType.atomicType(XQueryValueIf.NUMERIC, (short) 3)};
    /**
     * Two-argument signature; getSignatures hands it out only to ROUND and ROUND_HALF_TO_EVEN when
     * argc is 2.
     */
    private static final SequenceType[] BINARY_ARG_TYPES = {SequenceType.atomicType(XQueryValueIf.NUMERIC, (short) 3),
            SequenceType.atomicType(XQueryValueIf.NUMERIC, (short) 0)};

    public static final short ABS = 0;
    public static final short FLOOR = 1;
    public static final short CEILING = 2;
    public static final short ROUND = 3;
    public static final short ROUND_HALF_TO_EVEN = 4;

    private final short operator;

    public NumericRounding(short op) {
        this.operator = op;
    }

    @Override
    public boolean acceptsArgCount(int nargs) {
        // The && binds tighter than ||, so two arguments are allowed only for ROUND and
        // ROUND_HALF_TO_EVEN; for example, ABS with argc 2 gives false.
        return nargs == 1 || nargs == 2 && (this.operator == ROUND_HALF_TO_EVEN || this.operator == ROUND);
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        // For every operator, an empty first argument yields the empty sequence before any
        // conversion.
        if (args[0] == null) {
            return null;
        }
        AtomicValue value1 = args[0].toNumericValue();

        switch (this.operator) {
            case ABS:
                return value1.abs();

            case FLOOR:
                return value1.floor();

            case CEILING:
                return value1.ceiling();

            case ROUND:
                // The one-argument form is detected by args.length, not by a null check. In the
                // two-argument form, an empty precision argument raises XPTY0004.
                if (args.length == 1) {
                    return value1.round();
                } else if (args[1] == null)
                    throw new MinetraXQueryErrorException(info, "XPTY0004", "empty second argument to round");
                else {
                    // The precision is converted with asInteger and passed unchanged to
                    // roundDigits, which does the rounding.
                    return value1.roundDigits(args[1].asInteger());
                }
            case ROUND_HALF_TO_EVEN:
                if (args.length == 1) {
                    return value1.roundHalfEven();
                } else if (args[1] == null)
                    throw new MinetraXQueryErrorException(info, "XPTY0004", "empty second argument to round-half-to-even");
                else {
                    return value1.roundDigitsHalfEven(args[1].asInteger());
                }
            default:
                // Reached only for codes outside ABS..ROUND_HALF_TO_EVEN, because the constructor
                // accepts any short.
                throw new MinetraXQueryInternalException(info, "Unexpected numeric operator " + this.operator);
        }
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(XQueryValueIf.NUMERIC);
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        if (this.operator == ROUND || this.operator == ROUND_HALF_TO_EVEN) {
            // All other operators get the one-argument signature even when argc is 2, so
            // acceptsArgCount must reject that case.
            return argc == 2 ? BINARY_ARG_TYPES : UNARY_ARG_TYPES;
        }
        return UNARY_ARG_TYPES;
    }

}
