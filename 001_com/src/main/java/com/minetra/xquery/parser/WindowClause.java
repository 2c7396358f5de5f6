/*
 * Holds a window clause: the single child is the expression windows are taken from, while the
 * window variable, the start and end variables and expressions, and the tumbling and end-item-only
 * flags are fixed at construction. getVariables gathers the variables it binds, and equivalence is
 * always false, so two window clauses are never treated as equal.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Sets;
import com.minetra.xquery.SequenceType;

import java.util.Map;
import java.util.Set;

/**
 * window clause.
 */
class WindowClause extends SingleChildExpr {

	boolean isTumbling() {
		return tumbling;
	}

	private boolean tumbling;

	public WindowClause(
			XQToken payload,
			Settings.OptionNode settings,
			AstNode2 winExpr,
			Variable winVar,
			Variable[] startVars,
			AstNode2 startExpr,
			Variable[] endVars,
			AstNode2 endExpr,
			boolean endItemOnly, boolean tumbling
	) {
		super(payload, settings, winExpr);
		this.windowVar = winVar;
		this.startVars = startVars;
		this.endVars = endVars;
		this.endItemOnly = endItemOnly;
		this.startExpr = startExpr;
		this.endExpr = endExpr;
		this.tumbling = tumbling;
	}

	Variable getWindowVar() {
		return windowVar;
	}

	Variable[] getStartVars() {
		return startVars;
	}

	Variable[] getEndVars() {
		return endVars;
	}

	boolean isEndItemOnly() {
		return endItemOnly;
	}

	AstNode2 getStartExpr() {
		return startExpr;
	}

	AstNode2 getEndExpr() {
		return endExpr;
	}

	@Override
	Set<Variable> getVariables() {
		final Set<Variable> set = Sets.newHashSetWithExpectedSize(3);
		set.add(windowVar);
		collectVars(startVars, set);
		// endVars may be null and is then skipped; startVars is read without that check and must
		// be non-null.
		if(endVars != null) {
			collectVars(endVars, set);
		}
		return set;
	}

	private void collectVars(Variable[] vars, Set<Variable> set) {
		// Reads exactly four slots, so each array passed here must have at least four entries;
		// unused slots hold null and are skipped.
		for(int i = 0; i<4; i++) {
			Variable var = vars[i];
			if(var != null) {
				set.add(var);
			}
		}
	}

	private final Variable windowVar;
	private final Variable[] startVars;
	private final Variable[] endVars;
	private final AstNode2 startExpr;
	private final AstNode2 endExpr;
	private boolean endItemOnly;

	@Override
	public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
		return visitor.visit(this, data);
	}

	@Override
	SequenceType getResultType() {
		return getChild().getResultType();
	}

	@Override
	boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
		return false;
	}
}
