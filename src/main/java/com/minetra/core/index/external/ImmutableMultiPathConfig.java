/*
 * Takes a snapshot of a multipath index configuration. The constructor reads each getter of the
 * given configuration once, so later changes to that configuration's strings, option set or
 * subpath map do not show here. Getters return the stored values and Guava immutable collections,
 * so callers cannot change the returned sets or maps either.
 */
package com.minetra.core.index.external;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraSubPathIf;

import java.util.Map;
import java.util.Set;

/**
 * An immutable implementation of {@code MinetraMultiPathIndexConfigurationIf}.
 *
 */
public class ImmutableMultiPathConfig implements MinetraMultiPathIndexConfigurationIf
{
  private final ImmutableSet<AnalyzerOptions> analyzerOptions;
  private final ImmutableMap<String, MinetraSubPathIf> subPaths;
  private final String                                      analyzer;
  private final String                                      scoreCustomizer;
  private final String finalMergeSchedule;
  private final MergeLoggingOptions finalMergeNoLogging;

  public ImmutableMultiPathConfig(MinetraMultiPathIndexConfigurationIf conf)
  {
    this.scoreCustomizer = conf.getScoreCustomizer();
    this.analyzer = conf.getAnalyzer();
    // ImmutableSet.copyOf throws NullPointerException if the source set holds a null, and keeps
    // the source's iteration order.
    this.analyzerOptions = ImmutableSet.copyOf(conf.getAnalyzerOptions());
    // Only the map is copied: its values are the same MinetraSubPathIf objects as in the source,
    // so setType or setScoreBoost on one of them shows through this snapshot. ImmutableMap.copyOf
    // also rejects null keys or values with NullPointerException.
    this.subPaths = ImmutableMap.copyOf(conf.getSubPaths());
    // The schedule and logging option are stored as is, so a null from the source stays null here.
    this.finalMergeSchedule = conf.getFinalMergeSchedule();
    this.finalMergeNoLogging = conf.getFinalMergeLoggingOption();
  }

  @Override
  public Set<AnalyzerOptions> getAnalyzerOptions()
  {
    return this.analyzerOptions;
  }

  @Override
  public String getAnalyzer()
  {
    return this.analyzer;
  }

  @Override
  public String getScoreCustomizer()
  {
    return this.scoreCustomizer;
  }

  @Override
  public Map<String, MinetraSubPathIf> getSubPaths()
  {
    return this.subPaths;
  }

  @Override
  public void setAnalyzer(String analyzerClassname)
  {
    // Every mutator throws UnsupportedOperationException, not an MinetraException with a code as in
    // the restricted config.
    throw new UnsupportedOperationException();
  }

  @Override
  public void setScoreCustomizer(String scoreCustomizerClassname)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public MinetraSubPathIf createSubPathIfInstance()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public MinetraSubPathIf addSubPath(String path, MinetraSubPathIf subpath, boolean checkConsistency)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public MinetraSubPathIf removeSubPath(String path, boolean checkConsistency)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getFinalMergeSchedule()
  {
    return this.finalMergeSchedule;
  }

  @Override
  public void setFinalMergeSchedule(String schedule)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setFinalMergeLoggingOption(MergeLoggingOptions value)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public MergeLoggingOptions getFinalMergeLoggingOption()
  {
    return this.finalMergeNoLogging;
  }
}
