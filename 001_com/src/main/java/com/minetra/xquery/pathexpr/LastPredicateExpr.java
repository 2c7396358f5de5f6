package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.BaseIterator;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExprVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

/**
 * LastPredicateExpr evaluates {@code x[last()]} filters.
 */
public class LastPredicateExpr extends UnaryExpr
{
	// -- constructors
	
	/**
	 * Constructs a {@code LastPredicateExpr} with given expression.
	 * 
	 * @param info  context information for expr
	 * @param e1    new expr
	 */
	public LastPredicateExpr(ExprInfo info, XQueryExpr e1)
	{
		super(info, e1);
	}

	//--  XQueryExpr methods
	
	@Override
	public ResultSequence createIterator(XQueryContext context, boolean ordered) {
		// The ordered argument is ignored; the operand is always evaluated ordered.
		return new LastPredicateIterator(info, context);
	}
	
	@Override
	public SequenceType getSequenceType() {
		// The predicate yields at most one item.
		return SequenceType.OPTIONAL_ITEM;
	}
	
	//--  inner classes
	
	/**
	 * A last predicate iterator;
	 */
	private class LastPredicateIterator extends BaseIterator 
	{
		public LastPredicateIterator(ExprInfo info, XQueryContext context) {
			super(info, context);
		}

		@Override
		public Item nextNode()
		{
			// Every call creates a fresh iterator over the operand and returns its getItem(); this
			// iterator keeps no position of its own between calls.
			ResultSequence result = expr.createIterator(context, true);
			return result.getItem();
		}
	}

	//--  ExprVisitor methods
	
	@Override
    public void accept(ExprVisitor.AttributeWriter visitor)
    {
		super.accept(visitor);
        // Written after the base attributes, as a fixed text condition on a predicate element.
        visitor.writeAttribute("condition", "last()");
    }

    @Override
    public String getElementName()
    {
        return "predicate";
    }

}
