/*
 * Computed attribute constructor with two operand expressions and a namespace scope. It dispatches
 * to visitComputedAttributeConstructor, not to visitAttributeConstr.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class CompAttributeConstructorAST extends ComputedNamedConstructorAST {

	CompAttributeConstructorAST(XQToken payload, Settings.OptionNode	settings, NamespaceTable.Scope namespaceScope,
				    XQueryAST lefthand, XQueryAST righthand)
	{
		super(payload, settings, namespaceScope, lefthand, righthand);
	}

	@Override
	public <R, D> R accept(ASTVisitor<R, D> visitor, D env) {
		return visitor.visitComputedAttributeConstructor(this, env);
	}

	/**
	 * Unlike AttributeConstrAST, this reports the fixed ATTRIBUTE_ONE type, which does not depend
	 * on any name.
	 */
	@Override
	SequenceType getResultType() {
		return SequenceType.ATTRIBUTE_ONE;
	}

	@Override
	boolean matches(XQueryAST o, Map<Variable, Variable> equivalentVars) {
		// Only another CompAttributeConstructorAST can match. A direct AttributeConstrAST is
		// rejected here even if its name and content look the same.
		if (o instanceof CompAttributeConstructorAST) {
			CompAttributeConstructorAST other = (CompAttributeConstructorAST) o;
			return super.constructorMatches(other, equivalentVars);
		}
		else {
			return false;
		}
	}

}
