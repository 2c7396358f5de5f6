/*
 * Derives a month count from the difference of two values. It subtracts them, reads the day and
 * hour fields of that difference, and converts days to months using a fixed 31-day month with
 * half-month rounding.
 */
package com.minetra.xquery.functions.datetime.arithmetic;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDateTimeValue;
import com.minetra.xquery.datetime.XQueryDayTimeDurationValue;
import com.minetra.xquery.datetime.XQueryYearMonthDurationValue;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class SubtractDateTimesYieldingYearMonthDuration extends SimpleFunction {
	private static final SequenceType[] SIGNATURE = {SequenceType.atomicSingleType((short) 337),
			SequenceType.atomicSingleType((short) 337)};

	public boolean checkNargs(int nargs) {
		return nargs == 2;
	}


	public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
		XQueryDateTimeValue v1 = args[0].asDateTime();
		XQueryDateTimeValue v2 = args[1].asDateTime();
		// The cast assumes minus on XQueryDateTimeValue yields an XQueryDayTimeDurationValue; any
		// other runtime type throws ClassCastException here.
		XQueryDayTimeDurationValue v3 = (XQueryDayTimeDurationValue) v1.minus(info, v2);
		// Only days and hours are read, so minutes and smaller fields of the difference never
		// affect the month count.
		int days = v3.getDay();
		int hours = v3.getHour();
		// For example, 47 days and 3 hours gives months 1 and restDays 16, which exceeds 15, so
		// the result is 2 months. 46 days and 11 hours stays at 1, because restDays is 15 but
		// hours is below 12. With a negative day count, Java's truncating division and remainder
		// keep restDays at or below zero, so no rounding happens.
		int months = days / 31; // divide the days by 31 -> months
		int restDays = days % 31;
		// round up from half a 31-day month (15 days and 12 hours)
		if (restDays == 15 && hours >= 12 || restDays > 15) {
			months++;
		}
		// Passes 0 as the first constructor argument, so the whole difference is carried in the
		// months argument.
		return new XQueryYearMonthDurationValue(0, months);
	}

	public SequenceType getResultType() {
		return SequenceType.atomicSingleType((short) 345);
	}


	public SequenceType[] getTypes(int argc) {
		return SIGNATURE;
	}

}
