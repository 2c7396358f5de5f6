/*
 * Node referring to one Variable by identity. The variable can be swapped after construction, and
 * equivalence is decided by identity or through a map that pairs the variables of two trees.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * a variable ref (internal AST node) 
 */
class VariableRef3 extends NonReplaceableNode {

	private Variable variable;

	/**
	 * The variable may be replaced later through setVariable, for example by
	 * VariableSets.remapVariables.
	 */
	VariableRef3(XQToken payload, Settings.OptionNode settings, Variable variable) {
		super(payload, settings);
		this.variable = variable;
	}

	Variable getVariable() {
		return variable;
	}

	void setVariable(Variable variable) {
		this.variable = variable;
	}

	@Override
	public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
		return visitor.visit(this, data);
	}
	
	@Override
	public String toString() {
		return super.toString() + ' ' + variable;
	}

	@Override
	SequenceType getResultType() {
		// The static type is always item()*, whatever the variable holds.
		return SequenceType.ITEM_STAR;
	}

	@Override
	boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
		// Example: this node refers to $x and the other to $y. With the map {$x to $y} the second
		// test holds, and with {$y to $x} the third one does.
		if (other instanceof VariableRef3) {
			VariableRef3 o = (VariableRef3)other;
			// The map is checked in both directions, so the caller may key it by either tree's
			// variables.
			return variable == o.variable || equivalentVars.get(variable) == o.variable ||
				variable == equivalentVars.get(o.variable);
		}
		return false;
	}
}
