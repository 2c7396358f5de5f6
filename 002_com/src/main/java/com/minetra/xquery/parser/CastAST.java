package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Cast of one expression to a named atomic type, resolved in the given namespace scope.
 */
class CastAST extends UnaryAST {

	NamespaceTable.Scope scope;
	QName name;
	boolean optional;

	CastAST(XQToken payload, Settings.OptionNode settings, NamespaceTable.Scope scope, QName name, boolean optional, XQueryAST expr) {
		super(payload, settings, expr);
		this.scope = scope;
		this.name = name;
		this.optional = optional;
	}

	@Override
	public <R, D> R accept(ASTVisitor<R, D> visitor, D env) {
		return visitor.visitCast(this, env);
	}

	/**
	 * An atomic value of the target type; "?" after the type name allows the empty sequence.
	 */
	@Override
	SequenceType getResultType() {
		return SequenceType.nodeTest((short) 348, null, name, optional ? (short) 3 : (short) 0, false);
	}

	/**
	 * Also serves CastableAST: the node classes must be the same, the scope is compared by
	 * identity and the name by equals.
	 */
	@Override
	boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
		if (other != null && other.getClass() == getClass()) {
			CastAST o = (CastAST) other;
			return name.equals(o.name) && scope == o.scope && optional == o.optional && exprMatches(o, equivalentVars);
		}
		return false;
	}
}
