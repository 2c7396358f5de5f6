/*
 * Represents a full-text contains test, with a boolean result. The left-hand expression, held as
 * the UnaryAST child, is tested against a full-text selection. The selection is a second child
 * kept here, so replaceChild and matches deal with it before delegating the expression to
 * UnaryAST.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class FtContainsAST extends UnaryAST {
	private FtSelectionAST	selection;

	FtContainsAST(XQToken payload, Settings.OptionNode settings, XQueryAST lefthand, FtSelectionAST selection) {
		super(payload, settings, lefthand);
		setSelection(selection);
	}

	public <R, D> R accept(ASTVisitor<R, D> v, D data) {
		return v.visitFtContains(this, data);
	}

	/**
	 * The selection must be non-null, since setParent is called on it directly.
	 */
	void setSelection(FtSelectionAST selection) {
		this.selection = selection;
		selection.setParent(this);
	}

	FtSelectionAST getSelection() {
		return selection;
	}

	/**
	 * A replacement for the selection is cast to FtSelectionAST, so a node of another type throws
	 * ClassCastException.
	 */
	@Override
	boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
		if (oldChild == selection) {
			setSelection((FtSelectionAST) newChild);
			return true;
		}
		if (super.replaceChild(oldChild, newChild)) {
			return true;
		}
		return false;
	}

	/**
	 * The result type is fixed and does not depend on the operands.
	 */
	@Override
	SequenceType getResultType() {
		return SequenceType.BOOLEAN_ONE;
	}

	@Override
	boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
		if (other instanceof FtContainsAST) {
			FtContainsAST fc = (FtContainsAST) other;
			return selection.matches(fc.selection, equivalentVars) && super.exprMatches(fc, equivalentVars);
		}
		return false;
	}
}
