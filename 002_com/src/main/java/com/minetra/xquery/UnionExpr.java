/*
 * Computes the XQuery union of two node sequences. In ordered mode, UnionResult asserts that each
 * side holds only nodes and merges the two streams using OrderComparator. It keeps one look-ahead
 * node per side, and a node present on both sides is emitted once. In unordered mode, the two
 * operands are simply concatenated, and DistinctNodesResult removes the duplicates.
 */
package com.minetra.xquery;

import com.minetra.dom.DomNode;
import com.minetra.dom.OrderComparator;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.seq.DistinctNodesResult;
import com.minetra.xquery.types.XQueryValueIf;

public class UnionExpr extends BinaryExpr {
	public UnionExpr(ExprInfo info,XQueryExpr e1,XQueryExpr e2) {
		super(info,e1,e2);
	}
	
	public XQueryResult createResult(XQueryContext context, boolean ordered) {
		return createResult(getInfo(),context,ordered,expr1,expr2);
	}
	
	public static XQueryResult createResult(ExprInfo info,XQueryContext context, boolean ordered,XQueryExpr expr1,XQueryExpr expr2) {
		if(ordered) {
			return new UnionResult(info,context,expr1,expr2);
		} else {
			return new DistinctNodesResult(info,context,
				new SequenceExpr.SequenceResult(info,context,new XQueryExpr[] { expr1, expr2 },false));
		}
	}
	
	public SequenceType getType() {
		return SequenceType.ITEM_STAR;
	}

	public static class UnionResult extends XQueryResult {
		private final XQueryResult result1,result2;
		/**
		 * Look-ahead nodes for the merge; null means that side is exhausted.
		 */
		private DomNode current1,current2;
		
		public UnionResult(ExprInfo info,XQueryContext context, XQueryExpr expr1, XQueryExpr expr2) {
			super(info,context);
			result1=NodeSetResult.createResult(info,context,true,expr1.createResult(context,true)
							.assertType(info,"left hand value in union expression",SequenceType.NODE_STAR,false));
			// Primes current1 so that getNext can compare heads from its first call.
			next1();
			result2=NodeSetResult.createResult(info,context,true,expr2.createResult(context,true)
							.assertType(info,"right hand value in union expression",SequenceType.NODE_STAR,false));
			next2();
		}
		
		/**
		 * Returns the current look-ahead and advances the left side; next2 does the same for the
		 * right side.
		 */
		private XQueryValueIf next1() {
			XQueryValueIf tmp=current1;
			XQueryValueIf next=result1.getNext();
			if(next!=null)
				current1=next.asNode();
			else
				current1=null;
			return tmp;
		}
		
		private XQueryValueIf next2() {
			XQueryValueIf tmp=current2;
			XQueryValueIf next=result2.getNext();
			if(next!=null)
				current2=next.asNode();
			else
				current2=null;
			return tmp;
		}
	
		public XQueryValueIf getNext() {
			XQueryValueIf tmp=null;
			
			if(current1==null) {
				if(current2!=null) {
					return next2();
				} else {
					return null;
				}
			} else if(current2==null) {
				return next1();
			} else {
				// When the heads are equal, both sides advance and the node is returned once. For
				// example, left (a, c) merged with right (b, c) yields a, b, c.
				int cmp=OrderComparator.compare(current1,current2);
				if(cmp<=0) tmp=next1();
				if(cmp>=0) tmp=next2();
			}
			
			return tmp;
		}
		
		public int getProperties() { return 3; }
	}

	@Override
	public String getElementName() {
		return "union";
	}
}
