/*
 * Maps element paths to Lucene field configurations kept in one shared SubPathIndex, which holds
 * both sub-path definitions and a trie of registered fields. The static loaders read configured
 * sub-paths from the descriptor, then read field names from every not-yet-loaded index entry,
 * registering a field for each name whose steps match a sub-path. Entry names are recorded so
 * later loads skip them. Instance methods answer lookups for queries, create and register fields
 * during indexing, and add or remove sub-paths after comparing them with registered fields.
 * Lookups use either a positional or a non-positional step comparator, and convertPathSteps zeroes
 * positive positions for steps whose sub-path does not enumerate repeating elements.
 */
package com.minetra.lucene.subpath;

import com.google.common.collect.Lists;
import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.kernel.Session;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.util.ImmutableTrie;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.xquery.pathexpr.PathStepImpl;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.slf4j.Logger;

/**
 * Manages sub-paths and know which fields to create during indexing and which fields to search when querying
 *
 */
public final class SubPathManager {
	private static final Logger LOGGER = Loggers.getIndexingLogger();
	/**
	 * Shared by every instance method; registering a field or changing a sub-path here is visible
	 * to all later lookups through this manager.
	 */
	private final SubPathIndex subPaths;

	public SubPathManager(SubPathIndex index) {
		subPaths = index;
	}

	public SubPathIndex getSubPaths() {
		return subPaths;
	}

	/**
	 * Builds a fresh index tagged with the session's transaction id and fills it at once;
	 * IOException from opening or reading entries propagates.
	 */
	public static SubPathIndex createSubPaths(Session session, ExternalIndexDescriptor descriptor)
			throws IOException {
		SubPathIndex index = new SubPathIndex(session.getTransactionId());
		loadSubPaths(session, descriptor, index);
		return index;
	}

	/**
	 * Loads lucene field configurations from the lucene index.
	 */
	private static void loadSubPaths(Session session, ExternalIndexDescriptor descriptor,
			SubPathIndex index) throws IOException {
		// Sub-path definitions go in first because createFieldConfig matches field names against
		// them; with a null map no field name can match, so entries are read but nothing is
		// registered.
		MinetraExternalIndexConfigurationIf config = descriptor.getConfiguration(session);
		Map<String, MinetraSubPathIf> configList = config.getSubPaths();
		if (configList != null) {
			for (Map.Entry<String, MinetraSubPathIf> entry : configList.entrySet()) {
				index.putSubPath(new PathInfo(entry.getKey()), entry.getValue());
			}
		}
		ExternalIndexInfoRecord indexRecord = descriptor.getIndexInfoRecord(session);
		// Entries whose names were recorded by an earlier load are skipped, so a repeated call
		// only reads entries added since.
		for (LuceneIndexEntry entry : indexRecord.iterateNotMerged()) {
			if (index.hasLiName(entry.getEntryName()))
				continue;
			LOGGER.debug("start to load field names from index entry: {}", entry);
			IndexReader reader = LuceneIndexEntry.openIndexReader(session, entry, descriptor, false);
			FieldInfos fieldInfos = MultiFields.getMergedFieldInfos(reader);
			for (Iterator<FieldInfo> it = fieldInfos.iterator(); it.hasNext();) {
				FieldInfo fieldInfo = it.next();
				// Field names may carry a suffix after their last space; "/doc/title text" is
				// stripped to "/doc/title" before parsing.
				String fieldNameStripped = stripTypeSuffix(fieldInfo.name);
				Iterable<PathStep> parsed = SubPathUtils.parseFieldSteps(fieldNameStripped);
				// Names that do not parse into steps are ignored.
				if (parsed == null)
					continue;
				// Passing false keeps createFieldConfig from registering, so registration happens
				// once, on the next line, and only when a config was produced.
				FieldConfig fieldConfig = createFieldConfig(index, parsed, false);
				if (fieldConfig != null)
					registerField(index, parsed, fieldConfig);
			}
			// The entry is recorded only after all its fields were processed; if parsing throws
			// first, the entry stays unrecorded and is read again on the next load.
			index.addLiName(entry.getEntryName());
			reader.close();
			LOGGER.debug("Finished loading field names from index entry: {}", entry);
		}
		LOGGER.trace("Lucene field configs are: {}", index);

	}

	/**
	 * Reloads field configurations from the index, if new index information record has appeared.
	 */
	public static void initSubPaths(SubPathIndex index, Session session,
			ExternalIndexDescriptor descriptor) {
		// Wraps the checked IOException in a MinetraException with IO_ERROR, so callers need not
		// declare it.
		try {
			loadSubPaths(session, descriptor, index);
		} catch (IOException ioe) {
			throw new MinetraException(MinetraException.IO_ERROR, ioe);
		}
	}

	/**
	 * Reports true on the first not-merged entry whose name is unrecorded, telling a caller
	 * whether initSubPaths would read anything; no entries gives false.
	 */
	public static boolean hasUnloadedEntries(SubPathIndex index, Session session,
			ExternalIndexDescriptor descriptor) {
		ExternalIndexInfoRecord indexRecord = descriptor.getIndexInfoRecord(session);
		for (LuceneIndexEntry entry : indexRecord.iterateNotMerged()) {
			if (!index.hasLiName(entry.getEntryName())) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Searches the sub-path for the given path
	 */
	public MinetraSubPathIf findSubPath(Iterable<PathStep> path) {
		// A registered field matching the path with positions ignored answers directly with its
		// sub-path.
		ImmutableTrie<PathStep, FieldConfig> node = subPaths.find(
				SubPathMatcher.nonPositionalComparator, path);
		if (node != null) {
			FieldConfig config = node.getUserObject();
			assert config != null;
			return config.getSubPath();
		}
		// A path containing a wildcard step is never matched against sub-path definitions, so it
		// gets null here.
		for (PathStep step : path) {
			if (SubPathUtils.WILDCARD_QNAME.equals(step.getQName())) {
				return null;
			}
		}
		// Falls back to pattern matching against sub-path definitions; null when none matches.
		PathInfo spi = subPaths.matchSubPath(path);
		return spi == null ? null : subPaths.getSubPath(spi);
	}

	/**
	 * Adds the new sub-path.
	 */
	public void addSubPath(String path, MinetraSubPathIf pathConfig, boolean checkConsistency) {
		// With checking, a conflict with existing definitions or fields throws; without it,
		// registered fields that match the path are cleared by force before the definition is
		// stored.
		if (checkConsistency) {
			checkSubPathConsistency(path, pathConfig);
		} else {
			Iterable<PathStep> parsedPath = SubPathUtils.parseSteps(path);
			clearMatchingFields(parsedPath, true);
		}
		subPaths.putSubPath(new PathInfo(path), pathConfig);
	}

	/**
	 * Removes the sub-path.
	 */	
	public void removeSubPath(String path, boolean checkConsistency) {
		Iterable<PathStep> parsedPath = SubPathUtils.parseSteps(path);
		// When checking, force is false, so any registered field matching the path without regard
		// to positions makes clearMatchingFields return false and the removal fails before the
		// definition is touched.
		if (!clearMatchingFields(parsedPath, !checkConsistency)) {
			throw new MinetraException(MinetraException.SUB_PATH_CONFIGURATION_INCONSISTENT,
					"Cannot remove the sub-path " + path + " as the index already"
							+ " contains fields matching the sub-path");
		}
		subPaths.removeSubPath(new PathInfo(path));
	}

	/**
	 * Gets the field configuration for the given path. May return a newly created configuration.
	 */
	public FieldConfig resolveFieldConfig(Iterable<PathStep> path) {
		// Namespace declaration paths never get a field, so callers must handle null.
		if (SubPathUtils.isNamespaceDeclarationPath(path))
			return null;
		// An exact match, with positions compared, reuses the registered config unchanged.
		ImmutableTrie<PathStep, FieldConfig> existing = subPaths.find(
				SubPathMatcher.positionalComparator, path);
		if (existing != null) {
			FieldConfig config = existing.getUserObject();
			if (config != null)
				return config;
		}
		// A match that ignores positions means a sibling field already exists; a new config is
		// built from the converted steps, keeping the sibling's xpath and sub-path, and
		// registered.
		existing = subPaths.find(SubPathMatcher.nonPositionalComparator, path);
		if (existing != null) {
			FieldConfig config = existing.getUserObject();
			if (config != null) {
				Iterable<PathStep> pathProcessed = convertPathSteps(subPaths, path, false);
				String fieldName = SubPathUtils.toFieldPath(pathProcessed);
				String xpath = config.getXPath();
				MinetraSubPathIf sp = config.getSubPath();
				FieldConfig fieldConfig = new FieldConfig(fieldName, xpath, sp);
				registerField(subPaths, pathProcessed, fieldConfig);
				return fieldConfig;
			}
		}
		// Otherwise the config is derived from sub-path definitions and registered; null if no
		// definition matches.
		return createFieldConfig(subPaths, path, true);
	}

	/**
	 * Gets all field configurations that match the path. Does not produce any newly created field
	 * configurations.
	 */
	public Iterable<FieldConfig> matchingFieldConfigs(final Iterable<PathStep> path) {
		// Matching runs lazily when iterator() is called, and each iterator gets its own
		// LastPathMatch so descendant suppression never leaks between iterations.
		return new Iterable<FieldConfig>() {
			@Override
			public Iterator<FieldConfig> iterator() {
				return new Iterator<FieldConfig>() {
					private Iterator<FieldConfig> it = subPaths.matchPaths(path,
							SubPathMatcher.positionalComparator, new LastPathMatch(), true);

					@Override
					public boolean hasNext() {
						// Dropping the exhausted iterator makes further hasNext calls return false
						// without touching it again.
						if (it != null && it.hasNext()) {
							return true;
						} else {
							it = null;
							return false;
						}
					}

					public FieldConfig nextFieldConfig() {
						if (!hasNext()) {
							throw new NoSuchElementException();
						}
						return it.next();
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}

					@Override
					public FieldConfig next() {
						return nextFieldConfig();
					}

				};
			}
		};
	}

	
	/**
	 * Gets all matching paths
	 */
	public Iterator<Iterable<PathStep>> matchingPaths(Iterable<PathStep> path) {
		// Yields the step paths of registered fields that match with positions compared.
		return subPaths.matchPaths(path, SubPathMatcher.positionalComparator,
				SubPathMatcher.getPathSerializer(), false);
	}

	/**
	 * Checks if the index does not have registered fields.
	 */
	public boolean isEmpty() {
		return subPaths.hasPaths();
	}

	/**
	 * Only sub-paths with VALUE_COMPARISON or FULL_TEXT_SEARCH get a trie node; a null sub-path or
	 * other options register nothing, without error.
	 */
	private static void registerField(SubPathIndex index, Iterable<PathStep> path, FieldConfig config) {
		MinetraSubPathIf sp = config.getSubPath();
		Set<MinetraSubPathIf.SubPathOptions> options = sp == null ? null : sp.getOptions();
		if (options != null
				&& (options.contains(MinetraSubPathIf.SubPathOptions.VALUE_COMPARISON) || options
						.contains(MinetraSubPathIf.SubPathOptions.FULL_TEXT_SEARCH))) {
			ImmutableTrie<PathStep, FieldConfig> node = index.insert(SubPathMatcher.positionalComparator,
					path, config, true);
			assert node != null;
			// The trace fires only when the node holds this very config object, not when another
			// config sits at that node.
			if (node.getUserObject() == config) {
				LOGGER.trace("Added a new field: {}", path);
			}
		}
	}

	/**
	 * Copies the path, deciding per step whether to keep its position. While the prefix built so
	 * far plus the step is found in the field trie, the decision comes from that node's sub-path,
	 * or from the definitions if the node has none. After the first miss, or at the last step,
	 * remaining steps use defaultPositional. Example: a step with position 3 under a
	 * non-enumerating sub-path becomes position 0; position -1 stays -1.
	 */
	private static Iterable<PathStep> convertPathSteps(SubPathIndex index, Iterable<PathStep> path,
			boolean defaultPositional) {
		List<PathStep> result = Lists.newArrayList();
		Iterator<PathStep> it = path.iterator();
		boolean checkFieldsTrie = true;
		while (it.hasNext()) {
			PathStep step = it.next();
			boolean stepPositional;
			if (checkFieldsTrie) {
				Iterable<PathStep> tmp = new SubPathUtils.ConcatIterable<>(result, step);
				ImmutableTrie<PathStep, FieldConfig> node = index.find(
						SubPathMatcher.positionalComparator, tmp);
				MinetraSubPathIf sp = null;
				if (node != null) {
					FieldConfig fieldConfig = node.getUserObject();
					if (fieldConfig != null) {
						sp = fieldConfig.getSubPath();
					}
				}
				if (sp != null) {
					stepPositional = enumeratesRepeating(sp);
				} else {
					stepPositional = isEnumerated(index, tmp);
				}
				// The step that missed was still decided by the trie check above; only later steps
				// fall back to the default.
				if (node == null || !it.hasNext()) {
					checkFieldsTrie = false;
				}
			} else {
				stepPositional = defaultPositional;
			}
			if (stepPositional) {
				result.add(step);
			} else {
				int pos = step.getPosition();
				result.add(new PathStepImpl(step.getQName(), step.getPathNodeType(),
						(pos > 0 ? 0 : pos)));
			}
		}
		LOGGER.trace("convertPathSteps {}", result);
		return result;

	}

	/**
	 * A path matching no definition is treated as not enumerated.
	 */
	private static boolean isEnumerated(SubPathIndex index, Iterable<PathStep> path) {
		PathInfo pathInfo = index.matchSubPath(path);
		if (pathInfo == null) {
			return false;
		}
		MinetraSubPathIf sp = index.getSubPath(pathInfo);
		assert sp != null;
		return enumeratesRepeating(sp);
	}

	/**
	 * Returns null when no sub-path definition matches. Otherwise the matched sub-path's enumerate
	 * flag is the default for steps past the registered prefix, and the field's xpath is the
	 * definition's path string.
	 */
	private static FieldConfig createFieldConfig(SubPathIndex index, Iterable<PathStep> path,
			boolean addMatchingField) {
		PathInfo pathInfo = index.matchSubPath(path);
		if (pathInfo == null) {
			return null;
		}
		MinetraSubPathIf sp = index.getSubPath(pathInfo);
		assert sp != null;
		Iterable<PathStep> pathProcessed = convertPathSteps(index, path, enumeratesRepeating(sp));
		String fieldName = SubPathUtils.toFieldPath(pathProcessed);
		FieldConfig fieldConfig = new FieldConfig(fieldName, pathInfo.getPath(), sp);
		if (addMatchingField) {
			registerField(index, pathProcessed, fieldConfig);
		}
		return fieldConfig;
	}

	/**
	 * Clears all index fields with the similar path. Returns true in case of success and false if
	 * the fields were not cleared.
	 */
	private boolean clearMatchingFields(Iterable<PathStep> path, boolean force) {
		// Matches ignore positions, so fields registered with any position count.
		Iterator<Iterable<PathStep>> matches = subPaths.matchPaths(path,
				SubPathMatcher.nonPositionalComparator, SubPathMatcher.getPathSerializer(), false);
		// Without force nothing is removed; the result only says whether no field matches.
		if (!force) {
			return !matches.hasNext();
		}
		// With force, each match is handed to addPath until one call returns true, and the method
		// then reports success whatever happened.
		while (matches.hasNext()) {
			Iterable<PathStep> steps = matches.next();
			if (subPaths.addPath(steps)) {
				break;
			}
		}
		return true;
	}

	/**
	 * This check verifies whether the sub-path configuration exactly matches the field configuration
	 * that exists already in the fields tree. If there is a match, but the configuration is
	 * different, then this results in an error.
	 */
	private boolean checkSubPathConsistency(String path, MinetraSubPathIf pathConfig) {
		// When hasPaths is true, no check runs and the sub-path is accepted.
		if (subPaths.hasPaths())
			return true;
		Iterable<PathStep> parsedPath = SubPathUtils.parseSteps(path);
		// Stored definitions with a non-empty path and exactly the same steps must carry an equal
		// configuration, or the addition is rejected.
		for (PathInfo pathInfo : subPaths.subPathKeys()) {
			String existingPath = pathInfo.getPath();
			if (!existingPath.isEmpty()) {
				Iterable<PathStep> parsedExistingPath = pathInfo.getParsedPath();
				if (pathsEqual(parsedExistingPath, parsedPath) && !pathConfig.equals(subPaths.getSubPath(pathInfo))) {
					throw new MinetraException(
							MinetraException.SUB_PATH_CONFIGURATION_INCONSISTENT,
							"Sub-path: " + path + " already present in with a different configuration.");
				}
			}
		}
		// Then registered fields are checked, since a field created under another sub-path may
		// already cover this path.
		if (hasConflictingConfig(parsedPath, pathConfig)) {
			throw new MinetraException(
					MinetraException.SUB_PATH_CONFIGURATION_INCONSISTENT,
					"Sub-path: "
							+ path
							+ " conflicts with the current index configuration."
							+ " To add the sub-path, rebuilding the index is necessary.");
		}
		return true;
	}

	/**
	 * Verifies whether a configuration exists already which is different from the new
	 * configuration. If such a conflict is found, the user is notified and the index has to be
	 * rebuilt. More than just "exact same paths" must be verified!
	 */
	private boolean hasConflictingConfig(Iterable<PathStep> path, MinetraSubPathIf pathConfig) {
		if (subPaths.hasPaths())
			return false;
		// Any registered field matching the new path without regard to positions whose sub-path
		// differs from the new one is a conflict; nodes without a config are skipped.
		Iterator<ImmutableTrie<PathStep, FieldConfig>> matches = subPaths.matchPaths(path,
				SubPathMatcher.nonPositionalComparator, SubPathMatcher.getTrieSerializer(), true);
		while (matches.hasNext()) {
			ImmutableTrie<PathStep, FieldConfig> node = matches.next();
			FieldConfig config = node.getUserObject();
			if (config != null && !pathConfig.equals(config.getSubPath())) {
				return true;
			}
		}
		return false;
	}

	private static String stripTypeSuffix(String fieldName) {
		int space = fieldName.lastIndexOf(' ');
		return space == -1 ? fieldName : fieldName.substring(0, space);
	}

	/**
	 * Equal only for the same length with pairwise equal steps, positions included; two empty
	 * paths are equal.
	 */
	private static boolean pathsEqual(Iterable<PathStep> pathOne, Iterable<PathStep> pathTwo) {
		Iterator<PathStep> oneIt = pathOne.iterator();
		Iterator<PathStep> twoIt = pathTwo.iterator();
		while (oneIt.hasNext() && twoIt.hasNext()) {
			PathStep one = oneIt.next();
			PathStep two = twoIt.next();
			if (!one.equals(two)) {
				return false;
			}
		}
		return !oneIt.hasNext() && !twoIt.hasNext();
	}

	/**
	 * Expects a non-null options set, since the result of getOptions is used directly.
	 */
	private static boolean enumeratesRepeating(MinetraSubPathIf pathConfig) {
		return pathConfig.getOptions().contains(
				MinetraSubPathIf.SubPathOptions.ENUMERATE_REPEATING_ELEMENTS);
	}

	private static boolean includesDescendants(MinetraSubPathIf pathConfig) {
		return pathConfig.getOptions().contains(MinetraSubPathIf.SubPathOptions.INCLUDE_DESCENDANTS);
	}

	/**
	 * Used by matchingFieldConfigs to pick which trie nodes yield a config. Nodes without a
	 * config, and nodes whose path has the last remembered match as a positional prefix, yield
	 * null. A returned config's path is remembered only when its sub-path includes descendants, so
	 * after matching /a with INCLUDE_DESCENDANTS a later /a/b is suppressed; any other returned
	 * match clears the memory.
	 */
	private static final class LastPathMatch implements SubPathMatcher.PathSerializer<FieldConfig, FieldConfig> {
		private Iterable<PathStep> lastMatchedPath;

		@Override
		public FieldConfig serialize(ImmutableTrie<PathStep, FieldConfig> node,
				Iterable<PathStep> path) {
			FieldConfig config = node.getUserObject();
			if (config == null
					|| SubPathUtils.isPrefixOf(lastMatchedPath, path,
							SubPathMatcher.positionalComparator)) {
				return null;
			} else {
				this.lastMatchedPath = includesDescendants(config.getSubPath()) ? Lists
						.newArrayList(path) : null;
				return config;
			}
		}
	}

}
