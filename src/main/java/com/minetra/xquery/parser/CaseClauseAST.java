/*
 * Node for a case clause that may bind a variable and carries a sequence type. It has one body
 * expression, whose result type it passes through unchanged.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

class CaseClauseAST extends UnaryAST {

	Variable variable;
	SequenceType sequenceType;

	CaseClauseAST(XQToken payload, Settings.OptionNode settings, Variable variable, SequenceType sequenceType, XQueryAST exprAST)
	{
		super(payload, settings, exprAST);
		this.variable = variable;
		this.sequenceType = sequenceType;
	}

	@Override
	public <R, D> R accept(ASTVisitor<R, D> visitor, D env) {
		return visitor.visitCaseClause(this, env);
	}

	@Override
	Set<Variable> getDefinedVariables() {
		// A clause without a variable defines nothing, so callers get an empty set rather than a
		// set that holds null.
		return (null != variable ? Collections.singleton(variable) : Collections.<Variable>emptySet());
	}

	@Override
	SequenceType getResultType() {
		return getExpr().getResultType();
	}

	@Override
	boolean matches(XQueryAST o, Map<Variable, Variable> equivalentVars) {
		if (o instanceof CaseClauseAST) {
			CaseClauseAST other = (CaseClauseAST) o;
			// The pairing is recorded before the comparison so that references to the two bound
			// variables inside the bodies count as equivalent. It stays stored even when the
			// sequence types then differ.
			equivalentVars.put(variable, other.variable);
			return sequenceType.equals(other.sequenceType) && super.exprMatches(other, equivalentVars);
		}
		else {
			return false;
		}
	}

}
