/*
 * Expression that yields one fixed value: each evaluate builds a fresh SingleValueIterator, so
 * every evaluation returns the stored value once and then ends.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

public class SingleValueExpr extends XQueryExpr
{

  private final XQueryValue value;

  public SingleValueExpr(ExprInfo exprInfo, XQueryValue value)
  {
    super(exprInfo);
    this.value = value;
  }

  public String getElementName()
  {
    return "single-value";
  }

  public ResultSequence evaluate(QueryContext2 context, boolean ordered)
  {
    return new SingleValueIterator(exprInfo, context, value);
  }

  public SequenceType getSequenceType()
  {
    return SequenceType.ITEM_ONE;
  }

  private static class SingleValueIterator extends ResultSequence
  {

    private boolean atEnd;

    XQueryValue resultValue;

    public SingleValueIterator(ExprInfo exprInfo, QueryContext2 context, XQueryValue resultValue)
    {
      super(exprInfo, context);
      this.resultValue = resultValue;
    }

    public XQueryValue nextItem()
    {
      // atEnd flips on the first call, so a second call returns null; if the stored value is null,
      // the sequence is empty from the start.
      if (!atEnd)
      {
        atEnd = true;
        return resultValue;
      }
      return null;
    }

    public int getFlags()
    {
      return 0;
    }
  }
}
