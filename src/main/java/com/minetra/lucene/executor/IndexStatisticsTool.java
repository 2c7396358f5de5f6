/*
 * Prints one report line per sub-index of the multi-path indexes found under a library path. print
 * scans the database segments into a map of library path to indexes, fixes the label mode from the
 * options, then walks each index. For every index it builds a fresh LuceneExternalIndex and
 * IndexSnapshotManager in the luceneIndex and indexSearcher fields, which the per-option adapters
 * read through the enclosing instance. Each line starts with library path, index name, active
 * segment and entry name, followed by one group of columns per requested option in list order. All
 * state is set by print, so the adapters only work while print runs.
 */
package com.minetra.lucene.executor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.StoredObject;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.MinetraMultiPathIndex;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.store.CompressionMapping;
import com.minetra.lucene.store.MappingEntry;
import com.minetra.lucene.store.LsnIndex.IndexNodeCursor;
import com.minetra.util.ReportPrinter;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.dom.namebase.Namebase;
import com.minetra.xDB_10_5_11.SearchIndexRegistry;
import com.minetra.xDB_10_5_11.ExternalIndexManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Lists the external indexes under a library path, one group of columns per sub-index, with the
 * columns chosen by the statistics options. The state fields are filled by execute, so run it
 * before anything else.
 */
public class IndexStatisticsTool extends LuceneIndexInspector {
    /**
     * Appended after every column value, so each line carries a trailing space.
     */
    private static final String SEPARATOR = " ";
    private final String rootPath;
    /**
     * Filled by print and keyed by library path. Since it is a HashMap, the order in which paths
     * are printed is not defined.
     */
    private Map<String, List<MinetraMultiPathIndex>> indexesByPath;
    private final boolean recursive;
    private final boolean allEntries;

    /**
     * Both formatters are rebuilt on each print call, so they always copy the current
     * displayDetails.
     */
    private StatisticsAdapters adapters;
    private LibraryHeaderFormatter pathFormatter;

    /**
     * True only when STATISTICS_INDEX_DETAILS is among the options. It also decides whether
     * printEntries writes the "EntryName=" label.
     */
    private boolean displayDetails;

    /**
     * Replaced for each listed index in listIndexes.
     */
    private LuceneExternalIndex luceneIndex;

    /**
     * Replaced for each listed index. SizeInfoStatisticsAdapter compares this reference to know
     * when to rebuild its snapshot.
     */
    private IndexSnapshotManager indexSearcher;

    /**
     * Maps each statistics option to its column adapter. Options with no adapter,
     * STATISTICS_INDEX_DETAILS among them, add no text.
     */
    private class StatisticsAdapters {
        /**
         * Each option is looked up once per sub-index. An option key maps to a single adapter
         * instance, so SizeInfoStatisticsAdapter keeps its snapshot cache across all sub-indexes
         * and indexes of one print.
         */
        private final Map<DatabaseStatisticsOptions, DetailedStatisticsAdapter> optionAdapters;

        /**
         * All five adapters receive the same flag, so either every column is labelled or none is.
         */
        StatisticsAdapters(boolean displayFieldsDetails) {
            optionAdapters = Maps.newHashMap();
            optionAdapters.put(DatabaseStatisticsOptions.STATISTICS_INDEX_BLACKLISTS, new BlacklistStatisticsAdapter(displayFieldsDetails));
            optionAdapters.put(DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_PARAMS, new LuceneParamsStatisticsAdapter(displayFieldsDetails));
            optionAdapters.put(DatabaseStatisticsOptions.STATISTICS_INDEX_SIZE_INFO, new SizeInfoStatisticsAdapter(displayFieldsDetails));
            optionAdapters.put(DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS, new ReturnableFieldsStatisticsAdapter(displayFieldsDetails));
            optionAdapters.put(DatabaseStatisticsOptions.STATISTICS_INDEX_COMPRESSION_MAPPING_SIZE, new CompressionMappingStatisticsAdapter(displayFieldsDetails));
        }

        /**
         * Gives "" both for an unmapped option and for an adapter that throws IOException. A
         * failing column then drops out instead of stopping the listing.
         */
        String formatOption(DatabaseStatisticsOptions statisticsOption, ExternalIndexDescriptor liContext, LuceneIndexEntry luceneSubIndex) {
            // get gives null for any option without an adapter, and that case takes the else
            // branch below.
            DetailedStatisticsAdapter adapterTool = optionAdapters.get(statisticsOption);
            if (adapterTool != null) {
                try {
                    return adapterTool.formatEntry(liContext, luceneSubIndex);
                } catch (IOException e) {
                    // Only IOException is swallowed here. Runtime exceptions, such as the
                    // ClassCastException in LuceneParamsStatisticsAdapter, reach the catch in
                    // listIndexes and stop the whole listing.
                    return "";
                }
            } else
                return "";
        }
    }

    /**
     * displayFieldsDetails decides whether each value gets a "Name=" label. Without labels,
     * columns are told apart only by their position.
     */
    private abstract class StatisticsAdapter {
        /**
         * Copied once at construction and never changed, so a formatter built before
         * displayDetails changes keeps the old mode.
         */
        private final boolean displayFieldsDetails;

        StatisticsAdapter(boolean displayFieldsDetails) {
            this.displayFieldsDetails = displayFieldsDetails;
        }

        protected boolean isDisplayFieldsDetails() {
            return displayFieldsDetails;
        }

        /**
         * Every field ends with a single space, e.g. "MinLSN=5 " followed by "MaxLSN=9 ".
         */
        protected void appendField(String data, StringBuilder stringBuilder) {
            // The string concatenation turns a null data value into "null " rather than failing.
            stringBuilder.append(data + SEPARATOR);
        }

        /**
         * Every subclass shown here returns "" from format. The real output comes from formatEntry
         * or formatLibraryData.
         */
        abstract String format() throws IOException;
    }

    /**
     * Per-entry adapters return "" from format; their output comes from formatEntry.
     */
    private abstract class DetailedStatisticsAdapter extends StatisticsAdapter {
        DetailedStatisticsAdapter(boolean displayFieldsDetails) {
            super(displayFieldsDetails);
        }

        @Override
        String format() throws IOException {
            return "";
        }

        /**
         * Receives the descriptor of the current index and one of its sub-indexes. The result is
         * appended verbatim to the line, so it must supply its own trailing separators.
         */
        abstract String formatEntry(ExternalIndexDescriptor liContext, LuceneIndexEntry luceneSubIndex) throws IOException;
    }

    /**
     * Counts the entries of the index's LSN cursor. The count depends only on liContext, so every
     * sub-index of the same index shows the same value.
     */
    private class BlacklistStatisticsAdapter extends DetailedStatisticsAdapter {
        BlacklistStatisticsAdapter(boolean displayFieldsDetails) {
            super(displayFieldsDetails);
        }

        @Override
        String formatEntry(ExternalIndexDescriptor liContext, LuceneIndexEntry luceneSubIndex) {
            // The cursor is built from liContext alone, so the same count is recomputed for each
            // sub-index of the index.
            IndexNodeCursor nodes = getLsnCursor(liContext, null);
            long blacklistSize = 0;
            // the cursor returns 0 once it is exhausted
            while (nodes.next() != 0L) {
                blacklistSize++;
            }
            final String blackListSizeHeader = isDisplayFieldsDetails()? "BlacklistSize=":"";
            // For example, three cursor entries give "BlacklistSize=3 " with labels and "3 "
            // without.
            return blackListSizeHeader + blacklistSize + SEPARATOR;
        }
    }

    /**
     * Writes every name of each mapping entry's second NameBase, each followed by ';', inside
     * braces. For example, names a and b give "{a;b;}". No separator follows "}", so the next
     * column starts right after it.
     */
    private class ReturnableFieldsStatisticsAdapter extends DetailedStatisticsAdapter {
        ReturnableFieldsStatisticsAdapter(boolean displayFieldsDetails) {
            super(displayFieldsDetails);
        }

        @Override
        String formatEntry(ExternalIndexDescriptor liContext, LuceneIndexEntry luceneSubIndex) throws IOException {
            // The compression map is fetched from the session on every call. The result depends
            // only on liContext, so every sub-index of an index shows the same field list.
            CompressionMapping compressionMapping = liContext.getCompressMap(getSession());
            final String returnableFieldsHeader = isDisplayFieldsDetails() ? "IndexField=" : "";
            final StringBuilder fieldsStringBuilder = new StringBuilder(returnableFieldsHeader);
            fieldsStringBuilder.append("{");
            // With no mapping entries, or only empty namebases, the column is just "{}" or
            // "IndexField={}".
            for (MappingEntry entry : compressionMapping.iterateEntries()) {
                Namebase valueMapping = entry.getSecondRef();
                final int mappingSize = valueMapping.getNumEntries();
                // Names are read by position from 0 to getNumEntries() - 1, so they keep the
                // namebase's own order.
                for (int i = 0; i < mappingSize; i++) {
                    fieldsStringBuilder.append(valueMapping.get(i));
                    fieldsStringBuilder.append(";");
                }
            }
            fieldsStringBuilder.append("}");

            return fieldsStringBuilder.toString();
        }
    }

    /**
     * Three columns: the field, document and term counts of the sub-index.
     */
    private class SizeInfoStatisticsAdapter extends DetailedStatisticsAdapter {
        /**
         * Both start as null, so the first call always builds a snapshot.
         */
        private IndexSnapshotManager.IndexSnapshot cachedSnapshot;
        /**
         * Holds the indexSearcher reference that produced cachedSnapshot. getLISnapshot compares
         * it by identity, not with equals.
         */
        private IndexSnapshotManager snapshotSource;

        SizeInfoStatisticsAdapter(boolean displayFieldsDetails) {
            super(displayFieldsDetails);
        }

        @Override
        String formatEntry(ExternalIndexDescriptor liContext, LuceneIndexEntry luceneSubIndex) throws IOException {
            // The name identifies the sub-index to countFields, countDocuments and countTerms,
            // which all also take liContext.
            final String subIndexName = luceneSubIndex.getEntryName();
            final String numOfFields = isDisplayFieldsDetails() ? "NumOfFields=" : "";
            final String numOdDocs = isDisplayFieldsDetails() ? "NumOfDocs=" : "";
            final String numOfTerm = isDisplayFieldsDetails() ? "NumOfTerms=" : "";
            final StringBuilder fieldsStringBuilder = new StringBuilder();

            appendField(numOfFields + countFields(subIndexName, liContext), fieldsStringBuilder);
            // Documents are counted against the shared snapshot, which is reused for all
            // sub-indexes of the same index.
            appendField(numOdDocs + countDocuments(subIndexName, liContext, getLISnapshot()), fieldsStringBuilder);
            appendField(numOfTerm + countTerms(subIndexName, liContext), fieldsStringBuilder);
            return fieldsStringBuilder.toString();
        }

        // the snapshot is recreated only when a new index searcher has been set up
        public IndexSnapshotManager.IndexSnapshot getLISnapshot() throws IOException {
            // Example: the first sub-index of index A finds null here and builds a snapshot from
            // searcher A. Later sub-indexes of A reuse it. When listIndexes installs searcher B
            // for the next index, the references differ and a new snapshot is built.
            if (snapshotSource != indexSearcher) {
                // The assignment order matters: if createSnapshot throws, snapshotSource stays on
                // the old searcher and the next call tries again.
                cachedSnapshot = indexSearcher.createSnapshot(null, false);
                snapshotSource = indexSearcher;
            }
            return cachedSnapshot;
        }
    }

    /**
     * Columns: merge state, final flag, last merge time, min and max LSN, storage location and
     * size.
     */
    private class LuceneParamsStatisticsAdapter extends DetailedStatisticsAdapter {
        LuceneParamsStatisticsAdapter(boolean displayFieldsDetails) {
            super(displayFieldsDetails);
        }

        @Override
        String formatEntry(ExternalIndexDescriptor liContext, LuceneIndexEntry luceneSubIndex) throws IOException {
            final StringBuilder fieldsStringBuilder = new StringBuilder();
            // Decided only by isFinalIndex; every other state prints as "NOT-FINAL".
            final String isFinalIndex = luceneSubIndex.isFinalIndex() ? "FINAL" : "NOT-FINAL";
            // The value is read as epoch milliseconds.
            final Date currentDate = new Date(luceneSubIndex.getLastMergeTime());
            // Formatted in the JVM's default time zone. A new formatter is made on each call, so
            // none is shared between threads.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss");

            // The merge state is shown through its toString, so the column reads the same as the
            // enum constant or object text.
            appendField(isDisplayFieldsDetails() ? "MergeState=" + luceneSubIndex.getMergeState().toString() : luceneSubIndex.getMergeState().toString(), fieldsStringBuilder);
            appendField(isDisplayFieldsDetails() ? "isFinalIndex=" + isFinalIndex : isFinalIndex, fieldsStringBuilder);
            appendField(isDisplayFieldsDetails() ? "LastMergeTime=" + dateFormat.format(currentDate) : dateFormat.format(currentDate), fieldsStringBuilder);
            appendField(isDisplayFieldsDetails() ? "MinLSN=" + Long.toString(luceneSubIndex.getMinLSN()) : Long.toString(luceneSubIndex.getMinLSN()), fieldsStringBuilder);
            appendField(isDisplayFieldsDetails() ? "MaxLSN=" + Long.toString(luceneSubIndex.getMaxLSN()) : Long.toString(luceneSubIndex.getMaxLSN()), fieldsStringBuilder);

            // Any entry that is not FILE_BASED is cast to SegmentBasedLuceneIndexEntry. Another
            // sub-index type would throw ClassCastException here.
            if (luceneSubIndex.getSubIndexType() == LuceneIndexEntry.SubIndexType.FILE_BASED)
                appendField(isDisplayFieldsDetails() ? "ExistsInFileSystem=" + ((FileBasedLuceneIndexEntry) luceneSubIndex).getFilePath() : ((FileBasedLuceneIndexEntry) luceneSubIndex).getFilePath(), fieldsStringBuilder);
            else
                appendField(isDisplayFieldsDetails() ? "ExistsInSegment=" + ((SegmentBasedLuceneIndexEntry) luceneSubIndex).getSegment(getSession()).getId() : ((SegmentBasedLuceneIndexEntry) luceneSubIndex).getSegment(getSession()).getId(), fieldsStringBuilder);

            // File-based entries sum their directory's file lengths. Segment-based entries report
            // the file table's total size.
            appendField(isDisplayFieldsDetails() ? "SubIndexSize=" + luceneSubIndex.computeSize(getSession()) : "" + luceneSubIndex.computeSize(getSession()), fieldsStringBuilder);
            return fieldsStringBuilder.toString();
        }
    }

    /**
     * Builds the leading columns for each sub-index: library path, index name and active segment.
     */
    private class LibraryHeaderFormatter extends StatisticsAdapter {
        LibraryHeaderFormatter(boolean displayFieldsDetails) {
            super(displayFieldsDetails);
        }

        @Override
        String format() {
            return "";
        }
        /**
         * Example without labels: "/lib", "idx", "s1" give "/lib {idx} s1 ". With labels they give
         * "LibPath=/lib IndexName={idx} ActiveSegment=s1 ".
         */
        String formatLibraryData(String parentLibPath, String indexName, String luceneIndexActiveSegment){
            // The braces mark where the index name begins and ends inside the space-separated
            // line.
            final String dataIndexName = "{" + indexName + "}";
            final StringBuilder fieldsStringBuilder = new StringBuilder();

            appendField(isDisplayFieldsDetails() ? "LibPath=" + parentLibPath : parentLibPath, fieldsStringBuilder);
            appendField(isDisplayFieldsDetails() ? "IndexName=" + dataIndexName : dataIndexName, fieldsStringBuilder);
            appendField(isDisplayFieldsDetails() ? "ActiveSegment=" + luceneIndexActiveSegment : luceneIndexActiveSegment, fieldsStringBuilder);
            return fieldsStringBuilder.toString();
        }
    }

    /**
     * Two columns: the total number of names across all second namebases of the compression map,
     * then the same total for all first namebases.
     */
    private class CompressionMappingStatisticsAdapter extends DetailedStatisticsAdapter {
        /**
         * Recomputed on every call and never read elsewhere.
         */
        private String valueSizeText;
        private String pathSizeText;

        CompressionMappingStatisticsAdapter(boolean displayFieldsDetails) {
            super(displayFieldsDetails);
        }

        @Override
        String formatEntry(ExternalIndexDescriptor liContext, LuceneIndexEntry luceneSubIndex) throws IOException {
            final StringBuilder fieldsStringBuilder = new StringBuilder();
            // Each count fetches the compression map again and walks all of its entries.
            valueSizeText = Integer.toString(countMappingSize(liContext, true));
            pathSizeText = Integer.toString(countMappingSize(liContext, false));

            appendField(isDisplayFieldsDetails() ? "CompressionMappingValueSize=" + valueSizeText : valueSizeText, fieldsStringBuilder);
            appendField(isDisplayFieldsDetails() ? "CompressionMappingPathSize=" + pathSizeText : pathSizeText, fieldsStringBuilder);
            return fieldsStringBuilder.toString();
        }

        /**
         * Example: two mapping entries whose second namebases hold 3 and 2 names give 5 when
         * getValueSize is true.
         */
        private int countMappingSize(ExternalIndexDescriptor liContext, boolean getValueSize) {
            CompressionMapping compressionMapping = liContext.getCompressMap(getSession());
            int size = 0;
            for (MappingEntry entry : compressionMapping.iterateEntries()) {

                // An entry contributes the size of only one of its two namebases per call, chosen
                // by the flag.
                Namebase mappingNamebase = getValueSize ? entry.getSecondRef() : entry.getFirstRef();
                size += mappingNamebase.getNumEntries();
            }
            return size;
        }
    }

    /**
     * rootPath is matched exactly, or when recursive also any library below it. allEntries is
     * passed on to listEntries.
     */
    public IndexStatisticsTool(TransactionSession session, String rootPath, boolean recursive, boolean allEntries) {
        // The session is handed to the base class, and every getSession() call in this file reads
        // it.
        super(session);
        this.rootPath = rootPath;
        this.recursive = recursive;
        this.allEntries = allEntries;
    }

    /**
     * displayDetails must be set before the formatters are built, because they copy it.
     * STATISTICS_INDEX_DETAILS only turns on labels and never adds a column of its own.
     */
    public void print(List<DatabaseStatisticsOptions> statisticsOptions, ReportPrinter pw) {
        // The database is scanned again on each print call, so indexes created in between show up
        // in the next listing.
        indexesByPath = findIndexesByPath();
        displayDetails = statisticsOptions.contains(DatabaseStatisticsOptions.STATISTICS_INDEX_DETAILS);
        // The adapters are built after displayDetails is set, because they copy the flag in their
        // constructors.
        adapters = new StatisticsAdapters(displayDetails);
        pathFormatter = new LibraryHeaderFormatter(displayDetails);
        listIndexes(pw, statisticsOptions);
    }

    /**
     * Assumes print has already filled indexesByPath, adapters and pathFormatter. Called on its
     * own, it would fail on the null map.
     */
    private void listIndexes(ReportPrinter pw, List<DatabaseStatisticsOptions> statisticsOptions) {
        for (Map.Entry<String, List<MinetraMultiPathIndex>> entry : indexesByPath.entrySet()) {
            final List<MinetraMultiPathIndex> indexList = entry.getValue();
            for (MinetraMultiPathIndex index : indexList) {
                // only external (Lucene) indexes are listed
                if (index.getType() != MinetraIndexIf.MULTI_PATH_INDEX) {
                    // Indexes of any other type are skipped without any output.
                    continue;
                }
                try {
                    // A failed cast here is caught below and rethrown as MinetraException, which
                    // ends the listing.
                    final ExternalIndex externalIndex = (ExternalIndex) index.getIndexBase();
                    final ExternalIndexDescriptor liContext = externalIndex.getIndexContext();
                    // A fresh manager, external index and snapshot manager are built for each
                    // index. indexSearcher must be assigned before printEntries so the size column
                    // sees the new searcher.
                    final String rootSegmentId = liContext.getIndexesList(getSession()).getRootSegmentId(liContext.getLIName());
                    // A new manager is created for every index, so nothing is shared between
                    // indexes.
                    ExternalIndexManager luceneIndexManager = new ExternalIndexManager(getSession().getServer());
                    luceneIndex = new LuceneExternalIndex(luceneIndexManager, false, getSession(), liContext, rootSegmentId);
                    // Replacing this field is what tells SizeInfoStatisticsAdapter to rebuild its
                    // snapshot for the new index.
                    indexSearcher = new IndexSnapshotManager(luceneIndex, null, liContext.getBlackLists(getSession()), liContext.getIndexInfoRecord(getSession()));
                    // The header text is computed once per index and repeated at the start of each
                    // of its sub-index lines.
                    final String libraryData = pathFormatter.formatLibraryData(entry.getKey(), index.getName(), luceneIndex.getActiveSegment());
                    printEntries(pw, libraryData, liContext, statisticsOptions);

                } catch (Exception e) {
                    // The message goes to the report first. Lines already printed for earlier
                    // indexes stay, and the rethrow skips all remaining indexes and paths.
                    pw.println("exception happened during ls command execution: " + e);
                    throw new MinetraException(MinetraException.IO_ERROR, e);
                }
            }
        }
    }

    /**
     * All sub-indexes of one index go into one builder, written by a single println after the
     * loop. With no sub-indexes, an empty line is printed.
     */
    private void printEntries(ReportPrinter pw, String libraryData, ExternalIndexDescriptor liContext, List<DatabaseStatisticsOptions> statisticsOptions) {
        StringBuilder stringBuilder = new StringBuilder();
        // allEntries comes from the constructor and is passed through unchanged. Which entries it
        // adds is decided by listEntries.
        final List<LuceneIndexEntry> luceneSubIndexes = listEntries(liContext, allEntries);
        for (int i = 0; i < luceneSubIndexes.size(); ++i) {
            final LuceneIndexEntry luceneSubIndex = luceneSubIndexes.get(i);
            final String subIndexName = luceneSubIndex.getEntryName();
            // The separator goes only between entries, and the final println ends the last one.
            // Two entries therefore give two lines with no blank line in between.
            if (i > 0) {
                stringBuilder.append(System.lineSeparator());
            }
            stringBuilder.append(libraryData);
            // Example with labels and the SIZE_INFO option: "LibPath=/l IndexName={i}
            // ActiveSegment=s EntryName=e NumOfFields=… NumOfDocs=… NumOfTerms=… ".
            stringBuilder.append((displayDetails ? "EntryName=" : "") + subIndexName + SEPARATOR);

            // Columns follow the order of statisticsOptions.
            for (DatabaseStatisticsOptions statisticsOption : statisticsOptions) {
                // The DETAILS option is skipped explicitly, though formatOption would also return
                // "" for it. An option listed twice produces its columns twice.
                if (!statisticsOption.equals(DatabaseStatisticsOptions.STATISTICS_INDEX_DETAILS))
                    stringBuilder.append(adapters.formatOption(statisticsOption, liContext, luceneSubIndex));
            }
        }
        // Normal output goes through the printer's writer, while the error path in listIndexes
        // uses pw.println directly.
        pw.getWriter().println(stringBuilder.toString());
    }

    /**
     * Skips temporary and reserved segments, segments not bound to this server's node, and
     * segments without a search index registry. Indexes are grouped by their owning library's
     * path.
     */
    private Map<String, List<MinetraMultiPathIndex>> findIndexesByPath() {
        final IterableIterator<? extends SegmentBase> segments = getSession().getDatabase().getSegments();
        final Map<String, List<MinetraMultiPathIndex>> indexes = Maps.newHashMap();
        // Every segment of the database is visited, and the checks below decide whether its
        // registry is read.
        for (SegmentBase segment : segments) {
            if (segment.isTemporary() || segment.isReserved()) {
                continue;
            }
            // A segment is read only when its binding nodes include this server's node name.
            // Segments bound to other nodes contribute nothing.
            if (!segment.getBindingNodes().contains(getSession().getServer().getNodeName())) {
                continue;
            }
            final SearchIndexRegistry liList = getSession().getLuceneIndexList(segment);
            // A null registry means the segment has no search indexes, so it is skipped rather
            // than failing.
            if (liList == null) {
                continue;
            }
            final List<Long> nodeIds = liList.getIndexNodeIds();
            for (Long indexNodeid : nodeIds) {
                // The node id packs a page id and a slot.
                final long pageid = StoredObject.getPageidFromPS(indexNodeid);
                final int slot = StoredObject.getSlotFromPS(indexNodeid);
                final Page page = getSession().getPage(pageid);
                // The index is opened at the page and slot taken from its registry node id and
                // cast to MinetraMultiPathIndex. Type filtering happens later, in listIndexes.
                final MinetraMultiPathIndex minetraIndex = (MinetraMultiPathIndex) MinetraIndex.openIndex(page, slot);
                // The owning library is read from slot 0 of the page named by the index's owner
                // id.
                final DomLibraryChild ownerLib = DomLibraryChild.newDomLibraryChild(getSession().getPage(minetraIndex.getOwnerId()), 0);
                // The segment's library path is preferred; the owner's full path is used only when
                // it is null.
                String path = ownerLib.getSegmentRef().getLibraryPath();
                if (path == null) {
                    path = ownerLib.getFullPath();
                }
                // Several indexes can share a path; they keep the registry order within their
                // list.
                if (matchesPath(path)) {
                    // The list is created on first use of a path. Later indexes with the same path
                    // are appended, so paths with no matches never get a key.
                    if (!indexes.containsKey(path)) {
                        final List<MinetraMultiPathIndex> indexList = Lists.newArrayList();
                        indexes.put(path, indexList);
                    }
                    indexes.get(path).add(minetraIndex);
                }
            }
        }
        return indexes;
    }

    /**
     * Compares whole paths as strings, so a trailing slash on only one side makes them unequal.
     */
    private boolean matchesPath(String path) {
        if (recursive) {
            // rootPath itself and any library below it in the path hierarchy match.
            return path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
        }
        // Without recursion only the exact library path is listed, and its sub-libraries are left
        // out.
        return path.equals(rootPath);
    }
}
