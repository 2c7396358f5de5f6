/*
 * Matches an ordered list of positional subqueries placed at fixed relative offsets, with an
 * optional slop that allows looser placement. Terms are appended with addTerm, which gives each
 * one the phrase's current score flag and similarity; the overridden setters pass later changes on
 * to every term. createWeight and createPositions open one position iterator per term, move each
 * to its first entry, and pass parallel arrays to an exact or sloppy phrase scorer. Phrases with
 * zero or one term skip that step. Term extraction, token output and copying walk the terms in
 * list order.
 */
package com.minetra.xquery.fts.search;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.minetra.core.index.IndexIteratorFactory;
import com.minetra.core.index.FullTextResults;
import com.minetra.core.index.SearchableIndex;
import com.minetra.core.index.ValueMatcher;
import com.minetra.error.xquery.MinetraXQueryUnsupportedException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.search.similarities.Similarity;

public final class PhraseQuery extends PositionalQuery {

    private static final long serialVersionUID = 6563710696152419918L;
    /**
     * List order is the order in which iterators are built and tokens are emitted, while each
     * entry's offset gives that term's position within the phrase.
     */
    private final List<PositionalQueryWithOffset> terms = new ArrayList<PositionalQueryWithOffset>();

    /**
     * 0 selects the exact PhraseScorer2; any other value selects SloppyPhraseScorer in
     * createWeight, and createPositions rejects it.
     */
    private int slop;

    public void setSlop(int s) {
		// Slop must be non-negative; this check runs only when the JVM has assertions enabled.
		assert (s >= 0);
        slop = s;
    }

    /**
     * Adds a term to the end of the query phrase. The relative position of
     * the term within the phrase is specified explicitly.
     */
    public void addTerm(PositionalQuery q, int offset) {
        // The term takes the phrase's score flag and similarity as they stand now. Later changes
        // reach it through setNeedsScore and setSimilarity.
        q.setNeedsScore(isSearchable());
        q.setSimilarity(getSimilarity());
        terms.add(new PositionalQueryWithOffset(q, offset));
    }

	@Override
	public PositionalQuery copy() {
		final PhraseQuery query = new PhraseQuery();
        // Settings are copied before any term is added, because addTerm pushes the new query's
        // score flag and similarity, whatever copySettings left there, onto each term copy.
        QueryUtil.copySettings(query, this);
        
        for (PositionalQueryWithOffset q: terms) {
            query.addTerm(q.query.copy(), q.offset);
        }
        query.setSlop(slop);
		return query;
	}
	
    @Override
    public void setSimilarity(Similarity similarity) {
        super.setSimilarity(similarity);
        for (PositionalQueryWithOffset q: terms) {
            q.query.setSimilarity(similarity);
        }
    }
    
    @Override
    public ValueMatcher createWeight(final IndexIteratorFactory index) {
        // With no terms nothing can match, and null is the no-match result.
        if( terms.size() == 0 ) // optimize zero-term case
            return null;
        // A single term needs no alignment, so its own matcher is returned and slop has no effect.
        if (terms.size() == 1) { // optimize one-term case
            final PositionalQuery term = terms.get(0).query;
            return term.createWeight(index);
        }
        
        // These are parallel arrays indexed by term: the iterator, the phrase offset, and a query
        // position of 1 for every term.
        final SearchableIndex tps[] = new SearchableIndex[terms.size()];
        final int offsets[] = new int[terms.size()];
        final int queryPositions[] = new int[terms.size()];
        for (int i = 0; i < terms.size(); i++) {
            final PositionalQueryWithOffset term = terms.get(i);
            final PositionalQuery q = term.query;
            
            final SearchableIndex positions = q.createPositions(index);
            // Each iterator is advanced once here, so the scorer receives iterators that already
            // sit on their first entry. If any term has no iterator or no entries, the phrase
            // cannot match and null is returned.
            if( positions == null || !positions.next() )
                return null;
            
            tps[i] = positions;
            offsets[i] = term.offset;
            queryPositions[i] = 1;
        }
        
        if (slop == 0) { // optimize exact case
            return new PhraseScorer2(tps, offsets, queryPositions, isSearchable(), getSimilarity());
        }
        else {
            return new SloppyPhraseScorer(tps, offsets, queryPositions, slop, isSearchable(), getSimilarity());
        }
    }

    @Override
    public void extractTerms(final IndexIteratorFactory index, final Set<String> terms) {
        for (PositionalQueryWithOffset q: this.terms) {
            q.query.extractTerms(index, terms);
        }
    }

    @Override
    public void collectTerms(final Set<String> terms) {
        for (PositionalQueryWithOffset q: this.terms) {
            q.query.collectTerms(terms);
        }
    }

    @Override
    public void addTokens(final PositionSink tokens, final int offset) {
        // The group lets the sink treat the terms as one phrase. Each term is added at its own
        // phrase offset, and the offset argument is not used.
        tokens.beginGroup();
        for (PositionalQueryWithOffset q: terms) {
            q.query.addTokens(tokens, q.offset);
        }
        tokens.endGroup();
    }

    @Override
    public void setNeedsScore(boolean needScore) {
        super.setNeedsScore(needScore);
        for (PositionalQueryWithOffset q: terms) {
            q.query.setNeedsScore(needScore);
        }
    }

    @Override
    public boolean isAppendable() {
        // A phrase needs two or more terms to be appendable; a one-term phrase returns false.
        return terms.size() > 1;
    }

    @Override
    public FullTextResults convert(IndexIteratorFactory index) {
        return createWeight(index);
    }

    /**
     * @return a new SearchableIndex iterator instance over this query, or null if this
     * query cannot match.
     */
    @Override
    SearchableIndex createPositions(final IndexIteratorFactory index) {
        if( terms.size() == 0 ) // optimize zero-term case
            return null;
        // As in createWeight, a single term is returned as is and slop has no effect.
        if (terms.size() == 1) { // optimize one-term case
            final PositionalQuery term = terms.get(0).query;
            return term.createPositions(index);
        }
        
        final SearchableIndex tps[] = new SearchableIndex[terms.size()];
        final int offsets[] = new int[terms.size()];
        final int queryPositions[] = new int[terms.size()];
        for (int i = 0; i < terms.size(); i++) {
            final PositionalQueryWithOffset query = terms.get(i);
            final PositionalQuery term = query.query;
            final SearchableIndex positions = term.createPositions(index);
            if( positions == null || !positions.next() )
                return null;
            tps[i] = positions;
            offsets[i] = query.offset;
            queryPositions[i] = 1;
        }
        
        // Callers of this method need positions, and only the exact scorer is built here. A
        // non-zero slop therefore ends in MinetraXQueryUnsupportedException rather than a scorer.
        if (slop == 0) { // optimize exact case
            return new PhraseScorer2(tps, offsets, queryPositions, isSearchable(), getSimilarity());
        }
        else {
            // No position info from the sloppy scorer yet
            throw new MinetraXQueryUnsupportedException(null, "sloppy scorer does not contain position info yet");
        }
    }

    @Override
    protected int termCount() {
        // Returns the offset of the last-added term, so at least one term must exist; on an empty
        // list get throws IndexOutOfBoundsException.
        return terms.get(terms.size() - 1).offset;
    }
        
    /**
     * Pairs a term query with its relative offset in the phrase, and neither can change
     * afterwards. The constructor is private, so entries are created only inside PhraseQuery.
     */
    public static final class PositionalQueryWithOffset implements Serializable {
        private static final long serialVersionUID = 2043685946953603165L;

        private final PositionalQuery query;
        private final int offset;

        private PositionalQueryWithOffset(final PositionalQuery query, final int offset) {
            this.query = query;
            this.offset = offset;
        }
        
        @Override
		public String toString() {
        	return query + " - offset " + offset;
        }

		/**
		 * Returns the offset of the term within the phrase.
		 * @return The offset of the term within the phrase.
		 */
		public int getOffset() {
			return offset;
		}
    }

	@Override
	public String toString() {
		return terms.toString();
	}

	@Override
	public QueryType getType() {
		return QueryType.PHRASE;
	}

	public int getSlop() {
		return slop;
	}

	public List<OffsetTerm> getTerms() {
		// Lists.transform returns a lazy view that re-runs apply on each access and follows later
		// changes to terms. Copying it into an ArrayList takes a one-time snapshot instead.
		List<OffsetTerm> resultTerms = Lists.transform(terms, new Function<PositionalQueryWithOffset, OffsetTerm>() {
            @Override
            public OffsetTerm apply(PositionalQueryWithOffset pterm) {
                // Every term query must implement TokenSource; otherwise the cast throws
                // ClassCastException while the snapshot is built.
                return new OffsetTerm((TokenSource) pterm.query, pterm.getOffset());
            }			
		});		
		final List<OffsetTerm> result = new ArrayList<>(resultTerms);
		return result;
	}
}
