/*
 * Represents a primary full-text selection that wraps one optional expression child. It inherits
 * positional filters, times, weight and options from FtSelectionAST. replaceChild tries its own
 * expression first and then the inherited children, and matches also requires ftOptionsMatch.
 */
package com.minetra.xquery.parser;

import java.util.Map;

class FtPrimaryAST extends FtSelectionAST {
	private XQueryAST	expr;

	FtPrimaryAST(XQToken payload, Settings.OptionNode settings, XQueryAST expr) {
		super(payload, settings);
		setExpr(expr);
	}

	public <R, D> R accept(ASTVisitor<R, D> v, D data) {
		return v.visitFtPrimary(this, data);
	}

	void setExpr(XQueryAST expr) {
		this.expr = expr;
		if (expr != null) {
			expr.setParent(this);
		}
	}

	XQueryAST getExpr() {
		return expr;
	}

	@Override
	boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
		if (expr == oldChild) {
			setExpr(newChild);
			return true;
		}
		return super.replaceChild(oldChild, newChild);
	}

	/**
	 * A null expression matches only a null expression. Otherwise the comparison is delegated,
	 * together with the other node's expression.
	 */
	@Override
	boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
		if (other instanceof FtPrimaryAST) {
			FtPrimaryAST primary = (FtPrimaryAST) other;
			return ((expr != null) ? expr.matches(primary.expr, equivalentVars) : (primary.expr == null))
					&& super.ftOptionsMatch(primary, equivalentVars);
		}
		return false;
	}
}
