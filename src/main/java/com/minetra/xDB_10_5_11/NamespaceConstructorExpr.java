/*
 * Builds a namespace declaration for a computed namespace constructor: the first operand gives the
 * prefix and the second the namespace URI. The iterator computes its single item once. It
 * validates the prefix, checks the URI against the reserved xml and xmlns bindings, records the
 * binding in the shared prefix scope, and returns an xmlns attribute carrying the URI in the
 * creation document.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.NamespaceContext2.PrefixScope;
import com.minetra.xquery.types.XQueryValueIf;

import org.apache.xerces.util.XMLChar;

// Constructs a namespace node and records the new binding in the namespace scope
public class NamespaceConstructorExpr extends BinaryExpr {
    /**
     * Shared mutable scope: resolvePrefix reads it to detect a conflicting binding, and addBinding
     * writes to it after every check has passed.
     */
    private final PrefixScope nameScope;

    public NamespaceConstructorExpr(ExprInfo info, PrefixScope scope, XQueryExpr e1, XQueryExpr e2) {
        super(info, e1, e2);
        this.nameScope = scope;
    }

    @Override
    public String getElementName() {
        return "namespace-constructor";
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        return new NamespaceConstructorIterator(context);
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.create((short) 2, null, XQueryValueIf.ITEM, (short) 0);
    }

    private class NamespaceConstructorIterator extends OnceIterator {
        private ResultSequence prefixSequence;
        private ResultSequence namespaceSequence;

        public NamespaceConstructorIterator(QueryContext2 context) {
            super(exprInfo, context);
        }

        @Override
        public XQueryValue getSingleItem() {
            // determine the prefix
            XQueryValue prefixValue = null;
            // An empty prefix sequence means no prefix; it stays null and later yields a
            // declaration named plain xmlns.
            prefixSequence = firstOperand.evaluate(context, true).atomize();
            prefixValue = prefixSequence.nextItem();
            String prefix = null;
            if (prefixValue == null) {
                prefix = null;
            } else {
                short baseType = prefixValue.getDataModelType();
                if (baseType != MinetraXQueryValueIf.QNAME && baseType != MinetraXQueryValueIf.STRING && baseType != MinetraXQueryValueIf.UNTYPED_ATOMIC) {
                    throw new MinetraXQueryErrorException(exprInfo, "XPTY0004", "The result of atomization of " + prefixValue + " is not an atomic value of type xs:string or xs:untypedAtomic");
                }
                prefix = prefixValue.asString();
                // The prefix must be a valid NCName or the empty string, and the empty string then
                // becomes null, so an explicit empty prefix and an absent one are handled alike.
                // Example: "a:b" fails with XQDY0074, and "" becomes null.
                if (!XMLChar.isValidNCName(prefix) && !("".equals(prefix))) {
                    throw new MinetraXQueryErrorException(exprInfo, "XQDY0074", "Could not cast " + prefixValue + " (prefix) to an xs:NCName");
                }
                prefix = "".equals(prefix) ? null : prefix;
                // The check for a second value comes after the NCName test, so a bad first value
                // reports XQDY0074 before any multiple-values XPTY0004.
                if (prefixSequence.nextItem() != null) {
                    throw new MinetraXQueryErrorException(exprInfo, "XPTY0004", "The result of atomization of " + prefixValue + " contains multiple atomic values");
                }
            }

            // Determine the namespace URI
            namespaceSequence = secondOperand.evaluate(context, true);
            XQueryValue namespaceValue = namespaceSequence.nextItem();
            // An empty URI operand is an error, unlike an empty prefix.
            if (namespaceValue == null) {
                throw new MinetraXQueryErrorException(exprInfo, "XPTY0004", "empty namespace of namespace constructor");
            }
            String namespace = null;
            // These checks run only when the value converts to anyURI; the first rule that matches
            // sets the message, and all of them raise XQDY0101. Example: prefix xml with the XML
            // namespace URI passes, prefix p with an empty URI fails, and no prefix with the xmlns
            // URI fails.
            if (namespaceValue.toAnyUriValue() != null) {
                namespace = namespaceValue.toAnyUriValue().toString();
                String error = null;
                if ("xml".equals(prefix) && !"http://www.w3.org/XML/1998/namespace".equals(namespace)) {
                    error = "Binding the prefix xml to some namespace URI other than http://www.w3.org/XML/1998/namespace is not allowed";
                } else if (!"xml".equals(prefix) && "http://www.w3.org/XML/1998/namespace".equals(namespace)) {
                    error = "Binding a prefix other than xml to the namespace URI http://www.w3.org/XML/1998/namespace is not allowed";
                } else if ("xmlns".equals(prefix)) {
                    error = "Binding the prefix xmlns to any namespace URI is not allowed";
                } else if ("http://www.w3.org/2000/xmlns/".equals(namespace)) {
                    error = "Binding a prefix to the namespace URI http://www.w3.org/2000/xmlns/ is not allowed";
                } else if (namespace.length() == 0) {
                    error = "Binding any prefix (including the empty prefix) to a zero-length namespace URI is not allowed";
                }
                if (error != null) {
                    throw new MinetraXQueryErrorException(exprInfo, "XQDY0101", error);
                }
            }

            // A prefix may not be bound to two different namespaces
            String existingUri = nameScope.resolvePrefix(prefix);
            // A prefix already bound to a different non-empty URI raises XQDY0102; rebinding it to
            // the same URI, or over an empty binding, is accepted. A null prefix is looked up as
            // null but stored as the empty string.
            if (existingUri != null && !("".equals(existingUri)) && !existingUri.equals(namespace)) {
                throw new MinetraXQueryErrorException(exprInfo, "XQDY0102", "Two or more namespaces with the same prefix are not allowed");
            }
            nameScope.addBinding(prefix == null ? "" : prefix, namespace);

            // Construct the result
            DomDocument document = context.getCreationDocument();
            // With prefix p the attribute is named xmlns:p, and without a prefix it is named
            // xmlns. Both are in the xmlns namespace and carry the URI as their value.
            DomAttr attr = document.createAttributeNS("http://www.w3.org/2000/xmlns/", prefix != null ? "xmlns:" + prefix : "xmlns");
            attr.setValue(namespace);
            return attr;
        }
    }

}
