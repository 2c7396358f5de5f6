/*
 * Shared base for the calendar-part value types, limiting the comparisons an external condition
 * optimizer may take over: only equality ones, and only when the node type is one of the five
 * year, month and day kinds listed below.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import org.w3c.dom.TypeInfo;

public abstract class GregorianValue extends AbstractDateTime {

    public GregorianValue() {
    }

    public GregorianValue(TypeInfo InXQueryType) {
        super(InXQueryType);
    }

    @Override
    public boolean supportsComparison(ExternallyOptimizableConditionIf.BinaryComparisonType op, short nodeType) {
        switch (nodeType) {
            case MinetraXQueryValueIf.G_YEAR_MONTH:
            case MinetraXQueryValueIf.G_YEAR:
            case MinetraXQueryValueIf.G_MONTH_DAY:
            case MinetraXQueryValueIf.G_DAY:
            case MinetraXQueryValueIf.G_MONTH:
                // Ordering comparisons are refused even for these kinds; only equality passes.
                return op.isEquality();
            default:
                return false;
        }
    }

}
