/*
 * Returns the name of a function item as a QName value, or null for an inline function, which has
 * no name. Anything that is null or not a function is rejected with XPTY0004.
 */
package com.minetra.xquery.functions.function;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.UserFunctionDef;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryFunction;
import com.minetra.xquery.types.XQueryQNameValue;
import com.minetra.xquery.types.XQueryValueIf;

/** function-name */
public class FunctionName extends SimpleFunction {
  private static final SequenceType[] SIGNATURE = { SequenceType.ANY_FUNCTION };

  public boolean checkNargs(int nargs) {
    return (nargs == 1);
  }

  public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
    if (args[0] != null && args[0].isFunction()) {
      // The cast to XQueryFunction is needed because the name and the definition are read through
      // that class.
      XQueryFunction function = (XQueryFunction) (args[0].asFunction());
      UserFunctionDef userFunction = function.getFunctionDefinition().getUserFunction();
      // Inline functions are recognised through their user function definition. Built-in and Java
      // functions have no user function, so they skip this check and always report a name.
      if (userFunction != null && userFunction.isInlineFunction()) {
        return null;
      }
      return XQueryQNameValue.createFromQName(function.getName());
    }
    throw new MinetraXQueryErrorException(info, "XPTY0004", "Invalid function input");
  }

  /**
   * Returns false, so no empty result is produced automatically for an empty argument. A null
   * argument reaching call is rejected with XPTY0004.
   */
  public boolean returnsEmptySequenceOnEmptySequenceArgument() {
    return false;
  }

  public SequenceType getResultType() {
    return SequenceType.atomicSingleType((short) 332);
  }

  public SequenceType[] getTypes(int argc) {
    return SIGNATURE;
  }

}
