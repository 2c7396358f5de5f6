/*
 * Represents a declared variable whose initializing expression is the single child and whose
 * Variable is the only bound variable it reports. It is equivalent only to itself, so tree
 * comparisons never merge two declarations.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * variable in a declare variable statement (internal AST node)
 */
class VariableDecl extends SingleChildExpr {

	VariableDecl(XQToken payload, Settings.OptionNode settings, Variable variable, AstNode expr, boolean privateDecl) {
		super(payload, settings, expr);
		this.variable = variable;
		this.privateDecl = privateDecl;
	}

	Variable getVariable() {
		return variable;
	}

	@Override
	public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
	   return visitor.visit(this, data);
	}

	@Override
	Set<Variable> getBoundVars() {
		return Collections.singleton(variable);
	}

	boolean isPrivate() {
		return privateDecl;
	}
	
	@Override
	public String toString() {
		// Uses Variable.toString, name then @ then frame address, e.g. declare variable x@-1 while
		// unbound.
		return "declare variable " + variable;
	}
	
	@Override
	SequenceType getResultType() {
		return SequenceType.ITEM_STAR;
	}
	
	@Override
	boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
	    // never compare variable declarations
	    return other == this;
	}

	Variable variable;

	boolean bindingFlag;

	boolean privateDecl;
}
