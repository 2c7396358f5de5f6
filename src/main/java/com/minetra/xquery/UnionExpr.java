/*
 * Builds the node union of two operand expressions. For ordered evaluation, it sorts each
 * operand's nodes into document order and merges the two streams, so each node is emitted once.
 * For unordered evaluation, it concatenates both operands and removes duplicate nodes with a
 * distinct-node filter. In the ordered path, both operands are checked to yield only nodes as the
 * iterator is built.
 */
package com.minetra.xquery;

import com.minetra.dom.DomNode;
import com.minetra.dom.OrderComparator;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.seq.DistinctNodeSequence;

/**
 * Evaluate the union of two operand expressions.
 */

public class UnionExpr extends BinaryExpr {

    public UnionExpr(ExprInfo info, XQueryExpr operand1, XQueryExpr operand2) {
        super(info, operand1, operand2);
    }

    @Override
    public ResultSequence evaluate(QueryContext2 ctx, boolean ordered) {
        return createUnion(getExprInfo(), ctx, ordered, firstOperand, secondOperand);
    }

    public static ResultSequence createUnion(ExprInfo exprInfo, QueryContext2 ctx, boolean ordered,
            XQueryExpr operand1, XQueryExpr operand2) {
        if (ordered) {
            return new UnionIterator(exprInfo, ctx, operand1, operand2);
        } else {
            // No order is promised here, so the operands are concatenated and duplicates are
            // dropped without any sorting.
            return new DistinctNodeSequence(exprInfo, ctx, new SequenceExpr.SequenceIterator(exprInfo, ctx, new XQueryExpr[]{operand1, operand2}, false));
        }
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.ITEM_STAR;
    }

    public static class UnionIterator extends ResultSequence {
        private final ResultSequence leftIterator;

        private final ResultSequence rightIterator;

        private DomNode leftHead;

        private DomNode rightHead;

        public UnionIterator(ExprInfo exprInfo, QueryContext2 ctx, XQueryExpr operand1, XQueryExpr operand2) {
            super(exprInfo, ctx);

            // Each side is type-checked as node()* and then sorted, and each head is primed right
            // after its iterator is built, so nextItem can always compare the current heads.
            leftIterator = SortedResult.create(exprInfo, ctx, true, operand1.evaluate(ctx, true).checkType(exprInfo,
                    "left hand value in union expression", SequenceType.NODE_STAR, false));
            advanceLeft();
            rightIterator = SortedResult.create(exprInfo, ctx, true, operand2.evaluate(ctx, true).checkType(exprInfo,
                    "right hand value in union expression", SequenceType.NODE_STAR, false));
            advanceRight();
        }

        /**
         * Returns the current left head and moves the head to the next node, or to null once the
         * left side is exhausted; advanceRight does the same for the right side.
         */
        private XQueryValue advanceLeft() {
            XQueryValue tmp = leftHead;
            XQueryValue next = leftIterator.nextItem();
            if (next != null) {
                leftHead = next.getDomNode();
            } else {
                leftHead = null;
            }
            return tmp;
        }

        private XQueryValue advanceRight() {
            XQueryValue tmp = rightHead;
            XQueryValue next = rightIterator.nextItem();
            if (next != null) {
                rightHead = next.getDomNode();
            } else {
                rightHead = null;
            }
            return tmp;
        }

        @Override
        public XQueryValue nextItem() {
            XQueryValue tmp = null;

            // Once one side is exhausted, the other side's remaining nodes are returned in turn,
            // and null is returned only when both sides are exhausted.
            if (leftHead == null) {
                if (rightHead != null) {
                    return advanceRight();
                }
                return null;
            }
            if (rightHead == null) {
                return advanceLeft();
            }

            // Equal nodes advance both sides and emit one copy: left [a, c] and right [b, c] in
            // document order yield a, b, c.
            int cmp = OrderComparator.compare(leftHead, rightHead);
            if (cmp <= 0) {
                tmp = advanceLeft();
            }
            if (cmp >= 0) {
                tmp = advanceRight();
            }
            return tmp;
        }

        @Override
        public int getFlags() {
            return 3;
        }
    }

    @Override
    public String getElementName() {
        return "union";
    }

}
