package com.minetra.lucene.subpath.sort;

import com.minetra.lucene.subpath.FieldNameConfigIf;
import com.minetra.xquery.comparison.StringCollator;

import java.util.List;

/**
 * Configuration class for a single sortable field
 * 
 */
public class SortableFieldConf {
    /**
     * For each document at most one of these may hold a value, otherwise collect throws XPTY0004.
     */
    private final List<FieldNameConfigIf> candidateFieldConfigs;
    /**
     * The code must be one handled in SortTopDocsCollector.collect and HitQueue. Other codes give
     * a null value.
     */
    private final int fieldType;
    private final boolean descending;
    private final StringCollator collator;
    /**
     * When true, a missing value sorts after all real values in the requested direction.
     */
    private final boolean isEmptyGreatest;
    /**
     * When true, collect does no payload lookup and the value is always null.
     */
    private final boolean noValueInIndex;

    public SortableFieldConf(List<FieldNameConfigIf> candidateFieldConfigs,
            int fieldType, boolean descending, StringCollator collator, 
            boolean isEmptyGreatest, boolean noValueInIndex) {
        this.candidateFieldConfigs = candidateFieldConfigs; 
        this.fieldType = fieldType;
        this.descending = descending;
        this.collator = collator;
        this.isEmptyGreatest = isEmptyGreatest;
        this.noValueInIndex = noValueInIndex;
    }

    /**
     * @return the candidateFieldConfigs
     */
    public List<FieldNameConfigIf> getCandidateFieldConfigs() {
        return this.candidateFieldConfigs;
    }

    /**
     * @return the fieldType
     */
    public int getFieldType() {
        return this.fieldType;
    }

    /**
     * @return the descending
     */
    public boolean isDescending() {
        return this.descending;
    }

    /**
     * @return the collator
     */
    public StringCollator getCollator() {
        return this.collator;
    }
    
    /**
     * @return true - empty or null value is the greatest item
     */
    public boolean isEmptyGreatest() {
        return this.isEmptyGreatest;
    }

    /**
     * @return true - no value for this sort field in the index
     */
    public boolean isNoValueInIndex() {
        return this.noValueInIndex;
    }
}
