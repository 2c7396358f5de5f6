/*
 * Groups nodes by the atomized values of a key expression and evaluates a follow-on expression
 * once per distinct key. evaluate eagerly walks the whole groupie sequence, binding each node to
 * groupNodeVariable to compute its keys. It fills an insertion-ordered map from key to nodes. The
 * iterator then visits the keys in first-seen order, binding groupValueVariable to the key and
 * groupedVariable to that key's nodes, and streams the results of nextExpr.
 */
package com.minetra.xDB_10_5_11;

import com.google.common.collect.Maps;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.ConstantValueSequence;
import com.minetra.xquery.context.ContextSequence;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.context.ValueListSequence;
import com.minetra.xquery.parser.Variable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupByOptExpr extends XQueryExpr {

	private final XQueryExpr groupieExpr;

	private final XQueryExpr groupKeyExpr;

	private final XQueryExpr nextExpr;

	private final Variable groupNodeVariable;

	private final Variable groupValueVariable;

	private final Variable groupedVariable;

	public GroupByOptExpr(ExprInfo info, XQueryExpr groupie, XQueryExpr dvCall, XQueryExpr next, Variable groupieNodeVariable, Variable groupieVariable, Variable fullGroupedVariable) {
		super(info);
		this.groupNodeVariable = groupieNodeVariable;
		this.groupValueVariable = groupieVariable;
		this.groupedVariable = fullGroupedVariable;

		groupieExpr = groupie;
		groupKeyExpr = dvCall;
		nextExpr = next;
	}

	@Override
	public ResultSequence evaluate(QueryContext2 context, boolean ordered) {

		// Keys are matched through XQueryValue's equals and hashCode; the linked map keeps keys in
		// the order they were first seen.
		Map<XQueryValue, List<XQueryValue>> groupedValues = Maps.newLinkedHashMap();

		// go through all groups, grouping the values as we go
		ResultSequence groupieNodeRes = groupieExpr.evaluate(context, ordered);
		XQueryValue currGroupieNode;
		while ((currGroupieNode = groupieNodeRes.nextItem()) != null) {
			ContextSequence singleGroupieNode = new ConstantValueSequence(currGroupieNode);
			QueryContext2 newContext = context.getVarClone();
			newContext.setVar(groupNodeVariable, singleGroupieNode);
			// A node whose key expression yields several atomic values is added to each of those
			// groups, and one yielding none joins no group. A node seen twice under the same key
			// is listed twice.
			ResultSequence atomizedValues = groupKeyExpr.evaluate(newContext, false).atomize();
			XQueryValue currAtomizedGroupie;
			while ((currAtomizedGroupie = atomizedValues.nextItem()) != null) {
				List<XQueryValue> list = groupedValues.get(currAtomizedGroupie);
				if (list == null) {
					list = new ArrayList<XQueryValue>();
					groupedValues.put(currAtomizedGroupie, list);
				}
				list.add(currGroupieNode);
			}
		}
		return new GroupByOptIterator(context, ordered, groupedValues);
	}

	@Override
	public SequenceType getSequenceType() {
		SequenceType sub = nextExpr.getSequenceType();
		sub = sub.withCardinalityMerged((short) 1);
		return sub;
	}

	private class GroupByOptIterator extends ResultSequence {

		private ResultSequence resultIterator;

		private Map<XQueryValue, List<XQueryValue>> groupedValues;

		private Iterator<XQueryValue> keyIterator;

		private final boolean ordered;

		private boolean atEnd;

		private ConstantValueSequence currentGroupNode;

		private ValueListSequence currentGroupValues;

		GroupByOptIterator(QueryContext2 context, boolean ordered, Map<XQueryValue, List<XQueryValue>> groupedValues) {
			super(GroupByOptExpr.this.exprInfo, context);
			this.ordered = ordered;
			this.groupedValues = groupedValues;
			this.keyIterator = groupedValues.keySet().iterator();
			// Binding the first group up front leaves resultIterator ready for nextItem, or sets
			// atEnd at once when no node produced a key.
			advanceGroup();
		}

		private void advanceGroup() {
			if (keyIterator.hasNext()) {
				XQueryValue current = keyIterator.next();
				currentGroupNode = new ConstantValueSequence(current);
				QueryContext2 newContext = context.getVarClone();
				newContext.setVar(groupValueVariable, currentGroupNode);
				currentGroupValues = new ValueListSequence(groupedValues.get(current));
				newContext.setVar(groupedVariable, currentGroupValues);
				resultIterator = nextExpr.evaluate(newContext, ordered);
			} else {
				atEnd = true;
				// Reached when advanceGroup finds no key left; the map and key iterator are
				// dropped along with setting atEnd.
				groupedValues = null;
				keyIterator = null;
			}
		}

		@Override
		public XQueryValue nextItem() {
			if (!atEnd) {
				XQueryValue val = resultIterator.nextItem();
				// skip groups whose result is empty
				while (val == null && keyIterator.hasNext()) {
					advanceGroup();
					val = resultIterator.nextItem();
				}
				// Null comes back only when the current group is exhausted and no keys remain.
				return val;
			}
			return null;
		}

		@Override
		public int getFlags() {
			return 0;
		}

	}

	@Override
	public void visitAttributes(PlanVisitor.AttributeSink visitor) {
		super.visitAttributes(visitor);
		visitor.setAttribute("group-node", groupNodeVariable);
		visitor.setAttribute("group-value", groupValueVariable);
		visitor.setAttribute("grouped", groupedVariable);
	}

	@Override
	public String getElementName() {
		return "group-by-opt";
	}

}
