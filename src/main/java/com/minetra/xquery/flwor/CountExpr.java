/*
 * Implements a count clause. Each call to createResult increments a counter kept on the expression
 * object, binds the new value as an integer to the clause variable in a variable clone of the
 * context, and evaluates the wrapped expression there.
 */
package com.minetra.xquery.flwor;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.IntegerBinding;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Variable;

/**
 * A count clause is used to number the tuples in a tuple stream.
 */
public final class CountExpr extends UnaryExpr {

  private final Variable variable;

  /**
   * Never reset, so it numbers every createResult call on this expression instance, starting at 1.
   */
  private int counter = 0;

  public CountExpr(ExprInfo info, Variable variable, XQueryExpr e) {
    super(info, e);
    this.variable = variable;
  }

  @Override
  public XQueryResult createResult(XQueryContext context, boolean ordered) {
    counter++;
    XQueryContext newContext = context.getVarClone();
    IntegerBinding binding = new IntegerBinding(counter);
    newContext.setVar(variable, binding);
    return expr.createResult(newContext, ordered);
  }

  @Override
  public SequenceType getType() {
    // Adding a binding does not change what the wrapped expression yields, so its type is passed
    // through unchanged.
    return expr.getType();
  }

  @Override
  public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget etvn) {
    super.addAttributes(etvn);
    etvn.addAttribute("variable", variable);
  }

  @Override
  public String getElementName() {
    return "count";
  }

}
