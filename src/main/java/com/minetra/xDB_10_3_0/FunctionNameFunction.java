/*
 * Returns the QName of a function item, or an empty result when the item wraps an inline user
 * function.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.FunctionDefinition;
import com.minetra.xquery.context.XQueryContext;

public class FunctionNameFunction extends EagerBuiltinFunction {

    private static final SequenceType[] argumentTypes = {SequenceType.ANY_FUNCTION};

    @Override
    public boolean isValidArity(int numArgs) {
        return numArgs == 1;
    }

    @Override
    public Item evaluate(ExprInfo exprInfo, XQueryContext ctx, Item[] args) {
        // Anything that is not a function item raises XPTY0004 instead of giving an empty result.
        if (args[0] == null || !args[0].isFunction()) {
            throw new MinetraXQueryErrorException(exprInfo, "XPTY0004", "Invalid function input");
        }

        // The item is cast to FunctionItem2 to reach its declaration.
        FunctionItem2 functionItem2 = (FunctionItem2) args[0].asFunction();
        FunctionDefinition ud = functionItem2.getDeclaration().getUserFunction();
        // Only user functions are checked for being inline; builtin and Java-backed items always
        // return their name.
        if (ud != null) {
            if (ud.isInlineFunction()) {
                return null;
            }
        }
        return NameResults.fromQName(functionItem2.getName());
    }

    @Override
    public boolean isDeferrable() {
        return false;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 332);
    }

    @Override
    public SequenceType[] getArgumentTypes(int arity) {
        return FunctionNameFunction.argumentTypes;
    }
}
