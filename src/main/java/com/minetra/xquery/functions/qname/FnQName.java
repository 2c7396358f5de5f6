/*
 * Builds a QName value from a namespace URI argument and a lexical name. Both strings are trimmed,
 * then two checks run: a prefixed name must have a non-empty URI, and the name must be lexically
 * qualified. Either failure throws FOCA0002.
 */
package com.minetra.xquery.functions.qname;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.util.XmlNames;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryQNameValue;
import com.minetra.xquery.types.XQueryValueIf;

//! fn:QName function.
public class FnQName
	extends SimpleFunction {

	private static final SequenceType[] SIGNATURE =
		new SequenceType[] { SequenceType.atomicType((short) 318, (short) 3), SequenceType.atomicSingleType((short) 318)};

	public boolean checkNargs(int n) {
		return (n == 2);
	}

	//! @return a xs:QName value.
	public XQueryValueIf call(ExprInfo invoker, XQueryContext context, XQueryValueIf[] args) {
		// An empty first argument counts as the empty URI. For example, fn:QName((), "a") gives a
		// name in no namespace.
		String uri = args[0] == null ? "" : args[0].asString().trim();
		String qname = args[1].asString().trim();
		// A prefix needs a namespace. For example, ("", "p:a") is rejected here, before the
		// lexical check runs.
		if ((uri.length() == 0) && (qname.indexOf(':') != -1)) {
			throw new MinetraXQueryTypeException(
				invoker,
				"FOCA0002",
				"invalid second argument to function fn:QName(): argument contains a ':', but the namespace URI is empty");
		}
		if (!XmlNames.isQualifiedName(qname, false)) {
			throw new MinetraXQueryTypeException(invoker, "FOCA0002", "Not a legal xs:QName " + qname);
		}
		return XQueryQNameValue.createFromURI(uri, qname);
	}

	/**
	 * Returns false because call gives an empty first argument a meaning, the empty URI, instead
	 * of yielding an empty result.
	 */
	public boolean returnsEmptySequenceOnEmptySequenceArgument() {
		return false;
	}

	public SequenceType getResultType() {
		return SequenceType.atomicSingleType((short) 332);
	}

	public SequenceType[] getTypes(int n) {
		return SIGNATURE;
	}

}
