/*
 * Pairs a term with its phrase position, and equality compares both fields.
 */
package com.minetra.xquery.fts.search;

public class SingleTermWithPosition extends Terms {
    private final String term;
    private final int position;

    public SingleTermWithPosition(String term, int position) {
        this.term = term;
        // A position of 0 is stored as 1, so a term at position 0 equals, and hashes the same as,
        // that term at position 1.
        this.position = position == 0 ? 1 : position;
    }

    public String getTerm() {
        return term;
    }

    public int getPosition() {
        return position;
    }

    public int hashCode() {
        return term.hashCode() + position;
    }

    public boolean equals(Object obj) {
		if (obj instanceof SingleTermWithPosition) {
			SingleTermWithPosition stwp = (SingleTermWithPosition) obj;
			return stwp.getTerm().equals(term) && stwp.getPosition() == position;
		}
		return false;
    }
    
}
