/*
 * Combines two step conditions so that a node passes only when both do, multiplying their scores.
 * simplify drops a side that simplifies to null, and createFilter evaluates the right filter only
 * for nodes the left one passed. The counters resultsInLeft and resultsInRight record how many
 * nodes got past each side, and appendToDom and accept(AttributeWriter) report them for plan and
 * profile output.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.ExprVisitor;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This condition object represents a logic AndCondition: a node passes only
 * if it passes both the left and the right condition.
 */

final class AndCondition extends ConditionExpr {

	private final ConditionExpr first, second;
	/**
	 * Counts nodes that passed the left filter; shared by every filter this instance creates and
	 * never reset here.
	 */
	int resultsInLeft;
	int resultsInRight;

	AndCondition(ConditionExpr first, ConditionExpr second) {
		this.first = first;
		this.second = second;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.minetra.xquery.pathexpr.ConditionExpr#simplify(boolean)
	 */

	@Override
	ConditionExpr simplify(boolean previousMustBeElement) {
		ConditionExpr e1 = first.simplify(previousMustBeElement);
		ConditionExpr e2 = second.simplify(previousMustBeElement);
		// When both sides simplify to null this returns null, so the whole and-condition is
		// dropped.
		if (e1 == null)
			return e2;
		if (e2 == null)
			return e1;
		return new AndCondition(e1, e2);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.minetra.xquery.pathexpr.ConditionExpr#createFilter(com.minetra.xquery
	 * .pathexpr.Session2)
	 */

	@Override
	ScoreFilter createFilter(Session2 result) {
		// Both filters are chosen once per session; chooseFilter wraps them for profiling when the
		// query is profiled.
		final ScoreFilter filter1 = first.chooseFilter(result);
		final ScoreFilter filter2 = second.chooseFilter(result);
		return new ScoreFilter() {
			@Override
			double score(Item node, StepExpr step) {
				double score1 = filter1.score(node, step);
				// Short-circuits: the right filter never sees nodes the left rejected, so
				// resultsInRight never exceeds resultsInLeft. Scores 0.5 and 0.4 give 0.2.
				if (score1 == -1)
					return -1.0;
				resultsInLeft++;
				double score2 = filter2.score(node, step);
				if (score2 == -1)
					return -1.0;
				resultsInRight++;
				return score1 * score2;
			}
		};
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.minetra.xquery.pathexpr.StepExpr#getPnodes()
	 */

	@Override
	Set<Pnode> getPnodes() {
		// A set, so pnodes used by both sides appear once.
		Set<Pnode> pnodes = new HashSet<Pnode>();
		pnodes.addAll(first.getPnodes());
		pnodes.addAll(second.getPnodes());
		return pnodes;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.minetra.xquery.pathexpr.StepExpr#printTo(java.io.PrintWriter)
	 */

	@Override
	public void printTo(PrintWriter out) {
		out.print('(');
		first.printTo(out);
		out.print(" and ");
		second.printTo(out);
		out.print(')');
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.minetra.xquery.pathexpr.StepExpr#appendToDom(org.w3c.dom.Document,
	 * org.w3c.dom.Element)
	 */

	@Override
	void appendToDom(Document document, Element parent) {
		Element element = document.createElement("inodeand");
		parent.appendChild(element);
		element.setAttribute("resultsinleft", Integer.toString(resultsInLeft));
		element.setAttribute("resultsinright",
				Integer.toString(resultsInRight));
		first.appendToDom(document, element);
		second.appendToDom(document, element);
	}

	@Override
	public void accept(ExprVisitor.AttributeWriter visitor) {
		visitor.writeAttribute("resultsInLeft", resultsInLeft);
		visitor.writeAttribute("resultsInRight", resultsInRight);
	}

	@Override
	public void accept(final ExprVisitor visitor) {
		visitor.visit(first);
		visitor.visit(second);
	}

	@Override
	public String getElementName() {
		return "and";
	}
}
