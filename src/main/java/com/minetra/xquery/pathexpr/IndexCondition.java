/*
 * Turns predicate values into index keys and drives index lookups from them. Each condition type
 * tests keys with matchesValue. After resetIterator, it yields lookup bounds one step at a time
 * through hasMoreValues and applyToLookup, and applyLookupRest adds range, exclusiveness or prefix
 * settings. Values that an integer key type rejects become sign markers, which lookups and
 * matching treat as an empty or an open side. bindResult builds a fresh condition of the same type
 * from the predicates of an IndexedPathExpr, picked by the stored predicate indexes.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.util.ReverseIterator;
import com.minetra.xDB_10_5_11.AbstractDateTime;
import com.minetra.xDB_10_5_11.DayTimeDuration;
import com.minetra.xDB_10_5_11.FtSelectionValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xDB_10_5_11.YearMonthDurationValue;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.pathexpr.IndexLookup.LookupBounds;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for all index conditions. An index condition holds a predicate and
 * iterates over it.
 */
abstract class IndexCondition implements Predicate<Object>, Serializable {

  /**
   * Position of this condition's key when apply receives a List of keys; it is also the key slot
   * set in LookupBounds.
   */
  protected final int    keyIndex;
  /**
   * One of the MinetraIndexIf type constants; toIndexKey uses it to choose the conversion.
   */
  protected final int    indexValueType;
  /**
   * Time zone text used for date and time values that carry none; conditions built without one
   * pass null.
   */
  protected final String implicitTimeZone;

  protected IndexCondition(int keyIndex, int indexValueType, String implicitTimeZone) {
    this.keyIndex = keyIndex;
    this.indexValueType = indexValueType;
    this.implicitTimeZone = implicitTimeZone;
  }

  /**
   * @return the index in keys of this condition
   */
  final int getKeyIndex() {
    return keyIndex;
  }

  @Override
  public boolean apply(Object input) {
    Object key;
    if (input instanceof List<?>) {
      key = ((List<?>) input).get(keyIndex);
    } else {
      key = input;
    }
    if (key == null) {
      return false;
    }
    return matchesValue(key);
  }

  abstract void resetIterator(boolean ascending);

  /**
   * @return if this condition matches the keys at keyIndex
   */
  abstract boolean matchesValue(Object keyValue);

  /**
   * Return <code>true</code> if the iterator has more items
   */
  abstract boolean hasMoreValues();

  /**
   * Apply the predicate to <code>lookup</code>
   */
  abstract boolean applyToLookup(LookupBounds lookup);

  /**
   * Default for conditions without bounds; RangeCondition reports whether the requested bound is
   * exclusive.
   */
  boolean isBoundExclusive(boolean upperComparison) {
    return false;
  }

  abstract IndexCondition bindResult(IndexedPathExpr result);

  /**
   * Apply the rest of the predicate to the lookup
   */
  abstract boolean applyLookupRest(LookupBounds lookup);

  /**
   * Marker for a non-positive integer key that does not fit the index key type
   */
  private static final Object BELOW_KEY_RANGE = new Object();

  /**
   * Marker for a positive integer key that does not fit the index key type
   */
  private static final Object ABOVE_KEY_RANGE = new Object();

  Object toIndexKey(XQueryValue value) {
    return toIndexKeyForType(indexValueType, value, implicitTimeZone);
  }

  private static Object toIndexKeyForType(int indexValueType, XQueryValue value, String implicitTimeZone) {
    // A null value gives a null key rather than a failure.
    if (value == null) {
      return null;
    }

    // Full-text selections pass through unconverted, whatever the index type.
    if (value instanceof FtSelectionValue) {
      return value;
    }

    switch (indexValueType) {
      case MinetraIndexIf.TYPE_STRING:
        return value.asString();
      case MinetraIndexIf.TYPE_INT: {
        // An asInt failure with XQUERY_ERROR_VALUE breaks out of the switch to the marker code
        // below; any other error code is rethrown.
        try {
          return value.asInt();
        } catch (MinetraException e) {
          if (e.getErrorCode() != MinetraException.XQUERY_ERROR_VALUE) {
            throw e;
          }
          break;
        }
      }
      case MinetraIndexIf.TYPE_LONG: {
        // Same handling as the int case: XQUERY_ERROR_VALUE falls through to the sign markers, and
        // other errors propagate.
        try {
          return Long.valueOf(value.asLong());
        } catch (MinetraException e) {
          if (e.getErrorCode() != MinetraException.XQUERY_ERROR_VALUE) {
            throw e;
          }
          break;
        }
      }
      case MinetraIndexIf.TYPE_FLOAT:
        return new Float(value.asFloat());
      case MinetraIndexIf.TYPE_DOUBLE:
        return new Double(value.asDouble());
      case MinetraIndexIf.TYPE_DATE_TIME:
      case MinetraIndexIf.TYPE_DATE:
      case MinetraIndexIf.TYPE_TIME:
        AbstractDateTime dateValue = value.toAbstractDateTime();
        // A date or time value with no time zone is first adjusted by implicitTimeZone, read as a
        // day-time duration, before its key is taken.
        if (!dateValue.isTimeZoneSpecified()) {
          DayTimeDuration timeZoneValue = new DayTimeDuration(implicitTimeZone);
          dateValue = TypeConverter.adjustTimeZone(value, timeZoneValue);
        }
        return dateValue.getIndexKey();
      case MinetraIndexIf.TYPE_YEAR_MONTH_DURATION:
        YearMonthDurationValue yearMonthDuration = value.toYearMonthDurationValue();
        return yearMonthDuration.getIndexKey();
      case MinetraIndexIf.TYPE_DAY_TIME_DURATION:
        DayTimeDuration dayTimeDuration = value.toDayTimeDuration();
        return dayTimeDuration.getIndexKey();
      default:
        // An unlisted type constant is an internal error, not a query error.
        throw new MinetraXQueryInternalException("Unknown index type: " + indexValueType);
    }
    // the integer did not fit the key type: map it to a marker by its sign
    BigInteger integer = value.asInteger();
    // Example: for a TYPE_INT index, a value whose asInt fails with XQUERY_ERROR_VALUE but whose
    // integer is positive becomes ABOVE_KEY_RANGE, and zero or a negative value becomes
    // BELOW_KEY_RANGE.
    if (integer.signum() == 1) {
      return ABOVE_KEY_RANGE;
    } else {
      return BELOW_KEY_RANGE;
    }
  }

  /**
   * Converts all values of the predicate to index keys
   */
  protected ArrayList<Object> toIndexKeys(PredicateHolder pred) {
    // Keys keep the order of pred.valueIterator() and may include nulls or range markers;
    // Lists.newArrayList copies them into a mutable list that EqualityCondition then sorts.
    ArrayList<Object> ret = Lists.newArrayList(Iterators.transform(pred.valueIterator(), new Function<XQueryValue, Object>() {
      @Override
      public Object apply(XQueryValue from) {
        return toIndexKey(from);
      }
    }));
    return ret;
  }

  /**
   * Appends an element describing this condition to <code>parent</code>
   */
  Element appendElement(Document document, Element parent) {
    // The shared keyindex and indexvaluetype attributes are written first, and setAttributes then
    // adds those of the concrete condition type.
    Element condElement = document.createElement(getElementName());
    parent.appendChild(condElement);
    condElement.setAttribute("keyindex", Integer.toString(keyIndex));
    condElement.setAttribute("indexvaluetype", Integer.toString(indexValueType));
    setAttributes(document, condElement);
    return condElement;
  }

  /**
   * Sets the attributes specific to this condition type
   */
  abstract void setAttributes(Document document, Element condElement);

  /**
   * @return the element name for this condition type
   */
  abstract String getElementName();

  /**
   * Matches keys equal to any of the predicate's values, and turns each value into one lookup step
   * whose start and end key are the same.
   */
  static class EqualityCondition extends IndexCondition {

    /**
     * Converted keys kept sorted by KEY_ORDER; both the iteration order and the binary search in
     * matchesValue depend on that order.
     */
    private final ArrayList<Object> pred;
    /**
     * Assigned only by resetIterator, so resetIterator must run before hasMoreValues or
     * applyToLookup.
     */
    private Iterator<Object>        valueIterator;
    /**
     * Which predicate of an IndexedPathExpr bindResult reads to rebuild this condition.
     */
    private final int               predicateIndex;

    /**
     * Initialize an index condition
     * 
     * @param keyIndex
     *          the position of the key of the index that this condition applies
     *          to
     * @param indexValueType
     *          the type of the index that this condition applies to
     */
    EqualityCondition(int keyIndex, int indexValueType, int predicateIndex, PredicateHolder pred, String implicitTimeZone) {
      super(keyIndex, indexValueType, implicitTimeZone);
      this.predicateIndex = predicateIndex;
      this.pred = toIndexKeys(pred);
      // Example: keys [7, ABOVE_KEY_RANGE, 3, BELOW_KEY_RANGE] sort to [ABOVE_KEY_RANGE, 3, 7,
      // BELOW_KEY_RANGE].
      Collections.sort(this.pred, KEY_ORDER);
    }

    /**
     * Key order with the markers at the ends, ABOVE_KEY_RANGE first and BELOW_KEY_RANGE last. pred
     * is sorted by it and matchesValue searches by it.
     */
    private static final Comparator<Object> KEY_ORDER = new Comparator<Object>() {
      @Override
      public int compare(Object o1, Object o2) {
        // Ranks are -1, 0 and 1. Two ordinary keys (rank 0) fall through to their natural order,
        // any pair involving a marker is ordered by rank alone, and two identical markers compare
        // equal.
        int r1 = markerRank(o1);
        int r2 = markerRank(o2);
        if (r1 != r2 || r1 != 0) {
          return r1 - r2;
        }
        // Both keys are ordinary here and must be mutually Comparable, or the cast fails with
        // ClassCastException.
        return ((Comparable<Object>) o1).compareTo(o2);
      }
    };

    private static int markerRank(Object key) {
      if (key == ABOVE_KEY_RANGE) {
        return -1;
      }
      return key == BELOW_KEY_RANGE ? 1 : 0;
    }

    @Override
    void resetIterator(boolean isForward) {
      // Forward walks the keys in KEY_ORDER; backward walks the same sorted list in reverse.
      if (isForward) {
        valueIterator = pred.iterator();
      } else {
        valueIterator = ReverseIterator.reversed(pred);
      }
    }

    @Override
    IndexCondition bindResult(IndexedPathExpr result) {
      return new EqualityCondition(keyIndex, indexValueType, predicateIndex, result.getPredicate(predicateIndex), implicitTimeZone);
    }

    @Override
    boolean applyToLookup(LookupBounds lookup) {
      // Each call consumes one key. A marker key sets no bounds and returns false, but the
      // iterator still advances, so the next call moves on.
      Object nextIndexKey = valueIterator.next();
      if (nextIndexKey == ABOVE_KEY_RANGE || nextIndexKey == BELOW_KEY_RANGE) {
        return false;
      }
      // Setting start and end to the same key bounds this slot to that single value.
      lookup.setStartKey(keyIndex, nextIndexKey);
      lookup.setEndKey(keyIndex, nextIndexKey);
      return true;
    }

    @Override
    boolean matchesValue(Object value) {
      // The binary search assumes pred is in ascending key order. A list element that is a marker
      // always compares as less (ABOVE_KEY_RANGE) or greater (BELOW_KEY_RANGE) than the probe, so it
      // never reports a match.
      int comp = Collections.binarySearch(pred, value, KEY_ORDER);
      return comp >= 0;
    }

    @Override
    boolean hasMoreValues() {
      return valueIterator.hasNext();
    }

    @Override
    boolean applyLookupRest(LookupBounds lookup) {
      // Returns true and changes nothing, unlike the range, prefix and exists conditions, which
      // mark a range lookup and return false.
      return true;
    }

    @Override
    String getElementName() {
      return "equalitycondition";
    }

    @Override
    void setAttributes(Document document, Element condElement) {
      condElement.setAttribute("pred", pred.toString());
    }

  }

  /**
   * Bounds a key from below, above or both, with a null bound leaving that side open; it yields a
   * single lookup step per resetIterator.
   */
  static class RangeCondition extends IndexCondition {

    private final Object  lower;
    private final Object  upper;
    private final boolean lowerComparisonInclusive;
    private final boolean upperComparisonInclusive;
    /**
     * Set by resetIterator and cleared by applyToLookup, so the condition gives exactly one step
     * after each reset.
     */
    private boolean       hasValues;
    /**
     * -1 when that bound is absent; otherwise it is the predicate index that bindResult reads.
     */
    private final int     lowerPredIndex;
    private final int     upperPredIndex;

    RangeCondition(int keyIndex, int indexValueType, Object lower, Object upper, boolean lowerComparisonInclusive, boolean upperComparisonInclusive,
        int lowerPredIndex, int upperPredIndex, String implicitTimeZone) {
      super(keyIndex, indexValueType, implicitTimeZone);
      this.lower = lower;
      this.upper = upper;
      this.lowerComparisonInclusive = lowerComparisonInclusive;
      this.upperComparisonInclusive = upperComparisonInclusive;
      this.lowerPredIndex = lowerPredIndex;
      this.upperPredIndex = upperPredIndex;
    }

    /**
     * Each present bound needs its comparison and a single-valued predicate, as the assertions
     * check; an absent bound is treated as inclusive and open.
     */
    RangeCondition(int keyIndex, int indexValueType, PredicateHolder lower, PredicateHolder upper, ValueComparisonStep lowerCompare,
        ValueComparisonStep upperCompare, String implicitTimeZone) {
      super(keyIndex, indexValueType, implicitTimeZone);
      assert lowerCompare == null || lowerCompare.isGreaterThan() || lowerCompare.isGreaterOrEqual();
      assert upperCompare == null || upperCompare.isLessThan() || upperCompare.isLessOrEqual();
      assert lower == null || lower.hasSingleValue();
      assert upper == null || upper.hasSingleValue();
      lowerPredIndex = lower == null ? -1 : lowerCompare.getConditionValue();
      upperPredIndex = upper == null ? -1 : upperCompare.getConditionValue();
      this.lower = lower != null ? toIndexKey(lower.getSingleValue()) : null;
      this.upper = upper != null ? toIndexKey(upper.getSingleValue()) : null;
      // Example: a lower bound with a greater-than comparison gives lowerComparisonInclusive
      // false, and no lower bound at all gives true.
      lowerComparisonInclusive = lower == null || lowerCompare.isGreaterOrEqual();
      upperComparisonInclusive = upper == null || upperCompare.isLessOrEqual();

    }

    @Override
    void resetIterator(boolean isForward) {
      hasValues = true;
    }

    @Override
    IndexCondition bindResult(IndexedPathExpr result) {
      // Keeps the inclusiveness and the predicate indexes and re-reads the bounds from result; -1
      // leaves that side open.
      Object newLower = lowerPredIndex == -1 ? null : toIndexKey(result.getPredicate(lowerPredIndex).getSingleValue());
      Object newUpper = upperPredIndex == -1 ? null : toIndexKey(result.getPredicate(upperPredIndex).getSingleValue());
      return new RangeCondition(keyIndex, indexValueType, newLower, newUpper, lowerComparisonInclusive, upperComparisonInclusive, lowerPredIndex,
          upperPredIndex, implicitTimeZone);
    }

    @Override
    boolean applyToLookup(LookupBounds lookup) {
      // Cleared first, so even an early false return ends this condition's single step.
      hasValues = false;
      // A lower bound above the key type's range leaves nothing to find.
      if (lower == ABOVE_KEY_RANGE) {
        return false;
      }
      // A lower bound below the key type's range becomes a null start key marked inclusive.
      if (lower == BELOW_KEY_RANGE) {
        lookup.setStartKey(keyIndex, null);
        lookup.setStartInclusive(true);
      } else {
        lookup.setStartKey(keyIndex, lower);
      }
      // Likewise, an upper bound below the key range can match nothing, and one above it becomes a
      // null end key marked inclusive.
      if (upper == BELOW_KEY_RANGE) {
        return false;
      }
      if (upper == ABOVE_KEY_RANGE) {
        lookup.setEndKey(keyIndex, null);
        lookup.setEndInclusive(true);
      } else {
        lookup.setEndKey(keyIndex, upper);
      }
      return true;
    }

    @Override
    boolean matchesValue(Object keyValue) {
      // Example with lower 5: if inclusive, key 5 gives c = 0 and passes; if exclusive, c >= 0
      // rejects it. A BELOW_KEY_RANGE lower skips the test, and ABOVE_KEY_RANGE rejects every key.
      if (lower != null) {
        if (lower == ABOVE_KEY_RANGE) {
          return false;
        }
        if (lower != BELOW_KEY_RANGE) {
          int c = ((Comparable) lower).compareTo(keyValue);
          if (lowerComparisonInclusive ? c > 0 : c >= 0) {
            return false;
          }
        }
      }
      // Mirrors the lower test: with upper 9 exclusive, key 9 gives c = 0 and fails.
      // ABOVE_KEY_RANGE accepts every key, and BELOW_KEY_RANGE accepts none.
      if (upper != null) {
        if (upper == BELOW_KEY_RANGE) {
          return false;
        }
        if (upper != ABOVE_KEY_RANGE) {
          int c = ((Comparable) upper).compareTo(keyValue);
          return upperComparisonInclusive ? c >= 0 : c > 0;
        }
      }
      return true;
    }

    @Override
    boolean isBoundExclusive(boolean onUpper) {
      if (onUpper) {
        return !upperComparisonInclusive;
      } else {
        return !lowerComparisonInclusive;
      }
    }

    @Override
    boolean hasMoreValues() {
      return hasValues;
    }

    @Override
    boolean applyLookupRest(LookupBounds lookup) {
      // Marks a range lookup and passes on the exclusiveness of each side.
      lookup.markRangeLookup();
      lookup.markStartExclusive(!lowerComparisonInclusive);
      lookup.markEndExclusive(!upperComparisonInclusive);
      return false;
    }

    @Override
    String getElementName() {
      return "rangecondition";
    }

    @Override
    void setAttributes(Document document, Element condElement) {
      // Absent bounds are omitted; marker bounds print through Object.toString.
      if (lower != null) {
        condElement.setAttribute("lower", lower.toString());
      }
      if (upper != null) {
        condElement.setAttribute("upper", upper.toString());
      }
      condElement.setAttribute("lowercomparisoninclusive", Boolean.toString(lowerComparisonInclusive));
      condElement.setAttribute("uppercomparisoninclusive", Boolean.toString(upperComparisonInclusive));
      condElement.setAttribute("lowerPredIndex", Integer.toString(lowerPredIndex));
      condElement.setAttribute("upperPredIndex", Integer.toString(upperPredIndex));
    }

  }

  /**
   * Matches string keys that begin with one fixed prefix, read as a string from a single-valued
   * predicate; it yields a single lookup step per resetIterator.
   */
  static class StartsWithCondition extends IndexCondition {

    private final String  prefix;
    private boolean       hasValues;
    private final int     predIndex;

    protected StartsWithCondition(int keyIndex, int indexValueType, int predIndex, PredicateHolder pred) {
      // No implicit time zone is kept, since the prefix is read with asString and never goes
      // through toIndexKey.
      super(keyIndex, indexValueType, null);
      prefix = pred.getSingleValue().asString();
      this.predIndex = predIndex;
    }

    @Override
    boolean matchesValue(Object keyValue) {
      // Assumes string keys; any other key type fails the cast.
      return ((String) keyValue).startsWith(prefix);
    }

    @Override
    boolean hasMoreValues() {
      return hasValues;
    }

    @Override
    void resetIterator(boolean isForward) {
      hasValues = true;
    }

    @Override
    IndexCondition bindResult(IndexedPathExpr result) {
      return new StartsWithCondition(keyIndex, indexValueType, predIndex, result.getPredicate(predIndex));
    }

    @Override
    boolean applyToLookup(LookupBounds lookup) {
      hasValues = false;
      // Start and end are both set to the prefix; applyLookupRest then marks a range lookup and
      // passes keyIndex + 1 to setPrefixLookup.
      lookup.setStartKey(keyIndex, prefix);
      lookup.setEndKey(keyIndex, prefix);
      return true;
    }

    @Override
    boolean applyLookupRest(LookupBounds lookup) {
      lookup.markRangeLookup();
      lookup.setPrefixLookup(keyIndex + 1);
      return false;
    }

    @Override
    String getElementName() {
      return "startswithcondition";
    }

    @Override
    void setAttributes(Document document, Element condElement) {
      condElement.setAttribute("prefix", prefix);
    }

  }

  /**
   * Accepts every input, including a null key, and yields one lookup step per resetIterator with
   * null start and end keys.
   */
  static class ExistsCondition extends IndexCondition {

    /**
     * Starts true, so hasMoreValues is false until resetIterator runs.
     */
    private boolean used = true;

    protected ExistsCondition(int keyIndex) {
      // Type 0 and a null time zone are passed because this condition never converts values to
      // keys.
      super(keyIndex, 0, null);
    }

    @Override
    public boolean apply(Object input) {
      // Overrides the base check, so no key is read from the input and even a null input counts as
      // a match.
      return true;
    }

    @Override
    boolean matchesValue(Object keyValue) {
      return true;
    }

    @Override
    boolean hasMoreValues() {
      return !used;
    }

    @Override
    void resetIterator(boolean isForward) {
      used = false;
    }

    @Override
    IndexCondition bindResult(IndexedPathExpr result) {
      return new ExistsCondition(keyIndex);
    }

    @Override
    boolean applyToLookup(LookupBounds lookup) {
      used = true;
      // Null start and end keys are set for this slot, the same form RangeCondition uses for an
      // open side.
      lookup.setEndKey(keyIndex, null);
      lookup.setStartKey(keyIndex, null);
      return true;
    }

    @Override
    boolean applyLookupRest(LookupBounds lookup) {
      lookup.markRangeLookup();
      return false;
    }

    @Override
    String getElementName() {
      return "existscondition";
    }

    @Override
    void setAttributes(Document document, Element condElement) {
      // Records whether the single step has been taken since the last reset.
      condElement.setAttribute("used", Boolean.toString(used));
    }

  }

}
