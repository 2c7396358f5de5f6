/*
 * A path-step node for the child axis: the constructor hands the following step, predicate and
 * negation flag to PathStepNode with kind 1, then stores the node test (subtype, QName) and the
 * ordering settings (order-spec index, direction, empty-greatest flag, collator) through inherited
 * setters. The overrides supply the axis flag, index step and condition types, path node type and
 * step name.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.index.interfaces.PathStep;

import javax.xml.namespace.QName;

public class ChildPnode extends PathStepNode {

	public ChildPnode(
			final PathStepNode child, final Pnode pred, final boolean negated, final short subtype, final QName qName,
			int orderSpecIndex, boolean ascending, boolean emptyGreatest, String collator
	) {
		// Kind 1 is the same code PathStepBuilder uses for child steps.
		super((short) 1, child, pred, negated);
		setSubtype(subtype);
		setQName(qName);
		setOrderSpecIndex(orderSpecIndex);
		setAscending(ascending);
		setEmptyGreatest(emptyGreatest);
		setCollator(collator);
	}

	@Override
	protected boolean isChildAxis() {
		return true;
	}

	@Override
	public InodePathStep.Type getPathStepType() {
		return InodePathStep.Type.PARENT;
	}

	@Override
	public InodePathStepCondition.Type getConditionType() {
		return InodePathStepCondition.Type.PARENT;
	}

    @Override
    PathStep.PathNodeType getPathNodeType() {
        return PathStep.PathNodeType.CHILD;
    }

    @Override
    protected String getStepName() {
		return "child";
    }
}
