/*
 * Computes the average score of the items an expression yields and holds it as one double value,
 * evaluating the expression only on the first read and caching the result. importInto rebuilds a
 * still-unevaluated binding against a clone of the target context, or copies this binding once the
 * value exists.
 */
package com.minetra.xquery.context;

import com.minetra.error.MinetraException;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.types.XQueryDoubleValue;
import com.minetra.xquery.types.XQueryValueIf;

public class ScoreBinding extends SimpleBinding
{
  private final XQueryExpr expr;
  private final XQueryContext context;
  private XQueryValueIf value;

  public ScoreBinding(XQueryExpr expr, XQueryContext context)
  {
    this.expr = expr;
    this.context = context;
  }

  protected XQueryValueIf getValue()
  {
    // Computed once and cached; later calls return the same value.
    if (value == null)
    {
      XQueryResult result = expr.createResult(context, false);
      double score = 0;
      XQueryValueIf v;
      int n = 0;
      while ((v = result.getNext()) != null)
      {
        score += v.getScore();
        n++;
      }
      if (n > 0)
      {
        // Average score over all items; an empty result gives 0. Example: scores 0.2 and 0.6 give
        // 0.4.
        score /= n;
      }
      value = new XQueryDoubleValue(score);
    }
    return value;
  }

  public Binding importInto(XQueryContext targetContext)
  {
    if (value == null)
    {
      // Nothing is evaluated yet, so the new binding will evaluate the expression against the
      // cloned target context when it is first read.
      return new ScoreBinding(expr, targetContext.clone(true));
    }
    try
    {
      // The value is already computed, so this binding is copied rather than rebuilt.
      ScoreBinding binding = (ScoreBinding) clone();
      return binding;
    }
    catch (CloneNotSupportedException e)
    {
      throw new MinetraException(2, e);
    }
  }
}
