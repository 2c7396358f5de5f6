package com.minetra.lucene.executor;

import com.google.common.collect.Lists;
import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;
import com.minetra.lucene.store.ExternalIndexBlackLists;
import com.minetra.util.Pair;

import java.io.IOException;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.FilterIndexReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.index.TermPositions;
import org.slf4j.Logger;

/**
 * FilterIndexReader that hides the documents contained in a deleted-documents bitset. With this index reader the
 * termDocs() and termPositions() methods return only documents that are not in that bitset.
 * <p/>
 * The deletions are done by nodes in the Minetra database. In order to find all documents belonging to a node, the Minetra
 * node id is stored in the lucene index as a term. When initialising the index reader, a TermDocs scan is done for
 * each black-listed node to collect its documents.
 */
public final class MinetraIDFilteredIndexReader extends FilterIndexReader {
    private static final Logger LOGGER = Loggers.getQueryLogger();

    private final BitSet deletedDocuments;

    private final String indexName;

    /**
     * Initialize the index reader, set the additional deleted nodes.
     *
     * @param reader           lucene index reader
     * @param blackListsNodes  blacklisted nodes
     * @param entryCachedBitSet transaction scope cached BitSet
     * @param indexName        the ID of the session using the index reader
     */
    public static IndexReader create(IndexReader reader, ExternalIndexBlackLists.BlackListNodes blackListsNodes, final BitSet entryCachedBitSet, String indexName) {
        // The cached bitset is copied into a fresh bitset together with the documents of every
        // black-listed node, so the caller's cached bitset is never modified.
        final BitSet docs = init(reader, entryCachedBitSet, blackListsNodes, indexName);
        return new MinetraIDFilteredIndexReader(reader, docs, indexName);
    }

    /**
     * Initialize the index reader, set the additional deleted nodes.
     *
     * @param reader          lucene index reader
     * @param blackListsNodes blacklisted nodes
     * @param indexName       the ID of the session using the index reader
     */
    public static IndexReader create(IndexReader reader, List<Long> blackListsNodes, String indexName) {
        // No cached bitset here, so the reader hides only the documents of the listed nodes; a
        // null list hides nothing.
        final BitSet docs = initExcludedBitSet(reader, null, blackListsNodes, indexName);
        return new MinetraIDFilteredIndexReader(reader, docs, indexName);
    }

    /**
     * Creates a reader whose deleted documents are the cached ones minus the documents of the given black-listed nodes.
     */
    public static IndexReader createReaderExcludeInvisibleUpdates(final IndexReader reader, List<Long> additionalBlackListNodes,
                                                                  final BitSet entryCachedBitSet, String indexName) {
        BitSet excludedBitset = initExcludedBitSet(reader, entryCachedBitSet, additionalBlackListNodes, indexName);
        // anything outside the bitset is visible
        final BitSet newCache = new BitSet(reader.maxDoc());
        if (entryCachedBitSet != null) {
            newCache.or(entryCachedBitSet);
        }
        // This removes the listed nodes' documents from the hidden set, making them visible again.
        // For example, cached {2,5,7} and node documents {5} give hidden {2,7}.
        newCache.andNot(excludedBitset);
        return new MinetraIDFilteredIndexReader(reader, newCache, indexName);
    }

    /**
     * Returns the hidden documents together with the largest map key among entries whose node list
     * is non-empty, starting from 0. For example, {10:[1,2], 15:[], 12:[3]} gives 12.
     */
    public static Pair<BitSet, Long> initBitSet(IndexReader reader, BitSet entryCachedBitset, Map<Long, List<Long>> blackListNodes,
                                                String indexName) {
        final BitSet docs = new BitSet(reader.maxDoc());
        if (entryCachedBitset != null) {
            docs.or(entryCachedBitset);
        }
        long maxLsn = 0;
        if (blackListNodes.size() > 0) {
            try {
                for (Map.Entry<Long, List<Long>> entry : blackListNodes.entrySet()) {
                    if (entry.getValue().size() > 0) {
                        if (entry.getKey() > maxLsn)
                            maxLsn = entry.getKey();
                    }
                    for (long nodeId : entry.getValue()) {
                        // A node's documents are found by an exact match on this field with the
                        // node id as a decimal string.
                        Term term = new Term("_minetra_node_id_name_", String.valueOf(nodeId));
                        TermDocs td = reader.termDocs(term);
                        while (td.next()) {
                            docs.set(td.doc(), true);
                        }
                    }
                }
            } catch (IOException e) {
                // I/O failures are rethrown unchecked with code 2006 and the session ID.
                throw new MinetraException(2006, e, "Error initialising ID filtered index reader, session ID: " + indexName);
            }
        }
        return new Pair<>(docs, maxLsn);
    }

    /**
     * Builds the bitset of the documents belonging to the given black-listed nodes. The cached bitset is only logged.
     */
    private static BitSet initExcludedBitSet(IndexReader reader, BitSet entryCachedBitSet, List<Long> blackLists, String indexName) {
        LOGGER.debug("start to exclude deletions for index {}", indexName);
        final BitSet docs = new BitSet(reader.maxDoc());
        if (blackLists == null) {
            return docs;
        }
        if (blackLists.size() > 0) {
            List<Long> blackListedNodeids = Lists.newArrayList();
            try {
                for (long nodeId : blackLists) {
                    Term term = new Term("_minetra_node_id_name_", String.valueOf(nodeId));
                    TermDocs td = reader.termDocs(term);
                    blackListedNodeids.add(nodeId);
                    while (td.next()) {
                        docs.set(td.doc(), true);
                    }
                }
                LOGGER.debug("complete applying excluded deletions for index {} black nodes {} excluded bitset {} cached bitset {}",
                        indexName, blackListedNodeids.size(), docs.cardinality(), entryCachedBitSet != null ? entryCachedBitSet.cardinality() : "(0)");
                LOGGER.debug("detailed excluded deletions for index {} {} {} {}",
                        indexName, entryCachedBitSet, blackListedNodeids, docs.cardinality());
            } catch (IOException e) {
                throw new MinetraException(2006, e, "Error initialising ID filtered index reader, session ID: " + indexName);
            }
        }
        return docs;
    }

    /*
     * Get this index reader properly initialized.
     *
     * @param reader    lucene index reader
     * @param docs      documents to hide
     * @param indexName the ID of the session using the index reader
     */
    private MinetraIDFilteredIndexReader(IndexReader reader, BitSet docs, String indexName) {
        super(reader);
        this.deletedDocuments = docs;
        this.indexName = indexName;
    }

    /**
     * Initialize the index reader, set the additional deleted nodes.
     *
     * @param reader           lucene index reader
     * @param entryCachedBitSet transaction scope cached BitSet
     * @param blackListsNodes  black listed nodes
     * @param indexName        the ID of the session using the index reader
     */
    private static BitSet init(IndexReader reader, final BitSet entryCachedBitSet, ExternalIndexBlackLists.BlackListNodes blackListsNodes, String indexName) {
        LOGGER.debug("start to apply deletions for index {}", indexName);
        final BitSet docs = new BitSet(reader.maxDoc());
        if (entryCachedBitSet != null) {
            docs.or(entryCachedBitSet);
        }
        if (blackListsNodes == null) {
            return docs;
        }
        long nodeId = blackListsNodes.next();
        if (nodeId != 0) {
            List<Long> blackListedNodeids = Lists.newArrayList();
            try {
                while (nodeId != 0) {
                    Term term = new Term("_minetra_node_id_name_", String.valueOf(nodeId));
                    TermDocs td = reader.termDocs(term);
                    blackListedNodeids.add(nodeId);
                    while (td.next()) {
                        docs.set(td.doc(), true);
                    }
                    nodeId = blackListsNodes.next();
                }
                // Both logging calls run only after every node has been consumed, because they
                // report the final bitset and getMaxLsn().
                LOGGER.debug("complete applying deletions for index {} black nodes {} new bitset {} cached bitset {} with maxLsn {} ",
                        indexName, blackListedNodeids.size(), docs.cardinality(), entryCachedBitSet != null ? entryCachedBitSet.cardinality() : "(0)",
                        blackListsNodes.getMaxLsn());
                LOGGER.trace("detailed deletions for index {} cached bitset {} black nodes {} new bitset {} with maxLsn {}",
                        indexName, entryCachedBitSet, blackListedNodeids, docs, blackListsNodes.getMaxLsn());
            } catch (IOException e) {
                throw new MinetraException(2006, e, "Error initialising ID filtered index reader, session ID: " + indexName);
            }
        }
        return docs;
    }

    /**
     * Returning null makes Lucene treat this reader as a single atomic reader. Searches then go
     * through the filtered termDocs/termPositions below instead of the unfiltered sub-readers.
     */
    @Override
    public IndexReader[] getSequentialSubReaders() {

        // override, because we don't want to support getSequentialSubReaders.
        return null;
    }

    /**
     * Wraps a TermDocs so that iteration skips every document whose bit is set in
     * deletedDocuments. The bitset is shared, not copied.
     */
    private static class FilterTermDocs<T extends TermDocs> implements TermDocs {

        private final T in;
        private final BitSet deletedDocuments; // indexed by lucene document ID
        private final String id; // id for better exception when it happens

        FilterTermDocs(T in, BitSet deletedDocuments, String id) {
            this.id = id;
            this.in = in;
            this.deletedDocuments = deletedDocuments;
        }

        protected T getIn() {
            return in;
        }

        public void seek(Term term) throws IOException {
            this.in.seek(term);
        }

        public void seek(TermEnum termEnum) throws IOException {
            this.in.seek(termEnum);
        }

        /**
         * This is only meaningful after next() or skipTo() returned true, and then it is never a
         * hidden document.
         */
        public int doc() {
            return this.in.doc();
        }

        public int freq() {
            return this.in.freq();
        }

        /**
         * Keeps advancing the inner enumeration past hidden documents. I/O errors are rethrown
         * unchecked, tagged with the index name.
         */
        public boolean next() {
            try {
                do {
                    if (!this.in.next()) {
                        return false;
                    }
                } while (deletedDocuments.get(this.in.doc()));

                return true;
            } catch (IOException ioe) {
                throw new MinetraException(2006, ioe, "Error reading docs for " + id);
            }
        }

        /**
         * Fills docs/freqs with visible entries only and returns fewer than docs.length only when
         * the inner enumeration is exhausted. A zero-length array returns 0 at once.
         */
        public int read(int[] docs, int[] freqs) throws IOException {
            int[] innerDocs = new int[docs.length];
            int[] innerFreq = new int[docs.length];
            int insertPosition = 0;
            while (insertPosition < docs.length) {
                int count = this.in.read(innerDocs, innerFreq);
                if (count == 0) { // we reached end
                    return insertPosition;
                }
                for (int i = 0; i < count; i++) {
                    if (!deletedDocuments.get(innerDocs[i])) {
                        docs[insertPosition] = innerDocs[i];
                        freqs[insertPosition] = innerFreq[i];
                        insertPosition++;
                    }
                }
                // prepare next call
                int restLength = docs.length - insertPosition;
                if ( restLength != innerDocs.length ) {
                    // allocate new buffers with smaller size
                    innerDocs = new int[restLength];
                    innerFreq = new int[restLength];
                }
            }
            return insertPosition;
        }

        /**
         * If the inner target lands on a hidden document, this moves forward with next() until a
         * visible document is reached or the enumeration ends.
         */
        public boolean skipTo(int i) throws IOException {
            if (this.in.skipTo(i)) {
                // if deleted, search following
                while (deletedDocuments.get(this.in.doc())) {
                    if (!this.in.next()) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        public void close() throws IOException {
            this.in.close();
        }
    }

    private final static class FilterTermPositions extends FilterTermDocs<TermPositions> implements TermPositions {
        private FilterTermPositions(TermPositions in, BitSet deletedDocuments, String id) {
            super(in, deletedDocuments, id);
        }

        public int nextPosition() throws IOException {
            return getIn().nextPosition();
        }

        public int getPayloadLength() {
            return getIn().getPayloadLength();
        }

        public byte[] getPayload(byte[] data, int offset) throws IOException {
            return getIn().getPayload(data, offset);
        }

        public boolean isPayloadAvailable() {
            return getIn().isPayloadAvailable();
        }
    }

    @Override
    public int numDocs() {
        // Hidden documents are subtracted from the wrapped count. For example, 100 documents with
        // 3 hidden bits report 97.
        return super.numDocs() - this.deletedDocuments.cardinality();
    }

    @Override
    public TermDocs termDocs() throws IOException {
        final TermDocs termDocs = super.termDocs();
        return createFilterTermDocs(termDocs);
    }

    @Override
    public TermDocs termDocs(Term term) throws IOException {
        final TermDocs termDocs = super.termDocs(term);
        return createFilterTermDocs(termDocs);
    }

    /**
     * Return a filter term docs that filters the additional deletedDocuments, if any.
     *
     * @param termDocs the term docs to wrap
     * @return the given term docs if nothing is deleted, otherwise a filtering wrapper around it
     */
    private TermDocs createFilterTermDocs(final TermDocs termDocs) {
        // With nothing hidden, the inner TermDocs is returned unwrapped, which avoids a bitset
        // check per document.
        if (this.deletedDocuments.isEmpty()) {
            return termDocs;
        } else {
            return new FilterTermDocs<TermDocs>(termDocs, this.deletedDocuments, this.indexName);
        }
    }

    @Override
    public TermPositions termPositions() throws IOException {
        final TermPositions termPositions = super.termPositions();
        if (this.deletedDocuments.isEmpty()) {
            return termPositions;
        }
        return new FilterTermPositions(termPositions, this.deletedDocuments, this.indexName);
    }

    /**
     * This returns the live bitset itself, so any change to it alters what this reader hides.
     */
    public BitSet getDeletedDocuments() {
        return deletedDocuments;
    }

    public String getIndexName() {
        return indexName;
    }
}
