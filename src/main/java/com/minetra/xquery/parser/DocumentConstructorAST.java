/*
 * Document node constructor wrapping one content expression, dispatched to
 * visitDocumentConstructor. Its static type is one document node regardless of the content's type.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class DocumentConstructorAST extends UnaryAST {
	DocumentConstructorAST(XQToken token, Settings.OptionNode setting, XQueryAST expr)
	{
		super(token, setting, expr);
	}

	@Override public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
		return visitor.visitDocumentConstructor(this, data);
	}

	@Override SequenceType getResultType() { return SequenceType.DOCUMENT_NODE_ONE; }
	/**
	 * Two document constructors match when their content expressions match.
	 */
	@Override boolean matches(XQueryAST other, Map<Variable,Variable> equivalentVars) {
		if (other instanceof DocumentConstructorAST) {
			DocumentConstructorAST o = (DocumentConstructorAST) other;
			// The content expression is the only state compared. Unlike computed named
			// constructors, there is no scope to check.
			return super.exprMatches(o, equivalentVars);
		} else {
			return false;
		}
	}
}
