/*
 * Returns the prefix of a QName argument as a string value, or null when that prefix is
 * zero-length.
 */
package com.minetra.xquery.functions.qname;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryQNameValue;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

public class PrefixFromQName
	extends SimpleFunction {

	private static final SequenceType[] SIGNATURE = new SequenceType[] { SequenceType.atomicType((short) 332, (short) 3)};

	public XQueryValueIf call(ExprInfo invoker, XQueryContext context, XQueryValueIf[] args) {
		// The cast requires the argument to be the concrete QName value class, not just any value
		// that can be converted to a QName.
		XQueryQNameValue qName = (XQueryQNameValue) args[0];
		String prefix = qName.getPrefix();
		// An unprefixed name, whose prefix is zero-length, gives null rather than an empty string
		// value.
		if (prefix.length() == 0) {
			return null;
		}
		return new XQueryStringValue(prefix);
	}

	public boolean checkNargs(int n) {
		return (n == 1);
	}

	public SequenceType getResultType() {
		return SequenceType.atomicType((short) 318, (short) 3);
	}

	public SequenceType[] getTypes(int n) {
		return SIGNATURE;
	}
}
