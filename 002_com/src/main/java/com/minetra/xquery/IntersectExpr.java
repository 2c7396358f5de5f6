/*
 * Evaluates the XQuery 'intersect' operator on two node sequences. IntersectResult reads one
 * operand completely into a hash set of nodes in its constructor. It then streams the other
 * operand and returns only the nodes found in that set. NodeSetResult removes duplicates and
 * orders the output as the caller requests. The operand to stream is chosen by comparing property
 * bits, and the output reports the streamed operand's properties.
 */
package com.minetra.xquery;

import com.minetra.dom.DomNode;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.HashSet;

/**
 * Implements the xquery 'intersect' operator.
 * 
 */
public class IntersectExpr extends BinaryExpr {

    public IntersectExpr(ExprInfo info, XQueryExpr e1, XQueryExpr e2) {
        super(info, e1, e2);
    }

    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        return NodeSetResult.createResult(info, context, ordered, new IntersectResult(info, context, expr1, expr2));
    }

    public SequenceType getType() {
        SequenceType t = expr1.getType();
        t = t.inferrType(expr2.getType().getSchemaType());
        t = t.inferCardinality((short) 1);
        return t;
    }

    /**
     * Implements the xquery 'intersect' operator.
     * 
     */
    public static class IntersectResult extends XQueryResult {

        private final XQueryResult result1;

        private final XQueryResult result2;

        private XQueryResult matcher; // The result whose values are returned

        private HashSet<DomNode> retain; // Nodes of the other operand

        private final XQueryExpr expr1;

        private final XQueryExpr expr2;

        public IntersectResult(ExprInfo info, XQueryContext context, XQueryExpr e1, XQueryExpr e2) {
            super(info, context);

            this.expr1 = e1;
            this.expr2 = e2;

            // Both operands are evaluated unordered, because NodeSetResult restores document order
            // afterwards when it is requested; each operand is also checked to be a node sequence.
            result1 = expr1.createResult(context, false).assertType(info,
                    "left hand value in intersect expression", SequenceType.NODE_STAR, false);
            result2 = expr2.createResult(context, false).assertType(info,
                    "right hand value in intersect expression", SequenceType.NODE_STAR, false);

            int properties1 = result1.getProperties();
            int properties2 = result2.getProperties();

            XQueryResult keeper;

            // The streamed operand's order and uniqueness carry through to the output, so it
            // should be the one with the better properties; the other operand is only used for
            // lookups.
            if (betterProperties(properties1, properties2)) {
                // properties of left operator are better
                matcher = result1;
                keeper = result2;
            } else {
                // properties of right operator are better
                matcher = result2;
                keeper = result1;
            }

            if (retain == null) {
                retain = new HashSet<DomNode>();
            }
            retain.clear();

            XQueryValueIf value;

            // The keeper operand is drained here, during construction, so all of its evaluation
            // happens before the first getNext.
            while ((value = keeper.getNext()) != null) {
                retain.add(value.asNode());
            }
        }

        // Property bits: 2 = sorted in document order, 1 = unique nodes, 4 = same level
        private boolean betterProperties(int properties1, int properties2) {
            // Returns true when the left bits are at least as good. If either side's bits include
            // all of the other's, the superset wins outright. Otherwise document order outranks
            // uniqueness, which outranks same level. For example, with 2 against 5, neither is a
            // subset of the other; the left has the order bit and the right does not, so the left
            // wins.
            if (properties1 == properties2) {
                return true;
            }
            if ((properties2 & ~properties1) == 0) {
                return true;
            }
            if ((properties1 & ~properties2) == 0) {
                return false;
            }
            boolean order1 = (properties1 & 2) != 0;
            boolean order2 = (properties2 & 2) != 0;
            if (order1 != order2) {
                return order1;
            }
            boolean unique1 = (properties1 & 1) != 0;
            boolean unique2 = (properties2 & 1) != 0;
            if (unique1 != unique2) {
                return unique1;
            }
            boolean samelevel1 = (properties1 & 4) != 0;
            boolean samelevel2 = (properties2 & 4) != 0;
            if (samelevel1 != samelevel2) {
                return samelevel1;
            }
            // otherwise prefer the left operand
            return true;
        }

        public XQueryValueIf getNext() {
            XQueryValueIf value;
            do {
                // Values whose node is not in the set are skipped; the loop ends on a match or at
                // the end of the streamed operand.
                value = matcher.getNext();
                if (value == null) {

                    // When the streamed operand ends, the set is cleared to release the stored
                    // nodes.
                    retain.clear();
                    break;
                }
            } while (!retain.contains(value.asNode()));

            return value;
        }

        public int getProperties() {
            // Values come out in the streamed operand's order, filtered but not reordered, so its
            // properties still hold.
            return matcher.getProperties();
        }

    }

    public String getElementName() {
        return "intersect";
    }
}
