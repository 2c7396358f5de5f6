/*
 * Evaluates a function call either by delegating to a builtin function or by running a user
 * function's body in a cloned context whose variable slots hold the argument bindings.
 * FunctionCallIterator acts as a trampoline for tail recursion: a body built by
 * TailCallFunctionCall yields a TailCallValue marker instead of recursing, and getNext swaps in
 * the called function's body in the same loop, counting swaps against maxTailCallDepth, which is
 * read from the MAX_TR_DEPTH option and defaults to 10000. Query errors leaving getNext get a
 * stack-trace entry listing the arguments, and a Java StackOverflowError is rethrown as
 * MinetraStackOverflowException with code XQST0054.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.XQueryStackTraceVariable;
import com.minetra.error.xquery.MinetraStackOverflowException;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.xquery.BaseIterator;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExprVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.BufferedBinding;
import com.minetra.xDB_10_3_0.FunctionDefinition;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Settings;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

public class FunctionCall extends XQueryExpr {

    private final QName qname;        // qname of the function
    private final XQueryExpr[] arguments;        // arguments
    /**
     * Upper bound on the tail calls one FunctionCallIterator may follow; fixed when the call
     * expression is built.
     */
    private final int maxTailCallDepth;
    /**
     * Built on the first makeBindings call and then reused; each row holds the argument's QName
     * and the function name, filling {0} and {1} of the parameter type-check message.
     */
    private Object[][] paramNames;
    /**
     * Only meaningful for user functions; when true the body runs in the sub-context for the
     * function name's namespace URI.
     */
    private final boolean imported;
    private final BuiltinFunction builtinFunction;
    private final FunctionDefinition userFunction;

    // load the stack overflow exception class up front
    static {
        try {
            Class.forName(MinetraStackOverflowException.class.getCanonicalName());
        } catch (ClassNotFoundException e) {
            throw new MinetraXQueryInternalException("stack overflow exception not found " + e.getMessage());
        }
    }

    public FunctionCall(ExprInfo info, FunctionDefinition func, XQueryExpr[] args, boolean isImported) {
        // A user-function call takes its name from the definition itself.
        this(info, func, null, func.getName(), args, isImported);
    }

    public FunctionCall(ExprInfo info, BuiltinFunction function, QName name, XQueryExpr[] args) {
        // A builtin call is never treated as imported.
        this(info, null, function, name, args, false);
    }

    private FunctionCall(ExprInfo info, FunctionDefinition userfunc, BuiltinFunction function, QName name, XQueryExpr[] args, boolean isImported) {
        super(info);
        // Exactly one of userfunc and function is expected to be set; evaluate checks
        // builtinFunction first.
        assert (function != null) || (userfunc != null);
        userFunction = userfunc;
        builtinFunction = function;
        qname = name;
        if (userfunc != null) {
            imported = isImported;
        } else {
            imported = false;
        }

        arguments = args;
        // The option is read when the expression is built: e.g. "500" gives a limit of 500, "-1"
        // is rejected as negative, a value that is not an int is rejected, and an absent option
        // gives 10000.
        final Settings.OptionFrame settings = info.getSettings();
        final String maxTrDepth = settings.getStringOption(null, Settings.Type.MAX_TR_DEPTH);
        if (maxTrDepth != null) {
            try {
                maxTailCallDepth = TypeConverter.parseInt(maxTrDepth);
                if (maxTailCallDepth < 0) {
                    throw new MinetraXQueryErrorException(info, null, "Illegal value for option " + MinetraXQueryQueryIf.MINETRA_MAX_TAIL_RECURSION_DEPTH + ", must not be negative");
                }
            } catch (MinetraXQueryTypeException e) {
                throw new MinetraXQueryErrorException(info, null, "Illegal value for option " + MinetraXQueryQueryIf.MINETRA_MAX_TAIL_RECURSION_DEPTH + ", should be an xs:int");
            }
        } else {
            maxTailCallDepth = 10000;
        }
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        // Catching StackOverflowError here covers deep ordinary recursion in builtin and user
        // calls alike; tail calls avoid it by staying in the getNext loop.
        try {
            if (builtinFunction != null) {
                return builtinFunction.evaluate(exprInfo, context, ordered, arguments);
            } else {
                return evaluateWithUserFunction(context, ordered, userFunction);
            }
        } catch (StackOverflowError e) {
            throw new MinetraStackOverflowException(exprInfo, e, "XQST0054", "Stack overflow in function " + qname);
        }
    }

    /**
    * Function call fully typed
    */
    /* package private */ ResultSequence evaluateWithUserFunction(XQueryContext context, boolean ordered, FunctionDefinition function) {
        // The iterator binds the arguments and prepares the body in its constructor, before any
        // item is read.
        FunctionCallIterator result = new FunctionCallIterator(context, ordered);
        if (function.getResultType() != null) {
            return result.checkType(exprInfo, "return type of {0}", new Object[] {function.getName()}, function.getResultType(), true);
        } else {
            return result;
        }
    }

    public class FunctionCallIterator extends ResultSequence {

        /**
         * Bodies suspended by a tail call; addFirst and removeFirst make them resume in last-in
         * first-out order once the called body is exhausted.
         */
        private final Deque<ResultSequence> pendingExprs = new LinkedList<ResultSequence>();
        /**
         * Bindings of the original call only; the error handler in getNext reports these even
         * after tail calls have switched to other bodies and bindings.
         */
        private final BufferedBinding bindings[];
        private final boolean ordered;
        private ResultSequence currentExpr;
        /**
         * Counts every tail call this iterator follows and is never reset, so with the default
         * limit the 10001st tail call throws.
         */
        private int tailCallCount;

        public FunctionCallIterator(XQueryContext context, boolean ordered) {
            super(FunctionCall.this.exprInfo, context);
            this.ordered = ordered;
            // Arguments are bound with the caller's context before context is switched to the
            // imported namespace's sub-context, so argument expressions keep the caller's scope
            // while only the body runs in the sub-context.
            bindings = makeBindings(FunctionCall.this.exprInfo, context, ordered, userFunction, arguments, false);
            if (imported) {
                context = context.getSubContext(qname.getNamespaceURI());
            }
            currentExpr = createBody(context, userFunction, bindings);
        }

        private ResultSequence createBody(XQueryContext funcContext, FunctionDefinition func, BufferedBinding[] newBindings) {
            // The clone carries the new bindings and whether the function is inline, so each body
            // call sees its own argument slots.
            final XQueryContext newContext = funcContext.clone(newBindings, func.isInlineFunction());
            return func.getBody().evaluate(newContext, ordered);
        }

        @Override
        public Item getNext() {
            try {
                while (true) {
                    Item value = currentExpr.getNext();
                    if (value == null) {
                        // end of iterator
                        if (pendingExprs.isEmpty()) {
                            return null;
                        }
                        // The called body is exhausted; the most recently suspended body continues
                        // from where its tail call interrupted it.
                        currentExpr = pendingExprs.removeFirst();
                    } else if (value.getNodeType() == 402) {
                        // The counter is incremented before the comparison, so exactly
                        // maxTailCallDepth tail calls are allowed.
                        if (++tailCallCount > maxTailCallDepth) {
                            throw new MinetraStackOverflowException(FunctionCall.this.exprInfo, null, "Tail recursive function " + qname + " exceeded maximum tail call depth " + maxTailCallDepth);
                        }
                        final TailCallFunctionCall.TailCallValue tailCall = (TailCallFunctionCall.TailCallValue) value;
                        // A BaseIterator body, such as the one TailCallFunctionCall returns, is
                        // not saved for resumption; other bodies are pushed so their remaining
                        // items follow those of the called body.
                        if (!(currentExpr instanceof BaseIterator)) {
                            // remember the current expression so it is resumed after the tail call
                            pendingExprs.addFirst(currentExpr);
                        }
                        // Uses the iterator's own context and derives the imported sub-context
                        // again for every tail call.
                        XQueryContext currentContext = context;
                        if (imported) {
                            currentContext = currentContext.getSubContext(qname.getNamespaceURI());
                        }
                        // The marker carries its own function and bindings, so the called function
                        // may differ from userFunction, as in mutual recursion.
                        currentExpr = createBody(currentContext, tailCall.getUserFunction(), tailCall.getBindings());
                    } else {
                        return value;
                    }
                }
            } catch (MinetraXQueryException xqe) {
                // Each argument is shown by its first item's debug string, with ", ..." appended
                // when a second item exists, and as "()" when it is empty; a three-item argument
                // whose first item prints as 1 shows as "1, ...".
                final XQueryStackTraceVariable[] variables = new XQueryStackTraceVariable[userFunction.getArgCount()];
                for (int i = 0; i < variables.length; i++) {
                    final BufferedBinding binding = bindings[userFunction.getVarAddresses()[i]];
                    final Item value = binding.getItem(0);
                    String debugString;
                    if (value != null) {
                        debugString = value.toDebugString();
                        if (binding.getItem(1) != null) {
                            debugString = debugString + ", ...";
                        }
                    } else {
                        debugString = "()";
                    }
                    variables[i] = new XQueryStackTraceVariable(binding.getName(), debugString);
                }
                // The entry is added and the same exception rethrown, so each enclosing call adds
                // its own frame as the error travels outward.
                xqe.addStackTraceElement(FunctionCall.this.exprInfo.withVariables(variables));
                throw xqe;
            } catch (StackOverflowError e) {
                throw new MinetraStackOverflowException(FunctionCall.this.exprInfo, e, "XQST0054", "Stack overflow in function " + qname);
            }
        }

        @Override
        public int getFlags() {
            // Reflects only the body currently being read, which changes after each tail call.
            return currentExpr.getFlags();
        }

        @Override
        public List<? extends Item> asList() {
            return currentExpr.asList();
        }

    }

    // make binding array from arguments
    /* package protected */
    BufferedBinding[] makeBindings(ExprInfo info, XQueryContext context, boolean ordered, FunctionDefinition func, XQueryExpr[] args, boolean force) {
        // Sized to the function's local variable count so the body's other locals have slots; only
        // the argument slots at varAddresses are filled here.
        final BufferedBinding[] bindings = new BufferedBinding[func.getLocalVarCount()];
        final SequenceType[] signature = func.getSignature();
        final int[] varAddresses = func.getVarAddresses();
        final Iterator<QName> names = func.getArgNames().iterator();
        // Rows are filled from the argument names and name of the function passed in on the first
        // call, and later calls reuse them.
        if (paramNames == null) {
            paramNames = new Object[args.length][];
            for (int i = 0; i < args.length; i++) {
                paramNames[i] = new Object[] {names.next(), func.getName()};
            }
        }
        for (int i = 0; i < args.length; i++) {
            final int address = varAddresses[i];
            // force is passed through to BufferedBinding: TailCallFunctionCall passes true,
            // FunctionCallIterator passes false.
            bindings[address] = new BufferedBinding(args[i], context, ordered, signature[i], info, "type declaration in parameter {0} to {1}", paramNames[i], true, force);
            bindings[address].setName((QName) paramNames[i][0]);
        }
        return bindings;
    }

    @Override
    public SequenceType getStaticType() {
        // Only a builtin call reports a specific type; a user-function call reports item*.
        return builtinFunction != null?builtinFunction.getResultType():SequenceType.ITEM_STAR;
    }

    @Override
    public void accept(ExprVisitor.AttributeWriter etvn) {
        super.accept(etvn);
        // Written as name#arity, e.g. a call with three arguments ends in "#3".
        etvn.writeAttribute("function", qname + "#" + arguments.length);
        etvn.writeAttribute("maxTailCallDepth", maxTailCallDepth);
        etvn.writeAttribute("imported", imported);
        etvn.writeAttribute("info", exprInfo);
    }

    @Override
    public void accept(ExprVisitor visitor) {
        // Visits only the argument expressions, and tolerates a null argument array.
        for (int i = 0; arguments != null && i < arguments.length; i++) {
            XQueryExpr expr = arguments[i];
            visitor.visit(expr);
        }
    }

    @Override
    public String getElementName() {
        return "function-call";
    }

}
