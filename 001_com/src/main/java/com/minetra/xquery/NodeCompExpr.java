package com.minetra.xquery;

import com.minetra.dom.DomNode;
import com.minetra.dom.NodeOrder;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xDB_10_3_0.BooleanValue;
import com.minetra.xquery.context.XQueryContext;

/**
 * EQUAL compares nodes with equals, while BEFORE and AFTER compare them by document order.
 */
public class NodeCompExpr extends BinaryExpr {
    private final Comparison comparison;

    public static enum Comparison {
        EQUAL, BEFORE, AFTER
    }

    public NodeCompExpr(ExprInfo exprInfo, Comparison comparison, XQueryExpr first, XQueryExpr second) {
        super(exprInfo, first, second);
        this.comparison = comparison;
    }

    @Override
    public ResultSequence createIterator(XQueryContext context, boolean ordered) {
        return new NodeComparison(context);
    }

    private class NodeComparison extends BaseIterator {

        private ResultSequence firstOperand;
        private ResultSequence secondOperand;

        public NodeComparison(XQueryContext context) {
            super(NodeCompExpr.this.exprInfo, context);
        }

        /**
         * Only the sign of the order counts, so two equal nodes give false for both BEFORE and
         * AFTER.
         */
        private boolean compareNodes(DomNode node1, DomNode node2) {
            if (comparison == Comparison.EQUAL) {
                return node1.equals(node2);
            }
            int cmp = NodeOrder.compare(node1, node2);
            return comparison == Comparison.BEFORE ? cmp < 0 : cmp > 0;
        }

        @Override
        public com.minetra.xDB_10_3_0.Item evaluate() {
            // Only the first item of each operand is read. An empty first operand returns null, an
            // empty result, and the second operand is never evaluated.
            firstOperand = first.createIterator(context, true);
            com.minetra.xDB_10_3_0.Item firstValue = firstOperand.evaluate();
            if (firstValue == null)
                return null;
            // An atomic value is reported as the type error XPTY0004 rather than compared as
            // false.
            if (!firstValue.isNode())
                throw new MinetraXQueryErrorException(NodeCompExpr.this.exprInfo,
                        "XPTY0004",
                        "simple value \"" + firstValue.asString() + "(" + firstValue.getXQueryTypeName() + ")\" " + " in node comparison");
            secondOperand = second.createIterator(context, true);
            com.minetra.xDB_10_3_0.Item secondValue = secondOperand.evaluate();
            if (secondValue == null)
                return null;
            if (!secondValue.isNode())
                throw new MinetraXQueryErrorException(NodeCompExpr.this.exprInfo,
                        "XPTY0004",
                        "simple value \"" + secondValue.asString() + "\" (" + secondValue.getXQueryTypeName() + ")" + " in node comparison");
            return BooleanValue.fromBoolean(compareNodes(firstValue.asNode(), secondValue.asNode()));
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
            throw new MinetraXQueryInternalException("unexpected node comparison operator: " + comparison);
        }
    }

    @Override
    public SequenceType getStaticType() {
        // The result is optional because an empty operand yields no result.
        return SequenceType.OPTIONAL_BOOLEAN;
    }
}
