/*
 * Holds one thesaurus term string and always reports the SINGLE term type for it.
 */
package com.minetra.xquery.fts.search;

import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;

public class SingleTermImpl implements MinetraThesaurusHandlerIf.SingleTerm
{
    private final String value;
    
    public SingleTermImpl(String value)
    {
        this.value = value;
    }

    public MinetraThesaurusHandlerIf.TermsType getTermType()
    {
        return MinetraThesaurusHandlerIf.TermsType.SINGLE;
    }

    public String getValue()
    {
        return value;
    }

    
}
