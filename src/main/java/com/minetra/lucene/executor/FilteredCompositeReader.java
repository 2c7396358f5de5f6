/*
 * Builds a composite Lucene reader that hides blacklisted documents. computeBlackListBits walks a
 * cursor of blacklisted node ids, finds each node's documents by term in every leaf, and sets
 * their global document numbers in two bitsets: one for every match and one only for nodes whose
 * LSN is below a limit, along with LSN figures. wrapWithDeletions then turns a chosen bitset into
 * one DeletionFilteredReader per leaf, keeping the original leaves when no bit is set.
 * unionBitSets and subtractBitSets combine bitsets before wrapping.
 */
package com.minetra.lucene.executor;

import com.google.common.collect.Lists;
import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;
import com.minetra.lucene.store.LsnIndex;
import com.minetra.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.BaseCompositeReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.slf4j.Logger;

/**
 * Hide deleted documents(in a lucene view) as a CompositeReader.
 * <p/>
 * Usage pattern:
 * <p/>
 * 1. the blacklisted nodes are passed to computeBlackListBits function,
 * a view of deleted docs and max safe lsn of all deltas is returned.
 * <p/>
 * 2. the returned bitset is passed to wrapWithDeletions for creating
 * a filteredcompositereader, on which all subsequent operations happen.
 */
public final class FilteredCompositeReader<R extends AtomicReader> extends BaseCompositeReader<R> {
    private static final Logger LOGGER = Loggers.getQueryLogger();
    private final BitSet deletedDocs;
    private final String indexName;
    private final IndexReader wrappedReader;

    /**
     * bs holds composite document numbers across all leaves, and the sub-readers are built in leaf
     * order so they line up with those numbers.
     */
    public static IndexReader wrapWithDeletions(IndexReader reader, BitSet bs, String indexName) {
        List<AtomicReader> filterReaders = new ArrayList<>();
        applyDeletions(reader, bs, indexName, filterReaders);
        AtomicReader[] filterReadersArray = new AtomicReader[filterReaders.size()];
        return new FilteredCompositeReader<>(reader, filterReaders.toArray(filterReadersArray), bs, indexName);
    }

    /**
     * @return the full bitset, paired with the safe max lsn and the safe bitset
     */
    public static Pair<BitSet, Pair<Long, BitSet>> computeBlackListBits(IndexReader reader,
                                                                        LsnIndex.NodeCursor blackListNodes, final long safeMaxLSN, long sessionBlackListMaxLsn,
                                                                        String indexName) {
        // Finds the documents of each blacklisted node through the _minetra_node_id_name_ term in
        // every leaf. fullDocs gets all of them. safeDocs gets only those whose LSN is below
        // safeMaxLSN.
        int maxDoc = reader.maxDoc();
        BitSet fullDocs = new BitSet(maxDoc);
        BitSet safeDocs = new BitSet(maxDoc);
        // The starting safe LSN is sessionBlackListMaxLsn if it is below safeMaxLSN, else
        // safeMaxLSN - 1, and the loop only raises it. Example: with safeMaxLSN 100 and session
        // 40, nodes at LSN 70 and 120 end it at 70; with session 150 it starts at 99 and stays
        // there.
        long safeLSN = sessionBlackListMaxLsn < safeMaxLSN ? sessionBlackListMaxLsn : safeMaxLSN - 1;
        long fullLSN = 0L;
        List<Long> blackListedNodeids = Lists.newArrayList();
        if (blackListNodes != null) {
            try {
                long nodeid;
                // a node id of 0 ends the cursor
                while ((nodeid = blackListNodes.next()) != 0L) {
                    // The LSN belongs to the node just returned by next.
                    long lsn = blackListNodes.getLsn();
                    blackListedNodeids.add(nodeid);

                    for (AtomicReaderContext context : reader.leaves()) {
                        DocsEnum docsEnum = context.reader().termDocsEnum(
                                new Term("_minetra_node_id_name_", String.valueOf(nodeid)));
                        // A leaf with no documents for this node id gives null and is skipped.
                        if (docsEnum == null) {
                            continue;
                        }
                        while (docsEnum.nextDoc() != DocsEnum.NO_MORE_DOCS) {
                            // Adding docBase turns the leaf-local id into the composite number
                            // that applyDeletions expects.
                            int docID = context.docBase + docsEnum.docID();
                            fullDocs.set(docID, true);
                            // fullLSN only grows for nodes that matched at least one document,
                            // while safeLSN below is updated for every node read from the cursor.
                            if (lsn > fullLSN) {
                                fullLSN = lsn;
                            }

                            // The comparison is strict, so a node whose LSN equals safeMaxLSN
                            // lands only in the full set.
                            if (lsn < safeMaxLSN) {
                                safeDocs.set(docID, true);
                            }
                        }
                    }

                    if (lsn < safeMaxLSN && lsn > safeLSN) {
                        safeLSN = lsn;
                    }
                }
            } catch (IOException e) {

                throw new MinetraException(MinetraException.IO_ERROR, e,
                        "Error initialising ID filtered index reader, session ID: " + indexName);
            }

        }

        // The level check avoids building the argument array when info logging is off.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("index entry: {} delta deleted nodeids count {} fullDeltaMaxLSN {} safeDeltaMaxLSN {} indexOldesUndoLSN {}",
                    new Object[]{indexName, blackListedNodeids.size(), fullLSN, safeLSN, safeMaxLSN});
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("index entry: {} delta deleted nodeids {} full delta BitSet {} fullDeltaMaxLSN {} safe delta bitset  {} safeDeltaMaxLSN {} indexOldesUndoLSN {}",
                    new Object[]{indexName, blackListedNodeids, fullDocs, fullLSN, safeDocs, safeLSN, safeMaxLSN});
        }
        Pair<Long, BitSet> safeBitSet = Pair.of(safeLSN, safeDocs);
        return Pair.of(fullDocs, safeBitSet);
    }


    /**
     * docs is kept only for getDeletedDocs; the sub-readers already apply the deletions.
     */
    private FilteredCompositeReader(IndexReader reader, R[] subReaders, BitSet docs, String indexName) {
        super(subReaders);
        this.wrappedReader = reader;
        this.deletedDocs = docs;
        this.indexName = indexName;

    }

    /**
     * Walks through nested wrappers down to a DirectoryReader; any other wrapped reader raises
     * INTERNAL_ERROR.
     */
    public Directory directory() {
        if (wrappedReader instanceof DirectoryReader) {
            return ((DirectoryReader) wrappedReader).directory();
        }
        if (wrappedReader instanceof FilteredCompositeReader<?>) {
            return ((FilteredCompositeReader) wrappedReader).directory();
        }
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "unknown index reader.");

    }


    private static void applyDeletions(IndexReader reader, BitSet bs, String indexName,
                                       List<AtomicReader> atomicReaders) {
        LOGGER.debug("start to apply deletions for index {}", indexName);
        // An empty bitset reuses the original leaves, with no wrappers in between.
        if (bs.cardinality() != 0) {
            // there is black listed document.
            for (AtomicReaderContext context : reader.leaves()) {
                int docBase = context.docBase;
                int docMax = docBase + context.reader().maxDoc();
                DeletionFilteredReader deletionReader = new DeletionFilteredReader(context.reader());
                // Starting nextSetBit at docBase and stopping at docMax visits only this leaf's
                // bits. Example: docBase 100 and maxDoc 50 with bits 120 and 160 set marks only
                // local document 20.
                for (int i = bs.nextSetBit(docBase); (i >= 0) && (i < docMax); i = bs.nextSetBit(i + 1)) {
                    deletionReader.markDeleted(i - docBase);
                }
                atomicReaders.add(deletionReader);
            }
        } else {
            for (AtomicReaderContext context : reader.leaves()) {
                atomicReaders.add(context.reader());
            }
        }
        LOGGER.debug("complete applying deletions for index {} bitset {}", indexName, bs.cardinality());
    }


    public String getIndexName() {
        return indexName;
    }

    public BitSet getDeletedDocs() {
        return deletedDocs;
    }

    /**
     * Empty, so closing this reader does not close the wrapped reader or its leaves from here.
     */
    @Override
    protected void doClose() throws IOException {
    }

    // Union of both bitsets; a null bitset counts as empty
    public static BitSet unionBitSets(BitSet bs1, BitSet bs2) {
        // The result is a new set, and neither input is changed.
        BitSet bs = new BitSet();
        if (bs1 != null) {
            bs.or(bs1);
        }
        if (bs2 != null) {
            bs.or(bs2);
        }
        return bs;
    }


    // The bits of bs1 that are not set in bs2; a null bitset counts as empty
    public static BitSet subtractBitSets(IndexReader ir, BitSet bs1, BitSet bs2) {
        // maxDoc only sizes the new set. Example: bs1 {1,2,5} minus bs2 {2} gives {1,5}, and
        // neither input is changed.
        BitSet bs = new BitSet(ir.maxDoc());
        if (bs1 != null) {
            bs.or(bs1);
        }

        if (bs2 != null) {
            bs.andNot(bs2);
        }

        return bs;
    }

}
