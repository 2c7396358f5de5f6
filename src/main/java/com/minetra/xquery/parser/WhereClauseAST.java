/*
 * Represents a FLWOR where clause wrapping one condition expression, typed as exactly one boolean,
 * which matches only another where clause whose condition matches under the given variable
 * equivalences.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class WhereClauseAST extends UnaryAST implements FlworClauseAST
{	
	WhereClauseAST(XQToken payload, Settings.OptionNode settings, XQueryAST expr)
	{
		super(payload, settings, expr);
	}
	
	public <R, D> R accept(ASTVisitor<R, D> visitor, D data)
	{
		return visitor.visitWhereClause(this, data);
	}

	@Override
	SequenceType getResultType()
	{
		return SequenceType.BOOLEAN_ONE;
	}

	@Override
	boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars)
	{
		if (other instanceof WhereClauseAST)
		{			
			WhereClauseAST o = (WhereClauseAST) other;
			return super.exprMatches(o, equivalentVars);
		}
		return false;
	}
}
