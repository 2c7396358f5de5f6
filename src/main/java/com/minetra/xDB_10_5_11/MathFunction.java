/*
 * Implements a family of numeric functions, selected by the code passed to the constructor.
 * acceptsArgCount, getSignatures, getResultType and evaluate all switch on that same code, so a
 * new operation needs a constant and a case in each of them. evaluate converts each argument with
 * asDouble and wraps the java.lang.Math result in a DoubleValue.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class MathFunction extends EagerArgsFunction {
    private static final SequenceType[] ONE_NUMBER_ARGS = {SequenceType.atomicType(MinetraXQueryValueIf.DOUBLE, (short) 3)};
    private static final SequenceType[] POW_ARGS = {
        SequenceType.atomicType(MinetraXQueryValueIf.DOUBLE, (short) 3),
        SequenceType.atomicType(XQueryValueIf.NUMERIC, (short) 0)};
    private static final SequenceType[] ATAN2_ARGS = {
        SequenceType.atomicType(MinetraXQueryValueIf.DOUBLE, (short) 0),
        SequenceType.atomicType(MinetraXQueryValueIf.DOUBLE, (short) 0)};
    /**
     * Signature for PI, which takes no arguments.
     */
    private static final SequenceType[] NO_ARGS = new SequenceType[0];

    /**
     * Operation codes; each instance holds one of them in function.
     */
    public static final short PI = 0;
    public static final short EXP = 1;
    public static final short POW10 = 2;
    public static final short LOG = 3;
    public static final short LOG10 = 4;
    public static final short POW = 5;
    public static final short SQRT = 6;
    public static final short SIN = 7;
    public static final short COS = 8;
    public static final short TAN = 9;
    public static final short ASIN = 10;
    public static final short ACOS = 11;
    public static final short ATAN = 12;
    public static final short ATAN2 = 13;

    private final short function;

    /**
     * The code is not checked here. An unknown code is accepted as a one-argument function and
     * fails only in evaluate.
     */
    public MathFunction(short func) {
        function = func;
    }

    @Override
    public boolean acceptsArgCount(int argc) {
        // PI takes no arguments, POW and ATAN2 take two, and every other code takes one.
        switch(function) {
            case PI:
                return argc == 0;
            case POW:
            case ATAN2:
                return argc == 2;
            default:
                return argc == 1;
        }
    }

    @Override
    public SequenceType getResultType() {
        // PI and ATAN2 always yield exactly one double. The other codes use the same sequence type
        // that ONE_NUMBER_ARGS declares for its argument.
        if (function == PI || function == ATAN2) {
            return SequenceType.atomicSingleType(MinetraXQueryValueIf.DOUBLE);
        } else {
            return SequenceType.atomicType(MinetraXQueryValueIf.DOUBLE, (short) 3);
        }
    }

    @Override
    protected XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        double argument1, argument2;
        switch(function) {
            case PI:
                return new DoubleValue(Math.PI);
            case EXP:
                return new DoubleValue(Math.exp(args[0].asDouble()));
            case POW10:
                // Ten raised to the argument; for example, 2 gives 100.0.
                return new DoubleValue(Math.pow(10, args[0].asDouble()));
            case LOG:
                // Natural logarithm; LOG10 below uses base ten.
                return new DoubleValue(Math.log(args[0].asDouble()));
            case LOG10:
                return new DoubleValue(Math.log10(args[0].asDouble()));
            case POW:
                argument1 = args[0].asDouble();
                argument2 = args[1].asDouble();
                // Math.pow returns NaN for a base of 1 or -1 with an infinite exponent, and for
                // any NaN exponent. These branches return 1 instead; for example, pow(-1, +INF)
                // gives 1.0. A base of -1 with a NaN exponent still falls through and yields NaN.
                if (((argument2 == Double.POSITIVE_INFINITY) ||
                     (argument2 == Double.NEGATIVE_INFINITY)) &&
                    ((argument1 == 1) || (argument1 == -1))) {
                    return new DoubleValue(1);
                } else if (Double.isNaN(argument2) && argument1 == 1) {
                    return new DoubleValue(1);
                } else {
                    return new DoubleValue(Math.pow(args[0].asDouble(), args[1].asDouble()));
                }
            case SQRT:
                return new DoubleValue(Math.sqrt(args[0].asDouble()));
            case SIN:
                return new DoubleValue(Math.sin(args[0].asDouble()));
            case COS:
                return new DoubleValue(Math.cos(args[0].asDouble()));
            case TAN:
                return new DoubleValue(Math.tan(args[0].asDouble()));
            case ASIN:
                return new DoubleValue(Math.asin(args[0].asDouble()));
            case ACOS:
                return new DoubleValue(Math.acos(args[0].asDouble()));
            case ATAN:
                return new DoubleValue(Math.atan(args[0].asDouble()));
            case ATAN2:
                // The order is y then x, as in Math.atan2; atan2(1, 1) gives about 0.785.
                return new DoubleValue(Math.atan2(args[0].asDouble(), args[1].asDouble()));
            default:
                // Reached only for a code outside the constants above.
                throw new MinetraXQueryInternalException(info, "Unexpected math function " + function);
        }
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        // Kept in step with acceptsArgCount; argc itself is not consulted.
        switch (function) {
            case PI:
                return NO_ARGS;
            case POW:
                return POW_ARGS;
            case ATAN2:
                return ATAN2_ARGS;
            default:
                return ONE_NUMBER_ARGS;
        }
    }
}
