package com.minetra.xquery.parser;

import com.google.common.collect.Sets;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * An internal representation of a parsed XQuery query (expression).
 *  
 */
public abstract class AstNode2 {

	/**
	 * payload must be non-null, since getType and toExprInfo read it without a check.
	 */
	AstNode2(XQToken payload, Settings.OptionNode settings) {
		this.payload = payload;
		this.settings = settings;
	}

	void setParent(AstNode2 parent) {
		this.parent = parent;
	}

    public Settings.OptionNode getExprSettings() {
		return settings;
	}

	public XQToken getToken() {
		return payload;
	}

	public int getType() {
		return payload.getType();
	}

	AstNode2 getParent() {
		return parent;
	}

	@Override
	public String toString() {
		// Object's default string, shown as class name and hash, prefixed with the token type
		// name.
		String content = super.toString();
		String type = XQueryTokenNames.tokenNames[getType()];
		return type + '<' + content + '>';
	}

	/**
	 * All {@link Variable}s declared in this node.
	 */
	Set<Variable> getVariables() {
		return Collections.emptySet();
	}

	/**
	 * Create an {@link ExprInfo} object for this AST node.
	 */
	ExprInfo toExprInfo() {
		XQToken xqToken = getToken();
		return new ExprInfo(xqToken.filename, xqToken, null, settings);
	}

	/**
	 * Create an {@link ExprInfo} object for a function evaluation marked up with name.
	 */
	ExprInfo toExprInfo(QName functionQName) {
		XQToken xqToken = getToken();
		return new ExprInfo(xqToken.filename, xqToken, functionQName, settings);
	}

	private final XQToken payload;
	private AstNode2 parent;

	/** Settings in effect for this node. */
	Settings.OptionNode settings;
	
	public abstract <R, D> R accept(NodeVisitor<R, D> visitor, D data);

	/**
	 * Returns all variables occurring in this AST
	 */
	public Set<Variable> collectVariables() {
		Set<Variable> set = Sets.newHashSet();
		VariableSets.collectVariables(this, set);
		return set;
	}

	/**
	 * Checks whether this AST uses any of a {@link Set} of {@link Variable}s.
	 */
	public boolean referencesAny(Set<Variable> vars) {
		return VariableSets.usesAny(this, vars);
	}

	/**
	 * Replaces variables that occur in the expression with new variables
	 */
	public void replaceVariables(Map<Variable, Variable> vars) {
		VariableSets.remapVariables(this, vars);
	}

	/**
	 * Checks whether this AST is guaranteed to yield true.
	 */
	public boolean isAllTrue() {
		return AllTrueChecker.isAllTrue(this);
	}

	/**
	 * Sets the parent to "this" AstNode2 of all its children.
	 */
	protected void adoptChildren(List<? extends AstNode2> list) {
		for (AstNode2 ast : list) {
			ast.setParent(this);
		}
	}

	/**
	 * Returns true if this node held oldChild and now holds newChild in its place.
	 */
	abstract boolean replaceChild(AstNode2 oldChild, AstNode2 newChild);

	/**
	 * A null list holds nothing, so the result is false. Only the first matching entry is
	 * replaced, and the list must be mutable.
	 */
	boolean replaceInList(List<? extends AstNode2> list, AstNode2 oldChild, AstNode2 newChild) {
		if (list == null) {
			return false;
		}
		int index = list.indexOf(oldChild);
		if (index != -1) {
			((List) list).set(index, newChild);
			newChild.setParent(this);
			return true;
		}
		return false;
	}

	/**
	 * Returns static type information for this AST node.
	 */
	abstract SequenceType getResultType();

	/**
	 * Checks whether this AST is "equivalent" to another AST.
	 * 
	 * Returns true for all occurrences of the same variable in "this" and a 
	 * corresponding {@code equivalentVar} in the other {@link AstNode2}.  
	 */
	abstract boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars);

	/**
	 * Check for equivalence of lists.
	 * @see #isEquivalent(AstNode2, Map)
	 */
	boolean isEquivalentLists(List<? extends AstNode2> a, List<? extends AstNode2> b, Map<Variable, Variable> equivalentVars) {
		// Lists are compared in order. A null entry on either side makes them unequal, even if
		// both sides are null.
		if (a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++){
			AstNode2 x = a.get(i);
			if (x == null || b.get(i) == null) {
				return false;
			}
			if (!x.isEquivalent(b.get(i), equivalentVars)) {
				return false;
			}
		}
		return true;
	}
}
