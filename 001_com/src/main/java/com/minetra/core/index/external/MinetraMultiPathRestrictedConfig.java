package com.minetra.core.index.external;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.core.index.external.schema.SubPathConfigType;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.File;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Restricted config for the external indexer only. Most settings cannot be
 * changed; changes to the subpaths and the final merge settings are passed on
 * to the session.
 */
public class MinetraMultiPathRestrictedConfig implements MinetraExternalIndexConfigurationIf, Serializable
{
  private static final long                             serialVersionUID             = -7524350215766342837L;

  private final String                                  analyzer;

  private final String                                  scoreCustomizationClassname;

  private final SubPathMap                              subpaths;

  private final ImmutableSet<AnalyzerOptions>           analyzerOptions;

  private final String                                  tempFilesDir;

  /**
   * Filled once by the constructor and never changed afterwards. Callers only ever see it through
   * the unmodifiable view from getIndexSegmentIds.
   */
  private final Collection<String>                      segmentIds                   = Lists.newArrayList();

  /**
   * Not serialized, so a deserialized instance has a null session. The setters and
   * getIndexSegmentPaths need a session to pass changes on or to resolve segments.
   */
  private final transient Session                       session;

  private String                                        finalMergeSchedule;

  /**
   * Null when the source configuration had no logging option set.
   */
  private MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions finalMergeNoLogging;

  /**
   * Create a restricted config from an existing configuration.
   *
   * @param config
   *          an external index configuration
   * @param session
   *          the session used to pass on changes
   */
  public MinetraMultiPathRestrictedConfig(MinetraExternalIndexConfigurationIf config, Session session, ExternalIndexDescriptor descriptor)
  {
    this.analyzer = config.getAnalyzer();
    this.scoreCustomizationClassname = config.getScoreCustomizer();
    final HashMap<String, MinetraSubPathIf> subPathEntries = Maps.newHashMap();
    for (final Map.Entry<String, MinetraSubPathIf> entry : config.getSubPaths().entrySet())
    {
      // Create a new MinetraSubPath instance of the correct restricted type. This
      // call creates a copy of the passed value
      subPathEntries.put(entry.getKey(), new MinetraSubPath(entry.getValue()));
    }
    // noneOf followed by addAll also works for an empty option collection. EnumSet.copyOf would
    // throw on an empty collection that is not itself an EnumSet.
    final EnumSet<AnalyzerOptions> analyzerOptionSet = EnumSet.noneOf(AnalyzerOptions.class);
    analyzerOptionSet.addAll(config.getAnalyzerOptions());

    this.session = session;
    this.analyzerOptions = ImmutableSet.copyOf(analyzerOptionSet);
    // The map only receives the session and descriptor here. Subpaths already present are not
    // reported to the session.
    this.subpaths = new SubPathMap(subPathEntries, session, descriptor);
    this.tempFilesDir = config.getTmpMergeFilesPath();
    this.segmentIds.addAll(config.getIndexSegmentIds());
    this.finalMergeSchedule = config.getFinalMergeSchedule();
    this.finalMergeNoLogging = config.getFinalMergeLoggingOption();
  }

  /**
   * Create a restricted config from a configuration document.
   *
   * @param config
   *          an external index configuration
   * @param session
   *          the session used to pass on changes
   */
  public MinetraMultiPathRestrictedConfig(MultiPathConfigurationDocument config, Session session, ExternalIndexDescriptor descriptor)
  {
    // No need to create copies of the Strings, because they're immutable all
    // the way down
    this.analyzer = config.getAnalyzerClassName();
    this.scoreCustomizationClassname = config.getScoreCustomization();
    final HashMap<String, MinetraSubPathIf> subPathEntries = Maps.newHashMap();
    for (final SubPathConfigType sp : config.getSubPathConfig())
    {
      // If two subpath entries share an xpath, the later one replaces the earlier.
      subPathEntries.put(sp.getXpath(), new MinetraSubPath(sp));
    }
    final EnumSet<AnalyzerOptions> analyzerOptionSet = EnumSet.noneOf(AnalyzerOptions.class);
    for (final String opt : config.getAnalyzerOptions())
    {
      // Option names must match the enum constant names exactly. An unknown name throws
      // IllegalArgumentException.
      analyzerOptionSet.add(AnalyzerOptions.valueOf(opt));
    }
    this.analyzerOptions = ImmutableSet.copyOf(analyzerOptionSet);
    this.subpaths = new SubPathMap(subPathEntries, session, descriptor);
    this.tempFilesDir = config.getTmpFilesPath();
    this.segmentIds.addAll(collectSegmentIds(config));

    this.session = session;
    this.finalMergeSchedule = config.getFinalMergeSchedule();
    final String value = config.getFinalMergeLoggingOption();
    // A missing option stays null. Any other value must be an exact MergeLoggingOptions constant
    // name.
    this.finalMergeNoLogging = value == null ? null : MergeLoggingOptions.valueOf(value);
  }

  /**
   * Keeps the document order and any duplicate ids.
   */
  static Collection<String> collectSegmentIds(MultiPathConfigurationDocument config)
  {
    final Collection<String> result = Lists.newArrayList();
    for (final MultiPathConfigurationDocument.SegmentIds id : config.getSegmentIds())
    {
      result.add(id.getSegmentId());
    }
    return result;
  }

  /**
   * {@inheritDoc}
   *
   * Changes made through the returned map are passed on to the session.
   */
  @Override
  public Map<String, MinetraSubPathIf> getSubPaths()
  {
    return this.subpaths;
  }

  /**
   * {@inheritDoc}
   *
   * Note: Not supported for this implementation, this method always throws an
   * exception.
   */
  @Override
  public void setAnalyzer(String analyzer)
  {
    // Throws code 1904 with the setting's name, so the analyzer stays as it was at construction.
    throw new MinetraException(1904, "analyzer classname");
  }

  /**
   * {@inheritDoc}
   *
   * Note: Not supported for this implementation, this method always throws an
   * exception.
   *
   * @throws MinetraException
   *           with code 1904
   */
  @Override
  public void setScoreCustomizer(String classname)
  {
    throw new MinetraException(1904, "score customization classname");
  }

  @Override
  public String getAnalyzer()
  {
    return this.analyzer;
  }

  @Override
  public String getScoreCustomizer()
  {
    return this.scoreCustomizationClassname;
  }

  /**
   * Not supported, this method will return null.
   * @see MinetraMultiPathRestrictedConfig#getIndexSegmentIds()
   *
   */
  @Override
  @Deprecated
  public String getStoragePath()
  {
    return null;
  }

  /**
   * Not supported, this method always throws an exception.
   * @see MinetraMultiPathRestrictedConfig#getIndexSegmentIds()
   *
   * @throws MinetraException
   *           with code 1906
   */
  @Override
  @Deprecated
  public void setStoragePath(String path)
  {
    throw new MinetraException(1906);
  }

  @Override
  public Set<AnalyzerOptions> getAnalyzerOptions()
  {
    return this.analyzerOptions;
  }

  @Override
  public String toString()
  {
    // Lists only the analyzer, score customization and subpaths. The temp directory, segments and
    // merge settings are left out.
    return "MinetraMultiPathRestrictedConfig [analyzer=" + this.analyzer + ", scoreCustomizationClassname="
           + this.scoreCustomizationClassname + ", subpaths=" + this.subpaths + ", analyzerOptions="
           + this.analyzerOptions + "]";
  }

  /**
   * SubPath mapping that passes every added or removed subpath on to the
   * session's external index, putAll and putIfAbsent through put. It cannot be
   * cleared, and its key, value and entry views are unmodifiable.
   */
  final static class SubPathMap extends HashMap<String, MinetraSubPathIf>
  {
    private static final long           serialVersionUID = 6513732064885774678L;
    private transient Session           session;
    private transient ExternalIndexDescriptor descriptor;

    public SubPathMap(HashMap<String, MinetraSubPathIf> subpaths0, Session session, ExternalIndexDescriptor descriptor)
    {
      // The copy constructor fills the table without calling the overridden put, so the initial
      // subpaths are neither validated nor sent to the session.
      super(subpaths0);
      this.session = session;
      this.descriptor = descriptor;
    }

    @Override
    public void clear()
    {
      // Throws code 1905, so the whole map can't be wiped without a per-path notification to the
      // session.
      throw new MinetraException(1905);
    }

    /**
     * Validates and adds the given path and subpath to the index configuration
     *
     * @param path
     *          the subpath to add to the index configuration
     * @param subpath
     *          the subpath configuration to use
     * @param checkConsistency
     *          passed on to the session
     * @throws MinetraException
     *           if the subpath is invalid
     */
    public MinetraSubPathIf addSubPath(String path, MinetraSubPathIf subpath, boolean checkConsistency)
    {
      // Validation runs first, so an invalid subpath never enters the map or reaches the session.
      // The map is updated before the session is told, so if the session call throws, the new
      // entry stays in the map.
      SubPathValidator.validateSubPath(path, subpath);
      super.put(path, subpath);
      this.notifyAddSubPath(path, subpath, checkConsistency);
      // Returns the subpath just added, not the previous mapping as Map.put normally does.
      return subpath;
    }

    public MinetraSubPathIf removeSubPath(String path, boolean checkConsistency)
    {
      // Values can't be null because validation rejects them, so null here means the path is
      // absent. Code 6013 is thrown before the map or the session is touched.
      if (super.get(path) == null)
      {
        throw new MinetraException(6013,"no subpath is found for path " + path);
      }
      final MinetraSubPathIf subpath = super.remove(path);
      this.notifyRemoveSubPath(path, checkConsistency);
      return subpath;
    }

    /**
     * Informs the session about the added subpath
     *
     * @param path
     *          the subpath added to the index configuration
     * @param checkConsistency
     *          passed on to the session
     */
    private void notifyAddSubPath(String path, MinetraSubPathIf subpath, boolean checkConsistency)
    {
      final SegmentBase segment = descriptor.getConfigSegmentRef(session);
      
      this.session.externalIndexAddSubPath(segment, path, subpath, descriptor, checkConsistency);
    }

    /**
     * Informs the session about the removed subpath
     *
     * @param path
     *          the subpath removed from the index configuration
     * @param checkConsistency
     *          passed on to the session
     */
    private void notifyRemoveSubPath(String path, boolean checkConsistency)
    {
      final SegmentBase segment = descriptor.getConfigSegmentRef(session);
      this.session.externalIndexRemoveSubPath(segment, path, descriptor, checkConsistency);
    }

    @Override
    public MinetraSubPathIf remove(Object path)
    {
      // A non-String key throws ClassCastException. The plain Map methods always ask the session
      // to check consistency.
      return this.removeSubPath((String) path, true);
    }

    @Override
    public MinetraSubPathIf put(String path, MinetraSubPathIf value)
    {
      return this.addSubPath(path, value, true);
    }

    @Override
    public Collection<MinetraSubPathIf> values()
    {
      // Unmodifiable, so values can't be removed here without passing through removeSubPath and
      // its session notification.
      return Collections.unmodifiableCollection(super.values());
    }

    @Override
    public Set<String> keySet()
    {
      return Collections.unmodifiableSet(super.keySet());
    }

    @Override
    public void putAll(Map<? extends String, ? extends MinetraSubPathIf> subpaths0)
    {
      for (final Map.Entry<? extends String, ? extends MinetraSubPathIf> entry : subpaths0.entrySet())
      {
        this.put(entry.getKey(), entry.getValue());
      }
    }

    @Override
    public MinetraSubPathIf putIfAbsent(String path, MinetraSubPathIf value)
    {
      final MinetraSubPathIf old = super.get(path);
      return old != null ? old : this.put(path, value);
    }

    @Override
    public Set<Map.Entry<String, MinetraSubPathIf>> entrySet()
    {
      // The view's entries are read-only as well; the inner map only lends it this map's entries.
      return Collections.unmodifiableMap(new AbstractMap<String, MinetraSubPathIf>()
      {
        @Override
        public Set<Map.Entry<String, MinetraSubPathIf>> entrySet()
        {
          return SubPathMap.super.entrySet();
        }
      }).entrySet();
    }

  }

  @Override
  public String getTmpMergeFilesPath()
  {
    return this.tempFilesDir;
  }

  /**
   * This method is not supported, it will always fail with an exception
   */
  @Override
  public void setTmpMergeFilesPath(String path)
  {
    throw new MinetraException(1909);
  }

  /**
   * This method is not supported, it will always fail with an exception
   */
  @Override
  public void setIndexSegmentPaths(Collection<String> paths)
  {
    throw new MinetraException(1909);
  }

  /**
   * Returns the directories of the default files of the index segments.
   */
  @Override
  public Collection<String> getIndexSegmentPaths()
  {
    // Gives one entry per segment id, in id order. Example: default file "/data/seg1/default.db"
    // gives "/data/seg1". File.getParent returns null for a bare file name.
    final Collection<String> ids = Lists.newArrayList();
    for (final String id : segmentIds)
    {
      SegmentBase segment = this.session.getSegmentRef(this.session.getDatabase(), id, false);
      String pathname = segment.getDefaultFile().getFileName();
      String parent = new File(pathname).getParent();
      ids.add(parent);
    }
    return ids;
  }

  @Override
  public Collection<String> getIndexSegmentIds()
  {
    return Collections.unmodifiableCollection(this.segmentIds);
  }

  @Override
  public MinetraSubPathIf createSubPathIfInstance()
  {
    return new MinetraSubPath();
  }

  @Override
  public MinetraSubPathIf addSubPath(String path, MinetraSubPathIf subpath, boolean checkConsistency)
  {
    return this.subpaths.addSubPath(path, subpath, checkConsistency);
  }

  @Override
  public MinetraSubPathIf removeSubPath(String path, boolean checkConsistency)
  {
    return this.subpaths.removeSubPath(path, checkConsistency);
  }

  @Override
  public String getFinalMergeSchedule()
  {
    return this.finalMergeSchedule;
  }

  @Override
  public void setFinalMergeSchedule(String schedule)
  {
    // An invalid schedule throws before the field changes. The field is set before the session
    // call, so it keeps the new value even if that call throws.
    MinetraMultiPathConfiguration.validateSchedule(schedule);
    this.finalMergeSchedule = schedule;
    // The descriptor lives on the subpath map. This class does not hold its own copy.
    SegmentBase segment = this.subpaths.descriptor.getConfigSegmentRef(this.session);
    this.session.externalIndexSetFinalMergeSchedule(segment, schedule, this.subpaths.descriptor);
  }

  @Override
  public void setFinalMergeLoggingOption(MergeLoggingOptions value)
  {
    SegmentBase segment = this.subpaths.descriptor.getConfigSegmentRef(this.session);
    // The session is told first, so the field only changes if the session call returns normally.
    this.session.externalIndexSetFinalMergeNoLogging(segment, this.subpaths.descriptor, value);
    this.finalMergeNoLogging = value;
  }

  @Override
  public MergeLoggingOptions getFinalMergeLoggingOption()
  {
    return this.finalMergeNoLogging;
  }
}
