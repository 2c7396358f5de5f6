/*
 * Evaluates the ancestor-or-self axis lazily: evaluate only builds an iterator, and all walking
 * happens in nextItem. The iterator holds one cursor value, which moves one parentNode step per
 * call. The static type is reported as NODE_STAR, so callers expect any number of nodes.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleOperandExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

/**
 * Yields the operand's single item, then each value got by repeatedly calling parentNode on it,
 * stopping at null.
 */
public class AncestorOrSelfExpr extends SingleOperandExpr {

    public AncestorOrSelfExpr(ExprInfo info, XQueryExpr e1) {
        super(info, e1);
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        return new AncestorOrSelfIterator(context);
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.NODE_STAR;
    }

    private class AncestorOrSelfIterator extends ResultSequence {
        private XQueryValue current;

        public AncestorOrSelfIterator(QueryContext2 context) {
            super(AncestorOrSelfExpr.this.exprInfo, context);
            // The operand is evaluated once, in ordered mode, when evaluate builds the iterator
            // rather than at the first nextItem call, so errors from the operand appear at that
            // point.
            ResultSequence result = AncestorOrSelfExpr.this.operand.evaluate(context, true);
            XQueryValue value = result.getSingleItem();
            current = value;
        }

        @Override
        public XQueryValue nextItem() {
            // The held value is returned before the cursor moves, so the first call yields the
            // item itself. Once the cursor reaches null, every later call returns null, which ends
            // the sequence.
            XQueryValue retval = current;
            if (current != null) current = current.parentNode();
            return retval;
        }

        @Override
        public int getFlags() {
            return 1;
        }

    }

    @Override
    public String getElementName() {
        return "ancestor-or-self";
    }
}
