/*
 * Implements the xs:boolean constructor as a simple function that takes one typed argument. It
 * returns XQueryBooleanValue's value for that argument's asBoolean conversion.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryBooleanValue;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * xs:boolean function.
 */
public class XsBoolean extends SimpleFunction {

  /**
   * The function signature for the arguments in this constructor.
   */
  private static final SequenceType[] SIGNATURE = new SequenceType[] { SequenceType.atomicType((short) 348, (short) 3) };

  public boolean checkNargs(int nargs) {
    // one simple argument
    return nargs == 1;
  }

  public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
    // The conversion itself is left to the argument's own asBoolean.
    return XQueryBooleanValue.getBooleanValue(args[0].asBoolean());
  }

  /**
   * argc is ignored because checkNargs admits only one argument.
   */
  public SequenceType[] getTypes(int argc) {
    return SIGNATURE;
  }

  public SequenceType getResultType() {
    return SequenceType.atomicType((short) 301, (short) 3);
  }
}
