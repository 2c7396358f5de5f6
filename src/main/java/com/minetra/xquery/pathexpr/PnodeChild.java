/*
 * Represents a child path step. It stores the step's left path, right-hand predicate, negation,
 * node subtype, name and sort settings, and reports the child kind through each classification
 * method the rest of the pathexpr code queries.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.index.interfaces.PathStep;

import javax.xml.namespace.QName;

public class PnodeChild extends PnodePath {
	public PnodeChild(PnodePath lhs, Pnode rhs, boolean negate, short subtype, QName qName, int orderSpecIndex,
			boolean ascending, boolean emptyGreatest, String collator) {
		// Type code 1 is the child step code that PnodeBuilder chains as the next step rather than
		// as a predicate.
		super((short) 1, lhs, rhs, negate);
		setSubtype(subtype);
		setQName(qName);
		setOrderSpecIndex(orderSpecIndex);
		setAscending(ascending);
		setEmptyGreatest(emptyGreatest);
		setCollator(collator);
	}

	@Override
	protected boolean isChildNode() {
		return true;
	}

	/**
	 * Both inode mappings report PARENT, while the index path node type reports CHILD.
	 */
	@Override
	public InodePathStep.Type getInodePathStepType() {
		return InodePathStep.Type.PARENT;
	}

	@Override
	public InodePathStepCondition.Type getInodePathStepConditionType() {
		return InodePathStepCondition.Type.PARENT;
	}

	@Override
	PathStep.PathNodeType getEOPathNodeType() {
		return PathStep.PathNodeType.CHILD;
	}

	@Override
	protected String getTypeAsString() {
		return "child";
	}
}
