/*
 * Builds element nodes for direct and computed element constructors. Evaluation resolves and
 * checks the element name through ConstructorExpr, then creates the element in the context's
 * creation document. It streams the content expression through ElementContentResult, which
 * normalizes it with a SequenceNormalizer, and places each resulting node. Attributes are attached
 * after a duplicate check, nodes of type 3 are appended directly, and all others go through
 * appendChildParse.
 */
package com.minetra.xquery.constructors;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceNormalizer;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SimpleResult;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.FunctionItemExpr;
import com.minetra.xquery.parser.NamespaceTable;
import com.minetra.xquery.types.XQueryQNameValue;
import com.minetra.xquery.types.XQueryValueIf;

import javax.xml.namespace.QName;

public class ElementConstrExpr extends ConstructorExpr {

    public ElementConstrExpr(ExprInfo info, NamespaceTable.Scope scope, XQueryExpr qnameExpr, XQueryExpr contentExpr) {
        super(info, qnameExpr, contentExpr, scope, null);
    }

    public ElementConstrExpr(ExprInfo info, QName qname, XQueryExpr contentExpr) {
        super(info, null, contentExpr, null, qname);
        // Only this direct form rejects function content, and it does so when the expression is
        // built, not when it is evaluated; the computed constructor above has no such check.
        if(contentExpr instanceof FunctionItemExpr) {
            throw new MinetraXQueryErrorException(info, "XQTY0105", "element constructor cannot contain a function");
        }
    }

    public XQueryResult createResult(XQueryContext context, boolean streamable) {
        return new ElementResult(context);
    }

    public SequenceType getType() {
        return SequenceType.nodeType((short) 1, (short) 0);
    }

    private class ElementResult extends SimpleResult {
       
        /**
         * Constructs a new <code>XQueryResult</code>
         * @param context the XQuery context for the result
         */
        public ElementResult(XQueryContext context) {
            super(ElementConstrExpr.this.info, context);
        }
        
        public XQueryValueIf getValue() {
            XQueryQNameValue qname = getQName(context, true);
            checkConstructedQNameAllowed(qname.getURI(), qname.getPrefix(), true);
            DomDocument document = context.getCreationDocument();

            final DomElement element = document.createElementNS(qname.getURI(), qname.getQName());
            
            // With type preservation on, the new element gets primitive type code 350; otherwise
            // its type code is left as created.
            if(context.getStaticContext().getPreserveTypes()) {
                element.setPrimitiveTypeCode((short) 350);
            }
            
            final ElementContentResult contentRes = new ElementContentResult(context, expr2.createResult(context, true), document, false);
            DomNode newNode;
            while((newNode = contentRes.getNext()) != null) {
                switch(newNode.getNodeType()) {
                    case 2 : {
                        String localName = newNode.getLocalName();
                        String nsUri = newNode.getNamespaceURI();
                        // Attributes without a local name are compared by node name; the others
                        // are compared by namespace URI and local name. Among the namespaced ones,
                        // attributes in the xmlns namespace skip the test, so a repeated namespace
                        // declaration reaches setAttributeNodeNS without error. Any other repeat
                        // raises XQDY0025.
                        if((localName == null && element.hasAttribute(newNode.getNodeName()))
                                || (localName != null && element.hasAttributeNS(nsUri, localName) && !"http://www.w3.org/2000/xmlns/".equals(nsUri)))  {
                           throw new MinetraXQueryErrorException(info, "XQDY0025", "duplicate attribute in element constructor: {" + newNode.getNamespaceURI() + "}" + newNode.getNodeName());
                        }
                        element.setAttributeNodeNS((DomAttr)newNode);
                        break;
                    }
                    case 3 : {
                        element.appendChild(newNode);
                        break;
                    }
                    default : {
                        element.appendChildParse(newNode, false);
                        break;
                    }
                }
            }
            return element;
        }

        public boolean lastValueWasUnassigned() {
            return true;
        }
    }
    
    /**
     * Adapts a SequenceNormalizer to the XQueryResult interface, so callers can pull the
     * normalized content nodes one at a time. Properties come from the wrapped result, and
     * alwaysImport goes straight to the normalizer; this class's own use passes false.
     */
    public static class ElementContentResult extends XQueryResult {
        
        private final XQueryResult inner;
        private final SequenceNormalizer normalizer;
        
        public ElementContentResult(XQueryContext context, XQueryResult inner, DomDocument creationDoc, boolean alwaysImport) {
            super(inner.getInfo(), context);
            this.inner = inner;
            normalizer = new SequenceNormalizer(inner.getInfo(), inner, creationDoc, alwaysImport, false, context.getPreserveTypes());
        }
        
        /**
         * The loop in getValue stops at the first null this returns.
         */
        public DomNode getNext() {
            return normalizer.next();
        }

        public int getProperties() {
            return inner.getProperties();
        }
        
        public boolean lastValueWasUnassigned() {
            return true;
        }
    }

    public String getElementName() {
        return "element-constructor";
    }
}
