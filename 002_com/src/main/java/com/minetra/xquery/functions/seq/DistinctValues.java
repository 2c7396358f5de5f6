/*
 * Removes duplicate atomic values from a sequence, lazily. DistinctResult picks a collation,
 * either the static default or one taken from the optional second argument. It atomizes the first
 * argument and keeps a TreeSet ordered by TransientValueComparator. Each getNext call pulls items
 * until one is not already in the set. Equality is whatever the comparator reports as 0, so the
 * set's ordering is also its duplicate test.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicFunction;
import com.minetra.xquery.types.XQueryNumberValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class DistinctValues extends DeterministicFunction {
    public XQueryResult createResult(final ExprInfo info, final XQueryContext context, boolean ordered_required, final XQueryExpr[] args) {
        XQueryResult res = new DistinctResult(info, context, ordered_required, args);
        return res;
    }

    public boolean checkNargs(int argc) {
        return argc == 1 || argc == 2;
    }

    private static final class DistinctResult extends XQueryResult {
        private Set<XQueryValueIf> tSeen;
        private final XQueryResult result;

        private DistinctResult(ExprInfo info, final XQueryContext context, boolean ordered_required, final XQueryExpr[] args) {
            super(info, context);
            StringCollator collator;
            if (args.length == 1) {
                collator = context.getStaticContext().getDefaultCollation();
            } else {
            	// The collation argument is evaluated eagerly, in the constructor, and reduced to
            	// a single value through getValue.
            	XQueryResult collResult = args[1].createResult(context, true);
            	XQueryValueIf collValue = collResult.getValue();
                collator = XQueryUtil.getCollator(info, collValue, context);
            }
            Comparator<XQueryValueIf> tCmp = new TransientValueComparator(collator);
            tSeen = new TreeSet<XQueryValueIf>(tCmp);
            // Atomizing here means nodes in the input are compared by their atomized values, not
            // as nodes.
            result = args[0].createResult(context, ordered_required).atomize();
        }

        public XQueryValueIf getNext() {
            for (;;) {
                XQueryValueIf value = result.getNext();
                if (value == null) {
                    // Releasing the set at end of sequence lets the seen values be
                    // garbage-collected.
                    tSeen = null;
                    return null;
                }
                // TreeSet.add returns false when the comparator finds an equal element, so only
                // the first of each group of equal values is returned; for (1, 2, 1) the second 1
                // is skipped.
                boolean added = tSeen.add(value);
                if (added)
                    return value;
            }
        }

        public int getProperties() {
            // Keeps the inner result's property flags and sets the lowest bit in addition.
            return result.getProperties() | 1;
        }

    }

    public static class TransientValueComparator 
    implements Comparator<XQueryValueIf> {
    	private final StringCollator collator;

    	public TransientValueComparator(StringCollator c) {
    		this.collator = c;
    	}

    	/**
    	 * Identical references are equal without further work. Two numbers that are both zero or
    	 * both NaN compare as 0, so 0 and -0 collapse into one entry, as do repeated NaNs. Every
    	 * other pair falls back to the value's own compare under the collation.
    	 */
    	public int compare(XQueryValueIf n1, XQueryValueIf n2) {
    		if(n1==n2)
    			return 0;
    		
    		boolean n1IsNumber = n1.isNumber();
    		boolean n2IsNumber = n2.isNumber();

    		if(n1IsNumber && n2IsNumber) {
    			XQueryNumberValue  number1 = n1.asNumber();
    			XQueryNumberValue  number2 = n2.asNumber();
    			// two zeros, or two NaNs, count as the same value in the set
    			if((number1.isZero() && number2.isZero()) || (number1.isNaN() && number2.isNaN()))
    				return 0;
    		}
    		
    		
    		return n1.compare(n2, collator);
    	}
    }


    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 348, (short) 1);
    }


    public boolean isUpdating() {
        return false;
    }
}
