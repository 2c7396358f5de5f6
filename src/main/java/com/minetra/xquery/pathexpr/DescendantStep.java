package com.minetra.xquery.pathexpr;

import com.minetra.index.interfaces.PathStep;

import javax.xml.namespace.QName;

/**
 * Step for the descendant axis of the context node.
 */
public class DescendantStep extends PathStepNode {


	/**
	 * Step type 2; excludes the context node itself.
	 */
	public DescendantStep(PathStepNode nextStep, Pnode predicate, short subtype, QName qName, boolean negated) {
		super((short)2, nextStep, predicate, negated);
		setSubtype(subtype);
		setQName(qName);
	}

	@Override
	protected boolean isAncestorStep() {
		return true;
	}

	@Override
	protected boolean isDescendantStep() {
		return true;
	}

	/**
	 * Answers the PathStepType
	 * @return the PathStepType
	 */
	@Override
	public InodePathStep.Type getPathStepType() {
		return InodePathStep.Type.ANCESTOR;
	}

	/**
	 * Answers the PathStepConditionType
	 * @return the PathStepConditionType
	 */
	@Override
	InodePathStepCondition.Type getConditionType() {
		return InodePathStepCondition.Type.ANCESTOR;
	}

	@Override
	PathStep.PathNodeType getPathNodeType() {
		return PathStep.PathNodeType.DESCENDANT;
	}

	@Override
	protected String getAxisName() {
		return "descendant";
	}
} // DescendantStep
