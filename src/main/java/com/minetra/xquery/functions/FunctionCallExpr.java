/*
 * Evaluates a call either to a builtin FunctionIf, which receives the unevaluated argument
 * expressions, or to a user defined function. A user function's body runs in a cloned context that
 * holds the bound parameters. FunctionCallResult acts as a trampoline: tail call markers produced
 * by the body are replaced by the callee's body result instead of nesting Java calls, up to a
 * depth limit read from the query settings. Stack overflows become XQST0054 errors, and any XQuery
 * error escaping a user call gains a stack trace entry listing its argument values.
 */
package com.minetra.xquery.functions;

import com.minetra.error.xquery.XQueryStackTraceVariable;
import com.minetra.error.xquery.MinetraStackOverflowException;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SimpleResult;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.context.LocalBinding;
import com.minetra.xquery.context.UserFunctionDef;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Expression that calls a builtin or user defined function.
 */
public class FunctionCallExpr extends XQueryExpr {

  static {
    try {
      // Loading the stack overflow exception class during class initialisation means it is already
      // loaded when a StackOverflowError must be converted.
      Class.forName(MinetraStackOverflowException.class.getCanonicalName());
    } catch (ClassNotFoundException e) {
      throw new MinetraXQueryInternalException("stack overflow exception not found " + e.getMessage());
    }
  }

  private final QName qname;

  private final XQueryExpr[] args;
  private final int maxTailCallDepth;
  private Object[][] formatParams;
  private final boolean imported;
  private final FunctionIf function;
  private final UserFunctionDef userfunc;

  /** Creates a new user defined function */
  public FunctionCallExpr(ExprInfo info, UserFunctionDef func, XQueryExpr[] args, boolean isImported) {
    this(info, func, null, func.getName(), args, isImported);
  }

  /** Creates a new builtin function */
  public FunctionCallExpr(ExprInfo info, FunctionIf function, QName name, XQueryExpr[] args) {
    this(info, null, function, name, args, false);
  }

  private FunctionCallExpr(ExprInfo info, UserFunctionDef userfunc, FunctionIf function, QName name, XQueryExpr[] args, boolean isImported) {
    super(info);
    assert (function != null) || (userfunc != null);
    this.userfunc = userfunc;
    this.function = function;
    this.qname = name;
    // Only user function calls can be imported. For a builtin the flag is forced to false, so no
    // subcontext switch happens.
    if (userfunc != null)
      this.imported = isImported;
    else
      this.imported = false;
    this.args = args;

    final Settings.Setting settings = info.getSettings();
    // The option is a string: "500" sets the limit to 500, while "-1" or a non-integer fails at
    // construction. An absent option gives the default of 10000.
    final String maxTrDepth = settings.lookup(null, Settings.Type.MAX_TR_DEPTH);
    if (maxTrDepth != null) {
      try {
        this.maxTailCallDepth = XQueryUtil.parseInt(maxTrDepth);
        if (this.maxTailCallDepth < 0) {
          throw new MinetraXQueryErrorException(info, null, "Illegal value for option " + MinetraXQueryQueryIf.MINETRA_MAX_TAIL_RECURSION_DEPTH + ", must not be negative");
        }
      } catch (MinetraXQueryTypeException xxte) {
        throw new MinetraXQueryErrorException(info, null, "Illegal value for option " + MinetraXQueryQueryIf.MINETRA_MAX_TAIL_RECURSION_DEPTH + ", should be an xs:int");
      }
    } else {
      this.maxTailCallDepth = 10000;
    }
  }

  public XQueryResult createResult(XQueryContext context, boolean ordered) {
    try {
      if (function != null) {
        return function.createResult(info, context, ordered, args);
      }
      return createFunctionCallResult(context, ordered, userfunc);
    } catch (StackOverflowError soe) {
      // This catches only overflows raised while the result is being created. Overflows during
      // iteration are handled in FunctionCallResult.getNext.
      throw new MinetraStackOverflowException(info, soe, "XQST0054", "Stack overflow in function " + qname);
    }
  }

  XQueryResult createFunctionCallResult(XQueryContext context, boolean ordered, UserFunctionDef userFunction) {
    final FunctionCallResult result = new FunctionCallResult(context, ordered);
    if (userFunction.getResultType() != null) {
      return result.assertType(info, "return type of {0}", new Object[] { userFunction.getName() }, userFunction.getResultType(), true);
    } else
      return result;
  }

  public SequenceType getType() {
    if (function != null)
      return function.getResultType();
    else {
      // Currently we cannot check the return type of a user defined
      // function :-(
      return SequenceType.ITEM_STAR;
    }
  }

  /**
   * Result of the function call
   *
   */
  public class FunctionCallResult extends XQueryResult {

    private final boolean ordered;
    private final LocalBinding[] bindings;
    private XQueryResult result;
    /**
     * Counts every tail call taken through this result and is never reset, so the limit applies to
     * the whole chain started by one call.
     */
    private int tailCallDepth;
    /**
     * Holds suspended body results, newest first, that iteration returns to after a tail call they
     * produced is exhausted.
     */
    private final Deque<XQueryResult> tailCallStack = new LinkedList<XQueryResult>();

    /** Creates a new FunctionCallResult */
    public FunctionCallResult(XQueryContext context, boolean ordered) {
      super(FunctionCallExpr.this.info, context);
      this.ordered = ordered;
      // Parameters are bound against the caller's context before any switch to the imported
      // module's subcontext. Only the body runs in that subcontext.
      this.bindings = getBindings(FunctionCallExpr.this.info, context, ordered, userfunc, args, false);
      if (imported)
        context = context.getSubContext(qname.getNamespaceURI());
      this.result = createFunctionCallResult(context, userfunc, bindings);
    }

    private XQueryResult createFunctionCallResult(XQueryContext context, UserFunctionDef func, LocalBinding[] bindings) {
      final XQueryContext newContext = context.clone(bindings, func.isInlineFunction());
      return func.getExpression().createResult(newContext, ordered);
    }

    /** {@inheritDoc} */
    public XQueryValueIf getNext() {
      try {
        for (;;) {
          final XQueryValueIf value = result.getNext();
          if (value != null) {
            // node type 402 marks a tail call
            if (value.getNodeType() == 402) {
              // Example: with a limit of 3, the fourth tail call in one chain throws.
              tailCallDepth++;
              if (tailCallDepth > maxTailCallDepth) {
                throw new MinetraStackOverflowException(FunctionCallExpr.this.info, null, "Tail recursive function " + qname + " exceeded maximum tail call depth " + maxTailCallDepth);
              }
              final TailCallExpr.TailCall tc = (TailCallExpr.TailCall) value;
              // A SimpleResult is not pushed, so iteration never returns to it after the tail
              // call.
              if (!(result instanceof SimpleResult)) {
                // Keep the current result so it can be resumed after the tail call
                tailCallStack.addFirst(result);
              }
              XQueryContext currentContext = context;
              if (imported)
                currentContext = currentContext.getSubContext(qname.getNamespaceURI());
              // The callee's body replaces the current result in place, which keeps the Java stack
              // flat under deep tail recursion. Its bindings come from the TailCall value.
              result = createFunctionCallResult(currentContext, tc.getUserFunction(), tc.getBindings());
            } else
              return value;
          } else if (tailCallStack.isEmpty()) {
            return null;
          } else {
            // When the current result is exhausted, the most recently suspended result is resumed
            // before the end of the sequence is reported.
            result = tailCallStack.removeFirst();
          }
        }
      } catch (MinetraXQueryException xqe) {
        // Builds one entry per declared parameter from the bindings of the original call. Each
        // entry shows the first value, followed by ", ..." when a second value exists, or "()"
        // when the sequence is empty. For example, (1, 2, 3) shows the debug string of 1 followed
        // by ", ...".
        final XQueryStackTraceVariable[] variables = new XQueryStackTraceVariable[userfunc.getNargs()];
        for (int i = 0; i < variables.length; i++) {
          final LocalBinding binding = bindings[userfunc.getVarAddresses()[i]];
          final XQueryValueIf value = binding.getValue(0);
          String debugString;
          if (value != null) {
            debugString = value.debugString();
            if (binding.getValue(1) != null) {
              debugString += ", ...";
            }
          } else {
            debugString = "()";
          }
          variables[i] = new XQueryStackTraceVariable(binding.getVariableName(), debugString);
        }
        // The error is rethrown with this frame added, so each enclosing function call appends its
        // own entry as the error propagates.
        xqe.addStackTraceElement(FunctionCallExpr.this.info.getCopyWithVariables(variables));
        throw xqe;
      } catch (StackOverflowError soe) {
        throw new MinetraStackOverflowException(FunctionCallExpr.this.info, soe, "XQST0054", "Stack overflow in function " + qname);
      }
    }

    /** {@inheritDoc} */
    public int getProperties() {
      return result.getProperties();
    }

    @Override
    public List<? extends XQueryValueIf> getLibraryValue() {
      return result.getLibraryValue();
    }
  }

  LocalBinding[] getBindings(ExprInfo exprInfo, XQueryContext context, boolean ordered, UserFunctionDef func, XQueryExpr[] argExprs, boolean force) {
    // The array covers all local variable slots of the function, not only the parameters. Each
    // argument goes to the slot given by its variable address, and the other slots stay null.
    final LocalBinding[] bindings = new LocalBinding[func.getNumVars()];
    final SequenceType[] signature = func.getSignature();
    final int[] varAddresses = func.getVarAddresses();
    final Iterator<QName> names = func.getArgNames().iterator();
    // The message parameters, parameter name and function name, are built once per call expression
    // and reused by later evaluations. The name iterator is only consumed while they are built.
    if (formatParams == null) {
      this.formatParams = new Object[argExprs.length][];
      for (int i = 0; i < argExprs.length; i++) {
        formatParams[i] = new Object[] { names.next(), func.getName() };
      }
    }
    for (int i = 0; i < argExprs.length; i++) {
      final int address = varAddresses[i];
      bindings[address] = new LocalBinding(argExprs[i], context, ordered, signature[i], exprInfo, "type declaration in parameter {0} to {1}", formatParams[i], true, force);
      bindings[address].setVariableName((QName) formatParams[i][0]);
    }
    return bindings;
  }

  public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget etvn) {
    super.addAttributes(etvn);
    etvn.addAttribute("function", qname + "#" + args.length);
    etvn.addAttribute("maxTailCallDepth", maxTailCallDepth);
    etvn.addAttribute("imported", imported);
    etvn.addAttribute("info", info);
  }

  public void traverseSubtree(ExpressionTreeVisitorIf visitor) {
    // A null argument array is treated as having no arguments.
    for (int numArgs = 0; args != null && numArgs < args.length; numArgs++) {
      visitor.accept(args[numArgs]);
    }
  }

  public String getElementName() {
    return "function-call";
  }

}
