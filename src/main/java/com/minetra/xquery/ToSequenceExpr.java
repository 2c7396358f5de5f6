/*
 * Produces the integers from the left value to the right value, inclusive, and computes each item
 * only when it is requested. Both operands are evaluated unordered, each is asserted to a single
 * atomic value, and both are read once in the constructor. If either operand is empty, the range
 * is set to be empty.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

public class ToSequenceExpr extends BinaryExpr {
	public ToSequenceExpr(ExprInfo info,XQueryExpr e1,XQueryExpr e2) {
		super(info,e1,e2);
	}
	
	public XQueryResult createResult(XQueryContext context, boolean ordered) {
		return new ToSequenceResult(info, context, expr1, expr2);
	}
	
	public SequenceType getType() {
		return SequenceType.atomicType((short)305, (short)1);
	}

	public static class ToSequenceResult extends XQueryResult {
		private final XQueryResult result1,result2;
		private long n1,n2;
		
		public ToSequenceResult(ExprInfo info,XQueryContext context,XQueryExpr expr1,XQueryExpr expr2) {
			super(info,context);
			result1=expr1.createResult(context,false).assertType(info,"left hand value in 'to' expression",
													SequenceType.atomicType((short)305, (short)3),true);
			result2=expr2.createResult(context,false).assertType(info,"right hand value in 'to' expression",
													SequenceType.atomicType((short)305, (short)3),true);
			XQueryValueIf v1 = result1.getValue();
			XQueryValueIf v2 = result2.getValue();
			
			if(v1==null || v2==null) {
				// empty sequence
				n1 = 1;
				// With n1 greater than n2, getNext returns null at once and getCount gives 0.
				n2 = 0;
			} else {
				n1=v1.asLong();
				n2=v2.asLong();
			}
		}

		public XQueryValueIf getNext() {
			if(n1>n2) return null;
			// n1 advances on each call, so it always holds the next value to return.
			long retval = n1++;
			return XQueryIntegerValue.create(retval);
		}
		
		public long getCount() {
			// Counts the items not yet returned; for example, 3 to 5 gives 3 before any call and 1
			// after two calls, while 5 to 3 gives 0.
			return Math.max(n2-n1+1,0);
		}

		public int getProperties() { return 7; }
    }

	@Override
	public String getElementName() {
		return "to";
	}
}
