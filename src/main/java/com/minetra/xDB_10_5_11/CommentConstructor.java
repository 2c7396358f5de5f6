/*
 * Builds an XML comment node either from a constant string or from a content expression evaluated
 * at run time. For the expression form, the atomized items are joined with single spaces and
 * checked for hyphens that would break a comment before the node is created in the creation
 * document. The constant form skips those checks. Plan visitors see the constant text as an
 * attribute and the expression as a child.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomDocument;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

import org.w3c.dom.Node;

public class CommentConstructor extends XQueryExpr {

	private final XQueryExpr content;
	private final String contents;

	public CommentConstructor(ExprInfo exprInfo, XQueryExpr content) {
		super(exprInfo);
		this.content = content;
		this.contents = null;
	}

	public CommentConstructor(ExprInfo exprInfo, String contents) {
		super(exprInfo);
		this.content = null;
		this.contents = contents;
	}

	@Override
	public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
		return new CommentIterator(context);
	}

	private final class CommentIterator extends OnceIterator {

		private CommentIterator(QueryContext2 context) {
			super(CommentConstructor.this.exprInfo, context);
		}

		@Override
		public XQueryValue getSingleItem() {
			String resContent;
			// The constant text is used as given, without the hyphen checks below.
			if (contents != null) {
				resContent = contents;
			} else {
				ResultSequence result = content.evaluate(context, true).atomize();
				XQueryValue value = result.nextItem();
				StringBuilder s = new StringBuilder();
				while (value != null) {
					// Example: items "a" and 1 build "a 1 " here, and the trailing space is
					// dropped next, giving "a 1".
					s.append(value.asString()).append(" ");
					value = result.nextItem();
				}
				if (s.length() > 0)
					s = s.deleteCharAt(s.length() - 1);
				// The trailing hyphen is checked after the separator space is removed, so a last
				// item "x-" fails, while "x-" followed by "y" gives "x- y" and passes.
				if (s.length() >= 1 && s.charAt(s.length() - 1) == '-')
					throw new MinetraXQueryErrorException(exprInfo, "XQDY0072", "Constructed XML comment contains a hyphen ('-') as the last character.");
				if (s.indexOf("--") != -1)
					throw new MinetraXQueryErrorException(exprInfo, "XQDY0072", "Constructed XML comment contains two adjacent hyphens ('--').");
				resContent = s.toString();
			}
			DomDocument document = context.getCreationDocument();
			return document.createComment(resContent);
		}

		@Override
		public boolean isAtomizing() {
			return true;
		}
	}

	@Override
	public SequenceType getSequenceType() {
		return SequenceType.nodeType(Node.COMMENT_NODE, (short) 0);
	}

	@Override
	public void visitAttributes(PlanVisitor.AttributeSink visitor) {
		super.visitAttributes(visitor);
		// For the expression form contents is null, so this attribute carries null.
		visitor.setAttribute("content", contents);
	}

	// visitor methods
	@Override
	public void visitChildren(PlanVisitor visitor) {
		if (content != null) {
			visitor.visit(content);
		}
	}

	@Override
	public String getElementName() {
		return "comment-constructor";
	}
}
