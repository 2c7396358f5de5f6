/*
 * Evaluates the comparison value of one path predicate and keeps it in the form that index lookups
 * read. evaluatePredicate fills the state according to the kind of Pnode: a positional number, one
 * atomized value, a sorted list of values for general comparisons and isMinetraFts predicates, or
 * a full-text selection. The getters, the two iterators, containsValue and matchesIndexType then
 * read that state. addValue moves singleValue into values, so once a list exists singleValue is
 * null.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.collect.Iterators;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.ReverseIterator;
import com.minetra.xDB_10_5_11.CodeUnitCollation;
import com.minetra.xDB_10_5_11.FtSelectionValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.CastExpr;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.fts.xqft.FtContainsExpr;
import com.minetra.xquery.fts.xqft.Selection;
import com.minetra.xquery.parser.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

final class PredicateHolder {

    /**
     * Comparator for sorting XQueryValues.
     */
    private static final class ValueComparator implements Comparator {

        private static final ValueComparator INSTANCE = new ValueComparator();
        
        private ValueComparator() {
            // empty
        }

        
        public int compareValues(XQueryValue first, XQueryValue second) {
            return first.compareValues(second, CodeUnitCollation.getInstance());
        }

        @Override
        public int compare(Object first, Object second) {
            return compareValues((XQueryValue) first, (XQueryValue) second);
        }
        
        
    }
    
    // set by constructor
    private final Settings.OptionNode settings;
    
    /**
     * Common data model type of the evaluated values, or ANY_TYPE when their types could not be
     * unified or no value was found.
     */
    private short valueType; // used for typed lookups
    /**
     * Result of ResultSequence.evaluatePredicate for a constant numeric predicate; 0 marks the
     * predicate empty.
     */
    private int predicateValue;
    private XQueryValue singleValue;
    private ArrayList<XQueryValue> values; // used only for lists of values
    private boolean untyped; // indicates untyped value in the supplied key list
    
    private String analyzerClassName; // FTS analyzer class name
    private String similarityClassName; // FTS similarity class name
    private String thesaurusClassName; // FTS thesaurus class name
    private String ftsConjunction; // FTS conjunction
    private String keyName;


    PredicateHolder(Settings.OptionNode settings) {
        this.settings = settings;
    }

    short getValueType() {
        return valueType;
    }

    int getPredicateValue() {
        return predicateValue;
    }

    XQueryValue getSingleValue() {
        return singleValue;
    }

    /**
     * Creates an Iterator to provide access to my values in ascending order.
     */
    Iterator<XQueryValue> valueIterator() {
        // Values come out ascending because evaluatePredicate sorts the list. A holder with
        // neither a single value nor a list yields nothing.
        if (singleValue != null) {
            return Collections.singleton(singleValue).iterator();
        }
        if (values == null) {
            return Iterators.emptyIterator();
        }
        return values.iterator();
    }

    /**
     * Creates an Iterator to provide access to my values in descending order.
     */
    Iterator<XQueryValue> reverseValueIterator() {
        if (singleValue != null) {
            return Collections.singleton(singleValue).iterator();
        }
        if (values == null) {
            return Iterators.emptyIterator();
        }
        return ReverseIterator.reversed(values);
    }

    /**
     * Returns true when the predicate is known to select nothing: there is no operand value, or a
     * constant numeric predicate evaluates to 0. A numeric predicate that is not constant is left
     * unevaluated and returns false.
     */
    boolean evaluatePredicate(QueryContext2 ctx, Pnode node) {
        boolean empty = false;
        if (node.isNumericPredicate()) { // predicate may be an integer value or an empty sequence
            if (node.isExprConstant()) {
                ResultSequence result = node.getExpr().evaluate(ctx, false);
                predicateValue = result.evaluatePredicate(((PredicatePathNode) node).getPredicateType());
                if (predicateValue == 0) {
                    empty = true;
                }
            }
        } else if (node.isValueComparison()) {
            ResultSequence result = node.getExpr().evaluate(ctx, false).atomize();
            XQueryValue v = result.getSingleItem();
            valueType = v == null ? MinetraXQueryValueIf.ANY_TYPE : v.getDataModelType();
            singleValue = v;
            if (singleValue == null) {
                empty = true;
            }
        } else if (node.isGeneralComparison() || node.isMinetraFts()) {
            if (node.isMinetraFts()) {
                initFtsClasses(ctx);
                ftsConjunction = settings.getString(ctx,Settings.Type.FTS_CONJUNCTION);
            }
            ResultSequence result = node.getExpr().evaluate(ctx, false).atomize();
            // The first item sets singleValue and newValueType. Each later item is either merged
            // into singleValue or added to the list.
            singleValue = result.nextItem();
            if (singleValue != null) {
                short newValueType = singleValue.getDataModelType();
                // Any item for which isUntyped holds sets the untyped flag, and the common type
                // becomes 318.
                if (SequenceType.isUntyped(newValueType)) {
                    untyped = true;
                    newValueType = MinetraXQueryValueIf.STRING;
                }
                for (XQueryValue v; (v = result.nextItem()) != null;) {
                    short otherType = v.getDataModelType();
                    boolean isUntyped = SequenceType.isUntyped(otherType);
                    untyped |= isUntyped;
                    // A later untyped item counts as a string only when the common type is already
                    // string.
                    if (isUntyped && newValueType == MinetraXQueryValueIf.STRING) {
                        otherType = MinetraXQueryValueIf.STRING;
                    }
                    if (otherType == newValueType) {
                        // Once addValue has run, singleValue is null, so each further item of the
                        // same type is added as well. For less-than tests the largest value is
                        // kept, and for greater-than tests the smallest. Example: with x < (3, 7),
                        // 3 is replaced by 7 because 3 compares below 7.
                        if (node.isGeneralEq() || node.isValueEq() || node.isMinetraFts() || singleValue == null) {
                            addValue(v);
                        } else if (node.isLessThan() || node.isLessOrEqual()) {
                            if (singleValue.compareValues(v, CodeUnitCollation.getInstance()) < 0) {
                                singleValue = v;
                            }
                        } else if (node.isGreaterThan() || node.isGreaterOrEqual()) {
                            if (singleValue.compareValues(v, CodeUnitCollation.getInstance()) > 0) {
                                singleValue = v;
                            }
                        }
                    } else {
                        // allow numeric sequences
                        if (SequenceType.isNumericType(newValueType) && SequenceType.isNumericType(otherType)) {
                            newValueType = MinetraXQueryValueIf.DOUBLE;
                        } else {
                            newValueType = MinetraXQueryValueIf.ANY_TYPE;
                        }
                        addValue(v);
                    }
                }
                if (values != null) {
                    // valueIterator, reverseValueIterator and the binary search in containsValue
                    // all rely on this sort.
                    Collections.sort(values, ValueComparator.INSTANCE);
                }
                valueType = newValueType;
            } else {
                if (singleValue == null) {
                    empty = true;
                }
                valueType = MinetraXQueryValueIf.ANY_TYPE;
            }
            // The node must be a ValueComparisonStep here, or the cast throws ClassCastException.
            keyName = ((ValueComparisonStep) node).evaluateFtsQuery(ctx);
        } else if (node.isFtContains()) {
            initFtsClasses(ctx);
            boolean ignoreEmptyClauses = FtContainsExpr.isIgnoreEmptyClauses(settings, ctx);
            // Ft-contains stores the whole selection as singleValue and leaves valueType
            // unchanged.
            singleValue = new FtSelectionValue(node.getFullTextSelection(), ignoreEmptyClauses);
        } else if (node.isStartsWith() || node.isEndsWith() || node.isContains()) {
            ResultSequence result = node.getExpr().evaluate(ctx, false).atomize();
            valueType = MinetraXQueryValueIf.STRING;
            singleValue = result.getSingleItem();
            if (singleValue == null) {
                empty = true;
            }
        }
        return empty;
    }
    
    private void initFtsClasses(QueryContext2 ctx) {
        analyzerClassName = settings.getString(ctx,Settings.Type.FTS_ANALYZER_CLASS);
        similarityClassName = settings.getString(ctx,Settings.Type.FTS_SIMILARITY_CLASS);
        thesaurusClassName = settings.getString(ctx,Settings.Type.FTS_THESAURUS_CLASS);
    }

    boolean hasSingleValue() {
        return singleValue != null;
    }
    
    private void addValue(XQueryValue newValue) {
        // The first extra value turns the single-value form into a list that starts with the value
        // held so far.
        if (values == null) {
            values = new ArrayList<XQueryValue>();
            values.add(singleValue); // singleValue holds earliest value
            singleValue = null;
        }
        values.add(newValue);
    }

    boolean isStaticallyTyped() {
        // False when any item was untyped or when the values' types could not be unified.
        return !this.untyped && this.valueType != MinetraXQueryValueIf.ANY_TYPE;
    }

    double containsValue(XQueryValue v, XQueryStackTraceElement info) {
        // Casts v to the common type so it compares like the sorted list, then binary-searches it.
        // values must be non-null, which holds only after a general comparison collected two or
        // more values.
        XQueryValue vx = CastExpr.castValue(v, valueType, null, info);
        int index = Collections.binarySearch(values, vx, ValueComparator.INSTANCE);
        return index >= 0 ? 1.0 : -1.0;
    }

    boolean hasAtMostTimesOption() {
        if (singleValue != null && singleValue instanceof FtSelectionValue) {
            Selection selection = ((FtSelectionValue) singleValue).getSelection();
            if (selection != null) {
                return selection.hasAtMostTimesOption();
            }
        }
        return false;
    }

    boolean matchesIndexType(int indexValueType) {
        // Decides whether the evaluated values fit an index's key type. Double indexes accept
        // integer, float, decimal and double values, int and long indexes accept only INTEGER,
        // string indexes accept strings and untypedAtomic, and unlisted index types match nothing.
        switch (indexValueType) {
        case MinetraIndexIf.TYPE_STRING:
            return valueType == MinetraXQueryValueIf.STRING ||
                   valueType == MinetraXQueryValueIf.UNTYPED_ATOMIC;
        case MinetraIndexIf.TYPE_INT:
        case MinetraIndexIf.TYPE_LONG:
            return valueType == MinetraXQueryValueIf.INTEGER;
        case MinetraIndexIf.TYPE_FLOAT:
            return valueType == MinetraXQueryValueIf.FLOAT;
        case MinetraIndexIf.TYPE_DOUBLE:
            return valueType == MinetraXQueryValueIf.INTEGER ||
                valueType == MinetraXQueryValueIf.FLOAT ||
                valueType == MinetraXQueryValueIf.DECIMAL ||
                valueType == MinetraXQueryValueIf.DOUBLE;
        case MinetraIndexIf.TYPE_DATE_TIME:
            return valueType == MinetraXQueryValueIf.DATE_TIME;
        case MinetraIndexIf.TYPE_DATE:
            return valueType == MinetraXQueryValueIf.DATE;
        case MinetraIndexIf.TYPE_TIME:
            return valueType == MinetraXQueryValueIf.TIME;
        case MinetraIndexIf.TYPE_YEAR_MONTH_DURATION:
            return valueType == MinetraXQueryValueIf.YEAR_MONTH_DURATION;
        case MinetraIndexIf.TYPE_DAY_TIME_DURATION:
            return valueType == MinetraXQueryValueIf.DAY_TIME_DURATION;
        default: return false;
        }
    }

    String getAnalyzerClassName() {
        return analyzerClassName;
    }

    String getFtsConjunction() {
        return ftsConjunction;
    }

    String getKeyName() {
        return keyName;
    }

    String getSimilarityClassName() {
        return similarityClassName;
    }

    String getThesaurusClassName() {
        return thesaurusClassName;
    }
}
