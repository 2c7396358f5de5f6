package com.minetra.query.interfaces;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

/**
 * This interface is used to influence query
 * <code>fn:text-search</code>
 * score results giving an extra boost to library children, based on their freshness. This boost in
 * <code>text-search</code>
 * result scores could be important also for the ranking of the resulting library children,
 * depending on the document's (boosted) scores and the user's need for more relevant vs. more
 * actual results.
 *
 * For example, for news you could be interested more in most actual articles than in a somehow
 * related news, even if this would be found by
 * <code>fn:text-search</code>
 * as more meaningful.
 *
 * In this case you will just need to implement the interface so that the information about the
 * (scoring) freshness of the result library children is captured and a freshness weight (between
 * 0.0 and 1.0) is added to the result of fn:text-search()
 *
 * Boosting works by increasing the score that full-text search has computed when evaluating the
 * <code>fn:text-search()</code>
 * function using the formula:
 *<code>
 *   newWeight = (1.0 - freshnessWeight) * ftResultWeight + freshnessWeight * freshness
 *</code>
 */
public  interface MinetraWeightedFreshnessBoostIf {


    /**
     * Contains the boosting factors for a <code>MinetraLibraryChildIf</code> object,
     * to be used for <code>text-search()</code> score results that <code>MinetraLibraryIf</code>
     * returns.
     */
    interface WeightedFreshnessParameters {
        /**
         * This is the freshness value for the current library child.
         * This is considered by the text search result
         *
         * @return the freshness value (in the range 0.0 to 1.0) of the library child.
         */
        double getLibraryChildFreshness();

        /**
         * The rate at which you want this freshness value to influence the overall
         * text score result.
         *
         * @return the freshness weight applied to the calculated text-search score.
         */
        double getFreshnessWeight();
    }

    /**
     * Returns the freshness boost weight parameters for a <code>MinetraLibraryChildIf</code> object.
     *
     * @param libraryChild      the <code>MinetraLibraryChildIf</code> object whose properties are used to calculate
     *                          the freshness boost.
     * @return The <code>WeightedFreshnessParameters</code> for the given input
     *         <code>MinetraLibraryChildIf</code> object
     */
    WeightedFreshnessParameters getBoostParameters(MinetraLibraryChildIf libraryChild);
}
