package com.minetra.lucene.interfaces;

import java.io.Serializable;

/**
 * A condition that can be externally optimized and its state of being accepted.
 */
public interface ExternallyOptimizedConditionIf extends Serializable {
	
	  /**
     * Returns this externally optimizable condition.
     *
     * @return	externally optimized condition
     */
    public ExternallyOptimizableConditionIf getCondition();
    
	  /**
     * Accepts this externally optimizable condition.
     */
    public void acceptCondition();

    /**
     * Returns whether this externally optimizable condition is accepted.
     *
     * @return	whether this externally optimizable condition is accepted
     */
    public boolean isConditionAccepted();
    
}
