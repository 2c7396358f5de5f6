/*
 * Returns the number of parameters of a function item as an integer, and raises XPTY0004 when the
 * argument is absent or not a function.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public class FunctionArity extends EagerArgsFunction
{
    /**
     * The single argument may be any function; the same array serves every call because
     * getSignatures ignores argc.
     */
    private static final SequenceType[] argTypes = {SequenceType.ANY_FUNCTION};

    @Override
    public boolean acceptsArgCount(final int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluate(final ExprInfo info, final QueryContext2 context, final XQueryValue[] args) {
        // An absent argument is rejected here together with non-function values, with the same
        // XPTY0004 error.
        if (args[0] != null && args[0].isFunction()) {
            final MinetraXQueryFunctionIf function = args[0].asFunction();
            return IntegerValue.create(function.getArity());
        }
        throw new MinetraXQueryErrorException(info, "XPTY0004", "Invalid function input");
    }

    @Override
    public boolean shortCircuitsOnEmpty() {
        return false;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.INTEGER);
    }

    @Override
    public SequenceType[] getSignatures(final int argc) {
        return FunctionArity.argTypes;
    }
}
