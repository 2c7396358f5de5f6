/*
 * Computed processing-instruction constructor node that hands its two side expressions and
 * namespace scope to ComputedNamedConstructorAST, which holds the scope used in matching. Visitors
 * reach it through visitComputedPIConstructor.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class CompPIConstructorAST extends ComputedNamedConstructorAST {
	CompPIConstructorAST(XQToken token, Settings.OptionNode setting, NamespaceTable.Scope scope, XQueryAST lefthand, XQueryAST righthand)
	{
		super(token, setting, scope, lefthand, righthand);
	}

	@Override public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
		return visitor.visitComputedPIConstructor(this, data);
	}
	/**
	 * Fixed at exactly one processing instruction, whatever the sides evaluate to.
	 */
	@Override SequenceType getResultType() { return SequenceType.PROCESSING_INSTRUCTION_ONE; }
	/**
	 * The class check rejects element and namespace constructors even when scope and sides would
	 * satisfy constructorMatches.
	 */
	@Override boolean matches(XQueryAST other, Map<Variable,Variable> equivalentVars) {
		if (other instanceof CompPIConstructorAST) {
			CompPIConstructorAST o = (CompPIConstructorAST) other;
			return super.constructorMatches(o, equivalentVars);
		} else {
			return false;
		}
	}
}
