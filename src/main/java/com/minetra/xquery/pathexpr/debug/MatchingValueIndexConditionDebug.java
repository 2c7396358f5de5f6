/*
 * Debug recorder for matching path steps to value indexes. It receives callbacks as lookup steps
 * are added to a match, as a match stops, as implicit index matches start and as indexes are
 * ANDed, and through IndexPlanBuildingDebug it also takes the condition-setting and
 * condition-ANDing callbacks.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.PISpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.xquery.pathexpr.ImplicitIndexMatch;
import com.minetra.xquery.pathexpr.IndexKeyList;
import com.minetra.xquery.pathexpr.IndexMatch;
import com.minetra.xquery.pathexpr.InodeIntersect;
import com.minetra.xquery.pathexpr.InodeWithPlan;
import com.minetra.xquery.pathexpr.Pnode;
import com.minetra.xquery.pathexpr.PnodeComparison;

import java.util.List;

public interface MatchingValueIndexConditionDebug extends IndexPlanBuildingDebug {
    void addDebugForAddingLookupStepToMatch(IndexKeyList keys, PISpec keySpec, List<Pnode> steps);

    void addDebugForStoppingMatchOnIndex(IndexMatch indexMatch, IndexKeyList indexKeys, Pnode startingPoint, PISpec keySpec, List<Pnode> steps);

    /**
     * The create methods hand out separate recorders for value comparisons, order-by keys and
     * index comparisons.
     */
    ValueComparisonMatchesDebug createValueComparisonMatchesDebug(MinetraIndex index, boolean isSorted, PISpec domIndexSpec, PnodeComparison valueComparison);

    OrderByDebug createOrderByDebug(IndexKeyList keys);

    IndexComparisonsDebug createIndexComparisonsDebug();

    void addDebugForStartingImplicitIndexMatch(ImplicitIndexMatch implicitIndexMatch, List<Pnode> steps);

    /**
     * External optimizer debug data is attached to an implicit index match together with its
     * steps.
     */
    void addExternalOptimizerDebug(ImplicitIndexMatch implicitIndexMatch, ExternalOptimizerDebugIf externalOptimizerDebug, List<Pnode> steps);

    void addDebugForANDingIndexes(InodeWithPlan inode, InodeIntersect intersect);

    boolean isEnabled();

    void addDebugForAddingConditionToLookupNode(Pnode step, InodeWithPlan foundInode);
}
