/*
 * Wraps one string as a thesaurus term of type SINGLE, returned unchanged by getValue.
 */
package com.minetra.xquery.fts.search;

import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;

public class SingleTermValue implements MinetraThesaurusHandlerIf.SingleTerm {
    private final String value;
    public SingleTermValue(String value) {
        this.value = value;
    }

    @Override
    public MinetraThesaurusHandlerIf.TermsType getTermType() {
        return MinetraThesaurusHandlerIf.TermsType.SINGLE;
    }

    @Override
    public String getValue() {
        return value;
    }
}
