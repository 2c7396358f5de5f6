package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Cast of one expression to a named type, resolved in the given namespace scope.
 */
class CastAST extends UnaryAST {

	NamespaceTable.Scope scope;
	QName name;
	boolean optional;

	CastAST(XQToken payload, Settings.Setting settings, NamespaceTable.Scope scope, QName name, boolean optional, XQueryAST expr) {
		super(payload, settings, expr);
		this.scope = scope;
		this.name = name;
		this.optional = optional;
	}

	@Override
	public <R, D> R accept(ASTVisitor<R, D> visitor, D env) {
		return visitor.visitCast(this, env);
	}

	@Override
	SequenceType getResultType() {
		// The type is built from the target name. The optional flag changes only one argument of
		// the built type.
		return SequenceType.nodeTest((short) 348, null, this.name,
				optional ? (short) 3 : (short) 0,false);
	}

	@Override
	boolean matches(XQueryAST o, Map<Variable, Variable> equivalentVars) {
		if (o instanceof CastAST) {
			CastAST other = (CastAST) o;
			// The scope is compared by identity, while the name is compared by equals.
			return name.equals(other.name) && scope == other.scope 
					&& optional == other.optional && super.exprMatches(other, equivalentVars);
		}
		else {
			return false;
		}
	}

}
