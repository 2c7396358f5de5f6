package com.minetra.xquery.pathexpr.debug;

import com.minetra.xquery.pathexpr.AbstractPathStep;
import com.minetra.xquery.pathexpr.FilterStep;

/**
 * Interface to listen to events modifying the condition on a path step.
 * <p>
 * 
 * Used to support the posting of debug information to the debug XML log.
 */
public interface ConditionDebug {

    /**
     * Called when a condition is ANDed with the existing condition of a PathStep.
     * 
     * @param pathStep
     *            The PathStep whose condition has been extended.
     * @param condition
     *            The condition ANDed with the existing one.
     */
    void onConditionAnded(AbstractPathStep pathStep, FilterStep condition);

    /**
     * Called when a condition is added to a PathStep.
     * 
     * @param pathStep
     *            The PathStep whose condition has been added.
     * @param condition
     *            The condition added to the PathStep.
     */
    void onConditionAdded(AbstractPathStep pathStep, FilterStep condition);

}
