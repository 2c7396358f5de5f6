package com.minetra.lucene.subpath;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.index.interfaces.MinetraSubPathIf.SubPathOptions;
import com.minetra.kernel.Session;
import com.minetra.lucene.LIContext;
import com.minetra.lucene.LuceneProperties;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.util.Trie;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.util.ReaderUtil;
import org.slf4j.Logger;

public class SubpathFieldManagerImpl {
  private static final Logger LOGGER = Loggers.getQueryLogger();
  private final Trie<PathStep, Void> fieldsTrie = new Trie<PathStep, Void>();
  private final Map<String, FieldNameConfigIf> fieldConfigs = new ConcurrentHashMap<>();
  private final Map<SubPathInfo, MinetraSubPathIf> pathConfigs = new ConcurrentHashMap<>();
  private final LuceneFieldNameFtcontainsCache ftcontainsCache;
  private final ReentrantReadWriteLock fieldListReadWriteLock = new ReentrantReadWriteLock();
  private final Set<String> fieldWithoutConfig = Sets.newHashSet();
  /**
   * Only ever set to true; removing a subpath config leaves it unchanged.
   */
  private boolean isSortActivated = false;

  /**
   * Constructs the SubpathFieldManagerImpl instance. All the existing Lucene field names in the
   * index entries are loaded with the supplied context.
   * 
   * @param index the external index
   * @param session the session used to read the index
   * @param liCtx the index context
   * @throws IOException if an index entry cannot be read
   */
  public SubpathFieldManagerImpl(LuceneExternalIndex index, Session session, LIContext liCtx) throws IOException {
    // create SubPathInfo entries from config
    MinetraExternalIndexConfigurationIf config = liCtx.getExternalIndexConfig(session);
    Map<String, MinetraSubPathIf> configList = config.getSubPaths();
    if (configList != null) {
      for (Entry<String, MinetraSubPathIf> entry : configList.entrySet()) {
        pathConfigs.put(new SubPathInfo(entry.getKey()), entry.getValue());

        // check sortable
        if (!isSortActivated && entry.getValue().getOptions().contains(SubPathOptions.SORTABLE)) {
          isSortActivated = true;
        }
      }
    }

    // load from index
    ExternalIndexInfoRecord indexRecordRef = liCtx.getExternalIndexInfoRecord(session);

    for (LuceneIndexEntry entry : indexRecordRef.getAllNotMergedEntries()) {
      LOGGER.debug("start to load field names from index entry: {}", entry);
      IndexReader reader = LuceneIndexEntry.openIndexReader(session, entry, liCtx, false);

      FieldInfos fieldInfos = ReaderUtil.getMergedFieldInfos(reader);
      for (FieldInfo fieldInfo : fieldInfos) {
        // Example: a name "a b c" is stored as "a b"; a name without a space stays whole.
        String fieldNameStripped = strip(fieldInfo.name);
        // A stripped name can occur in several entries or with several suffixes. Only the first is
        // parsed, so the trie gets each path once.
        if (!fieldConfigs.containsKey(fieldNameStripped)) {
          Iterable<PathStep> parsed = PathUtil.parseFieldName(fieldNameStripped);
          // Names that do not parse as a path field are not tracked.
          if (parsed != null) {
            fieldConfigs.put(fieldNameStripped, createFieldNameConfig(fieldNameStripped, parsed));
            registerField(parsed);
          }
        }
      }
      reader.close();
      LOGGER.debug("finish loading field names from index entry: {}", entry);
    }

    LOGGER.trace("Lucene field Configs are: {}", fieldConfigs);

    // The cache is created after all fields are loaded, sized from the server's Lucene properties.
    LuceneProperties props = session.getServer().getLuceneProperties();
    ftcontainsCache = new LuceneFieldNameFtcontainsCache(props.getFieldCacheSize());
  }

  // strips everything from the last space on, leaving the plain Lucene field name
  private static String strip(String fieldName) {
    int space = fieldName.lastIndexOf(' ');
    return (space == -1 ? fieldName : fieldName.substring(0, space));
  }

  /**
   * register field name into path trie
   * 
   * @param fieldParsed parsed field name
   */
  private void registerField(Iterable<PathStep> fieldParsed) {
    // Fields are inserted with the positional wildcard comparator, the same one getFields matches
    // with.
    fieldsTrie.insert(fieldParsed, PathMatcher.COMPARATOR_WILDCARD_POSITIONAL);
  }

  /**
   * register parsed field name
   * 
   * @param fieldName field name to parse and register
   */
  private void registerField(String fieldName) {
    Iterable<PathStep> parsed = PathUtil.parseFieldName(fieldName);
    if (parsed != null) {
      registerField(parsed);
    }
  }


  /**
   * construct a field configuration, which may have a null path config
   * 
   * @param fieldName
   * @param fieldParsed
   * @return the field configuration
   */
  private FieldNameConfigIf createFieldNameConfig(String fieldName, Iterable<PathStep> fieldParsed) {
    // The config is built but not added here; the constructor puts it into fieldConfigs itself.
    FieldNameConfigIf field = matchField(fieldParsed, false);
    if (field != null) {
      return field;
    }
    return new FieldNameConfigImpl(fieldName, null, null);
  }

  /**
   * convert path steps to lucene field name string
   * 
   * @param steps
   * @param isPositional whether the last step is positional
   * @return the lucene field name
   */
  private String convertToFieldName(Iterable<PathStep> steps, boolean isPositional) {
    // Every path field name starts with "<>/", and addAll relies on this prefix.
    StringBuilder sb = new StringBuilder("<>/");

    List<PathStep> tmp = Lists.newArrayList();
    Iterator<PathStep> it = steps.iterator();
    while (it.hasNext()) {
      PathStep step = it.next();
      tmp.add(step);
      boolean usePositional;
      // Each intermediate step is positional only if its own prefix is configured with repeating
      // elements. For steps a, b, c, step a uses isPositional([a]) and b uses isPositional([a,
      // b]), while c takes the caller's flag.
      if (it.hasNext()) {
        usePositional = isPositional(tmp);
      } else {
        usePositional = isPositional;
      }

      // encode namespaces, elements, etc.
      PathUtil.pathStepToFieldName(step, usePositional, sb);
    }

    LOGGER.trace("convertToFieldName {}", sb);
    return sb.toString();
  }

  /**
   * Applies usePos to every step alike. With false it gives the non-positional key that
   * fieldConfigs is looked up by.
   */
  private static String convertToFieldNameRelativePath(Iterable<PathStep> steps,
      boolean usePos) {
    StringBuilder sb = new StringBuilder("<>/");

    for (PathStep ps : steps) {
      PathUtil.pathStepToFieldName(ps, usePos, sb);
    }

    LOGGER.trace("convertToFieldName usePos= {} {}", usePos, sb);
    return sb.toString();
  }

  /**
   * convert path steps to lucene field name and check if it is a valid lucene field name, return
   * all field names which start with the input field
   * 
   * @param pathSteps
   * @return the matching field configurations
   */
  public Iterable<FieldNameConfigIf> getFields(
      final Iterable<PathStep> pathSteps) {

    Iterable<FieldNameConfigIf> result = ftcontainsCache.getCacheView(pathSteps);

    if (result == null) {
      try {
        getFieldListReadWriteLock().readLock().lock();

        // This Iterable is lazy. Every iterator() call matches against the trie and fieldConfigs
        // as they are at that moment, not as they were when it was cached.
        result = new Iterable<FieldNameConfigIf>() {
          @Override
          public Iterator<FieldNameConfigIf> iterator() {
            return new Iterator<FieldNameConfigIf>() {
              private Iterator<String> it = PathMatcher.match(pathSteps, fieldsTrie,
                  PathMatcher.COMPARATOR_WILDCARD_POSITIONAL,
                  PathMatcher.SERIALIZER_POSITIONAL, true).iterator();
              private FieldNameConfigIf current;

              // when a member of a set of prevField matches the next field we want to skip it
              private String prevField;

              public boolean hasNext() {
                // hasNext can be called repeatedly: a found config stays in current until next()
                // takes it.
                if (current != null) {
                  return true;
                }
                if (it == null) {
                  return false;
                }

                while (it.hasNext()) {
                  String field = it.next();
                  FieldNameConfigIf config = fieldConfigs.get(field);
                  // The trie can still yield names that are no longer in fieldConfigs, because
                  // addSubpathConfig and removeSubpathConfig drop them from the map but not from
                  // the trie. Such names are skipped, and so is any name that starts with a
                  // previous INCLUDE_DESCENDANTS field.
                  if (config != null && (prevField == null ||
                      !field.startsWith(prevField))) {
                    current = config;
                    // Descendant skipping only runs while the last returned field includes
                    // descendants. Returning a field without that option resets it.
                    prevField = config.getPathConfig() != null
                        && isIncludeDescendants(config.getPathConfig()) ? field : null;
                    return true;
                  }
                }
                // Once the match is used up, the iterator is dropped so later hasNext calls return
                // false at once.
                it = null;
                return false;
              }

              public FieldNameConfigIf next() {
                if (!hasNext()) {
                  throw new NoSuchElementException();
                }
                assert current != null;
                FieldNameConfigIf tmp = current;
                current = null;
                return tmp;
              }

              public void remove() {
                throw new UnsupportedOperationException();
              }
            };
          }
        };

        // addNewField clears this cache whenever a field is registered, so a cached view is not
        // reused after the field set grows.
        ftcontainsCache.addFieldName(pathSteps, result);
      } finally {
        getFieldListReadWriteLock().readLock().unlock();
      }
    }
    LOGGER.trace("get lucene fields configs are : {}", result);
    return result;
  }

  /**
   * A known field decides by its own config. Otherwise the most specific matching subpath decides,
   * and no match gives false.
   */
  private boolean isPositional(Iterable<PathStep> steps) {
    String noPosName = convertToFieldNameRelativePath(steps, false);
    FieldNameConfigIf fieldConfig = fieldConfigs.get(noPosName);
    if (fieldConfig != null) {
      return fieldConfig.getPathConfig() != null && isRepeatingElements(fieldConfig.getPathConfig());
    } else {
      Iterable<SubPathInfo> match = PathUtil.getMatchingPaths(steps, pathConfigs.keySet(), false);
      Iterator<SubPathInfo> it = match == null ? null : match.iterator();

      if (it != null && it.hasNext()) {
        SubPathInfo mostSpecificPathInfo = it.next();
        MinetraSubPathIf subPath = pathConfigs.get(mostSpecificPathInfo);
        return subPath != null && isRepeatingElements(subPath);

      }
    }

    return false;
  }

  /**
   * add path steps to lucene path trie and return the matching field configuration
   * 
   * @param steps
   * @return the field configuration, or null if the path has no config; method can be called
   *         during multithreaded query
   */
  public FieldNameConfigIf addField(Iterable<PathStep> steps) {
    // Namespace declarations never get a field.
    if (PathUtil.isNamespaceDeclaration(steps)) {
      return null;
    }

    // This fast path takes no lock. A known non-positional name lends its xpath and subpath
    // config, and the positional form is worked out again.
    String noPosName = convertToFieldNameRelativePath(steps, false);
    FieldNameConfigIf config = fieldConfigs.get(noPosName);
    if (config != null && config.getPathConfig() != null) {
      String fieldName = convertToFieldName(steps, isPositional(steps));
      String xpath = config.getXPath();
      MinetraSubPathIf sp = config.getPathConfig();
      FieldNameConfigIf fieldConfig = new FieldNameConfigImpl(fieldName, xpath, sp);
      addNewField(fieldName, fieldConfig);
      return fieldConfig;
    }

    // Paths already found to have no config return here without taking the write lock.
    if (fieldWithoutConfig.contains(noPosName)) {
      return null;
    }

    try {
      // Matching and registering new fields is serialized against the lookups in getFields.
      getFieldListReadWriteLock().writeLock().lock();
      // config may have been added between read and write lock
      FieldNameConfigIf fieldConfig = matchField(steps, true);
      if (fieldConfig != null) {
        return fieldConfig;
      } else {
        String fieldName = convertToFieldName(steps, false);
        // add to set of value we will ignore
        fieldWithoutConfig.add(fieldName);
        return null;
      }
    } finally {
      getFieldListReadWriteLock().writeLock().unlock();
    }
  }

  /**
   * getMatchingPaths returns null when nothing matches; otherwise its first element is the most
   * specific path. The last step is positional when that subpath enumerates repeating elements.
   */
  private FieldNameConfigIf matchField(Iterable<PathStep> steps, boolean addMatchingField) {
    // must work with non-positional path information
    Iterable<SubPathInfo> matchingPaths = PathUtil.getMatchingPaths(steps, pathConfigs.keySet(),
        false);
    if (matchingPaths != null) {
      SubPathInfo mostSpecificPathInfo = matchingPaths.iterator().next();
      MinetraSubPathIf subPathIf = pathConfigs.get(mostSpecificPathInfo);

      String fieldName = convertToFieldName(steps, isRepeatingElements(subPathIf));
      FieldNameConfigIf fieldConfig = new FieldNameConfigImpl(fieldName,
          mostSpecificPathInfo.getPath(), subPathIf);
      if (addMatchingField) {
        addNewField(fieldName, fieldConfig);
      }
      return fieldConfig;
    }
    return null;
  }

  private boolean isRepeatingElements(MinetraSubPathIf pathConfig) {
    return pathConfig.getOptions().contains(SubPathOptions.ENUMERATE_REPEATING_ELEMENTS);
  }

  private boolean isIncludeDescendants(MinetraSubPathIf pathConfig) {
    return pathConfig.getOptions().contains(SubPathOptions.INCLUDE_DESCENDANTS);
  }

  /**
   * Only fields with VALUE_COMPARISON or FULL_TEXT_SEARCH are stored and registered; other configs
   * reach the caller but are not kept. The field config must have a non-null path config.
   */
  private void addNewField(String fieldName, FieldNameConfigIf fieldConfig) {
    Set<SubPathOptions> options = fieldConfig.getPathConfig().getOptions();
    if ((options.contains(SubPathOptions.VALUE_COMPARISON)
        || options.contains(SubPathOptions.FULL_TEXT_SEARCH))
        && !fieldConfigs.containsKey(fieldName)) {
      // path valid for index
      fieldConfigs.put(fieldName, fieldConfig);
      // The trie gets the name re-parsed from its string, the same form used for names loaded from
      // the index.
      registerField(fieldName);
      // clear the field cache on registering new field
      ftcontainsCache.clear();
      LOGGER.debug("add new field {}", fieldName);
    }
  }

  /**
   * This method is not called concurrently with other methods of the manager class. Adds the
   * config for the given path; when checking consistency, throws if it conflicts with an existing
   * config or indexed field, otherwise drops the fields already created for the path.
   * 
   * @param path
   * @param pathConfig
   * @param checkConsistency
   */
  public void addSubpathConfig(String path, MinetraSubPathIf pathConfig, boolean checkConsistency) {
    // With the check, existing fields are kept and a conflict throws MinetraException 6009. Without
    // it, every field matching the path, positional variants included, is dropped from
    // fieldConfigs.
    if (checkConsistency) {
      checkSubPathConsistency(path, pathConfig);
    } else {
      // drop already created field for given path
      Iterable<PathStep> parsedPath = PathUtil.parseSubPath(path);
      Iterable<String> matches = PathMatcher.match(parsedPath, fieldsTrie,
          PathMatcher.COMPARATOR_WILDCARD_NON_POSITIONAL,
          PathMatcher.SERIALIZER_POSITIONAL, true);

      for (String matchPath : matches) {
        fieldConfigs.remove(matchPath);
      }
    }

    // we might have given now a config for fields which have no config yet
    fieldWithoutConfig.clear();

    // Replaces any previous config for the same path.
    pathConfigs.put(new SubPathInfo(path), pathConfig);

    // check sortable
    if (pathConfig.getOptions().contains(SubPathOptions.SORTABLE)
        && pathConfig.getOptions().contains(SubPathOptions.VALUE_COMPARISON)) {
      isSortActivated = true;
    }
  }

  private boolean checkSubPathConsistency(String path, MinetraSubPathIf pathConfig) {
    // With no fields known, nothing can conflict.
    if (fieldConfigs.isEmpty()) {
      return true;
    }
    Iterable<PathStep> parsedPath = PathUtil.parseSubPath(path);
    for (Entry<SubPathInfo, MinetraSubPathIf> entry : pathConfigs.entrySet()) {
      SubPathInfo pathInfo = entry.getKey();
      String existingPath = pathInfo.getPath();
      // Configs with an empty path are not compared.
      if (!existingPath.isEmpty()) {
        Iterable<PathStep> parsedExistingPath = pathInfo.getSteps();
        // Only an equal step sequence of the same length counts: a/b against a/b/c does not match.
        if (matches(parsedExistingPath, parsedPath)) {
          if (!configEquals(entry.getValue(), pathConfig)) {
            throw new MinetraException(6009,
                "path: " + path + " already exists in configuration list, "
                + "but with inconsistent configuration, "
                + "rebuilding the index is needed.");
          }
        }
      }
    }
    // Fields already in the trie under this path must carry an equal config as well.
    if (conflictWithField(pathConfig, parsedPath)) {
      throw new MinetraException(6009,
          "path " + path + " already exists in the index with inconsistent configuration ");
    }
    return true;
  }

  private boolean matches(Iterable<PathStep> pathOne, Iterable<PathStep> pathTwo) {
    Iterator<PathStep> oneIt = pathOne.iterator();
    Iterator<PathStep> twoIt = pathTwo.iterator();
    while (oneIt.hasNext() && twoIt.hasNext()) {
      PathStep one = oneIt.next();
      PathStep two = twoIt.next();
      if (!one.equals(two)) {
        return false;
      }
    }
    return (!(oneIt.hasNext() || twoIt.hasNext()));
  }

  private boolean conflictWithField(MinetraSubPathIf sp, Iterable<PathStep> path) {
    if (fieldsTrie.isEmpty()) {
      return false;
    }

    Iterable<String> matches = PathMatcher.match(path, fieldsTrie,
        PathMatcher.COMPARATOR_WILDCARD_NON_POSITIONAL,
        PathMatcher.SERIALIZER_POSITIONAL, true);
    for (String matchPath : matches) {
      FieldNameConfigIf config = fieldConfigs.get(matchPath);
      if (config != null && config.getPathConfig() != null
          && !configEquals(config.getPathConfig(), sp)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The same instance is always equal. Otherwise only options, type and score boost are compared,
   * and both configs must be non-null.
   */
  private static boolean configEquals(MinetraSubPathIf sp1, MinetraSubPathIf sp2) {
    if (sp1 == sp2) {
      return true;
    }
    return sp1.getOptions().equals(sp2.getOptions())
        && sp1.getType() == sp2.getType()
        && sp1.getScoreBoost() == sp2.getScoreBoost();
  }

  private ReentrantReadWriteLock getFieldListReadWriteLock() {
    return fieldListReadWriteLock;
  }

  /**
   * Retrieve the MinetraSubPathIf instance which corresponding to the given field name
   * 
   * @param fieldName to look up
   * @return MinetraSubPathIf instance or null
   */
  public MinetraSubPathIf getFieldConfig(String fieldName) {
    // we cannot always assume fieldName exists in this map
    FieldNameConfigIf res = fieldConfigs.get(fieldName);
    if (res != null) {
      return res.getPathConfig();
    } else {
      // An unknown name falls back to its most specific matching subpath config.
      Iterable<PathStep> pathSteps = PathUtil.parseFieldName(fieldName);
      if (pathSteps == null) {
        return null;
      }
      // wildcard steps never match a path config
      for (PathStep pathStep : pathSteps) {
        if (PathUtil.WILDCARD_QNAME.equals(pathStep.getQName())) {
          return null;
        }
      }
      Iterable<SubPathInfo> pathInfos = PathUtil.getMatchingPaths(pathSteps,
          pathConfigs.keySet(), false);
      if (pathInfos != null) {
        SubPathInfo pathInfo = pathInfos.iterator().next();
        return pathConfigs.get(pathInfo);
      }
    }
    return null;
  }

  /**
   * Copies only "<>" path fields that are not yet present, sharing the same config objects.
   * Subpath configs, ignored paths and the sort flag are not copied.
   */
  public void addAll(SubpathFieldManagerImpl subpathFieldManager) {
    assert (subpathFieldManager != this);
    for (Entry<String, FieldNameConfigIf> entry : subpathFieldManager.fieldConfigs.entrySet()) {
      String fieldName = entry.getKey();
      if (fieldName.startsWith("<>")) {
        if (!fieldConfigs.containsKey(fieldName)) {
          fieldConfigs.put(fieldName, entry.getValue());
          registerField(fieldName);
        }
      }
    }
  }

  /**
   * Returns the live trie, not a copy.
   */
  public Trie<PathStep, Void> getFieldsTrie() {
    return fieldsTrie;
  }

  public boolean isSortActivated() {
    return isSortActivated;
  }

  /**
   * This method is not called concurrently with other methods of the manager class. Removes the
   * config for the given path; when checking consistency, throws if a field in the index still
   * uses the path, otherwise drops the fields already created for the path.
   * 
   * @param path
   * @param checkConsistency
   */
  public void removeSubpathConfig(String path, boolean checkConsistency) {
    if (checkConsistency) {
      // Any field whose stored xpath equals the path text blocks removal with MinetraException 6009.
      for (String field : fieldConfigs.keySet()) {
        if (path.equals(fieldConfigs.get(field).getXPath())) {
          throw new MinetraException(6009,
              "path " + path + " already exists in the index and cannot be removed");
        }
      }
    } else {
      // drop already created field for given path
      Iterable<PathStep> parsedPath = PathUtil.parseSubPath(path);
      Iterable<String> matches = PathMatcher.match(parsedPath, fieldsTrie,
          PathMatcher.COMPARATOR_WILDCARD_NON_POSITIONAL,
          PathMatcher.SERIALIZER_POSITIONAL, true);

      for (String matchPath : matches) {
        fieldConfigs.remove(matchPath);
      }
    }
    // we might have removed now a config for fields which have config
    fieldWithoutConfig.clear();

    // remove the sub path config for given path
    pathConfigs.remove(new SubPathInfo(path));
  }
}
