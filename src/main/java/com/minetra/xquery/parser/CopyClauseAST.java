/*
 * AST node for one copy binding: it owns the bound variable, exposes it as its only defined
 * variable, takes its result type from the copied expression, and matches another copy clause by
 * pairing the two variables before comparing expressions.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Represents the copy clauses in a copy-modify-return expression.
 */
class CopyClauseAST extends UnaryAST {
	Variable variable;

	CopyClauseAST(XQToken token, Settings.OptionNode setting, Variable variable, XQueryAST expr)
	{
		super(token, setting, expr);
		this.variable = variable;
	}

	@Override public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
		return visitor.visitCopyClause(this, data);
	}

	@Override Set<Variable> getDefinedVariables() { return Collections.singleton(variable); }
	@Override SequenceType getResultType() { return getExpr().getResultType(); }
	@Override boolean matches(XQueryAST other, Map<Variable,Variable> equivalentVars) {
		if (other instanceof CopyClauseAST) {
			CopyClauseAST o = (CopyClauseAST) other;
			// The pairing is recorded first so references to this variable inside later matched
			// code can match the other clause's variable; it stays in the map even when
			// exprMatches fails.
			equivalentVars.put(variable, o.variable);
			return super.exprMatches(o, equivalentVars);
		} else {
			return false;
		}
	}
}
