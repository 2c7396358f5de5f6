package com.minetra.xquery.pathexpr;

import com.google.common.collect.Lists;
import com.minetra.core.index.IndexStatistics;
import com.minetra.core.index.MinetraIndex;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.pathexpr.debug.IndexComparisonsDebugListener;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * List of keys that will be used by a certain index lookup. Also remembers
 * which conditions are used to create this index lookup.
 */
public abstract class IndexKeyList {
  /**
   * the index where we are currently in the list of lookupsteps
   */
  protected int                                currentIndex = -1;
  /**
   * currentIndex stays -1 until markCurrent copies the current lookupCount into it.
   */
  protected final IndexMatch                   match;
  /** bits indicating which conditions participate is this look-up */
  private final BitSet                         conditionBits = new BitSet();
  protected final List<Pnode>            lookupSteps   = Lists.newArrayList();
  protected final List<Integer>                orderSpecs    = Lists.newArrayList();

  protected int                      lookupCount;
  protected int                         orderSpecCount;

  protected boolean                            selected;
  protected int                                lastIndex        = -1;

  protected final Set<Integer>                 orderSpecIndexes = new TreeSet<Integer>();
  protected PredicateHolder[]                  predicates;

  /**
   * @param match
   *          the index that should be used
   * @param predicates
   *          the predicates in this look-up
   */
  IndexKeyList(IndexMatch match, PredicateHolder[] predicates) {
    this.match = match;
    this.predicates = predicates;
  }

  abstract void applyOrderBy(com.minetra.xquery.pathexpr.debug.IndexOptimizerDebug iod, boolean implicitTimeZone);

  /** mark the current status as applied */
  void markCurrent() {
    currentIndex = lookupCount;
  }

  public List<Pnode> getLookupSteps() {
    return lookupSteps;
  }

  /**
   * @return the position of the added step
   */
  int addStep(Pnode expr, int orderSpecIndex) {
    // orderSpecIndexes is a sorted set, so a repeated order spec index is stored once. lookupSteps
    // keeps every step.
    lookupSteps.add(expr);
    orderSpecIndexes.add(orderSpecIndex);
    return lookupSteps.size() - 1;
  }

  /**
   * get the lookup step <code>idx</code>
   * 
   * @param idx
   * @return the idx'th lookup step
   */
  Pnode getStep(int idx) {
    return lookupSteps.get(idx);
  }

  /**
   * @return the conditions that this list satisfies
   */
  public BitSet getConditionBits() {
    // Returns the live set, not a copy; markCondition and callers change it in place.
    return conditionBits;
  }

  /**
   * Mark that this is a lookup for condition <code>index</code>
   * 
   * @param index
   *          the index of the condition to mark
   */
  void markCondition(int index) {
    conditionBits.set(index);
  }

  List<Integer> getOrderSpecs() {
    return orderSpecs;
  }

  public int getOrderSpecCount() {
    return orderSpecCount;
  }

  int getLastIndex() {
    return lastIndex;
  }

  public int getLookupCount() {
    return lookupCount;
  }

  void incrementLookupCount() {
    lookupCount++;
  }

  public IndexMatch getMatch() {
    return match;
  }

  /**
   * @return whether this list covers all conditions of <code>other</code> and
   *         is not worse than it
   */
  boolean supersedes(IndexKeyList other, IndexComparisonsDebugListener icd) {
    // Works on a clone, so other's bits are left untouched by andNot.
    BitSet otherConditions = other.getConditionBits();
    BitSet ocClone = (BitSet) otherConditions.clone();
    ocClone.andNot(conditionBits);
    // If other covers a condition this list lacks, this list cannot replace it.
    if (!ocClone.isEmpty()) {
      return false;
    }
    // Here this list covers a strict superset of other's conditions, so it wins without further
    // comparison.
    if (!otherConditions.equals(conditionBits)) {
      icd.recordMoreConditions(this, other);
      return true;
    }
    IKLSameConditionsComparator comp = new IKLSameConditionsComparator(icd);
    int c = comp.compare(this, other);
    if (c == -1) {
      return true;
    }
    if (c == 1) {
      return false;
    }
    // The comparison tied, so this list still replaces other.
    icd.recordSingleSurvivor(this, other);
    return true;
  }

  /**
   * Sort IndexKeyLists such that the most useful list is at the head
   * 
   * @param indexKeyList
   *          the list to sort
   * @param icd
   *          listener for the comparisons (for debugging)
   */
  static void sort(List<IndexKeyList> indexKeyList, IndexComparisonsDebugListener icd) {
    // Orders by IKLIntersectionComparator: the head is the list that compares lowest.
    if (indexKeyList.size() > 0) {
      IKLIntersectionComparator comp = new IKLIntersectionComparator(icd);
      Collections.sort(indexKeyList, comp);
    }
  }

  private static abstract class IKLComparatorBase implements Serializable, Comparator<IndexKeyList> {
    protected final IndexComparisonsDebugListener icd;

    IKLComparatorBase(IndexComparisonsDebugListener icd) {
      this.icd = icd;
    }

    /**
     * Precedence order: more order specs first; then, only when order specs exist, a non-implicit
     * match first; then a complete-path match first; then the subclass strategy; then higher
     * priority first; then, when both indexes are of type 4, lower root type first; finally an
     * implicit match first.
     */
    @Override
    public int compare(IndexKeyList o1, IndexKeyList o2) {
      int oss1 = o1.getOrderSpecCount();
      int oss2 = o2.getOrderSpecCount();
      if (oss1 < oss2) {
        icd.recordOrderStepsSatisfied(o2, o1);
        return 1;
      }
      if (oss1 > oss2) {
        icd.recordOrderStepsSatisfied(o1, o2);
        return -1;
      }
      IndexMatch m1 = o1.getMatch();
      IndexMatch m2 = o2.getMatch();
      if (oss1 > 0) {
        if (m1.isImplicit() && !m2.isImplicit()) {
          icd.recordIndexAlreadyOrdered(o2, o1);
          return 1;
        }
        if (!m1.isImplicit() && m2.isImplicit()) {
          icd.recordIndexAlreadyOrdered(o1, o2);
          return -1;
        }
      }
      boolean m1MatchesCompletePath = m1.isMatchesCompletePath();
      boolean m2MatchesCompletePath = m2.isMatchesCompletePath();
      if (m1MatchesCompletePath && !m2MatchesCompletePath) {
        icd.recordMatchesCompletePath(o1, o2);
        return -1;
      }
      if (!m1MatchesCompletePath && m2MatchesCompletePath) {
        icd.recordMatchesCompletePath(o2, o1);
        return 1;
      }
      // now compare with the algorithm of the subclass
      int sc = compareByStrategy(o1, o2);
      if (sc != 0) {
        return sc;
      }
      int p1 = m1.getPriority();
      int p2 = m2.getPriority();
      if (p1 < p2) {
        icd.recordPriority(o2, o1);
        return 1;
      }
      if (p2 < p1) {
        icd.recordPriority(o1, o2);
        return -1;
      }
      MinetraIndex ix1 = m1.getIndex();
      MinetraIndex ix2 = m2.getIndex();
      if (ix1.getType() == 4 && ix2.getType() == 4) {
        int type1 = m1.getRoot().getType();
        int type2 = m2.getRoot().getType();
        if (type1 < type2) {
          return -1;
        }
        if (type1 > type2) {
          return 1;
        }
      }
      // one is implicit, the other is not
      if (m1.isImplicit() && !m2.isImplicit()) {
        icd.recordPreferImplicit(o1, o2);
        return -1;
      }
      if (!m1.isImplicit() && m2.isImplicit()) {
        icd.recordPreferImplicit(o2, o1);
        return 1;
      }

      return 0;
    }

    /**
     * Compare based on selectivity
     */
    protected int compareSelectivity(IndexKeyList o1, IndexKeyList o2) {
      // A lower selectivity value is ranked first.
      double sel1 = o1.getSelectivity();
      double sel2 = o2.getSelectivity();
      if (sel1 < sel2) {
        icd.recordAccessedNodes(o1, o2, false, isSameConditions());
        return -1;
      }
      if (sel2 < sel1) {
        icd.recordAccessedNodes(o2, o1, false, isSameConditions());
        return 1;
      }
      icd.recordAccessedNodes(o1, o2, true, isSameConditions());
      return 0;
    }

    /**
     * compare based on algorithm
     * 
     * @return the comparison for this algorithm
     */
    abstract int compareByStrategy(IndexKeyList o1, IndexKeyList o2);

    /**
     * @return if this comparator is for lists with the same conditions
     */
    abstract boolean isSameConditions();
  }

  private static class IKLSameConditionsComparator extends IKLComparatorBase {

    IKLSameConditionsComparator(IndexComparisonsDebugListener icd) {
      super(icd);
    }

    @Override
    protected boolean isSameConditions() {
      return true;
    }

    @Override
    protected int compareByStrategy(IndexKeyList o1, IndexKeyList o2) {
      return compareSelectivity(o1, o2);
    }
  }

  private static class IKLIntersectionComparator extends IKLComparatorBase {

    IKLIntersectionComparator(IndexComparisonsDebugListener icd) {
      super(icd);
    }

    @Override
    protected boolean isSameConditions() {
      return false;
    }

    @Override
    protected int compareByStrategy(IndexKeyList o1, IndexKeyList o2) {
      // use the ratio of keys/node to decide the intersection
      // the lowest ratio should be first
      double ratio1 = o1.getMatch().getIndexStatistics().getKeysPerNodeRatio();
      double ratio2 = o2.getMatch().getIndexStatistics().getKeysPerNodeRatio();
      if (ratio1 < ratio2) {
        icd.recordQualifyingNodes(o1, o2, false, isSameConditions());
        return -1;
      }
      if (ratio2 < ratio1) {
        icd.recordQualifyingNodes(o2, o1, false, isSameConditions());
        return 1;
      }
      return compareSelectivity(o1, o2);
    }
  }

  /**
   * @return the estimated selectivity of this index match
   */
  public double getSelectivity() {
    // Reads only the first lookup step, so at least one step must have been added before this is
    // called.
    IndexStatistics stats = match.getIndexStatistics();
    Pnode ils = lookupSteps.get(0);
    if (ils.matchesNode() || ils.hasSubPath() && ils.getSubPath().isSelfOnlyPath()) {
      return stats.getNumberOfNodes();
    }
    if (ils.isKeyComparison()) {
      return stats.getKeysPerNodeRatio();
    }

    // For a mix, the two estimates are averaged. For example, 100 nodes and a ratio of 3 give (100
    // + 3) / 2 = 51.5.
    return (stats.getNumberOfNodes() + stats.getKeysPerNodeRatio()) / 2d;

  }

  abstract void addRangeLimit(ValueComparisonStep comparison, int predicateIndex);

  abstract IndexLookupBase createExecutor(ExprInfo exprInfo, QueryContext2 queryContext, PathStepNode addPathStep, ExternalOptimizerDebugIf externalOptimizerDebug);
}
