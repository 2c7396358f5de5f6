/*
 * AST node for a computed namespace constructor, built from a prefix expression and a URI
 * expression that become the left and right sides of the shared computed-constructor base,
 * together with the namespace scope.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class CompNamespaceConstructorAST extends ComputedNamedConstructorAST {
	CompNamespaceConstructorAST(XQToken token, Settings.OptionNode setting, NamespaceTable.Scope scope, XQueryAST prefixExpr, XQueryAST uriExpr)
	{
		super(token, setting, scope, prefixExpr, uriExpr);
	}

	@Override public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
		return visitor.visitComputedNamespaceConstructor(this, data);
	}
	@Override SequenceType getResultType() { return SequenceType.ATTRIBUTE_ONE; }
	/**
	 * Matching is limited to other namespace constructors, so an element constructor with the same
	 * scope and sides never counts as equal; the rest is left to constructorMatches.
	 */
	@Override boolean matches(XQueryAST other, Map<Variable,Variable> equivalentVars) {
		if (other instanceof CompNamespaceConstructorAST) {
			CompNamespaceConstructorAST o = (CompNamespaceConstructorAST) other;
			return super.constructorMatches(o, equivalentVars);
		} else {
			return false;
		}
	}
}
