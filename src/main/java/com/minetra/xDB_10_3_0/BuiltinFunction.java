package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

/**
 * Representation of a builtin function.
 *
 */
public interface BuiltinFunction {

    /**
     * Evaluate the builtin function.
     * @param info the xquery expression info
     * @param context the current xquery execution context
     * @param ordered if the result needs to be in document order
     * @param arguments as being provided by the function caller
     * @return a result sequence containing the results for the function call
     */
    ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean ordered, XQueryExpr[] arguments);
    
    /**
     * The number of arguments of the function.
     * @param argc the number of arguments
     * @return true if the function can be invoked with argc arguments.
     */
    boolean acceptsArity(int argc);
    
    /**
     * Get the result type of the builtin function, null if unknown
     * @return the promised resultType
     */
    SequenceType getResultType();

    /**
     * True if the function carries out any updates.
     * @return true if the function performs updates
     */
    boolean isUpdating();

    
    /**
     * True if the function has side effects, meaning that even if
     * the results of the function call are not needed, the function
     * should be executed anyway
     * @return true if the function has side effects
     */
    boolean hasSideEffects();

}
