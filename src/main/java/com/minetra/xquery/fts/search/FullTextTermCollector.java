/*
 * Gathers search tokens in insertion order, dropping entries that compare equal, as LinkedHashSet
 * does. Between startGroup and endGroup, tokens and groups go into the current CompositeTerm,
 * which startGroup already added to the top-level set. A second startGroup replaces the current
 * group rather than nesting inside it.
 */
package com.minetra.xquery.fts.search;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Collect the tokens that need to be found in a fulltext query.
 */
public class FullTextTermCollector {

    private final Collection<SearchToken> terms = new LinkedHashSet<SearchToken>();
    private CompositeTerm currentGroup = null;

    public void addToken(String token, int position) {
        PositionedToken term = new PositionedToken(token, position);
        if (currentGroup != null) {
            currentGroup.addTerm(term);
        } else {
            terms.add(term);
        }
    }

    public void addGroup(CompositeTerm pTerms) {
        if (currentGroup != null) {
            currentGroup.addTerm(pTerms);
        } else {
            terms.add(pTerms);
        }
    }

    public void startGroup() {
        currentGroup = new CompositeTerm();
        terms.add(currentGroup);
    }

    public void endGroup() {
        currentGroup = null;
    }

    public Collection<SearchToken> getTerms() {
        return terms;
    }

    /**
     * Only top-level entries are visited, so grouped terms get the path through whatever their
     * CompositeTerm does with it.
     */
    public void setPathInfo(String pathInfo) {
        for (SearchToken term : terms) {
            term.setPathInfo(pathInfo);
        }
    }
}
