/*
 * Evaluates its single operand once and then yields that item's chain of parents, one item per
 * call to next(). The iterator's only state is the current item. Each next() replaces the current
 * item with its parent before returning it, so the starting item is never part of the result. The
 * sequence ends once a null parent comes back.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

public class AncestorExpr extends UnaryExpr {
    public AncestorExpr(ExprInfo info, XQueryExpr operand) {
        super(info, operand);
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return new AncestorIterator((context));
    }

    private class AncestorIterator extends ResultSequence {
        private Item current;

        AncestorIterator(XQueryContext context) {
            super(AncestorExpr.this.exprInfo, context);
            // The operand is evaluated in ordered mode when the iterator is built, so the starting
            // item is fixed before the first next().
            ResultSequence result = operand.evaluate(context, true);
            Item value = result.getValue();
            current = value;
        }

        @Override
        public Item next() {
            // This guard stops the walk once a null start or null parent is reached; every later
            // call then keeps returning null instead of calling getParent on null.
            if (current != null) {
                current = current.getParent();
            }
            return current;
        }

        @Override
        public int estimateSize() {
            // The size estimate is the constant 1, whatever the length of the parent chain.
            return 1;
        }
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    public String getElementName() {
        return "ancestor";
    }
}
