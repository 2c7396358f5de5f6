/*
 * Expression node for calling a function value. evaluate runs functionExpr, checks that the result
 * is a single function item of matching arity, and then hands the unevaluated argument expressions
 * to a FunctionCallSequence, which performs the call when it is first read. Every rejection raises
 * XPTY0004.
 */
package com.minetra.xquery.functions;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_5_11.FunctionItem;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

/**
 * Dynamic function call: the function expression must give exactly one function item whose arity
 * is the number of arguments; the item is then called with the argument expressions.
 */
public class FunctionApplicationExpr extends XQueryExpr {
    private final XQueryExpr functionExpr;
    private final XQueryExpr[] arguments;
    private final boolean partialApplication;

    public FunctionApplicationExpr(ExprInfo info, XQueryExpr functionExpr, XQueryExpr[] arguments, boolean partialApplication) {
        super(info);
        this.functionExpr = functionExpr;
        this.arguments = arguments;
        this.partialApplication = partialApplication;
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        final ResultSequence functionResult = functionExpr.evaluate(context, true);
        // The first item is the candidate function; an empty result means there is no function at
        // all.
        final XQueryValue functionValue = functionResult.nextItem();
        if (functionValue == null) {
            throw new MinetraXQueryErrorException(exprInfo, "XPTY0004", "Function not found");
        }
        if (!functionValue.isFunction()) {
            throw new MinetraXQueryErrorException(exprInfo, "XPTY0004", functionValue.toString() + " is not a function");
        }
        // A second item is fetched only to reject it, and nothing after it is read.
        if (functionResult.nextItem() != null) {
            throw new MinetraXQueryErrorException(exprInfo, "XPTY0004", "Only one function allowed");
        }
        final FunctionItem function = (FunctionItem) functionValue.asFunction();
        // The arity must match exactly. For example, a two-argument function applied to three
        // argument expressions is rejected before any argument is evaluated.
        if (function.getArity() != arguments.length) {
            throw new MinetraXQueryErrorException(exprInfo, "XPTY0004", "Expected number of arguments: " + function.getArity() + " but was: " + arguments.length);
        }
        // The arguments are passed as expressions, not values, so they are evaluated only when the
        // returned sequence is first read. Errors in them surface then, not here.
        return new FunctionCallSequence(exprInfo, context, arguments, function, ordered, partialApplication);
    }

    @Override
    public SequenceType getSequenceType() {
        // The static type is item()* because the function is known only at run time.
        return SequenceType.ITEM_STAR;
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink sink) {
        super.visitAttributes(sink);
        // Only the partial flag is added to the plan output; functionExpr and arguments are not
        // written as attributes.
        sink.setAttribute("partial", partialApplication);
    }

    @Override
    public String getElementName() {
        return "function-application";
    }
}
