/*
 * Bundles the outcome of building an inode tree: the first step of the plan and an optional
 * condition on the last path step. The one-argument constructor leaves that condition null. Both
 * values are fixed at construction, and toString prints them on two lines.
 */
package com.minetra.xquery.pathexpr;

/**
 * The results of creating an inode.
 */
public final class InodePair {

	private final InodeWithPlan firstStep;

	private final InodePathStepCondition lastCondition;

	/**
	 * constructor
	 * 
	 * @param f
	 *            the inodewithplan to construct the inodepair with
	 */
	InodePair(final InodeWithPlan f) {
		this(f, null);
	}

	/**
	 * constructor
	 * 
	 * @param f
	 *            the inodewithplan to construct the inodepair with
	 * @param l
	 *            the inodepathstepcondition to construct the inodepair with
	 */
	InodePair(final InodeWithPlan f, final InodePathStepCondition l) {
		firstStep = f;
		lastCondition = l;
	}

	InodeWithPlan getFirst() {
		return firstStep;
	}

	InodePathStepCondition getLast() {
		return lastCondition;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("first: ").append(firstStep).append("\n");
		sb.append("last: ").append(lastCondition).append("\n");
		return sb.toString();
	}
}
