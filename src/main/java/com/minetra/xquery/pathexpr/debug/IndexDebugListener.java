/*
 * Callbacks through which index selection explains why a found index cannot serve a condition,
 * plus a hook that renders what was reported as XML.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.dom.DomDocument;
import com.minetra.xquery.pathexpr.ValueComparisonStep;

import org.w3c.dom.Element;

public interface IndexDebugListener
{
    public abstract void reportValueTypeMismatch(short valueType, int indexValueType);

    public abstract void reportNonEqualityComparison(ValueComparisonStep comparison);

    public abstract void reportTimesOptionComparison(ValueComparisonStep comparison);

    public abstract void reportStartsWithUnsupported();

    public abstract void reportAttributesFlagMismatch(int ftiIncludeAttributesNeeded);

    public abstract void reportGetAllTextUnsupported();

    /**
     * May return null, as the text-only QueryPlanDebug listener does.
     */
    public abstract Element toElement(DomDocument document);
}
