/*
 * Holds an xs:gYear value as a signed year plus an optional time zone offset in minutes, built
 * from fields or parsed from a string. Month and day stay at 0 except while normalizing, and
 * copies go through copyAsDateTime.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;

import org.w3c.dom.TypeInfo;

public class GYearValue extends GregorianValue {

    public GYearValue(int year, int timeZoneOffset, boolean hasTimeZone, boolean isZ) {
        this.year = year;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneSpecified = hasTimeZone;
        this.timeZoneZ = isZ;
    }

    public GYearValue(String year) {
        this(null, year, null);
    }

    public GYearValue(TypeInfo InXQueryType, String year, ExprInfo exprInfo) {
        super(InXQueryType);

        DateTimeParser p = parseValue(341, year, exprInfo);

        // A negative parse flag flips the year's sign, turning 12 into -12.
        this.year = p.negative ? -p.year : p.year;

        timeZoneSpecified = p.hasTimeZone;
        timeZoneOffset = p.timeZoneMinutes;
    }

    @Override
    public short getNodeType() {
        return MinetraXQueryValueIf.G_YEAR;
    }

    @Override
    public short getDataModelType() {
        return MinetraXQueryValueIf.G_YEAR;
    }

    @Override
    public String getXQueryTypeName() {
        return "xs:gYear";
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(30);
        // No month part is written, only the formatted year and time zone.
        result.append(formatYear(year)).append(formatTimeZone());
        return result.toString();
    }

    @Override
    public GYearValue toGYearValue() {
        return this;
    }

    @Override
    public AbstractDateTime copyAsDateTime() {
        return new GYearValue(year, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    /**
     * Mutates this value in place and returns it. Month and day are set to 1 only for the
     * inherited normalize call, then reset to 0, so toString and copies still see a bare year.
     */
    public GYearValue normalized() {
        month = 1;
        day = 1;
        super.normalize();
        month = 0;
        day = 0;
        return this;
    }

    @Override
    public AbstractDateTime normalize() {
        return normalized();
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
