package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.MinetraIndexList;
import com.minetra.dom.DomLibraryChild;
import com.minetra.xquery.pathexpr.InodeWithPlan;
import com.minetra.xquery.pathexpr.PnodePath;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Interface for output of query plan debug
 */
public interface QueryPlanDebug {

    /** Return debug for a value comparison */
    public ValueComparisonMatchesDebug getValueComparisonMatchesDebug(MinetraIndex xi, boolean usedIndex);

    /** Prints debug info that must be done at beginning of TopInode level */
    public void printTopLevelDebug(DomLibraryChild lc, MinetraIndexList indexlist);

    /** Print selected query plan */
    public
    void printSelectedPlan(InodeWithPlan initialIndexPlan, final InodeWithPlan optimizedIndexPlan  , PnodePath walkRoot);

    /** Debug where no plan with indexes found */
    public abstract void printNoQueryPlanWithIndexesFound(XQueryValueIf top, boolean topLevel);

}
