/*
 * Represents a typeswitch whose operand is the single child held by the base class, while each
 * case and the optional default branch are ForClause2 nodes given this node as parent when stored.
 * Child replacement tries the default branch, then the case list, then the operand; equivalence
 * needs matching cases, default and operand.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * typeswitch expression (internal AST node)
 *  
 */
class TypeswitchExpr extends SingleChildExpr {

	private List<ForClause2> cases;
	/**
	 * Default branch; setDefaultCase stores it and makes this node its parent.
	 */
	private ForClause2 defaultCase;

	/**
	 * Cases are adopted before the default branch; a null default clause is stored as null and not
	 * adopted.
	 */
	TypeswitchExpr(XQToken payload, Settings.OptionNode settings, AstNode2 operand, ForClause2 defaultClause, List<ForClause2> cases) {
		super(payload, settings, operand);
		setCases(cases);
		setDefaultCase(defaultClause);
	}

	@Override
	public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
		return visitor.visit(this, data);
	}

	void setCases(List<ForClause2> cases) {
		// The list is kept as passed, not copied, so replaceInList later edits this same list in
		// place.
		this.cases = cases;
		adoptChildren(cases);
	}

	List<ForClause2> getCases() {
		// Callers get a read-only view; changes to cases go through replaceChild.
		return Collections.unmodifiableList(cases);
	}

	void setDefaultCase(ForClause2 defaultClause) {
		defaultCase = defaultClause;
		if (defaultClause != null) {
			adoptChildren(Collections.singletonList(defaultClause));
		}
	}

	ForClause2 getDefaultCase() {
		return defaultCase;
	}

	@Override
	boolean replaceChild(AstNode2 oldChild, AstNode2 newChild) {
		// Matched by identity, not equals; a node held as the default branch is replaced there
		// before the case list or operand is looked at.
		if (defaultCase == oldChild) {
			setDefaultCase((ForClause2) newChild);
			return true;
		} else if (replaceInList(cases, oldChild, newChild)) {
			return true;
		} else {
			return super.replaceChild(oldChild, newChild);
		}
	}

	@Override
	SequenceType getResultType() {
		// The result is widened to item()* whatever the branch types are.
		return SequenceType.ITEM_STAR;
	}

	@Override
	boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
		if (other instanceof TypeswitchExpr) {
			TypeswitchExpr o = (TypeswitchExpr) other;
			return isEquivalentLists(cases, o.cases, equivalentVars) && defaultCase.isEquivalent(o.defaultCase, equivalentVars)
					&& isEquivalentChild(o, equivalentVars);
		}
		return false;
	}
}
