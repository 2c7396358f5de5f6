/*
 * Builds an in-memory index over the terms of one text, mapping each term, in sorted order, to a
 * posting of its positions and of the start and end coverage passed in with them. Terms come
 * either from an analyzer's token stream or from a prepared term list; textLength comes from the
 * tokenizing helper or from the term count. Lookups and prefix key iteration return iterators that
 * yield one value, 1, whose positions come from the posting, so fullTextSearch can run a query
 * against this single text and return a score, 1 or -1.
 */
package com.minetra.core.index;

import com.minetra.core.index.fts.FullTextQuery;
import com.minetra.core.index.fts.TokenStreamWithStartAndEndMarkerUtility;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

public final class SingleTermFullTextIndex implements FullTextIndexLookup {

    private final SortedMap<String, MinetraPosting> postings = new TreeMap<String, MinetraPosting>();
    private int textLength;

    private SingleTermFullTextIndex() {
    }

    public static SingleTermFullTextIndex createFromText(String text, Analyzer analyzer) {
        final TokenStream tokenStream = analyzer.tokenStream(null, new StringReader(text));
        return createFromTokenStream(tokenStream);
    }

    public static SingleTermFullTextIndex createFromTokenStream(TokenStream tokenStream) {
        final SingleTermFullTextIndex index = new SingleTermFullTextIndex();

        index.textLength = TokenStreamWithStartAndEndMarkerUtility.processTokenStream(tokenStream, false, 0, 
            new TokenStreamWithStartAndEndMarkerUtility.Action() {
                @Override
                public void processToken(String term, int position, float weight, boolean firstToken, boolean lastToken) {
                    index.addPosting(term, position, firstToken, lastToken);
                }            
        });

        return index;
    }

    static SingleTermFullTextIndex createFromTermList(List<TermWithPosition> terms, boolean includeStartEndFlags) {
        final SingleTermFullTextIndex index = new SingleTermFullTextIndex();
        int count = 0;
        for (int i = 0; i < terms.size(); i++) {
            TermWithPosition termWithPosition = (TermWithPosition)terms.get(i);
            String term = termWithPosition.getToken();
            int position = termWithPosition.getPosition();
            if (includeStartEndFlags) {
                // A packed position keeps the start flag in bit 1 and the last flag in bit 0; for
                // example, 13 gives position 3, no start flag and the last flag set.
                index.addPosting(term, position >>> 2, (position & 2) != 0, (position & 1) != 0);
            } else {
                // Without packed flags, the first and last list entries are taken as the start and
                // end of the text.
                index.addPosting(term, position, i == 0, i == terms.size() - 1);
            }
            count++;
        }
        index.textLength = count;
        return index;
    }

    private void addPosting(String term, int position, boolean coversStartPosition, boolean coversLastPosition) {
        final MinetraPosting posting = postings.get(term);
        if (posting == null) {
            postings.put(term, new MinetraPosting(position, coversStartPosition, coversLastPosition));
        } else {
            posting.addPosition(position, coversStartPosition, coversLastPosition);
        }
    }

    @Override
    public FullTextIndexKeyIterator getKeyIteratorStartingWith(final String key) {
        return new KeyIterator(getSubMapStartingWith(key).entrySet().iterator());
    }

    /**
     * Builds an exclusive upper bound by incrementing the last character, so ab gives ac and
     * subMap holds the keys that begin with ab; a character that wraps to zero moves the increment
     * one place left, and an empty key or one made only of maximal characters falls back to
     * tailMap.
     */
    private SortedMap<String, MinetraPosting> getSubMapStartingWith(final String key) {
        StringBuffer next = new StringBuffer(key);
        for (int index = next.length() - 1; index >= 0; index--) {
            char c = next.charAt(index);
            next.setCharAt(index, ++c);
            if (c != '\000') {
                final String nextKey = next.toString();
                return postings.subMap(key, nextKey);
            }
        }

        return postings.tailMap(key);
    }

    @Override
    public IndexValueWithMetricsIterator lookup(String term) {
        final MinetraPosting posting = postings.get(term);
        if (posting == null) {
            // An unknown term yields null rather than an empty iterator.
            return null;
        }

        return new FullTextIndexValueIterator(new SingleValueIterator(posting, textLength), 1);
    }

    public double fullTextSearch(FullTextQuery query) {
        final OidWithScoreIterator itr = query.getOidIterator(this);
        if (itr == null || !itr.hasNextValue()) {
            // -1 signals no match, and a match without scoring counts as 1.
            return -1;
        }
        itr.nextValue();
        return query.hasScore() ? itr.getScore() : 1;
    }

    private final class KeyIterator implements FullTextIndexKeyIterator {
        private final Iterator<Map.Entry<String, MinetraPosting>> iterator;
        private Map.Entry<String, MinetraPosting> current;

        private KeyIterator(Iterator<Map.Entry<String, MinetraPosting>> iterator) {
            this.iterator = iterator;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Object next() {
            current = iterator.next();
            return current.getKey();
        }

        @Override
        public IndexValueWithMetricsIterator getValues() {
            // Valid only after next(), since it reads the entry stored there.
            return new FullTextIndexValueIterator(new SingleValueIterator(current.getValue(), textLength), 1);
        }
    }

    private static final class SingleValueIterator implements IndexValueIterator {
        private final MinetraPosting posting;
        private final int textLength;

        private boolean hasNextValue = true;

        private int currentPositionIndex;

        private SingleValueIterator(MinetraPosting posting, int textLength) {
            this.posting = posting;
            this.textLength = textLength;
        }

        @Override
        public boolean hasNextValue() {
            return hasNextValue;
        }

        @Override
        public long nextValue() {
            // The single value is the constant 1 and is produced only once.
            hasNextValue = false;
            return 1;
        }

        @Override
        public int getTextLength() {
            return textLength;
        }

        @Override
        public boolean hasNextPosition() {
            return currentPositionIndex < posting.getFreq();
        }

        @Override
        public int nextPosition() {
            return posting.positions()[currentPositionIndex++];
        }

        @Override
        public int getSize() {
            return 1;
        }

        @Override
        public int coversLastPosition() {
            // The posting's stored value is compared with the index of the position most recently
            // returned by nextPosition; coversStartPosition below does the same for the start.
            return posting.getCoversLastPosition() == currentPositionIndex - 1 ? 1 : 0;
        }

        @Override
        public int coversStartPosition() {
            return posting.getCoversStartPosition() == currentPositionIndex - 1 ? 1 : 0;
        }
    }
}
