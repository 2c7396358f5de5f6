/*
 * Flwor count clause node that binds a single variable and has no child expressions. The variable
 * is reported through getDefinedVariables, which lets walkers such as the hoisting pass set its
 * binding depth.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Binds one variable and has no child expressions, so replaceChild never replaces anything.
 */
class CountClauseAST extends XQueryAST implements FlworClauseAST {

	private final Variable variable;

	CountClauseAST(XQToken token, Settings.OptionNode setting, Variable variable) {
		super(token, setting);
		this.variable = variable;
	}

	Variable getVariable() {
		return variable;
	}

	@Override
	public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
		return visitor.visitCountClause(this, data);
	}

	@Override
	Set<Variable> getDefinedVariables() {
		return Collections.singleton(variable);
	}

	@Override public String toString() {
		return super.toString() + " " + variable;
	}

	@Override
	boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
		return false;
	}

	@Override
	SequenceType getResultType() {
		// Fixed at one numeric value, independent of the enclosing clauses.
		return SequenceType.NUMERIC_ONE;
	}

	@Override
	boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
		// Returns false even for another count clause. Unlike CopyClauseAST, it records no
		// variable pair in equivalentVars.
		return false;
	}
}
