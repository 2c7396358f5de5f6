package com.minetra.xquery.pathexpr.debug;

import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.xquery.pathexpr.InodePair;
import com.minetra.xquery.pathexpr.InodePathStep;
import com.minetra.xquery.pathexpr.InodeWithPlan;
import com.minetra.xquery.pathexpr.PnodeOr;
import com.minetra.xquery.pathexpr.PnodePath;

import java.util.List;

/**
 * Debug output for building a plan or lookup node
 */
public interface PlanOrLookupNodeDebug
    extends IndexPlanBuildingDebug
{
    /**
     * Adds an explanation as to why the analysis was abandoned by this method having been called
     * 
     * @param explanation The explanation for not improving the plan
     */
    public void setExplanation(String explanation);
    
    /**
     * Sets a new plan
     * 
     * @param plan The InodePair describing the new plan
     */
    public void setPlan(InodePair plan);

    /**
     * Returns a new matching value index condition debug element
     * @return An opaque matching value index condition debug object
     */
    public MatchingValueIndexConditionDebug getMatchingValueIndexConditionDebug();
    
    /**
     * Returns an AbstractExecution debug object
     * @return An opaque AbstractExecution debug object
     */
    public ExternalOptimizerDebugIf getExecutionDebug();
    
    /**
     * The Lookup Plan has been installed on N, I, and Q
     * 
     * @param indexplan The InodeWithPlan
     * @param is        The installed InodePathStep for node N
     */
    public void addDebugForSettingNextOnLast(InodeWithPlan indexplan, InodePathStep is);

    /**
     * ORing the indexes
     * 
     * @param indexPlans All the InodeWithPlan's that will be ORed to the Inode Tree
     */
    public void addDebugForORingIndexes(List<InodeWithPlan> indexPlans, PnodeOr pnodeor);

    /**
     * Optimizing out a path step
     *  
     * @param pathstep The path step that we could optimize out 
     */
    public void addDebugForOptimizingOutPathStep(PnodePath pathstep);
}
