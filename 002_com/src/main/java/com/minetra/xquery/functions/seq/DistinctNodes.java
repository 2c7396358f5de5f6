/*
 * Removes repeated nodes from a one-argument input. createResult evaluates the argument, wraps its
 * result in DistinctNodesResult and passes along the caller's ordering demand; duplicates are then
 * dropped as items are pulled.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicFunction;

public class DistinctNodes extends DeterministicFunction {
	public XQueryResult createResult(ExprInfo info, final XQueryContext context, boolean ordered_required, XQueryExpr[] args) {
		XQueryResult result = args[0].createResult(context, ordered_required);
		return new DistinctNodesResult(info, context, result);
	}
	
	public boolean checkNargs(int argc) {
		return argc==1;
	}
	
	public SequenceType getResultType() {
		return SequenceType.NODE_STAR;
	}


    public boolean isUpdating() {
        return false;
    }
}
