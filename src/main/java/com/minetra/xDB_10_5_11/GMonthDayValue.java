package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;

import org.w3c.dom.TypeInfo;

/**
 * A wrapper class for xs:gMonthDay nodes that hold a gMonthDay value.
 */
@SuppressWarnings("serial")
public class GMonthDayValue extends GregorianValue {

    /**
     * Creates a new gMonthDay from month, day and time zone information.
     *
     * @param month             Month (valid values: 1 through 12)
     * @param day               Day (valid values: 1 through the maximum number of days in a certain month)
     * @param timeZoneOffset    Time zone in minutes
     * @param timeZoneSpecified True when the time zone has been set
     * @param timeZoneZ         True when the time zone has been set to Z (Zulu, GMT)
     */
    public GMonthDayValue(int month, int day, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ) {
        // Month and day are stored with no range check, and no check that the day fits the month.
        this.month = month;
        this.day = day;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneSpecified = timeZoneSpecified;
        this.timeZoneZ = timeZoneZ;
    }

    /**
     * Creates a new gMonthDay from a string representation.
     *
     * @param text String representation, in the format --MM-DD
     */
    public GMonthDayValue(String text) {
        this(null, text, null);
    }

    /**
     * Creates a new gMonthDay from a string representation.
     *
     * @param schemaTypeInfo Object, representing schema type info.
     * @param text          String representation, in the format --MM-DD
     * @param info           location information of the data creation for error reporting (may be null)
     */
    public GMonthDayValue(TypeInfo schemaTypeInfo, String text, ExprInfo info) {
        super(schemaTypeInfo);
        // Passes the same type code that getNodeType returns. Only month, day and time zone are
        // read from the parser.
        DateTimeParser parser = parseValue(342, text, info);
        month = parser.month;
        day = parser.day;
        timeZoneSpecified = parser.hasTimeZone;
        timeZoneOffset = parser.timeZoneMinutes;
    }

    @Override
    public short getNodeType() {
        return MinetraXQueryValueIf.G_MONTH_DAY;
    }

    @Override
    public short getDataModelType() {
        return MinetraXQueryValueIf.G_MONTH_DAY;
    }

    /**
     * Returns the string representation of a gMonthDay in the format --MM-DD
     *
     * @return GMonthDay as string
     */
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder(30);
        // The "--" prefix is followed by month and day, so March 7 is written as "--03-07". The
        // time zone suffix is appended even when no time zone was set.
        result.append("--").append(getString(month)).append('-').append(getString(day)).append(formatTimeZone());
        return result.toString();
    }

    @Override
    public GMonthDayValue toGMonthDayValue() {
        // Returns this instance, not a copy. A caller that mutates the result mutates this value.
        return this;
    }

    @Override
    public AbstractDateTime copyAsDateTime() {
        // Makes a new instance from the fields. copy and copyValue both use it, so schema type
        // info is not carried over.
        return new GMonthDayValue(month, day, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    @Override
    public String getXQueryTypeName() {
        return "xs:gMonthDay";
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
