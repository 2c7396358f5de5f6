package com.minetra.xpath;

/**
 * This class holds the type of the result of evaluating a predicate
 * expression, and whether or not the result does not depend on the context.
 */
public class ResultType {

	short mType;
	boolean constant;

	public ResultType(short type) {
		this.mType = type;
		// A new result type counts as context-independent until setConstant(false) is called.
		constant = true;
	}

	public short getValue() {
		return mType;
	}
	public void setValue(short type) {
		this.mType = type;
	}

	public boolean isConstant() {
		return constant;
	}
	public void setConstant(boolean b) {
		this.constant = b;
	}

}
