/*
 * Returns the namespace URI of a QName argument as an any-URI value, read from the argument's
 * javax.xml.namespace.QName form.
 */
package com.minetra.xquery.functions.qname;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryAnyUriValue;
import com.minetra.xquery.types.XQueryValueIf;

import javax.xml.namespace.QName;

//! fn:namespace-uri-from-QName function.
public class NamespaceUriFromQName
	extends SimpleFunction {

	private static final SequenceType[] SIGNATURE = new SequenceType[] { SequenceType.atomicType((short) 332, (short) 3)};

	public boolean checkNargs(int n) {
		return (n == 1);
	}

	public XQueryValueIf call(ExprInfo invoker, XQueryContext context, XQueryValueIf[] args) {
		QName value = args[0].asQName();
		// For a QName in no namespace, javax.xml.namespace.QName reports the empty string. The
		// result is then an empty URI value, not an empty sequence.
		String uri = value.getNamespaceURI();
		return new XQueryAnyUriValue(uri);
	}

	public SequenceType getResultType() {
		return SequenceType.atomicType((short) 331, (short) 3);
	}

	public SequenceType[] getTypes(int n) {
		return SIGNATURE;
	}

}
