/*
 * Converts zero or one argument to a double. An absent argument, or a type error during
 * conversion, yields NaN instead of an error.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class NumberCastFunction extends EagerBuiltinFunction {

    private static final SequenceType[] argTypes = new SequenceType[]{
            SequenceType.nodeType((short) 507, (short) 3)
    };

    public boolean acceptsArity(int nargs) {
        return nargs == 0 || nargs == 1;
    }

    public Item evaluate(ExprInfo ei, XQueryContext xctx, Item[] args) {
        // Zero arguments and an empty argument both give NaN rather than an empty sequence.
        if (args.length == 0 || args[0] == null) // Return NaN
            return new DoubleValue(Double.NaN);
        // Nodes with type code 347 are parsed from their string value by the DoubleValue string
        // constructor, and NaN is returned if that throws a type exception. Every other item goes
        // through asDouble.
        if (args[0].isNode() && args[0].getTypeCode() == 347) {
            try {
                return new DoubleValue(args[0].asString());
            } catch (MinetraXQueryTypeException e) {
                return new DoubleValue(Double.NaN);
            }
        }
        else {
            try {
                return new DoubleValue(args[0].asDouble());
            } catch (MinetraXQueryTypeException e) {
                return new DoubleValue(Double.NaN);
            }
        }
    }

    public boolean isDeferrable() {
        return false;
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 303);
    }

    public SequenceType[] getArgumentTypes(int nargs) {
        return NumberCastFunction.argTypes;
    }
}
