/*
 * Node that constructs a comment from one content expression. It dispatches to
 * visitCommentConstructor, always reports a single comment, and matches any comment constructor
 * whose content matches.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class CommentConstructorAST extends UnaryAST {

	/**
	 * The single argument becomes the content expression, despite its parameter name.
	 */
	CommentConstructorAST(XQToken payload, Settings.OptionNode settings, XQueryAST lefthand) {
		super(payload, settings, lefthand);
	}

	@Override
	public <R, D> R accept(ASTVisitor<R, D> visitor, D env) {
		return visitor.visitCommentConstructor(this, env);
	}

	@Override
	SequenceType getResultType() {
		return SequenceType.COMMENT_ONE;
	}

	@Override
	boolean matches(XQueryAST o, Map<Variable, Variable> equivalentVars) {
		if (o instanceof CommentConstructorAST) {
			CommentConstructorAST other = (CommentConstructorAST) o;
			return super.exprMatches(other, equivalentVars);
		}
		else {
			return false;
		}
	}

}
