/*
 * Evaluates to a single function item that refers to the FunctionDefinition captured at
 * construction, so a named function can be passed around as a value. Each createResult returns a
 * SimpleResult whose getValue builds a fresh XQueryFunction from the current context and that
 * definition. The static type is reported as any function item, not as the definition's own
 * signature.
 */
package com.minetra.xquery.functions;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SimpleResult;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryFunction;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Create a function that acts as a value.
 *
 *
 */

public class FunctionItemExpr extends XQueryExpr {

  private final FunctionDefinition functionDefinition;

  public FunctionItemExpr(ExprInfo info, final FunctionDefinition functionDefinition) {
    super(info);
    this.functionDefinition = functionDefinition;
  }

  /** {@inheritDoc} */
  public String getElementName() {
    return "FunctionItemExpr";
  }

  public XQueryResult createResult(XQueryContext context, boolean ordered) {
    return new FunctionItemExprResult(context);
  }

  /** Returns a single function item of any type. */
  public SequenceType getType() {
    return SequenceType.ANY_FUNCTION;
  }

  private final class FunctionItemExprResult extends SimpleResult {

    public FunctionItemExprResult(XQueryContext context) {
      super(FunctionItemExpr.this.info, context);
    }

    public XQueryValueIf getValue() {
      return new XQueryFunction(context, null, functionDefinition, false);
    }

  }

}
