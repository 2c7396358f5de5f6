package com.minetra.lucene.interfaces;

/**
 * Interface for methods returning information about consistency of an external index
 */
public interface ExternalIndexConsistencyResultIf {

    /**
     * Returns whether the checked index is consistent
     * 
     * @return true if the index is consistent otherwise false
     */
    public boolean isConsistent();

    /**
     * Returns a string representation of the status of the checked index.
     * 
     * @return a string representation of the status of the checked index
     */
    public String getConsistencyReport();
}
