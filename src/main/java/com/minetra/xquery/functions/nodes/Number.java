/*
 * Converts an optional argument to a double value, turning failed conversions into NaN instead of
 * errors. call returns NaN for no argument or a null one, parses the string value of nodes with
 * one particular base type, and otherwise asks the value for its double form.
 */
package com.minetra.xquery.functions.nodes;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryDoubleValue;
import com.minetra.xquery.types.XQueryValueIf;

/** Implements the <code>fn:number</code> function. */
public class Number extends SimpleFunction {

    private static final SequenceType[] SIGNATURE = {
            SequenceType.nodeType((short) 507, (short) 3),
    };

    public boolean checkNargs(int nargs) {
        // Zero arguments are accepted, though getTypes still returns the one-entry SIGNATURE.
        return nargs == 0 || nargs == 1;
    }

    public XQueryValueIf call(ExprInfo caller, XQueryContext context, XQueryValueIf[] args) {
        // Both the no-argument call and an empty argument end here, giving NaN.
        if (args.length == 0 || args[0] == null) {
            return new XQueryDoubleValue(Double.NaN);
        }

        // For nodes with the base type tested here, the string value goes through the
        // XQueryDoubleValue string constructor instead of asDouble.
        if (args[0].isNode() && args[0].getBaseType() == 347) {
            try {
                // cast to double if castable
                return new XQueryDoubleValue(args[0].asString());
            }
            catch (MinetraXQueryTypeException e) {
                return new XQueryDoubleValue(Double.NaN);
            }
        }

        // A MinetraXQueryTypeException from asDouble is caught below and becomes NaN, so it does
        // not escape.
        try {
            return new XQueryDoubleValue(args[0].asDouble());
        }
        catch (MinetraXQueryTypeException e) {
            return new XQueryDoubleValue(Double.NaN);
        }
    }

    public boolean returnsEmptySequenceOnEmptySequenceArgument() {
        return false;
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 303);
    }

    public SequenceType[] getTypes(int nargs) {
        return SIGNATURE;
    }
}
