package com.minetra.xquery.constructors;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.NamespaceTable;
import com.minetra.xquery.types.XQueryQNameValue;
import com.minetra.xquery.types.XQueryValueIf;

import javax.xml.namespace.QName;

/**
 * Base for element and attribute constructors. expr1 computes the name and expr2 the content.
 * Either expr1 and scope are set, or the fixed qname is.
 */
public abstract class ConstructorExpr extends BinaryExpr {
    
    private final NamespaceTable.Scope scope;

    private final XQueryQNameValue qname;

    public ConstructorExpr(ExprInfo info, XQueryExpr e1, XQueryExpr e2, NamespaceTable.Scope scope, QName qname) {
        super(info, e1, e2);
        this.scope = scope;
        // The QName is converted once here, so direct constructors return the same value on every
        // evaluation.
        if(qname != null) {
            this.qname = XQueryQNameValue.createFromQName(qname);
        } else  {
            this.qname = null;
        }
    }

    /**
     * Computed constructors pass to this expression the expressions that 
     * compute the name of the element or attribute.  Direct constructors
     * create the name from parts of the tag itself.  Because we harmonize
     * these cases here, be careful if you change stuff relying on the
     * assumption that it is a direct constructor, when the name expression
     * is likely null!
     */
    protected boolean isComputedConstructor() {
        return expr1 != null;
    }

    /**
     * A computed name is evaluated again on every call. A direct one returns the stored value.
     */
    protected XQueryQNameValue getQName(XQueryContext context, boolean element) {
        if(expr1!=null){
            return getQNameForConstructor(info, expr1.createResult(context, true), scope, element);
        } else {
            return qname;
        }
    }

    /**
     * Parses the next item of the given <code>XQueryResult</code> as
     * an xs:QName, which is needed to construct an element/attribute/....
     * This will only accept items that are an untypedAtomic, a string, or a QName.
     * The result shall contain exactly one item, or else an exception is raised.
     * If the item cannot be converted (e.g., when the namespace prefix is unknown),
     * or the type of the item is wrong, an exception is thrown.
     * @param info the <code>ExprInfo</code>, needed to construct exceptions
     * @param result the result of the expression that produces the name
     * @param scope the namespace scope used to resolve prefixes
     * @param element true if the name is for an element, false if it is for an attribute
     * @return the resolved QName
     */
    public static XQueryQNameValue getQNameForConstructor(ExprInfo info, XQueryResult result, NamespaceTable.Scope scope, boolean element) {
        // Exactly one atomized item is required. An empty result or a second item raises XPTY0004.
        XQueryValueIf qnameValue = result.atomize().getNext();
        if(qnameValue != null && result.getNext() == null) {
            short baseType = qnameValue.getBaseType();
            // Only these three base types may be converted. Any other type raises XPTY0004. A
            // failed conversion, such as one with an unknown prefix, raises XQDY0074.
            if(baseType == 318 || baseType == 347 || baseType == 332) {
                try {
                    return element ? qnameValue.asQNameElement(scope) : qnameValue.asQNameAttribute(scope);
                } catch(MinetraXQueryException e) {
                    throw new MinetraXQueryTypeException(info, "XQDY0074", "Could not convert " + qnameValue.toString() + "into an xs:QName for element/attribute constructor");
                }
            } else {
                throw new MinetraXQueryTypeException(info, "XPTY0004", "name of computed element/attribute must be either an xs:string, xs:untypedAtomic or an xs:QName");
            }
        } else {
            throw new MinetraXQueryTypeException(info, "XPTY0004", "name of computed element/attribute must be exactly one element");
        }
    }

    /**
     * Checks if the QName is allowed. This is the case if the following conditions are met
     * <ul>
     * <li> If prefix == 'xml', then URI must be 'http://www.w3.org/XML/1998/namespace'</li>
     * <li> If prefix != 'xml' and prefix is defined, then URI must not be 'http://www.w3.org/XML/1998/namespace'</li>
     * <li> The xmlns namespace may not be bound to a prefix unless it is prefix 'xmlns' for an attribute</li>
     * </ul>
     * @param uri the uri of the attribute to be constructed
     * @param prefix the prefix
     * @param element true if the qname is for an element, false if it is for an attribute
     */
    public void checkConstructedQNameAllowed(String uri, String prefix, boolean element) {
        // Elements and attributes use the same checks; only the error code differs. prefix must be
        // non-null, and an unprefixed name passes "".
        final String W3CErrorCode = element?"XQDY0096":"XQDY0044";
        boolean isNSDeclaration = prefix.equals("xmlns");
        // The "xmlns" prefix is rejected only for computed constructors. Direct ones with that
        // prefix pass this step.
        if(isNSDeclaration && isComputedConstructor()) {
            throw new MinetraXQueryErrorException(info, W3CErrorCode, "XML namespace declaration through computed attribute constructor is not allowed");
        } else if(
            ("xml".equals(prefix) && !"http://www.w3.org/XML/1998/namespace".equals(uri)) || 
            (prefix.length() != 0 && !"xml".equals(prefix) && "http://www.w3.org/XML/1998/namespace".equals(uri))) {
                // The xml prefix and the XML namespace must go together. xml with another URI
                // fails, and any other non-empty prefix bound to the XML namespace fails. An empty
                // prefix with that namespace passes here.
                throw new MinetraXQueryErrorException(info, W3CErrorCode, "Prefix xml only allowed with namespace http://www.w3.org/XML/1998/namespace");
        } else if(
            isComputedConstructor() && 
            "http://www.w3.org/2000/xmlns/".equals(uri) &&
            (prefix.length() == 0 || element)) {
                // For computed constructors, the xmlns namespace URI is refused for every element
                // and for unprefixed attribute names.
                throw new MinetraXQueryErrorException(info, W3CErrorCode, "Binding the xmlns namespace to a prefix is disallowed.");
        }
    }

    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget builder) {
        super.addAttributes(builder);
        // qname is null for computed constructors.
        builder.addAttribute("qname", qname);
    }
}
