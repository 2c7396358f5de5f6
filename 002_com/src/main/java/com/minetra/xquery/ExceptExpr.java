/*
 * Computes node-sequence difference: the result keeps each node of the left operand that does not
 * occur in the right operand. ExceptResult evaluates both operands unordered and asserts that each
 * is a node sequence. It drains the right one into a HashSet up front, then streams the left one
 * and skips members of the set. NodeSetResult.createResult receives the requested ordering for the
 * final output.
 */
package com.minetra.xquery;

import com.minetra.dom.DomNode;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.HashSet;

/** This class implements the except expression.
 */
public class ExceptExpr extends BinaryExpr
{
    public ExceptExpr(ExprInfo info, XQueryExpr e1, XQueryExpr e2)
    {
        super(info, e1, e2);
    }

	@Override public XQueryResult createResult(XQueryContext context, boolean ordered)
	{
		return NodeSetResult.createResult(info, context, ordered,
				new ExceptResult(info, context, expr1, expr2));
	}

    @Override public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }

    /** Results class for except expressions */
    public static class ExceptResult extends XQueryResult {
        private final XQueryResult result1;
        private final XQueryResult result2;
        private final HashSet<DomNode> set2;
        private final XQueryExpr expr1;
        private final XQueryExpr expr2;

        public ExceptResult(ExprInfo info, XQueryContext context, XQueryExpr e1, XQueryExpr e2) {
            super(info, context);
            this.expr1 = e1;
            this.expr2 = e2;
            result1 = expr1.createResult(context, false).
                      assertType(
                        info, "left hand value in except expression",
                        SequenceType.NODE_STAR, false
                    );
            result2 = expr2.createResult(context, false).
                      assertType(
                        info, "right hand value in except expression",
                        SequenceType.NODE_STAR, false
                    );
            // The right operand is fully drained during construction, so its cost is paid even if
            // the caller reads nothing. Membership relies on DomNode equality and hashing.
            set2 = new HashSet<DomNode>();
            XQueryValueIf value;
            while((value = result2.getNext()) != null){
                set2.add(value.asNode());
            }
        }

        @Override
        public int getProperties() {
            // Properties come from the left operand only, because every returned item is one of
            // its nodes, read in its order.
            return result1.getProperties();
        }

        @Override public XQueryValueIf getNext() {
            XQueryValueIf value;
            // Loops past left nodes found in the set, so a left sequence whose nodes all appear on
            // the right yields null on the first call.
            while(true){
                value = result1.getNext();
                if(value == null){
                    set2.clear(); // release the nodes once the result is exhausted
                    return value;
                }
                if(!set2.contains(value.asNode())){
                    return value;
                }
            }
        }
    }

	@Override public String getElementName()
	{
		return "except";
	}
}
