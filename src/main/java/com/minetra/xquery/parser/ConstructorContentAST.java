/*
 * Literal node for character content inside a constructor; it reuses LiteralAST's storage of the
 * string and differs only in visitor dispatch and in reporting a single text node.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

/**
 * Represents a character sequence that occurs within a constructor.
 */
class ConstructorContentAST extends LiteralAST {

	ConstructorContentAST(XQToken token, Settings.OptionNode setting, String content)
	{
		super(token, setting, content);
	}

	@Override public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
		return visitor.visitConstructorContent(this, data);
	}
	@Override SequenceType getResultType() { return SequenceType.TEXT_ONE; }
}
