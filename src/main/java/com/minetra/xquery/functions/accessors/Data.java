/*
 * Atomizes its single argument by atomizing the result the argument expression creates.
 */
package com.minetra.xquery.functions.accessors;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicFunction;
import com.minetra.xquery.functions.FunctionItemExpr;

public class Data extends DeterministicFunction {

    public XQueryResult createResult(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr args[]) {
        // The check is on the class of the argument expression, so a function item written
        // directly as the argument is rejected with FOTY0013 before anything is evaluated.
        if (args[0] instanceof FunctionItemExpr)
            throw new MinetraXQueryErrorException(info, "FOTY0013", "Function item argument not allowed");
        XQueryResult res = args[0].createResult(context, ordered).atomize();
        return res;
    }

    public boolean checkNargs(int argc) {
        return argc == 1;
    }

    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 348, (short) 1);
    }

    @Override
    public boolean isUpdating() {
        return false;
    }

}
