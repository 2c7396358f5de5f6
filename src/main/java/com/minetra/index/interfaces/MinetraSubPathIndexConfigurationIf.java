package com.minetra.index.interfaces;

import java.util.Map;

/**
 * <p>
 * Holder of sub path configuration parameters for Multi-Path Index.
 */
public interface MinetraSubPathIndexConfigurationIf {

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
    public String getAnalyzer();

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
}
