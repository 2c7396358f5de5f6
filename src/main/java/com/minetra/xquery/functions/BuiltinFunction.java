/*
 * Contract for natively implemented functions: evaluate receives the unevaluated argument
 * expressions, while the other methods report accepted arities, result and parameter types, and
 * whether the function is updating or side-effecting.
 */
package com.minetra.xquery.functions;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

public interface BuiltinFunction {
   ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean ordered, XQueryExpr[] args);

   boolean acceptsArgCount(int argc);

   SequenceType getResultType();

   SequenceType[] getSignatures(int argc);

   boolean isUpdating();

   boolean isSideEffecting();
}
