/*
 * Returns the number of parameters of a function item as an integer. Any argument that is null or
 * not a function is rejected with error XPTY0004.
 */
package com.minetra.xquery.functions.function;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryFunctionIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

/** function-arity */
public class FunctionArity extends SimpleFunction {
  private static final SequenceType[] SIGNATURE = { SequenceType.ANY_FUNCTION };

  public boolean checkNargs(int nargs) {
    return (nargs == 1);
  }

  public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
    // The null test comes first, so an absent argument ends in the XPTY0004 throw below rather
    // than a NullPointerException.
    if (args[0] != null && args[0].isFunction()) {
      MinetraXQueryFunctionIf function = args[0].asFunction();
      return XQueryIntegerValue.create(function.getArity());
    }
    throw new MinetraXQueryErrorException(info, "XPTY0004", "Invalid function input");
  }

  /**
   * Returning false means no empty result is produced for an empty argument at this level. Within
   * call, a null argument is turned into an XPTY0004 error instead.
   */
  public boolean returnsEmptySequenceOnEmptySequenceArgument() {
    return false;
  }

  public SequenceType getResultType() {
    return SequenceType.atomicSingleType((short) 305);
  }

  public SequenceType[] getTypes(int argc) {
    return SIGNATURE;
  }
}
