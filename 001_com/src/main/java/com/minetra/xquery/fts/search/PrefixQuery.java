/*
 * Matches index keys by a prefix, opening the index for that prefix; the token it reports is the
 * prefix followed by the highest char value.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexIteratorFactory;
import com.minetra.core.index.PositionalIterator;

import java.util.Set;

public final class PrefixQuery extends MultiTermQuery {
    private static final long serialVersionUID = 916595536928684165L;
    private final String prefix;

    public PrefixQuery(String prefix) {
        // A null prefix becomes the empty string, so concatenation, hashCode and equals never see
        // null.
        if (prefix == null) {
            prefix = "";
        }
        this.prefix = prefix;

    }

    @Override
    public PositionalQuery copy() {
        PrefixQuery query = new PrefixQuery('\0' + prefix);
        QueryUtil.copySettings(query, this);
        return query;
    }
    
	@Override
	PositionalIterator createKeyIterator(final IndexIteratorFactory index) {
    	return index.openIndex(prefix);
    }

	/**
	 * Equality and the hash depend only on the prefix; boost, similarity and the score flag are
	 * ignored.
	 */
	@Override
	public int hashCode() {
		return prefix.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final PrefixQuery other = (PrefixQuery) obj;
		return prefix.equals(other.prefix);
	}

	/**
     * Returns the upper bound of the range of indexed values that match this
     * prefix.
     *
     * @return the upper bound of the range of indexed values that match this
     *         prefix
     */
    private String getUpperBound() {
        return prefix + ((char) 0xffff);
    }
    
	@Override
	public QueryType getType() {
		return QueryType.PREFIX;
	}
	
	@Override
	public void addTokens(final PositionSink terms, final int offset) {
		// The sink, collectTerms and getToken all receive this upper bound rather than the bare
		// prefix.
		terms.addToken(getUpperBound(), offset);
	}

    @Override
    public void collectTerms(Set<String> terms) {
        terms.add(getUpperBound());
    }

    @Override
    public String toString() {
        return "(PrefixQuery:" + QueryUtil.quote(prefix) + ")";
    }

    @Override
    public String getToken() {
        return getUpperBound();
    }	
}
