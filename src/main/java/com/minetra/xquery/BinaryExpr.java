package com.minetra.xquery;

/**
 * The base class for all binary operator expressions.
 */
public abstract class BinaryExpr extends XQueryExpr
{

  /**
   * Both operands.
   */
  protected final XQueryExpr firstOperand, secondOperand;

  /**
   * Constructor.
   */
  public BinaryExpr(ExprInfo exprInfo, XQueryExpr firstOperand, XQueryExpr secondOperand)
  {
    super(exprInfo);
    this.firstOperand = firstOperand;
    this.secondOperand = secondOperand;
  }

  // Описана в XQueryExpr.
  public void visitChildren(PlanVisitor etvn)
  {
    // Either operand may be null; a null operand is skipped rather than visited.
    if (firstOperand != null)
    {
      etvn.visit(firstOperand);
    }
    if (secondOperand != null)
    {
      etvn.visit(secondOperand);
    }
  }
}
