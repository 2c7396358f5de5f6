/*
 * Represents a predicate inside a path: a filter expression together with item, position and size
 * variables, all reported as bound by this step. The predicate type starts as NORMAL and
 * alwaysBoolean starts from the expression's kind; both can be changed later with their setters.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Sets;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.pathexpr.PredicateExpr;

import java.util.Map;
import java.util.Set;

class PredicateStep extends PathStep2 {
	private AstNode expr;

	private final Variable itemVariable;

	private final Variable positionVariable;

	private final Variable sizeVariable;

	private PredicateExpr.PredicateType predicateType = PredicateExpr.PredicateType.NORMAL;

	private boolean alwaysBoolean;
	
	PredicateStep(XQToken payload, Settings.OptionNode settings, Variable itemVariable, Variable positionVariable, Variable sizeVariable, AstNode expr) {
		super(payload, settings);
		this.itemVariable = itemVariable;
		this.positionVariable = positionVariable;
		this.sizeVariable = sizeVariable;
		setExpr(expr);
		// An AND or OR expression marks the predicate alwaysBoolean at construction; any other
		// expression leaves it false.
		if (expr.getType() == XQueryParser.AND || expr.getType() == XQueryParser.OR) {
			alwaysBoolean = true;
		}
	}

	@Override
	boolean isPredicate() {
		return true;
	}

	Variable getItemVariable() {
		return itemVariable;
	}

	Variable getPositionVariable() {
		return positionVariable;
	}

	Variable getSizeVariable() {
		return sizeVariable;
	}

	PredicateExpr.PredicateType getPredicateType() {
		return predicateType;
	}

	void setPredicateType(PredicateExpr.PredicateType predicateType) {
		this.predicateType = predicateType;
	}

	boolean isAlwaysBoolean() {
		return alwaysBoolean;
	}

	void setAlwaysBoolean(boolean alwaysBoolean) {
		this.alwaysBoolean = alwaysBoolean;
	}

	@Override
	public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
		return visitor.visit(this, data);
	}

	@Override
	Set<Variable> getBoundVars() {
		// A new set on each call, so callers can change it without touching this step.
		return Sets.newHashSet(itemVariable, positionVariable, sizeVariable);
	}

	void setExpr(AstNode expr) {
		this.expr = expr;
		expr.setParent(this);
	}

	AstNode getExpr() {
		return expr;
	}

	@Override
	boolean replaceChild(AstNode oldChild, AstNode newChild) {
		if (expr == oldChild) {
			setExpr(newChild);
			return true;
		}
		return false;
	}

	@Override
	SequenceType getResultType() {
		// Always a single boolean, whatever the filter expression returns.
		return SequenceType.BOOLEAN_ONE;
	}

	@Override
	boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
		if (other instanceof PredicateStep) {
			PredicateStep o = (PredicateStep) other;
			// The three variables are mapped to the other step's before expr is compared, so
			// references to them inside the two expressions can match. These entries stay in the
			// caller's map even when the method returns false.
			equivalentVars.put(itemVariable, o.itemVariable);
			equivalentVars.put(positionVariable, o.positionVariable);
			equivalentVars.put(sizeVariable, o.sizeVariable);
			return predicateType == o.predicateType && alwaysBoolean == o.alwaysBoolean && expr.isEquivalent(o.expr, equivalentVars);
		}
		return false;
	}
}
