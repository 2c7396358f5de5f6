/*
 * Describes a descendant-or-self step in a path plan: a PnodePath with type code 3 plus a subtype
 * and QName. It answers the step-kind queries used by planning, debugging and the external
 * optimizer.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.index.interfaces.PathStep;

import javax.xml.namespace.QName;

/**
 * Descendant-or-self step, a special case of {@link PnodePath}.
 */
public class PnodeDOS extends PnodePath {
	public PnodeDOS(PnodePath child, Pnode pred, short subtype, QName qName, boolean negated) {
		super((short) 3, child, pred, negated);
		setSubtype(subtype);
		setQName(qName);
	}
	
	@Override
	protected boolean isDOSNode() {
		return true;
	}

	@Override
	protected boolean isDESCorDOSNode() {
		return true;
	}

	/**
	 * Inode step and step-condition types are ANCESTOR_OR_SELF, while the external-optimizer node
	 * type is DESCENDANT_OR_SELF.
	 */
	@Override
	public InodePathStep.Type getInodePathStepType() {
		return InodePathStep.Type.ANCESTOR_OR_SELF;
	}

	@Override
	public InodePathStepCondition.Type getInodePathStepConditionType() {
		return InodePathStepCondition.Type.ANCESTOR_OR_SELF;
	}

	/**
	 * @return <code>true</code> if this step has subtype 1 and no predicate or
	 *    	<code>false</code> otherwise.
	 */
	@Override
	protected boolean isUnrestrictedDOSStep() {
		// E.g. subtype 1 with no predicate is unrestricted; a predicate or any other subtype makes
		// the step restricted.
		return getSubtype() == 1 && getPred() == null;
	}
	
	@Override
	PathStep.PathNodeType getEOPathNodeType() {
		return PathStep.PathNodeType.DESCENDANT_OR_SELF;
	}

	@Override
	protected String getTypeAsString() {
		return "descendant-or-self";
	}
}
