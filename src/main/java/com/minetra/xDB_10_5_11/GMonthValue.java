package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;

import org.w3c.dom.TypeInfo;

/**
 * A wrapper class for xs:gMonth nodes that hold a gMonth value.
 */
@SuppressWarnings("serial")
public class GMonthValue extends GregorianValue {

    /**
     * Creates a new gMonth from month and time zone information.
     *
     * @param month             Month (valid values: 1 through 12)
     * @param timeZoneOffset    Time zone in minutes
     * @param timeZoneSpecified True when the time zone has been set
     * @param timeZoneZ         True when the time zone has been set to Z (Zulu, GMT)
     */
    public GMonthValue(int month, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ) {
        // The month is stored with no range check. This type holds only a month and time zone
        // information.
        this.month = month;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneSpecified = timeZoneSpecified;
        this.timeZoneZ = timeZoneZ;
    }

    /**
     * Creates a new gMonth value from a string representation.
     *
     * @param text String representation
     */
    public GMonthValue(String text) {
        this(null, text, null);
    }

    /**
     * Creates a new gMonth value instance from a string representation.
     *
     * @param schemaTypeInfo Schema type information
     * @param text           String representation
     * @param info           location information of the data creation for error reporting (may be null)
     */
    public GMonthValue(TypeInfo schemaTypeInfo, String text, ExprInfo info) {
        super(schemaTypeInfo);
        // Passes the same type code that getNodeType returns. Only the month and the time zone are
        // read from the parser.
        DateTimeParser parser = parseValue(344, text, info);
        month = parser.month;
        timeZoneSpecified = parser.hasTimeZone;
        timeZoneOffset = parser.timeZoneMinutes;
    }

    @Override
    public short getNodeType() {
        return MinetraXQueryValueIf.G_MONTH;
    }

    @Override
    public short getDataModelType() {
        return MinetraXQueryValueIf.G_MONTH;
    }

    /**
     * Returns the string representation of a gMonth in the format --MM
     *
     * @return GMonth as string
     */
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder(30);
        // The "--" prefix is followed by the month, so month 3 is written as "--03". The time zone
        // suffix is appended even when no time zone was set.
        result.append("--").append(getString(month));
        result.append(formatTimeZone());
        return result.toString();
    }

    @Override
    public GMonthValue toGMonthValue() {
        // Returns this instance, not a copy.
        return this;
    }

    @Override
    public AbstractDateTime copyAsDateTime() {
        // Makes a new instance from the fields. copy and copyValue both use it, so schema type
        // info is not carried over.
        return new GMonthValue(month, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    @Override
    public String getXQueryTypeName() {
        return "xs:gMonth";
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
