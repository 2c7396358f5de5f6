/*
 * Wraps a list of strings as a phrase-type term set for the thesaurus handler interface, returning
 * the same list it was given.
 */
package com.minetra.xquery.fts.search;

import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;

import java.util.List;

public class PhraseTermsImpl implements MinetraThesaurusHandlerIf.PhraseTerms{

  private final List<String> values;

  public PhraseTermsImpl(List<String> values) {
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
