/*
 * AST node for a binary comparison whose operator is kept in comparisonType. Its result type is
 * always one boolean, and equivalence needs the same operator plus equivalent operands.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.NodeCompExpr;
import com.minetra.xquery.SequenceType;

import java.util.Map;

class ComparisonNode extends BinaryExpr {
	ComparisonNode(XQToken token, Settings.OptionNode setting, NodeCompExpr.Comparison comparisonType, AstNode2 lefthand, AstNode2 righthand) {
		super (token, setting, lefthand, righthand);
		this.comparisonType = comparisonType;
	}

	/** Which comparison operation to perform. */
	NodeCompExpr.Comparison comparisonType;
	
	@Override
	public <R,D> R accept(NodeVisitor<R,D> visitor, D data) {
		return visitor.visit(this, data);
	}
	
	@Override
	SequenceType getResultType() {
		return SequenceType.BOOLEAN_ONE;
	}
	
	@Override
	boolean isEquivalent(AstNode2 other, Map<Variable,Variable> equivalentVars) {
		if (other instanceof ComparisonNode) {
			ComparisonNode o = (ComparisonNode) other;
			// The operator is checked first, so two nodes with the same operands but different
			// comparisonType values are never equivalent, and their children are then not
			// compared.
			return comparisonType == o.comparisonType && super.isEquivalentBinary(o, equivalentVars);
		} 
		return false;
	}
}
