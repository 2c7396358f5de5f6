/*
 * Builds an expression that yields the parent of its operand's single item. Evaluation returns a
 * one-shot iterator, and the operand is evaluated only when that iterator's single item is
 * requested; an empty operand gives null.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleOperandExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

public class ParentPathExpr extends SingleOperandExpr {

    public ParentPathExpr(ExprInfo exprInfo, XQueryExpr expr) {
        super(exprInfo, expr);
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        // No work is done here; the operand is evaluated later, on each getSingleItem call of the
        // returned iterator.
        return new ParentResult(exprInfo, context);
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.NODE_ONE;
    }
    
    private class ParentResult extends OnceIterator {

        public ParentResult(ExprInfo exprInfo, QueryContext2 context) {
            super(exprInfo, context);
        }

        @Override
        public XQueryValue getSingleItem() {
            // The operand is always evaluated ordered, whatever ordered flag was passed to
            // evaluate.
            ResultSequence result = ParentPathExpr.this.operand.evaluate(context, true);
            XQueryValue value = result.getSingleItem();
            if (value == null) {
                return null;
            } else {
                // For a non-empty operand the item's parent node is returned, not the node itself.
                return value.parentNode();
            }
        }
        
    }

    @Override
    public String getElementName() {
        return "parent";
    }

}
