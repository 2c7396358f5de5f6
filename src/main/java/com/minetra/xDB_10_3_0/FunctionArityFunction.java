/*
 * Implements a one-argument builtin that returns the arity of a function item as an integer.
 * Evaluation is eager and never deferred; the result is declared with type code 305, the same code
 * FunctionLookupFunction requires for its arity argument.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryFunctionIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class FunctionArityFunction extends EagerBuiltinFunction {

    /**
     * Shared by every call, since getArgumentTypes ignores the arity it is given.
     */
    private static final SequenceType[] argumentTypes = {SequenceType.ANY_FUNCTION};

    @Override
    public boolean isValidArity(int numArgs) {
        return numArgs == 1;
    }

    @Override
    public Item evaluate(ExprInfo exprInfo, XQueryContext ctx, Item[] args) {
        // A null or non-function argument raises XPTY0004 rather than yielding empty, so the
        // caller gets an integer arity or an error.
        if (args[0] == null || !args[0].isFunction()) {
            throw new MinetraXQueryErrorException(exprInfo, "XPTY0004", "Invalid function input");
        }

        MinetraXQueryFunctionIf functionIf = args[0].asFunction();
        // The count comes from the function interface itself, so a two-parameter function yields
        // 2.
        return IntegerValue.fromInt(functionIf.getArity());
    }

    @Override
    public boolean isDeferrable() {
        return false;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 305);
    }

    @Override
    public SequenceType[] getArgumentTypes(int arity) {
        return FunctionArityFunction.argumentTypes;
    }
}
