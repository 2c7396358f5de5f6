/*
 * AST node for a computed element constructor; its left and right subexpressions go straight to
 * the shared computed-constructor base along with the namespace scope, and visitors reach it
 * through visitComputedElementConstructor.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class CompElementConstructorAST extends ComputedNamedConstructorAST {
	CompElementConstructorAST(XQToken token, Settings.OptionNode setting, NamespaceTable.Scope scope, XQueryAST lefthand, XQueryAST righthand)
	{
		super(token, setting, scope, lefthand, righthand);
	}

	@Override public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
		return visitor.visitComputedElementConstructor(this, data);
	}
	@Override SequenceType getResultType() { return SequenceType.ELEMENT_ONE; }
	/**
	 * Two nodes match only when both are element constructors and constructorMatches holds, which
	 * needs the identical scope object and matching sides under the given variable mapping.
	 */
	@Override boolean matches(XQueryAST other, Map<Variable,Variable> equivalentVars) {
		if (other instanceof CompElementConstructorAST) {
			CompElementConstructorAST o = (CompElementConstructorAST) other;
			return super.constructorMatches(o, equivalentVars);
		} else {
			return false;
		}
	}
}
