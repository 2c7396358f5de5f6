/*
 * Acts as an index-plan condition that tests a node against one predicate Pnode. It returns the
 * predicate's match score, or -1 to reject the node. Filters made from this inode share its
 * resultsIn and resultsOut counters, which addIndexPlan reports as input, output and filtered
 * counts. It is never pruned as useless.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Inode for predicate condition.
 */
public final class InodePredicate extends InodeCondition {

	private final Pnode pnode;
	/**
	 * Counted across every filter created from this inode, so the totals add up over all walks.
	 */
	private int resultsIn;
	private int resultsOut;

	InodePredicate(final Pnode pnode) {
		this.pnode = pnode;
	}

	@Override
	InodeCondition removeUselessConditions(final boolean previousMustBeElement) {
		// not useless - keep
		return this;
	}

	@Override
	InodeCondition.InodeFilter createInodeFilter(final PathExprResultWithIndex result) {
		return new InodeCondition.InodeFilter() {

			@Override
			double conditionsMatch(final XQueryValueIf node, final Inode step) {
				// Nodes for which isReadable is false score -1 without the predicate being
				// evaluated; they still count as input but not as output.
				final double match = !isReadable(node) ? -1 : result.predicateMatches(pnode, node, step, 0);

				resultsIn++;
				if (match != -1) {
					resultsOut++;
				}
				return match;
			}

		};
	}

	@Override
	Set<Pnode> getConjunctionConditions() {
		final Set<Pnode> ccs = new HashSet<Pnode>();
		// Callers that modify the returned set, as InodeOr does with retainAll, change only this
		// copy.
		ccs.addAll(pnode.getConjunctionConditions());
		return ccs;
	}

	@Override
	public void printIndexPlan(final PrintWriter out) {
		if (pnode != null) {
			pnode.printPath(out, false);
		}
	}

	@Override
	void addIndexPlan(final Document document, final Element parent) {
		final Element element = document.createElement("inodepredicate");
		parent.appendChild(element);
		element.setAttribute("resultsin", Integer.toString(resultsIn));
		element.setAttribute("resultsout", Integer.toString(resultsOut));
		// Example: 10 nodes tested and 3 accepted give resultsfiltered 7.
		element.setAttribute("resultsfiltered", Integer.toString(resultsIn - resultsOut));

		final Element conditionElement = document.createElement("condition");
		element.appendChild(conditionElement);

		if (pnode.getParent().getQName() != null) {
			conditionElement.setAttribute("qname", pnode.getParent().getQName().toString());
		}
		conditionElement.setTextContent(pnode.toString());
	}

	@Override
	public void addAttributes(final ExpressionTreeVisitorIf.AttributeTarget visitor) {
		visitor.addAttribute("expr", pnode.toString());
	}

	@Override
	public void traverseSubtree(final ExpressionTreeVisitorIf visitor) {
	}

	@Override
	public String getElementName() {
		return "predicate";
	}
}
