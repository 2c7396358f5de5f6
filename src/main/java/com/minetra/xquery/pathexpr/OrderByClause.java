/*
 * Holds one order-by key for the index layer: its path steps, direction, placement of empty
 * values, collator name and pnode text. All fields are set once in the constructor. The step list
 * is stored as passed, without a copy. `toString` gives the pnode text.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.index.interfaces.PathStep;
import com.minetra.lucene.interfaces.OrderByClauseIf;

import java.util.List;

/** 
 * Models an 'order by' clause and its PathSteps.
 */
public class OrderByClause implements OrderByClauseIf {

	private final boolean descending;
	private final boolean emptyGreatest;
	private final List<PathStep> pathSteps;
	/**
	 * Kept as a string name and only returned, never resolved here.
	 */
	private final String collator;
	private final String pnodeString;

	public OrderByClause (List<PathStep> pathSteps, boolean descending, boolean emptyGreatest, String collator, String pnode) {
		this.descending = descending;
		this.emptyGreatest = emptyGreatest;
		this.pathSteps = pathSteps;
		this.collator = collator;
		this.pnodeString = pnode;
	}

	@Override
	public List<PathStep> getPathSteps() {
		return pathSteps;
	}

	@Override
	public boolean isDescending() {
		return descending;
	}

	@Override
	public boolean isEmptyGreatest() {
		return emptyGreatest;
	}
	
	@Override
	public String getCollator() {
		return collator;
	}
	
	@Override
	public String getPnodeString() {
		return pnodeString;
	}

	@Override
	public String toString() {
		// Returns null when the clause was built with a null pnode.
		return getPnodeString();
	}

}
