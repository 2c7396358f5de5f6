/*
 * Builds one attribute node per evaluation for an XQuery attribute constructor, whose name is
 * either a constant QName or computed by the first operand. evaluate returns a lazy iterator. When
 * that iterator computes its item, it resolves the name through the inherited evaluateName and
 * validates it with checkQNameNamespace. It then creates the attribute in the context's creation
 * document and atomizes the content operand into the attribute's string value.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.BaseIterator;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.NamespaceResolver.NamespaceScope;

import javax.xml.namespace.QName;

// This class builds new XML attributes and is for example
    // needed to build attributes of new XML elements as in : element a { attribute b {elCount(doc//element())} }
public class AttributeConstructorExpr extends NamedConstructorExpr {
    /**
     * Computed-name form: keeps the name expression and the namespace scope its prefixes resolve
     * against, and sets no constant name, so isComputedName is true.
     */
    public AttributeConstructorExpr(ExprInfo info, NamespaceScope s, XQueryExpr qnameExpr, XQueryExpr contentExpr) {
        super(info, qnameExpr, contentExpr, s, null);
    }

    /**
     * Constant-name form: with no name expression isComputedName is false, so every
     * computed-name-only check below is skipped.
     */
    public AttributeConstructorExpr(ExprInfo info, QName qn, XQueryExpr contentExpr) {
        super(info, null, contentExpr, null, qn);
    }

    @Override
    public SequenceType getStaticType() {
        return SequenceType.create((short) 2, null, (short) 507, (short) 0);
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return new AttributeConstructorIterator(context);
    }

    /**
     * Runs the shared prefix and URI checks with element set to false, which makes their error
     * code XQDY0044. It then adds rules that apply only to computed names; for example, a computed
     * name of exactly xmlns with an empty URI raises XQDY0044.
     */
    private void checkQNameNamespace(NameResults qname) {
        String prefix = qname.getPrefix();
        String uri = qname.getURI();
        checkNamespaceBinding(uri, prefix, false);
        if (uri.length() == 0 && ("xmlns".equals(qname.getQName())) && isComputedName()) {
            throw new MinetraXQueryErrorException(exprInfo, "XQDY0044", "XML namespace declaration through computed attribute constructor is not allowed");
        }
        if (isComputedName() && "http://www.w3.org/2000/xmlns/".equals(uri) && prefix.length() != 0) {
            throw new MinetraXQueryErrorException(exprInfo, "XQST0070", "Binding the xmlns namespace as the default namespace is disallowed.");
        }
    }

    private final class AttributeConstructorIterator extends BaseIterator {

        private AttributeConstructorIterator(XQueryContext context) {
            super(exprInfo, context);
        }

        @Override
        public com.minetra.xDB_10_3_0.Item computeItem() {
            // get the name and verify it
            NameResults qname = evaluateName(context, false);
            String uri = qname.getURI();
            String nodename = qname.getQName();
            checkQNameNamespace(qname);
            // A plain xmlns name is moved into the xmlns namespace before the node is created. A
            // computed xmlns name never gets here, because checkQNameNamespace has already thrown
            // for it.
            if (uri.length() == 0 && "xmlns".equals(nodename)) {
                uri = "http://www.w3.org/2000/xmlns/";
            }
            // create the new attribute
            DomDocument document = context.getCreationDocument();
            DomAttr attr = null;
            // The name xml:id gets an ID attribute from the creation document; every other name
            // gets an ordinary namespaced attribute.
            if ("xml:id".equals(nodename)) {
                attr = document.createIDAttributeNS(uri, nodename);
            } else {
                attr = document.createAttributeNS(uri, nodename);
            }
            // get the value and set it on the attribute
            ResultSequence res = second.evaluate(context, true).atomize();
            Item val = null;
            StringBuilder s = new StringBuilder();            
            boolean wasLiteralContent = true;
            // Joins the atomized values into one string. A space goes between two neighbours only
            // when neither has node type 400; an item of that type is appended with no separator
            // on either side. Example: values 1, 2, 3 give "1 2 3", while 1, then a type-400 item
            // x, then 2 give "1x2".
            while ((val = res.next()) != null) {
                boolean isLiteralContent = (val.getNodeType() == 400);
                if (!wasLiteralContent && !isLiteralContent) {
                    s.append(' ');
                }
                wasLiteralContent = isLiteralContent;
                s.append(val.asString());
            }
            // An empty content sequence leaves the builder empty, so the attribute is still
            // created, with an empty value.
            String result = s.toString();
            attr.setValue(result);
            return attr;
        }

        @Override
        public boolean hasAtMostOneItem() {
            return true; // never more than 1 attribute constructor returned
        }
    }

    @Override
    public String getElementName() {
        return "attribute-constructor";
    }
}
