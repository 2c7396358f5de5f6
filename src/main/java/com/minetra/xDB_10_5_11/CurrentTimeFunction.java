/*
 * Returns the current time of day as a time value for a call with no arguments. It reads a
 * calendar from the query context in the implicit time zone given by the settings, then copies the
 * clock fields and zone offset into a TimeValue.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

import java.util.GregorianCalendar;

/** Implementation of the {@literal <}tt{@literal >}fn:current-time{@literal <}/tt{@literal >} function */
public class CurrentTimeFunction extends EagerArgsFunction {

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
		// HOUR_OF_DAY runs 0 to 23. Milliseconds times 1000000 give nanoseconds, so 999 becomes
		// 999000000. ZONE_OFFSET / 60000 turns milliseconds into minutes: 19800000 becomes 330.
		// The calendar's date fields are not used.
		return new TimeValue(gc.get(GregorianCalendar.HOUR_OF_DAY), gc.get(GregorianCalendar.MINUTE), gc
				.get(GregorianCalendar.SECOND), gc.get(GregorianCalendar.MILLISECOND) * 1000000, gc
				.get(GregorianCalendar.ZONE_OFFSET) / 60000, true, gc.get(GregorianCalendar.ZONE_OFFSET) == 0);
	}

	/** {@inheritDoc} */
	@Override
	public SequenceType getResultType() {
		return SequenceType.atomicSingleType(MinetraXQueryValueIf.TIME);
	}

	/** {@inheritDoc} */
	@Override
	public SequenceType[] getSignatures(int argc) {
		return NO_ARG_TYPES;
	}

	/**
	 * The same zero-length array is returned for any argc, since only nargs == 0 is accepted.
	 */
	private static final SequenceType[] NO_ARG_TYPES = new SequenceType[0];
}
