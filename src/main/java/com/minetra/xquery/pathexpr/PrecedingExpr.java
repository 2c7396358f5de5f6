package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleOperandExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

public class PrecedingExpr extends SingleOperandExpr {

    public PrecedingExpr(ExprInfo ei, XQueryExpr e1) {
        super(ei, e1);
    }

    @Override
    public ResultSequence evaluate(QueryContext2 ctx, boolean ordered) {
        return new PrecedingIterator(ctx);
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.NODE_STAR;
    }

    /**
     * Iterator over the single operand item. Each call moves with previousSibling, lastChild and
     * parentNode, as described in nextItem.
     */
    private class PrecedingIterator extends ResultSequence {

        private XQueryValue current;
        private XQueryValue last; // next ancestor to skip

        public PrecedingIterator(QueryContext2 ctx) {
            super(exprInfo, ctx);
            ResultSequence result = operand.evaluate(ctx, true);
            current = result.getSingleItem();
            // With no operand item, or an item whose parentNode() is null, the iterator is empty from
            // the start.
            last = current == null ? null : current.parentNode();
            if (last == null) {
                current = null;
            }
        }

        @Override
        public XQueryValue nextItem() {
            if (current == null) {
                return null;
            }
            // If previousSibling() yields a value, move to it and then follow lastChild() as far
            // as it goes, and return the end point. Otherwise step up with parentNode(); a value
            // equal to last is skipped, and last moves one parentNode() further.
            for (;;) {
                XQueryValue next = current.previousSibling();
                if (next != null) {
                    current = next;
                    do {
                        next = current.lastChild();
                        if (next != null) {
                            current = next;
                        }
                    } while (next != null);
                    break;
                }
                current = current.parentNode();
                if (!last.equals(current)) {
                    break;
                }
                last = current.parentNode();
                // No further value to skip against ends the sequence; current stays null, so later
                // calls return null too.
                if (last == null) {
                    current = null;
                    break;
                }
            }
            return current;
        }

        @Override
        public int getFlags() {
            return 1;
        }
    }

    @Override
    public String getElementName() {
        return "preceding";
    }
}
