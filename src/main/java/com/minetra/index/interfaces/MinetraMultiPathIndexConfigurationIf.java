package com.minetra.index.interfaces;

import java.util.Map;
import java.util.Set;

/**
 * the paths and the required information of a multi path index
 */
public interface MinetraMultiPathIndexConfigurationIf {

    //################ ANALYZER OPTION ###########################

    /**
     * Returns the set of analyzer options
     *
     * @return analyzer options
     */
    Set<AnalyzerOptions> getAnalyzerOptions();

    //################ /ANALYZER OPTION ###########################

    //################ ANALYZER ###########################

    /**
     * Set custom analyzer to be applied on the indexed content
     *
     * @param analyzerClass the analyzer class name
     */
    void setAnalyzer(String analyzerClass);

    /**
     * Get custom analyzer to be applied on the indexed content
     *
     * @return custom analyzer to be applied on the indexed content
     */
    String getAnalyzer();

    //################ /ANALYZER ###########################


    //################ SCORE CUSTOMIZER ###########################

    /**
     * Set custom score-customizer to be applied to results
     *
     * @param scoreCustomizerClass the score-customizer class name
     */
    void setScoreCustomizer(final String scoreCustomizerClass);

    /**
     * Get score-customizer to be applied to results
     *
     * @return custom score-customizer to be applied to results
     */
    String getScoreCustomizer();

    //################ /SCORE CUSTOMIZER ###########################

    //################ SUB PATHS ###########################

    MinetraSubPathIf createSubPathIfInstance();

    /**
     * Sub paths are keyed by name. addSubPath and removeSubPath change the contents of this map.
     */
    Map<String, MinetraSubPathIf> getSubPaths();

    MinetraSubPathIf addSubPath(String name, MinetraSubPathIf minetraSubPathIf, boolean override);

    MinetraSubPathIf removeSubPath(String subPath, boolean clone);

    //################ /SUB PATHS ###########################


    //################ FINAL MERGE LOGGING OPTION ###########################

    /**
     * Set the logging option for the final merge of a multi path index
     *
     * @param finalMergeLoggingOption the final merge logging option
     */
    void setFinalMergeLoggingOption(MergeLoggingOptions finalMergeLoggingOption);

    /**
     * Return the final merge logging option
     *
     * @return the final merge logging option
     */
    MergeLoggingOptions getFinalMergeLoggingOption();

    //################ /FINAL MERGE LOGGING OPTION ###########################

    //################ FINAL MERGE SCHEDULE ###########################

    /**
     * Return the schedule for final merges of the multi path index.
     *
     * @return the schedule for final merges of the multi path index
     */
    String getFinalMergeSchedule();


    /**
     * Schedule the final merge of a multi path index
     *
     * @param finalMergeSchedule the schedule for the final merge
     */
    void setFinalMergeSchedule(String finalMergeSchedule);

    //################ /FINAL MERGE SCHEDULE ###########################

    //################ CONCURRENT ###########################

    /**
     * get if this index has the concurrent option set
     *
     * @return concurrent or not?
     */
    boolean isConcurrent();

    /**
     * set this index to concurrent mode.
     *
     * @param concurrent true if concurrent, false otherwise.
     */
    void setConcurrent(boolean concurrent);


    //################ /CONCURRENT ###########################

    //################ VERSION INFO ###########################

    /**
     * does this index store version information?
     *
     * @return true if the index stores version information, false otherwise
     */
    boolean isStoreVersionInfo();


    /**
     * Configure whether this index stores version information.
     *
     * @param forceVersionInformation true to store version information
     */
    void setStoreVersionInfo(boolean forceVersionInformation);

    //################ /VERSION INFO ###########################

    /**
     * enum of available analyzer options for multipath index
     */
    public enum AnalyzerOptions {
        /**
         * These names match the FTI_SA_ADJUST_TO_LOWERCASE and FTI_SA_FILTER_ENGLISH_STOP_WORDS
         * flags of MinetraIndexIf. Here they are held as a set returned by getAnalyzerOptions, not
         * as option bits.
         */
        SA_ADJUST_TO_LOWERCASE,
        SA_FILTER_ENGLISH_STOPWORDS;
    }

    /**
     * Enum describing whether or how to log the final merge of a multi path index
     */
    public enum MergeLoggingOptions {
        /**
         * final merge will not be logged
         */
        NO_LOGGING,
        /**
         * final merge will be fully logged
         */
        FULL_LOGGING;
    }
}
