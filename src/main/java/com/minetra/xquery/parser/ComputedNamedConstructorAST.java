/*
 * Shared base for computed named constructors that stores the namespace scope in effect at the
 * constructor and compares it when matching.
 */
package com.minetra.xquery.parser;

import java.util.Map;

abstract class ComputedNamedConstructorAST extends BinaryAST {
	final NamespaceTable.Scope scope;

	ComputedNamedConstructorAST(XQToken token, Settings.OptionNode setting, NamespaceTable.Scope scope, XQueryAST lefthand, XQueryAST righthand)
	{
		super(token, setting, lefthand, righthand);
		this.scope = scope;
	}

	boolean constructorMatches(ComputedNamedConstructorAST other, Map<Variable,Variable> equivalentVars) {
		// Scopes are compared with ==, so identical constructors from different scope objects
		// never match.
		return scope == other.scope && super.sidesMatch(other, equivalentVars);
	}
}
