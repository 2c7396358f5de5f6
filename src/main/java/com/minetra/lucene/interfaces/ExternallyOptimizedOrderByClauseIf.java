package com.minetra.lucene.interfaces;

import java.io.Serializable;

/**
 * An orderByClause that can be externally optimized and its state of being accepted.
 */
public interface ExternallyOptimizedOrderByClauseIf extends Serializable {

	/**
     * Returns this externally optimizable orderByClause
     *
     * @return	externally optimized orderByClause
     */
    public OrderByClauseIf getOrderByClause();
    
	  /**
     * Accepts this external orderByClause optimization.
     */
    public void acceptOrderBy();

    /**
     * Returns whether this externally optimizable orderByClause is accepted.
     *
     * @return	whether this externally optimizable orderByClause is accepted.
     */
    public boolean isOrderByClauseAccepted();
}
