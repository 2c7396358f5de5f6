package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;

import org.w3c.dom.TypeInfo;

/**
 * A wrapper class for xs:gDay nodes that hold a gDay value.
 */
@SuppressWarnings("serial")
public class GDayValue extends GregorianValue {

    /**
     * Creates a new gDay from day and time zone information.
     *
     * @param day               Day (valid values: 1 through 31)
     * @param timeZoneOffset    Time zone in minutes
     * @param timeZoneSpecified True when the time zone has been set
     * @param timeZoneZ         True when the time zone has been set to Z (Zulu, GMT)
     */
    public GDayValue(int day, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ) {
        // The day is stored with no range check. This type holds only a day and time zone
        // information.
        this.day = day;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneSpecified = timeZoneSpecified;
        this.timeZoneZ = timeZoneZ;
    }

    /**
     * Creates a new gDay value from a string representation.
     *
     * @param text String representation
     */
    public GDayValue(String text) {
        this(null, text, null);
    }

    /**
     * Creates a new gDay value from a string representation.
     *
     * @param schemaTypeInfo Object, representing schema type info.
     * @param text          String representation
     * @param info          location information of the data creation for error reporting (may be null)
     */
    public GDayValue(TypeInfo schemaTypeInfo, String text, ExprInfo info) {
        super(schemaTypeInfo);
        // Passes the same type code that getNodeType returns. Only the day and the time zone are
        // read from the parser.
        DateTimeParser parser = parseValue(343, text, info);
        day = parser.day;
        timeZoneSpecified = parser.hasTimeZone;
        timeZoneOffset = parser.timeZoneMinutes;
    }

    @Override
    public short getNodeType() {
        return MinetraXQueryValueIf.G_DAY;
    }

    @Override
    public short getDataModelType() {
        return MinetraXQueryValueIf.G_DAY;
    }

    /**
     * Returns the string representation of a gDay in the format ---DD
     *
     * @return GDay as string
     */
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder(30);
        // The "---" prefix is followed by the day and the time zone suffix; day 5 is written as
        // "---05". The suffix is appended even when no time zone was set.
        result.append("---").append(getString(day)).append(formatTimeZone());
        return result.toString();
    }

    @Override
    public GDayValue toGDayValue() {
        // Returns this instance, not a copy.
        return this;
    }

    @Override
    public AbstractDateTime copyAsDateTime() {
        // Makes a new instance from the fields. copy and copyValue both use it, so schema type
        // info is not carried over.
        return new GDayValue(day, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    @Override
    public String getXQueryTypeName() {
        return "xs:gDay";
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
