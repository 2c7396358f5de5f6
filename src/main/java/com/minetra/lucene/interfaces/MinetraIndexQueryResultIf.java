package com.minetra.lucene.interfaces;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This interface encapsulates the results of the evaluation of an XQuery by an external index.
 */
public interface MinetraIndexQueryResultIf {
    /**
     * Returns the objects that have been retrieved based on the externally optimizable query.
     *
     * @return	the objects that have been retrieved based on the externally optimizable query
     */
    public Iterator<? extends Item> getItems();

    /**
     * Returns an estimation of the total number of results.
     *
     * @return	an estimation of the total number of results
     */
    public int getQueryResultSizeEstimation();

    /**
     * Closes this query result object.
     */
    public void close();

    /**
     *	This interface provides access to results created by externally executing an XQuery.
     */
    public interface Item {
        /**
         * Returns the object id of the result.
         *
         * @return	object id of the result
         */
        public long getValue();
        
        /**
         * Returns the score of the result.
         *
         * @return	score of the result
         */
        public double getScore();

    		/**
    		 * Returns the path values associated with this query item.
    		 * 
    		 * @return a list with for each index-paths a collection of path values
    		 */
    		public List<Collection<String>> getIndexPathsValues();

        /**
         * Returns the sorted fields values of the result.
         * @return sorted fields values of the result
         */
        public Object getSortedFieldsValues();
    }
}
