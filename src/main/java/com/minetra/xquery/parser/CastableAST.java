/*
 * Castable check built on CastAST's fields. It dispatches to visitCastable and always yields a
 * single boolean, whatever the target type.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import javax.xml.namespace.QName;

class CastableAST extends CastAST {

	CastableAST(XQToken payload, Settings.OptionNode settings, NamespaceTable.Scope scope, QName name, boolean optional, XQueryAST expr) {
		super(payload, settings, scope, name, optional, expr);
	}

	@Override
	public <R, D> R accept(ASTVisitor<R, D> visitor, D env) {
		return visitor.visitCastable(this, env);
	}

	@Override
	SequenceType getResultType() {
		return SequenceType.BOOLEAN_ONE;
	}

}
