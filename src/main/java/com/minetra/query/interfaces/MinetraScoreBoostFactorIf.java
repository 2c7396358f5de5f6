package com.minetra.query.interfaces;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

/**
 * This interface is used to influence scoring results giving special boost to library children,
 * based on some properties.
 *
 * For example, if you want to boost library children that have file size greater than 100kb,
 * you can implement method
 * <code>getBoostParameters()</code>
 * to return the necessary scoring parameters if the input library child has a filesize greater
 * than 100kb and otherwise return null (e.g. no boosting needed)
 *
 * Boosting works by increasing the score that full-text search has computed when evaluating full-text predicates in XPath
 * using the following explicit formula:
 *<code>
 *   newWeight = ftResultWeight * boostFactor + boostShift
 *</code>
 */
public interface MinetraScoreBoostFactorIf {

    /**
     * ScoreBoostFactors for a <code>MinetraLibraryChildIf</code> object.
     */
    interface ScoreBoostParameters {
        /**
         * Gets the boost factor.
         * @return the boost factor
         */
        double getFactorValue();

        /**
         *
         * @return the boost value
         */
        double getShiftValue();
    }

    /**
     * Calculates the boost parameters for the given library child.
     *
     * @param libraryChild the <code>MinetraLibraryChildIf</code> object whose properties are used to calculate the factor
     * @return the <code>ScoreBoostParameters</code> for the given input <code>MinetraLibraryChildIf</code> object
     */
    ScoreBoostParameters getBoostParameters(MinetraLibraryChildIf libraryChild);
}
