/*
 * Evaluates the preceding-sibling axis for the single item its operand gives. Each nextItem call
 * follows previousSibling from that item and returns its previous siblings one at a time, nearest
 * first.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleOperandExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

public class PrecedingSiblingExpr extends SingleOperandExpr {

    public PrecedingSiblingExpr(ExprInfo ei, XQueryExpr e1) {
        super(ei, e1);
    }

    @Override
    public ResultSequence evaluate(QueryContext2 ctx, boolean ordered) {
        return new PrecedingSiblingIterator(ctx);
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.NODE_STAR;
    }

    private class PrecedingSiblingIterator extends ResultSequence {

        private XQueryValue current;

        public PrecedingSiblingIterator(QueryContext2 ctx) {
            super(exprInfo, ctx);
            ResultSequence result = operand.evaluate(ctx, true);
            // current starts at the operand item itself, and nextItem moves before it returns, so
            // the item is never part of the result. A null item gives an empty sequence.
            current = result.getSingleItem();
        }

        @Override
        public XQueryValue nextItem() {
            // Once previousSibling() gives null, current stays null and every later call returns null.
            if (current != null) {
                current = current.previousSibling();
            }
            return current;
        }

        @Override
        public int getFlags() {
            return 5;
        }
    }

    @Override
    public String getElementName() {
        return "preceding-sibling";
    }
}
