/*
 * Represents a mild-not full-text selection: one base selection plus a list of selections it must
 * not occur in. Both are parented to this node. replaceChild tries the base, then the list, then
 * the inherited positional filters, times and weight. matches also requires the shared full-text
 * options to agree through ftOptionsMatch.
 */
package com.minetra.xquery.parser;

import java.util.Collections;
import java.util.List;
import java.util.Map;

class FtMildNotAST extends FtSelectionAST {
	private FtSelectionAST	selection;

	/**
	 * The list is kept as passed, not copied, and each entry is parented to this node by
	 * setNotInSels.
	 */
	private List<FtSelectionAST> notInSels;

	FtMildNotAST(XQToken payload, Settings.OptionNode settings, FtSelectionAST selection, List<FtSelectionAST> extraSelections) {
		super(payload, settings);
		setSelection(selection);
		setNotInSels(extraSelections);
	}

	public <R, D> R accept(ASTVisitor<R, D> v, D data) {
		return v.visitFtMildNot(this, data);
	}

	/**
	 * Requires a non-null selection, since setParent is called on it directly.
	 */
	void setSelection(FtSelectionAST selection) {
		this.selection = selection;
		selection.setParent(this);
	}

	FtSelectionAST getSelection() {
		return selection;
	}

	void setNotInSels(List<FtSelectionAST> notInSels) {
		this.notInSels = notInSels;
		setParents(notInSels);
	}

	List<FtSelectionAST> getNotInSels() {
		return Collections.unmodifiableList(notInSels);
	}

	/**
	 * The base selection is checked first by identity, and its replacement is cast to
	 * FtSelectionAST. If neither the base nor the list holds oldChild, the inherited children are
	 * tried.
	 */
	@Override
	boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
		if (selection == oldChild) {
			setSelection((FtSelectionAST) newChild);
			return true;
		}
		if (replace(notInSels, oldChild, newChild)) {
			return true;
		}
		return super.replaceChild(oldChild, newChild);
	}

	@Override
	boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
		if (other instanceof FtMildNotAST) {
			FtMildNotAST m = (FtMildNotAST) other;
			return selection.matches(m.selection, equivalentVars)
					&& listsMatch(notInSels, m.notInSels, equivalentVars) && super.ftOptionsMatch(m, equivalentVars);
		}
		return false;
	}
}
