/*
 * Combines two filter steps so that a node passes only when both sides accept it, and the combined
 * score is the product of the two side scores. restrict drops a side that needs no restriction,
 * createFilter builds both side filters once and chains them for each node, and the counters
 * filled during scoring are later reported by appendXml and visitAttributes. The counters live on
 * the step, so every filter created from it adds to the same totals.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.PlanVisitor;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Logical 'AND' operator applied between two index conditions.
 * 
 */
final class AndStep extends FilterStep {

	/**
	 * The left side of the 'AND' expression.
	 */
	private final FilterStep left;

	/**
	 * The right side of the 'AND' expression.
	 */
	private final FilterStep right;

	/**
	 * Amount of matching results that came from the left side of the 'AND' expression.
	 */
	int resultsInLeft;

	/**
	 * Amount of matching results that came from the right side of the 'AND' expression.
	 */
	int resultsInRight;

	AndStep(final FilterStep left, final FilterStep right) {
		this.left = left;
		this.right = right;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	FilterStep restrict(final boolean previousMustBeElement) {
		// Both sides are restricted first. A side that returns null needs no restriction, so the
		// other side is returned alone, and null results only when both sides return null.
		FilterStep leftStep = left.restrict(previousMustBeElement);
		FilterStep rightStep = right.restrict(previousMustBeElement);
		if (leftStep == null)
			return rightStep;
		if (rightStep == null)
			return leftStep;
		return new AndStep(leftStep, rightStep);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	Filter createFilter(final IndexedPathExpr result) {
		// getFilter may wrap each side in a profiling CachedFilter. The two filters are created
		// once here and reused for every scored node.
		final Filter filter1 = left.getFilter(result);
		final Filter filter2 = right.getFilter(result);
		return new Filter() {

			@Override
			double score(final XQueryValue inode, final PathExprStep step) {
				// The right filter runs only after the left one matched, so resultsInRight can
				// never exceed resultsInLeft. For example, left 0.5 and right 0.4 give 0.2, while
				// a left score of -1 returns -1 without consulting the right side.
				final double score1 = filter1.score(inode, step);
				if (score1 == -1)
					return -1;
				++resultsInLeft;
				final double score2 = filter2.score(inode, step);
				if (score2 == -1)
					return -1;
				++resultsInRight;
				return score1 * score2;
			}

			@Override
			boolean requiresState() {
				return filter1.requiresState() || filter2.requiresState();
			}
		};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	Set<Pnode> getPnodes() {
		Set<Pnode> pnodes = new HashSet<Pnode>();
		pnodes.addAll(left.getPnodes());
		pnodes.addAll(right.getPnodes());
		return pnodes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void print(final PrintWriter out) {
		out.print('(');
		left.print(out);
		out.print(" and ");
		right.print(out);
		out.print(')');
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void appendXml(final Document doc, final Element parent) {
		final Element andNode = doc.createElement("inodeand");
		parent.appendChild(andNode);
		andNode.setAttribute("resultsinleft", Integer.toString(resultsInLeft));
		andNode.setAttribute("resultsinright", Integer.toString(resultsInRight));
		left.appendXml(doc, andNode);
		right.appendXml(doc, andNode);
	}

	@Override
	public void visitAttributes(final PlanVisitor.AttributeSink visitor) {
		visitor.setAttribute("resultsInLeft", resultsInLeft);
		visitor.setAttribute("resultsInRight", resultsInRight);
	}
	
	@Override
	public void visitChildren(final PlanVisitor visitor) {
		visitor.visit(left);
		visitor.visit(right);
	}

	@Override
	public boolean requiresNameCheck() {
		return left.requiresNameCheck()||right.requiresNameCheck();
	}
	
	@Override
	public String getElementName() {
		return "and";
	}
}
