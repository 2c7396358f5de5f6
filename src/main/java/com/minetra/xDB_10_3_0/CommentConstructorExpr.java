package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomComment;
import com.minetra.dom.DomDocument;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.BaseIterator;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExprVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

public class CommentConstructorExpr extends XQueryExpr {
    private final XQueryExpr contentExpr; // the contents specified by the user, this can be a complex expr
    private final String content; // the pre-compiled body of the comment, NULL, if comment must be compiled

    public CommentConstructorExpr(ExprInfo info, XQueryExpr contentExpr) {
        super(info);
        this.contentExpr = contentExpr;
        this.content = null;
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return new CommentConstructorIterator(context);
    }

    private final class CommentConstructorIterator extends BaseIterator {
        private CommentConstructorIterator(XQueryContext context) {
            super(exprInfo, context);
        }

        @Override
        public com.minetra.xDB_10_3_0.Item computeItem() {
            // Pre-compiled comments can be generated immediately
            String resContent = null;
            // A non-null content skips evaluation and the hyphen checks below.
            if (content != null) {
                resContent = content;
            } else {
                // Otherwise the content will have to be computed
                ResultSequence result = contentExpr.evaluate(context, true).atomize();
                com.minetra.xDB_10_3_0.Item value = result.next();
                StringBuilder s = new StringBuilder();
                // Atomized values are joined with single spaces: "a" and 1 give "a 1". An empty
                // sequence gives an empty comment.
                while (value != null) {
                    // There should always be a space between values
                    s.append(value.asString()).append(" ");
                    value = result.next();
                }
                // Remove last space
                if (s.length() > 0) {
                    s = s.deleteCharAt(s.length() - 1);
                }
                // Check that the content doesn't violate constraints:
                // it may not end with '-' and may not contain '--' (error: XQDY0072)
                if (s.length() >= 1 && s.charAt(s.length() - 1) == '-') {
                    throw new MinetraXQueryErrorException(exprInfo, "XQDY0072", "Constructed XML comment contains a hyphen ('-') as the last character.");
                }
                if (s.indexOf("--") != -1) {
                    throw new MinetraXQueryErrorException(exprInfo, "XQDY0072", "Constructed XML comment contains two adjacent hyphens ('--').");
                }
                resContent = s.toString();
            }
            // Generate comment
            DomDocument document = context.getCreationDocument();
            DomComment comment = document.createComment(resContent);
            return comment;
        }

        @Override
        public boolean hasAtMostOneItem() {
            return true;
        }
    }
    
    @Override
    public SequenceType getStaticType() {
        return SequenceType.nodeType((short) 8, (short) 0);
    }

    @Override
    public void writeAttributes(ExprVisitor.AttributeWriter visitor) {
        super.writeAttributes(visitor);
        visitor.writeAttribute("content", content);
    }

    @Override
    public void visit(ExprVisitor visitor) {
        // Only a present content expression is visited.
        if (contentExpr != null) {
            visitor.visit(contentExpr);
        }
    }

    @Override
    public String getElementName() {
        return "comment-constructor";
    }
}
