package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.MinetraElementNameIndex;
import com.minetra.core.index.MinetraIndexList;
import com.minetra.xquery.pathexpr.IndexMatch;
import com.minetra.xquery.pathexpr.InodeWithPlan;
import com.minetra.xquery.pathexpr.PnodePath;
import com.minetra.xquery.types.XQueryValueIf;

import javax.xml.namespace.QName;

/**
 * Root class of the debug output of the path expression optimizer
 *
 */
public interface PathExpressionDebug
{
    /**
     * Adds repeated input parameters for debug output
     *  
     * @param top The top parameter
     */
    public void addDebugForTopParameter(XQueryValueIf top);

    /**
     * Adds repeated input parameters for debug output
     *
     * @param initialindexlistsize The initial index list size
     */
    public void addDebugForInitialIndexListSize(int initialindexlistsize);

    /**
     * Adds repeated input parameters for debug output
     * 
     * @param topLevel If this is a top level expression
     */
    public void addDebugForTopLevelParameter(boolean topLevel);

    /**
     * Adds repeated input parameters for debug output
     * 
     * @param indexMatch The inital index match
     */
    public void addDebugForInitialIndexMatch(IndexMatch indexMatch);

    /**
     * Adds repeated input from the intial indexMatch, for debug output
     * 
     * @param indexlist The index list matches for the inital index match
     */
    public void addDebugForIndexList(MinetraIndexList indexlist);

    /**
     * Adds described output for the element name index search, for debug output
     * 
     * @param nodenameTest The element name index search node test
     * @param usable Whether the element name index applies
     * @param nameindex The element name index, if applicable
     */
    void addDebugForElementNameIndexSearch(QName nodenameTest, boolean usable, MinetraElementNameIndex nameindex);

    /**
     * Adds output for the selected plan description for the indexes
     * 
     * @param initialindex   The initial index path
     * @param optimizedindex The optimized index path
     * @param node     The node that is connected to the indexplan
     */
    public void addDebugForSelectedPlan(InodeWithPlan initialindex, InodeWithPlan optimizedindex, PnodePath node);

    //------------------------------------------------------------

    /**
     * Returns a plan or lookup node debug object
     * 
     * @param newMatch The new (to be created) index match
     * @param indexMatch The input index match from which we start this step
     * @param pnodePath The pnodePath
     * @param nameindex The nameIndex, if applicable
     * @return The plan or lookup node debug object
     */
    PlanOrLookupNodeDebug getPlanOrLookupNodeDebug(
            IndexMatch newMatch,
            IndexMatch indexMatch,
            PnodePath  pnodePath,
            MinetraElementNameIndex nameindex);

    //------------------------------------------------------------
    
    /**
     * Sets the end time
     */
    public void setEndTime();
}
