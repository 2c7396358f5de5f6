/*
 * Describes an order-by clause offered for external optimization through its key path, sort
 * direction, empty-value placement, collator and node-pattern string.
 */
package com.minetra.lucene.interfaces;

import com.minetra.index.interfaces.PathStep;

import java.io.Serializable;
import java.util.List;

/**
 * An orderByClause that can be externally optimized.
 */
public interface OrderByClauseIf extends Serializable {

    public List<PathStep> getPathSteps();

    public boolean isDescending();

    public boolean isEmptyGreatest();

    public String getCollator();

    public String getPnodeString();
    
}
