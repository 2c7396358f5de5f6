/*
 * Represents a FLWOR expression node as an ordered list of clause nodes followed by one return
 * node. Each setter or edit that installs a clause or the return node also makes this node its
 * parent, so later rewrites through replaceChild find the right owner. The set, insert, add,
 * replace and remove edits on the clause list end by calling refreshBinderVars. Structural
 * comparison walks the clauses in order and then the return node, sharing one variable map.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class FlworAST extends XQueryAST {
	private List<XQueryAST>	clauses;
	private XQueryAST				returnClause;

	/**
	 * The clause list is kept as passed, not copied, so later edits such as addClauses or
	 * removeClauses also change the caller's list. A null return clause is allowed and leaves the
	 * field unset.
	 */
	FlworAST(XQToken token, Settings.OptionNode setting, List<XQueryAST> flworClauseASTs, XQueryAST returnClause) {
		super(token, setting);
		this.clauses = flworClauseASTs;
		setParents(clauses);
		if (returnClause != null)
			setReturnClause(returnClause);
	}

	public <R, D> R accept(ASTVisitor<R, D> v, D data) {
		return v.visitFlwor(this, data);
	}

	/**
	 * The non-empty precondition is checked only when Java assertions are enabled.
	 */
	void setClauses(ArrayList<XQueryAST> flworClauses) {
		assert (flworClauses.size() > 0);
		this.clauses = flworClauses;
		setParents(clauses);
		refreshBinderVars();
	}

	/**
	 * The view is backed by the live list, so it shows later edits, and it throws
	 * UnsupportedOperationException on modification.
	 */
	List<XQueryAST> getClauses() {
		return Collections.unmodifiableList(clauses);
	}

	XQueryAST getClause(int c) {
		return clauses.get(c);
	}

	void setReturnClause(XQueryAST returnClause) {
		this.returnClause = returnClause;
		returnClause.setParent(this);
	}

	XQueryAST getReturnClause() {
		return this.returnClause;
	}

	/**
	 * indexOf finds oldCl with equals. If oldCl is absent it returns -1, and add then throws
	 * IndexOutOfBoundsException.
	 */
	void insertClauseBefore(XQueryAST newCl, XQueryAST oldCl) {
		int idx = clauses.indexOf(oldCl);
		clauses.add(idx, newCl);
		newCl.setParent(this);
		refreshBinderVars();
	}

	void addClauses(List<XQueryAST> addingClauses) {
		for (XQueryAST cl : addingClauses) {
			clauses.add(cl);
			cl.setParent(this);
		}
		refreshBinderVars();
	}

	/**
	 * Because from must exceed to, the removal does not shift index to. For example, with
	 * [A,B,C,D], moveClause(3,1) removes D to give [A,B,C] and inserts it at 1, giving [A,D,B,C].
	 */
	void moveClause(int from, int to) {
		assert (from > to);
		clauses.add(to, clauses.remove(from));
	}

	Iterator<XQueryAST> getClauseIterator() {
		return clauses.iterator();
	}

	/**
	 * The return clause is checked first by identity. Only a replacement inside the clause list
	 * triggers refreshBinderVars.
	 */
	@Override
	boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
		if (returnClause == oldChild) {
			setReturnClause(newChild);
			return true;
		}
		if (replace(clauses, oldChild, newChild)) {
			refreshBinderVars();
			return true;
		}
		return false;
	}

	/**
	 * The range is half-open. For example, with [A,B,C,D], removeClauses(1,3) removes B and then
	 * C, leaving [A,D].
	 */
	void removeClauses(int from, int to) {
		// each removal shifts the following clauses down to index 'from'
		for (int i = from; i < to; i++) {
			clauses.remove(from);
		}
		refreshBinderVars();
	}

	void refreshBinderVars() {
		return;
	}

	/**
	 * Takes the return clause's type and replaces its cardinality with 1, so the return clause
	 * must be set before this is called.
	 */
	@Override
	SequenceType getResultType() {
		return returnClause.getResultType().withCardinality((short) 1);
	}

	/**
	 * The same map is passed to the clauses and then to the return node. Variable pairings that
	 * earlier clauses record, such as a for clause's bindings, therefore apply when later clauses
	 * and the return are compared.
	 */
	@Override
	boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
		if (other instanceof FlworAST) {
			FlworAST fl = (FlworAST) other;
			return listsMatch(clauses, fl.clauses, equivalentVars)
					&& returnClause.matches(fl.returnClause, equivalentVars);
		}
		return false;
	}
}
