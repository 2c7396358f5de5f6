/*
 * Base class for nodes with two operands. It stores the operands, keeps each operand's parent link
 * pointing back at this node, and gives subclasses child replacement and side-by-side matching.
 */
package com.minetra.xquery.parser;

import java.util.Map;

abstract class BinaryAST extends XQueryAST {

	private XQueryAST lefthand;
	private XQueryAST righthand;

	BinaryAST(XQToken payload, Settings.OptionNode settings, XQueryAST lefthand, XQueryAST righthand) {
		super(payload, settings);
		this.setLefthand(lefthand);
		this.setRighthand(righthand);
	}

	/**
	 * Also sets the new child's parent, so a null argument fails at setParent. The previous
	 * child's parent link is left as it was.
	 */
	void setRighthand(XQueryAST righthand) {
		this.righthand = righthand;
		righthand.setParent(this);
	}

	XQueryAST getRighthand() {
		return righthand;
	}

	void setLefthand(XQueryAST lefthand) {
		this.lefthand = lefthand;
		lefthand.setParent(this);
	}

	XQueryAST getLefthand() {
		return lefthand;
	}

	/**
	 * Children are compared by identity, and the left side is checked first; if the same node
	 * object sits on both sides, only the left one is replaced. The method returns false when
	 * oldChild is neither side.
	 */
	@Override
	boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
		final boolean replaced;
		if (lefthand == oldChild) {
			setLefthand(newChild);
			replaced = true;
		}
		else if (righthand == oldChild) {
			setRighthand(newChild);
			replaced = true;
		}
		else {
			replaced = false;
		}
		return replaced;
	}

	/**
	 * Because of short-circuit evaluation, the right sides are not examined when the left sides
	 * already differ.
	 */
	boolean sidesMatch(BinaryAST other, Map<Variable,Variable> equivalentVars) {
		return lefthand.matches(other.lefthand, equivalentVars) && righthand.matches(other.righthand, equivalentVars);
	}
}
