/*
 * Holds an ordered list of positioned tokens. equals compares the lists element by element in
 * order. hashCode sums the element hashes, which ignores order but still gives equal sequences
 * equal hashes.
 */
package com.minetra.xquery.fts.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TermSequence extends SearchToken {

	private final List<PositionedToken> terms = new ArrayList<PositionedToken>();

	public List<PositionedToken> getTerms() {
		return terms;
	}

	public void addTerm(final PositionedToken token) {
		terms.add(token);
	}

	@Override
	public int hashCode() {
		int hashCode = 0;
		for (PositionedToken term : terms) {
			hashCode += term.hashCode();
		}
		return hashCode;
	}

    @Override
	public boolean equals(final Object obj) {
		if (obj instanceof TermSequence) {

			final List<PositionedToken> termsList = ((TermSequence) obj).getTerms();
			if (terms.size() != termsList.size())
				return false;

			final Iterator<PositionedToken> iterator = termsList.iterator();
			for (PositionedToken term : terms) {

				if (!term.equals(iterator.next()))
					return false;
			}
			return true;
		}

		return false;
	}
}
