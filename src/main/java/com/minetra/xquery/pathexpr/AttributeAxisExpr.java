package com.minetra.xquery.pathexpr;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomElement;
import com.minetra.util.QNameUtil;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.QNameMatcher;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import javax.xml.namespace.QName;

/**
 * expression implementation for the attribute axis
 */
public class AttributeAxisExpr extends UnaryExpr {

    /**
     * the expression is only an 'expression axis', the resulting list may still
     * be filtered based on a qname.
     */
    private QName qname;

    /**
     * construct an attribute axis.
     * @param info the expression info
     * @param q an optional qname. If non-null, the resulting list will contain
     * only attributes with the given qname. If null, all attributes will be in
     * the resulting sequence
     * @param expr the expression axis
     */
    public AttributeAxisExpr(ExprInfo info, QName q, XQueryExpr expr) {
        super(info, expr);
        this.qname = q;
    }

    public SequenceType getType() {
        // When the qname can match at most one attribute, the static type is a single node.
        // Otherwise it is a node sequence.
        if (QNameUtil.matchesAtMostOne(qname))
            return SequenceType.NODE_ONE;
        else
            return SequenceType.NODE_STAR;
    }

    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        return new AttributeAxisResult(context);
    }

    /**
     * the attribute axis result.
     */
    private final class AttributeAxisResult extends XQueryResult {

        /**
         * the matcher for the attribute qname
         */
        private final QNameMatcher matcher;

        /**
         * cached value if the attribute axis (with the given qname) matches at
         * most one node.
         */
        private final boolean atMostOne;

        /**
         * the current attribute
         */
        private DomAttr current;

        /**
         * construct an attribute axis result. Execution of the result is done
         * in a lazy fashion, it may not get executed completely, so no
         * execution of the child is done upfront
         * @param context the query context
         */
        private AttributeAxisResult(XQueryContext context) {
            super(AttributeAxisExpr.this.info, context);
            matcher = new QNameMatcher(AttributeAxisExpr.this.qname);
            XQueryResult result = AttributeAxisExpr.this.expr
                    .createResult(context, true);
            // Cached here so getProperties does not ask the matcher again on every call.
            atMostOne = matcher.matchesAtMostOne();
            // Only the first item of the child result is used. If it is missing, is not an
            // element, or initmatch rejects it, current stays null and getNext returns null at
            // once.
            XQueryValueIf value = result.getValue();
            // only element nodes (node type 1) have attributes
            if (value != null && value.getNodeType() == 1
                    && matcher.initmatch(value))
                current = ((DomElement) value.asNode())
                        .getFirstAttr();
        }

        /**
         * {@inheritDoc}
         */
        public XQueryValueIf getNext() {
            DomAttr retval;
            // current is advanced before the match test, so rejected attributes are skipped and no
            // attribute is returned twice. The loop ends with null when the attribute list runs
            // out.
            do {
                retval = current;
                if (current == null)
                    return retval;
                current = current.getNextAttr();
            } while (!matcher.matchAttribute(retval));
            return retval;
        }

        /**
         * {@inheritDoc}
         */
        public int getProperties() {
            // since the parent is unique, the resulting sequence will
            // return the attributes according to document order.
            // if the qname matches at most one node, an extra property is set
            if (atMostOne)
                return 15;
            else
                return 7;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getElementName() {
        return "path";
    }

    /** {@inheritDoc} */
    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
        super.addAttributes(visitor);
        // The qname is appended by string concatenation, so a null qname is shown as "@null".
        visitor.addAttribute("path", "@" + qname);
    }
}
