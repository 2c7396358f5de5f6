/*
 * AST node for a binary comparison that carries the comparison kind from the external-optimization
 * interface and always reports a single boolean result; visitors dispatch to visitComparison.
 */
package com.minetra.xquery.parser;

import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.xquery.SequenceType;

import java.util.Map;

class ComparisonAST extends BinaryAST {
	ComparisonAST(XQToken token, Settings.OptionNode setting, ExternallyOptimizableConditionIf.BinaryComparisonType comparisonType, XQueryAST lefthand, XQueryAST righthand)
	{
		super(token, setting, lefthand, righthand);
		this.comparisonType = comparisonType;
	}

	/**
	 * Kind of comparison; two comparison nodes with identical operands but different kinds do not
	 * match.
	 */
	ExternallyOptimizableConditionIf.BinaryComparisonType comparisonType;

	@Override public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
		return visitor.visitComparison(this, data);
	}
	@Override SequenceType getResultType() { return SequenceType.BOOLEAN_ONE; }
	@Override boolean matches(XQueryAST other, Map<Variable,Variable> equivalentVars) {
		if (other instanceof ComparisonAST) {
			ComparisonAST o = (ComparisonAST) other;
			// The cheap reference check on the kind runs first, so sidesMatch, which walks both
			// subtrees, is skipped when the operators differ.
			return comparisonType == o.comparisonType && super.sidesMatch(o, equivalentVars);
		} else {
			return false;
		}
	}
}
