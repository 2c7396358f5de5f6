/*
 * Holds the configuration of an existing multi-path external index, built either from another
 * configuration object or from a parsed configuration document, together with the session and
 * descriptor used to reach the live index. Reads come from fields captured at construction. The
 * changes that are allowed are sent onward first: subpath edits go through SubPathMap to the
 * index, the final merge schedule and logging option go through the session to the index's config
 * segment, and concurrency goes to the index. Segment ids are kept as given, and their directories
 * are resolved through the session each time they are asked for.
 */
package com.minetra.core.index.external;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.core.index.external.schema.SubPathConfigType;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.lucene.subpath.SubPathUtils;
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
 * Configuration of an external index that already exists. Its analyzer, score customizer, version
 * info, temp path and segments are fixed, and their setters throw MinetraException (1904 or 1909).
 * Subpath, merge and concurrency changes go to the index or session first and then to this object.
 * The session is transient, so a deserialized copy has none.
 */
public class MinetraMultiPathRestrictedConfig implements MinetraExternalIndexConfigurationIf, Serializable {

    private static final long serialVersionUID = -7524350215766342837L;
    private final String analyzer;
    private final String scoreCustomizationClassname;
    private final boolean storeVersionInfo;
    private boolean isConcurrent;
    private final SubPathMap subpaths;
    /**
     * Held as an immutable copy built from an EnumSet, so the set iterates in the enum's
     * declaration order.
     */
    private final ImmutableSet<MinetraMultiPathIndexConfigurationIf.AnalyzerOptions> analyzerOptions;
    private final String tempFilesDir;
    /**
     * Filled once by a constructor; getIndexSegmentIds hands out a read-only view of this list,
     * not a copy.
     */
    private final Collection<String> segmentIds = Lists.newArrayList();
    private final transient Session session;
    private String finalMergeSchedule;
    private MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions finalMergeNoLogging;

    public MinetraMultiPathRestrictedConfig(MinetraExternalIndexConfigurationIf config, Session session, ExternalIndexDescriptor descriptor) {
        this.analyzer = config.getAnalyzer();
        this.storeVersionInfo = config.isStoreVersionInfo();
        this.isConcurrent = config.isConcurrent();
        this.scoreCustomizationClassname = config.getScoreCustomizer();
        final HashMap<String, MinetraSubPathIf> subpaths0 = Maps.newHashMap();
        for (Map.Entry<String, MinetraSubPathIf> entry : config.getSubPaths().entrySet()) {
            // Each subpath is copied into a new MinetraSubPath, so later setScoreBoost or setType
            // calls on the caller's objects do not reach this map.
            subpaths0.put(entry.getKey(), new MinetraSubPath(entry.getValue()));
        }
        // Copied into a fresh EnumSet so that later changes to the caller's set do not reach this
        // object.
        final EnumSet<MinetraMultiPathIndexConfigurationIf.AnalyzerOptions> set0 = EnumSet.noneOf(MinetraMultiPathIndexConfigurationIf.AnalyzerOptions.class);
        set0.addAll(config.getAnalyzerOptions());
        this.session = session;
        this.analyzerOptions = ImmutableSet.copyOf(set0);
        // The map gets the session and descriptor so that its put and remove can reach the index.
        this.subpaths = new SubPathMap(subpaths0, session, descriptor);
        tempFilesDir = config.getTmpMergeFilesPath();
        segmentIds.addAll(config.getIndexSegmentIds());
        this.finalMergeSchedule = config.getFinalMergeSchedule();
        this.finalMergeNoLogging = config.getFinalMergeLoggingOption();
    }

    public MinetraMultiPathRestrictedConfig(MultiPathConfigurationDocument config, Session session,
                                          ExternalIndexDescriptor descriptor) {
        this.analyzer = config.getAnalyzerClassName();
        this.scoreCustomizationClassname = config.getScoreCustomization();
        // A missing flag in the document means false for storeVersionInfo, while a missing
        // concurrency flag on the next line means true.
        this.storeVersionInfo = config.isStoreVersionInfo() == null ? false : config.isStoreVersionInfo();
        this.isConcurrent = config.isConcurrent() == null ? true : config.isConcurrent();
        final HashMap<String, MinetraSubPathIf> subpaths0 = Maps.newHashMap();
        for (SubPathConfigType sp : config.getSubPathConfig()) {
            // Keyed by the subpath's xpath; if two entries share an xpath, the later one replaces
            // the earlier.
            subpaths0.put(sp.getXpath(), new MinetraSubPath(sp));
        }
        final EnumSet<MinetraMultiPathIndexConfigurationIf.AnalyzerOptions> set0 = EnumSet.noneOf(MinetraMultiPathIndexConfigurationIf.AnalyzerOptions.class);
        for (String opt : config.getAnalyzerOptions()) {
            // Enum.valueOf throws IllegalArgumentException for a name that is not an
            // AnalyzerOptions constant, so an unknown option in the document fails construction.
            set0.add(MinetraMultiPathIndexConfigurationIf.AnalyzerOptions.valueOf(opt));
        }
        this.analyzerOptions = ImmutableSet.copyOf(set0);
        this.subpaths = new SubPathMap(subpaths0, session, descriptor);
        tempFilesDir = config.getTmpFilesPath();
        segmentIds.addAll(readSegmentIds(config));
        this.session = session;
        this.finalMergeSchedule = config.getFinalMergeSchedule();
        final String value = config.getFinalMergeLoggingOption();
        // A missing logging option stays null; any other text must match a MergeLoggingOptions
        // name exactly, or valueOf throws.
        this.finalMergeNoLogging = value == null ? null : MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions.valueOf(value);
    }

    /**
     * Collects the segment ids in document order and keeps duplicates.
     */
    static Collection<String> readSegmentIds(MultiPathConfigurationDocument config) {
        Collection<String> result = Lists.newArrayList();
        for (MultiPathConfigurationDocument.SegmentIds id : config.getSegmentIds()) {
            result.add(id.getSegmentId());
        }
        return result;
    }

    @Override
    public MinetraSubPathIf createSubPathIfInstance() {
        // Returns a blank subpath with boost 1.0, type 0 and no options, for the caller to fill
        // before addSubPath.
        return new MinetraSubPath();
    }

    @Override
    public String getAnalyzer() {
        return analyzer;
    }

    @Override
    public Map<String, MinetraSubPathIf> getSubPaths() {
        // Returns the SubPathMap itself, so a caller's put or remove on the returned map reaches
        // the external index.
        return subpaths;
    }

    @Override
    public void setAnalyzer(String analyzer) {
        throw new MinetraException(MinetraException.INDEX_CANNOT_CHANGE_PROPERTY, "analyzer classname");
    }

    @Override
    public String getScoreCustomizer() {
        return scoreCustomizationClassname;
    }

    @Override
    public void setScoreCustomizer(String classname) {
        throw new MinetraException(MinetraException.INDEX_CANNOT_CHANGE_PROPERTY, "score customization classname");
    }

    @Override
    public boolean isStoreVersionInfo() {
        return storeVersionInfo;
    }

    @Override
    public void setStoreVersionInfo(boolean storeVersionInfo) {
        throw new MinetraException(MinetraException.INDEX_CANNOT_CHANGE_PROPERTY, "store version info");
    }

    @Override
    @Deprecated
    public String getStoragePath() {
        return null;
    }

    @Override
    @Deprecated
    public void setStoragePath(String path) {
        throw new MinetraException(MinetraException.CANNOT_CHANGE_EXTERNAL_INDEX_PATH);
    }

    @Override
    public Set<MinetraMultiPathIndexConfigurationIf.AnalyzerOptions> getAnalyzerOptions() {
        return analyzerOptions;
    }

    @Override
    public String toString() {
        // Only the analyzer, score customizer, subpaths and analyzer options appear; the flags,
        // merge settings and segments are left out.
        return "MinetraMultiPathRestrictedConfig [analyzer=" + analyzer + ", scoreCustomizationClassname="
                + scoreCustomizationClassname + ", subpaths=" + subpaths + ", analyzerOptions=" + analyzerOptions
                + "]";
    }

    /**
     * Subpath map that keeps the external index in step. put and remove call the index first and
     * change the map only if that call returns; putAll and putIfAbsent go through put. clear throws
     * 1905, and keySet, values and entrySet are read-only views.
     */
    static final class SubPathMap extends HashMap {

        private static final long serialVersionUID = 6513732064885774678L;

        /**
         * Transient like the outer session, so a deserialized map cannot reach the index.
         */
        private transient Session session;
        private transient ExternalIndexDescriptor descriptor;

        public SubPathMap(HashMap<String, MinetraSubPathIf> subpaths0, Session session, ExternalIndexDescriptor descriptor) {
            super(subpaths0);
            this.session = session;
            this.descriptor = descriptor;
        }

        @Override
        public void clear() {
            throw new MinetraException(MinetraException.INDEX_CANNOT_DELETE_SUBPATHS);
        }

        /**
         * Validation runs first and the index call second, so an invalid or rejected subpath
         * leaves the map unchanged; a path already present is replaced by the new subpath.
         */
        public MinetraSubPathIf addSubPath(String path, MinetraSubPathIf subpath, boolean checkConsistency) {
            SubPathUtils.validateSubPath(path, subpath);
            addToExternalIndex(path, subpath, checkConsistency);
            super.put(path, subpath);
            return subpath;
        }

        public MinetraSubPathIf removeSubPath(String path, boolean checkConsistency) {
            // Checked before the index is touched, so removing an unknown path throws
            // SUB_PATH_NOT_EXIST without calling the index.
            if (super.get(path) == null) {
                throw new MinetraException(MinetraException.SUB_PATH_NOT_EXIST, "no subpath is found for path " + path);
            }
            removeFromExternalIndex(path, checkConsistency);
            return (MinetraSubPathIf) super.remove(path);
        }

        private void addToExternalIndex(String path, MinetraSubPathIf subpath, boolean checkConsistency) {
            // The index is looked up through the descriptor on each call rather than kept in a
            // field.
            final MinetraIndex index = descriptor.getIndex(session);
            index.addSubPathToExternalIndex(path, subpath, checkConsistency);
        }

        private void removeFromExternalIndex(String path, boolean checkConsistency) {
            final MinetraIndex index = descriptor.getIndex(session);
            index.removeSubPathFromExternalIndex(path, checkConsistency);
        }

        public MinetraSubPathIf removeSubPathByKey(Object path) {
            // Map.remove takes any Object; a key that is not a String fails this cast with
            // ClassCastException before any lookup.
            return removeSubPath((String) path, true);
        }

        public MinetraSubPathIf putSubPath(String path, MinetraSubPathIf value) {
            // Plain map puts always ask the index to check consistency.
            return addSubPath(path, value, true);
        }

        @Override
        public Collection<MinetraSubPathIf> values() {
            // The read-only view stops removal through values(), which would skip the index call
            // made by removeSubPath.
            return Collections.unmodifiableCollection((Collection<? extends MinetraSubPathIf>) super.values());
        }

        @Override
        public Set<String> keySet() {
            return Collections.unmodifiableSet(super.keySet());
        }

        @Override
        public Object remove(Object path) {
            return removeSubPathByKey(path);
        }

        @Override
        public Object put(Object path, Object subPath) {
            return putSubPath((String) path, (MinetraSubPathIf) subPath);
        }

        @Override
        public void putAll(Map subPaths) {
            // Entries are added one by one, so if one fails, the ones before it stay added in both
            // the index and the map.
            for (Object entry : subPaths.entrySet()) {
                put(((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
            }
        }

        @Override
        public Object putIfAbsent(Object path, Object subPath) {
            // An existing subpath is returned without calling the index; only an absent path goes
            // through put and its index call.
            Object old = super.get(path);
            return old != null ? old : put(path, subPath);
        }

        @Override
        public Set entrySet() {
            // The view's entries are read-only as well; the inner map only lends it this map's entries.
            return Collections.unmodifiableMap(new AbstractMap() {
                @Override
                public Set entrySet() {
                    return SubPathMap.super.entrySet();
                }
            }).entrySet();
        }

    }

    @Override
    public String getTmpMergeFilesPath() {
        return tempFilesDir;
    }

    @Override
    public void setTmpMergeFilesPath(String path) {
        throw new MinetraException(MinetraException.INDEX_CANNOT_CHANGE_STORAGE_LAYOUT);
    }

    @Override
    public void setIndexSegmentPaths(Collection<String> paths) {
        throw new MinetraException(MinetraException.INDEX_CANNOT_CHANGE_STORAGE_LAYOUT);
    }

    @Override
    public Collection<String> getIndexSegmentPaths() {
        // Each id is resolved to a segment through the session and reduced to the parent directory
        // of its default file, e.g. a file at /db/idx/s1/data gives /db/idx/s1; segments that
        // share a directory give repeated entries.
        final Collection<String> ids = Lists.newArrayList();
        for (String id : segmentIds) {
            SegmentBase segm = session.getSegmentRef(session.getDatabase(), id, false);
            String pathname = segm.getDefaultFile().getFileName();
            String parent = new File(pathname).getParent();
            ids.add(parent);
        }
        return ids;
    }

    @Override
    public Collection<String> getIndexSegmentIds() {
        return Collections.unmodifiableCollection(segmentIds);
    }

    @Override
    public MinetraSubPathIf addSubPath(String path, MinetraSubPathIf subpath, boolean checkConsistency) {
        return subpaths.addSubPath(path, subpath, checkConsistency);
    }

    @Override
    public MinetraSubPathIf removeSubPath(String path, boolean checkConsistency) {
        return subpaths.removeSubPath(path, checkConsistency);
    }

    @Override
    public String getFinalMergeSchedule() {
        return finalMergeSchedule;
    }

    @Override
    public void setFinalMergeSchedule(String schedule) {
        // Validation runs before anything changes, so a rejected schedule leaves both this object
        // and the stored configuration as they were; the field is set before the session call.
        MinetraMultiPathConfiguration.validateFinalMergeSchedule(schedule);
        this.finalMergeSchedule = schedule;
        // The config segment is found through the map's descriptor, the only place this object
        // keeps the descriptor.
        final SegmentBase segment = subpaths.descriptor.getConfigSegment(session);
        session.externalIndexSetFinalMergeSchedule(segment, schedule, subpaths.descriptor);
    }

    @Override
    public void setFinalMergeLoggingOption(MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions value) {
        // No validation is done here; the session writes the value first, and the field follows
        // only if that call returns.
        final SegmentBase segment = subpaths.descriptor.getConfigSegment(session);
        session.externalIndexSetFinalMergeNoLogging(segment, subpaths.descriptor, value);
        this.finalMergeNoLogging = value;
    }

    @Override
    public MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions getFinalMergeLoggingOption() {
        return finalMergeNoLogging;
    }

    @Override
    public boolean isConcurrent() {
        return isConcurrent;
    }

    @Override
    public void setConcurrent(boolean concurrent) {
        // The index is changed first, so the field keeps its old value if setConcurrent on the
        // index throws.
        MinetraIndex index = subpaths.descriptor.getIndex(session);
        index.setConcurrent(concurrent);
        this.isConcurrent = concurrent;
    }
}
