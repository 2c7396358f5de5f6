package com.minetra.xDB_10_5_11;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.LongLiteralExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.PlanVisitor.AttributeSink;

/**
 * Binds a counter, incremented on each evaluation, to a variable and evaluates the operand.
 *
 */
public final class CountExpr extends UnaryExpr {
    private final Variable variable;
    /**
     * The counter belongs to the expression object and is never reset, so it keeps rising across
     * every evaluation; the first evaluation binds 1.
     */
    private int counter = 0;

    /**
     * Creates a count expression.
     *
     * @param exprInfo the metadata of this expression
     * @param variable the variable bound to the counter
     * @param operand  the operand evaluated with the counter bound
     */
    public CountExpr(ExprInfo exprInfo, Variable variable, XQueryExpr operand) {
        super(exprInfo, operand);
        this.variable = variable;
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        counter++;
        // The binding goes into a clone so the caller's context keeps its own variables.
        QueryContext2 newContext = context.getVarClone();
        LongLiteralExpr count = new LongLiteralExpr(counter);
        newContext.setVar(variable, count);
        return expr.evaluate(newContext, ordered);
    }

    @Override
    public SequenceType getSequenceType() {
        return expr.getSequenceType();
    }

    @Override
    public void visitAttributes(AttributeSink sink) {
        super.visitAttributes(sink);
        sink.setAttribute("variable", variable);
    }

    @Override
    public String getElementName() {
        return "count";
    }
}
