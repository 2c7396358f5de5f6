/*
 * Immutable definition of a library-level variable: the variable, its initialising expression, the
 * size of that expression's local scope and a private flag, which can also describe itself as a
 * plan node.
 */
package com.minetra.xquery.context;

import com.minetra.xquery.PlanVisitable;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.parser.Variable;

public final class DeclaredVarDef implements PlanVisitable
{
  private final Variable variable;

  private final XQueryExpr expr;

  /**
   * DeclaredVar uses this to size the LocalBinding array in the context where the expression is
   * evaluated.
   */
  private final int numVars; // # of variables in this expr's scope

  private final boolean privateVarDef;

  public DeclaredVarDef(Variable variable, XQueryExpr expr, int numVars, boolean privateVarDef)
  {
    this.variable = variable;
    this.expr = expr;
    this.numVars = numVars;
    this.privateVarDef = privateVarDef;
  }

  public Variable getVariable()
  {
    return variable;
  }

  public boolean isExternal()
  {
    return variable.isExternal();
  }

  public XQueryExpr getExpr()
  {
    return expr;
  }

  int getNumVars()
  {
    return numVars;
  }

  public boolean isPrivate()
  {
    return privateVarDef;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("variable: ").append(variable).append(", expr: ").append(expr);
    sb.append(", numVars: ").append(numVars);
    return sb.toString();
  }

  /**
   * Writes the variable, external and private flags as plan attributes; the expression appears as
   * the only child.
   */
  public void visitAttributes(PlanVisitor.AttributeSink xmlNode)
  {
    xmlNode.setAttribute("variable", variable);
    xmlNode.setAttribute("external", isExternal());
    xmlNode.setAttribute("private", isPrivate());
  }

  public String getElementName()
  {
    return "variable";
  }

  public void visitChildren(PlanVisitor visitor)
  {
    visitor.visit(expr);
  }
}
