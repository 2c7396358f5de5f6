package com.minetra.core.index;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

import com.minetra.core.index.fts.TermPositionUtil;
import com.minetra.core.index.fts.TermPositionUtil.TermConsumer;
import com.minetra.core.index.fts.TokenSource2;

/**
 * Manages an in-memory index of terms and their positions. The
 * index is implemented as a sorted map where the key is the token (String object) and the value is a PositionList
 * object.
 * 
 */
public final class TermPostingIndex implements IndexIteratorFactory {

    /**
     * The postings of all the terms from the source text.
     */
    private final SortedMap<String, PositionList> postings = new TreeMap<String, PositionList>();

    /**
     * The number of terms in the source text.
     */
    private int textLength;

    /**
     * Private Constructor.
     */
    private TermPostingIndex() { };

    /**
     * Creates a new Term Posting Index for the supplied text.
     * 
     * @param text the source text.
     * @param analyzer the analyzer used to tokenize the text
     * @return the index for term terms in the source text.
     */
    public static TermPostingIndex createFromText(final String text, final Analyzer analyzer) {
        TokenStream tokenStream = analyzer.tokenStream(null, new StringReader(text));
        return createFromTokens(tokenStream);
    }
    /**
     * Creates a new term Posting Index for the supplied tokens.
     * 
     * @param tokenStream the tokens from the source text.
     * @return the index for the terms in the source.
     */
    public static TermPostingIndex createFromTokens(final TokenStream tokenStream) {
        final TermPostingIndex index = new TermPostingIndex();
        // textLength is whatever forEachTerm returns for the stream; each term is added as a
        // posting at its position.
        index.textLength = TermPositionUtil.forEachTerm(tokenStream, false, 0, new TermConsumer() {

            @Override
            public void accept(final String term, final int position, final float weight, final boolean firstToken, final boolean lastToken) {
                index.addPosting(term, position, firstToken, lastToken);
            }
        });
        return index;
    }

    /**
     * Creates an index from a list of terms with positions. If the positions contain start and end flags, these are
     * decoded from the two lowest bits of each position; otherwise the first term is taken as covering the start
     * position and the last term as covering the last position.
     * 
     * @param terms A list of TermWithPosition
     * @param startEndNodes whether the term positions contain the start/end flags
     * @return a term-posting index of positions
     */
    static TermPostingIndex createFromTerms(final List<TermWithPosition> terms, final boolean startEndNodes) {
        TermPostingIndex index = new TermPostingIndex();
        int count = 0;
        for (int i = 0; i < terms.size(); ++i) {
            TermWithPosition termWithPosition = terms.get(i);
            String term = termWithPosition.getToken();
            int position = termWithPosition.getPosition();
            if (startEndNodes) {
                // Flags are packed into the two low bits. For example, 13 (binary 1101) gives
                // position 3 (13 >>> 2), start false (bit 1 clear) and last true (bit 0 set).
                index.addPosting(term, position >>> 2, (position & 2) != 0, (position & 1) != 0);
            } else {
                // The first and last list entries get the start and last flags; a single-term list
                // gets both.
                index.addPosting(term, position, (i == 0) ? true : false, (i == terms.size() - 1) ? true : false);
            }
            ++count;
        }
        // textLength counts list entries, repeated terms included.
        index.textLength = count;
        return index;
    }

    /**
     * Adds a posting to the index.
     * 
     * @param term the term
     * @param position the position
     * @param coversStartPosition whether this term occurs at the start position
     * @param coversLastPosition whether this term occurs at the last position
     */
    private void addPosting(final String term, final int position, final boolean coversStartPosition, final boolean coversLastPosition) {
        PositionList posting = postings.get(term);
        // The first occurrence of a term creates its list; later ones append to it.
        if (posting == null) {
            postings.put(term, new PositionList(position, coversStartPosition, coversLastPosition));
        } else {
            posting.addPosition(position, coversStartPosition, coversLastPosition);
        }
    }
    
    
    /**
     * Opens a prefix query on the contents of the index.
     * 
     * @param key the key used in the index
     * @return an iterator over the postings of each of the terms in range.
     */
    @Override
    public PositionalIterator openIndex(final String key) {

        return new PrefixIterator(prefixPostings(key).entrySet().iterator());
    }

    /**
     * Gets a map of all the postings for terms with this prefix.
     * 
     * @param key the key
     * 
     * @return a submap of the internal postings index
     */
    private SortedMap<String, PositionList> prefixPostings(final String key) {
        // Builds the smallest key above every string with this prefix by incrementing the last
        // char. For example, "ab" becomes subMap("ab", "ac").
        StringBuffer next = new StringBuffer(key);
        for (int i = next.length() - 1; i >= 0; --i) {
            char c = next.charAt(i);
            next.setCharAt(i, ++c);
            if (c != 0) {
                String nextKey = next.toString();
                return postings.subMap(key, nextKey);
            }
        }
        return postings.tailMap(key);
    }

    /**
     * Opens a positional query for a single term on the contents of the index.
     * 
     * @param term the term
     * @return a scanner over the positions of the term or null if the term does not occur in the index.
     */
    @Override
    public IndexScanner openPositionalIndex(final String term) {
        // Exact match only; unlike openIndex, no prefix matching is done.
        PositionList posting = postings.get(term);
        if (posting == null) {
            return null;
        }
        return new ScoredIndexIterator(new PostingCursor(posting, textLength), 1);
    }        

    /**
     * Evaluates the score of a full-text query against this index.
     * 
     * @param query the query to be evaluated
     * @return the score, or -1 if the query does not match.
     */
    public double evaluateScore(final TokenSource2 query) {
        FullTextResults itr = query.convert(this);
        if (itr == null || !itr.hasNextValue2()) {
            // no results mean the query fails
            return -1;
        }
        itr.nextValue2();
        // A match on a non-searchable query scores 1 rather than the iterator's score.
        if (!query.isSearchable()) {
            return 1;
        }
        return itr.getScore();
    }

    /**
     * Iterates over a prefix query and returns PositionalScanners.
     */
    private final class PrefixIterator implements PositionalIterator {

        /**
         * The underlying iterator over the map entries.
         */
        private final Iterator<Map.Entry<String, PositionList>> entryIterator;

        /**
         * The current map entry returned.
         */
        private Map.Entry<String, PositionList> currentEntry;

        /**
         * Creates a new Prefix iterator.
         * 
         * @param iterator the underlying iterator
         */
        private PrefixIterator(final Iterator<Map.Entry<String, PositionList>> iterator) {
            entryIterator = iterator;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasNext() {
            return entryIterator.hasNext();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object next() {
            currentEntry = entryIterator.next();
            return currentEntry.getKey();
        }

        /**
         * Return the positional scanner for this prefix.
         * 
         * @return a scanner over the terms at the positions in the posting list.
         */
        @Override
        public IndexScanner currentNode() {
            return new ScoredIndexIterator(new PostingCursor(currentEntry.getValue(), textLength), 1);
        }
    }
    

    /**
     * Returns the terms at the position indicated by the cursor. This is always just one term and scored with 1.
     */
    private static final class PostingCursor implements IndexIterator2 {

        /**
         * The postings.
         */
        private final PositionList posting;

        /**
         * Number of tokens in the text of the document.
         */
        private final int textLength;

        /**
         * The cursor in the postings.
         */
        private int cursor;

        /**
         * True whether this entry has not yet been consumed.
         */
        private boolean unread = true;

        /**
         * Constructs a PostingCursor.
         * 
         * @param posting the posting list to be returned
         * @param textLength the number of tokens in the indexed text
         */
        private PostingCursor(final PositionList posting, final int textLength) {
            this.posting = posting;
            this.textLength = textLength;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasUnread() {
            return unread;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long markRead() {
            unread = false;
            return 1;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getTextLength() {
            return textLength;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasMorePositions() {
            return cursor < posting.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int nextPosition() {
            return posting.getPositions()[cursor++];
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getSize() {
            return 1;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public int lastPositionFlag() {
            // cursor - 1 is the index of the position nextPosition last returned, so the flag
            // refers to that position. Before the first nextPosition call it is -1.
            return posting.getLastIndex() == cursor - 1 ? 1 : 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int startPositionFlag() {
            return posting.getStartIndex() == cursor - 1 ? 1 : 0;
        }
    }
}
