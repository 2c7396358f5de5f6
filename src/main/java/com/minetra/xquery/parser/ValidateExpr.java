/*
 * Models a validate expression over one child, with strict holding the validation flag; its static
 * type is a single node, and two validate expressions are equivalent only when both flag and child
 * match.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * validate expression (internal AST node)
 *  
 */
class ValidateExpr extends SingleChildExpr {

	boolean strict;

	ValidateExpr(XQToken payload, Settings.OptionNode settings, AstNode2 expr, boolean strict) {
		super(payload, settings, expr);
		this.strict = strict;
	}

	@Override
	public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
		return visitor.visit(this, data);
	}

	@Override
	SequenceType getResultType() {
		return SequenceType.NODE;
	}

	@Override
	boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
		if (other instanceof ValidateExpr) {
			ValidateExpr o = (ValidateExpr)other;
			return strict == o.strict && super.isEquivalentChild(o, equivalentVars);
		} else {
			return false;
		}
	}
}
