/*
 * The state moves one way: not built, then draining, then ended. The first nextItem builds a
 * FunctionCall from the item's definition, picks the context to run in, evaluates, and drops the
 * function reference. Later calls only pull items from pendingResult, and atEnd latches at the
 * first null so the finished result is not read again.
 */
package com.minetra.xquery.functions;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_5_11.FunctionItem;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

/**
 * Lazy result of calling a function item with argument expressions (higher-order functions such
 * as fold, filter and for-each). The first nextItem builds and evaluates the call, and later calls
 * drain its result.
 */
public class FunctionCallSequence extends ResultSequence {
    /**
     * Not final, because it is cleared once the call has been built.
     */
    private FunctionItem function;
    /**
     * This is null until the first nextItem, and afterwards holds the result being drained.
     */
    private ResultSequence pendingResult;
    private boolean atEnd;
    private final XQueryExpr[] arguments;
    private final boolean orderedResult;

    /**
     * @param partialApplication false: the function is called with all its arguments
     */
    public FunctionCallSequence(ExprInfo info, QueryContext2 context, XQueryExpr[] args, FunctionItem function,
            boolean orderedResult, boolean partialApplication) {
        super(info, context);
        this.arguments = args;
        this.function = function;
        this.orderedResult = orderedResult;
    }

    @Override
    public XQueryValue nextItem() {
        if (atEnd) {
            return null;
        }
        // This block runs once. Any error thrown while building or evaluating the call surfaces at
        // the first read, not when the sequence is created.
        if (pendingResult == null) {
            FunctionDefinition definition = function.getDefinition();
            // A context dependent function needs an implicit context item argument.
            if (function.isContextDependentBuiltin() && definition.getContextItem() == null) {
                throw new MinetraXQueryErrorException(getExprInfo(), "FOFL0001",
                        "Context dependent function not allowed/supported : " + function.getName());
            }
            XQueryExpr call;
            // A builtin implementation wins over a user function.
            if (definition.getBuiltinFunction() != null) {
                call = new FunctionCall(getExprInfo(), definition.getBuiltinFunction(), definition.getQName(), arguments);
            } else if (definition.getUserFunction() != null) {
                call = new FunctionCall(getExprInfo(), definition.getUserFunction(), arguments, definition.isImported());
            } else {
                // This is reached only when the definition has neither a builtin nor a user
                // function.
                throw new MinetraXQueryErrorException(getExprInfo(), "XPTY0004", "Function not found: "
                        + function.getName() + "#" + function.getArity());
            }
            // When the function item captured a different context, the call runs in a clone that
            // keeps this context's bindings and adds the captured ones.
            QueryContext2 callContext = context;
            // equals, not identity, decides whether the captured context is the one already in
            // use.
            if (function.getContext() != null && !function.getContext().equals(context)) {
                callContext = context.cloneAndPreserveOldBindings(function.getContext());
            }
            pendingResult = call.evaluate(callContext, orderedResult);
            // Once the call has been evaluated, this sequence no longer needs the function item or
            // the context it captured.
            function = null;
        }
        XQueryValue next = pendingResult.nextItem();
        // From here on, every call returns null at once without touching pendingResult.
        if (next == null) {
            atEnd = true;
        }
        return next;
    }

    @Override
    public int getFlags() {
        return 0;
    }
}
