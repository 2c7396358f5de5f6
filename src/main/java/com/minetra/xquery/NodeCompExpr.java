/*
 * Evaluates XQuery node comparisons, whose operator names are "is", "before" and "after". "is"
 * tests node equality, and the other two use document order from OrderComparator. evaluate returns
 * a NodeComparison iterator, and both operands are evaluated only when that iterator computes its
 * item. The result is a single boolean, or empty when an operand yields no item.
 */
package com.minetra.xquery;

import com.minetra.dom.DomNode;
import com.minetra.dom.OrderComparator;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xDB_10_5_11.BooleanValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

public class NodeCompExpr extends BinaryExpr {
    /**
     * Chooses between equality and the two document-order tests in compareNodes.
     */
    private final Comparison comparison;

    public static enum Comparison {
        EQUAL, BEFORE, AFTER
    }

    public NodeCompExpr(ExprInfo exprInfo, Comparison comparison, XQueryExpr first, XQueryExpr second) {
        super(exprInfo, first, second);
        this.comparison = comparison;
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        return new NodeComparison(context);
    }

    private class NodeComparison extends OnceIterator {

        private ResultSequence firstOperand;
        private ResultSequence secondOperand;

        public NodeComparison(QueryContext2 context) {
            super(NodeCompExpr.this.exprInfo, context);
        }

        private boolean compareNodes(DomNode node1, DomNode node2) {
            if (comparison == Comparison.EQUAL) {
                // Equality is whatever DomNode.equals decides for the two nodes.
                return node1.equals(node2);
            }
            int cmp = OrderComparator.compare(node1, node2);
            // A negative order result means node1 comes first, so BEFORE tests cmp < 0 and AFTER
            // tests cmp > 0.
            return comparison == Comparison.BEFORE ? cmp < 0 : cmp > 0;
        }

        @Override
        public XQueryValue getSingleItem() {
            firstOperand = NodeCompExpr.this.firstOperand.evaluate(context, true);
            // Only the first item of each operand is read, and no further items are examined.
            XQueryValue firstValue = firstOperand.nextItem();
            // An empty first operand gives an empty result, and the second operand is then never
            // evaluated.
            if (firstValue == null)
                return null;
            // An atomic value where a node is required raises XPTY0004, with its value and type in
            // the message.
            if (!firstValue.isNode())
                throw new MinetraXQueryErrorException(NodeCompExpr.this.exprInfo,
                        "XPTY0004",
                        "simple value \"" + firstValue.asString() + "(" + firstValue.getXQueryTypeName() + ")\" " + " in node comparison");
            secondOperand = NodeCompExpr.this.secondOperand.evaluate(context, true);
            XQueryValue secondValue = secondOperand.nextItem();
            // An empty second operand also yields an empty result rather than false.
            if (secondValue == null)
                return null;
            if (!secondValue.isNode())
                throw new MinetraXQueryErrorException(NodeCompExpr.this.exprInfo,
                        "XPTY0004",
                        "simple value \"" + secondValue.asString() + "\" (" + secondValue.getXQueryTypeName() + ")" + " in node comparison");
            return BooleanValue.valueOf(compareNodes(firstValue.getDomNode(), secondValue.getDomNode()));
        }
    }

    @Override
    public String getElementName() {
        switch (comparison) {
        case EQUAL:
            return "is";
        case BEFORE:
            return "before";
        case AFTER:
            return "after";
        default:
            // Only reached if Comparison gains a constant that is not handled above.
            throw new MinetraXQueryInternalException("unexpected node comparison operator: " + comparison);
        }
    }

    @Override
    public SequenceType getSequenceType() {
        // Empty is allowed because either operand being empty makes getSingleItem return null.
        return SequenceType.BOOLEAN_ONE.withEmptyAllowed(true);
    }
}
