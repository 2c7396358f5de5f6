/*
 * Evaluates string concatenation of several operand expressions by handing them all to
 * ConcatFunction, and reports a single string as its static type. Plan visitors see each operand
 * as a child.
 */
package com.minetra.xquery;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.string.ConcatFunction;

public class StringConcatExpr extends XQueryExpr
{
  /**
   * Operands in the order they are concatenated; the array is stored as given, not copied.
   */
  private final XQueryExpr[] expressions;

  public StringConcatExpr(ExprInfo exprInfo, XQueryExpr[] expressions)
  {
    super(exprInfo);
    this.expressions = expressions;
  }

  public String getElementName()
  {
    return "string-concat";
  }

  public ResultSequence evaluate(QueryContext2 context, boolean ordered)
  {
    // The operand expressions are passed unevaluated; ConcatFunction evaluates them with this
    // context.
    return new ConcatFunction().evaluate(exprInfo, context, ordered, expressions);
  }

  public SequenceType getSequenceType()
  {
    // Same type code as StringLiteralExpr.
    return SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING);
  }

  /**
   * Visits each operand in array order, so plan output follows concatenation order.
   */
  public void visitChildren(PlanVisitor etvn)
  {
    for (XQueryExpr expr : expressions)
    {
      etvn.visit(expr);
    }
  }
}
