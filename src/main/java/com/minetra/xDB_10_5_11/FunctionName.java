/*
 * Returns the name of a function item as a QName. Inline or anonymous functions give the empty
 * sequence instead, and an argument that is absent or not a function raises XPTY0004.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.context.XQueryFunctionDefinition;
import com.minetra.xquery.functions.EagerArgsFunction;

public class FunctionName extends EagerArgsFunction
{
    private static final SequenceType[] argTypes;

    @Override
    public boolean acceptsArgCount(final int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluate(final ExprInfo info, final QueryContext2 context, final XQueryValue[] args) {
        if (args[0] != null && args[0].isFunction()) {
            final FunctionItem function = (FunctionItem)args[0].asFunction();
            // The user definition is null for functions that are not user-defined, which is why
            // the inline check below tests for null first.
            final XQueryFunctionDefinition userFunction = function.getDefinition().getUserFunction();
            // Inline and anonymous functions have no name
            if ((userFunction != null && userFunction.isInlineDef()) || function.isAnonymous()) {
                return null;
            }
            // Every other function item returns the name it holds, converted to a QName value.
            return QNameValue.fromQName(function.getName());
        }
        else {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "Invalid function input");
        }
    }

    @Override
    public boolean shortCircuitsOnEmpty() {
        return false;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.QNAME, (short)3);
    }

    @Override
    public SequenceType[] getSignatures(final int argc) {
        return FunctionName.argTypes;
    }

    static {
        // The single argument may be any function, and the same array is returned for every argc.
        argTypes = new SequenceType[] { SequenceType.ANY_FUNCTION };
    }
}
