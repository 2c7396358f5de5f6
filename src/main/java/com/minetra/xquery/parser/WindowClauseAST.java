/*
 * Holds a window clause: the window expression as its single child, the window variable, start and
 * end variable arrays with their condition expressions, and the tumbling and end-item-only flags.
 * It reports the variables it binds and passes through the window expression's result type, and it
 * never matches another node.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Sets;
import com.minetra.xquery.SequenceType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class WindowClauseAST extends UnaryAST
{	
	boolean isTumbling() {
		return tumbling;
	}

	void setTumbling(boolean tumbling) {
		this.tumbling = tumbling;
	}

	private final Variable winVar;
	private final Variable [] startVars;
	private final Variable [] endVars;
	private final XQueryAST startExpr;
	private final XQueryAST endExpr;
	private boolean endItemOnly;
	private boolean tumbling;

	public WindowClauseAST(XQToken payload, Settings.OptionNode settings, XQueryAST winExpr, Variable winVar, Variable [] startVars, XQueryAST startExpr, Variable [] endVars, XQueryAST endExpr,
			boolean endItemOnly, boolean tumbling)
	{
		super(payload, settings, winExpr);
		this.winVar = winVar;
		this.startVars = startVars;
		this.endVars = endVars;
		this.endItemOnly = endItemOnly;
		this.startExpr = startExpr;
		this.endExpr = endExpr;
		this.tumbling = tumbling;
	}


	Variable getWinVar() {
		return winVar;
	}

	Variable [] getStartVars() {
		return startVars; 
	}

	Variable[] getEndVars() {
		return endVars; 
	}
	
	boolean isEndItemOnly(){ 
		return endItemOnly;
	}

	void setEndItemOnly(boolean endItemOnly){ 
		this.endItemOnly = endItemOnly;
	}
	
	
	XQueryAST getStartExpr(){
		return startExpr;
	}

	XQueryAST getEndExpr(){
		return endExpr;
	}
	

	@Override
	Set<Variable> getDefinedVariables()
	{
		// Always includes the window variable; start variables are required, end variables are
		// added only when that array is non-null.
		HashSet<Variable> set = Sets.newHashSetWithExpectedSize(3);
		set.add(winVar);
		
		addVariables(startVars, set);
		if (endVars != null)
			addVariables(endVars, set);

		return set;
	}

	private void addVariables(Variable [] vars, Set<Variable> set) {
		// Reads exactly four slots, so each array must have at least four entries; null slots
		// stand for variables that are not declared and are skipped.
		for (int k = 0 ; k < 4 ; ++k) {
			Variable var = vars[k];
			if (var != null)
				set.add(var);
		}
	}


	@Override
	public <R, D> R accept(ASTVisitor<R, D> visitor, D data)
	{
		return visitor.visitWindowClause(this, data);
	}

	@Override
	SequenceType getResultType()
	{
		return getExpr().getResultType();
	}

	@Override
	boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
		// Returns false for any input, so a window clause is never treated as equivalent to
		// another expression.
		return false;
	}
}
