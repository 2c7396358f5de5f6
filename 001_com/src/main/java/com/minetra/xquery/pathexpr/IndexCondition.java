/*
 * Index-key conditions that both filter keys, as Guava predicates, and feed bounds into an index
 * lookup builder. Each kind holds its values in index-key form through toIndexKey, plus iteration
 * state. A caller runs prepareIteration, then calls addToLookup while hasRemainingValues is true,
 * each call adding one set of bounds, and configureLookup sets builder-wide options. bindResult
 * builds a fresh, unprepared condition of the same kind from the values a Session2 holds at the
 * stored predicate indexes, and toXml writes a condition as an element.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.util.ReverseIterator;
import com.minetra.xDB_10_3_0.DayTimeDuration;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xDB_10_3_0.XsDateTime;
import com.minetra.xDB_10_3_0.XsDateValue;
import com.minetra.xDB_10_3_0.AtomicValue;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

abstract class IndexCondition implements Predicate<Object>, Serializable {
  /**
   * Picks the component to test when apply receives a composite key as a List; a bare key is
   * tested as it is.
   */
  protected final int keyIndex;
  protected final int indexValueType;

  protected IndexCondition(int keyIndex, int indexValueType) {
    this.keyIndex = keyIndex;
    this.indexValueType = indexValueType;
  }

  @Override
  public boolean apply(Object input) {
    final Object key;
    if (input instanceof List<?>) {
      key = ((List<?>) input).get(keyIndex);
    } else {
      key = input;
    }

    if (key == null) {
      return false;
    }

    return matchesKey(key);
  }

  /**
   * Must run before addToLookup or hasRemainingValues, including on an instance returned by
   * bindResult, which starts unprepared.
   */
  abstract void prepareIteration(boolean ascending);

  abstract IndexCondition bindResult(Session2 result);

  /**
   * Returns false, with the bounds left unfinished, when the current value is a sentinel that no
   * indexed key can match.
   */
  abstract boolean addToLookup(IndexLookup.LookupBuilder lookup);

  abstract boolean matchesKey(Object keyValue);

  abstract boolean hasRemainingValues();

  abstract boolean configureLookup(IndexLookup.LookupBuilder lookup);

  // Keys for integers that do not fit the index's integer type: non-positive ones lie below, positive ones above every indexed key.
  final private static Object nonPositiveIntegerKey = new Object();
  final private static Object positiveIntegerKey    = new Object();

  Object toIndexKey(Item value) {
    return IndexCondition.convertValue(indexValueType, value);
  }

  /**
   * Converts an item to the key form used by an index of the given value type.
   */
  private static Object convertValue(final int indexValueType, final Item value) {
    // Null stays null and atomic values pass through unchanged, so only other items are converted
    // by value type.
    if (value == null) {
      return null;
    }

    if (value instanceof AtomicValue) {
      return value;
    }

    switch (indexValueType) {
      case 0:
        return value.asString();
      // In the int and long cases an exception with error code 3902 leaves the switch for the
      // sentinel code below; any other error is rethrown.
      case 256:
        try {
          return Integer.valueOf(value.asInt());
        } catch (MinetraException e) {
          if (e.getErrorCode() != 3902) {
            throw e;
          }
        }
        break;
      case 512:
        try {
          return Long.valueOf(value.asLong());
        } catch (MinetraException e) {
          if (e.getErrorCode() != 3902) {
            throw e;
          }
        }
        break;
      case 768:
        return Float.valueOf(value.asFloat());
      case 1024:
        return Double.valueOf(value.asDouble());
      case 1280:
      case 1536:
      case 1792:
        XsDateValue dateValue = value.asDateTime();
        return dateValue.getIndexKey();
      case 3328:
        XsDateTime yearMonthDuration = value.asYearMonthDuration();
        return yearMonthDuration.getIndexKey();
      case 3584:
        DayTimeDuration dayTimeDuration = value.asDayTimeDuration();
        return dayTimeDuration.getIndexKey();
      default:
        throw new MinetraXQueryInternalException("Unknown index type: " + indexValueType);
    }
    // Only the int and long cases reach here, and the sign picks the sentinel: if reading
    // 5000000000 as an int fails with 3902, signum is 1 and the key is positiveIntegerKey, while a
    // negative value gives nonPositiveIntegerKey.
    BigInteger integer = value.asInteger();
    return integer.signum() == 1 ? positiveIntegerKey : nonPositiveIntegerKey;
  }

  /**
   * Converts every value of the predicate in order into a new mutable list, which the caller may
   * sort.
   */
  protected ArrayList<Object> collectIndexKeys(PredicateValue pred) {
    return Lists.newArrayList(Iterators.transform(pred.values(), new Function<Item, Object>() {
      @Override
      public Object apply(final Item from) {
        return toIndexKey(from);
      }
    }));
  }

  /**
   * The element is appended to parent before its attributes are set; the subclass adds its own
   * attributes after keyindex and indexvaluetype.
   */
  Element toXml(Document document, Element parent) {
    Element condElement = document.createElement(getTypeName());
    parent.appendChild(condElement);
    condElement.setAttribute("keyindex", Integer.toString(keyIndex));
    condElement.setAttribute("indexvaluetype", Integer.toString(indexValueType));
    writeAttributes(document, condElement);
    return condElement;
  }

  abstract void writeAttributes(Document document, Element condElement);

  abstract String getTypeName();

  /**
   * Matches keys equal to any predicate value; each value gives one point lookup whose lower and
   * upper bounds are the same key.
   */
  static class EqualityCondition extends IndexCondition {
    /**
     * May hold sentinels and, since nothing removes them, duplicate keys.
     */
    private final ArrayList<Object> pred;
    private Iterator<Object> valueIterator;
    private final int predicateIndex;

    EqualityCondition(int keyIndex, int indexValueType, int predicateIndex, PredicateValue pred) {
      super(keyIndex, indexValueType);
      this.predicateIndex = predicateIndex;
      this.pred = collectIndexKeys(pred);
      // The sort is what lets matchesKey binary-search and makes lookups run in key order.
      Collections.sort(this.pred, KEY_ORDER);
    }

    /**
     * Key order with the sentinels at the ends, positiveIntegerKey first and nonPositiveIntegerKey
     * last. pred is sorted by it and matchesKey searches by it.
     */
    private static final Comparator<Object> KEY_ORDER = new Comparator<Object>() {
      @Override
      public int compare(Object o1, Object o2) {
        int r1 = markerRank(o1);
        int r2 = markerRank(o2);
        // Different ranks order by rank, -1 before 0 before 1, and two identical sentinels give 0;
        // only two ordinary keys reach compareTo, so a sentinel is never cast to Comparable.
        if (r1 != r2 || r1 != 0) {
          return r1 - r2;
        }
        @SuppressWarnings("unchecked")
        Comparable<Object> comp = (Comparable<Object>) o1;
        return comp.compareTo(o2);
      }
    };

    private static int markerRank(Object key) {
      if (key == positiveIntegerKey) {
        return -1;
      }
      return key == nonPositiveIntegerKey ? 1 : 0;
    }

    @Override
    void prepareIteration(boolean ascending) {
      if (ascending) {
        this.valueIterator = pred.iterator();
      } else {
        this.valueIterator = ReverseIterator.of(pred);
      }
    }

    @Override
    IndexCondition bindResult(Session2 result) {
      // The copy re-reads and re-sorts the session value at predicateIndex and has no iterator
      // until prepareIteration.
      return new EqualityCondition(keyIndex, indexValueType, predicateIndex, result.getPredicateValue(predicateIndex));
    }

    @Override
    boolean addToLookup(IndexLookup.LookupBuilder lookup) {
      Object nextIndexKey = valueIterator.next();
      // No indexed key can equal a sentinel, so it yields no lookup; the iterator has still moved
      // past it.
      if (nextIndexKey == positiveIntegerKey || nextIndexKey == nonPositiveIntegerKey) {
        return false;
      }

      lookup.addLowerBound(keyIndex, nextIndexKey);
      lookup.addUpperBound(keyIndex, nextIndexKey);
      return true;
    }

    @Override
    boolean matchesKey(Object keyValue) {
      // An ordinary key has rank 0 and so never equals a sentinel; with pred [positiveIntegerKey,
      // 3, 7], key 7 is found and key 5 is not.
      return Collections.binarySearch(pred, keyValue, KEY_ORDER) >= 0;
    }

    @Override
    boolean hasRemainingValues() {
      return valueIterator.hasNext();
    }

    @Override
    boolean configureLookup(IndexLookup.LookupBuilder lookup) {
      return true;
    }

    @Override
    String getTypeName() {
      return "equalitycondition";
    }

    @Override
    void writeAttributes(Document document, Element condElement) {
      condElement.setAttribute("pred", pred.toString());
    }
  }

  /**
   * Matches keys between an optional lower and upper limit and yields a single lookup per
   * prepareIteration; an absent side is null.
   */
  static class RangeCondition extends IndexCondition {
    private final Object lower;
    private final Object upper;
    private final boolean lowerComparisonInclusive;
    private final boolean upperComparisonInclusive;
    private boolean hasValues;
    /**
     * Expression id of the comparison that supplied each limit, or -1 when that side is absent;
     * bindResult reads fresh values through them.
     */
    private final int lowerPredIndex;
    private final int upperPredIndex;

    RangeCondition(int keyIndex,
                   int indexValueType,
                   PredicateValue lower,
                   PredicateValue upper,
                   ComparisonNode lowerComparison,
                   ComparisonNode upperComparison) {
      super(keyIndex, indexValueType);
      assert lowerComparison == null || lowerComparison.isLessThanOrEqual() || lowerComparison.isGreaterThanOrEqual();
      assert upperComparison == null || upperComparison.isComparison() || upperComparison.isRangeComparison();
      assert lower == null || lower.hasSingleValue();
      assert upper == null || upper.hasSingleValue();
      // A comparison node is read only for a side whose value is present, so it may be null when
      // that value is null.
      this.lowerPredIndex = lower == null ? -1 : lowerComparison.getExprId();
      this.upperPredIndex = upper == null ? -1 : upperComparison.getExprId();
      this.lower = lower != null ? toIndexKey(lower.getValue()) : null;
      this.upper = upper != null ? toIndexKey(upper.getValue()) : null;
      // An absent side counts as inclusive; a lower limit is inclusive for a greater-or-equal
      // comparison, an upper one only for a range comparison, so a greater-or-equal lower limit of
      // 5 admits key 5.
      lowerComparisonInclusive = lower == null || lowerComparison.isGreaterThanOrEqual();
      upperComparisonInclusive = upper == null || upperComparison.isRangeComparison();
    }

    RangeCondition(int keyIndex,
                   int indexValueType,
                   Object lower,
                   Object upper,
                   boolean lowerIncl,
                   boolean upperIncl,
                   int lowerPredIndex,
                   int upperPredIndex) {
      super(keyIndex, indexValueType);
      this.lower = lower;
      this.upper = upper;
      lowerComparisonInclusive = lowerIncl;
      upperComparisonInclusive = upperIncl;
      this.lowerPredIndex = lowerPredIndex;
      this.upperPredIndex = upperPredIndex;
    }

    @Override
    void prepareIteration(boolean ascending) {
      hasValues = true;
    }

    @Override
    IndexCondition bindResult(Session2 result) {
      Object newLower = lowerPredIndex == -1 ? null : toIndexKey(result.getPredicateValue(lowerPredIndex).getValue());
      Object newUpper = upperPredIndex == -1 ? null : toIndexKey(result.getPredicateValue(upperPredIndex).getValue());
      return new RangeCondition(keyIndex,
                                indexValueType,
                                newLower,
                                newUpper,
                                lowerComparisonInclusive,
                                upperComparisonInclusive,
                                lowerPredIndex,
                                upperPredIndex);
    }

    @Override
    boolean addToLookup(IndexLookup.LookupBuilder lookup) {
      // Cleared first, so the one lookup is used up even when this returns false.
      hasValues = false;
      // As in matchesKey, a positiveIntegerKey lower limit admits no key, so nothing is added.
      if (lower == positiveIntegerKey) {
        return false;
      }
      if (lower == nonPositiveIntegerKey) {
        // A nonPositiveIntegerKey lower limit excludes nothing and becomes a null bound flagged
        // unbounded, while a null lower limit is passed as a null bound without that flag.
        lookup.addLowerBound(keyIndex, null);
        lookup.setLowerUnbounded(true);
      } else {
        lookup.addLowerBound(keyIndex, lower);
      }

      // Returning here leaves the lower bound already in the builder.
      if (upper == nonPositiveIntegerKey) {
        return false;
      }
      if (upper == positiveIntegerKey) {
        lookup.addUpperBound(keyIndex, null);
        lookup.setUpperUnbounded(true);
      } else {
        lookup.addUpperBound(keyIndex, upper);
      }
      return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    boolean matchesKey(Object keyValue) {
      // Each limit is compared with the key, so cmp above zero means the lower limit exceeds it:
      // an exclusive lower limit 5 rejects key 5 (cmp 0) and keeps 6 (cmp -1), and an inclusive
      // upper limit 10 keeps 10 and rejects 11.
      if (lower != null) {
        if (lower == positiveIntegerKey) {
          return false;
        }
        if (lower != nonPositiveIntegerKey) {
          int cmp = ((Comparable<Object>) lower).compareTo(keyValue);
          if (lowerComparisonInclusive ? cmp > 0 : cmp >= 0) {
            return false;
          }
        }
      }
      if (upper != null) {
        if (upper == nonPositiveIntegerKey) {
          return false;
        }
        if (upper != positiveIntegerKey) {
          int cmp = ((Comparable<Object>) upper).compareTo(keyValue);
          if (upperComparisonInclusive ? cmp < 0 : cmp <= 0) {
            return false;
          }
        }
      }

      return true;
    }

    @Override
    boolean hasRemainingValues() {
      return hasValues;
    }

    @Override
    boolean configureLookup(IndexLookup.LookupBuilder lookup) {
      // Drops earlier bounds and derives exclusivity from the inclusive flags, so an absent side,
      // counted inclusive, is never exclusive.
      lookup.clearBounds();
      lookup.setLowerExclusive(!lowerComparisonInclusive);
      lookup.setUpperExclusive(!upperComparisonInclusive);
      return false;
    }

    @Override
    String getTypeName() {
      return "rangecondition";
    }

    @Override
    void writeAttributes(Document document, Element condElement) {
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
   * Matches string keys that begin with the predicate's string value; the single lookup uses that
   * prefix as both bounds.
   */
  static class StartsWithCondition extends IndexCondition {
    private final String prefix;
    private boolean hasValues;
    private final int predIndex;

    protected StartsWithCondition(int keyIndex, int indexValueType, int predIndex, PredicateValue pred) {
      super(keyIndex, indexValueType);
      prefix = pred.getValue().asString();
      this.predIndex = predIndex;
    }

    @Override
    boolean matchesKey(Object keyValue) {
      // Keys must be Strings; any other key type makes this cast throw ClassCastException.
      String string = (String) keyValue;
      return string.startsWith(prefix);

    }

    @Override
    boolean hasRemainingValues() {
      return hasValues;
    }

    @Override
    void prepareIteration(boolean ascending) {
      hasValues = true;
    }

    @Override
    IndexCondition bindResult(Session2 result) {
      return new StartsWithCondition(keyIndex, indexValueType, predIndex, result.getPredicateValue(predIndex));
    }

    @Override
    boolean addToLookup(IndexLookup.LookupBuilder lookup) {
      hasValues = false;
      lookup.addLowerBound(keyIndex, prefix);
      lookup.addUpperBound(keyIndex, prefix);
      return true;
    }

    @Override
    boolean configureLookup(IndexLookup.LookupBuilder lookup) {
      lookup.clearBounds();
      // Drops earlier bounds and hands the builder the position after this key component, so
      // keyIndex 0 gives 1.
      lookup.setPrefixUpperBound(keyIndex + 1);
      return false;
    }

    @Override
    String getTypeName() {
      return "startswithcondition";
    }

    @Override
    void writeAttributes(Document document, Element condElement) {
      condElement.setAttribute("prefix", prefix);
    }
  }

  /**
   * Matches every key, even a null one since apply is overridden, and yields one lookup with null
   * bounds on both sides at keyIndex.
   */
  static class ExistsCondition extends IndexCondition {
    /**
     * Starts true, so hasRemainingValues is false until prepareIteration clears it.
     */
    private boolean used = true;

    protected ExistsCondition(int keyIndex) {
      super(keyIndex, 0);
    }

    @Override
    public boolean apply(Object input) {
      return true;
    }

    @Override
    boolean matchesKey(Object keyValue) {
      return true;
    }

    @Override
    boolean hasRemainingValues() {
      return !used;
    }

    @Override
    void prepareIteration(boolean ascending) {
      used = false;
    }

    @Override
    IndexCondition bindResult(Session2 result) {
      return new ExistsCondition(keyIndex);
    }

    @Override
    boolean addToLookup(IndexLookup.LookupBuilder lookup) {
      used = true;
      lookup.addUpperBound(keyIndex, null);
      lookup.addLowerBound(keyIndex, null);
      return true;
    }

    @Override
    boolean configureLookup(IndexLookup.LookupBuilder lookup) {
      lookup.clearBounds();
      return false;
    }

    @Override
    String getTypeName() {
      return "existscondition";
    }

    @Override
    void writeAttributes(Document document, Element condElement) {
      condElement.setAttribute("used", Boolean.toString(used));
    }
  }
}
