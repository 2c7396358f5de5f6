/*
 * Builds attribute nodes for direct and computed attribute constructors. Each evaluation takes the
 * name from the fixed QName given to the direct-form constructor, or evaluates the name expression
 * of the computed form. It checks that name against the namespace rules in ConstructorExpr and in
 * this class. It then creates the attribute in the context's creation document and fills its value
 * from the atomized content expression.
 */
package com.minetra.xquery.constructors;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SimpleResult;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.NamespaceTable;
import com.minetra.xquery.types.XQueryQNameValue;
import com.minetra.xquery.types.XQueryValueIf;

import javax.xml.namespace.QName;

public class AttributeExpr extends ConstructorExpr {

    public AttributeExpr(ExprInfo info, NamespaceTable.Scope scope, XQueryExpr qnameExpr, XQueryExpr contentExpr) {
        super(info, qnameExpr, contentExpr, scope, null);
    }

    public AttributeExpr(ExprInfo info, QName qname, XQueryExpr contentExpr) {
        super(info, null, contentExpr, null, qname);
    }
    
    public SequenceType getType() { 
        return SequenceType.create((short) 2, null, (short) 507, (short) 0);
    }

    public XQueryResult createResult(final XQueryContext context, boolean streamable) {
        return new AttributeResult(context);
    }

    /**
     * Runs the shared attribute checks first (element false), then two rules that apply only to
     * computed constructors. Together they reject every computed attribute in the xmlns namespace:
     * an empty prefix fails in the shared check, and a non-empty prefix fails here with XQST0070.
     */
    private void checkConstructedQNameAllowed(XQueryQNameValue qname) {
        String prefix = qname.getPrefix();
        String uri = qname.getURI();
        checkConstructedQNameAllowed(uri, prefix, false);
        if(uri.length() == 0 && "xmlns".equals(qname.getQName()) && isComputedConstructor()) {
            throw new MinetraXQueryErrorException(info, "XQDY0044", "XML namespace declaration through computed attribute constructor is not allowed");
        } else if(
            isComputedConstructor() && 
            "http://www.w3.org/2000/xmlns/".equals(uri) && 
            prefix.length() != 0) {
                throw new MinetraXQueryErrorException(info, "XQST0070", "Binding the xmlns namespace as the default namespace is disallowed.");
        }
    }

    private final class AttributeResult extends SimpleResult {
        
        private AttributeResult(XQueryContext context) {
            super(AttributeExpr.this.info, context);
        }

        public XQueryValueIf getValue() {
            final XQueryQNameValue qname = getQName(context, false);
            String uri = qname.getURI();
            String nodename = qname.getQName();
            checkConstructedQNameAllowed(qname);
            // Only direct constructors get here with an empty URI and the name xmlns, because the
            // computed form threw XQDY0044 just above. Such a default namespace declaration is
            // placed in the xmlns namespace.
            if(uri.length() == 0 && "xmlns".equals(nodename)) {
                uri = "http://www.w3.org/2000/xmlns/";
            }
             DomDocument document = context.getCreationDocument();
            final DomAttr attr;
            // An attribute named xml:id is created through the ID-aware factory; every other name
            // uses the plain one.
            if("xml:id".equals(nodename)) {
                attr = document.createIDAttributeNS(uri, nodename);
            } else {
                attr = document.createAttributeNS(uri, nodename);
            }
            XQueryResult res = expr2.createResult(context, true).atomize();
            XQueryValueIf val;
            StringBuilder value = new StringBuilder();
            // Starting at true keeps the first value from getting a leading space. Values carrying
            // code 400, as LiteralContentExpr produces them, count as literal. For example,
            // computed 1, computed 2, literal -, computed 3 give the value 1 2-3.
            boolean wasLiteralContent = true;
            // adjacent computed values are separated by a space, literal content is not
            while((val = res.getNext())!= null) {
                boolean isLiteralContent = val.getNodeType() == 400;
                if(!wasLiteralContent && !isLiteralContent) {
                    value.append(' ');
                }
                wasLiteralContent = isLiteralContent;
                value.append(val.asString());
            }
            
            String result = value.toString();
            attr.setValue(result);
            return attr;
        }
        
        public boolean lastValueWasUnassigned() {
            return true;
        }
    }

    public String getElementName() {
        return "attribute-constructor";
    }

}
