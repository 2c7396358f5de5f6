/*
 * Looks up the namespace URI bound to a prefix on a given node through the node's
 * lookupNamespaceURI. The URI is returned as an any-URI value, or null when no binding is found.
 */
package com.minetra.xquery.functions.qname;

import com.minetra.dom.DomNode;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryAnyUriValue;
import com.minetra.xquery.types.XQueryValueIf;

//! fn:namespace-uri-for-prefix function.
public class NamespaceUriForPrefix
	extends SimpleFunction {

	private static final SequenceType[] SIGNATURE =
		new SequenceType[] { SequenceType.atomicType((short) 318, (short) 3), SequenceType.nodeType((short) 1, (short) 0)};

	public boolean checkNargs(int n) {
		return (n == 2);
	}

	public XQueryValueIf call(ExprInfo invoker, XQueryContext context, XQueryValueIf[] args) {
		// An empty first argument and a zero-length prefix both become null. This means () and ""
		// ask for the same lookup.
		String prefix = null;
		if (args[0] != null) {
			prefix = args[0].asString();
			if (prefix.length() == 0) {
				prefix = null;
			}
		}
		DomNode node = args[1].asNode();
		String result = node.lookupNamespaceURI(prefix);
		if (result != null) {
			return new XQueryAnyUriValue(result);
		}
		// An unbound prefix yields null, an empty result, rather than an error.
		return null;
	}

	/**
	 * Returns false so that an empty prefix argument still reaches call, which gives it a meaning
	 * above.
	 */
	public boolean returnsEmptySequenceOnEmptySequenceArgument() {
		return false;
	}

	public SequenceType getResultType() {
		return SequenceType.atomicType((short) 331, (short) 3);
	}

	public SequenceType[] getTypes(int n) {
		return SIGNATURE;
	}

}
