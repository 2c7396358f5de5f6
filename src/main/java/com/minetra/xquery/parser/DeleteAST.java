/*
 * Delete expression node holding one target expression, dispatched to visitDelete and typed as any
 * number of items.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * Represents a delete expression.
 */
class DeleteAST extends UnaryAST {
	DeleteAST(XQToken token, Settings.OptionNode setting, XQueryAST expr) {
		super(token, setting, expr);
	}

	@Override public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
		return visitor.visitDelete(this, data);
	}

	@Override SequenceType getResultType() { return SequenceType.ITEM_STAR; }
	/**
	 * Two deletes match when their target expressions match.
	 */
	@Override boolean matches(XQueryAST other, Map<Variable,Variable> equivalentVars) {
		if (other instanceof DeleteAST) {
			DeleteAST o = (DeleteAST) other;
			// Only the target expressions are compared, because a delete carries no other state.
			return super.exprMatches(o, equivalentVars);
		} else {
			return false;
		}
	}
}
