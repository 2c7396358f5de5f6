/*
 * Base for type checked functions that need each argument as a single value. callTyped reads one
 * value per argument, passes the values to the subclass's call, and wraps the returned value as a
 * constant result.
 */
package com.minetra.xquery.functions;

import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Type checked function where all arguments are evaluated in advance.
 * 
 * 
 */
public abstract class SimpleFunction extends TypeCheckedFunction {

  /**
   * Actually call the SimpleFunction.
   */
  protected abstract XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args);

  /** {@inheritDoc} */
  protected final XQueryResult callTyped(ExprInfo info, XQueryContext context, boolean ordered, XQueryResult[] args) {
    final XQueryValueIf evaldArgs[] = new XQueryValueIf[args.length];
    for (int i = 0; i < args.length; i++) {
      evaldArgs[i] = args[i].getValue();
      // By default an empty argument stops evaluation of the remaining arguments and returns what
      // callWithNoArgs gives, which is null unless overridden. A subclass that returns false from
      // returnsEmptySequenceOnEmptySequenceArgument receives the null in the array instead.
      if (evaldArgs[i] == null) {
        if (returnsEmptySequenceOnEmptySequenceArgument()) {
          return ConstantResult.createResult(info, context, callWithNoArgs(context, evaldArgs));
        }
      }
    }
    return ConstantResult.createResult(info, context, call(info, context, evaldArgs));
  }

  /**
   * Some SimpleFunctions, like fn:boolean, fn:empty and fn:exists return xs:boolean?
   */
  public boolean mustBeOptionalBoolean() {
    return getResultType().isBoolean();
  }

  public XQueryValueIf callWithNoArgs(XQueryContext context, XQueryValueIf[] args) {
    return null;
  }

  public boolean returnsEmptySequenceOnEmptySequenceArgument() {
    return true;
  }

  @Override
  public final boolean isNonDeterministic() {
    return false;
  }

}
