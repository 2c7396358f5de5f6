/*
 * Implements the parent axis step. createResult wraps the operand in a result whose getValue maps
 * the operand's first value to that node's parent, and getType reports exactly one node.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SimpleResult;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

public class ParentAxisExpr extends UnaryExpr
{

  public ParentAxisExpr(ExprInfo info, XQueryExpr e1)
  {
    super(info, e1);
  }

  public XQueryResult createResult(XQueryContext context, boolean ordered)
  {
    // The ordered flag is ignored here, because getValue always evaluates the operand with
    // ordering on.
    return new ParentAxisResult(info, context);
  }

  public SequenceType getType()
  {
    return SequenceType.NODE_ONE;
  }

  private class ParentAxisResult extends SimpleResult
  {

    public ParentAxisResult(ExprInfo info, XQueryContext context)
    {
      super(info, context);
    }

    /**
     * Re-evaluates the operand on every call and uses only its first value. Returns null when the
     * operand yields nothing.
     */
    public XQueryValueIf getValue()
    {
      XQueryResult result = ParentAxisExpr.this.expr.createResult(context, true);
      XQueryValueIf value = result.getValue();
      if (value == null) {
        return null;
      }

      // A value that has no parent is handed back as whatever getXQueryParentNode returns for it.
      return value.getXQueryParentNode();
    }

  }

  public String getElementName()
  {
    return "parent";
  }

}
