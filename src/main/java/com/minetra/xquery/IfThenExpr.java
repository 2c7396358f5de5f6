/*
 * Evaluates an XQuery if-then-else by evaluating the condition's boolean value when a result or
 * count is requested, then delegating entirely to the chosen branch.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;

public class IfThenExpr extends XQueryExpr {

    private final XQueryExpr condition;

    private final XQueryExpr thenClause;

    private final XQueryExpr elseClause;

    public IfThenExpr(ExprInfo info, XQueryExpr e1, XQueryExpr e2, XQueryExpr e3) {
        super(info);
        this.condition = e1;
        this.thenClause = e2;
        this.elseClause = e3;
    }

    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        // The condition is only tested for its boolean value, so it is evaluated unordered.
        XQueryResult conditional = condition.createResult(context, false);
        if (conditional.getBooleanValue()) {
            return thenClause.createResult(context, ordered);
        } else {
            return elseClause.createResult(context, ordered);
        }
    }

    public long getCount(XQueryContext context) {
        // The condition is evaluated again here, independently of createResult.
        XQueryResult conditional = condition.createResult(context, false);
        if (conditional.getBooleanValue()) {
            return thenClause.getCount(context);
        } else {
            return elseClause.getCount(context);
        }
    }

    public SequenceType getType() {
        SequenceType thenExp = thenClause.getType();
        SequenceType elseExp = elseClause.getType();
        // The static type covers both branches, since either may be taken: schema types and
        // cardinalities are merged.
        thenExp = thenExp.inferrType(elseExp.getSchemaType());
        thenExp = thenExp.inferCardinality(elseExp.getCardinality());
        return thenExp;
    }

    public String getElementName() {
        return "if";
    }
}
