/*
 * Creates comment nodes either from literal text fixed at parse time or from an expression
 * evaluated on each call. The result class picks the mode by whether contents is set. Literal text
 * is used unchanged. Computed content is atomized, joined with single spaces and checked against
 * the XML comment rules on hyphens before the comment is created in the context's creation
 * document.
 */
package com.minetra.xquery.constructors;

import com.minetra.dom.DomComment;
import com.minetra.dom.DomDocument;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SimpleResult;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

public class CommentConstructorExpr extends XQueryExpr {

    /**
     * Exactly one of expr and contents is non-null, depending on which constructor built the
     * object.
     */
    private final XQueryExpr expr;
    private final String contents;

    public CommentConstructorExpr(ExprInfo info, XQueryExpr expr) {
        super(info);
        this.expr = expr;
        this.contents = null;
    }

    public CommentConstructorExpr(ExprInfo info, String contents) {
        super(info);
        this.expr = null;
        this.contents = contents;
    }

    public XQueryResult createResult(final XQueryContext context, boolean streamable) {
        return new CommentConstructorResult(context);
    }

    private final class CommentConstructorResult extends SimpleResult {

        /**
         * Constructs a new <code>XQueryResult</code>
         * 
         * @param context the XQuery context for the result
         */
        private CommentConstructorResult(XQueryContext context) {
            super(CommentConstructorExpr.this.info, context);
        }

        public XQueryValueIf getValue() {
            String resContent = null;
            if(contents != null) {
                resContent = contents;
            } else {
                XQueryResult result = expr.createResult(context, true).atomize();
                XQueryValueIf value = result.getNext();
                StringBuilder s = new StringBuilder();
                
                while(value != null) {
                    // Every item gets a trailing space, and the last one is removed just below.
                    // Items a and b become a b, and an empty sequence leaves an empty string and
                    // so an empty comment.
                    s.append(value.asString()).append(" ");
                    value = result.getNext();
                }
                
                if(s.length() > 0) {
                    s = s.deleteCharAt(s.length() - 1);
                }
                // The hyphen checks apply only to computed content. Items a and b- join to a b-
                // and fail here, while x and -y join to x -y and pass both checks.
                if(s.length() >= 1 && s.charAt(s.length() - 1) == '-') {
                    throw new MinetraXQueryErrorException(info, "XQDY0072", "Constructed XML comment contains a hyphen ('-') as the last character.");
                }
                if(s.indexOf("--") != -1) {
                    throw new MinetraXQueryErrorException(info, "XQDY0072", "Constructed XML comment contains two adjacent hyphens ('--').");
                }
                resContent = s.toString();
            }
            DomDocument document = context.getCreationDocument();
            DomComment comment = document.createComment(resContent);
            return comment;
        }

        public boolean lastValueWasUnassigned() {
            return true;
        }
    }

    public SequenceType getType() {
        return SequenceType.nodeType((short) 8, (short) 0);
    }

    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget builder) {
        super.addAttributes(builder);
        // Passes contents, which is null for the computed form; in that form the content
        // expression is reported through traverseSubtree instead.
        builder.addAttribute("content", contents);
    }

    public void traverseSubtree(ExpressionTreeVisitorIf visitor) {
        if(expr != null) {
            visitor.accept(expr);
        }
    }

    public String getElementName() {
        return "comment-constructor";
    }

}
