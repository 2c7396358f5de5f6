/*
 * Implements unary plus as a one-argument function that hands back its argument unchanged, with
 * the argument and the result both declared as a single atomic value of the same type code.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class UnaryPlusFunction extends EagerBuiltinFunction {

    /**
     * getArgumentTypes returns this same array whatever arity it is given.
     */
    private static final SequenceType[] argTypes = new SequenceType[]{
            SequenceType.atomicSingleType((short) 450)
    };

    public boolean acceptsArity(int nargs) {
        return nargs == 1;
    }

    /**
     * Returns the argument itself, with no conversion. The declared argument type limits which
     * values reach here.
     */
    public Item evaluate(ExprInfo ei, XQueryContext xctx, Item[] args) {
        return args[0];
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 450);
    }

    public SequenceType[] getArgumentTypes(int nargs) {
        return UnaryPlusFunction.argTypes;
    }
}
