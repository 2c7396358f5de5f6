package com.minetra.xquery.pathexpr;

import com.minetra.index.interfaces.PathStep;

import javax.xml.namespace.QName;

/**
 * "//" to evaluate all Nodes in the subtree of the Context Node.
 */
public class DescendantOrSelfStep extends PathStepNode {
	/**
	 * Step type 3; unlike DescendantStep, it also includes the context node itself.
	 */
	public DescendantOrSelfStep(PathStepNode nextStep, Pnode predicate, short subtype, QName qName, boolean negated) {
		super((short) 3, nextStep, predicate, negated);
		setSubtype(subtype);
		setQName(qName);
	}

  @Override
  protected boolean includesSelf() {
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
		return InodePathStep.Type.ANCESTOR_OR_SELF;
	}

	@Override
	public InodePathStepCondition.Type getConditionType() {
		return InodePathStepCondition.Type.ANCESTOR_OR_SELF;
	}

  @Override
	protected boolean isPositional() {
		// Positional only for subtype 1 without a predicate.
		return getSubtype() == 1 && getPred() == null;
	}


	/**
	 * Return the constant native path node type from this implementation.
	 */
	@Override
	PathStep.PathNodeType getPathNodeType() {
		return PathStep.PathNodeType.DESCENDANT_OR_SELF;
	}

	@Override
	protected String getAxisName() {
		return "descendant-or-self";
	}
} // DescendantOrSelfStep
