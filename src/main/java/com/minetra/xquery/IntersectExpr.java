/*
 * Computes the node intersection of two expressions. The iterator evaluates both operands as
 * checked node sequences and picks one side to stream. It reads the other side fully into a hash
 * set of DOM nodes, then yields each streamed node that the set contains. SortedResult.create
 * applies the requested DOM ordering to that iterator. The static type takes the first operand's
 * type with the second operand's schema type.
 */
package com.minetra.xquery;

import com.minetra.dom.DomNode;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

import java.util.HashSet;

public class IntersectExpr extends BinaryExpr {
    public IntersectExpr(ExprInfo info, XQueryExpr firstOperand, XQueryExpr secondOperand) {
        super(info, firstOperand, secondOperand);
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean DOMOrdering) {
        return SortedResult.create(exprInfo, context, DOMOrdering, new IntersectIterator(exprInfo, context,
                firstOperand, secondOperand));
    }

    @Override
    public SequenceType getSequenceType() {
        SequenceType t = firstOperand.getSequenceType();
        t = t.withSchemaType(secondOperand.getSequenceType().getSchemaType());
        t = t.withCardinalityMerged((short) 1);
        return t;
    }

    /**
     * Iterator which returns the nodes appearing in both sequences.
     */
    public static class IntersectIterator extends ResultSequence {

        private final ResultSequence left;
        private final ResultSequence right;
        private ResultSequence current;
        private HashSet<DomNode> keys;
        private final XQueryExpr leftExpr, rightExpr;

        public IntersectIterator(ExprInfo info, QueryContext2 context, XQueryExpr leftExpr, XQueryExpr rightExpr) {
            super(info, context);
            this.leftExpr = leftExpr;
            this.rightExpr = rightExpr;
            left =
                    leftExpr.evaluate(context, false).checkType(info, "left hand value in intersect expression", //$NON-NLS-1$
                            SequenceType.NODE_STAR, false);
            right =
                    rightExpr.evaluate(context, false).checkType(info,
                            "right hand value in intersect expression", SequenceType.NODE_STAR, false); //$NON-NLS-1$

            // decide on wich side to use for keys to improve performance
            ResultSequence keeper;
            int properties1 = left.getFlags();
            int properties2 = right.getFlags();

            // The streamed side's flags become the result's flags through getFlags. So the side
            // with the preferred flags streams and the other side is hashed.
            if (preferLeft(properties1, properties2)) {
                current = left;
                keeper = right;
            } else {
                current = right;
                keeper = left;
            }
            // set up list of keys
            if (keys == null) {
                keys = new HashSet<DomNode>();
            }
            keys.clear();
            XQueryValue value;
            // Drains the hashed side completely in the constructor, so that cost is paid before
            // the first item is requested.
            while ((value = keeper.nextItem()) != null) {
                keys.add(value.getDomNode());
            }
        }

        /**
         * Picks left when the flags are equal or when the right's bits are a subset of the left's.
         * Picks right when the left's bits are a subset of the right's. Otherwise bit 2 decides,
         * then bit 1, then bit 4, favouring the side that has the bit. Example: left 3 and right 4
         * are not subsets of each other, and bit 2 is set only on the left, so left streams.
         */
        private boolean preferLeft(int flags1, int flags2) {
            if (flags1 == flags2) {
                return true;
            }
            if ((flags2 & ~flags1) == 0) {
                return true;
            }
            if ((flags1 & ~flags2) == 0) {
                return false;
            }
            boolean order1 = (flags1 & 2) != 0;
            boolean order2 = (flags2 & 2) != 0;
            if (order1 != order2) {
                return order1;
            }
            boolean unique1 = (flags1 & 1) != 0;
            boolean unique2 = (flags2 & 1) != 0;
            if (unique1 != unique2) {
                return unique1;
            }
            boolean samelevel1 = (flags1 & 4) != 0;
            boolean samelevel2 = (flags2 & 4) != 0;
            if (samelevel1 != samelevel2) {
                return samelevel1;
            }
            return true;
        }

        @Override
        public XQueryValue nextItem() {
            XQueryValue value;
            // Skips streamed nodes that are not in the set. The set is only read here, so a node
            // appearing twice on the streamed side is returned twice.
            while ((value = current.nextItem()) != null) {
                if (keys.contains(value.getDomNode())) {
                    break;
                }
            }
            // The set is emptied once the streamed side runs out, which drops the references to
            // the hashed nodes.
            if (value == null) {
                keys.clear();
            }
            return value;
        }

        @Override
        public int getFlags() {
            // The output is a subsequence of the streamed side in its order, so that side's flags
            // are reported.
            return current.getFlags();
        }
    }
    
    @Override
    public String getElementName() {
        return "intersect"; //$NON-NLS-1$
    };
    
}
