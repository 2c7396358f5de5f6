/*
 * Base for expressions with two operand subexpressions, which accept passes to the visitor first
 * then second, skipping any operand that is null.
 */
package com.minetra.xquery;

public abstract class BinaryExpr extends XQueryExpr {
  protected final XQueryExpr first, second;

  public BinaryExpr(ExprInfo info, XQueryExpr e1, XQueryExpr e2) {
    super(info);
    this.first = e1;
    this.second = e2;
  }

  @Override
  public void accept(ExprVisitor visitor) {
    if (first != null) {
      visitor.visit(first);
    }
    if (second != null) {
      visitor.visit(second);
    }
  }
}
