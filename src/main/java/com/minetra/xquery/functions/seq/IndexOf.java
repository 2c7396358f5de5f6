/*
 * Returns the positions, counted from 1, at which a search value occurs in a sequence, lazily.
 * IndexOfResult holds the sequence result, one comparison value and a collation, which is the
 * static default or comes from the optional third argument. Each getNext pulls items until the
 * next match and returns its position.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

public class IndexOf extends DeterministicTypeCheckedFunction {
	private static final SequenceType[] SIGNATURE = {
		SequenceType.atomicType((short) 348, (short)1),
		SequenceType.atomicSingleType((short) 348),
		SequenceType.ATOMIC_318
	};

	public boolean checkNargs(int argc) {
		return argc == 3 || argc == 2;
	}
	
	private static class IndexOfResult extends XQueryResult {
		    StringCollator collator;
			XQueryValueIf compareValue;
			/**
			 * Count of items read so far, which is also the position of the last item read.
			 */
			int index;
			 private final XQueryResult result1;
			IndexOfResult(ExprInfo info, final XQueryContext context, XQueryResult[] args) {
				super(info, context);
				if (args.length < 3) {
					collator = context.getStaticContext().getDefaultCollation();
				} else {
					XQueryValueIf value = args[2].getValue();
					collator = XQueryUtil.getCollator(info, value, context);
				}
				result1 = args[0];
				// The search value is read once, eagerly, in the constructor.
				compareValue = args[1].getValue();
				index = 0;
			}
			
			public XQueryValueIf getNext() {
				for (;;) {
					XQueryValueIf value = result1.getNext();
					if (value == null) {
						return null;
					}
					// The counter is incremented before the test so positions start at 1;
					// searching (a, b, a) for a yields 1 and then 3.
					index++;
					// A match is compare returning 0 under the collation, called on compareValue
					// with the sequence item as its argument.
					if (compareValue.compare(value, collator) == 0) break;
				}       
				return XQueryIntegerValue.create(index);
			}
			
			public int getProperties() {
				return 7;
			}
			
	}
	
	public SequenceType getResultType() { return SequenceType.atomicType((short) 305, (short) 1); }

    protected XQueryResult callTyped(ExprInfo info, XQueryContext context, boolean ordered_required, XQueryResult[] args) {
    	return new IndexOfResult(info, context, args);
    }

	public SequenceType[] getTypes(int argc) {
		return SIGNATURE;
	}
}
