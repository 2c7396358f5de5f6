/*
 * Abstract candidate for serving path steps from one index match: it gathers the lookup steps the
 * index can answer, marks the condition positions it covers in a bit set, and tracks order-spec
 * coverage, while subclasses apply predicate steps and build the step result. Candidates are
 * ranked against each other: isPreferredOver compares condition coverage first and falls back to a
 * cost-based comparator, and sortByPreference orders a list with a comparator that weighs order
 * specs, explicit or implicit index, complete path, selectivity, priority and root spec type.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.collect.Lists;
import com.minetra.core.index.IndexStatistics;
import com.minetra.core.index.MinetraIndex;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.debug.IndexKeyListDebug;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class IndexKeyList {
  /**
   * Stays -1 until commitLookupCount copies lookupStepCount into it.
   */
  protected int        committedLookupCount = -1;
  protected final IndexMatch indexMatch;
  /**
   * One bit per covered condition position; getConditionBits hands out this live set, not a copy.
   */
  private final BitSet conditionBits         = new BitSet();
  protected final List<Pnode> lookupSteps              = Lists.newArrayList();
  protected final List<Integer> conditionPositions       = Lists.newArrayList();
  /**
   * Raised only by incrementLookupStepCount; addLookupStep leaves it unchanged.
   */
  protected int        lookupStepCount;
  protected int        orderSpecCount;
  protected boolean    matchesAllSteps;
  protected int        lastOrderSpecIndex   = -1;
  /**
   * A TreeSet, so repeated order-spec indexes collapse and iterate in ascending order.
   */
  protected final Set<Integer> orderSpecIndexes     = new TreeSet<Integer>();
  protected PredicateValue[] predicates;

  IndexKeyList(IndexMatch match, PredicateValue[] preds) {
    indexMatch = match;
    predicates = preds;

    MinetraIndex index = match.getIndex();
    IndexStatistics indexStatistics = match.getIndexStatistics();
    // The match's statistics go through updateStatistics here, before getEstimatedCost or the
    // comparators read them.
    index.updateStatistics(indexStatistics);
  }

  void commitLookupCount() {
    committedLookupCount = lookupStepCount;
  }

  public List<Pnode> getLookupSteps() {
    return lookupSteps;
  }

  int addLookupStep(Pnode lookupStep, int orderSpecIndex) {
    lookupSteps.add(lookupStep);
    orderSpecIndexes.add(orderSpecIndex);
    // The returned value is the new step's position in lookupSteps.
    return lookupSteps.size() - 1;
  }

  public BitSet getConditionBits() {
    return conditionBits;
  }

  void markCondition(int idx) {
    conditionBits.set(idx);
  }

  List<Integer> getConditionPositions() {
    return conditionPositions;
  }

  public int getOrderSpecCount() {
    return orderSpecCount;
  }

  int getLastOrderSpecIndex() {
    return lastOrderSpecIndex;
  }

  public int getLookupStepCount() {
    return lookupStepCount;
  }

  void incrementLookupStepCount() {
    lookupStepCount++;
  }

  public IndexMatch getIndexMatch() {
    return indexMatch;
  }

  /**
   * This list loses if other covers any condition this lacks and wins if it covers a strict
   * superset; for example {0,1} beats {0}, while {0,2} loses to {0,1} because bit 1 is missing.
   * Equal sets go to the same-conditions comparator.
   */
  boolean isPreferredOver(IndexKeyList other, IndexKeyListDebug icd) {
    BitSet otherConditions = other.getConditionBits();
    BitSet diff = (BitSet) otherConditions.clone();
    diff.andNot(conditionBits);
    if (!diff.isEmpty()) {
      return false;
    }

    if (!otherConditions.equals(conditionBits)) {
      icd.logConditionSupersetPreference(this, other);
      return true;
    }

    IKLSameConditionsComparator comparator = new IKLSameConditionsComparator(icd);
    int comparison = comparator.compare(this, other);
    if (comparison == -1) {
      return true;
    }
    if (comparison == 1) {
      return false;
    }

    // A full tie goes to this list.
    icd.logSameConditionsPreference(this, other);
    return true;
  }

  /**
   * The comparator returns -1 when its first list is preferred, so the most preferred lists end up
   * first; an empty list is left as it is.
   */
  static void sortByPreference(List<IndexKeyList> lists, IndexKeyListDebug icd) {
    if (lists.size() > 0) {
      IKLIntersectionComparator comparator = new IKLIntersectionComparator(icd);
      Collections.sort(lists, comparator);
    }
  }

  /**
   * Needs at least one lookup step, since get(0) throws on an empty list. A filter or simple node
   * condition first costs the full node count, an equality test the nodes-per-key ratio, anything
   * else their mean, so 1000 nodes and ratio 4 give 502.0.
   */
  public double getEstimatedCost() {
    IndexStatistics statistics = indexMatch.getIndexStatistics();
    Pnode firstLookupStep = lookupSteps.get(0);
    if (firstLookupStep.isFilterStep()
        || (firstLookupStep.hasNodeCondition() && firstLookupStep.asNodeCondition().isSimpleCondition())) {
      return statistics.getNumberOfNodes();
    }

    if (firstLookupStep.isEqualityTest()) {
      return statistics.getNodesPerKeyRatio();
    }

    return (statistics.getNumberOfNodes() + statistics.getNodesPerKeyRatio()) / 2.0;
  }

  abstract void applyPredicateStep(ComparisonNode predicateStep, int conditionPosition);

  abstract DatafileRef createStepResult(ExprInfo context, XQueryContext xqc, PathStep2 step, ExternalOptimizerDebugIf optimizerDebug);

//===============================================
// Comparator.
//===============================================

  private static abstract class IKLComparatorBase implements Serializable, Comparator<IndexKeyList> {
    protected final IndexKeyListDebug icd;

    IKLComparatorBase(IndexKeyListDebug icd) {
      this.icd = icd;
    }

    @Override
    public int compare(IndexKeyList list1, IndexKeyList list2) {
      int oss1 = list1.getOrderSpecCount();
      int oss2 = list2.getOrderSpecCount();
      if (oss1 < oss2) {
        icd.logOrderSpecPreference(list2, list1);
        return 1;
      }
      if (oss1 > oss2) {
        icd.logOrderSpecPreference(list1, list2);
        return -1;
      }

      IndexMatch match1 = list1.getIndexMatch();
      IndexMatch match2 = list2.getIndexMatch();

      // When order specs exist, prefer explicit indices.
      if (oss1 > 0) {
        if (match1.isImplicit() && !match2.isImplicit()) {
          icd.logExplicitIndexPreference(list2, list1);
          return 1;
        }
        if (!match1.isImplicit() && match2.isImplicit()) {
          icd.logExplicitIndexPreference(list1, list2);
          return -1;
        }
      }

      // Complete path matches are preferred.
      boolean matchesCompletePath1 = match1.isMatchesCompletePath();
      boolean matchesCompletePath2 = match2.isMatchesCompletePath();
      if (matchesCompletePath1 && !matchesCompletePath2) {
        icd.logCompletePathPreference(list1, list2);
        return -1;
      }
      if (!matchesCompletePath1 && matchesCompletePath2) {
        icd.logCompletePathPreference(list2, list1);
        return 1;
      }

      int selectivityComparison = compareSelectivity(list1, list2);
      if (selectivityComparison != 0) {
        return selectivityComparison;
      }

      int priority1 = match1.getPriority();
      int priority2 = match2.getPriority();
      if (priority1 < priority2) {
        icd.logPriorityPreference(list2, list1);
        return 1;
      }
      if (priority2 < priority1) {
        icd.logPriorityPreference(list1, list2);
        return -1;
      }

      MinetraIndex index1 = match1.getIndex();
      MinetraIndex index2 = match2.getIndex();
      // The lower root spec type wins here, and this branch writes no log entry.
      if (index1.getType() == 4 && index2.getType() == 4) {
        int type1 = match1.getRootSpec().getType();
        int type2 = match2.getRootSpec().getType();
        if (type1 < type2) {
          return -1;
        }
        if (type1 > type2) {
          return 1;
        }
      }

      // As a last tie-breaker, prefer implicit indices above explicit ones.
      if (match1.isImplicit() && !match2.isImplicit()) {
        icd.logImplicitIndexPreference(list1, list2);
        return -1;
      }
      if (!match1.isImplicit() && match2.isImplicit()) {
        icd.logImplicitIndexPreference(list2, list1);
        return 1;
      }

      // At this point, just accept that both are equal as far as the optimizer's concerned.
      return 0;
    }

    /**
     * The lower estimated cost wins; an exact tie is logged as equal and returns 0.
     */
    protected int compareByRatio(IndexKeyList list1, IndexKeyList list2) {
      double ratio1 = list1.getEstimatedCost();
      double ratio2 = list2.getEstimatedCost();
      if (ratio1 < ratio2) {
        icd.logCostComparison(list1, list2, false, usesSameConditions());
        return -1;
      }
      if (ratio2 < ratio1) {
        icd.logCostComparison(list2, list1, false, usesSameConditions());
        return 1;
      }
      icd.logCostComparison(list1, list2, true, usesSameConditions());
      return 0;
    }

    abstract boolean usesSameConditions();

    abstract int compareSelectivity(IndexKeyList list1, IndexKeyList list2);
  }

  /**
   * Used by isPreferredOver, where both lists cover the same conditions, so selectivity is the
   * estimated cost alone.
   */
  private static class IKLSameConditionsComparator extends IKLComparatorBase {

    IKLSameConditionsComparator(IndexKeyListDebug icd) {
      super(icd);
    }

    @Override
    protected boolean usesSameConditions() {
      return true;
    }

    @Override
    protected int compareSelectivity(IndexKeyList list1, IndexKeyList list2) {
      return compareByRatio(list1, list2);
    }

  }

  /**
   * Used by sortByPreference: the lower nodes-per-key ratio wins first, and only an equal ratio
   * falls back to the estimated cost.
   */
  private static class IKLIntersectionComparator extends IKLComparatorBase {

    IKLIntersectionComparator(IndexKeyListDebug icd) {
      super(icd);
    }

    @Override
    protected boolean usesSameConditions() {
      return false;
    }

    @Override
    protected int compareSelectivity(IndexKeyList list1, IndexKeyList list2) {
      IndexStatistics stats1 = list1.getIndexMatch().getIndexStatistics();
      IndexStatistics stats2 = list2.getIndexMatch().getIndexStatistics();
      double ratio1 = stats1.getNodesPerKeyRatio();
      double ratio2 = stats2.getNodesPerKeyRatio();
      if (ratio1 < ratio2) {
        icd.logSelectivityComparison(list1, list2, false, usesSameConditions());
        return -1;
      }
      if (ratio2 < ratio1) {
        icd.logSelectivityComparison(list2, list1, false, usesSameConditions());
        return 1;
      }
      return compareByRatio(list1, list2);
    }

  }
}
