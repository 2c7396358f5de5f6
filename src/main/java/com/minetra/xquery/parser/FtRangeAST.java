/*
 * Represents a full-text range with optional lower and upper bound expressions and an exactly
 * flag. It is used as the times of a selection and as the range of a positional filter. Each bound
 * setter accepts null and parents only a present child.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class FtRangeAST extends XQueryAST {
	private XQueryAST		from;
	private XQueryAST		to;
	/**
	 * Fixed at construction and compared directly in matches.
	 */
	private final boolean	exactly;

	FtRangeAST(XQToken token, Settings.OptionNode setting, XQueryAST from, XQueryAST to, boolean exactly) {
		super(token, setting);
		this.exactly = exactly;
		setFrom(from);
		setTo(to);
	}

	public <R, D> R accept(ASTVisitor<R, D> v, D data) {
		return v.visitFtRange(this, data);
	}

	void setFrom(XQueryAST from) {
		this.from = from;
		if (from != null) {
			from.setParent(this);
		}
	}

	XQueryAST getFrom() {
		return from;
	}

	void setTo(XQueryAST to) {
		this.to = to;
		if (to != null) {
			to.setParent(this);
		}
	}

	XQueryAST getTo() {
		return to;
	}

	boolean isExactly() {
		return exactly;
	}

	/**
	 * from is checked before to by identity. false means oldChild is neither bound.
	 */
	@Override
	boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
		if (from == oldChild) {
			setFrom(newChild);
		} else if (to == oldChild) {
			setTo(newChild);
		} else {
			return false;
		}
		return true;
	}

	@Override
	SequenceType getResultType() {
		return SequenceType.ITEM_STAR;
	}

	/**
	 * Both bounds follow the null-or-delegate rule and the flags must be equal. For example, two
	 * ranges with matching lower bounds, no upper bounds and the same flag match.
	 */
	@Override
	boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
		if (other instanceof FtRangeAST) {
			FtRangeAST range = (FtRangeAST) other;
			boolean res = (from == null) ? (range.from == null) : from.matches(range.from, equivalentVars);
			res &= (to == null) ? (range.to == null) : to.matches(range.to, equivalentVars);
			return res && (exactly == range.exactly);
		}
		return false;
	}
}
