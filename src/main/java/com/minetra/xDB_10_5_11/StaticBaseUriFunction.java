package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

/** Implementation of the {@literal <}tt{@literal >}fn:static-base-uri{@literal <}/tt{@literal >} function */
public class StaticBaseUriFunction extends EagerArgsFunction {
	/**
	 * {@inheritDoc} Internal method; not intended for use in the client application.
	 */
	@Override
	public boolean acceptsArgCount(int nargs) {
		// No arguments are accepted, so the signature list is empty.
		return nargs == 0;
	}

	/**
	 * {@inheritDoc} Internal method; not intended for use in the client application.
	 */
	@Override
	public XQueryValue evaluate(ExprInfo ec, QueryContext2 dc, XQueryValue[] args) {
		// The base URI is read from the static context on each call, not cached in this object.
		return new AnyUriValue(dc.getStaticContext().getBaseURI());
	}

	/**
	 * {@inheritDoc} Internal method; not intended for use in the client application.
	 */
	@Override
	public SequenceType getResultType() {
		return SequenceType.atomicSingleType(MinetraXQueryValueIf.ANY_URI);
	}

	/**
	 * {@inheritDoc} Internal method; not intended for use in the client application.
	 */
	@Override
	public SequenceType[] getSignatures(int argc) {
		return NO_ARG_TYPES;
	}

	private static final SequenceType[] NO_ARG_TYPES = new SequenceType[0];
}
