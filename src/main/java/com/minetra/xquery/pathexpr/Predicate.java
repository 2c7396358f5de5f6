/*
 * Holds the comparison value or values taken from one parsed path step so that an index lookup can
 * use them. initializePredicate is called first: it evaluates the step's expression in the given
 * context and fills value or the sorted values list, the type code and, for full-text steps, the
 * analyzer, similarity, thesaurus and conjunction settings. The getters, the two iterators,
 * contains and indexTypeUsableWithPredicateType then read that state. A single value and the list
 * are kept apart: when a second value is added, the first moves into the list and value is
 * cleared.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.collect.Iterators;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.util.ReverseIterator;
import com.minetra.xquery.CastExpr;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.comparison.UnicodeUTF16Collator;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.fts.xqft.FtContainsExpr;
import com.minetra.xquery.fts.xqft.FtSelection;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.types.XQueryValueIf;
import com.minetra.xquery.types.XQueryXqftSelectionValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Used to keep search conditions for indexes. Based on a parsed step in a
 * query, the value to be compared with or the values to be searched with are
 * kept in this class. Different operators (<, <=, >, >=, =, starts-with, etc)
 * have different requirements of how to store conditions.
 * This class also contains some methods deciding what to do with these values
 * with relation to the indexes available.
 */
final class Predicate {
    /**
     * Type code of the stored value or values, set by initializePredicate and read by
     * supportsSetLookup, contains and indexTypeUsableWithPredicateType.
     */
    private short valueType;
    /**
     * Result of evaluating a context-independent predicate step; 0 after evaluation makes
     * initializePredicate report that no results are possible.
     */
    private int predicateValue;
    /**
     * Single comparison value; null while several values sit in values, or when evaluation gave
     * nothing.
     */
    private XQueryValueIf value;

    // The values, when more than one is present.
    private ArrayList<XQueryValueIf> values;

    private final Settings.Setting setting;

    private String conjunction;
    private String analyzerClassName;
    private String similarityClassName;
    private String thesaurusClassName;
    private String ftsOptionsStr;
    /**
     * Set when any evaluated value had an untyped base type, which turns off set lookups.
     */
    private boolean hasUntyped;

    /*
      Comparator that sorts XQueryValueIf objects using the Unicode UTF-16 collator.
     */
    private static final class XQueryValueComparator implements Comparator<XQueryValueIf> {
        /**
         * One shared instance both sorts values and binary-searches them, so the two orders agree.
         */
        private static final XQueryValueComparator INSTANCE = new XQueryValueComparator();

        @Override
        public int compare(XQueryValueIf o1, XQueryValueIf o2) {
            return o1.compare(o2, UnicodeUTF16Collator.getInstance());
        }
    }

    Predicate(final Settings.Setting settings) {
        this.setting = settings;
    }

    short getValueType() {
        return valueType;
    }

    int getPredicateValue() {
        return predicateValue;
    }

    XQueryValueIf getValue() {
        return value;
    }

    /**
     * Yields the single value if set, else the list in its sorted order, else nothing.
     */
    Iterator<XQueryValueIf> valueIterator() {
        if (value != null) return Collections.singleton(value).iterator();
        if (values == null) return Iterators.emptyIterator();
        return values.iterator();
    }

    /**
     * Reads the same sources as valueIterator but walks the list from its last element; a single
     * value needs no reversing.
     */
    Iterator<XQueryValueIf> reverseIterator() {
        if (value != null) return Collections.singleton(value).iterator();
        if (values == null) return Iterators.emptyIterator();
        return ReverseIterator.get(values);
    }

    // Return true if you know there wont be any results from evaluating this predicate.
    boolean initializePredicate(final XQueryContext context, final PnodeLeaf node) {
        XQueryResult result;
        XQueryValueIf v;
        boolean atLeastOneBad = false;
        // Predicate steps are evaluated only when they don't depend on the context item; otherwise
        // predicateValue is left as it is and false is returned.
        if (node.isPredicateNode()) {
            if (node.isExprIndependentOfContext()) {
                result = node.getExpr().createResult(context, false);
                predicateValue = result.getPredicateValue(((PnodePredicate) node).getPredicateType());
                if (predicateValue == 0) atLeastOneBad = true;
            }
        } else if (node.isComparisonOperator1Node()) {
            // Only the first atomized value is kept; no value gives type code 350 and marks the
            // predicate as empty.
            result = node.getExpr().createResult(context, false).atomize();
            v = result.getValue();
            valueType = v == null ? (short) 350 : v.getBaseType();
            value = v;
            if (value == null) atLeastOneBad = true;
        } else if (!node.isComparisonOperatorNode() && !node.isFTSNode()) {
            // A full-text selection step stores the selection itself as the value and leaves
            // valueType unchanged, while the three string-function steps store their argument with
            // type 318.
            if (node.isXQFTSNode()) {
                setFTSClassNames(context);
                final boolean ignoreEmptyClauses = FtContainsExpr.getIgnoreEmptyClausesOption(setting, context);
                value = new XQueryXqftSelectionValue(node.getSelPred(), ignoreEmptyClauses);
            } else if (node.isStartsWithNode() || node.isEndsWithNode() || node.isContainsNode()) {
                result = node.getExpr().createResult(context, false).atomize();
                valueType = 318;
                value = result.getValue();
                if (value == null) atLeastOneBad = true;
            }
        } else {
            // Plain comparison and FTS steps come here; FTS steps also pick up the conjunction
            // setting before the expression is evaluated.
            if (node.isFTSNode()) {
                setFTSClassNames(context);
                conjunction = setting.lookup(context, Settings.Type.FTS_CONJUNCTION);
            }
            result = node.getExpr().createResult(context, false).atomize();
            value = result.getNext();
            if (value != null) {
                short newValueType = value.getBaseType();
                // An untyped first value is treated as type 318 and remembered in hasUntyped.
                if (SequenceType.isUntyped(newValueType)) {
                    hasUntyped = true;
                    newValueType = 318;
                }
                while ((v = result.getNext()) != null) {
                    short otherType = v.getBaseType();
                    final boolean isUntyped = SequenceType.isUntyped(otherType);
                    hasUntyped |= isUntyped;
                    // A later untyped value counts as 318 only when the running type is already
                    // 318; otherwise it is handled as a type mismatch.
                    if (isUntyped && newValueType == 318) otherType = 318;
                    if (otherType == newValueType) {
                        //If types do not match, new value is added either way
                        if (node.isEQNode() || node.isNENode() || node.isFTSNode() || value == null) {
                            addValueToPredicateSet(v);
                        } else if (node.isLTNode() || node.isLENode()) {
                            // For < and <= the largest value is kept: with 3 then 7, 3 compared
                            // with 7 is negative, so 7 replaces it, since x < 3 or x < 7 is the
                            // same as x < 7.
                            if (value.compare(v, UnicodeUTF16Collator.getInstance()) < 0) value = v;
                        } else if (node.isGTNode() || node.isGENode()) {
                            // For > and >= the smallest value is kept by the mirror rule.
                            if (value.compare(v, UnicodeUTF16Collator.getInstance()) > 0) value = v;
                        }
                    } else {
                        // Mixed types become 303 when both are numeric and 350 otherwise, and the
                        // value is added to the list whatever the operator, so a < or > step with
                        // mixed types also ends up with a list.
                        if (SequenceType.isNumeric(newValueType) && SequenceType.isNumeric(otherType)) {
                            newValueType = 303;
                        } else {
                            newValueType = 350;
                        }
                        addValueToPredicateSet(v);
                    }
                }

                // Sorted so that contains() can do a binary search.
                if (values != null) {
                    Collections.sort(values, XQueryValueComparator.INSTANCE);
                }

                valueType = newValueType;
            } else {
                // No value at all: type 350, and true is returned.
                if (value == null) atLeastOneBad = true;
                valueType = 350;
            }
            // Only comparison and FTS steps reach this line, and they are cast to PnodeComparison
            // to read their full-text options.
            ftsOptionsStr = ((PnodeComparison) node).getFtsOptionsStr(context);
        }
        return atLeastOneBad;
    }

    private void setFTSClassNames(final XQueryContext context) {
        analyzerClassName = setting.lookup(context, Settings.Type.FTS_ANALYZER_CLASS);
        similarityClassName = setting.lookup(context, Settings.Type.FTS_SIMILARITY_CLASS);
        thesaurusClassName = setting.lookup(context, Settings.Type.FTS_THESAURUS_CLASS);
    }

    /**
     * True only while a single value is held; false both when a list is held and when there is no
     * value.
     */
    boolean returnsAtMostOneValue() {
        return value != null;
    }

    /**
     * On the first extra value, the current single value becomes the list's first element and
     * value is cleared, so value and values are not both set afterwards.
     */
    private void addValueToPredicateSet(final XQueryValueIf newValue) {
        if (values == null) {
            values = new ArrayList<XQueryValueIf>();
            values.add(value);
            value = null;
        }
        values.add(newValue);
    }

    /**
     * Set lookup through contains needs one consistent type, so any untyped input or the mixed
     * type 350 rules it out.
     */
    boolean supportsSetLookup() {
        return !hasUntyped && valueType != 350;
    }

    /**
     * Needs values to hold a list sorted by XQueryValueComparator. v is first cast to the
     * predicate's type so that both sides compare alike; the result is 1.0 when the value is found
     * and -1.0 otherwise.
     */
    double contains(final XQueryValueIf v, final XQueryStackTraceElement info) {
        final XQueryValueIf vx = CastExpr.getValue(v, valueType, null, info);
        final int index = Collections.binarySearch(values, vx, XQueryValueComparator.INSTANCE);
        if (index >= 0) {
            return 1.0D;
        }
        return -1.0D;
    }

    /**
     * Only a full-text selection value can answer true; any other value, or none, gives false.
     */
    boolean hasTimesOptionWithMaxOccursOnly() {
        if (value != null && value instanceof XQueryXqftSelectionValue) {
            final FtSelection selection = ((XQueryXqftSelectionValue) value).getSelection();
            if (selection != null) {
                return selection.containsTimesOptionWithMaxOccursOnly();
            }
        }
        return false;
    }

    // Maps an index value type to the predicate value types it can be used with.
    boolean indexTypeUsableWithPredicateType(int indexValueType) {
        // Index type 0 accepts two predicate types, 1024 accepts four, and 256 and 512 share one;
        // any index type not listed gives false. For example, index type 1024 with valueType 304
        // gives true, and with 318 gives false.
        switch (indexValueType) {
            case 0:
                return valueType == 318 || valueType == 347;
            case 256:
            case 512:
                return valueType == 305;
            case 768:
                return valueType == 302;
            case 1024:
                return valueType == 305 || valueType == 302 || valueType == 304 || valueType == 303;
            case 1280:
                return valueType == 337;
            case 1536:
                return valueType == 339;
            case 1792:
                return valueType == 338;
            case 3328:
                return valueType == 345;
            case 3584:
                return valueType == 346;
            default:
                return false;
        }
    }

    String getAnalyzerClassName() {
        return analyzerClassName;
    }

    String getConjunction() {
        return conjunction;
    }

    String getFtsOptionsStr() {
        return ftsOptionsStr;
    }

    String getSimilarityClassName() {
        return similarityClassName;
    }

    String getThesaurusClassName() {
        return thesaurusClassName;
    }
}
