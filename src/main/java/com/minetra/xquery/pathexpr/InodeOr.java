/*
 * Combines alternative index-plan subtrees as an OR. Values from the child plans come out one
 * child after another, and an optional condition from the base class filters them.
 * removeUselessPathSteps must run before results are walked or the plan is exported, because it
 * prunes each child, flattens nested ORs and allocates the per-child hit counters that both of
 * those index. Matching the complete path, or yielding only elements, holds only when every child
 * does. The conjunction conditions are those common to all children.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.collect.Iterables;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Index Tree Node for the "or" operator.
 */
final class InodeOr extends InodeWithPlan {

	/**
	 * Values are produced in the order of this list, and resultsSeen is indexed in parallel with
	 * it.
	 */
	private List<InodeWithPlan> children;

	/**
	 * counts the number of times that this child returned a result. This can be
	 * used determine which child is the most selective.
	 */
	private int[] resultsSeen;

	InodeOr(final List<InodeWithPlan> children) {
		this.children = children;
	}

	List<InodeWithPlan> getChildren() {
		return children;
	}

	@Override
	boolean matchesCompletePath() {
		// Guava's Iterables.all is true for an empty iterable, so an OR with no children counts as
		// matching the complete path.
		return Iterables.all(children, new com.google.common.base.Predicate<InodeWithPlan>() {

			@Override
			public boolean apply(InodeWithPlan input) {
				return input.matchesCompletePath();
			}

		});
	}

	@Override
	InodeWithPlan removeUselessPathSteps(final boolean parentIsOwnerDocument) {
		final int size = children.size();
		// Children are pruned first, so a child that has become an InodeOr is already flat when
		// the splicing below looks at it.
		for (int i = 0; i < size; i++) {
			children.set(i, children.get(i).removeUselessPathSteps(parentIsOwnerDocument));
		}
		final List<InodeWithPlan> newchildren = new ArrayList<InodeWithPlan>();
		// Splices the children of nested ORs into this one; since each nested OR has flattened
		// itself, one level is enough. Example: or(a, or(b, c)) becomes or(a, b, c).
		for (int ctr = 0; ctr < size; ctr++) {
			final InodeWithPlan child = children.get(ctr);
			if (child instanceof InodeOr) {
				final List<InodeWithPlan> grandchildren = ((InodeOr) child).getChildren();
				newchildren.addAll(grandchildren);
			} else {
				newchildren.add(child);
			}
		}
		children = newchildren;
		// Sized to the flattened list and reset to zero each time this runs; InodeOrResult and
		// addIndexPlanCore both index this array.
		resultsSeen = new int[children.size()];
		return super.removeUselessPathSteps(parentIsOwnerDocument);
	}

	@Override
	boolean mustBeElement() {
		for (final InodeWithPlan child : children) {
			if (!child.mustBeElement())
				return false;
		}
		return true;
	}

	@Override
	Set<Pnode> getConjunctionConditions() {
		final Set<Pnode> ccs = new HashSet<Pnode>();
		// Intersects the children's sets: the first child seeds the set and each later child keeps
		// only shared entries. Example: {p, q} and {q, r} give {q}; no children give an empty set.
		int childCtr = 0;
		for (final InodeWithPlan child : children) {
			if (childCtr == 0) {
				ccs.addAll(child.getConjunctionConditions());
			} else {

				// although adding too much to conjunctionconditions could be a
				// problem,
				// retaining more than possible will never be a problem: esp.
				// since this
				// retaining will be done over all the or'ed constraints.
				ccs.retainAll(child.getConjunctionConditions());
			}
			childCtr++;
		}
		return ccs;
	}

	@Override
	InodeResult createInodeResult(final PathExprResultWithIndex result) {
		return new InodeOrResult(result);
	}

	@Override
	public void printIndexPlan(final PrintWriter out) {
		// Output looks like (a,b,c), followed by this node's own condition if one is set.
		out.print('(');
		boolean first = true;
		for (final InodeWithPlan child : children) {
			if (first) {
				first = false;
			} else {
				out.print(',');
			}
			child.printIndexPlan(out);
		}
		out.print(')');
		final InodeCondition cond = getCond();
		if (cond != null) {
			cond.printCondition(out);
		}
	}

	@Override
	Element addIndexPlanCore(final Document document, final Element parent) {
		int totalResultsSeen = 0;
		final Element element = document.createElement("inodeor");
		parent.appendChild(element);
		element.setAttribute("numchildren", Integer.toString(children.size()));
		final Element childrenElement = document.createElement("children");
		element.appendChild(childrenElement);
		for (int childCtr = 0; childCtr < children.size(); childCtr++) {
			final Element childElement = document.createElement("child");
			childrenElement.appendChild(childElement);
			childElement.setAttribute("childnumber", Integer.toString(childCtr));
			// resultsseen is how many values this child yielded during walking; totalresultsseen
			// is the sum over all children.
			childElement.setAttribute("resultsseen", Integer.toString(resultsSeen[childCtr]));
			totalResultsSeen += resultsSeen[childCtr];
			final InodeWithPlan child = children.get(childCtr);
			child.addIndexPlan(document, childElement);
		}
		element.setAttribute("totalresultsseen", Integer.toString(totalResultsSeen));
		return element;
	}

	@Override
	public void traverseSubtree(final ExpressionTreeVisitorIf visitor) {
		super.traverseSubtree(visitor);
		for (final InodeWithPlan child : children) {
			visitor.accept(child);
		}
	}

	@Override
	public void addAttributes(final ExpressionTreeVisitorIf.AttributeTarget visitor) {
	}

	@Override
	public String getElementName() {
		return "or";
	}

	private final class InodeOrResult extends InodeResult {

		private final PathExprResultWithIndex result;
		private int index;
		private InodeResult subResult;

		private InodeOrResult(final PathExprResultWithIndex result) {
			super(result);
			this.result = result;
			// The first child's sub-result is created at once, so the list must hold at least one
			// child.
			subResult = children.get(0).createResult(result);
		}

		@Override
		XQueryValueIf nextWalkTopFromThisInode(final boolean needsNamebase) {
			// Drains the current child, then creates the next child's sub-result when it returns
			// null. Values are neither merged nor deduplicated, so a node yielded by two children
			// is returned once per child.
			while (true) {
				final XQueryValueIf value = subResult.nextWalkTopFromIndexPlan(needsNamebase);
				if (value != null) {
					resultsSeen[index]++;
					return value;
				}
				if (++index >= children.size()) {
					return null;
				}
				subResult = children.get(index).createResult(result);
			}
		}
	}
}
