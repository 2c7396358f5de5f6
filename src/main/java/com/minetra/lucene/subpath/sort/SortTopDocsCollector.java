/*
 * Collects the top documents of a search ranked by sort keys instead of by relevance. For each
 * hit, collect reads the encoded payload from the similarity, decodes one value per sortable field
 * configuration and pushes a SortScoreDoc into a bounded HitQueue whose lessThan applies each
 * field's type, direction, collator and empty-value rule. The set of consumed doc IDs is shared
 * with every collector made by reSize, so a document already held by an earlier collector is
 * skipped by later ones. getRawTopDocs must be called before getRawScoreDocs returns anything but
 * null.
 */
package com.minetra.lucene.subpath.sort;

import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.TopDocsCollectorBase;
import com.minetra.lucene.subpath.FieldNameConfigIf;
import com.minetra.lucene.util.NumberUtils;
import com.minetra.xquery.comparison.StringCollator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.PriorityQueue;

/**
 * This class collects the top documents ordered by their sort fields. For each
 * document collected, its order fields are extracted from the payload and fed
 * into the priority queue.<br>
 * <br>
 * 
 * @see com.minetra.lucene.TopDocsCollectorBase
 * 
 */
public class SortTopDocsCollector extends TopDocsCollectorBase<SortScoreDoc> {
    /**
     * Filled only by getRawTopDocs; stays null until that has run.
     */
    private ScoreDoc[] rawScoreDocs;
    /**
     * Every hit scores 1.0f, so this becomes 1.0f after the first collected document.
     */
    private float maxScore;
    /**
     * Offset of the current segment, set by setNextReader and added to each per-segment doc number
     * so IDs are unique across segments.
     */
    private int docBase;
    private int hits;
    private final TransactionSession localSession;
    private final List<SortableFieldConf> sortConf;
    private final Similarity similarity;
    /**
     * Holds whatever insertWithOverflow pushed out or rejected on the latest collect, or null when
     * the queue still had room.
     */
    private SortScoreDoc reusableSD;
    /**
     * Top-level doc IDs currently held by this collector or any collector sharing the set; the set
     * is never cleared here.
     */
    private final Set<Integer> consumedDocs;

    /**
     * Constructor
     * 
     * @param queueSize
     *            size of the queue to hold the results
     * @param sortConf
     *            sortable field configurations
     * @param similarity
     *            similarity instance providing the payload bytes
     * @param session
     *            current session
     */
    public SortTopDocsCollector(int queueSize,
            List<SortableFieldConf> sortConf, Similarity similarity,
            TransactionSession session) {
        // The queue is bounded to queueSize and orders entries with the same field configurations
        // collect uses to decode values.
        super(new HitQueue(queueSize, sortConf));
        this.sortConf = sortConf;
        this.similarity = similarity;
        this.localSession = session;
        // shared with resized copies of this collector
        this.consumedDocs = new HashSet<Integer>();
    }

    /**
     * Copy constructor used by reSize; see {@link #reSize(int, TransactionSession)}
     * for details
     */
    public SortTopDocsCollector(int reQueueSize,
            SortTopDocsCollector collector, TransactionSession session) {
        // The new queue starts empty; only the configuration and the consumed-doc set carry over
        // from the old collector.
        super(new HitQueue(reQueueSize, collector.sortConf));
        // Sharing the same set, not a copy, lets the resized collector skip documents the earlier
        // one already holds.
        this.consumedDocs = collector.consumedDocs;
        this.sortConf = collector.sortConf;
        this.similarity = collector.similarity;
        this.localSession = session;
    }

    /*
     * @see
     * com.minetra.lucene.TopDocsCollectorBase#reSize(int,
     * com.minetra.kernel.TransactionSession)
     */
    @Override
    public TopDocsCollectorBase<SortScoreDoc> reSize(int reQueueSize,
            TransactionSession session) {
        // The new collector keeps this one's sort rules and consumed set but gets the given
        // session and queue size.
        return new SortTopDocsCollector(reQueueSize, this, session);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.lucene.search.Collector#setScorer(org.apache.lucene
     * .search.Scorer)
     */
    @Override
    public void setScorer(Scorer scorer) throws IOException {
        // The scorer is ignored because every hit gets a fixed score; the call only gives the
        // session a chance to abort.
        localSession.checkInterrupt();
        // empty method
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.lucene.search.Collector#collect(int)
     */
    @Override
    public void collect(int doc) throws IOException {
        localSession.checkInterrupt();
        // Counted before the consumed check, so totalHits includes documents that are then
        // skipped.
        totalHits++;
        // For example, doc 7 in a segment whose base is 100 becomes 107.
        final int docId = docBase + doc;
        // if the doc has been consumed, continue
        if (consumedDocs.contains(docId))
            return;
        // Sorting uses only the decoded field values, so a constant score is used for every
        // document.
        final float score = 1.0f;
        // extract ordering field
        byte[] bytes = ((SortSimilarity) similarity).getPayloadBytes();
        // A null or one-byte payload decodes to an empty field set, so every lookup below returns
        // null and all sort values stay null.
        SortPayloadField fieldObj = SortPayloadField.unmarshall(bytes);

        Object sortedValues = null;
        // With one configuration the value is stored bare; with several it goes into a list whose
        // index i matches sortConf index i, which lessThanMultipleFields relies on.
        final boolean multipleFields = sortConf.size() > 1;
        if (multipleFields) {
            sortedValues = new ArrayList<Object>();
        }
        for (SortableFieldConf conf : sortConf) {
            // Stays null when the field has no value in the index, no candidate matches, or the
            // type code is not one handled below.
            Object value = null;
            // retrieved only when the field is indexed
            if (!conf.isNoValueInIndex()) {
                List<FieldNameConfigIf> fieldList = conf
                        .getCandidateFieldConfigs();
                int multiValueCount = 0;
                byte[] val = null;
                // Every candidate name is tried; the last one present wins, but the count below
                // rejects more than one match.
                for (FieldNameConfigIf field : fieldList) {
                    byte[] tmpBytes = fieldObj.getField(field
                            .getValueFieldName());
                    if (tmpBytes != null) {
                        multiValueCount++;
                        val = tmpBytes;
                    }
                }
                // Two or more candidate fields present in the same payload mean the order-by key
                // is ambiguous, so collection fails with XPTY0004.
                if (multiValueCount > 1)
                    throw new MinetraXQueryErrorException(null, "XPTY0004",
                            "more than one fields meet the order-by clause");
                if (val != null) {
                    int type = conf.getFieldType();
                    // Type 0 decodes as a UTF-8 string, 256 as int, 768 as float, 512, 1280 and
                    // 1536 as long, and 1024 as double; lessThan casts to those same boxed types,
                    // so the two switches must stay in step.
                    switch (type) {
                    case 0:
                        try {
                            value = new String(val, SortPayloadField.ENCODING_UTF8);
                        } catch (UnsupportedEncodingException uee) {
                            throw new MinetraException(2,
                                    "fatal error when decoding bytes to string");
                        }
                        break;
                    case 256:
                        value = NumberUtils.decodeInt(val, 0);
                        break;
                    case 768:
                        value = NumberUtils.decodeFloat(val, 0);
                        break;
                    case 512:
                        value = NumberUtils.decodeLong(val, 0);
                        break;
                    case 1024:
                        value = NumberUtils.decodeDouble(val);
                        break;
                    case 1280:
                    case 1536:
                        value = NumberUtils.decodeLong(val, 0);
                        break;
                    }
                }
            }
            // A null value is still appended, keeping the list the same length as sortConf.
            if (multipleFields) {
                @SuppressWarnings("unchecked")
                List<Object> tempValues = (List<Object>) sortedValues;
                tempValues.add(value);
            } else {
                sortedValues = value;
            }
        }
        // The candidate carries the top-level doc ID so it can be removed from consumedDocs if
        // later evicted.
        SortScoreDoc candidate = new SortScoreDoc(docId, score, sortedValues);
        // Added before the insert so that, if the queue rejects the candidate itself, the removal
        // below undoes this add.
        consumedDocs.add(docId);
        // a document pushed out of the queue is no longer consumed
        reusableSD = pq.insertWithOverflow(candidate);
        // When the queue is full, insertWithOverflow returns either the evicted least entry or the
        // candidate when it ranks no better than that entry; either way that document is no longer
        // held.
        if (reusableSD != null) {
            consumedDocs.remove(reusableSD.doc);
        }
        /** update score */
        if (Float.isNaN(maxScore)) {
            // maxScore starts at 0.0f, so the comparison below is what raises it to the fixed
            // score.
            maxScore = score;
        }
        if (maxScore < score) {
            maxScore = score;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.lucene.search.Collector#setNextReader(org.apache.lucene
     * .index.IndexReader, int)
     */
    @Override
    public void setNextReader(IndexReader reader, int docBase) throws IOException {
        localSession.checkInterrupt();
        // We must add the input term base so that we can use the input doc id
        // directly
        this.docBase = docBase;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.lucene.search.Collector#acceptsDocsOutOfOrder()
     */
    @Override
    public boolean acceptsDocsOutOfOrder() {
        localSession.checkInterrupt();
        return true;
    }

    private static final class HitQueue extends PriorityQueue<SortScoreDoc> {
        private final List<SortableFieldConf> sortConf;
        private final boolean single;

        private HitQueue(int queueSize, List<SortableFieldConf> sortConf) {
            // initialize sizes the heap; entries beyond queueSize push out the least entry.
            initialize(queueSize);
            this.sortConf = sortConf;
            // Chooses once which comparison path lessThan takes, matching whether collect stored a
            // bare value or a list.
            this.single = sortConf.size() == 1;
        }

        /** Ordering of the results */
        @Override
        protected boolean lessThan(SortScoreDoc a, SortScoreDoc b) {
            // In a Lucene PriorityQueue the least entry sits on top and is evicted first, so
            // "less" here means ranks worse and is dropped first.
            if (single)
                return lessThanSingleField(a, b);

            return lessThanMultipleFields(a, b);
        }

        private boolean lessThanSingleField(SortScoreDoc a, SortScoreDoc b) {
            final SortableFieldConf conf = sortConf.get(0);
            final Object valA = a.getSortedValues();
            final Object valB = b.getSortedValues();
            // For ascending order a larger value counts as less and is dropped first. With queue
            // size 2 and int values 5, 3, 7: after 5 and 3 the top is 5; lessThan(5, 7) is false,
            // so 7 is rejected and 3 and 5 are kept.
            if (valA != null && valB != null) {
                int type = conf.getFieldType();
                if (type == 0) {
                    StringCollator col = conf.getCollator();
                    int res;
                    if (col == null) {
                        res = ((String) valA).compareTo((String) valB);
                    } else {
                        res = col.compare(((String) valA), ((String) valB));
                    }
                    if (res != 0) {
                        if (conf.isDescending()) {
                            return res < 0;
                        } else {
                            return res > 0;
                        }
                    }
                } else if (type == 256) {
                    int i1 = (Integer) valA;
                    int i2 = (Integer) valB;
                    if (i1 != i2) {
                        if (conf.isDescending()) {
                            return i1 < i2;
                        } else {
                            return i1 > i2;
                        }
                    }
                } else if (type == 768) {
                    float f1 = (Float) valA;
                    float f2 = (Float) valB;
                    if (f1 != f2) {
                        if (conf.isDescending()) {
                            return f1 < f2;
                        } else {
                            return f1 > f2;
                        }
                    }
                } else if (type == 512
                        || type == 1536
                        || type == 1280) {
                    long l1 = (Long) valA;
                    long l2 = (Long) valB;
                    if (l1 != l2) {
                        if (conf.isDescending()) {
                            return l1 < l2;
                        } else {
                            return l1 > l2;
                        }
                    }
                } else if (type == 1024) {
                    double d1 = (Double) valA;
                    double d2 = (Double) valB;
                    if (d1 != d2) {
                        if (conf.isDescending()) {
                            return d1 < d2;
                        } else {
                            return d1 > d2;
                        }
                    }
                }
                // Equal keys, or an unhandled type code, fall back to doc ID: the larger ID counts
                // as less, so lower IDs survive ties.
                return a.doc > b.doc;
            } else { /** one of the values is null or both of them are null */
                // Two missing values tie and use the same doc ID fallback as equal keys.
                if (valA == null && valB == null) {
                    return a.doc > b.doc;
                } else if (conf.isDescending()) {
                    // Descending with empty greatest: the non-null value counts as less, so
                    // missing values rank first and are kept.
                    if (conf.isEmptyGreatest()) {
                        return valA != null;
                    } else {
                        return valA == null;
                    }
                } else { /** ascending order */
                    // Ascending with empty greatest: the null value counts as less, so documents
                    // without a value rank last and are evicted first.
                    if (conf.isEmptyGreatest()) {
                        return valA == null;
                    } else {
                        return valA != null;
                    }
                }
            }
        }

        @SuppressWarnings("unchecked")
        private boolean lessThanMultipleFields(SortScoreDoc a, SortScoreDoc b) {
            final List<Object> listA = (List<Object>) a.getSortedValues();
            final List<Object> listB = (List<Object>) b.getSortedValues();

            // Fields are compared in configuration order; the first field whose values differ
            // decides and later fields are not read.
            final int len = sortConf.size();
            for (int i = 0; i < len; ++i) {
                final SortableFieldConf conf = sortConf.get(i);
                final Object valA = listA.get(i);
                final Object valB = listB.get(i);
                if (valA != null && valB != null) {
                    int type = conf.getFieldType();
                    if (type == 0) {
                        StringCollator col = conf.getCollator();
                        int res;
                        if (col == null) {
                            res = ((String) valA).compareTo((String) valB);
                        } else {
                            res = col
                                    .compare(((String) valA), ((String) valB));
                        }
                        if (res != 0) {
                            if (conf.isDescending()) {
                                return res < 0;
                            } else {
                                return res > 0;
                            }
                        }
                    } else if (type == 256) {
                        int i1 = (Integer) valA;
                        int i2 = (Integer) valB;
                        if (i1 != i2) {
                            if (conf.isDescending()) {
                                return i1 < i2;
                            } else {
                                return i1 > i2;
                            }
                        }
                    } else if (type == 768) {
                        float f1 = (Float) valA;
                        float f2 = (Float) valB;
                        if (f1 != f2) {
                            if (conf.isDescending()) {
                                return f1 < f2;
                            } else {
                                return f1 > f2;
                            }
                        }
                    } else if (type == 512
                            || type == 1536
                            || type == 1280) {
                        long l1 = (Long) valA;
                        long l2 = (Long) valB;
                        if (l1 != l2) {
                            if (conf.isDescending()) {
                                return l1 < l2;
                            } else {
                                return l1 > l2;
                            }
                        }
                    } else if (type == 1024) {
                        double d1 = (Double) valA;
                        double d2 = (Double) valB;
                        if (d1 != d2) {
                            if (conf.isDescending()) {
                                return d1 < d2;
                            } else {
                                return d1 > d2;
                            }
                        }
                    }
                } else if (valA == null && valB == null) {
                    // Unlike the single-field path, two nulls only tie this field, and the next
                    // field is compared.
                    continue;
                } else if (conf.isDescending()) { /** descending order */
                    if (conf.isEmptyGreatest()) {
                        return valA != null;
                    } else {
                        return valA == null;
                    }
                } else { /** ascending order */
                    if (conf.isEmptyGreatest()) {
                        return valA == null;
                    } else {
                        return valA != null;
                    }
                }
            }
            // Reached when every field ties, or has an unhandled type code, giving the same doc ID
            // tie-break as the single-field path.
            return a.doc > b.doc;
        }
    }

    /**
     * @see TopDocsCollectorBase#getNormTopDocs
     */
    @Override
    public TopDocs getNormTopDocs() {
        // As we do not need to normalize the scores returned from index
        // search, simply return the raw TopDocs
        return getRawTopDocs();
    }

    /**
     * @see TopDocsCollectorBase#getRawTopDocs
     */
    @Override
    public TopDocs getRawTopDocs() {
        // totalHits here counts every collect call on this collector, including skipped consumed
        // documents.
        TopDocs theTopDocs = super.topDocs();
        hits = theTopDocs.totalHits;
        rawScoreDocs = theTopDocs.scoreDocs;
        return new TopDocs(hits, rawScoreDocs, maxScore);
    }

    /**
     * Not supported by this collector, return null
     */
    @Override
    public ScoreDoc[] getNormScoreDocs() {
        // Callers must use getRawTopDocs or getRawScoreDocs with this collector.
        return null;
    }

    /**
     * @see TopDocsCollectorBase#getRawScoreDocs
     */
    @Override
    public ScoreDoc[] getRawScoreDocs() {
        // Returns the array saved by the most recent getRawTopDocs call.
        return rawScoreDocs;
    }

    /**
     * @see TopDocsCollectorBase#getConsumedHits
     */
    @Override
    public int getConsumedHits() {
        localSession.checkInterrupt();
        // Counts documents still held across all collectors sharing the set; entries evicted from
        // a queue have already been removed.
        return consumedDocs.size();
    }

}
