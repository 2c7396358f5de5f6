/*
 * Leaf expression for a string literal: the Java string is wrapped in a StringValue once at
 * construction, and each evaluate returns a constant result over that same value.
 */
package com.minetra.xquery;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xquery.context.QueryContext2;

/**
 * String literal expression; evaluates to a string item, like "abcde".
 */
public class StringLiteralExpr extends XQueryExpr
{
  /**
   * The string constant
   */
  private final StringValue value;

  /**
   * Constructor.
   */
  public StringLiteralExpr(ExprInfo exprInfo, String value)
  {
    super(exprInfo);
    this.value = new StringValue(value);
  }

  public SequenceType getSequenceType()
  {
    return SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING);
  }

  public ResultSequence evaluate(QueryContext2 context, boolean ordered)
  {
    return ConstantResult.create(exprInfo, context, value);
  }

  public void visitAttributes(PlanVisitor.AttributeSink etvn)
  {
    super.visitAttributes(etvn);
    etvn.setAttribute("value", value);
  }

  /**
   * A literal has no child expressions, so nothing is visited; its text reaches plan visitors only
   * as the value attribute.
   */
  public void visitChildren(PlanVisitor etvn)
  {
  }

  public String toDisplayString()
  {
    // Quotes the text for display, so abc shows as "abc" while toString gives abc.
    return value != null ? "\"" + value + "\"" : "null";
  }

  public String toString()
  {
    return value != null ? value.asString() : "null";
  }

  public String getElementName()
  {
    return "string";
  }
}
