/*
 * Returns the local part of a QName argument as a string value with type code 323. It does this by
 * reading getLocalPart from the argument's javax.xml.namespace.QName form.
 */
package com.minetra.xquery.functions.qname;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

import javax.xml.namespace.QName;

//! fn:local-name-from-QName function.
public class LocalNameFromQName
	extends SimpleFunction {

	private static final SequenceType[] SIGNATURE = new SequenceType[] { SequenceType.atomicType((short) 332, (short) 3)};

	public boolean checkNargs(int n) {
		return (n == 1);
	}

	public XQueryValueIf call(ExprInfo invoker, XQueryContext context, XQueryValueIf[] args) {
		QName value = args[0].asQName();
		// Any prefix is dropped. For example, p:item yields just "item".
		return new XQueryStringValue(value.getLocalPart(), (short) 323);
	}

	public SequenceType getResultType() {
		return SequenceType.atomicSingleType((short) 323);
	}

	public SequenceType[] getTypes(int n) {
		return SIGNATURE;
	}

}
