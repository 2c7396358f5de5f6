/*
 * Holds an xs:gMonth value, a month with time zone data and neither year nor day, in inherited
 * fields. Parsing fills the month and the zone fields, and toString writes the month after a
 * two-dash prefix, followed by the zone text.
 */
package com.minetra.xquery.datetime;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;

import org.w3c.dom.TypeInfo;

public class XQueryGMonthValue extends XQueryGregorianValue {

    /**
     * No superclass constructor is named, so the no-argument one runs and schema type info stays
     * unset.
     */
    public XQueryGMonthValue(int month, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ)
    {
        this.month = month;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneSpecified = timeZoneSpecified;
        this.timeZoneZ = timeZoneZ;
    }

    public XQueryGMonthValue(String s)
    {
        this(null, s, null);
    }

    public XQueryGMonthValue(TypeInfo schemaTypeInfo, String s, ExprInfo info)
    {
        super(schemaTypeInfo);
        // The parser is given the same code this class reports from getNodeType, so only a month
        // is read.
        DateParser dp = parse(344, s, info);
        month = dp.month;
        timeZoneSpecified = dp.timeZoneSpecified;
        timeZoneOffset = dp.timeZoneOffset;
    }

    @Override
    public short getNodeType()
    {
        return MinetraXQueryValueIf.G_MONTH;
    }

    @Override
    public short getBaseType()
    {
        return MinetraXQueryValueIf.G_MONTH;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(30);
        // The leading "--" stands for the absent year.
        result.append("--").append(getString(month));
        // Unlike XQueryTimeValue.toString, this appends the getTimeZone text whether or not
        // timeZoneSpecified is set.
        result.append(getTimeZone());
        return result.toString();
    }

    @Override
    public XQueryGMonthValue asGMonth()
    {
        // Hands back this same instance, so no conversion or copying takes place.
        return this;
    }

    @Override
    public XQueryAbstractDateTimeValue copy()
    {
        // The copy carries over the month and all three zone fields.
        return new XQueryGMonthValue(month, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    @Override
    public String getXQueryTypeName()
    {
        return "xs:gMonth";
    }
}
