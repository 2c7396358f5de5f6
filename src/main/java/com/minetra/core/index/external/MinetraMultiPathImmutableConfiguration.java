/*
 * Takes a snapshot of a multi-path index configuration at construction and serves it read-only.
 * Analyzer options and sub-paths are copied into Guava immutable collections, and the string and
 * merge-logging settings are copied by reference. Every mutator or factory method of the interface
 * throws UnsupportedOperationException, and later changes to the source's collections are not seen
 * here.
 */
package com.minetra.core.index.external;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraSubPathIf;

import java.util.Map;
import java.util.Set;

public class MinetraMultiPathImmutableConfiguration implements MinetraMultiPathIndexConfigurationIf {

	private final ImmutableSet<AnalyzerOptions> analyzerOptions;

	private final ImmutableMap<String, MinetraSubPathIf> subpaths;

	private final String analyzer;

	private final String scoreCustomizer;
	private final String finalMergeSchedule;
	private final MergeLoggingOptions finalMergeNoLogging;

	public MinetraMultiPathImmutableConfiguration(MinetraMultiPathIndexConfigurationIf conf) {
		this.scoreCustomizer = conf.getScoreCustomizer();
		this.analyzer = conf.getAnalyzer();
		// Guava's copyOf throws NullPointerException on a null collection or a null element, so
		// the source must supply non-null options and sub-path entries.
		this.analyzerOptions = ImmutableSet.copyOf(conf.getAnalyzerOptions());
		// Only the map itself is copied; the sub-path objects it holds are the same instances as
		// in the source, not copies.
		this.subpaths = ImmutableMap.copyOf(conf.getSubPaths());
		this.finalMergeSchedule = conf.getFinalMergeSchedule();
		this.finalMergeNoLogging = conf.getFinalMergeLoggingOption();
	}

	/**
	 * Returns the immutable set itself, so a caller that tries to add or remove gets
	 * UnsupportedOperationException from Guava.
	 */
	@Override
	public Set<AnalyzerOptions> getAnalyzerOptions() {
		return this.analyzerOptions;
	}

	@Override
	public String getAnalyzer() {
		return this.analyzer;
	}

	@Override
	public String getScoreCustomizer() {
		return this.scoreCustomizer;
	}

	@Override
	public Map<String, MinetraSubPathIf> getSubPaths() {
		return this.subpaths;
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
	public MinetraSubPathIf addSubPath(String xpath, MinetraSubPathIf value, boolean checkConsistency) {
		throw new UnsupportedOperationException();
	}

	@Override
	public MinetraSubPathIf removeSubPath(String xpath, boolean checkConsistency) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getFinalMergeSchedule() {
		return this.finalMergeSchedule;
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
	public MergeLoggingOptions getFinalMergeLoggingOption() {
		return this.finalMergeNoLogging;
	}

}
