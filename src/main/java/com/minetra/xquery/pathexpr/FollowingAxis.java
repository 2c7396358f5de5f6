package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleOperandExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import org.w3c.dom.Node;

/**
 * This axis selects all nodes that come after the original context node (in document order).
 * No ancestors thereof.
 */
public class FollowingAxis extends SingleOperandExpr
{
	/**
	 * Constructor for FollowingAxis.
	 *
	 * @param e1 the operand.
	 */
	public FollowingAxis(ExprInfo ei,XQueryExpr e1)
	{
		super(ei,e1);
	}

	@Override
	public ResultSequence evaluate(QueryContext2 ctx,boolean matched)
	{
		return new FollowingIterator(ctx);
	}

	@Override
	public SequenceType getSequenceType()
	{		
		return SequenceType.NODE_STAR;
	}

	private class FollowingIterator extends ResultSequence
	{
		private XQueryValue current;
		/**
		 * Constructor for FollowingIterator.
		 */
		public FollowingIterator(QueryContext2 ctx)
		{
			super(exprInfo,ctx);
			ResultSequence rs=operand.evaluate(ctx,true);
			current=rs.getSingleItem();
			// Moves off the context item before the first nextItem(), so the context item itself
			// is never returned.
			next();
		}
		/**
		 * Moves to the next node after the subtree of the current node, or to null at the document node.
		 */
		private void next()
		{
			// Steps up with parentNode() until nextSibling() yields a value. Reaching the document node
			// ends the sequence with null.
			while (current!=null)
			{
				if(current.getNodeType()==Node.DOCUMENT_NODE)
				{
					current=null;
					return;
				}
				XQueryValue next=current.nextSibling();
				if(next!=null)
				{
					current=next;
					return;
				}
				current=current.parentNode();
			}
		}

		@Override
		public XQueryValue nextItem()
		{
			XQueryValue retval=current;
			if(current==null)return null;
			// The item is returned before advancing. firstChild() is tried first, and next() runs
			// only when it yields null.
			XQueryValue next=current.firstChild();
			if(next==null) next(); else current=next;
			return retval;
		}
		@Override
		public int getFlags()
		{
			return 3;
		}
	}

	@Override
	public String getElementName()
	{
		return "following";
	}

}
