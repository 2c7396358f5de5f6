package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.NamespaceContext2.PrefixScope;

import javax.xml.namespace.QName;

/**
 * Base class for attribute and element constructors.
 */
public abstract class NamedConstructor extends BinaryExpr {

	/**
	 * Set only for computed names. Constant-name subclasses pass null, so callers check getScope()
	 * for null.
	 */
	private final PrefixScope scope;
	private final QNameValue name;

	/**
	 * Constructor for constructors whose name is given either by an expression
	 * for a qname or by a constant qname.
	 *
	 * @param exprInfo
	 *            the exprInfo object
	 * @param qnameExpr
	 *            expression for qname
	 * @param contentExpr
	 *            expression for content
	 * @param scope
	 *            scope
	 * @param qname
	 *            constant qname, or null
	 */
	public NamedConstructor(ExprInfo exprInfo, XQueryExpr qnameExpr, XQueryExpr contentExpr, PrefixScope scope, QName qname) {
		super(exprInfo, qnameExpr, contentExpr);
		this.scope = scope;
		if (qname != null)
			this.name = QNameValue.fromQName(qname);
		else
			this.name = null;
	}

	/**
	 * Get scope.
	 *
	 * @return scope
	 */
	PrefixScope getScope() {
		return scope;
	}

	/**
	 * Is this a computed name expression ?
	 *
	 * @return true iff the name is computed.
	 */
	protected boolean isComputed() {
		// Depends only on whether a name expression exists. AttributeConstructor overrides this
		// with its own flag.
		return firstOperand != null;
	}

	/**
	 * Get the qname for this expression evaluated in given context.
	 *
	 * @param context
	 *            context to use
	 * @return the qname for the expression evaluated in given context.
	 */
	protected QNameValue getName(QueryContext2 context, boolean forElement) {
		if (firstOperand != null) {
			return evaluateName(exprInfo, firstOperand.evaluate(context, true), scope, forElement);
		} else {
			return name;
		}
	}

	/**
	 * The name must atomize to exactly one item. An empty sequence or a second item raises
	 * XPTY0004.
	 */
	public static QNameValue evaluateName(ExprInfo exprInfo, ResultSequence result, PrefixScope scope, boolean forElement) {
		XQueryValue qnameValue = result.atomize().nextItem();
		if (qnameValue == null || result.nextItem() != null)
			throw new MinetraXQueryTypeException(exprInfo, "XPTY0004", "name of computed element/attribute must be exactly one element");
		short baseType = qnameValue.getDataModelType();
		// Any atomic type other than the three accepted ones raises XPTY0004.
		if (baseType != MinetraXQueryValueIf.STRING && baseType != MinetraXQueryValueIf.UNTYPED_ATOMIC && baseType != MinetraXQueryValueIf.QNAME)
			throw new MinetraXQueryTypeException(exprInfo, "XPTY0004", "name of computed element/attribute must be either an xs:string, xs:untypedAtomic or an xs:QName");
		try {
			// Element and attribute names resolve prefixes differently. Any failure to resolve is
			// reported as XQDY0074.
			return forElement ? qnameValue.resolveElementQName(scope) : qnameValue.resolveQName(scope);
		} catch (MinetraXQueryException e) {
			throw new MinetraXQueryTypeException(exprInfo, "XQDY0074", "Could not convert " + qnameValue.toString() + "into an xs:QName for element/attribute constructor");
		}
	}

	/**
	 * Checks the namespace binding of a constructed name.
	 *
	 * @param uri
	 *            namespace uri of the name
	 * @param prefix
	 *            prefix of the name
	 * @param forElement
	 *            true for element names, false for attribute names
	 */
	public void checkNamespace(String uri, String prefix, boolean forElement) {
		// The same checks serve elements and attributes and differ only in the error code.
		String w3cErrorCode = forElement ? "XQDY0096" : "XQDY0044";
		boolean isNSDeclaration = prefix.equals("xmlns");
		if (isNSDeclaration && isComputed())
			throw new MinetraXQueryErrorException(exprInfo, w3cErrorCode, "XML namespace declaration through computed attribute constructor is not allowed");
		// The xml prefix and the XML namespace must go together. Either xml with another uri, or a
		// different non-empty prefix with the XML namespace, is rejected.
		if (("xml".equals(prefix) && !"http://www.w3.org/XML/1998/namespace".equals(uri))
				|| (prefix.length() != 0 && !"xml".equals(prefix) && "http://www.w3.org/XML/1998/namespace".equals(uri)))
			throw new MinetraXQueryErrorException(exprInfo, w3cErrorCode, "Prefix xml only allowed with namespace http://www.w3.org/XML/1998/namespace");
		
		// For computed names the xmlns namespace is always rejected for elements, and for
		// attributes only when unprefixed.
		if (isComputed() && "http://www.w3.org/2000/xmlns/".equals(uri) && (prefix.length() == 0 || forElement))
			throw new MinetraXQueryErrorException(exprInfo, w3cErrorCode, "Binding the xmlns namespace to a prefix is disallowed.");
	}

	@Override
	public void visitAttributes(PlanVisitor.AttributeSink visitor) {
		super.visitAttributes(visitor);
		visitor.setAttribute("qname", name);
	}

}
