package com.minetra.xquery.context;

import com.minetra.xquery.ExpressionTreeVisitable;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.parser.Variable;

/**
 * Definition of a library-level variable: its expression and the number of local variable slots
 * that expression needs when evaluated.
 */
public final class DeclaredVarDef implements ExpressionTreeVisitable
{
  private final Variable variable;

  private final XQueryExpr expr;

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
   * Exposes the name and the external and private flags as attributes of the "variable" element.
   */
  public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget xmlNode)
  {
    xmlNode.addAttribute("variable", variable);
    xmlNode.addAttribute("external", isExternal());
    xmlNode.addAttribute("private", isPrivate());
  }

  public String getElementName()
  {
    return "variable";
  }

  /**
   * Only the initializing expression is visited as a child.
   */
  public void traverseSubtree(ExpressionTreeVisitorIf visitor)
  {
    visitor.accept(expr);
  }
}
