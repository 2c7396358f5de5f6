/*
 * Returns the query's current date as a date value for a call with no arguments. evaluate asks the
 * query context for a calendar in the implicit time zone named by the settings, and copies its
 * year, month, day and zone offset into a DateValue.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

import java.util.GregorianCalendar;

/** Implementation of the {@literal <}tt{@literal >}fn:current-date{@literal <}/tt{@literal >} function */
public class CurrentDateFunction extends EagerArgsFunction {

	/** {@inheritDoc} */
	@Override
	public boolean acceptsArgCount(int nargs) {
		return nargs == 0;
	}

	/**
	 * {@inheritDoc} Internal method; not intended for use in the client application.
	 */
	@Override
	public XQueryValue evaluate(ExprInfo ec, QueryContext2 dc, XQueryValue[] args) {
		GregorianCalendar gc = dc.getCurrentTime(ec.getSettings().getImplicitTimeZone(dc));
		// Calendar months are zero-based, so MONTH + 1 gives 1 to 12. ZONE_OFFSET is in
		// milliseconds, so dividing by 60000 gives minutes: 3600000 becomes 60. The last argument
		// is true only for a zero offset.
		return new DateValue(gc.get(GregorianCalendar.YEAR), gc.get(GregorianCalendar.MONTH) + 1, gc
				.get(GregorianCalendar.DAY_OF_MONTH), gc.get(GregorianCalendar.ZONE_OFFSET) / 60000, true, gc
				.get(GregorianCalendar.ZONE_OFFSET) == 0);
	}

	/** {@inheritDoc} */
	@Override
	public SequenceType getResultType() {
		return SequenceType.atomicSingleType(MinetraXQueryValueIf.DATE);
	}

	/** {@inheritDoc} */
	@Override
	public SequenceType[] getSignatures(int argc) {
		return NO_ARG_TYPES;
	}

	/**
	 * Every argc gets this one shared zero-length array, because acceptsArgCount admits only zero
	 * arguments.
	 */
	private static final SequenceType[] NO_ARG_TYPES = new SequenceType[0];
}
