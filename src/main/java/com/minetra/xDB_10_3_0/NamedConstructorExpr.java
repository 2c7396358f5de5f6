/*
 * Base for constructors whose first operand, when present, computes the node name, while the
 * second operand gives the content. Subclasses call evaluateName to get a NameResults, either from
 * the constant QName fixed at construction or by resolving the computed value against the stored
 * namespace scope. They call checkNamespaceBinding to apply the prefix and namespace URI rules.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExprVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.NamespaceResolver.NamespaceScope;

import javax.xml.namespace.QName;

// Base class for constructors whose node name is either computed or constant
public abstract class NamedConstructorExpr extends BinaryExpr {
    private final NamespaceScope nameScope;
    /**
     * Set only when a QName is passed in; it stays null for computed names, which are resolved
     * again on each evaluation.
     */
    private final NameResults constantName;

    public NamedConstructorExpr(ExprInfo info, XQueryExpr nameExpr, XQueryExpr contentExpr, NamespaceScope scope, QName qname) {
        super(info, nameExpr, contentExpr);
        nameScope = scope;
        if (qname != null) {
            constantName = NameResults.fromQName(qname);
        } else {
            constantName = null;
        }
    }

    /**
     * A name counts as computed exactly when a name expression was given; the constant-name
     * constructors pass null for it.
     */
    protected boolean isComputedName() {
        return first != null;
    }

    /**
     * Evaluates the first argument to get the element name and its namespace, or returns the constant name.
     */
    protected NameResults evaluateName(XQueryContext context, boolean element) {
        if (first != null) {
            return resolveName(exprInfo, first.evaluate(context, true), nameScope, element);
        } else {
            return constantName;
        }
    }

    /**
     * Atomizes the name result and requires exactly one value: an empty sequence or a second value
     * raises XPTY0004, as does any base type other than the three accepted codes. The value is
     * then converted with the scope as an element or attribute name, and a conversion failure
     * becomes XQDY0074.
     */
    public static NameResults resolveName(ExprInfo info, ResultSequence result, NamespaceScope scope, boolean element) {
        Item qnameValue = result.atomize().next();
        // Determining the short name and prefix is only allowed if result contains exactly one element and it is an xs:QName or a string
        if (qnameValue == null || result.next() != null) {
            throw new MinetraXQueryTypeException(info, "XPTY0004", "name of computed element/attribute must be exactly one element");
        }
        short baseType = qnameValue.getBaseType();
        if (baseType != 318 && baseType != 347 && baseType != 332) {
            throw new MinetraXQueryTypeException(info, "XPTY0004", "name of computed element/attribute must be either an xs:string, xs:untypedAtomic or an xs:QName");
        }

        try {
            return (element ? qnameValue.toElementName(scope) : qnameValue.toAttributeName(scope));
        } catch (MinetraXQueryException e) {
            throw new MinetraXQueryTypeException(info, "XQDY0074", "Could not convert " + qnameValue.toString() + "into an xs:QName for element/attribute constructor");
        }
    }

    /**
     * The error code depends on the node kind. Example: a name with prefix xml and the XML
     * namespace URI passes. The prefix xml with any other URI fails, and so does a prefix such as
     * foo with the XML namespace URI. A computed name in the xmlns namespace always fails for an
     * element, and fails for an attribute when it has no prefix.
     */
    public void checkNamespaceBinding(String uri, String prefix, boolean element) {
        String w3cErrorCode = (element ? "XQDY0096" : "XQDY0044");
        // A computed name may not declare a namespace
        boolean isNSDeclaration = prefix.equals("xmlns");
        if (isNSDeclaration && isComputedName()) {
            throw new MinetraXQueryErrorException(exprInfo, w3cErrorCode, "XML namespace declaration through computed attribute constructor is not allowed");
        }
        if (("xml".equals(prefix) && !"http://www.w3.org/XML/1998/namespace".equals(uri))
                || (prefix.length() != 0 && !"xml".equals(prefix) && "http://www.w3.org/XML/1998/namespace".equals(uri))) {
            throw new MinetraXQueryErrorException(exprInfo, w3cErrorCode, "Prefix xml only allowed with namespace http://www.w3.org/XML/1998/namespace");
        }
        if (isComputedName() && "http://www.w3.org/2000/xmlns/".equals(uri) && (prefix.length() == 0 || element)) {
            throw new MinetraXQueryErrorException(exprInfo, w3cErrorCode, "Binding the xmlns namespace to a prefix is disallowed.");
        }
    }

    @Override
    public void writeAttributes(ExprVisitor.AttributeWriter visitor) {
        super.writeAttributes(visitor);
        visitor.writeAttribute("qname", constantName);
    }
}
