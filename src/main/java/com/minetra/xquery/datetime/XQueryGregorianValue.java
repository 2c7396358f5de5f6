/*
 * Base class for the partial Gregorian types, sharing their constructors and the rule for which
 * comparisons they allow.
 */
package com.minetra.xquery.datetime;

import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import org.w3c.dom.TypeInfo;

public abstract class XQueryGregorianValue extends XQueryAbstractDateTimeValue {

    public XQueryGregorianValue(TypeInfo schemaTypeInfo)
    {
        super(schemaTypeInfo);
    }

    public XQueryGregorianValue()
    {
    }

    @Override
    public boolean isComparableTo(ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType,
            short otherType)
    {
        // Gregorian types only support equality comparisons
        switch(otherType) {
        // Only the other operand's type is checked, so any pairing of these five Gregorian types
        // passes for an equality operator; order comparisons and every other type return false.
        case MinetraXQueryValueIf.G_YEAR_MONTH:
        case MinetraXQueryValueIf.G_YEAR:
        case MinetraXQueryValueIf.G_MONTH_DAY:
        case MinetraXQueryValueIf.G_DAY:
        case MinetraXQueryValueIf.G_MONTH:
            return binaryComparisonType.isEquality();
        default:
            return false;
        }
    }
}
