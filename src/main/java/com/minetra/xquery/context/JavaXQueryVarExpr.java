/*
 * Expression that reads a static Java field and turns its current value into an XQuery result.
 * Each evaluation first asks the context's security policy whether the field's declaring class may
 * be used, and only then reads the field.
 */
package com.minetra.xquery.context;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.java.JavaModule;
import com.minetra.xquery.java.JavaXQueryVariable;

public class JavaXQueryVarExpr extends XQueryExpr
{
  private final JavaXQueryVariable var;

  private final String className;

  public JavaXQueryVarExpr(ExprInfo info, JavaXQueryVariable var)
  {
    super(info);
    this.var = var;
    // Computed once, then used both for the security check and as the plan attribute.
    this.className = var.getField().getDeclaringClass().getName();
  }

  public XQueryResult createResult(XQueryContext context, boolean ordered)
  {
    // Checked on every evaluation, since contexts may carry different security policies.
    if (!context.getSecurityPolicy().allowMinetraJava(className))
    {
      throw new MinetraXQuerySecurityException(info, "Query not allowed to use " + className);
    }
    try
    {
      // The null receiver reads the field as a static field; the value is read on each evaluation
      // rather than cached.
      Object object = var.getField().get(null);
      return JavaModule.createXQResult(getInfo(), context, object);
    }
    catch (IllegalArgumentException e)
    {
      // Reflection failures are wrapped with the XQuery and Java names of the variable.
      throw new MinetraXQueryInternalException(info, e, "Failed to get access Java XQuery variable " + var.getXQueryName() + "/" + var.getJavaName());
    }
    catch (IllegalAccessException e)
    {
      throw new MinetraXQueryInternalException(info, e, "Failed to access Java XQuery variable " + var.getXQueryName() + "/" + var.getJavaName());
    }
  }

  public SequenceType getType()
  {
    return var.getType();
  }

  @Override
  public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget xmlNode)
  {
    super.addAttributes(xmlNode);
    xmlNode.addAttribute("class", className);
  }

  @Override
  public String getElementName()
  {
    return "java-variable-access";
  }

}
