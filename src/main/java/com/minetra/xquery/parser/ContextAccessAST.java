package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * This class represents an access to the context item ("."),
 * including the implicit .-sign that may occur in paths.
 */
class ContextAccessAST extends LeafAST {
	ContextAccessAST(XQToken token, Settings.OptionNode setting)
	{
		super(token, setting);
	}

	@Override public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
		return visitor.visitContextAccess(this, data);
	}
	@Override SequenceType getResultType() { return SequenceType.ITEM_ONE; }
	/**
	 * Carries no state, so every context access matches every other. Which item each denotes
	 * depends on where it is evaluated.
	 */
	@Override boolean matches(XQueryAST other, Map<Variable,Variable> equivalentVars) {
		return other instanceof ContextAccessAST;
	}
}
