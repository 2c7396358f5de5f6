/*
 * Offers maintenance commands for one external Lucene index: checks of its subindexes, blacklists
 * and compression mapping, repairs, merges, segment shrinking and printed statistics. The
 * constructor binds an ExternalIndexDescriptor to a LuceneExternalIndex and an
 * IndexSnapshotManager, which all commands share, and each command reads the index info record
 * again through the session. Blacklists live in an LsnIndex keyed by LSN. A subindex is filtered
 * only by nodes stored above its maxLSN, so new black nodes are always stored at the minLSN of a
 * later or newly created subindex. Output goes to a ReportPrinter, and the larger scans also write
 * report files to the working directory.
 */
package com.minetra.lucene.executor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.core.StoredObject;
import com.minetra.core.index.ExternalIndex;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.kernel.Session;
import com.minetra.kernel.LocalSegment;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.lucene.merge.AsyncLuceneTask;
import com.minetra.lucene.merge.CleanMergeSelector;
import com.minetra.lucene.merge.FinalMergeSelector;
import com.minetra.lucene.merge.LuceneMergeTask;
import com.minetra.lucene.store.CompressionMapping;
import com.minetra.lucene.store.LsnIndex;
import com.minetra.lucene.store.LsnIndex.IndexNodeCursor;
import com.minetra.lucene.store.MappingEntry;
import com.minetra.util.Pair;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.xDB_10_5_11.ExternalIndexManager;
import com.minetra.xDB_10_5_11.LuceneWriterFactory;
import com.minetra.xDB_10_5_11.LuceneSettings;
import com.minetra.xDB_10_5_11.TopHitsCollector;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiDocValues;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.CompoundFileDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Version;

/**
 * getSession and the entry helpers called here without a qualifier, such as listEntries,
 * findEntry, getReader, getLsnCursor and the count methods, come from LuceneIndexInspector. Every
 * command therefore works on that inspector's transaction session.
 */
public class IndexRepairTool extends LuceneIndexInspector {

    /**
     * Printed verbatim by checkAndFixFileMapping, and framed by equals signs by
     * printCompressionCheck, so callers reading the output can test for either string.
     */
    public static final String CONSISTENT_MESSAGE = "Congratulations, compression mapping is consistent!";
    public static final String INCONSISTENT_MESSAGE = "Unfortunately, compressing mapping is inconsistent!";

    /**
     * Opened once in the constructor. Merges, read locks, the index version check and subindex
     * creation all go through this one instance.
     */
    private final LuceneExternalIndex luceneIndex;
    /**
     * Descriptor of the index being repaired. Every command reaches the index info record,
     * compression mapping, configuration and blacklists through it and the current session.
     */
    private final ExternalIndexDescriptor liCtx;
    /**
     * Built over luceneIndex with the blacklists and index info record as they were read in the
     * constructor. The count, statistics and query commands take their snapshots from it.
     */
    private final IndexSnapshotManager snapshotManager;

    /**
     * Repair mode is switched on for the config segment before the index is opened. An IOException
     * while opening is rethrown as MinetraException 2006.
     */
    public IndexRepairTool(TransactionSession session, boolean repair, ExternalIndexDescriptor liCtx) {
        super(session);

        this.liCtx = liCtx;

        if (repair) {
            liCtx.getConfigSegment(session).getSegment().checkWritable(true);
        }
        try {
            // The root segment id is looked up by index name in the indexes list. It is given to
            // the index object together with a manager made for the session's server.
            String rootSegmentId = liCtx.getIndexesList(session).getRootSegmentId(liCtx.getLIName());
            ExternalIndexManager luceneIndexManager = new ExternalIndexManager(session.getServer());

            luceneIndex = new LuceneExternalIndex(luceneIndexManager, false, session, liCtx, rootSegmentId);
            // The blacklists and the index info record are fetched through the constructor's
            // session and passed in here.
            snapshotManager = new IndexSnapshotManager(luceneIndex, null, liCtx.getBlackLists(session), liCtx.getIndexInfoRecord(session));
        } catch (IOException e) {
            // An IOException from either constructor leaves the tool unbuilt and surfaces as
            // IO_ERROR with the cause attached.
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /**
     * finalMerge selects FinalMergeSelector, otherwise CleanMergeSelector, both given 0L. The task
     * is marked as manually initiated.
     */
    public void mergeSubIndexes(TransactionSession localSession, boolean finalMerge, com.minetra.util.ReportPrinter pw) {
        // The registry is read once and shared with whichever selector is built. The task also
        // receives the index and the printer for its output.
        SubIndexRegistry rtInfo = luceneIndex.getEntryRegistry();
        LuceneMergeTask mergeTask;
        if (finalMerge) {
            mergeTask = new LuceneMergeTask(luceneIndex, localSession, new FinalMergeSelector(0L, rtInfo), pw);
        } else {
            mergeTask = new LuceneMergeTask(luceneIndex, localSession, new CleanMergeSelector(0L, false, rtInfo), pw);
        }
        mergeTask.setInitiationType(MinetraMultiPathIndexTaskStatsIf.InitiationType.MANUAL);

        // The lock manager listens to the task only during execution. It is detached in finally
        // even when doExecute throws.
        mergeTask.addListener(localSession.getServer().getMergeStateRelay());
        try {
            mergeTask.doExecute();
        } finally {
            mergeTask.removeListener(localSession.getServer().getMergeStateRelay());
        }
    }

    public void setUsable(boolean setUsableVal) {
        // Only the usable flag stored under this index name in the indexes list changes; no
        // subindex or segment is touched.
        liCtx.getIndexesList(getSession()).setUsable(liCtx.getLIName(), setUsableVal);
    }

    /**
     * Runs CheckIndex on each subindex and repairs any that are unclean, then checks again. An
     * IOException ends the loop, so later subindexes are left unchecked.
     */
    public void repairIndexSegments(com.minetra.util.ReportPrinter pw) {
        try {
            // Subindexes are taken in the info record's iteration order, and each one opens its
            // own directory with full logging.
            IterableIterator<LuceneIndexEntry> subIndexes = liCtx.getIndexInfoRecord(getSession()).iterateAll();
            for (LuceneIndexEntry entry : subIndexes) {
                Directory lid = entry.openDirectory(getSession(), liCtx, Session.LoggingOptions.FULL_LOGGING, false);
                CheckIndex ci = new CheckIndex(lid);
                // checkIndex reads every segment of the subindex, so this is a full pass over its
                // files, repeated once more after a fix.
                CheckIndex.Status cis = ci.checkIndex();
                if (cis.clean) {
                    pw.println("Index " + entry.getEntryName() + " is ok");
                } else {
                    pw.println("Index " + entry.getEntryName() + " has problems:");
                    if (cis.cantOpenSegments) {
                        pw.println("    Can't Open Segments");
                    }
                    if (cis.missingSegments) {
                        pw.println("    Missing Segments");
                    }
                    if (cis.numBadSegments > 0) {
                        pw.println("    Bad number of segments = " + cis.numBadSegments);
                    }
                    pw.println("    Number of segments = " + cis.numSegments);
                    pw.println("Attempting to fix bad segments");
                    pw.println("Number of Docs likely lost in fixing process = " + cis.totLoseDocCount);
                    // fixIndex writes a new segments file without the broken segments. The
                    // documents they held, counted by totLoseDocCount, are gone from the index.
                    ci.fixIndex(cis);
                    // The second check only decides which line is printed. The loop moves on to
                    // the next subindex whether or not the fix succeeded.
                    cis = ci.checkIndex();
                    if (cis.clean) {
                        pw.println("Index now clean");
                    } else {
                        pw.println("Index still broken");
                    }
                }
            }
        } catch (IOException ioe) {
            pw.println("exception happened during check/repair operation: " + ioe);
            // The printed line carries the IOException, while the thrown exception holds only a
            // fixed message.
            throw new MinetraException(MinetraException.IO_ERROR, "repair lucene segments problem");
        }
    }

    /**
     * Removes the node from the blacklist tree at blacklistsRoot; a null lsnVal is passed through
     * and left out of the message. The checkpoint runs even when nothing was removed, and then
     * nothing is printed.
     */
    public void removeBlackNode(com.minetra.util.ReportPrinter pw, long blacklistsRoot, long nodeid, String lsnVal) {
        // The tree root comes from the caller rather than from the descriptor, so the caller
        // chooses which blacklist tree is edited.
        LsnIndex blList = ExternalIndex.getCompressionMappingStore(getSession(), blacklistsRoot);
        boolean result = blList.removeNode(nodeid, lsnVal);
        getSession().checkpoint();
        if (result) {
            pw.println("deleted nodeid=" + nodeid + ((lsnVal != null) ? " with lsn=" + lsnVal : "") + " from the blacklist");
        }
    }

    /**
     * All segments are trimmed and the transaction committed before any shrink is issued.
     */
    public void shrinkSegments() {
        List<LocalSegment> segmentsToShrink = findSegmentsToShrink();
        reconstructSegments(segmentsToShrink);
        commitShrinkSegments(segmentsToShrink);
    }

    /**
     * Runs after reconstructSegments has committed. It only asks each trimmed segment to report
     * its page counts through the session context.
     */
    private void commitShrinkSegments(List<LocalSegment> segmentsToShrink) {
        for (LocalSegment segmentToShrink : segmentsToShrink) {
            segmentToShrink.getSegment().reportPageCounts(getSession().getContext());
        }
    }

    /**
     * The commit persists the trimmed pages before the caller shrinks them. begin opens a new
     * transaction, so the session stays usable afterwards.
     */
    private void reconstructSegments(List<LocalSegment> segmentsToReconstruct) {
        for (LocalSegment segmentToReconstruct : segmentsToReconstruct) {
            // Every segment is trimmed before the single commit, so one transaction covers the
            // trimming of all of them.
            segmentToReconstruct.trimPages(true);
        }
        getSession().commit();
        getSession().begin();
    }

    private List<LocalSegment> findSegmentsToShrink() {
        List<LocalSegment> segmentsToShrink = Lists.newArrayList();

        List<LuceneIndexEntry> indexInfoRecordSubIndexes = liCtx.getIndexInfoRecord(getSession()).listAll();
        // The candidates are all segment ids in the index configuration. isShrinkable drops those
        // containing master and those that hold a segment-based subindex.
        Collection<String> segemtnIds = liCtx.getConfiguration(getSession()).getIndexSegmentIds();

        for (String segmentId : segemtnIds) {
            if (isShrinkable(segmentId, indexInfoRecordSubIndexes)) {
                // Each kept id is resolved against the session's current database. The subindex
                // list read above is reused for every id.
                LocalSegment segment = getSession().findSegmentRef(getSession().getDatabase(), segmentId, false);
                segmentsToShrink.add(segment);
            }
        }

        return segmentsToShrink;
    }

    /**
     * A segment can be shrunk only when its id does not contain "master" and no segment-based
     * subindex lives in it.
     */
    private boolean isShrinkable(String segmentId, List<LuceneIndexEntry> indexInfoRecordSubIndexes) {
        if (!segmentId.contains("master") && !isReferencedBySubIndex(segmentId, indexInfoRecordSubIndexes)) {
            return true;
        }
        return false;
    }

    /**
     * Read locks are held while walking the subindexes and released in finally, including on the
     * early return.
     */
    private boolean isReferencedBySubIndex(String segmentId, List<LuceneIndexEntry> subIndexesIter) {
        try {
            // A null task is passed. isShrinkable calls this once per segment id, so the locks are
            // taken and released again for every candidate.
            luceneIndex.acquireReadLocks((AsyncLuceneTask) null);

            for (LuceneIndexEntry subIndex : subIndexesIter) {
                // Only segment-based subindexes name a segment of their own. Entries of any other
                // type never keep a segment from being shrunk.
                if (subIndex.getSubIndexType() == LuceneIndexEntry.SubIndexType.SEGMENT_BASED) {
                    SegmentBasedLuceneIndexEntry segmentSubIndex = (SegmentBasedLuceneIndexEntry) subIndex;

                    if (segmentSubIndex.getSegment(getSession()).getId().equals(segmentId)) {
                        return true;
                    }
                }
            }
            return false;
        } finally {
            luceneIndex.releaseReadLocks();
        }
    }

    /**
     * Blacklists one node one above the highest maxLSN across all entries, using a new empty entry
     * with minLSN = maxLSN = that value. For example, entries ending at 120 and 340 give key 341. If
     * creating the entry fails, only a message is printed and nothing is blacklisted.
     */
    public void addBlackNode(com.minetra.util.ReportPrinter pw, long blacklistsRoot, long nodeid) {
        LsnIndex blList = ExternalIndex.getCompressionMappingStore(getSession(), blacklistsRoot);
        // getMaxLSN returns 0 for an index with no entries, so the first black node of an empty
        // index is stored at key 1.
        long maxLSN = getMaxLSN() + 1;
        LuceneIndexEntry newEntry;
        try {
            // The new entry only carries the LSN key. It is registered in the index info record
            // and holds an empty commit, so later scans open it like any other subindex.
            newEntry = createSubIndex(maxLSN, maxLSN, false);
        } catch (Exception e) {
            pw.println("Failed to create index " + e.getMessage() + " to add black node " + nodeid);
            return;
        }
        List<String> lists = Lists.newArrayList();
        lists.add(Long.toString(nodeid));
        // The single id is wrapped in a list so the batch helper, also used by
        // checkAndFixBlackLists, can store it under the entry's minLSN.
        addNodesToBlacklist(lists, newEntry, blList);
        getSession().checkpoint();
        pw.println("added nodeid=" + nodeid + " with lsn=" + maxLSN + " to the blacklist");
    }

    /**
     * Always throws, because there is no index info file.
     */
    public void removeEntryFromIndexRecord() {
        throw new MinetraException(MinetraException.NOT_SUPPORTED, "there is no index_info_file anymore");
    }

    /**
     * numDocs excludes deleted documents.
     */
    public void printTotalDocumentsNumber(com.minetra.util.ReportPrinter pw) {
        try {
            // A new snapshot is created on each call, so the count reflects the subindexes as they
            // are at that moment.
            IndexSnapshotManager.IndexSnapshot liSnapshot = snapshotManager.createSnapshot(null, false);
            pw.println("The total number of documents: " + liSnapshot.getReader().numDocs());
        } catch (Exception e) {
            pw.println("exception happened during statistics command execution: " + e);
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public void printLuceneParams(com.minetra.util.ReportPrinter pw) {
        // These are the server-wide Lucene settings, not values stored with this index, so every
        // index on the server prints the same values.
        LuceneSettings props = getSession().getServer().getLuceneSettings();
        pw.println("The lucene parameters are: ");
        pw.println("\t MaxMergeDoc = " + props.getMaxMergeDoc());
        pw.println("\t MergeFactor = " + props.getMergeFactor());
        pw.println("\t RAMBufferedSizeMB = " + props.getRamBufferSizeMB());
        pw.println("\t UseCompoundFile = " + props.isUseCompoundFile());
    }

    /**
     * The returned list is sorted in place by entry name.
     */
    public void printLuceneList(com.minetra.util.ReportPrinter pw) {
        List<LuceneIndexEntry> indexRecordEntries = liCtx.getIndexInfoRecord(getSession()).listAll();
        Collections.sort(indexRecordEntries, new Comparator<LuceneIndexEntry>() {
            public int compare(LuceneIndexEntry o1, LuceneIndexEntry o2) {
                // String.compareTo orders by UTF-16 code units, so the order is case-sensitive and
                // uppercase names sort before lowercase ones.
                return o1.getEntryName().compareTo(o2.getEntryName());
            }
        });
        pw.println("====================================");
        pw.println("the lucene index record entries from data pages are:");
        pw.println("====================================");
        for (LuceneIndexEntry record : indexRecordEntries) {
            pw.println("index record entry (name='" + record.getEntryName() + "', minLSN='" + record.getMinLSN() + "', maxLSN='" + record.getMaxLSN() + "' isFinal='" + record.isFinalIndex() + "')");
            pw.println("\n");
        }
    }

    public void printReturnableFields(com.minetra.util.ReportPrinter pw) {
        // Delegates to printCompressionCheck. Nothing is read from the subindexes, so only id gaps
        // in the mapping can be reported.
        printCompressionCheck(pw);
    }

    /**
     * Totals ids over all mapping entries: value ids come from the second ref, path ids from the
     * first.
     */
    public void printCompressionMappingSize(com.minetra.util.ReportPrinter pw) {
        CompressionMapping compressionMapping = liCtx.getCompressMap(getSession());

        int valueSize = 0;
        int pathSize = 0;
        for (MappingEntry entry : compressionMapping.iterateEntries()) {
            // For example, two entries with 3 and 4 value ids print a value size of 7. An id
            // repeated within one entry is counted each time.
            valueSize += entry.getSecondRef().getMappingIds().size();
            pathSize += entry.getFirstRef().getMappingIds().size();
        }

        pw.println("Compression mapping value size: " + valueSize);
        pw.println("Compression mapping path size: " + pathSize);
    }

    public void printSizeInfo(com.minetra.util.ReportPrinter pw) {
        pw.println(".fdt: The stored fields for documents");
        pw.println(".fdx: Contains pointers to field data");
        pw.println(".fnm: Stores information about the fields");
        pw.println(".si:  Stores metadata about a segment");
        pw.println(".doc: Contains the list of docs which contain each term along with frequency");
        pw.println(".pay: Stores additional per-position metadata information such as character offsets and user payloads");
        pw.println(".pos: Stores position information about where a term occurs in the index");
        pw.println(".nvd/nvm: Encodes length and boost factors for docs and fields");
        pw.println(".tim: The term dictionary, stores term info");
        pw.println(".tip: The index into the Term Dictionary");
        pw.println("all: Total size of this index\n");
        // Returns the HashMap's string form, for example {.fdt=1024, ..., all=4096}, with keys in
        // no fixed order. If it throws, the legend above has already been printed.
        String ret = getInternalSize(pw);
        pw.println("the detail info for this external index with bytes length\n");
        pw.println(ret + "\n");
    }

    /**
     * With nodeId and fieldName set, only the index info and field content are printed. Without a
     * query, only the index info is printed. With a query and no query field, the default field is
     * "0". Any exception is printed and rethrown as MinetraException 2006.
     */
    public void printListOverallInfo(com.minetra.util.ReportPrinter pw, String luceneIndexName, String nodeId, String fieldName, String queryfield, String queryWithParams) {
        String useQueryField = queryfield;
        try {
            // This snapshot feeds only the document count; the query below runs on
            // getCurrentSnapshot instead.
            IndexSnapshotManager.IndexSnapshot liSnapshot = snapshotManager.createSnapshot(null, false);

            // An unknown name prints a message and returns normally, so no IO_ERROR is raised for
            // it.
            if (!hasIndex(luceneIndexName)) {
                pw.println("no such index");
                return;
            }
            printIndexInfo(pw, luceneIndexName, liSnapshot);

            if (nodeId != null && fieldName != null) {
                String content = getFieldContent(luceneIndexName, nodeId, fieldName);
                pw.println("The content of the field : ");
                if (content != null) {
                    pw.println(content);
                }
                return;
            }

            if (queryWithParams == null) {
                return;
            }
            if (useQueryField == null) {
                useQueryField = "0";
            }

            runQuery(snapshotManager.getCurrentSnapshot(), luceneIndexName, useQueryField, queryWithParams, pw);

        } catch (Exception e) {
            pw.println("exception happened during li command execution: " + e);
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    private void printIndexInfo(com.minetra.util.ReportPrinter pw, String luceneIndexName,
                                IndexSnapshotManager.IndexSnapshot liSnapshot) throws IOException {
        // Only the document count uses the snapshot. Fields, terms and field names are read
        // through the inspector helpers from the descriptor.
        int numOfFields = countFields(luceneIndexName, liCtx);
        int numOfDocs = countDocuments(luceneIndexName, liCtx, liSnapshot);
        int numOfTerms = countTerms(luceneIndexName, liCtx);

        pw.println("The number of fields : " + numOfFields);
        pw.println("The number of documents : " + numOfDocs);
        pw.println("The number of terms : " + numOfTerms);

        List<String> fns = listFieldNames(luceneIndexName, liCtx);
        pw.println("The fields for the index are : ");
        for (String name : fns) {
            pw.println("\t" + name);
        }

        // Reached only after hasIndex has found an entry with this exact name.
        LuceneIndexEntry entry = findEntry(luceneIndexName, liCtx);
        pw.println("MinLsn : " + entry.getMinLSN());
        pw.println("MaxLsn : " + entry.getMaxLSN());

        // The last merge time is read as epoch milliseconds.
        Date currentDate = new Date(entry.getLastMergeTime());
        pw.println("Last Modify Date : " + currentDate);
    }

    /**
     * The cursor ends by returning 0, so a node id of 0 is never listed. A null lsn lists all
     * blacklists.
     */
    public void printBlackLists(com.minetra.util.ReportPrinter pw, String lsn) {
        IndexNodeCursor nodes = getLsnCursor(liCtx, lsn);

        if (lsn != null) {
            pw.println("The black list for lsn : " + lsn + " is : ");
        } else {
            pw.println("The black lists are : ");
        }

        long nodeid;
        while ((nodeid = nodes.next()) != 0L) {
            pw.println(Long.toString(nodeid));
        }
    }

    /**
     * Scans every subindex for documents whose node no longer holds the object the index recorded,
     * reports them, and blacklists them when addMissedBlacknodes is set. For each entry, the
     * blacklist nodes stored above its maxLSN are applied first. Then each remaining document's
     * node id and object id are checked against the database. Dead nodes, their object ids and
     * other documents sharing the node id go into a report file, and the impacted object ids go
     * into a second file. An IOException ends the scan with IO_ERROR, but entries already
     * blacklisted stay checkpointed.
     */
    public void checkAndFixBlackLists(com.minetra.util.ReportPrinter pw, String library, boolean addMissedBlacknodes) {
        long start = System.currentTimeMillis();
        StringBuilder resultBuffer = new StringBuilder();
        // Summed over all subindexes and printed in the closing summary line.
        int totalDeadObject = 0;

        pw.println("Start to check consistency of nodes in index of " + library + " in xDB.......");
        resultBuffer.append("Start to check consistency of nodes in index of " + library + " in xDB.......\n");
        try {
            // The order of this list decides which entry receives each entry's dead nodes further
            // down.
            List<LuceneIndexEntry> list = listEntries(liCtx, true);

            // Collects, across all subindexes, the object ids of other documents indexed under a
            // dead node id. It is written to the objects file and its size is printed, with no
            // de-duplication.
            List<String> impactObjList = Lists.newArrayList();
            // This is the index's own blacklist tree, whereas addBlackNode and removeBlackNode
            // take the root from their caller.
            LsnIndex blLists = ExternalIndex.getCompressionMappingStore(getSession(), liCtx.getBlackListsId());

            // An index loop is used because the blacklist target for this entry's dead nodes may
            // be the entry at entryIndex + 1.
            for (int entryIndex = 0; entryIndex < list.size(); entryIndex++) {
                LuceneIndexEntry lie = list.get(entryIndex);

                List<String> minetraIdList = Lists.newArrayList();
                List<String> rObjIdList = Lists.newArrayList();

                // Dead node id -> object ids of the other documents indexed under the same id. It
                // is rebuilt for every subindex.
                Map<String, List<String>> liveObjMap = new HashMap<String, List<String>>();

                String indexName = lie.getEntryName();
                resultBuffer.append("\nStart to process index " + indexName + "\n");

                Directory fsd = lie.openDirectory(getSession(), liCtx, Session.LoggingOptions.FULL_LOGGING, false);

                // Opened on the raw directory. Blacklist filtering, when needed, is added by
                // wrapping this reader.
                IndexReader re = DirectoryReader.open(fsd);

                // Only blacklist nodes stored after this entry's maxLSN are applied. For example,
                // an entry with maxLSN 100 is filtered by nodes stored at LSN 101 and above, so
                // nodes already blacklisted later are not reported as dead here.
                IndexNodeCursor blackListNodes = blLists.nodesFrom(lie.getMaxLSN() + 1);
                // When no blacklist node lies above this entry, the reader is used unwrapped and
                // the instanceof check in the loop never fires.
                if (!blackListNodes.isEmpty()) {
                    // Only the first BitSet of the result is used: it marks the documents of this
                    // reader that the blacklist hides.
                    Pair<BitSet, Pair<Long, BitSet>> pair = FilteredCompositeReader.computeBlackListBits(re, blackListNodes, Long.MAX_VALUE, 0, indexName);
                    BitSet bs = pair.first;
                    // re now refers to the wrapper, so the searcher, the live docs and the close
                    // below all go through it.
                    re = FilteredCompositeReader.wrapWithDeletions(re, bs, indexName);

                    resultBuffer.append("Apply deletions for " + indexName + "\n");
                }

                // maxDoc counts deleted slots too, so each id in the loop below must be checked
                // against both the live docs and the blacklist deletions before it is read.
                int numDocs = re.maxDoc();
                // An empty subindex is skipped before any per-entry report line, so it gets no 'no
                // dead object' line and never receives or supplies black nodes.
                if (numDocs == 0) {
                    continue;
                }

                // The searcher is used only to load stored documents by id on the stored-field
                // path.
                IndexSearcher is = new IndexSearcher(re);

                // Null when the reader has no deleted documents, hence the null check in the loop.
                Bits liveDocs = MultiFields.getLiveDocs(re);
                // For index version "4.0", the node id and returnable field are read from doc
                // values. For any other version they come from the stored document, and only then
                // is doc set.
                boolean lucene4 = "4.0".equals(luceneIndex.getVersion());

                NumericDocValues nodeIdDocValueSource = null;
                BinaryDocValues rfDocValueSource = null;

                if (lucene4) {
                    // MultiDocValues returns null when no segment of the reader has the field; the
                    // node id case is checked per document below.
                    nodeIdDocValueSource = MultiDocValues.getNumericValues(re, "_minetra_node_id_doc_value");
                    rfDocValueSource = MultiDocValues.getBinaryValues(re, "_minetra_stored_returnable_field_");
                }

                // Stays null on the doc-values path, where getObjectId ignores it. On the stored
                // path it holds the current document.
                Document doc = null;
                for (int d1 = 0; d1 < numDocs; d1++) {
                    if ((liveDocs != null) && !liveDocs.get(d1)) {
                        continue;
                    }
                    // Deletions from the blacklist wrapper are kept apart from the Lucene live
                    // docs, so both checks are needed.
                    if (re instanceof FilteredCompositeReader) {
                        FilteredCompositeReader reader = (FilteredCompositeReader) re;
                        if (reader.getDeletedDocs().get(d1)) {
                            continue;
                        }
                    }

                    String nodeId;
                    if (lucene4) {
                        // Checked inside the loop, so a subindex without this field fails only
                        // once it has a document that is neither deleted nor blacklisted.
                        if (nodeIdDocValueSource == null) {
                            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Doc value for NodeID corrupted");
                        }
                        // Turned into a decimal string, the form verifyNodeInDatabase parses back
                        // with Long.valueOf.
                        nodeId = Long.toString(nodeIdDocValueSource.get(d1));
                    } else {
                        doc = is.doc(d1);
                        if (doc == null) {
                            continue;
                        }
                        IndexableField fld = doc.getField("_minetra_node_id_name_");
                        nodeId = fld.stringValue();
                    }

                    // Nodes whose returnable field has no /dmftinternal/r_object_id/ value are
                    // only noted as skipped. They are never checked or counted as dead.
                    String rObjectId = getObjectId(d1, doc, lucene4, rfDocValueSource);
                    if (rObjectId == null) {
                        resultBuffer.append("Skip node " + nodeId + " as no corresponding object found in index\n");
                    } else {
                        // When this returns false, verifyNodeInDatabase has already appended the
                        // reason to the report, so only the ids are collected here.
                        if (!verifyNodeInDatabase(resultBuffer, rObjectId, nodeId)) {
                            minetraIdList.add(nodeId);

                            rObjIdList.add(rObjectId);
                            // findDuplicateObjectIds never returns null, so every dead node gets a
                            // map entry, possibly an empty list. The report loop below skips empty
                            // lists.
                            List<String> liveObjects = findDuplicateObjectIds(re, nodeId, d1);
                            if (liveObjects != null) {
                                liveObjMap.put(nodeId, liveObjects);
                            }
                        }
                    }
                }
                // Closed before the report and blacklist steps, which no longer read documents.
                re.close();

                if (minetraIdList.size() == 0) {
                    resultBuffer.append("There is no dead object in index " + lie.getEntryName() + " of library " + library + "\n");
                }

                totalDeadObject = totalDeadObject + minetraIdList.size();
                // Both lists are appended together for each dead node, so position i in one
                // matches position i in the other.
                assert (minetraIdList.size() == rObjIdList.size());

                // The entry's section lists the dead node ids, then their object ids in the same
                // order, then the impacted objects.
                if (minetraIdList.size() > 0) {
                    resultBuffer.append("\nFound " + minetraIdList.size()
                            + " dead minetra nodes in index " + lie.getEntryName() + " of library " + library + ": \n");
                    for (int i = 0; i < minetraIdList.size(); i++) {
                        resultBuffer.append(minetraIdList.get(i) + "\n");
                        if (liveObjMap.get(minetraIdList.get(i)) != null) {
                            // Appended per dead node without de-duplication, so an object found
                            // through two dead nodes is listed twice.
                            impactObjList.addAll(liveObjMap.get(minetraIdList.get(i)));
                        }
                    }

                    resultBuffer.append("\nThe dead objects are: \n");
                    for (int i = 0; i < rObjIdList.size(); i++) {
                        resultBuffer.append(rObjIdList.get(i) + "\n");
                    }

                    if (liveObjMap.isEmpty()) {
                        resultBuffer.append("\nThere is no normal objects impacted in index " + lie.getEntryName() + ". \n");
                    } else {
                        resultBuffer.append("\nThe impacted normal objects are: \n");
                        // liveObjMap is a HashMap, so impacted objects are grouped by node in no
                        // fixed order rather than in dead-node order.
                        for (Map.Entry<String, List<String>> entry : liveObjMap.entrySet()) {
                            if (entry.getValue() != null && entry.getValue().size() > 0) {
                                for (String objId : entry.getValue()) {
                                    resultBuffer.append(objId + "\n");
                                }
                            }
                        }
                    }

                }
                if (addMissedBlacknodes && minetraIdList.size() > 0) {
                    resultBuffer.append("\nNow start to add black nodes...\n");
                    LuceneIndexEntry destEntry;

                    // A dead node must be blacklisted at an LSN above this entry's maxLSN, because
                    // line 436 only applies blacklist nodes from maxLSN + 1 onward. The next entry
                    // in the list is used if there is one; otherwise a new empty entry starting at
                    // maxLSN + 1 is created. This depends on the list being in LSN order, which
                    // the assert below checks only when assertions are enabled.
                    if (entryIndex < list.size() - 1) {
                        destEntry = list.get(entryIndex + 1);
                    } else {
                        destEntry = createSubIndex(lie.getMaxLSN() + 1, lie.getMaxLSN() + 1, false);
                        resultBuffer.append("Create a new index " + destEntry.getEntryName() + " to add black nodes\n");
                    }
                    assert destEntry.getMinLSN() > lie.getMaxLSN();

                    // For example, the dead nodes of an entry with maxLSN 100 are stored at 101,
                    // the minLSN of the next entry or of the new one.
                    addNodesToBlacklist(minetraIdList, destEntry, blLists);
                    // Checkpoints after each entry's black nodes are added, so earlier entries
                    // stay recorded if a later entry fails.
                    getSession().checkpoint();
                    resultBuffer.append("Successfully added " + minetraIdList.size() + " black nodes\n");
                }
            }

            String impactFilePath = null;
            // The impacted objects file is written only when there is at least one. Its path is
            // added to the report before the report itself is written.
            if (!impactObjList.isEmpty()) {
                impactFilePath = writeObjectIds(impactObjList, resultBuffer, pw);
            }

            long end = System.currentTimeMillis();
            // The timing covers the scan, the blacklisting and the objects file, but not the
            // report file written next.
            resultBuffer.append("\nOverall time " + String.valueOf(end - start) + " ms\n");

            // write report to file
            String filePath = writeReport(resultBuffer.toString(), "scan_report", pw);
            pw.println("Total dead objects in library " + library + ": " + totalDeadObject
                    + ", total potential impacted normal objects: " + impactObjList.size());
            if (impactFilePath != null) {
                pw.println("The potential impacted normal objects have been written to " + impactFilePath
                        + ". Please go to corresponding server to check.");
            }
            pw.println("Detailed report has been written to " + filePath
                    + ". Please go to the corresponding binding server to check.");
            pw.println("Overall time:\t " + String.valueOf(end - start) + " ms");
        } catch (IOException ioe) {
            // Black nodes already checkpointed stay in place, and the report file is not written
            // on this path.
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        }

    }

    /**
     * Returns the first value of the /dmftinternal/r_object_id/ returnable path. Returns null when
     * the decoded field map is empty or lacks that path. rfDocValueSource is read only when
     * lucene4 is true, and doc only when it is false.
     */
    private String getObjectId(int docID, Document doc, boolean lucene4, BinaryDocValues rfDocValueSource) {
        BytesRef storedField = new BytesRef();

        if (lucene4) {
            // Fills the prepared BytesRef in place from the doc values of docID.
            rfDocValueSource.get(docID, storedField);
        } else {
            // The empty BytesRef made above is replaced by the document's own value.
            storedField = doc.getBinaryValue("_minetra_stored_returnable_field_");
        }
        // A BytesRef can point into a larger shared buffer, so only offset..offset+length is
        // copied. For example, offset 8 and length 5 copies bytes 8 to 12.
        byte[] value = Arrays.copyOfRange(storedField.bytes, storedField.offset, storedField.offset + storedField.length);
        // Decoded against the compression mapping read through the session at this call.
        ReturnableFieldSet returnableField = ReturnableFieldSet.fromBytes(value, liCtx.getCompressMap(getSession()));

        Map<String, Collection<String>> map = returnableField.getFieldMap();

        Set<Map.Entry<String, Collection<String>>> entrySet = map.entrySet();
        if (entrySet == null || entrySet.isEmpty()) {
            return null;
        }
        // The key must match exactly, including the leading and trailing slashes.
        Collection<?> robjid = map.get("/dmftinternal/r_object_id/");
        if (robjid != null && robjid.size() != 0) {
            // When the path holds several values, only the first is returned.
            return (String) robjid.iterator().next();
        }
        return null;
    }

    /**
     * Writes to the JVM working directory as configSegmentId_name_timestamp, with timestamps to
     * the second. An existing file with the same name is overwritten, and "Created" is printed
     * only when the file did not exist before. Returns the absolute path.
     */
    private String writeReport(String report, String name, com.minetra.util.ReportPrinter pw) throws IOException {
        File directory = new File(System.getProperty("user.dir"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date currentDate = new Date();
        // The name starts with the config segment id, so reports for indexes with different config
        // segments never share a file.
        File f = new File(directory, liCtx.getConfigSegment(getSession()).getId() + "_" + name + "_" + sdf.format(currentDate));
        // createNewFile only tells whether the file existed. The stream below truncates an
        // existing file either way.
        boolean newFile = f.createNewFile();

        // Encoded as UTF-8 whatever the platform default. try-with-resources closes the writer
        // even when the write throws.
        try (BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"))) {
            output.write(report);
        }
        if (newFile) {
            pw.println("Created new file at location " + f.getAbsolutePath());
        }
        return f.getAbsolutePath();
    }

    private String writeObjectIds(List<String> rObjIdList, StringBuilder resultBuffer, com.minetra.util.ReportPrinter pw) throws IOException {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < rObjIdList.size(); i++) {
            sb.append(rObjIdList.get(i));
            // Uses the platform line separator, while the report text built elsewhere uses \n.
            sb.append(System.getProperty("line.separator"));
        }

        String filePath = writeReport(sb.toString(), "objects", pw);
        // The path is added to the report, which the caller writes afterwards.
        resultBuffer.append("Write normal objects to file: " + filePath + "\n");
        return filePath;
    }

    /**
     * Collects object ids of the other documents indexed under the same node id term, excluding
     * docId itself. Returns an empty list when the reader has no documents. An element is null
     * when a duplicate has no object id.
     */
    private List<String> findDuplicateObjectIds(IndexReader reader, String nodeId, int docId) throws IOException {
        List<String> rObjIdList = Lists.newArrayList();
        if (reader.maxDoc() == 0) {
            return rObjIdList;
        }

        boolean lucene4 = "4.0".equals(luceneIndex.getVersion());

        BinaryDocValues rfDocValueSource = null;
        if (lucene4) {
            rfDocValueSource = MultiDocValues.getBinaryValues(reader, "_minetra_stored_returnable_field_");
        }

        // Doc ids are top-level ids of the given reader, whatever its type.
        DocsEnum td = MultiFields.getTermDocsEnum(reader, MultiFields.getLiveDocs(reader), "_minetra_node_id_name_", new BytesRef(String.valueOf(nodeId)));
        // Null when the field or term is absent, in which case the list stays empty.
        if (td == null) {
            return rObjIdList;
        }

        while (td.nextDoc() != DocsEnum.NO_MORE_DOCS) {
            // For example, node 42 indexed at docs 5 and 9 and checked from doc 5 yields only doc
            // 9's object id.
            if (td.docID() != docId) {
                // The stored document is loaded even on the doc-values path, where getObjectId
                // ignores it.
                rObjIdList.add(getObjectId(td.docID(), reader.document(td.docID()), lucene4, rfDocValueSource));
            }
        }
        return rObjIdList;
    }

    /**
     * Returns true only when the node resolves to an element whose document has a dmftdoc element
     * with a dmftkey child whose text equals rObjectId. Every other outcome, including any
     * exception, is written to resultBuffer and returns false, so an unreadable node counts as
     * dead.
     */
    private boolean verifyNodeInDatabase(StringBuilder resultBuffer, String rObjectId, String nodeId) {
        try {
            // Page, page id and slot are all derived from the numeric node id. A non-numeric id
            // throws NumberFormatException, which the catch below reports.
            Page page = StoredObject.getPageFromPS(getSession(), Long.valueOf(nodeId));
            long pageId = StoredObject.getPageidFromPS(Long.valueOf(nodeId));
            // A page on its segment's free list means the node's storage was released, so the node
            // counts as dead without reading the slot.
            if (page.getSegment().isPageInFreePagesList(pageId)) {
                resultBuffer.append("Page for minetra node " + nodeId + " for object " + rObjectId + " has been deleted.\n");
                return false;
            }

            int slot = StoredObject.getSlotFromPS(Long.valueOf(nodeId));
            int type = StoredObject.getTypeByte(page, slot);
            // The cast assumes an element. Any other node type throws ClassCastException, which
            // the catch reports like any other failure.
            DomElement element = (DomElement) DomNode.newDomNode(page, slot, type);

            DomDocument document = element.getOwnerDomDocument();
            if (document == null) {
                resultBuffer.append("Expect a non-null document for minetra node " + nodeId + " for object " + rObjectId + "\n");
                return false;
            }

            // Looked up by name on the owner document, so the check compares the document's key,
            // not anything on the node itself.
            MinetraElementIf dmftdocEl = document.getFirstChildElementByName("dmftdoc");
            if (dmftdocEl == null) {
                resultBuffer.append("Expect a non-null element for minetra node " + nodeId + " for object " + rObjectId + "\n");
                return false;
            }

            String objectId = dmftdocEl.getFirstChildElementByName("dmftkey").getTextContent();
            if (objectId == null) {
                resultBuffer.append("Expect a non-null element 'dmftkey' for minetra node " + nodeId + " for object " + rObjectId + "\n");
                return false;
            }

            // rObjectId comes from the index and was checked non-null by the caller, so equals is
            // called on it.
            if (rObjectId.equals(objectId)) {
                return true;
            } else {
                resultBuffer.append("Expect object " + rObjectId + " from index to match for minetra node " + nodeId + " but object in database is " + objectId + "\n");
                return false;
            }
        } catch (Exception e) {
            resultBuffer.append("Get exception " + e.getMessage() + " while check " + nodeId + " for " + rObjectId + " in database\n");
            return false;
        }
    }

    /**
     * Creates an empty subindex covering minLsn..maxLsn in the active segment. Callers use its
     * minLSN as the blacklist key.
     */
    private LuceneIndexEntry createSubIndex(long minLsn, long maxLsn, boolean isFinal) throws IOException {
        String entryName = LuceneIndexEntry.newEntryName();

        // New entries always go to the index's currently active segment, whichever segment
        // neighbouring entries live in.
        SegmentBase activeSegmentRef = luceneIndex.findActiveSegment(getSession());
        LuceneIndexEntry entry = luceneIndex.createIndexEntry(entryName, activeSegmentRef);
        // Blacklist carriers get equal bounds, for example 341..341, so they cover exactly the key
        // their minLSN provides.
        entry.setMinLSN(minLsn);
        entry.setMaxLSN(maxLsn);
        entry.setFinalIndex(isFinal);

        // The entry is registered in the index info record before its directory gets its first
        // commit.
        liCtx.getIndexInfoRecord(getSession()).addEntry(entry);

        // Opening and closing an IndexWriter writes an initial commit. Without one,
        // DirectoryReader.open fails on the new directory.
        IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, LuceneWriterFactory.ANALYZER);
        IndexWriter writer = new IndexWriter(entry.openDirectory(getSession(), liCtx, Session.LoggingOptions.FULL_LOGGING, false), config);
        writer.close();
        return entry;
    }

    /**
     * All stored returnable fields are decoded first, so the mapping check can also report ids
     * that failed to decode. If the mapping fails checkConsistency, no per-entry check runs.
     */
    public void checkAndFixFileMapping(com.minetra.util.ReportPrinter pw) {
        try {
            CompressionMapping compressionMapping = liCtx.getCompressMap(getSession());

            // Decoding errors are printed during this step, before any consistency output.
            ReturnableFieldDecoder rfDiagnostics = decodeAllEntries(pw);
            if (compressionMapping.checkConsistency(pw)) {
                if (verifyMappings(pw, rfDiagnostics)) {
                    pw.println(CONSISTENT_MESSAGE);
                } else {
                    pw.println(INCONSISTENT_MESSAGE);
                }
            } else {
                pw.println("[ERROR] Compression mappings corrupted");
            }
        } catch (IOException ioe) {
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        }
    }

    /**
     * Checks both the path and the value mapping of each entry. Returns true only when no entry
     * reported gaps or missing ids, so an empty mapping counts as consistent.
     */
    private boolean verifyMappings(com.minetra.util.ReportPrinter pw, ReturnableFieldDecoder rfDiagnostics) {
        CompressionMapping mapping = liCtx.getCompressMap(getSession());

        Set<UUID> inconsistentEntries = Sets.newHashSet();

        for (MappingEntry entry : mapping.iterateEntries()) {
            pw.println("Compression mapping entry: " + entry.getId());
            // Path ids come from the first ref and value ids from the second, the same split
            // printCompressionMappingSize uses.
            checkMappingEntry(pw, rfDiagnostics, entry, true, inconsistentEntries);
            checkMappingEntry(pw, rfDiagnostics, entry, false, inconsistentEntries);
        }

        return inconsistentEntries.isEmpty();
    }

    /**
     * Ids are expected to be dense from 0 to size - 1, and any number in that range that is absent
     * is a gap. For example, ids [0, 1, 3] give size 3, gaps {2} and maximum id 3. Duplicates also
     * leave gaps: [0, 0, 2] gives {1}. Gaps, or ids the decoder failed to resolve, add the entry
     * to inconsistentEntries. With a null decoder, only gaps are checked.
     */
    private void checkMappingEntry(com.minetra.util.ReportPrinter pw, ReturnableFieldDecoder rfDecodeHandler, MappingEntry entry, boolean path,
                                   Set<UUID> inconsistentEntries) {
        // Starts at 0, so an empty id list reports maximum id 0 and no gaps.
        int maxId = 0;
        List<Integer> idList = (path ? entry.getFirstRef() : entry.getSecondRef()).getMappingIds();
        for (Integer id : idList) {
            if (id > maxId) {
                maxId = id;
            }
        }

        Set<Integer> gaps = Sets.newHashSet();
        // Only numbers below the list size can be gaps. An id at or above it shows up only as a
        // maximum above size - 1.
        for (int i = 0; i < idList.size(); i++) {
            gaps.add(i);
        }
        gaps.removeAll(idList);

        Set<String> decodedValues = null;
        Set<Integer> missingIds = null;

        if (rfDecodeHandler != null) {
            UUID entryId = entry.getId();
            // Null when no decoded document referenced this entry, and the Checked line is then
            // left out.
            decodedValues = (path ? rfDecodeHandler.decodedPaths : rfDecodeHandler.decodedValues).get(entryId);
            missingIds = (path ? rfDecodeHandler.missedPathIds : rfDecodeHandler.missedValueIds).get(entryId);
        }

        StringBuilder builder = new StringBuilder();
        builder.append(path ? "  Path mapping" : "  Value mapping").append('\n');
        builder.append("    Total count: ").append(idList.size()).append('\n');
        if (decodedValues != null) {
            builder.append("    Checked: ").append(decodedValues.size()).append('\n');
        }
        builder.append("    Maximum id: ").append(maxId).append('\n');

        if (!gaps.isEmpty()) {
            inconsistentEntries.add(entry.getId());
            builder.append("    Gaps: ").append(gaps).append('\n');
        }

        if (missingIds != null && !missingIds.isEmpty()) {
            inconsistentEntries.add(entry.getId());
            builder.append("    Missing ids: ").append(missingIds).append('\n');
        }

        // Each call prints one block, so every entry prints its path block followed by its value
        // block.
        pw.println(builder.toString());
    }

    /**
     * Feeds each document's returnable field through the decoder, which records decoded and failed
     * ids per mapping entry. Documents 0..maxDoc - 1 are read except deleted ones, and empty
     * subindexes are skipped.
     */
    private ReturnableFieldDecoder decodeAllEntries(com.minetra.util.ReportPrinter pw) throws IOException {
        ReturnableFieldDecoder handler = new ReturnableFieldDecoder(pw);
        CompressionMapping compressionMapping = liCtx.getCompressMap(getSession());
        IterableIterator<LuceneIndexEntry> luceneIndexEntries = liCtx.getIndexInfoRecord(getSession()).iterateAll();

        for (LuceneIndexEntry luceneIndexEntry : luceneIndexEntries) {
            Directory fsDir = luceneIndexEntry.openDirectory(getSession(), liCtx, Session.LoggingOptions.FULL_LOGGING, false);
            // Opened on the raw directory with no blacklist wrapper, so blacklisted documents are
            // decoded too; only Lucene-deleted ones are skipped.
            IndexReader iReader = DirectoryReader.open(fsDir);
            IndexSearcher iSearcher = new IndexSearcher(iReader);

            int docNumber = iReader.maxDoc();
            if (docNumber == 0) {
                continue;
            }

            boolean lucene4 = "4.0".equals(luceneIndex.getVersion());
            BinaryDocValues rfDocValueSource = null;

            if (lucene4) {
                rfDocValueSource = MultiDocValues.getBinaryValues(iReader, "_minetra_stored_returnable_field_");
            }

            Bits liveDocs = MultiFields.getLiveDocs(iReader);
            for (int i = 0; i < docNumber; i++) {
                if (liveDocs != null && !liveDocs.get(i)) {
                    continue;
                }
                BytesRef storedField = new BytesRef();
                if (lucene4) {
                    rfDocValueSource.get(i, storedField);
                } else {
                    Document doc = iSearcher.doc(i);
                    storedField = doc.getBinaryValue("_minetra_stored_returnable_field_");
                }

                byte[] storedBytes = Arrays.copyOfRange(storedField.bytes, storedField.offset, storedField.offset + storedField.length);
                // parse calls the handler for the entry id and for each path or value code. The
                // handler records the results and returns no decoded text.
                ReturnableFieldSet.parse(storedBytes, compressionMapping, handler);
            }
        }

        return handler;
    }

    /**
     * Sums file sizes across all subreaders of a fresh snapshot, per known extension plus a total
     * under "all".
     */
    private String getInternalSize(com.minetra.util.ReportPrinter pw) {
        try {
            IndexSnapshotManager.IndexSnapshot liSnapshot = snapshotManager.createSnapshot(null, false);

            // Each subreader is mapped to its directory, and the files there are listed and
            // measured directly rather than through the reader.
            IndexReader[] readers = liSnapshot.getSubReaders();
            Collection<String> extentions = Lists.newArrayList();
            extentions.add(".fdt");
            extentions.add(".fdx");
            extentions.add(".fnm");
            extentions.add(".nvd");
            extentions.add(".nvm");
            extentions.add(".si");
            extentions.add(".doc");
            extentions.add(".pay");
            extentions.add(".pos");
            extentions.add(".tim");
            extentions.add(".tip");

            Map<String, Long> indexInfo = Maps.newHashMap();
            // Every extension starts at 0 so it appears in the output even when no file has it.
            for (String key : extentions) {
                indexInfo.put(key, 0L);
            }

            long size = 0L;
            for (int i = 0; i < readers.length; i++) {
                Directory dir;
                // Any subreader that is not a DirectoryReader is cast to FilteredCompositeReader;
                // any other type fails the cast.
                if (readers[i] instanceof DirectoryReader) {
                    dir = ((DirectoryReader) readers[i]).directory();
                } else {
                    dir = ((FilteredCompositeReader) readers[i]).directory();
                }
                // Lists every file in the directory, not only those named by the current commit.
                String[] dlist = dir.listAll();

                for (String directoryFile : dlist) {
                    // Compound files are opened and their inner files counted instead of the .cfs
                    // itself. A name ending in nrm.cfs is counted as one plain file, and indexOf >
                    // 0 also treats a name starting with ".cfs" as plain.
                    if ((directoryFile.indexOf(".cfs") > 0) && (!directoryFile.endsWith("nrm.cfs"))) {
                        CompoundFileDirectory csr = new CompoundFileDirectory(dir, directoryFile, IOContext.READ, false);
                        String[] filelist = csr.listAll();

                        for (String file : filelist) {
                            // The lengths of the inner files are summed instead of the .cfs
                            // length, so the total covers the contained files only.
                            size += csr.fileLength(file);
                            accumulateFileSize(indexInfo, csr, file);
                        }
                        csr.close();
                    } else {
                        size += dir.fileLength(directoryFile);
                        accumulateFileSize(indexInfo, dir, directoryFile);
                    }
                }
            }
            // "all" is added only after accumulation, so no file is ever matched against it.
            indexInfo.put("all", size);
            // The map is a HashMap, so keys print in no fixed order.
            return indexInfo.toString();
        } catch (IOException ioe) {
            pw.println("exception in getInternarSize: " + ioe);
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        }
    }

    /**
     * Adds the file length to every key the name ends with. Files with other extensions count only
     * toward the total.
     */
    private void accumulateFileSize(Map<String, Long> indexInfo, Directory directory, String file) throws IOException {
        Long.valueOf(0L);
        for (String key : indexInfo.keySet()) {
            // Matching is by suffix: a file _0.tim of 2048 bytes adds 2048 to .tim and to no other
            // key.
            if (file.endsWith(key)) {
                Long length = indexInfo.get(key);
                indexInfo.put(key, length + directory.fileLength(file));
            }
        }
    }

    private void addNodesToBlacklist(List<String> nodeIdList, LuceneIndexEntry indexEntry, LsnIndex blLists) {
        for (String nodeId : nodeIdList) {
            // Every id goes under the entry's minLSN. A non-decimal id throws
            // NumberFormatException after the earlier ids were already added.
            blLists.addNode(indexEntry.getMinLSN(), Long.parseLong(nodeId));
        }
    }

    /**
     * Returns 0 when there are no entries.
     */
    private long getMaxLSN() {
        long maxLSN = 0;

        // Walks every entry in the info record, including carrier entries created by earlier runs
        // of this tool.
        for (LuceneIndexEntry entry : liCtx.getIndexInfoRecord(getSession()).iterateAll()) {
            long lsn = entry.getMaxLSN();
            if (lsn > maxLSN) {
                maxLSN = lsn;
            }
        }
        return maxLSN;
    }

    /**
     * Runs the same per-entry check as verifyMappings but decodes no index contents, so only gaps
     * can be found.
     */
    private void printCompressionCheck(com.minetra.util.ReportPrinter pw) {
        CompressionMapping mapping = liCtx.getCompressMap(getSession());

        Set<UUID> inconsistentEntries = Sets.newHashSet();

        for (MappingEntry entry : mapping.iterateEntries()) {
            pw.println("Compression mapping entry: " + entry.getId());
            checkMappingEntry(pw, null, entry, true, inconsistentEntries);
            checkMappingEntry(pw, null, entry, false, inconsistentEntries);
        }

        if (inconsistentEntries.isEmpty()) {
            pw.println("=====" + CONSISTENT_MESSAGE + "=====");
        } else {
            pw.println("=====" + INCONSISTENT_MESSAGE + "=====");
            pw.println("Inconsistent entries: " + inconsistentEntries);
        }
    }

    /**
     * Throws StringIndexOutOfBoundsException when indexPath has no "EI-", since indexOf then
     * returns -1.
     */
    public static String extractIndexName(String indexPath) {
        // Keeps everything from the first EI- onward; for example /x/EI-12/abc gives EI-12/abc.
        return indexPath.substring(indexPath.indexOf("EI-"));
    }

    /**
     * Matches entry names exactly and case-sensitively.
     */
    boolean hasIndex(String luceneIndexName) {
        IterableIterator<LuceneIndexEntry> entries = liCtx.getIndexInfoRecord(getSession()).iterateAll();
        for (LuceneIndexEntry entry : entries) {
            if (entry.getEntryName().equals(luceneIndexName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the entry is missing or no document carries nodeId; otherwise one line per
     * hit. The collector is sized to maxDoc so no hit is cut off. The reader is closed in finally.
     */
    private String getFieldContent(String luceneIndexName, String nodeId, String fieldName) throws IOException {
        LuceneIndexEntry entry = findEntry(luceneIndexName, liCtx);
        if (entry == null) {
            return null;
        }
        IndexReader reader = LuceneIndexEntry.openIndexReader(getSession(), entry, liCtx, true);
        try {
            IndexSearcher searcher = new IndexSearcher(reader);
            TopScoreDocCollector topDocCollector = TopScoreDocCollector.create(reader.maxDoc(), false);
            // TermQuery matches the node id string exactly, with no analysis.
            searcher.search(new TermQuery(new Term("_minetra_node_id_name_", nodeId)), topDocCollector);

            if (topDocCollector.getTotalHits() <= 0) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            if (topDocCollector.getTotalHits() > 1) {
                sb.append("found more than one document, due to not applied blacklist or unexpected duplicate.")
                        .append(System.lineSeparator());
            }
            for (ScoreDoc scoreDoc : topDocCollector.topDocs().scoreDocs) {
                sb.append("hit: ");
                Document doc = reader.document(scoreDoc.doc);
                BytesRef storedField = doc.getBinaryValue("_minetra_stored_returnable_field_");
                if (storedField != null) {
                    byte[] value = storedField.bytes;
                    ReturnableFieldSet returnableField = ReturnableFieldSet.fromBytes(value, luceneIndex.getIndexContext().getCompressMap(getSession()));
                    Map<String, Collection<String>> map = returnableField.getFieldMap();
                    // fieldName must equal a returnable path key exactly as stored, such as
                    // /dmftinternal/r_object_id/.
                    Collection<String> values = map.get(fieldName);
                    if (values == null) {
                        sb.append("path not exists or not defined as returning-contents.");
                    } else {
                        for (String v : values) {
                            sb.append(v).append("\t");
                        }
                    }
                } else {
                    sb.append("no stored field for this document");
                }
                sb.append(System.lineSeparator());
            }
            return sb.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Query text is split on whitespace only, without lowercasing, so terms must match indexed
     * terms exactly. A null reader returns without output. Each id comes from the stored node id
     * field, falling back to numeric doc values; a hit with neither prints "null".
     */
    public void runQuery(IndexSnapshotManager.IndexSnapshot liSnapshot, String luceneIndexName, String queryField, String queryString, com.minetra.util.ReportPrinter pw)
            throws ParseException, IOException {
        IndexReader reader = getReader(liSnapshot, luceneIndexName, liCtx);
        if (reader == null) {
            return;
        }
        QueryParser parser = new QueryParser(Version.LUCENE_45, queryField, new WhitespaceAnalyzer(Version.LUCENE_45));
        Query query = parser.parse(queryString);

        IndexSearcher searcher = new IndexSearcher(reader);
        // Sized to maxDoc so no hit is cut off. The collector also receives the session.
        TopHitsCollector topDocCollector = new TopHitsCollector(reader.maxDoc(), getSession());
        searcher.search(query, topDocCollector);

        pw.println("The query result is : ");
        for (ScoreDoc scoreDoc : topDocCollector.topDocs().scoreDocs) {
            Document doc = reader.document(scoreDoc.doc);

            String id = doc.get("_minetra_node_id_name_");
            if (id == null) {
                NumericDocValues nodeIDDocValues = MultiDocValues.getNumericValues(reader, "_minetra_node_id_doc_value");
                if (nodeIDDocValues != null) {
                    id = Long.toString(nodeIDDocValues.get(scoreDoc.doc));
                }
            }

            pw.println("\t" + id);
        }
    }

    /**
     * A parse handler that only collects diagnostics. Each path or value code is decoded against
     * the current mapping entry: successes go to decodedPaths or decodedValues, failures to
     * missedPathIds or missedValueIds. It returns null instead of a decoded string.
     */
    private static final class ReturnableFieldDecoder implements ReturnableFieldSet.ReturnableFieldHandler {

        private final com.minetra.util.ReportPrinter printer;
        /**
         * All four maps are keyed by mapping entry id and are read directly by checkMappingEntry
         * through the enclosing class.
         */
        private final Map<UUID, Set<Integer>> missedPathIds = Maps.newHashMap();
        private final Map<UUID, Set<Integer>> missedValueIds = Maps.newHashMap();
        private final Map<UUID, Set<String>> decodedPaths = Maps.newHashMap();
        private final Map<UUID, Set<String>> decodedValues = Maps.newHashMap();

        /**
         * Set by onStart. decodeCode reads it, so onStart must come before any code is decoded.
         */
        private CompressionMapping mapping;
        /**
         * Null until onEntryId sets it, so a code decoded before then is recorded under a null
         * key.
         */
        private UUID currentEntryId;

        private ReturnableFieldDecoder(com.minetra.util.ReportPrinter pw) {
            printer = pw;
        }

        @Override
        public void onStart(CompressionMapping cm) {
            mapping = cm;
        }

        @Override
        public void onEntryId(UUID id) {
            // A null id selects the first mapping entry. When there is none, an error is printed
            // and currentEntryId keeps its previous value.
            if (id == null) {
                Iterator<MappingEntry> it = mapping.iterateEntries();
                if (!it.hasNext()) {
                    printer.println("[ERROR] Primary compression mappings not found!");
                    return;
                }
                currentEntryId = it.next().getId();
            } else {
                currentEntryId = id;
            }
        }

        @Override
        public void onFormat(int fmt) {
        }

        @Override
        public void onField(String fieldName, Collection<String> fieldValue) {

        }

        @Override
        public String decodePath(byte[] pathCodeBytes) {
            decodeCode(pathCodeBytes, true);

            return null;
        }

        @Override
        public String decodeValue(byte[] valueCodeBytes) {
            decodeCode(valueCodeBytes, false);

            return null;
        }

        /**
         * A decode failure is caught and recorded under its integer key, so parsing continues with
         * the next code.
         */
        private void decodeCode(byte[] valueCodeBytes, boolean path) {
            // Computed before decoding so the error line and the missed set can name the code even
            // when decoding throws.
            int intVal = CompressionMapping.bytes2int(valueCodeBytes);

            try {
                String decoded = path ? mapping.decodePath(valueCodeBytes, currentEntryId) : mapping.decodeValue(valueCodeBytes, currentEntryId);

                Set<String> decodedSet =  (path ? decodedPaths : decodedValues).get(currentEntryId);
                if (decodedSet == null) {
                    decodedSet = Sets.newHashSet();
                    (path ? decodedPaths : decodedValues).put(currentEntryId, decodedSet);
                }
                // Decoded strings are stored rather than codes, so the Checked count is the number
                // of distinct decoded strings for the entry.
                decodedSet.add(decoded);
            } catch (Exception e) {
                printer.println("[ERROR] Failed to decode compression key: " + intVal + ", entryId: " + currentEntryId);
                Set<Integer> missedSet = (path ? missedPathIds : missedValueIds).get(currentEntryId);
                if (missedSet == null) {
                    missedSet = Sets.newHashSet();
                    (path ? missedPathIds : missedValueIds).put(currentEntryId, missedSet);
                }
                missedSet.add(intVal);
            }
        }
    }
}
