/*
 * Base for functions whose arguments are checked against a per-function signature before the body
 * runs. createResult evaluates each argument, wraps any argument whose static type does not match
 * in a runtime type assertion, and hands the checked results to callTyped.
 */
package com.minetra.xquery.functions;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;

/**
 * Function that only accepts arguments of the right type.
 */
public abstract class TypeCheckedFunction implements FunctionIf {

    /**
     * Create an XQueryResult that implements this function
     */
    public final XQueryResult createResult(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr args[]) {
        XQueryResult[] res = new XQueryResult[args.length];
        // The signature must have at least as many entries as there are arguments, or the loop
        // reads past its end.
        SequenceType[] types = getTypes(args.length);
        for (int i = 0; i < args.length; i++) {
            if (args[i].getType().matches(types[i])) {
                res[i] = args[i].createResult(context, ordered);
            } else {
                String message = "Illegal type in parameter {0} to {1}";
                // When an atomic type is expected but the argument may hold nodes, it is atomized
                // first so the assertion checks the atomized values. The message is filled with
                // the 1-based parameter position and the function name.
                if (types[i].isAtomic() && !args[i].getType().isAtomic()) {
                    res[i] = args[i].createResult(context, ordered).atomize().assertType(args[i].getInfo(), message, new Object[]{Integer.valueOf(i + 1), info.getFunctionQName()}, types[i], true);
                } else {
                    res[i] = args[i].createResult(context, ordered).assertType(args[i].getInfo(), message, new Object[]{Integer.valueOf(i + 1), info.getFunctionQName()}, types[i], true);
                }
            }
        }
        return callTyped(info, context, ordered, res);
    }

    /**
     * Evaluate the function with typechecked arguments
     */
    protected abstract XQueryResult callTyped(ExprInfo info, XQueryContext context, boolean ordered, XQueryResult[] args);

    /**
     * return the types for the arguments
     */
    public abstract SequenceType[] getTypes(int argc);

    /**
     * @return false
     */
    public boolean isUpdating() {
        return false;
    }
}
