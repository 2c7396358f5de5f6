/*
 * Resolves a lexical QName string against an element node. Parsing and resolution are delegated to
 * XQueryQNameValue.createFromString, with the element passed as context.
 */
package com.minetra.xquery.functions.qname;

import com.minetra.dom.DomElement;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryQNameValue;
import com.minetra.xquery.types.XQueryValueIf;

//! fn:resolve-QName function.
public class ResolveQName
	extends SimpleFunction {

	private static final SequenceType[] SIGNATURE =
		new SequenceType[] { SequenceType.atomicType((short) 318, (short) 3), SequenceType.nodeType((short) 1, (short) 0)};

	public boolean checkNargs(int n) {
		return (n == 2);
	}

	public XQueryValueIf call(ExprInfo invoker, XQueryContext context, XQueryValueIf[] args) {
		// An empty first argument yields null, the empty result, before the second argument is
		// read.
		if (args[0] == null) {
			return null;
		}
		// Surrounding whitespace is trimmed, so " p:a " resolves the same way as "p:a".
		String qname = args[0].asString().trim();
		// The second argument is cast directly, so it must itself be the element value object.
		DomElement e = (DomElement) args[1];
		return XQueryQNameValue.createFromString(e, qname, true);
	}

	/**
	 * Returns false so that an empty first argument reaches call, which returns null for it there.
	 */
	public boolean returnsEmptySequenceOnEmptySequenceArgument() {
		return false;
	}

	public SequenceType getResultType() {
		return SequenceType.atomicType((short) 332, (short) 3);
	}

	public SequenceType[] getTypes(int n) {
		return SIGNATURE;
	}

}
