/*
 * Presents a list of strings as thesaurus phrase terms: the type is always PHRASE and the list is
 * stored and returned as given.
 */
package com.minetra.xquery.fts.search;

import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;

import java.util.List;

public class PhraseTermList implements MinetraThesaurusHandlerIf.PhraseTerms{
    private final List<String> values;
    public PhraseTermList(List<String> values) {
        this.values = values;
    }

    @Override
    public MinetraThesaurusHandlerIf.TermsType getTermType() {
        return MinetraThesaurusHandlerIf.TermsType.PHRASE;
    }

    @Override
    public List<String> getValues() {
        return values;
    }
}
