/*
 * Describes an extension function by its name, argument types, return type and source position,
 * with the implementation attached later through setFunc.
 */
package com.minetra.xquery.context;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.util.QNameUtil;
import com.minetra.xquery.SequenceType;

public class ExternalFunction
{
  /**
   * Not final and not set by the constructor, so getFunc returns null until setFunc has been
   * called.
   */
  private MinetraXQueryExtensionFunctionIf func;

  private final SequenceType[] signature;

  private final SequenceType returnType;

  private final QNameUtil qname;

  private final XQueryStackTraceElement info;

  public ExternalFunction(XQueryStackTraceElement info, QNameUtil qname, SequenceType[] signature, SequenceType returnType)
  {
    this.info = info;
    this.qname = qname;
    this.signature = signature;
    this.returnType = returnType;
  }

  public QNameUtil getName()
  {
    return qname;
  }

  public MinetraXQueryExtensionFunctionIf getFunc()
  {
    return func;
  }

  public void setFunc(MinetraXQueryExtensionFunctionIf func)
  {
    this.func = func;
  }

  public SequenceType getReturnType()
  {
    return returnType;
  }

  public SequenceType[] getSignature()
  {
    return signature;
  }

  /**
   * Line number taken from the stack trace element given at construction.
   */
  public int getLine()
  {
    return info.getLineNumber();
  }

}
