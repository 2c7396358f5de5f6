/*
 * Builds an XQuery attribute node at evaluation time. The name comes from a constant QName or from
 * a name expression resolved by the base class, and validateName applies namespace rules to it.
 * The lazy AttributeIterator then creates the attribute in the context's creation document and
 * fills it from the atomized content expression. The computed flag, not only the presence of a
 * name expression, switches on the checks meant for computed constructors. Evaluation may add a
 * prefix binding to the shared PrefixScope, so later lookups in that scope see it.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.NamespaceContext2.PrefixScope;
import com.minetra.xquery.types.XQueryValueIf;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

public class AttributeConstructor extends NamedConstructor {

	private final boolean computed;

	/**
	 * Constructor for attributes that have an expression for a qname. These are
	 * 'computed' attribute constructors.
	 *
	 * @param qnameExpr
	 *            expression for qname
	 * @param contentExpr
	 *            expression for content
	 */
	public AttributeConstructor(ExprInfo exprInfo, PrefixScope scope, XQueryExpr qnameExpr, XQueryExpr contentExpr) {
		super(exprInfo, qnameExpr, contentExpr, scope, null);
		// The name-expression form is always treated as computed, which enables the computed-only
		// checks in validateName and checkNamespace.
		this.computed = true;
	}

	/**
	 * Constructor for attributes that have a constant qname.
	 *
	 * @param qname
	 *            qname to be used
	 * @param contentExpr
	 *            expression for content
	 * @param computed
	 *            whether this is a computed attribute constructor
	 */
	public AttributeConstructor(ExprInfo exprInfo, QName qname, XQueryExpr contentExpr, boolean computed) {
		super(exprInfo, null, contentExpr, null, qname);
		// A constant name can still be flagged computed here, because isComputed below returns
		// this flag instead of testing for a name expression.
		this.computed = computed;
	}

	@Override
	public SequenceType getSequenceType() {
		return SequenceType.create(Node.ATTRIBUTE_NODE, null, XQueryValueIf.ITEM, (short) 0);
	}

	@Override
	public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
		return new AttributeIterator(context);
	}

	@Override
	protected boolean isComputed() {
		return computed;
	}
	
	private void validateName(QNameValue qname) {
		String prefix = qname.getPrefix(), uri = qname.getURI();
		
		checkNamespace(uri, prefix, false);
		
		// An unprefixed name "xmlns" with no namespace would act as a namespace declaration, which
		// computed constructors reject.
		if (uri.length() == 0 && "xmlns".equals(qname.getQName()) && isComputed())
			throw new MinetraXQueryErrorException(exprInfo, "XQDY0044", "XML namespace declaration through computed attribute constructor is not allowed");
		
		if (isComputed() && "http://www.w3.org/2000/xmlns/".equals(uri) && prefix.length() != 0)
			throw new MinetraXQueryErrorException(exprInfo, "XQST0070", "Binding the xmlns namespace as the default namespace is disallowed.");
		
		// A prefix already bound in scope to a different non-empty namespace is rejected; an
		// unbound or empty binding passes and is added to the scope later in getSingleItem.
		if (isComputed() && prefix != null && prefix.length() != 0 && uri.length() != 0 && getScope() != null) {
			String usedNamespace = getScope().resolvePrefix(prefix);
			if (usedNamespace != null && !"".equals(usedNamespace) && !usedNamespace.equals(uri))
				throw new MinetraXQueryErrorException(exprInfo, "XUDY0023", "Prefix " + prefix + " is bound to namespace " + usedNamespace);
		}
	}

	private final class AttributeIterator extends OnceIterator {

		private AttributeIterator(QueryContext2 context) {
			super(AttributeConstructor.this.exprInfo, context);
		}

		@Override
		public XQueryValue getSingleItem() {
			QNameValue qname = getName(context, false);
			DomAttr attr;
			String uri = qname.getURI();
			String nodename = qname.getQName();

			validateName(qname);
			
			// An unprefixed xmlns attribute is placed in the xmlns namespace; validation already
			// ran, on the original empty URI.
			if (uri.length() == 0 && "xmlns".equals(nodename))
				uri = "http://www.w3.org/2000/xmlns/";

			// xml:id attributes are created through their own factory method
			DomDocument document = context.getCreationDocument();
			if ("xml:id".equals(nodename))
				attr = document.createIDAttributeNS(uri, nodename);
			else
				attr = document.createAttributeNS(uri, nodename);

			ResultSequence res = secondOperand.evaluate(context, true).atomize();
			XQueryValue val;
			StringBuilder value = new StringBuilder();
			// was the previous item literal content ?
			boolean wasLiteralContent = true;
			// Items are joined with one space only between two adjacent non-literal items, e.g.
			// literal "a", then 1, then 2 gives "a1 2", because the space goes only before 2.
			while ((val = res.nextItem()) != null) {
				boolean isLiteralContent = val.getNodeType() == XQueryValueIf.LITERAL_CONTENT;
				if (!wasLiteralContent && !isLiteralContent) {
					value.append(' ');
				}
				wasLiteralContent = isLiteralContent;
				value.append(val.asString());
			}
			String result = value.toString();
			// xml:id values are whitespace-normalized after all items are joined.
			if ("xml:id".equals(nodename))
				result = TypeConverter.normalizeSpace(result);
			attr.setValue(result);
			String prefix = qname.getPrefix();
			// A prefix that resolves to nothing or to the empty namespace is recorded in the
			// shared scope, so later names in that scope resolve it to this URI.
			if (prefix != null && prefix.length()>0 && getScope()!=null) {
				PrefixScope scope = getScope();
				String ns = scope.resolvePrefix(prefix);
				if (ns == null || ns.length()==0) {
					scope.addBinding(prefix, uri);
				}
			}
			return attr;
		}

		@Override
		public boolean isAtomizing() {
			return true;
		}
	}

	// visitor methods
	@Override
	public String getElementName() {
		return "attribute-constructor";
	}
}
