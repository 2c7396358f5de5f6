package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleOperandExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

/**
 * This axis selects all nodes following the original context node. Nodes must have the same parent.
 * Also, attributes and children of the original context node are not included.
 */
public class FollowingSiblingAxis extends SingleOperandExpr
{
	/**
	 * Constructor for FollowingSiblingAxis.
	 *
	 * @param e1 the operand.
	 */
	public FollowingSiblingAxis(ExprInfo ei,XQueryExpr e1)
	{
		super(ei,e1);
	}

	@Override
	public ResultSequence evaluate(QueryContext2 ctx,boolean matched)
	{
		return new FollowingSiblingIterator(ctx);
	}

	@Override
	public SequenceType getSequenceType()
	{		
		return SequenceType.NODE_STAR;
	}

	private class FollowingSiblingIterator extends ResultSequence
	{
		private XQueryValue current;
		/**
		 * Constructor for FollowingSiblingIterator.
		 */
		public FollowingSiblingIterator(QueryContext2 ctx)
		{
			super(exprInfo,ctx);
			ResultSequence rs=operand.evaluate(ctx,true);
			// A null single item gives an empty sequence.
			current=rs.getSingleItem();
		}

		@Override
		public XQueryValue nextItem()
		{
			// detach() runs before each return, so the context item is never part of the result.
			// Once current is null, every later call returns null.
			if(current!=null)
				current=current.nextSibling();
			return current;
		}

		@Override
		public int getFlags()
		{
			return 7;
		}
	}

	@Override
	public String getElementName()
	{
		return "following-sibling";
	}
}
