/*
 * Calls a host-supplied extension function that is registered in the dynamic context under a
 * declared function's name. The lookup happens at evaluation time in createResult.
 * ExternalFunctionResult then evaluates every argument expression, checks each one against its
 * declared parameter type, and hands them to the extension as iterators. Whatever array the
 * extension returns is exposed as a flattened sequence. When the declaration has a result type,
 * the whole result is also wrapped in a type assertion.
 */
package com.minetra.xquery.functions;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExternalResult;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.MinetraXQueryResult;
import com.minetra.xquery.context.UserFunctionDef;
import com.minetra.xquery.context.XQueryContext;

import java.util.Iterator;

/**
 * Expr which calls external function.
 */
public class ExternalFunctionCallExpr extends XQueryExpr {

  private final XQueryExpr[] args;
  private final UserFunctionDef ufunc;

  public ExternalFunctionCallExpr(ExprInfo info, UserFunctionDef ufunc, XQueryExpr[] args) {
    super(info);
    this.ufunc = ufunc;
    this.args = args;
  }

  /** {@inheritDoc} */
  public XQueryResult createResult(XQueryContext context, boolean ordered) {
    MinetraXQueryExtensionFunctionIf extensionFunction = context.getExternalFunction(ufunc.getName());
    // Only declarations marked external raise this error. Because the lookup is repeated on every
    // evaluation, the function only has to be registered by the time the call is evaluated.
    if (ufunc.isExternal() && (extensionFunction == null)) {
      // The existence of the external function is checked dynamically
      throw new MinetraXQueryErrorException(info, null, "Access to undefined external function " + ufunc.getName() + "/" + ufunc.getNargs());

    }
    if (ufunc.getResultType() != null)
      return (new ExternalFunctionResult(info, context, extensionFunction)).assertType(info, "return type of external function {0}", new Object[] { ufunc.getName() }, ufunc.getResultType(), true);
    else
      return new ExternalFunctionResult(info, context, extensionFunction);
  }

  /** {@inheritDoc} all legal result types are possible */
  public SequenceType getType() {
    // We cannot know the type until the external function has actually
    // returned a value. Therefore, return that it might be any type.
    return SequenceType.ITEM_STAR;
  }

  private class ExternalFunctionResult extends ExternalResult {

    private final SequenceFlattener result;

    public ExternalFunctionResult(ExprInfo info, XQueryContext context, MinetraXQueryExtensionFunctionIf extensionFunction) {
      // The extension is invoked here in the constructor, so the external function runs as soon as
      // the result is created, not when its first item is read.
      super(info, context, "Value returned from external function {1} of class \"{0}\" is not a legal result for external functions", extensionFunction.getClass().getName());
      @SuppressWarnings("unchecked")
      final Iterator<? extends MinetraXQueryValueIf>[] params = (Iterator<? extends MinetraXQueryValueIf>[]) new MinetraXQueryResult[args.length];
      final SequenceType[] signature = ufunc.getSignature();
      for (int i = 0; i < args.length; i++) {
        final XQueryResult res = args[i].createResult(context, true);
        // A null signature entry skips the type check for that argument.
        if (signature[i] != null)
          res.assertType(info, "parameter #{0} to external function {1}", new Object[] { i, ufunc.getName() }, signature[i], true);
        params[i] = MinetraXQueryResult.create(res);
      }
      final Object[] callResult = extensionFunction.call(params);
      result = new SequenceFlattener(callResult);
    }

    /** {@inheritDoc} Unknown Properties */
    public int getProperties() {
      // Zero claims no ordering or other properties, since nothing is known about what the
      // extension returned.
      return 0;
    }

    protected Iterator<?> getSequence() {
      return result;
    }
  }

  public String getElementName() {
    return "external-function-call";
  }

}
