/*
 * Implements a last() predicate as an expression that yields one item, the final item of its
 * operand's result. Evaluation is lazy: evaluate only builds a one-shot iterator, and the operand
 * is evaluated when that iterator is asked for its single item. In plan output it appears as a
 * predicate element with condition last().
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleOperandExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

public class LastPredicateExpr extends SingleOperandExpr {

	public LastPredicateExpr(ExprInfo info, XQueryExpr e1) {
		super(info, e1);
	}

	@Override
	public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
		return new LastPredicateIterator(exprInfo, context);
	}

	@Override
	public SequenceType getSequenceType() {
		return SequenceType.ITEM_ONE;
	}
	
	private class LastPredicateIterator extends OnceIterator {

        public LastPredicateIterator(ExprInfo info, QueryContext2 context) {
            super(info, context);
        }

        @Override
        public XQueryValue getSingleItem() {  
          // Ordered evaluation is requested so that the last item is taken from the operand's
          // results in sequence order.
          ResultSequence result = operand.evaluate(context, true);  
          return result.getLastItem();	
        }
    }

	@Override
	public void visitAttributes(PlanVisitor.AttributeSink visitor) {
		super.visitAttributes(visitor);
		visitor.setAttribute("condition", "last()");
	}

	@Override
	public String getElementName() {
		return "predicate";
	}

}
