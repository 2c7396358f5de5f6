/*
 * Wraps one child expression in a marker node whose static type is always MARKER, whatever the
 * child yields; two marked nodes are equivalent only when their children are.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class MarkedExpr extends SingleChildExpr implements Marker {

	MarkedExpr(XQToken payload, Settings.OptionNode settings, AstNode2 expr) {
	    super(payload, settings, expr);
	}

	@Override
	public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
		return visitor.visit(this, data);
	}

	@Override
	SequenceType getResultType() {
		return SequenceType.MARKER;
	}
	
	@Override
	boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
		if (other instanceof MarkedExpr) {
			MarkedExpr o = (MarkedExpr)other;
			// The children are compared with the same variable map, so their variables must
			// correspond.
			return super.isEquivalentChild(o, equivalentVars);
		} else {
			return false;
		}
	}
}
