/*
 * Takes a snapshot of a multi-path index configuration and returns the copied values from then on.
 * Every setter, createSubPathIfInstance, addSubPath and removeSubPath throw
 * UnsupportedOperationException, so nothing is changed through this object. The constructor reads
 * each value from the source once. Later changes to the source's settings or its subpath map are
 * not seen, although the subpath objects in the copied map are the source's own.
 */
package com.minetra.core.index.external;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraSubPathIf;

import java.util.Map;
import java.util.Set;

public class ReadOnlyMultiPathConfig implements MinetraMultiPathIndexConfigurationIf {

    private final ImmutableSet<AnalyzerOptions> analyzerOptions;
    private final ImmutableMap<String, MinetraSubPathIf> subpaths;
    private final String analyzer;
    private final String scoreCustomizer;
    private final String finalMergeSchedule;
    private final MergeLoggingOptions finalMergeNoLogging;
    private final boolean storeVersionInfo;
    private final boolean isConcurrent;

    public ReadOnlyMultiPathConfig(MinetraMultiPathIndexConfigurationIf conf) {
        this.scoreCustomizer = conf.getScoreCustomizer();
        this.analyzer = conf.getAnalyzer();
        // Guava's copyOf throws NullPointerException if the source set holds a null, and it keeps
        // the source's iteration order.
        this.analyzerOptions = ImmutableSet.copyOf(conf.getAnalyzerOptions());
        // Only the map is copied: the subpath values are the same objects the source holds, so
        // setScoreBoost or setType on them still changes what this map returns.
        this.subpaths = ImmutableMap.copyOf(conf.getSubPaths());
        this.finalMergeSchedule = conf.getFinalMergeSchedule();
        // Copied as is, so a null logging option in the source stays null here.
        this.finalMergeNoLogging = conf.getFinalMergeLoggingOption();
        this.storeVersionInfo = conf.isStoreVersionInfo();
        this.isConcurrent = conf.isConcurrent();
    }

    @Override
    public Set<AnalyzerOptions> getAnalyzerOptions() {
        return analyzerOptions;
    }

    @Override
    public String getAnalyzer() {
        return analyzer;
    }

    @Override
    public String getScoreCustomizer() {
        return scoreCustomizer;
    }

    @Override
    public Map<String, MinetraSubPathIf> getSubPaths() {
        // An ImmutableMap, so put, remove and clear on the returned map throw
        // UnsupportedOperationException.
        return subpaths;
    }

    @Override
    public boolean isStoreVersionInfo() {
        return storeVersionInfo;
    }

    @Override
    public void setAnalyzer(String analyzerClassname) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setScoreCustomizer(String scoreCustomizerClassname) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MinetraSubPathIf createSubPathIfInstance() {
        throw new UnsupportedOperationException();
    }

    @Override
    public MinetraSubPathIf addSubPath(String path, MinetraSubPathIf subpath, boolean checkConsistency) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MinetraSubPathIf removeSubPath(String path, boolean checkConsistency) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getFinalMergeSchedule() {
        return finalMergeSchedule;
    }

    @Override
    public void setFinalMergeSchedule(String schedule) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setFinalMergeLoggingOption(MergeLoggingOptions value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setStoreVersionInfo(boolean storeVersionInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MergeLoggingOptions getFinalMergeLoggingOption() {
        return finalMergeNoLogging;
    }

    @Override
    public boolean isConcurrent() {
        return isConcurrent;
    }

    @Override
    public void setConcurrent(boolean concurrent) {
        // Concurrency is fixed as well: no index is contacted, and the copied flag keeps its
        // value.
        throw new UnsupportedOperationException();
    }
}
