/*
 * Marks where a full-text query matches inside a plain text and streams the text to a handler as
 * alternating plain and matching pieces. The query is parsed with the given analyzer, or a
 * MinetraStandardAnalyzer when none is given. The text is tokenized once into a cached stream.
 * That stream builds a one-text index, which the query uses to collect the terms it matches.
 * handleTokens then replays the same cached tokens, sending each gap and each token to the handler
 * between start and finish. The same class also checks queries without running them and builds
 * wildcard patterns.
 */
package com.minetra.util;

import com.minetra.core.index.FullTextIndexLookup;
import com.minetra.core.index.SingleTermFullTextIndex;
import com.minetra.core.index.fts.TermUtil;
import com.minetra.core.index.fts.MinetraStandardAnalyzer;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraFtsTextHandlerIf;
import com.minetra.util.interfaces.MinetraFtsUtilIf;
import com.minetra.xquery.fts.queryparser.ParseException;
import com.minetra.xquery.fts.queryparser.QueryParser;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.fts.search.WildcardTermEnum;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CachingTokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public final class MinetraFtsUtil implements MinetraFtsUtilIf {

  public void getTextAndTerms(String text, String queryString, Analyzer analyzer, MinetraFtsTextHandlerIf handler) {
    getTextAndTerms(text, queryString, analyzer, handler, false);
  }

  /**
   * handler.start runs before parsing, so a parse failure leaves the handler started with no
   * finish call.
   */
  public void getTextAndTerms(String text, String queryString, Analyzer analyzer, MinetraFtsTextHandlerIf handler, boolean analyzeWildcards) {
    handler.start();
    if (analyzer == null) {
      analyzer = new MinetraStandardAnalyzer();
    }

    String conjunction = null;
    Query query;
    try {
      query = QueryParser.parse(queryString, analyzer, conjunction, analyzeWildcards, null);
    } catch (ParseException e) {
      throw new MinetraException(4001, e);
    }
    TokenStream ts = analyzer.tokenStream(null, new StringReader(text));
    // The caching filter records tokens while the index is built from them, so that handleTokens
    // can reset and replay the same tokens. A raw stream would already be used up.
    TokenStream cachedTokenStream = new CachingTokenFilter(ts);
    FullTextIndexLookup index = SingleTermFullTextIndex.createFromTokenStream(cachedTokenStream);
    
    Set<String> terms = new HashSet<String>();
    // Fills terms with the index terms the query matches; each token's term is looked up in this
    // set.
    query.getTerms(index, terms);
    
    try {
      handleTokens(text, handler, cachedTokenStream, terms);
    } catch (IOException e) {
      throw new MinetraException(2006, e);
    }
  }

  /**
   * Example: with text "a cat sat", tokens cat (2,5) and sat (6,9), and cat's term in terms, the
   * handler gets text("a "), term("cat"), text(" "), text("sat"), then finish.
   */
  private void handleTokens(String text, MinetraFtsTextHandlerIf handler, TokenStream cachedTokenStream, Set<String> terms) throws IOException {
    cachedTokenStream.reset();
    CharTermAttribute termAttribute = (CharTermAttribute) cachedTokenStream.getAttribute(CharTermAttribute.class);
    OffsetAttribute offsetAttribute = (OffsetAttribute)cachedTokenStream.getAttribute(OffsetAttribute.class);
    int lastEndOffset = 0;
    while(cachedTokenStream.incrementToken()) {
      if (offsetAttribute != null) {
        int startOffset = offsetAttribute.startOffset();
        int endOffset = offsetAttribute.endOffset();
        // Whatever lies between two tokens, such as spaces or punctuation the analyzer dropped, is
        // passed on as plain text, so the pieces rebuild the whole input.
        if (startOffset > lastEndOffset) {
          handler.text(text.substring(lastEndOffset, startOffset));
        }
        if (termAttribute != null) {
          // The piece comes from the original text by offset, not from the analyzed term, so the
          // handler sees the characters as written.
          String tokenText = text.substring(startOffset, endOffset);
          if (terms.contains(TermUtil.getTerm(termAttribute))) {
            handler.term(tokenText);
          } else {
            handler.text(tokenText);
          }
        }
        lastEndOffset = endOffset;
      }
    }
    // Sends the text after the last token; when no token had offsets, this is the whole text.
    if (lastEndOffset < text.length()) {
      handler.text(text.substring(lastEndOffset));
    }
    handler.finish();
  }
  
  /* (non-Javadoc)
   * @see com.minetra.util.interfaces.MinetraFtsUtilIf#validateQuery(java.lang.String, org.apache.lucene.analysis.Analyzer, boolean)
   */
  public void validateQuery(String queryString, Analyzer analyzer, boolean analyzeWildcards) {
    if (analyzer == null) {
      analyzer = new MinetraStandardAnalyzer();
    }

    Query query;
    try {
      query = QueryParser.parse(queryString, analyzer, null, analyzeWildcards, null);
    } catch (ParseException e) {
      throw new MinetraException(4001, e);
    }

    // Parsing alone accepts the query here; validate applies the query's own further checks.
    query.validate();
  }

  /* (non-Javadoc)
   * @see com.minetra.util.interfaces.MinetraFtsUtilIf#compilePattern(java.lang.String)
   */
  public Pattern compilePattern(String pattern) {
    // The pattern is only stored; each match call compares a term against it with wildcard rules.
    return new PatternImpl(pattern);
  }

  
  private static final class PatternImpl implements Pattern {
    private final String pattern;

    private PatternImpl(String pattern) {
      this.pattern = pattern;
    }

    /* (non-Javadoc)
     * @see com.minetra.util.interfaces.MinetraFtsUtilIf.Pattern#match(java.lang.String)
     */
    public boolean match(String term) {
      return WildcardTermEnum.wildcardEquals(pattern, term);
    }
  }

}
