/*
 * Checks the operand's result against a declared sequence type; the flag picks between a
 * type-declaration check and a treat-as check, which differ only in message and error code.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.QueryContext2;

public class TreatAsExpr extends SingleOperandExpr
{

  private final SequenceType type;

  private final boolean typeAssertion;

  public TreatAsExpr(ExprInfo exprInfo, SequenceType type, XQueryExpr operand, boolean typeAssertion)
  {
    super(exprInfo, operand);
    this.type = type;
    this.typeAssertion = typeAssertion;
  }

  public ResultSequence evaluate(QueryContext2 context, boolean ordered)
  {
    if (typeAssertion)
      return operand.evaluate(context, ordered).checkTypeWithCode(exprInfo, "type declaration failed", new Object[]
        {}, type, false, "XPTY0004");
    else
      return operand.evaluate(context, ordered).checkTypeWithCode(exprInfo, "treat as failed", new Object[]
        {}, type, false, "XPDY0050");
  }

  public SequenceType getSequenceType()
  {
    // Reports the declared type rather than the operand's own static type.
    return type;
  }

  @Override
  public String getElementName()
  {
    return "treat-as";
  }

}
