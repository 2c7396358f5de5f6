/*
 * Picks a conversion by the item's kind. Untyped nodes are parsed from their string value, and
 * other items go through asDouble. A type exception from either path becomes NaN rather than being
 * passed on.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

/*
    Returns the argument converted to a double; NaN when the argument is missing
    or cannot be converted. Function items are rejected.
*/

public class NumberFunction extends EagerArgsFunction {
    private static final SequenceType[] ARGUMENT_TYPES = { SequenceType.nodeType(XQueryValueIf.ITEM, (short) 3) };

    @Override
    public boolean acceptsArgCount(int nargs) {
        // Both the zero-argument and the one-argument forms are accepted; with no argument,
        // evaluate returns NaN rather than reading a context item.
        return nargs == 0 || nargs == 1;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        // Covers the zero-argument form and, because shortCircuitsOnEmpty is false, an empty
        // argument passed in as null.
        if (args.length == 0 || args[0] == null) {
            return new DoubleValue(Double.NaN);
        } else {
            XQueryValue arg = args[0];

            if (arg.isFunction()) {
                throw new MinetraXQueryErrorException(info, "FOTY0013", "Unable to convert a function item to a number");
            } else if (arg.isNode() && arg.getDataModelType() == MinetraXQueryValueIf.UNTYPED_ATOMIC) {
                try {
                    return new DoubleValue(arg.asString());
                } catch (MinetraXQueryTypeException e) {
                    return new DoubleValue(Double.NaN);
                }
            } else {
                try {
                    return new DoubleValue(arg.asDouble());
                } catch (MinetraXQueryTypeException e) {
                    return new DoubleValue(Double.NaN);
                }
            }
        }
    }

    @Override
    public boolean shortCircuitsOnEmpty() {
        return false;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.DOUBLE);
    }

    @Override
    public SequenceType[] getSignatures(int argc) { return ARGUMENT_TYPES;  }
}
