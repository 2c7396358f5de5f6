/*
 * Models a for clause that binds an item variable over one child expression held by UnaryAST. It
 * has optional position, size and score variables fixed at construction, plus a count variable
 * that can be set later. getDefinedVariables reports the bindings. matches pairs each of this
 * clause's variables with the other clause's in the shared map, so later comparisons within a
 * FLWOR treat them as equivalent.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Sets;
import com.minetra.xquery.SequenceType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class ForClauseAST extends UnaryAST implements FlworClauseAST {
	private final Variable	itemVariable;
	private final Variable	positionVariable;
	private final Variable	sizeVariable;
	private final Variable	scoreVariable;
	/**
	 * Unlike the other variables, this one is mutable and is filled in after construction through
	 * setCountVariable. getDefinedVariables does not include it.
	 */
	private Variable				countVariable;
	private final boolean		isAllowingEmpty;
	private final boolean		isPathExpr;

	ForClauseAST(XQToken token, Settings.OptionNode setting, Variable itemVariable, Variable positionVariable,
			Variable sizeVariable, Variable scoreVariable, boolean isPathExpr, boolean isAllowingEmpty, XQueryAST expr) {
		super(token, setting, expr);
		this.itemVariable = itemVariable;
		this.positionVariable = positionVariable;
		this.sizeVariable = sizeVariable;
		this.scoreVariable = scoreVariable;
		this.isPathExpr = isPathExpr;
		this.isAllowingEmpty = isAllowingEmpty;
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

	Variable getScoreVariable() {
		return scoreVariable;
	}

	void setCountVariable(Variable countVariable) {
		this.countVariable = countVariable;
	}

	Variable getCountVariable() {
		return countVariable;
	}

	boolean isPathExpr() {
		return isPathExpr;
	}

	boolean isAllowingEmpty() {
		return isAllowingEmpty;
	}

	public <R, D> R accept(ASTVisitor<R, D> v, D data) {
		return v.visitForClause(this, data);
	}

	/**
	 * The item variable is always added. The position, score and size variables are added only
	 * when non-null, so a clause with only an item and a position variable yields a two-element
	 * set.
	 */
	@Override
	Set<Variable> getDefinedVariables() {
		HashSet<Variable> res = Sets.newHashSetWithExpectedSize(3);
		res.add(itemVariable);
		if (positionVariable != null)
			res.add(positionVariable);
		if (scoreVariable != null)
			res.add(scoreVariable);
		if (sizeVariable != null)
			res.add(sizeVariable);
		return res;
	}

	/**
	 * Takes the bound expression's type and replaces its cardinality with 0.
	 */
	@Override
	SequenceType getResultType() {
		return getExpr().getResultType().withCardinality((short) 0);
	}

	/**
	 * The variable pairings are written into the map before the flags and expression are compared.
	 * They therefore stay in the map even when this returns false.
	 */
	@Override
	boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
		if (other instanceof ForClauseAST) {
			ForClauseAST f = (ForClauseAST) other;
			equivalentVars.put(itemVariable, f.getItemVariable());
			equivalentVars.put(positionVariable, f.getPositionVariable());
			equivalentVars.put(sizeVariable, f.getSizeVariable());
			equivalentVars.put(scoreVariable, f.getScoreVariable());
			return (isPathExpr == f.isPathExpr()) && (isAllowingEmpty == f.isAllowingEmpty())
					&& super.exprMatches(f, equivalentVars);
		}
		return false;
	}
}
