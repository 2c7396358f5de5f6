/*
 * Static helpers for sub-path step sequences: parsing path strings and field names into steps,
 * rendering steps as XPath text or as field-path strings, and validating sub-path configurations.
 * selectMostSpecific filters candidate sub-paths through matchesSubPath and ranks the survivors
 * with compareSpecificity, which scores each path with weightOf. appendAttributeStep uses
 * ConcatIterable and ConcatIterator to append an attribute step as a lazy view instead of building
 * a new list. Every member is static and holds no mutable state.
 */
package com.minetra.lucene.subpath;

import com.google.common.collect.ImmutableList;
import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.PathStep.PathNodeType;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.util.ImmutableTrie;
import com.minetra.xquery.pathexpr.PathStepImpl;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.slf4j.Logger;

public final class SubPathUtils {
  private static final Logger LOGGER = Loggers.getQueryLogger();
  private static final String WILDCARD = "*";
  public static final QName WILDCARD_QNAME = new QName(WILDCARD);
  /** field prefix, indicates position for field name */
  public static final String FIELD_PREFIX = "<>";
  /** field prefix, indicates position for field name */
  public static final String FIELD_PREFIX_PATH = "<>/";
  public static final int FLAGS = 2;
  /** Marker step with an empty name; it is only equal to itself */
  public static final PathStep EMPTY_STEP = new PathStep() {
    private final QName name = new QName("");
    @Override
    public QName getQName() {
      return name;
    }

    @Override
    public PathStep.PathNodeType getPathNodeType() {
      return PathNodeType.CHILD;
    }

    @Override
    public int getPosition() {
      return 0;
    }

    // A constant hash agrees with identity equality, since only this instance ever compares equal
    // to it.
    @Override
    public int hashCode() {
      return 0;
    }

    @Override
    public boolean equals(Object o) {
      return o == this;
    }    
    
    @Override
    public String toString() {
      return this.name.toString();
    }
  };

  private SubPathUtils() {

  }

  public static Iterable<PathStep> parseSteps(String path) {
    return parseStepsAllowingPrefixes(path, false);
  }

  public static Iterable<PathStep> parseStepsAllowingPrefixes(String path, boolean allowPrefixes) {
    return new PathExpressionParser(path, 0, allowPrefixes).parse3();
  }

  /**
   * Returns null when fieldName is null or lacks FIELD_PREFIX, so callers must check the result;
   * names in the form toFieldPath emits start with that prefix.
   */
  public static Iterable<PathStep> parseFieldSteps(String fieldName) {
    if (fieldName != null && fieldName.startsWith(FIELD_PREFIX)) {
      return new PositionParser(fieldName).parse3();
    }
        
    return null;
  }

  private static void appendStep(PathStep step, boolean usePos, StringBuilder sb) {
    final QName name = step.getQName();
    final PathNodeType nodeType = step.getPathNodeType();
    final int pos = step.getPosition();
    if (name != null) {
      if (nodeType == PathStep.PathNodeType.ATTRIBUTE) {
        sb.append('@');
      }
      // A name with "*" as both namespace and local part is written as WILDCARD_QNAME, which
      // prints as plain "*" rather than the braced namespace form.
      if (WILDCARD.equals(name.getNamespaceURI()) && WILDCARD.equals(name.getLocalPart())) {
        sb.append(WILDCARD_QNAME);
      } else {
        sb.append(name.toString());
      }
      sb.append('<');
      // Negative positions, or any position when usePos is false, are written as 0.
      if (pos >= 0 && usePos) {
        sb.append(pos);
      } else {
        sb.append('0');
      }
      sb.append('>');
      if (nodeType == PathStep.PathNodeType.DESCENDANT_OR_SELF) {
        sb.append('/');
      }
    }
    sb.append('/');    
  }

  public static String toXPath(Iterable<PathStep> steps, boolean leadingSlash, boolean positions) {
    final StringBuilder sb = new StringBuilder();
    if (leadingSlash) {
      sb.append('/');
    }
    for (PathStep ps : steps) {
      final QName name = ps.getQName();
      final PathStep.PathNodeType nodeType = ps.getPathNodeType();
      if (name != null) {
        if (nodeType == PathStep.PathNodeType.ATTRIBUTE) {
          sb.append('@');
        }
        sb.append(name.toString());
        if (positions && ps.getPosition() > -1) {
          sb.append('[').append(ps.getPosition()).append(']');
        }
        sb.append('/');
      }
    }
    LOGGER.trace("convertToXPath {}", sb);
    return sb.toString();
  }

  /**
   * Returns null when no candidate matches, otherwise one or two entries, most specific first.
   * Because ties use >= 0, a later candidate of equal weight displaces an earlier one.
   */
  public static Iterable<PathInfo> selectMostSpecific(Iterable<PathStep> steps, Iterable<PathInfo> subPaths,
      boolean needSecondMostSpecific) {
    PathInfo mostSpecificPathInfo = null;
    PathInfo secondMostSpecificPathInfo = null;
    Iterable<PathStep> mostSpecificPathSteps = null;
    Iterable<PathStep> secondMostSpecificPathSteps = null;
    for (PathInfo pathInfo : subPaths) {
      Iterable<PathStep> spSteps = pathInfo.getPathSteps();
      if (matchesSubPath(spSteps, steps)) {
        // compareSpecificity ranks any path above null, so the first match always takes the top
        // slot and pushes the previous holder into second place.
        if (compareSpecificity(spSteps, mostSpecificPathSteps) >= 0) {
          secondMostSpecificPathInfo = mostSpecificPathInfo;
          secondMostSpecificPathSteps = mostSpecificPathSteps;
          mostSpecificPathSteps = spSteps;
          mostSpecificPathInfo = pathInfo;
        } else {
          if (needSecondMostSpecific && compareSpecificity(spSteps, secondMostSpecificPathSteps) >= 0) {
            secondMostSpecificPathInfo = pathInfo;
            secondMostSpecificPathSteps = spSteps;
          }
        }
      }
    }
    if (mostSpecificPathInfo == null) {
      return null;
    } else if (needSecondMostSpecific && secondMostSpecificPathInfo != null) {
      return ImmutableList.of(mostSpecificPathInfo, secondMostSpecificPathInfo);
    } else {
      return ImmutableList.of(mostSpecificPathInfo);
    }
  }
  

  
  

  private static boolean matchesSubPath(Iterable<PathStep> subpath, Iterable<PathStep> path) {
    if (isDescendantOrSelfWildcard(subpath) && !path.iterator().hasNext()) {
      // An empty path matches a descendant-or-self wildcard sub-path.
      return true;
    }
    // The sub-path matches when the matcher yields at least one result.
    Iterator<ImmutableTrie<PathStep, Void>> it = SubPathMatcher.matchPaths(subpath, path,
            SubPathMatcher.asymmetricComparator, SubPathMatcher.getTrieSerializer(), false);
    return it.hasNext();
  }

  public static int compareSpecificity(Iterable<PathStep> first, Iterable<PathStep> second) {
    if (first == null) {
      return second == null ? 0 : -1;
    }
    if (second == null) {
      return 1;
    }
    final int firstWeight = weightOf(first);
    final int secondWeight = weightOf(second);
    if (firstWeight == secondWeight) {
      return 0;
    }
    return firstWeight > secondWeight ? 1 : -1;
  }
  
  
  private static int weightOf(Iterable<PathStep> path) {
    int priority = 0;
    for (PathStep step : path) {
      final PathNodeType type = step.getPathNodeType();
      if (type == PathNodeType.DESCENDANT || type == PathNodeType.DESCENDANT_OR_SELF) {
        priority = priority - 20;
      } else {
        final QName name = step.getQName();
        // A name with "*" as both namespace and local part is not equal to WILDCARD_QNAME, so it
        // falls through to the next branch and scores +5.
        if (WILDCARD_QNAME.equals(name)) {
          priority = priority - 5;
        } else if (WILDCARD.equals(name.getLocalPart()) || WILDCARD.equals(name.getNamespaceURI())) {
          priority = priority + 5;
        } else {
          priority = priority + 10;
        }
      }
    }
    return priority;
  }
  
  /**
   * True only for exactly two steps: a descendant-or-self step followed by a child step named "*".
   */
  private static boolean isDescendantOrSelfWildcard(Iterable<PathStep> steps) {
    Iterator<PathStep> it = steps.iterator();
    if (!it.hasNext()) {
      return false;
    } // else next step exists...
    if (it.next().getPathNodeType() != PathNodeType.DESCENDANT_OR_SELF) {
      return false;
    }
    if (!it.hasNext()) {
      return false;
    } // else next step exists...
    // check if next step is wildcard
    final PathStep next = it.next();
    if (!isWildcardChild(next)) {
      return false;
    }
    // check if this is the last step
    return !it.hasNext();
  }

  /**
   * Checks if the pathStep is a PathNodeType.CHILD step with * as QName
   *
   * @param step step to check
   * @return true if the pathStep is a wildcard child step, otherwise false
   */
  private static boolean isWildcardChild(PathStep step) {
    return step.getPathNodeType() == PathNodeType.CHILD && WILDCARD_QNAME.equals(step.getQName());
  }
  
  
  public static String toFieldPath(Iterable<PathStep> pathSteps) {
    final StringBuilder result = new StringBuilder().append(FIELD_PREFIX_PATH);
    if (pathSteps != null) {
      for (PathStep step : pathSteps) {
        appendStep(step, true, result);
      }
    }
    return result.toString();
  }
  
  
  public static Iterable<PathStep> appendAttributeStep(ExternallyOptimizableConditionIf condition,
      Iterable<PathStep> pathSteps) {
    // When the condition carries no name, the path is returned unchanged; otherwise the input is
    // wrapped, not modified.
    final QName attrName = condition.getQName();
    if (attrName == null) {
      return pathSteps;
    }
    return new ConcatIterable<PathStep>(pathSteps,
        new PathStepImpl(attrName, PathNodeType.ATTRIBUTE));
  }
  /**
   * @param steps the path to check
   * @return true if the last element of the path is an PathNodeType.ATTRIBUTE step
   */
  public static boolean hasAttributeStep(Iterable<PathStep> steps) {
    // Returns at the first attribute step; with assertions enabled, the assert requires that step
    // to end the path.
    for (Iterator<PathStep> it = steps.iterator(); it.hasNext();) {
      final PathStep step = it.next();
      if (step.getPathNodeType() == PathNodeType.ATTRIBUTE) {
        assert !it.hasNext();
        return true;
      }
    }
    return false;
  }
  
  /**
   * Check if the given path selects a namespace declaration attribute.
   * @param steps path to check
   * @return true if the path is meant select a namespace declaration
   */
  public static boolean isNamespaceDeclarationPath(Iterable<PathStep> steps) {
    for (Iterator<PathStep> it = steps.iterator(); it.hasNext();) {
      final PathStep step = it.next();
      if (step.getPathNodeType() == PathNodeType.ATTRIBUTE) {
        final QName qName = step.getQName();
        // Matches attributes in the xmlns namespace URI, such as xmlns:p, and the unprefixed
        // attribute named xmlns.
        if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(qName.getNamespaceURI())
                || (XMLConstants.DEFAULT_NS_PREFIX.equals(qName.getNamespaceURI()) && XMLConstants.XMLNS_ATTRIBUTE.equals(qName.getLocalPart()))) {
          assert !it.hasNext();
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Walks both sequences in step and returns true once pfx is used up. An empty pfx is a prefix of
   * any sequence, [a,b] is a prefix of [a,b,c], and [a,b,c] is not a prefix of [a,b]. Identical
   * references skip the comparator.
   */
  public static <T> boolean isPrefixOf(Iterable<T> pfx, Iterable<T> seq, Comparator<? super T> comparator) {
    // doesn't handle null equality.
    if (pfx == null || seq == null) {
      return false;
    }
    Iterator<T> pfxIt = pfx.iterator();
    for (Iterator<T> seqIt = seq.iterator();
            pfxIt.hasNext() && seqIt.hasNext();) {
      final T a = pfxIt.next();
      final T b = seqIt.next();
      if (a != b && comparator.compare(a, b) != 0) {
        return false;
      }
    }
    return !pfxIt.hasNext();
  }

  /**
   * Throws INVALID_INPUT_ERROR for any code outside the listed cases.
   */
  public static void validateIndexType(final int type) {
    // index type codes that a sub-path may use
    switch (type) {
      case MinetraIndexIf.TYPE_STRING:
      case MinetraIndexIf.TYPE_INT:
      case MinetraIndexIf.TYPE_LONG:
      case MinetraIndexIf.TYPE_FLOAT:
      case MinetraIndexIf.TYPE_DOUBLE:
      case MinetraIndexIf.TYPE_DATE_TIME:
      case MinetraIndexIf.TYPE_DATE:
      case MinetraIndexIf.TYPE_TIME: {
        break;
      }
      default: {
        throw new MinetraException(MinetraException.INVALID_INPUT_ERROR, "Invalid type " + type
                + "Valid types are MinetraIndexIf.TYPE_*"
                + " except TYPE_DAY_TIME_DURATION and TYPE_YEAR_MONTH_DURATION");
      }
    }
  }

  /**
   * Checks run in order: null configuration, then index type, then the parsed path, so a bad type
   * is reported before the path is parsed.
   */
  public static void validateSubPath(String path, MinetraSubPathIf subPath) {
    if (subPath == null) {
      throw new MinetraException(MinetraException.INVALID_INPUT_ERROR,
              "Cannot have null values as SubPath configuration");
    }
    validateIndexType(subPath.getType());
    Iterable<PathStep> parsed = parseSteps(path);
    if (isNamespaceDeclarationPath(parsed)) {
      throw new MinetraException(MinetraException.INVALID_SUBPATH,
              "Sub-path cannot refer to a namespace declaration: " + path);
    }
  }

  
  /**
   * Either part may be null and is then treated as empty. Each iterator() call returns a fresh
   * ConcatIterator, so the view can be walked again if its parts allow it.
   */
  public static class ConcatIterable<T> implements Iterable<T> {
    private final Iterable<T> first;
    private final Iterable<T> second;

    public ConcatIterable(Iterable<T> one, Iterable<T> two) {
      this.first = one;
      this.second = two;
    }

    /**
     * A null item leaves only the first sequence.
     */
    public ConcatIterable(Iterable<T> one, T nextItem) {
      this(one, nextItem == null ? null : ImmutableList.of(nextItem));
    }


    @Override
    public Iterator<T> iterator() {
      return new ConcatIterator<T>(first == null ? null : first.iterator(),
              second == null ? null : second.iterator());
    }

    @Override
    public String toString() {
      // Joins the parts' own string forms with no separator.
      final StringBuilder result = new StringBuilder();
      if (first != null) {
        result.append(first);
      }
      if (second != null) {
        result.append(second);
      }
      return result.toString();
    }
  }

  public static class ConcatIterator<T> implements Iterator<T> {
    private final Iterator<T> first;
    private final Iterator<T> second;
    /**
     * Counts the sources taken so far: 0 means none, 1 means first, 2 means second; above 1
     * nothing is left.
     */
    private int stage;
    /**
     * Source being read; null means the next source must be fetched.
     */
    private Iterator<T> current;

    public ConcatIterator(Iterator<T> one, Iterator<T> two) {
      this.first = one;
      this.second = two;
    }

    @Override
    public boolean hasNext() {
      while (true) {
        // A null or exhausted source is dropped and the next one fetched. With first null and
        // second [x], the null first is skipped, second reports x, and once x is consumed stage is
        // 2, so the result is false.
        if (current == null) {
          if (stage > 1) {
            return false;
          }
          current = (stage == 0 ? first : second);
          stage++;
          continue;
        }
        if (current.hasNext()) {
          return true;
        }
        current = null;
      }
    }

    @Override
    public T next() {
      // Calling hasNext first moves current past exhausted sources before next is read from it.
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      assert current != null;
      return current.next();
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
