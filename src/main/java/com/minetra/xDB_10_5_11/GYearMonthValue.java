/*
 * Holds an xs:gYearMonth value as a signed year, a month and an optional time zone offset in
 * minutes. It is built either from fields or by parsing a string through the inherited parser, and
 * every copy method goes through copyAsDateTime.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;

import org.w3c.dom.TypeInfo;

public class GYearMonthValue extends GregorianValue {

    /**
     * Stores the fields as given, with no checks; copyAsDateTime uses this to clone a value.
     */
    public GYearMonthValue(int year, int month, int timeZoneOffset, boolean hasTimeZone, boolean isZ) {
        this.year = year;
        this.month = month;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneSpecified = hasTimeZone;
        this.timeZoneZ = isZ;
    }

    public GYearMonthValue(String yearMonth) {
        this(null, yearMonth, null);
    }

    public GYearMonthValue(TypeInfo InXQueryType, String yearMonth, ExprInfo exprInfo) {
        super(InXQueryType);

        DateTimeParser p = parseValue(340, yearMonth, exprInfo);

        // The parser reports the sign separately, so a negative flag turns a parsed year of 5 into
        // -5.
        year = p.negative ? -p.year : p.year;
        month = p.month;

        timeZoneSpecified = p.hasTimeZone;
        timeZoneOffset = p.timeZoneMinutes;
    }

    @Override
    public short getNodeType() {
        return MinetraXQueryValueIf.G_YEAR_MONTH;
    }

    @Override
    public short getDataModelType() {
        return MinetraXQueryValueIf.G_YEAR_MONTH;
    }

    @Override
    public String getXQueryTypeName() {
        return "xs:gYearMonth";
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(30);
        // Writes the formatted year, a hyphen, the month through getString, then whatever
        // formatTimeZone yields.
        result.append(formatYear(year)).append('-').append(getString(month)).append(formatTimeZone());
        return result.toString();
    }

    @Override
    public GYearMonthValue toGYearMonthValue() {
        return this;
    }

    /**
     * Returns a new instance, so later changes to the copy leave this value untouched.
     */
    @Override
    public AbstractDateTime copyAsDateTime() {
        return new GYearMonthValue(year, month, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    @Override
    public AtomicValue2 copy() {
        return copyAsDateTime();
    }

    @Override
    public XQueryValue copyValue() {
        return copyAsDateTime();
    }

}
