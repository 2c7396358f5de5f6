/*
 * Represents a full-text positional filter whose kind is a GeneralXqftOptions constant, with an
 * optional expression child and an optional range child. The setters accept null and link the
 * parent only when a child is present. matches treats two absent children as equal.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;
import com.minetra.xquery.fts.xqft.XqftOptions;

import java.util.Map;

class FtPositionalFilterAST extends XQueryAST {
	/**
	 * Fixed at construction. Being an enum constant, because it keys an EnumMap elsewhere, it is
	 * compared by identity in matches.
	 */
	private final XqftOptions.GeneralXqftOptions	type;
	private FtRangeAST								range;
	private XQueryAST									expr;

	FtPositionalFilterAST(XQToken token, Settings.OptionNode setting, XqftOptions.GeneralXqftOptions type, XQueryAST expr,
			FtRangeAST range) {
		super(token, setting);
		this.type = type;
		setExpr(expr);
		setRange(range);
	}

	public <R, D> R accept(ASTVisitor<R, D> v, D data) {
		return v.visitFtPositionalFilter(this, data);
	}

	void setRange(FtRangeAST range) {
		this.range = range;
		if (range != null) {
			range.setParent(this);
		}
	}

	XQueryAST getExpr() {
		return expr;
	}

	void setExpr(XQueryAST expr) {
		this.expr = expr;
		if (expr != null) {
			expr.setParent(this);
		}
	}

	FtRangeAST getRange() {
		return range;
	}

	XqftOptions.GeneralXqftOptions getGeneralXqftOptions() {
		return type;
	}

	/**
	 * The range is checked before the expression. A range replacement is cast to FtRangeAST, and
	 * false means oldChild is neither child.
	 */
	@Override
	boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
		if (range == oldChild) {
			setRange((FtRangeAST) newChild);
		} else if (expr == oldChild) {
			setExpr(newChild);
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
	 * The comparisons are combined with &=, so all three run even after a mismatch. A null child
	 * on this side matches only a null child on the other, and a non-null child delegates to its
	 * own matches.
	 */
	@Override
	boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
		if (other instanceof FtPositionalFilterAST) {
			FtPositionalFilterAST filter = (FtPositionalFilterAST) other;
			boolean res = (type == filter.type);
			res &= (range == null) ? (filter.range == null) : range.matches(filter.range, equivalentVars);
			res &= (expr == null) ? (filter.expr == null) : expr.matches(filter.expr, equivalentVars);
			return res;
		}
		return false;
	}
}
