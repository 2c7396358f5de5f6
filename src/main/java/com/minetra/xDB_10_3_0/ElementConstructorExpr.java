/*
 * Builds an element node for an XQuery element constructor with a constant or computed name, then
 * fills it from the content operand. The content runs through ContentNormalizingSequence, which
 * wraps a ContentNormalizer over the content results. Each node it yields is added by kind:
 * attributes are attached after a duplicate check, nodes of type 3 go to appendText, and every
 * other node is appended as a child.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.BaseIterator;
import com.minetra.xquery.ContentNormalizer;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.NamespaceResolver.NamespaceScope;

import javax.xml.namespace.QName;

public class ElementConstructorExpr extends NamedConstructorExpr {
    public ElementConstructorExpr(ExprInfo info, NamespaceScope s, XQueryExpr qnameExpr, XQueryExpr contentExpr) {
        super(info, qnameExpr, contentExpr, s, null);
    }

    /**
     * In this constant-name form, a content expression that is itself a FunctionItem is rejected
     * with XQTY0105 while the expression is built, before any evaluation.
     */
    public ElementConstructorExpr(ExprInfo info, QName qn, XQueryExpr contentExpr) {
        super(info, null, contentExpr, null, qn);
        if (contentExpr instanceof FunctionItem) {
            throw new MinetraXQueryErrorException(info, "XQTY0105", "element constructor cannot contain a function");
        }
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return new ElementConstructorIterator(context);
    }

    @Override
    public SequenceType getStaticType() {
        return SequenceType.nodeType((short) 1, (short) 0);
    }

    private class ElementConstructorIterator extends BaseIterator {
        public ElementConstructorIterator(XQueryContext context) {
            super(exprInfo, context);
        }

        @Override
        public com.minetra.xDB_10_3_0.Item computeItem() {
            // Passing true makes resolveName convert the value as an element name. It also makes
            // checkNamespaceBinding report its errors as XQDY0096 instead of XQDY0044.
            NameResults qname = evaluateName(context, true);
            checkNamespaceBinding(qname.getURI(), qname.getPrefix(), true);
            DomDocument document = context.getCreationDocument();
            DomElement element;
            element = document.createElementNS(qname.getURI(), qname.getQName());
            // Only when the static context preserves types does the new element get type
            // annotation 350.
            if (context.getStaticContext().getPreserveTypes()) {
                element.setTypeAnnotation((short) 350);
            }

            // Do content handling
            ContentNormalizingSequence contentRes = new ContentNormalizingSequence(context, second.evaluate(context, true), document, false);
            // The content is normalized against the same creation document with alwaysImport
            // false, and the loop drains it until next returns null.
            DomNode newNode;
            while ((newNode = contentRes.next()) != null) {
                switch (newNode.getNodeType()) {
                    case 2:
                        // A second attribute with the same namespace URI and local name (node name
                        // when it has no local name) raises XQDY0025 instead of replacing the
                        // first; repeated namespace declarations are exempt.
                        String localName = newNode.getLocalName();
                        String nsUri = newNode.getNamespaceURI();
                        if ((localName == null && element.hasAttribute(newNode.getNodeName()))
                                || (localName != null && element.hasAttributeNS(nsUri, localName) && !"http://www.w3.org/2000/xmlns/".equals(nsUri))) {
                            throw new MinetraXQueryErrorException(exprInfo, "XQDY0025", "duplicate attribute in element constructor: {" + newNode.getNamespaceURI() + "}" + newNode.getNodeName());
                        }
                        // Example of the check above: content that yields attributes a="1" and
                        // then a="2", both in no namespace, throws XQDY0025 on the second. Two
                        // declarations in the xmlns namespace both reach this line.
                        element.addAttribute((DomAttr) newNode);
                        break;
                    case 3:
                        element.appendText(newNode);
                        break;
                    default:
                        element.appendChild(newNode, false);
                }
            }
            return element;
        }

        @Override
        public boolean hasAtMostOneItem() {
            return true;
        }
    }

    /**
     * Adapts a ContentNormalizer to the ResultSequence interface: next pulls the following
     * normalized node, and the properties are those of the wrapped content sequence.
     */
    public static class ContentNormalizingSequence extends ResultSequence {
        private final ResultSequence innerSequence;
        private final ContentNormalizer normalizer;

        /**
         * The fifth ContentNormalizer argument is false here, whereas DocumentConstructorExpr
         * passes true. alwaysImport comes from the caller, and ElementConstructorExpr passes
         * false.
         */
        public ContentNormalizingSequence(XQueryContext context, ResultSequence inner, DomDocument creationDoc, boolean alwaysImport)  {
            super(inner.getExprInfo(), context);
            this.innerSequence = inner;
            this.normalizer = new ContentNormalizer(inner.getExprInfo(), inner, creationDoc, alwaysImport, false, context.getPreserveTypes());
        }

        @Override
        public DomNode next() {
            return normalizer.nextNode();
        }

        @Override
        public int getProperties() {
            return innerSequence.getProperties();
        }

        @Override
        public boolean hasAtMostOneItem() {
            return true;
        }
    }

    @Override
    public String getElementName() {
        return "element-constructor";
    }
}
