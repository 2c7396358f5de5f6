package com.minetra.xquery.pathexpr.debug;

import com.minetra.dom.DomDocument;
import com.minetra.xquery.pathexpr.PnodeComparison;

import org.w3c.dom.Element;

/**
 * Debug output for matching value comparisons against an index
 */
public interface ValueComparisonMatchesDebug {

    /** Output information when the lookup value type and the index value type differ */
    void appendInfoForIndexTypeMismatch(short valueType, int indexValueType);

    /** Non-equality comparison */
    void appendInfoForNonEqualityComparison(PnodeComparison comparison);

    /** Comparison specifies the times option with max occurs only */
    void appendInfoForTimesOptionWithMaxOccursOnly(PnodeComparison pnc);

    /** starts-with can only use string indexes */
    void appendInfoForStartsWithAndNonStringIndexes();

    /** Debug for index not being usable because it does not match the FTI_INCLUDE_ATTRIBUTES option */
    void appendInfoForIndexAndFTIIncludeAttributes(int ftiIncludeAttributesNeeded);

    /** Debug for index with FTI_GET_ALL_TEXT not being usable on a text() condition */
   void appendInfoForIndexAndCannotUseAllText();

    /** Emit oneself as XML Fragment */
    Element emitXMLFragment(DomDocument owner);

}
