package com.minetra.index.interfaces;

import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Holder of configuration parameters for Multi-Path Index.
 */
public interface MinetraMultiPathIndexConfigurationIf {

    /**
     * Reported as a Set, so each option is either present or absent, with no order. The names
     * match the FTI_SA_ADJUST_TO_LOWERCASE and FTI_SA_FILTER_ENGLISH_STOP_WORDS bits of
     * MinetraIndexIf, but those are int flags, so moving between the two forms means mapping each
     * constant to its bit.
     */
    enum AnalyzerOptions {
        SA_ADJUST_TO_LOWERCASE,
        SA_FILTER_ENGLISH_STOPWORDS
    }

    /**
     * Gets the analyzer options as a set.
     */
    Set<AnalyzerOptions> getAnalyzerOptions();

    /**
     * Sets an analyzer class name as a string type.
     *
     * @param analyzerClassName Name of the analyzer class.
     */
    void setAnalyzer(String analyzerClassName);

    /**
     * Gets the analyzer class name associated with the current configuration.
     *
     * @retun A string type, containing the name of the analyzer class name.
     */
    String getAnalyzer();

    /**
     * Sets a score customizer class name as a string type.
     *
     * @param scoreCustomizerClassName Name of the scoring customizer class.
     */
    void setScoreCustomizer(String scoreCustomizerClassName);

    /**
     * Gets the score customizer class name associated with the current configuration.
     *
     * @retun A string type, containing the name of the score customizer class name.
     */
    String getScoreCustomizer();

    /**
     * Creates a sub path configuration instance.
     *
     * @return A new sub path configuration instance.
     */
    MinetraSubPathIf createSubPathIfInstance();

    /**
     * Gets all the sub path configurations associated with the current
     * configuration.
     *
     * @return a map of sub path definitions to their configurations.
     */
    Map<String, MinetraSubPathIf> getSubPaths();

    /**
     * Adds a sub path to the configuration.
     *
     * @param subPathDefinition A string containing the sub path definition.
     * @param subPathIf         The configuration of the sub path.
     * @return The particular MinetraSubPathIf instance.
     */
    MinetraSubPathIf addSubPath(String subPathDefinition, MinetraSubPathIf subPathIf, boolean optimization);

    /**
     * Remove a sub path from the configuration.
     *
     * @param subPathDefinition A string containing the sub path definition.
     * @return The removed MinetraSubPathIf instance.
     */
    MinetraSubPathIf removeSubPath(String subPathDefinition, boolean recursive);

    /**
     * <p>
     * Returns the schedule of finally merging sub-indices.
     * </p>
     *
     * @return the schedule of finally merging sub-indices in crontab format
     */
    String getFinalMergeSchedule();

    /**
     * <p>Sets schedule of finally merging sub-indices.</p>
     *
     * @param cronTab valid crontab string.
     */
    void setFinalMergeSchedule(String cronTab);

    /**
     * The logging choice for final merge tasks, set through setFinalMergeLoggingOption. Only these
     * two levels exist. Inserting a constant before FULL_LOGGING shifts its ordinal, which matters
     * wherever ordinal() is stored.
     */
    enum MergeLoggingOptions {
        NO_LOGGING,
        FULL_LOGGING
    }

    /**
     * <p>Sets the logging option for index final merge tasks.</p>
     *
     * @param loggingOption
     */
    void setFinalMergeLoggingOption(MergeLoggingOptions loggingOption);

    /**
     * <p>Returns the logging option for final merge tasks
     *
     * @return merge task logging option
     */
    MergeLoggingOptions getFinalMergeLoggingOption();
}
