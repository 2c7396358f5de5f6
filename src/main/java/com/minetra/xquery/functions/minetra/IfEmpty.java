/*
 * Returns the second argument's result unchanged when the first argument gives no value or gives a
 * node without a first child, and otherwise the first argument's value atomized. Only the first
 * value of the first argument is read.
 */
package com.minetra.xquery.functions.minetra;

import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;
import com.minetra.xquery.types.XQueryValueIf;

/** 
 * Implements the minetra:if-empty() method.
 */
public class IfEmpty extends DeterministicTypeCheckedFunction {

	private static final SequenceType[] SIGNATURE = {
        	SequenceType.nodeType((short) 502, (short) 3),
        	SequenceType.atomicSingleType((short) 348)
        };
	

    public IfEmpty() {
    }
	
    /**
     * Exactly two arguments, one for each SIGNATURE entry.
     */
    public boolean checkNargs(final int argc) {
        return argc == 2;
    }

	public SequenceType getResultType() {
		return SequenceType.ITEM_STAR;
	}

    public SequenceType[] getTypes(final int argc) {
        return SIGNATURE;
    }

    /**
     * The second argument is returned as an unevaluated result, so it is only evaluated if the
     * caller iterates it.
     */
    protected XQueryResult callTyped(final ExprInfo info, final XQueryContext context, boolean ordered, final XQueryResult[] args) {
        final XQueryValueIf value = args[0].getValue();
        // A node without children also selects the fallback, so an empty element is treated like
        // an empty sequence.
        if(value == null || value.asNode().getFirstChild() == null) {
            return args[1];
        } else {
            // asNode above assumes the value is a node; a node with a first child reaches this
            // branch.
            return ConstantResult.createResult(info, context, value).atomize();
        }
    }
}
