/*
 * Prolog node for a module declaration that holds its namespace string. It yields the empty
 * sequence type and is equivalent only to the very same instance.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class ModuleDeclNode extends Prolog {
	ModuleDeclNode(XQToken token, Settings.OptionNode setting, String moduleNamespace) {
		super(token, setting);
		this.moduleNamespace = moduleNamespace;
	}

	@Override
	public <R,D> R accept(NodeVisitor<R,D> visitor, D data) {
		return visitor.visit(this, data);
	}

	@Override
	SequenceType getResultType() {
		return SequenceType.EMPTY_SEQUENCE;
	}

	@Override
	boolean isEquivalent(AstNode2 other, Map<Variable,Variable> equivalentVars) {
		return other == this;
	}
}
