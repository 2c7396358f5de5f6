/*
 * Runs maintenance commands against one Lucene-based external index: merging sub-indexes, setting
 * usability, Lucene CheckIndex repair, blacklist edits, shrinking unused segments, statistics and
 * content queries, a dead-node scan that can blacklist stale documents, and compression-mapping
 * consistency checks. The constructor resolves the index's root segment through the LIContext and
 * opens a LuceneExternalIndex, which the commands share with the inherited session. Many commands
 * read the info record's entries, open a Lucene directory or reader for each entry, and print to a
 * ReportPrinter. Blacklist changes are followed by a session checkpoint, and shrinking commits and
 * restarts the transaction between its two phases. The mapping checks decode every stored
 * returnable field through a nested handler that records decoded values and failed codes for each
 * mapping entry.
 */
package com.minetra.lucene.executor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.core.StoredObject;
import com.minetra.core.index.ExternalIndex;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.kernel.LocalSegment;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.lucene.LIContext;
import com.minetra.lucene.LuceneExternalIndexManager;
import com.minetra.lucene.LuceneIndexHelper;
import com.minetra.lucene.LuceneProperties;
import com.minetra.lucene.TopDocCollectorBySeg;
import com.minetra.lucene.merge.LICleanMergeSelector;
import com.minetra.lucene.merge.LIFinalMergeSelector;
import com.minetra.lucene.merge.LIMergeTask;
import com.minetra.lucene.store.ExternalIndexBlackLists;
import com.minetra.lucene.store.LICompressionMapping;
import com.minetra.lucene.store.LICompressionMappingEntry;
import com.minetra.util.ReportPrinter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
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

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.IndexFileNames;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocsCollector;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.util.Version;

/**
 * Each instance is bound to one index context and the external index opened in its constructor;
 * this.session is the session passed to the BasicStatisticsTool constructor.
 */
public class ExternalIndexRepairTool extends BasicStatisticsTool {
    /**
     * checkAndFixCompressionMapping prints these two constants, while checkReturnableDirectory
     * prints the same texts inside '=' markers without using them.
     */
    public static final String MAPPING_CONSISTENT_MESSAGE = "Congratulations, compression mapping is consistent!";
    public static final String MAPPING_NOT_CONSISTENT_MESSAGE = "Unfortunately, compressing mapping is inconsistent!";

    /**
     * Opened once with the false flag and shared by merging, locking, reader creation and entry
     * creation.
     */
    private final LuceneExternalIndex externalIndex;
    private final LIContext liCtx;

    /**
     * When repair is set, the master segment's writability check runs before the index list or
     * external index is touched, so any failure there happens before anything is opened.
     */
    public ExternalIndexRepairTool(TransactionSession session, boolean repair, LIContext liCtx) {
        super(session);
        this.liCtx = liCtx;
        if (repair) {
            liCtx.getMasterSegment(session).getSegment().checkWritable(true);
        }
        try {
            // The root segment id is looked up by this index's name in the lucene indexes list and
            // passed to the LuceneExternalIndex as its root.
            String rootSegmentId = liCtx.getLuceneIndexesList(session).getRootSegmentId(liCtx.getLIName());
            LuceneExternalIndexManager luceneIndexManager = new LuceneExternalIndexManager(session.getServer());
            this.externalIndex = new LuceneExternalIndex(luceneIndexManager, false, session, liCtx, rootSegmentId);
        }
        catch (IOException e) {
            // An IOException while opening the index list or the external index surfaces as
            // MinetraException 2006, like the other commands here.
            throw new MinetraException(2006, e);
        }
    }

    /* Merge command */
    public void mergeSubIndexes(TransactionSession session, boolean finalMerge, ReportPrinter pw) {
        // The sub-index runtime info is read once here and handed to whichever selector is built,
        // so the merge works from this snapshot.
        LIRuntimeInfo rtInfo = this.externalIndex.getSubIndexesRTInfo();
        LIMergeTask mergeTask;
        // A final merge uses LIFinalMergeSelector; otherwise LICleanMergeSelector is built with
        // the false flag, and both get 0L as first argument.
        if (finalMerge) { mergeTask = new LIMergeTask(this.externalIndex, session, new LIFinalMergeSelector(0L, rtInfo), pw);}
        else { mergeTask = new LIMergeTask(this.externalIndex, session, new LICleanMergeSelector(0L, false, rtInfo), pw);}
        // Tagging the task MANUAL separates this command-driven merge from merges started another
        // way in the task statistics.
        mergeTask.setInitiationType(MinetraMultiPathIndexTaskStatsIf.InitiationType.MANUAL);
        // The server's listener is attached only for this run; the finally block detaches the same
        // listener even when executeTaskActivity throws, so it does not stay registered on a
        // finished task.
        mergeTask.registerMergeTaskStateChangeListener(session.getServer().getMergeTaskStateChangeListener());
        try { mergeTask.executeTaskActivity();}
        finally {
            mergeTask.unregisterMergeTaskStateChangeListener(session.getServer().getMergeTaskStateChangeListener());
        }
    }

    /* is-usable command */
    public void setIndexUsability(boolean setUsableVal) {
        // Only the flag in the lucene indexes list is written, under this index's name; nothing
        // here commits or checkpoints, so the change lasts as far as the caller's transaction
        // does.
        this.liCtx.getLuceneIndexesList(session).setIndexUsable(this.liCtx.getLIName(), setUsableVal);
    }

    /* Command to check and repair lucene segments */
    public void checkAndFixLuceneSegments(final ReportPrinter pw) {
        // Each sub-index entry is checked in turn; the first IOException ends the loop, its text
        // is printed, and only a fixed message goes into the thrown exception.
        try {
            List<LuceneIndexEntry> subIndexes = this.liCtx.getExternalIndexInfoRecord(this.session).getAllEntries();
            for (LuceneIndexEntry entry : subIndexes) {
                // The directory is opened with full logging and the false flag, the same way the
                // other commands here open entry directories.
                Directory lid = entry.getDirectory(this.session, this.liCtx, Session.LoggingOptions.FULL_LOGGING, false);
                CheckIndex ci = new CheckIndex(lid);

                CheckIndex.Status cis;
                // Lucene's checkIndex reads every segment of the directory; clean is true only
                // when no problem was found.
                cis = ci.checkIndex();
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
                    // totLoseDocCount is printed before fixing because it counts the documents in
                    // the bad segments that fixIndex will drop.
                    pw.println("Number of Docs likely lost in fixing process = " + cis.totLoseDocCount);
                    // fixIndex writes a new segments file that leaves out the bad segments, so the
                    // following checkIndex reports on the index as it is after the fix.
                    ci.fixIndex(cis);
                    cis = ci.checkIndex();
                    if (cis.clean) {
                        pw.println("Index now clean");
                    } else {
                        pw.println("Index still broken");
                    }
                }
            }
        }
        catch (IOException ioe) {
            pw.println("exception happened during check/repair operation: " + ioe);
            throw new MinetraException(2006, "repair lucene segments problem");
        }
    }

    /* Commands to handle black list */
    public void removeNodeFromBlacklist(ReportPrinter pw, long blacklistsRoot, long nodeid, String lsnVal) {
        // The blacklist is opened from the root id the caller passes, not from
        // liCtx.getBlackListsId() as the scan command does.
        ExternalIndexBlackLists blList = ExternalIndex.getExternalIndexBlackLists(this.session, blacklistsRoot);
        // lsnVal may be null; the message below includes the LSN only when one was given.
        boolean result = blList.deleteBlackNode(nodeid, lsnVal);
        // The checkpoint runs whether or not a node was deleted; when nothing was deleted no
        // message is printed.
        this.session.checkpoint();
        if (result) { pw.println("deleted nodeid=" + nodeid + (lsnVal != null ? " with lsn=" + lsnVal : "") + " from the blacklist"); }
    }

    /**
     * The candidate list is computed first, each candidate is then rebuilt as an empty segment and
     * committed, and only after that commit are the segments shrunk.
     */
    public void shrinkSegments() {
        final List<LocalSegment> segmentsToShrink = getSegmentsToShrink();
        reconstructSegments(segmentsToShrink);
        shrinkSegments(segmentsToShrink);
    }

    /**
     * Each segment reference is shrunk in list order; any exception stops the loop, and segments
     * already shrunk stay shrunk.
     */
    private void shrinkSegments(final List<LocalSegment> segmentsToShrink) {
        for (LocalSegment segmentToShrink : segmentsToShrink) {
            segmentToShrink.getSegment().shrinkSegment();
        }
    }

    /**
     * All segments are rebuilt empty before one commit, and begin() starts a new transaction so
     * the shrink step and the caller still run inside an open transaction.
     */
    private void reconstructSegments(final List<LocalSegment> segmentsToReconstruct) {
        /* reconstructs segments to be shrunk as empty segments */
        for (LocalSegment segmentToReconstruct : segmentsToReconstruct) {
            segmentToReconstruct.reconstructEmptySegment();
        }
        this.session.commit();
        this.session.begin();
    }

    /**
     * Candidates are the config's index segment ids that contain no "master" text and that no
     * SEGMENT_BASED info-record entry uses. Example: ids "x-master", "s1" and "s2" with only s1
     * referenced by an entry give just s2.
     */
    private List<LocalSegment> getSegmentsToShrink() {
        List<LocalSegment> segmentsToShrink = Lists.newArrayList();
        List<LuceneIndexEntry> indexInfoRecordSubIndexes = this.liCtx.getExternalIndexInfoRecord(this.session).getAllEntries();
        Collection<String> segemtnIds = this.liCtx.getExternalIndexConfig(this.session).getIndexSegmentIds();
        for (String segmentId : segemtnIds) {
            if (isSegmentToBeShrunk(segmentId, indexInfoRecordSubIndexes)) {
                // The segment reference is fetched with the false flag from the session's
                // database.
                LocalSegment segment = this.session.getSegmentRef(this.session.getDatabase(), segmentId, false);
                segmentsToShrink.add(segment);
            }
        }
        return segmentsToShrink;
    }

    /**
     * The check matches "master" anywhere in the id, so any id containing that text is never
     * shrunk.
     */
    private boolean isSegmentToBeShrunk(String segmentId, List<LuceneIndexEntry> indexInfoRecordSubIndexes) {
        if ((!segmentId.contains("master")) && (!segmentExistsInInfoRecord(segmentId, indexInfoRecordSubIndexes))) { return true;}
        return false;
    }

    /**
     * The external index's read locks are held during each scan and released in finally, also when
     * a match returns early; they are taken again for every segment id, not held across the whole
     * candidate search.
     */
    private boolean segmentExistsInInfoRecord(String segmentId, List<LuceneIndexEntry> subIndexes) {
        try {
            this.externalIndex.readLockBoth(null);
            for (LuceneIndexEntry subIndex : subIndexes) {
                // Only SEGMENT_BASED entries carry a segment to compare, so entries of any other
                // type never match.
                if (subIndex.getEntryType() == LuceneIndexEntry.SubIndexType.SEGMENT_BASED) {
                    LuceneSegmentIndexEntry segmentSubIndex = (LuceneSegmentIndexEntry) subIndex;
                    if (segmentSubIndex.getSubIndexSegment(this.session).getId().equals(segmentId)) {
                        return true;
                    }
                }
            }
        }
        finally {
            this.externalIndex.readUnlockBoth();
        }
        return false;
    }

    public void addNodeToBlackList(ReportPrinter pw, long blacklistsRoot, long nodeid) {
        ExternalIndexBlackLists blList = ExternalIndex.getExternalIndexBlackLists(this.session, blacklistsRoot);
        // The node is blacklisted one above the highest maxLSN of all entries, or at 1 when there
        // are none. The new empty entry has minLSN = maxLSN = that value, and addNodesToBlackList
        // uses the entry's minLSN as the LSN.
        long maxLSN = getMaxLSN() + 1L;
        // Creating the empty entry also records it in the info record; if that throws, the message
        // is printed and the blacklist is left unchanged.
        LuceneIndexEntry newEntry;
        try { newEntry = createLuceneEntry(maxLSN, maxLSN, false);}
        catch (Exception e) {
            pw.println("Failed to create index " + e.getMessage() + " to add black node " + nodeid);
            return;
        }
        List<String> lists = Lists.newArrayList();
        lists.add(Long.toString(nodeid));
        // The single id goes through the same bulk helper, which parses it back to a long and adds
        // it at the new entry's minLSN.
        addNodesToBlackList(lists, newEntry, blList);
        // The checkpoint keeps both the new entry and the blacklist change.
        this.session.checkpoint();
        pw.println("added nodeid=" + nodeid + " with lsn=" + maxLSN + " to the blacklist");
    }

    /**
     * This command always throws error 9120; pw is not used.
     */
    public void removeIndexRecordEntry(ReportPrinter pw) {
        throw new MinetraException(9120, "there is no index_info_file anymore");
    }

    //Statistics commands
    public void getTotalNumberOfDocuments(ReportPrinter pw) {
        // The reader spans every entry from LSN 0 with the blacklists and the info record, and
        // numDocs counts only documents that reader does not mark deleted.
        try {
            IndexReader externalIndexReader = this.externalIndex.getIndexReader(0L, null,
                    this.liCtx.getExternalIndexBlackLists(this.session), this.liCtx.getExternalIndexInfoRecord(this.session));
            pw.println("The total number of documents: " + externalIndexReader.numDocs());
        }
        catch (Exception e) {
            pw.println("exception happened during statistics command execution: " + e);
            throw new MinetraException(2006, e);
        }
    }

    public void getLuceneParams(ReportPrinter pw) {
        // The values come from the server's Lucene properties, so they are the same for every
        // index on that server.
        LuceneProperties props = this.session.getServer().getLuceneProperties();
        pw.println("The lucene parameters are: ");
        pw.println("\t MaxMergeDoc = " + props.getMaxMergeDoc());
        pw.println("\t MergeFactor = " + props.getMergeFactor());
        pw.println("\t RAMBufferedSizeMB = " + props.getRamBufferSize());
        pw.println("\t UseCompoundFile = " + props.isLuceneIsUseCompoundFile());
    }

    /**
     * Prints every info-record entry with its LSN range and final flag, sorted by name.
     */
    public void getExternalIndexesList(ReportPrinter pw) {
        List<LuceneIndexEntry> indexRecordEntries = this.liCtx.getExternalIndexInfoRecord(this.session).getAllEntries();
        // The sort compares names as plain strings, so "e10" comes before "e9".
        Collections.sort(indexRecordEntries, new Comparator<LuceneIndexEntry>() {
            @Override
            public int compare(LuceneIndexEntry o1, LuceneIndexEntry o2) {
                return o1.getEntryName().compareTo(o2.getEntryName());
            }
        });
        pw.println("====================================");
        pw.println("the lucene index record entries from data pages are:");
        pw.println("====================================");
        for (LuceneIndexEntry record : indexRecordEntries) {
            pw.println("index record entry (name='" + record.getEntryName() + "', minLSN='" + record.getMinLSN() + "', maxLSN='" + record.getMaxLSN() + "' isFinal='" + record.isFinalIndex() + "')");
            // println("\n") leaves two empty lines between entries.
            pw.println("\n");
        }
    }

    /**
     * Checks only the layout of the mapping ids; with no diagnostics handler, stored fields are
     * not decoded.
     */
    public void getExternalIndexReturnableFiledsInfo(ReportPrinter pw) {
        checkReturnableDirectory(pw);
    }

    public void getExternalIndexSizeInfo(ReportPrinter pw) {
        // A legend for the extension keys that appear in the size map printed below.
        pw.println(".fdt: stored fields (field data)");
        pw.println(".fdx: stored fields (field index)");
        pw.println(".fnm: stored fields (field names)");
        pw.println(".tis: term dictionary (term info)");
        pw.println(".tii: index into the Term Infos file");
        pw.println("all: total size of this index\n");
        // The result is the map's toString, for example "{.fdt=120, all=500, ...}"; its key order
        // comes from HashMap and is not fixed.
        String ret = getInternalSizes(pw);
        pw.println("the detail info for this external index with bytes length\n");
        pw.println(ret + "\n");
    }

    /**
     * Prints summary info for one named entry, then either the stored field of one node (when
     * nodeId and fieldName are both given) or the node ids matching a query (when queryWithParams
     * is given); an unknown name prints "no such index".
     */
    public void getExternalIndexOverallInfo(ReportPrinter pw, String luceneIndexName, String nodeId, String fieldName,
            String queryfield, String queryWithParams) {
        String useQueryField = queryfield;

        try {
            IndexReader externalIndexReader = this.externalIndex.getIndexReader(0L, null,
                    this.liCtx.getExternalIndexBlackLists(this.session), this.liCtx.getExternalIndexInfoRecord(this.session));

            if (!hasLuceneIndex(luceneIndexName)) {
                pw.println("no such index");
                return;
            }
            getLuceneIndexInfo(pw, luceneIndexName);
            if ((nodeId != null) && (fieldName != null)) {
                String content = getContentOfStoredField(luceneIndexName, nodeId, fieldName);
                pw.println("The content of the field : ");
                if (content != null) {
                    pw.println(content);

                }

            } else if (queryWithParams == null) {

            } else {
                // "0" becomes the default field of the query parser when the caller gives none.
                if (useQueryField == null) {
                    useQueryField = "0";
                }
                // This reader covers only the named entry, is opened with the true flag, and is
                // closed in the finally below.
                IndexReader entryReader = LuceneIndexEntry.openIndexReader(this.session, getEntry(luceneIndexName, this.liCtx), this.liCtx, true);
                try {
                    TopDocsCollector<ScoreDoc> topDocCollector = queryLuceneIndex(entryReader, useQueryField, queryWithParams);
                    pw.println("The query result is : ");
                    for (ScoreDoc scoreDoc : topDocCollector.topDocs().scoreDocs) {
                        Document doc = entryReader.document(scoreDoc.doc);
                        // Each hit is shown by its node-id stored field.
                        String id = doc.get("_minetra_node_id_name_");
                        pw.println("\t" + id);
                    }
                }
                finally {
                    entryReader.close();
                }

            }

        }
        catch (Exception e) {
            // Any failure, including a query ParseException, is printed and then wrapped as error
            // 2006.
            pw.println("exception happened during li command execution: " + e);
            throw new MinetraException(2006, e);
        }
    }

    /**
     * The counts and field names come from helper methods that take the entry name and the
     * context; the LSN range and last-merge time come from the entry itself.
     */
    private void getLuceneIndexInfo(ReportPrinter pw, String luceneIndexName) throws IOException {
        int numOfFields = getNumOfFields(luceneIndexName, this.liCtx);
        int numOfDocs = getNumOfDocs(luceneIndexName, this.liCtx);
        int numOfTerms = getNumOfTerms(luceneIndexName, this.liCtx);
        pw.println("The number of fields : " + numOfFields);
        pw.println("The number of documents : " + numOfDocs);
        pw.println("The number of terms : " + numOfTerms);

        List<String> fns = getAllFieldNames(luceneIndexName, this.liCtx);
        pw.println("The fields for the index are : ");
        for (String name : fns) {
            pw.println("\t" + name);
        }

        LuceneIndexEntry entry = getEntry(luceneIndexName, this.liCtx);
        pw.println("MinLsn : " + entry.getMinLSN());
        pw.println("MaxLsn : " + entry.getMaxLSN());

        // The last-merge time is read as epoch milliseconds, and Date's toString shows it in the
        // JVM's default time zone.
        Date currentDate = new Date(entry.getLastMergeTime());
        pw.println("Last Modify Date : " + currentDate);

    }

    public void getExternalIndexBlackLists(ReportPrinter pw, String lsn) {
        // A null lsn lists the whole blacklist; otherwise only the nodes for that LSN are
        // returned.
        ExternalIndexBlackLists.BlackListNodesFromIndex nodes = getBlackListFromIndex(this.liCtx, lsn);
        if (lsn != null) { pw.println("The black list for lsn : " + lsn + " is : ");}
        else { pw.println("The black lists are : ");}
        long nodeid;
        // next() returning 0 ends the listing, so a node id of 0 would never be printed.
        while ((nodeid = nodes.next()) != 0L) {
            pw.println(Long.toString(nodeid));
        }
    }

    /**
     * For every entry in sorted order, reads each live document's node id and r_object_id and
     * looks the node up in the database; nodes whose object no longer matches are reported as
     * dead, other documents with the same node id as impacted, and with addMissedBlacknodes the
     * dead nodes are blacklisted. The report goes to a file in the working directory.
     */
    public void checkAndFixLuceneBlacklists(final ReportPrinter pw, final String library, boolean checkDuplicatesConsistency,
            boolean addMissedBlacknodes) {
        long start = System.currentTimeMillis();
        StringBuilder resultBuffer = new StringBuilder();
        int totalDeadObject = 0;
        pw.println("Start to check consistency of nodes in index of " + library + " in xDB.......");
        resultBuffer.append("Start to check consistency of nodes in index of " + library + " in xDB.......\n");
        try {
            // check if r_object_id exists in data base
            List<LuceneIndexEntry> list = getSortedLuceneIndexEntries(this.liCtx);
            // those objects will be impacted if remove dead nodes
            List<String> impactObjList = Lists.newArrayList();
            // The blacklist is opened from the context's own blacklist id.
            ExternalIndexBlackLists blLists = ExternalIndex.getExternalIndexBlackLists(this.session, this.liCtx.getBlackListsId());
            for (int entryIndex = 0; entryIndex < list.size(); entryIndex++) {
                LuceneIndexEntry lie = list.get(entryIndex);
                // obsolete dead nodes
                List<String> minetraIdList = Lists.newArrayList();
                // obsolete dead objects
                List<String> rObjIdList = Lists.newArrayList();
                // objects to be impacted when remove dead nodes for current lie
                Map<String, List<String>> liveObjMap = new HashMap<String, List<String>>();
                // Three lists are kept for each entry: dead node ids and their object ids in
                // matching order, and impacted objects keyed by dead node id.
                String indexName = lie.getEntryName();
                resultBuffer.append("\nStart to process index " + indexName + "\n");
                Directory fsd = lie.getDirectory(this.session, this.liCtx, Session.LoggingOptions.FULL_LOGGING, false);
                IndexReader re = IndexReader.open(fsd);

                // Blacklisted nodes from LSNs after this entry's range are loaded; when there are
                // any, the reader is wrapped with them so that its deleted-documents set can be
                // checked below and already blacklisted documents are skipped.
                ExternalIndexBlackLists.BlackListNodesFromIndex blackListNodes = blLists.tailBlackLists(lie.getMaxLSN() + 1L);
                if (blackListNodes.isEmpty()) {
                    re = IndexReader.open(fsd);
                } else {
                    re = MinetraIDFilteredIndexReader.create(IndexReader.open(fsd), blackListNodes, null, indexName);
                    resultBuffer.append("Apply deletions for " + indexName + "\n");
                }
                IndexSearcher is = new IndexSearcher(re);
                // maxDoc also counts deleted slots, which is why each position is checked with
                // isDeleted first.
                int numDocs = re.maxDoc();
                for (int d = 0; d < numDocs; d++) {
                    if (re.isDeleted(d)) {
                        continue;
                    }
                    Document doc = is.doc(d);
                    if (doc == null) {
                        continue;
                    }
                    // Documents the blacklist wrapper marks deleted are skipped so already
                    // blacklisted nodes are not reported again.
                    if ((re instanceof MinetraIDFilteredIndexReader) && ((MinetraIDFilteredIndexReader) re).getDeletedDocuments().get(d)) {
                        continue;
                    }
                    Fieldable fld = doc.getFieldable("_minetra_node_id_name_");
                    String nodeId = fld.stringValue();

                    String rObjectId = getRObjectFromLuceneDocument(doc);

                    // A document without an r_object_id value is skipped and not counted as dead.
                    if (rObjectId == null) {
                        // the element may be deleted
                        resultBuffer.append("Skip node " + nodeId + " as no corresponding object found in index\n");
                        continue;
                    }
                    // Both lists grow together so position i pairs a node id with its object id,
                    // which the assert after the loop checks.
                    if (!findDocumentInDB(resultBuffer, rObjectId, nodeId)) {
                        minetraIdList.add(nodeId);
                        rObjIdList.add(rObjectId);
                        // Other documents in this entry with the same node id would be hit by
                        // blacklisting that id, so their object ids are kept as impacted; the list
                        // may be empty.
                        List<String> liveObjects = findOtherObjects(re, nodeId, d);
                        if (liveObjects != null) {
                            liveObjMap.put(nodeId, liveObjects);
                        }
                    }
                }
                is.close();
                re.close();
                if (minetraIdList.size() == 0) {
                    resultBuffer.append("There is no dead object in index " + lie.getEntryName() + " of library " + library + "\n");
                }
                // The total adds up dead nodes across all entries for the final summary line.
                totalDeadObject += minetraIdList.size();
                assert (minetraIdList.size() == rObjIdList.size());
                if (minetraIdList.size() > 0) {
                    resultBuffer.append("\nFound " + minetraIdList.size() + " dead minetra nodes in index " + lie.getEntryName() + " of library " + library + ": \n");
                    for (int i = 0; i < minetraIdList.size(); i++) {
                        resultBuffer.append(minetraIdList.get(i) + "\n");
                        // Impacted objects are gathered across all entries into one list, which
                        // may hold the same id more than once.
                        if (liveObjMap.get(minetraIdList.get(i)) != null) {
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
                        for (Map.Entry<String, List<String>> entry : liveObjMap.entrySet()) {
                            // Empty lists stored for nodes with no other documents are skipped
                            // here.
                            if ((entry.getValue() != null) && (entry.getValue().size() > 0)) {
                                for (String objId : entry.getValue()) {
                                    resultBuffer.append(objId + "\n");
                                }
                            }
                        }
                    }
                }
                // Dead nodes are blacklisted at the minLSN of the next entry in the list, or of a
                // new empty entry one past this entry's maxLSN when this is the last entry.
                // Example: entries A [1..5] and B [6..9]; dead nodes in A get LSN 6, dead nodes in
                // B get a new entry [10..10] and LSN 10.
                if (addMissedBlacknodes) {
                    if (minetraIdList.size() > 0) {
                        resultBuffer.append("\nNow start to add black nodes...\n");
                        LuceneIndexEntry destEntry = null;
                        if (entryIndex < list.size() - 1) {
                            destEntry = list.get(entryIndex + 1);
                        } else {
                            destEntry = createLuceneEntry(lie.getMaxLSN() + 1L, lie.getMaxLSN() + 1L, false);
                            resultBuffer.append("Create a new index " + destEntry.getEntryName() + " to add black nodes\n");
                        }
                        // The blacklist LSN must be above this entry's range, so the sorted order
                        // has to place entries with higher LSNs later.
                        assert (destEntry.getMinLSN() > lie.getMaxLSN());
                        addNodesToBlackList(minetraIdList, destEntry, blLists);
                        // A checkpoint after each entry keeps the blacklist additions made so far
                        // if a later entry fails.
                        this.session.checkpoint();
                        resultBuffer.append("Successfully added " + minetraIdList.size() + " black nodes\n");
                    }
                }
            }
            String impactFilePath = null;
            if (!impactObjList.isEmpty()) {
                // The separate objects file is written only when some documents were impacted.
                impactFilePath = writeROjbectToFile(impactObjList, resultBuffer, pw);
            }
            long end = System.currentTimeMillis();
            resultBuffer.append("\nOverall time " + String.valueOf(end - start) + " ms\n");
            // Write the report to file
            String filePath = writeContentToFile(resultBuffer.toString(), "scan_report", pw);
            // The counts include duplicates, because impactObjList is not deduplicated.
            pw.println("Total dead objects in library " + library + ": " + totalDeadObject + ", total potential impacted normal objects: " + impactObjList.size());
            if (impactFilePath != null) {
                pw.println("The potential impacted normal objects have been written to " + impactFilePath + ". Please go to corresponding server to check.");
            }
            pw.println("Detailed report has been written to " + filePath + ". Please go to the corresponding binding server to check.");
            pw.println("Overall time:\t " + String.valueOf(end - start) + " ms");
        }
        catch (IOException ioe) {
            // Only IOException is wrapped here; database lookup failures were already turned into
            // report lines by findDocumentInDB.
            throw new MinetraException(2006, ioe);
        }
    }

    /**
     * Unmarshalls the stored returnable field with the compression mapping and returns the first
     * value under the r_object_id path, or null when the field map is empty or that path has no
     * value.
     */
    private String getRObjectFromLuceneDocument(Document doc) {
        Fieldable storedField = doc.getFieldable("_minetra_stored_returnable_field_");
        byte[] value = storedField.getBinaryValue();
        ReturnableField returnableField = ReturnableField.unmarshall(value, this.liCtx.getExternalIndexCompressMapping(this.session));
        Map<String, Collection<String>> map = returnableField.getFields();
        Set<Map.Entry<String, Collection<String>>> entrySet = map.entrySet();
        if ((entrySet == null) || (entrySet.isEmpty())) { return null;}
        String rObjectPath = "/dmftinternal/r_object_id/";
        Collection<?> robjid = map.get(rObjectPath);
        if ((robjid == null) || (robjid.size() == 0)) { return null;}
        // When several values exist, the collection's iterator order decides which is returned.
        String objid = (String) robjid.iterator().next();
        return objid;
    }

    /**
     * The file goes in the JVM working directory and is named from the master segment id, the
     * given name and a timestamp with one-second resolution, for example
     * "<segment>_scan_report_<yyyy-MM-dd-HH-mm-ss>".
     */
    private String writeContentToFile(String report, String name, ReportPrinter pw) throws IOException {
        File p = new File(System.getProperty("user.dir"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date currentDate = new Date();
        File f = new File(p, this.liCtx.getMasterSegment(this.session).getId() + "_" + name + "_" + sdf.format(currentDate));
        // createNewFile returns false for an existing file; the FileWriter then overwrites it, and
        // only the "Created new file" line is left out.
        boolean newFile = f.createNewFile();
        // FileWriter writes in the platform's default charset.
        BufferedWriter output = new BufferedWriter(new FileWriter(f));
        try {
            output.write(report);
        }
        finally {
            output.close();
        }
        if (newFile) {
            pw.println("Created new file at location " + f.getAbsolutePath());
        }
        return f.getAbsolutePath();
    }

    /**
     * Writes one object id per line with the system line separator into an "objects" file and
     * notes its path in the report buffer.
     */
    private String writeROjbectToFile(List<String> rObjIdList, StringBuilder resultBuffer, ReportPrinter pw) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rObjIdList.size(); i++) {
            sb.append(rObjIdList.get(i));
            sb.append(System.getProperty("line.separator"));
        }
        String filePath = writeContentToFile(sb.toString(), "objects", pw);
        resultBuffer.append("Write normal objects to file: " + filePath + "\n");
        return filePath;
    }

    /**
     * Collects the object ids of every document indexed with the node-id term except docId itself;
     * the result is never null and may hold nulls for documents without an r_object_id.
     */
    private List<String> findOtherObjects(IndexReader reader, String nodeId, int docId)
    throws IOException {
        List<String> rObjIdList = Lists.newArrayList();
        TermDocs td = reader.termDocs(new Term("_minetra_node_id_name_", String.valueOf(nodeId)));
        while (td.next()) {
            if (td.doc() != docId) {
                rObjIdList.add(getRObjectFromLuceneDocument(reader.document(td.doc())));
            }
        }
        return rObjIdList;
    }

    /**
     * Reads the node id as a stored-object address: page, page id and slot come from StoredObject
     * helpers. A freed page, a missing parent document or "dmftdoc" element, a null "dmftkey"
     * text, or a different key all count as not found. Any exception, such as a non-numeric node
     * id or a failed cast, is written to the report and also returns false, so the node is treated
     * as dead.
     */
    private boolean findDocumentInDB(StringBuilder resultBuffer, String rObjectId, String nodeId) {
        try {
            Page page = StoredObject.getPageFromPS(this.session, Long.valueOf(nodeId).longValue());
            long pageId = StoredObject.getPageidFromPS(Long.valueOf(nodeId));
            if (page.getSegment().isPageInFreePagesList(pageId)) {
                resultBuffer.append("Page for minetra node " + nodeId + " for object " + rObjectId + " has been deleted.\n");
                return false;
            }
            int slot = StoredObject.getSlotFromPS(Long.valueOf(nodeId));
            int type = StoredObject.getTypeByte(page, slot);
            DomElement element = (DomElement) DomNode.newDomNode(page, slot, type);
            DomDocument document = (DomDocument) element.getParentNode();
            if (document == null) {
                resultBuffer.append("Expect a non-null document for minetra node " + nodeId + " for object " + rObjectId + "\n");
                return false;
            }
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
            // Only an exact string match of the key with the index's object id counts as found.
            if (rObjectId.equals(objectId)) { return true;}
            resultBuffer.append("Expect object " + rObjectId + " from index to match for minetra node " + nodeId + " but object in database is " + objectId + "\n");
            return false;
        }
        catch (Exception e) {
            resultBuffer.append("Get exception " + e.getMessage() + " while check " + nodeId + " for " + rObjectId + " in database\n");
        }
        return false;
    }

    /**
     * Creates the entry on the active segment with the given LSN range and final flag, adds it to
     * the info record, then opens and closes an IndexWriter so the new directory holds an empty
     * Lucene index that readers can open.
     */
    private LuceneIndexEntry createLuceneEntry(long minLsn, long maxLsn, boolean isFinal) throws IOException {
        String entryName = LuceneIndexEntry.generateEntryName();
        SegmentBase activeSegmentRef = this.externalIndex.getActiveSegment(this.session);
        LuceneIndexEntry entry = this.externalIndex.createIndexEntry(entryName, activeSegmentRef);
        entry.setMinLSN(minLsn);
        entry.setMaxLSN(maxLsn);
        entry.setFinalIndex(isFinal);
        // The entry is in the info record before the writer runs, so an IOException from the
        // writer leaves it recorded.
        this.liCtx.getExternalIndexInfoRecord(this.session).add(entry);
        IndexWriter writer = new IndexWriter(entry.getDirectory(this.session, this.liCtx, Session.LoggingOptions.FULL_LOGGING, false), LuceneIndexHelper.ANALYZER, IndexWriter.MaxFieldLength.UNLIMITED);
        writer.close();
        return entry;
    }

    /**
     * Every stored field is decoded first to fill the diagnostics; then the mapping's own check
     * runs, and only if it passes are ids checked for gaps and decode failures.
     */
    public void checkAndFixCompressionMapping(final ReportPrinter pw) {
        try {
            LICompressionMapping compressionMapping = this.liCtx.getExternalIndexCompressMapping(this.session);
            RepairReturnableFieldDiagnosticsHandler rfDiagnostics = getReturnableFieldsDiagnostics(pw);
            if (compressionMapping.checkMappings(pw)) {
                if (doCheckFileMapping(pw, rfDiagnostics)) {
                    pw.println(MAPPING_CONSISTENT_MESSAGE);
                } else { pw.println(MAPPING_NOT_CONSISTENT_MESSAGE);}
            } else { pw.println("[ERROR] Compression mappings corrupted");}
        }
        catch (IOException ioe) {
            throw new MinetraException(2006, ioe);
        }
    }

    /**
     * Both the path and the value mapping of every entry are checked; the result is true only when
     * no entry had gaps or missing ids.
     */
    private boolean doCheckFileMapping(ReportPrinter pw, RepairReturnableFieldDiagnosticsHandler rfDiagnostics) {
        LICompressionMapping mapping = this.liCtx.getExternalIndexCompressMapping(this.session);
        Set<UUID> inconsistentEntries = Sets.newHashSet();
        for (LICompressionMappingEntry entry : mapping.getEntries()) {
            pw.println("Compression mapping entry: " + entry.getId());
            checkCompressionMappingEntry(pw, rfDiagnostics, entry, true, inconsistentEntries);
            checkCompressionMappingEntry(pw, rfDiagnostics, entry, false, inconsistentEntries);
        }
        return inconsistentEntries.isEmpty();
    }

    /**
     * The gaps are the positions 0 to count-1 that do not occur as ids. Example: ids [0,1,3] give
     * count 3, max 3 and gaps {2}; ids [1,2,3] give gaps {0}; ids [0,0] give gaps {1}.
     */
    private void checkCompressionMappingEntry(ReportPrinter pw, RepairReturnableFieldDiagnosticsHandler rfDecodeHandler,
            LICompressionMappingEntry entry,
            boolean path, Set<UUID> inconsistentEntries) {
        // maxId starts at 0, so with no ids or only negative ids it reports 0.
        int maxId = 0;
        List<Integer> idList = (path ? entry.getPathMapping() : entry.getValueMapping()).getMappingIds();
        for (Integer id : idList) {
            if (id > maxId) { maxId = id.intValue();}
        }
        Set<Integer> gaps = Sets.newHashSet();
        for (int i = 0; i < idList.size(); i++) {
            gaps.add(Integer.valueOf(i));
        }
        gaps.removeAll(idList);
        Set<String> decodedValues = null;
        Set<Integer> missingIds = null;
        // With a null handler, as from checkReturnableDirectory, only count, max id and gaps are
        // printed.
        if (rfDecodeHandler != null) {
            UUID entryId = entry.getId();
            // The handler maps are keyed by entry id; an entry that no stored field referred to
            // yields null, and its Checked and Missing lines are left out.
            decodedValues = (path ? rfDecodeHandler.decodedPathValues : rfDecodeHandler.decodedValueValues).get(entryId);
            missingIds = (path ? rfDecodeHandler.missingPathIds : rfDecodeHandler.missingValueIds).get(entryId);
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
        pw.println(builder.toString());
    }

    /**
     * Walks every non-deleted document of every entry and unmarshalls its stored returnable field
     * with the handler; the decoded data is dropped and only the handler's recorded sets are used.
     */
    private RepairReturnableFieldDiagnosticsHandler getReturnableFieldsDiagnostics(ReportPrinter pw) throws IOException {
        RepairReturnableFieldDiagnosticsHandler handler = new RepairReturnableFieldDiagnosticsHandler(pw);
        LICompressionMapping compressionMapping = this.liCtx.getExternalIndexCompressMapping(this.session);
        List<LuceneIndexEntry> luceneIndexEntries = this.liCtx.getExternalIndexInfoRecord(this.session).getAllEntries();
        for (LuceneIndexEntry luceneIndexEntry : luceneIndexEntries) {
            Directory fsDir = luceneIndexEntry.getDirectory(this.session, this.liCtx, Session.LoggingOptions.FULL_LOGGING, false);
            IndexReader iReader = IndexReader.open(fsDir);
            IndexSearcher iSearcher = new IndexSearcher(iReader);
            int docNumber = iReader.maxDoc();
            for (int i = 0; i < docNumber; i++) {
                if (iReader.isDeleted(i)) {
                    continue;
                }
                Document doc = iSearcher.doc(i);
                Fieldable storedField = doc.getFieldable("_minetra_stored_returnable_field_");
                byte[] storedBytes = storedField.getBinaryValue();
                // The return value is ignored because the handler's callbacks record everything
                // the check needs.
                ReturnableField.unmarshall(storedBytes, compressionMapping, handler);
            }
            iSearcher.close();
        }
        return handler;
    }

    /**
     * Adds up file lengths per extension over each sub-reader's directory, looking inside compound
     * files component by component. For "all", compound files add only matching components while
     * plain files add every file. Example: _0.cfs holding a 100-byte .fdt and a 50-byte .frq, plus
     * a 20-byte segments_2, gives .fdt=100 and all=120.
     */
    private String getInternalSizes(ReportPrinter pw) {
        try {
            IndexReader externalIndexReader = this.externalIndex.getIndexReader(0L, null,
                    this.liCtx.getExternalIndexBlackLists(this.session), this.liCtx.getExternalIndexInfoRecord(this.session));
            // The cast expects the reader from getIndexReader to be a LuceneIndexEntryMultiReader;
            // a ClassCastException would not be caught by the IOException handler below.
            LuceneIndexEntryMultiReader multireader = (LuceneIndexEntryMultiReader) externalIndexReader;
            IndexReader[] readers = multireader.getIndexReaders();
            Collection<String> extentions = Lists.newArrayList();
            extentions.add(".fdt");
            extentions.add(".fdx");
            extentions.add(".fnm");
            extentions.add(".tis");
            extentions.add(".tii");
            Map<String, Long> indexInfo = Maps.newHashMap();
            indexInfo.put(".fdt", Long.valueOf(0L));
            indexInfo.put(".fnm", Long.valueOf(0L));
            indexInfo.put(".fdx", Long.valueOf(0L));
            indexInfo.put(".tis", Long.valueOf(0L));
            indexInfo.put(".tii", Long.valueOf(0L));
            long size = 0L;
            for (int i = 0; i < readers.length; i++) {
                Directory dir = readers[i].directory();
                for (String fileName : dir.listAll()) {
                    // matchesExtension is given the extension without its dot, which is why
                    // substring(1) is used for the others.
                    if (IndexFileNames.matchesExtension(fileName, "cfs")) {
                        CompoundFileReader csr = new CompoundFileReader(dir, fileName);
                        for (String cfsComponent : csr.listAll()) {
                            for (String extention : extentions) {
                                // A component ends with one extension at most, so it adds to one
                                // key at most.
                                if (IndexFileNames.matchesExtension(cfsComponent, extention.substring(1))) {
                                    long length = indexInfo.get(extention).longValue();
                                    indexInfo.put(extention, Long.valueOf(length + csr.fileLength(cfsComponent)));
                                    size += csr.fileLength(cfsComponent);
                                }
                            }
                        }
                        csr.close();
                    } else {
                        for (String extention : extentions) {
                            if (IndexFileNames.matchesExtension(fileName, extention.substring(1))) {
                                long length = indexInfo.get(extention).longValue();
                                IndexInput stream = dir.openInput(fileName);
                                indexInfo.put(extention, Long.valueOf(length + stream.length()));
                                stream.close();
                            }
                        }
                        // Every non-compound file adds to the total, whatever its extension,
                        // including segments files.
                        size += getExtentionSize(dir, fileName);
                    }
                }
                dir.close();
            }
            indexInfo.put("all", Long.valueOf(size));
            return indexInfo.toString();
        }
        catch (IOException ioe) {
            pw.println("exception in getInternarSize: " + ioe);
            throw new MinetraException(2006, ioe);
        }
    }

    /**
     * Returns one file's length and closes the input in finally, also when length() throws.
     */
    private long getExtentionSize(Directory directory, String fileName) throws IOException {
        IndexInput stream = directory.openInput(fileName);
        try {
            return stream.length();
        }
        finally {
            stream.close();
        }
    }

    /**
     * Every node id is added at the entry's minLSN; an id that fails Long.parseLong stops the loop
     * with earlier ids already added.
     */
    private void addNodesToBlackList(List<String> nodeIdList, LuceneIndexEntry indexEntry, ExternalIndexBlackLists blLists) {
        for (String nodeId : nodeIdList) {
            blLists.addBlackNode(indexEntry.getMinLSN(), Long.parseLong(nodeId));
        }
    }

    /**
     * Scans all info-record entries for the largest maxLSN, starting from 0, so negative LSNs
     * never lower the result below 0.
     */
    private long getMaxLSN() {
        long maxLSN = 0L;
        for (LuceneIndexEntry entry : this.liCtx.getExternalIndexInfoRecord(this.session).getAllEntries()) {
            long lsn = entry.getMaxLSN();
            if (lsn > maxLSN) { maxLSN = lsn;}
        }
        return maxLSN;
    }

    /**
     * Reports the same id-layout check as doCheckFileMapping without decoding stored fields, and
     * lists the ids of inconsistent entries.
     */
    private void checkReturnableDirectory(ReportPrinter pw) {
        LICompressionMapping mapping = this.liCtx.getExternalIndexCompressMapping(this.session);
        Set<UUID> inconsistentEntries = Sets.newHashSet();
        for (LICompressionMappingEntry entry : mapping.getEntries()) {
            pw.println("Compression mapping entry: " + entry.getId());
            checkCompressionMappingEntry(pw, null, entry, true, inconsistentEntries);
            checkCompressionMappingEntry(pw, null, entry, false, inconsistentEntries);
        }
        if (inconsistentEntries.isEmpty()) { pw.println("=====Congratulations, compression mapping is consistent!=====");}
        else {
            pw.println("=====Unfortunately, compressing mapping is inconsistent!=====");
            pw.println("Inconsistent entries: " + inconsistentEntries);
        }
    }

    /**
     * Returns the text from the first "EI-" on, for example "/data/EI-7" gives "EI-7"; a path
     * without "EI-" makes indexOf return -1 and substring throw StringIndexOutOfBoundsException.
     */
    public static String getIndexInternalNameFromPath(String indexPath) {
        return indexPath.substring(indexPath.indexOf("EI-"));
    }

    /**
     * Linear search for an exact, case-sensitive name match among the info-record entries.
     */
    boolean hasLuceneIndex(String luceneIndexName) {
        List<LuceneIndexEntry> entries = this.liCtx.getExternalIndexInfoRecord(this.session).getAllEntries();
        for (LuceneIndexEntry entry : entries) {
            if (entry.getEntryName().equals(luceneIndexName)) { return true;}
        }
        return false;
    }

    /**
     * Returns the named stored field from the best hit for the node-id term in the named entry, or
     * null when the entry, a hit or the field is missing; the reader is opened with the false flag
     * and closed in finally.
     */
    private String getContentOfStoredField(String luceneIndexName, String nodeId, String fieldName) throws IOException {
        LuceneIndexEntry entry = getEntry(luceneIndexName, this.liCtx);
        if (entry == null) { return null;}
        IndexReader reader = LuceneIndexEntry.openIndexReader(this.session, entry, this.liCtx, false);
        try {
            IndexSearcher searcher = new IndexSearcher(reader);
            // Up to maxDoc hits are collected, so every document with that node id counts toward
            // the total.
            TopScoreDocCollector topDocCollector = TopScoreDocCollector.create(reader.maxDoc(), false);
            searcher.search(new TermQuery(new Term("_minetra_node_id_name_", nodeId)), topDocCollector);
            searcher.close();
            if (topDocCollector.getTotalHits() <= 0) { return null;}
            Document doc = reader.document(topDocCollector.topDocs().scoreDocs[0].doc);
            String fieldContent = doc.get(fieldName);
            return fieldContent;
        }
        finally {
            reader.close();
        }
    }

    /**
     * The whitespace analyzer splits terms only on whitespace and leaves case as it is; with the
     * parser's default OR operator, "a:x y" means a:x OR queryField:y. The searcher is closed here
     * but the reader is not, so the caller still owns it.
     */
    public TopDocsCollector<ScoreDoc> queryLuceneIndex(IndexReader reader, String queryField, String queryString) throws ParseException, IOException {
        QueryParser parser = new QueryParser(Version.LUCENE_32, queryField, new WhitespaceAnalyzer(Version.LUCENE_32));
        Query query = parser.parse(queryString);
        IndexSearcher searcher = new IndexSearcher(reader);
        TopDocCollectorBySeg topDocCollector = new TopDocCollectorBySeg(reader.maxDoc(), this.session);
        searcher.search(query, topDocCollector);
        searcher.close();
        return topDocCollector;
    }

    /**
     * A single handler is used for the whole scan: init gives it the mapping, entryId chooses the
     * mapping entry for the current document, and each decode callback records the decoded string
     * or the failing integer code for that entry, split into path and value. Decode callbacks
     * return null and field callbacks are ignored, because only the recorded sets are used.
     */
    private static final class RepairReturnableFieldDiagnosticsHandler implements ReturnableField.ReturnableFieldUnmarshallHandler {
        private final ReportPrinter pw;
        /**
         * These maps are read directly by checkCompressionMappingEntry, keyed by mapping entry id.
         */
        private final Map<UUID, Set<Integer>> missingPathIds = Maps.newHashMap();
        private final Map<UUID, Set<Integer>> missingValueIds = Maps.newHashMap();
        private final Map<UUID, Set<String>> decodedPathValues = Maps.newHashMap();
        private final Map<UUID, Set<String>> decodedValueValues = Maps.newHashMap();
        private LICompressionMapping compressMap;
        /**
         * Set for each document by the entryId callback and used by the following decode calls.
         */
        private UUID entryId;

        private RepairReturnableFieldDiagnosticsHandler(ReportPrinter pw) { this.pw = pw;}

        @Override
        public void init(LICompressionMapping cm) {
            this.compressMap = cm;
        }

        @Override
        public void entryId(UUID id) {
            // A null id selects the first mapping entry; when the mapping has no entries, an error
            // is printed and the entry id from the previous document, or null, stays in use.
            if (id == null) {
                Iterator<LICompressionMappingEntry> it = this.compressMap.getEntries();
                if (!it.hasNext()) {
                    this.pw.println("[ERROR] Primary compression mappings not found!");
                    return;
                }
                this.entryId = it.next().getId();
            } else { this.entryId = id;}
        }

        @Override
        public void useFormat(int fmt) {}

        @Override
        public void addField(String fieldName, Collection<String> fieldValue) {}

        @Override
        public String decodeFieldPath(byte[] pathCodeBytes) {
            decode(pathCodeBytes, true);
            return null;
        }

        @Override
        public String decodeFieldValue(byte[] valueCodeBytes) {
            decode(valueCodeBytes, false);
            return null;
        }

        private void decode(byte[] valueCodeBytes, boolean path) {
            // The code's integer form is computed before decoding so that a failure can be
            // reported and recorded by number.
            int intVal = LICompressionMapping.bytes2int(valueCodeBytes);
            try {
                // Any exception while decoding, of any type, counts the code as missing for the
                // current entry.
                String decoded = path ? this.compressMap.decodeFieldPath(valueCodeBytes, this.entryId) :
                        this.compressMap.decodeFieldValue(valueCodeBytes, this.entryId);
                // Sets are created lazily for each entry; as sets they collapse duplicates, so
                // "Checked" counts distinct decoded strings.
                Set<String> decodedSet = (path ? this.decodedPathValues : this.decodedValueValues).get(this.entryId);
                if (decodedSet == null) {
                    decodedSet = Sets.newHashSet();
                    (path ? this.decodedPathValues : this.decodedValueValues).put(this.entryId, decodedSet);
                }
                decodedSet.add(decoded);
            }
            catch (Exception e) {
                this.pw.println("[ERROR] Failed to decode compression key: " + intVal + ", entryId: " + this.entryId);
                Set<Integer> missedSet = (path ? this.missingPathIds : this.missingValueIds).get(this.entryId);
                if (missedSet == null) {
                    missedSet = Sets.newHashSet();
                    (path ? this.missingPathIds : this.missingValueIds).put(this.entryId, missedSet);
                }
                missedSet.add(Integer.valueOf(intVal));
            }
        }
    }
}
