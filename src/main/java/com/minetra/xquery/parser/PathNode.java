/*
 * Represents a path expression as a root expression followed by an ordered list of steps, some of
 * which are predicates. Each setter and mutator also sets the added node's parent link, so the
 * tree stays navigable upward. Readers get only an unmodifiable view of the steps. The result type
 * comes from the last non-predicate step.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class PathNode extends AstNode {
	private AstNode root;

	/**
	 * Must be a mutable list, because addStep, insertSteps and removeStep change it in place.
	 */
	private List<PathStep2> steps;

	/**
	 * Not adopted as children and ignored by isEquivalent.
	 */
	private List<OrderSpec> orderSpecs;

	PathNode(XQToken token, Settings.OptionNode setting, AstNode root, List<PathStep2> list) {
		super(token, setting);
		setRoot(root);
		setSteps(list);
	}

	@Override
	public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
		return visitor.visit(this, data);
	}

	List<OrderSpec> getOrderSpecs() {
		return orderSpecs;
	}

	void setOrderSpecs(List<OrderSpec> orderInfos) {
		this.orderSpecs = orderInfos;
	}

	void setRoot(AstNode root) {
		this.root = root;
		root.setParent(this);
	}

	AstNode getRoot() {
		return root;
	}

	void setSteps(List<PathStep2> steps) {
		this.steps = steps;
		adoptChildren(steps);
	}

	List<PathStep2> getSteps() {
		return Collections.unmodifiableList(steps);
	}

	void addStep(PathStep2 part) {
		steps.add(part);
		part.setParent(this);
	}

	void insertSteps(int i, List<PathStep2> list) {
		steps.addAll(i, list);
		for (PathStep2 step : list) {
			step.setParent(this);
		}
	}

	@Override
	boolean replaceChild(AstNode oldChild, AstNode newChild) {
		if (root == oldChild) {
			setRoot(newChild);
			return true;
		}
		if (replaceChild(steps, oldChild, newChild)) {
			return true;
		}
		return false;
	}

	@Override
	SequenceType getResultType() {
		// the type of the last non-predicate step decides the result type
		for (int i = steps.size() - 1; i >= 0; i--) {
			PathStep2 part = steps.get(i);
			if (!part.isPredicate()) {
				// Example: steps child::a then [1] skip the predicate and yield child::a's
				// sequence type with cardinality 1.
				AxisStep step = (AxisStep) part;
				return step.getSequenceType().withCardinality((short) 1);
			}
		}
		// Reached with no steps or only predicate steps; the root's type then also admits the
		// empty sequence.
		return root.getResultType().withEmptyAllowed(true);
	}

	@Override
	boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
		if (other instanceof PathNode) {
			PathNode o = (PathNode) other;
			return root.isEquivalent(o.root, equivalentVars) && equivalentLists(steps, o.steps, equivalentVars);
		}
		return false;
	}

	/**
	 * Removes by identity, and every occurrence of that step.
	 */
	void removeStep(PathStep2 step) {
		Iterator<PathStep2> it = steps.iterator();
		while (it.hasNext()) {
			if (it.next() == step) {
				it.remove();
			}
		}
	}
}
