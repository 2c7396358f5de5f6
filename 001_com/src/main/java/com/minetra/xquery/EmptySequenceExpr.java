/*
 * Expression for the empty sequence: evaluation always yields an empty result, and its item count
 * is 0 without evaluating anything.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;

/**
 * The empty sequence expression.
 */

public class EmptySequenceExpr extends XQueryExpr {
    public EmptySequenceExpr(ExprInfo info) {
        super(info);
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.create((short) 350, (short) 4);
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return new EmptySequenceExpr2(info, context);
    }

    @Override
    public long countItems(XQueryContext context) {
        // Answered directly, so no iterator is built just to count.
        return 0;
    }

    @Override
    public String getElementName() {
        return "empty-sequence";
    }
}
