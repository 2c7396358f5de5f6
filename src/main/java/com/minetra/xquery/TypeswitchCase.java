/*
 * Holds one clause of a typeswitch and exposes it to plan visitors as a case element, with its
 * types and variable as attributes and its return expression as the only child.
 */
package com.minetra.xquery;

import com.minetra.util.Strings;
import com.minetra.xquery.parser.Variable;

/**
 * A case clause (or the default clause) of a typeswitch expression: the sequence types it tests,
 * the variable it binds (null when it binds none) and its return expression.
 */
public class TypeswitchCase implements PlanVisitable
{
  private final Variable variable;

  private final SequenceType[] types;

  private final XQueryExpr returnExpr;

  public TypeswitchCase(Variable variable, SequenceType[] types, XQueryExpr returnExpr)
  {
    this.variable = variable;
    this.types = types;
    this.returnExpr = returnExpr;
  }

  public Variable getVariable()
  {
    return variable;
  }

  public SequenceType[] getTypes()
  {
    return types;
  }

  public XQueryExpr getReturnExpr()
  {
    return returnExpr;
  }

  // The types and the variable are attributes; only the return expression is a child.
  @Override
  public void visitAttributes(PlanVisitor.AttributeSink sink)
  {
    // The types are joined with single spaces; null types give a null attribute value.
    sink.setAttribute("type", types == null ? null : Strings.join(types, ' '));
    // The variable is handed to the sink as an object, and is null when the clause binds none.
    sink.setAttribute("variable", variable);
  }

  @Override
  public void visitChildren(PlanVisitor visitor)
  {
    visitor.visit(returnExpr);
  }

  @Override
  public String getElementName()
  {
    return "case";
  }
}
