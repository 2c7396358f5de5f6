/*
 * Matches one indexed term by opening its positional index. It is the single-position leaf that
 * phrase, filter and times queries combine.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.FullTextResults;
import com.minetra.core.index.IndexIteratorFactory;
import com.minetra.core.index.IndexScanner;

import java.util.Set;

public final class TermQuery extends PositionalQuery implements TokenSource {

    private static final long serialVersionUID = 7343996070082114607L;
    private final String term;

    public TermQuery(final String t) {
        term = t;
    }

	@Override
	public PositionalQuery copy() {
		final TermQuery query = new TermQuery('\0' + term);
        QueryUtil.copySettings(query, this);
        return query;
	}
	
	@Override
    public FullTextResults convert(final IndexIteratorFactory index) {
        // A null scanner is passed on as the no-match result. Otherwise this query's similarity is
        // set on the scanner before it is returned.
        final IndexScanner iter = createPositions(index);
        if( iter == null )
            return null;

        iter.setSimilarity(getSimilarity());
        return iter;
    }

    @Override
    IndexScanner createPositions(final IndexIteratorFactory index) {

    	// Unlike convert, this path does not set the similarity on the returned scanner.
    	return index.openPositionalIndex(term);
    }
    
    @Override
    public void extractTerms( final IndexIteratorFactory index, final Set<String> terms ) {
        // The index argument is not used, because a plain term needs no expansion.
        terms.add(term);
    }

    @Override
    public void collectTerms(Set<String> terms) {
        terms.add(term);
	}
    

    @Override
    public void addTokens( final PositionSink terms, final int offset ) {
        terms.addToken(term, offset);
    }

	@Override
	public boolean isAppendable() {
		// A single term is never appendable.
		return false;
	}
    
    @Override
    public int hashCode() {
        return term.hashCode();
    }



    /**
     * Two term queries are equal only with the same term, the same score flag and the same
     * Similarity class, even if the instances differ; boost is not compared. hashCode uses only
     * the term, which stays consistent with this.
     */
    @Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TermQuery))  {
			return false;
		}

		final TermQuery q2 = ((TermQuery) obj);

		if(this.isSearchable() != q2.isSearchable()) {
			return false;
		}

		if(this.getSimilarity().getClass() != q2.getSimilarity().getClass()) {
			return false;
		}

		final TermQuery other = (TermQuery) obj;
		return term.equals(other.term);
	}

	@Override
    public String toString() {
		return "(TermQuery: " + QueryUtil.quote(term) + ")";
    }

    @Override
    protected int termCount() {
        // One term occupies one position.
        return 1;
    }

	@Override
	public QueryType getType() {
		return QueryType.TERM;
	}
	
	@Override
	public String toQueryString() {
		// Returns the bare term, without the "(TermQuery: ...)" wrapper that toString adds.
		return term;
	}

    @Override
    public String getToken() {
        return term;
    }	
}
