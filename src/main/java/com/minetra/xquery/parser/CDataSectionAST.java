package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

/**
 * Literal CDATA text. It is treated as a leaf and typed as a single text node.
 */
class CDataSectionAST extends LiteralAST {

	public CDataSectionAST(XQToken payload, Settings.OptionNode settings, String value) {
		super(payload, settings, value);
	}

	@Override
	public <R, D> R accept(ASTVisitor<R, D> visitor, D env) {
		return visitor.visitCDataSection(this, env);
	}

	@Override
	SequenceType getResultType() {
		return SequenceType.TEXT_ONE;
	}

}
