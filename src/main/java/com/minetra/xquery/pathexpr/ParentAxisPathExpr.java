/*
 * Evaluates its operand and returns the parent of the operand's first item, typed as an optional
 * node and named "parent".
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.BaseIterator;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

public class ParentAxisPathExpr extends UnaryExpr {
    public ParentAxisPathExpr(ExprInfo info, XQueryExpr expr) {
        super(info, expr);
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return new ParentAxisResult(info, context);
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.OPTIONAL_NODE;
    }

    private class ParentAxisResult extends BaseIterator {
        public ParentAxisResult(ExprInfo info, XQueryContext context) {
            super(info, context);
        }

        @Override
        public Item nextItem() {
            // Each call evaluates the operand afresh in ordered mode and reads only its first
            // item, ignoring any later ones.
            ResultSequence result = ParentAxisPathExpr.this.expr.evaluate(context, true);

            Item value = result.nextItem();
            // An empty operand gives no parent rather than an error.
            if (value == null) {
                return null;
            }
            return value.getParent();
        }
    }
    @Override
    public String getElementName() {
        return "parent";
    }
}
