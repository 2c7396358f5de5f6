/*
 * Expression node for a cast to a named atomic type, with one child, a prefix scope and an
 * optional flag. It dispatches through the overloaded visit of ExprVisitor.
 */
package com.minetra.xquery.parser;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.SequenceType;

import java.util.Map;

import javax.xml.namespace.QName;

class CastExpr extends SingleChildExpr {

	NamespaceContext2.PrefixScope scope;
	QName name;
	boolean optional;

	CastExpr(XQToken payload, Settings.OptionNode settings, NamespaceContext2.PrefixScope scope, QName name, boolean optional, AstNode expr) {
		super(payload, settings, expr);
		this.scope = scope;
		this.name = name;
		this.optional = optional;
	}

	@Override
	public <R, D> R accept(ExprVisitor<R, D> visitor, D env) {
		return visitor.visit(this, env);
	}

	@Override
	SequenceType getResultType() {
		// The result is an atomic-type node test on the target name, with a numeric code chosen by
		// optional.
		return SequenceType.nodeTest(MinetraXQueryValueIf.ANY_ATOMIC_TYPE, null, this.name,
				optional ? (short) 3 : (short) 0,false);
	}

	@Override
	boolean isEquivalent(AstNode o, Map<Variable, Variable> equivalentVars) {
		// Scopes are compared by identity, so the same target name under two separate scope
		// objects is not equivalent.
		if (o instanceof CastExpr) {
			CastExpr other = (CastExpr) o;
			return name.equals(other.name) && scope == other.scope 
					&& optional == other.optional && isEquivalentChild(other, equivalentVars);
		}
		else {
			return false;
		}
	}

}
