/*
 * Full-text ftnot node holding exactly one child selection. setSelection stores the child and
 * points its parent link here, both in the constructor and on replacement. Matching requires the
 * same node kind, a matching inner selection and matching full-text options.
 */
package com.minetra.xquery.parser;

import java.util.Map;

/** Full-text <code>ftnot</code>: the negated selection. */
class FtNotAST extends FtSelectionAST {
	private FtSelectionAST selection;

	FtNotAST(XQToken payload, Settings.OptionNode settings, FtSelectionAST selection) {
		super(payload, settings);
		setSelection(selection);
	}

	public <R, D> R accept(ASTVisitor<R, D> v, D data) {
		return v.visitFtNot(this, data);
	}

	void setSelection(FtSelectionAST selection) {
		this.selection = selection;
		// A null selection fails here, so a constructed node always has a child.
		selection.setParent(this);
	}

	FtSelectionAST getSelection() {
		return selection;
	}

	@Override
	boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
		if (selection == oldChild) {
			setSelection((FtSelectionAST) newChild);
			return true;
		}
		return super.replaceChild(oldChild, newChild);
	}

	@Override
	boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
		if (other instanceof FtNotAST) {
			FtNotAST n = (FtNotAST) other;
			// Both the negated selection and this node's own full-text options must match.
			return selection.matches(n.selection, equivalentVars) && super.ftOptionsMatch(n, equivalentVars);
		}
		return false;
	}
}
