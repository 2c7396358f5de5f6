package com.minetra.lucene.xqft;

import com.minetra.core.Loggers;
import com.minetra.core.index.TermWithPosition;
import com.minetra.error.MinetraException;
import com.minetra.lucene.fulltext.SpanFuzzyQuery;
import com.minetra.lucene.fulltext.SpanPhraseQuery;
import com.minetra.lucene.fulltext.SpanPositionalFilterQuery;
import com.minetra.lucene.fulltext.SpanTimesFilterQuery;
import com.minetra.lucene.LuceneProperties;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.util.MessageHelper;
import com.minetra.util.Pair;
import com.minetra.xquery.fts.search.AmbiguousQuery;
import com.minetra.xquery.fts.search.BooleanQuery;
import com.minetra.xquery.fts.search.FullTextTokenQuery;
import com.minetra.xquery.fts.search.FullTextTokenQueryWithOffset;
import com.minetra.xquery.fts.search.MildNotQuery;
import com.minetra.xquery.fts.search.PhraseQuery;
import com.minetra.xquery.fts.search.PositionalFilterQuery;
import com.minetra.xquery.fts.search.PositionalQuery;
import com.minetra.xquery.fts.search.QueryType;
import com.minetra.xquery.fts.search.TimesFilterQuery;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanOrQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.slf4j.Logger;

/**
 * This class will convert MinetraQuery Objects into Lucene Queries, for the
 * positional query, it will return SpanNearQuery
 */
public final class LuceneQueryFactory {

  /**
   * Logger for the multiPathQuery mechanism.
   */
  private static final Logger LOGGER = Loggers.getQueryLogger();

  /**
   * Used to revert Strings (used to reverted Term)
   */
  public static final char REVERT_START_MARKER = (char) 1;

  /**
   * Used to mark the rotate position of Term
   */
  public static final char ROTATE_MARKER = (char) 0;

  /**
   * Used to replace the wildcards "*" with ".*" which is supported by Lucene
   * Query
   */
  private static final String WILDCARD_STRING_REPLACEMENT = ".*";

  /**
   * Used to replace the wildcard "?" with "." which is supported by Lucene
   * Query
   */
  private static final char WILDCARD_CHAR_REPLACEMENT = '.';

  /**
   * Used to replace the wildcard ".?"
   */
  private static final String WILDCARD_OPTIONAL_CHAR_REPLACEMENT = ".?";

  /**
   * Used to replace the wildcard ".+"
   */
  private static final String WILDCARDS_NONE_EMPTY_STRING_REPLACEMENT = ".+";

  /**
   * Used to replace the ".{}" representing a range of characters with {3,5} or
   * {3}
   */
  private static final String WILDCARDS_DOT_AND_LEFT_CURLY_BRACE_RANGE_STRING = ".{";

  /**
   * Used to replace the ".{}" representing a range of characters with {3,5} or
   * {3}
   */
  private static final String WILDCARDS_RIGHT_CURLY_BRACE_RANGE_STRING = "}";

  /**
   * Used to replace the ".{}" representing a range of characters with {3,5} or
   * {3}
   */
  private static final String WILDCARDS_COMMA_RANGE_STRING = ",";

  private LuceneQueryFactory() {
  }

  /**
   * Convert the MinetraQuery objects into Lucene Query objects.
   * 
   * @param minetraQuery
   *          , minetra query object
   * @param ftFieldName
   *          , fulltext index field name in Lucene
   * @param includeStartEndFlags
   *          , whether the start end flags has been enabled in Minetra
   * @param externalIndex
   *          , for getting index settings
   * @param forSpan
   *          whether for span query
   * @param maxDoc
   *          maximal doc freq for regex query
   * 
   * @return Lucene Query
   */
  public static Query convertQueryObject(com.minetra.xquery.fts.search.Query minetraQuery, String ftFieldName,
      boolean includeStartEndFlags, boolean leadingWildcard, LuceneExternalIndex externalIndex, int maxDoc,
      boolean forSpan) {
    Query result;
    switch (minetraQuery.getQueryType()) {
    case TERM:
    case PREFIX:
    case WILDCARD:
    case FUZZY:
      result = convertTermWithWildcards((FullTextTokenQuery) minetraQuery, ftFieldName, leadingWildcard, externalIndex,
          maxDoc, forSpan);
      break;
    case PHRASE:
      result = convertPhrase((PhraseQuery) minetraQuery, ftFieldName, leadingWildcard, externalIndex, maxDoc);
      break;
    case BOOLEAN:
      result = convertBoolean((BooleanQuery) minetraQuery, ftFieldName, includeStartEndFlags, leadingWildcard,
          externalIndex, maxDoc, forSpan);
      break;
    case MILD_NOT:
      result = convertMildNot((MildNotQuery) minetraQuery, ftFieldName, includeStartEndFlags, leadingWildcard,
          externalIndex, maxDoc);
      break;
    case POSITIONAL_FILTER:
      result = convertPositionalFilterQuery((PositionalFilterQuery) minetraQuery, ftFieldName, includeStartEndFlags,
          leadingWildcard, externalIndex, maxDoc);
      break;
    case TIMES_FILTER:
      result = convertTimesFilterQuery((TimesFilterQuery) minetraQuery, ftFieldName, includeStartEndFlags,
          leadingWildcard, externalIndex, maxDoc);
      break;
    case AMBIGUOUS:
      result = convertAmbiguousQuery((AmbiguousQuery) minetraQuery, ftFieldName, externalIndex, false);
      break;
    default:
      throw new MinetraException(2, MessageHelper.getFullMessage("UNKNOWN_QUERY"), String.valueOf(minetraQuery
          .getQueryType()));
    }
    result.setBoost(minetraQuery.getBoost());
    return result;
  }

  /**
   * Convert the given ambiguous query.
   * 
   * @param query
   *          Ambiguous query
   * @param field
   *          Field name
   * @param externalIndex
   *          index values
   * @param forSpan
   *          whether for span query
   * @return Lucene Query
   */
  public static Query convertAmbiguousQuery(AmbiguousQuery query, String field, LuceneExternalIndex externalIndex,
      boolean forSpan) {
    List<TermWithPosition> termList = query.getXdbTerms();
    if (forSpan) {
      SpanOrQuery result = new SpanOrQuery(new SpanQuery[0]);
      for (TermWithPosition xdbTerm : termList) {
        String token = xdbTerm.getToken();
        float fuzzyValue = query.getFuzzyValue();
        if (fuzzyValue == Float.MIN_VALUE) {
          result.addClause(new SpanTermQuery(new Term(field, token)));
        } else {
          LuceneProperties luceneProperties = externalIndex.getServer().getLuceneProperties();
          result.addClause(new SpanFuzzyQuery(new Term(field, token), fuzzyValue, luceneProperties
              .getFuzzyQueryPrefixLength(), luceneProperties.getFuzzyTermsExpandedNumber()));
        }
      }
      return result;
    } else {
      org.apache.lucene.search.BooleanQuery result = new org.apache.lucene.search.BooleanQuery();
      for (TermWithPosition xdbTerm : termList) {
        String token = xdbTerm.getToken();
        float fuzzyValue = query.getFuzzyValue();
        if (fuzzyValue == Float.MIN_VALUE) {
          result.add(new TermQuery(new Term(field, token)), BooleanClause.Occur.SHOULD);
        } else {
          LuceneProperties luceneProperties = externalIndex.getServer().getLuceneProperties();
          result.add(new FuzzyQuery(new Term(field, token), fuzzyValue, luceneProperties.getFuzzyQueryPrefixLength(),
              luceneProperties.getFuzzyTermsExpandedNumber()), BooleanClause.Occur.SHOULD);
        }
      }
      return result;
    }
  }

  /**
   * Check if a term is a suffix
   * 
   * @param term
   *          , token of the term
   * @return true if the term is a suffix, otherwise false
   */
  private static boolean termIsSuffix(String term) {
    return term.indexOf('\ufffe') == -1 && term.indexOf('\u0004') == -1
        && term.indexOf(REVERT_START_MARKER) == -1 && term.indexOf('\u0002') == -1
        && term.indexOf('\uffff') == 0 && term.substring(1, term.length()).indexOf('\uffff') == -1;
  }

  /**
   * Convert normal Term or Term with wildcards to corresponding Lucene
   * objects(TermQuery/PrefixQuery/RegexQuery)
   * 
   * @param t
   *          , FullTextTokenQuery Object
   * @param ftFieldName
   *          , fulltext index field name in Lucene
   * @param externalIndex
   *          , for getting index settings
   * @param maxDoc
   *          maximal doc freq for regex query
   * @param forSpan
   *          whether for span query
   * @return a TermQuery, or PrefixQuery or a RegexQuery
   */
  public static Query convertTermWithWildcards(FullTextTokenQuery t, String ftFieldName, boolean leadingWildcard,
      LuceneExternalIndex externalIndex, int maxDoc, boolean forSpan) {
    LOGGER.debug("try to convert Query {}", t.getToken());
    String indexVersion = externalIndex.getVersion();
    String term = t.getToken();
    Pair<String, Boolean> result = replaceWildcards(term);
    String token = result.first;
    boolean existsWildcard = result.second;
    if (t.getQueryType() == QueryType.FUZZY) {
      com.minetra.xquery.fts.search.FuzzyQuery fuzzyQuery = (com.minetra.xquery.fts.search.FuzzyQuery) t;
      LuceneProperties luceneProperties = externalIndex.getServer().getLuceneProperties();
      Query tQuery;
      if (forSpan) {
        tQuery = new SpanFuzzyQuery(new Term(ftFieldName, token), fuzzyQuery.getMinimumSimilarity(), luceneProperties
            .getFuzzyQueryPrefixLength(), luceneProperties.getFuzzyTermsExpandedNumber());
      } else {
        tQuery = new FuzzyQuery(new Term(ftFieldName, token), fuzzyQuery.getMinimumSimilarity(), luceneProperties
            .getFuzzyQueryPrefixLength(), luceneProperties.getFuzzyTermsExpandedNumber());
      }
      LOGGER.debug("The query is a FuzzyQuery: {}", tQuery);
      return tQuery;
    } else {
      // 1.0 version
      if ("1.0".equals(indexVersion)) {
        Query tQuery;
        if (existsWildcard) {
          if (termIsPrefix(term)) {
            // term with a single tail *, open prefix Query
            // eg: kaba*
            if (forSpan) {
              tQuery = new SpanPrefixQuery(new Term(ftFieldName, term.substring(0, term.length() - 1)), externalIndex
                  .getServer().getLuceneProperties().getMaxTermExpanded(), maxDoc);
            } else {
              tQuery = new LucenePrefixQuery(new Term(ftFieldName, term.substring(0, term.length() - 1)),
                  externalIndex.getServer().getLuceneProperties().getMaxTermExpanded(), maxDoc);
            }
            LOGGER.debug("The query is a PrefixQuery: {}", tQuery);
            // term with a single head *, search the reversed
            // term as a prefix among the reversed fields
            // eg: *aba
          } else if (termIsSuffix(term) && leadingWildcard) {
            if (forSpan) {
              tQuery = new SpanPrefixQuery(new Term(ftFieldName, new StringBuilder(term.substring(1, term.length()))
                  .append(REVERT_START_MARKER).reverse().toString()), externalIndex.getServer()
                  .getLuceneProperties().getMaxTermExpanded(), maxDoc);
            } else {
              tQuery = new LucenePrefixQuery(new Term(ftFieldName, new StringBuilder(term.substring(1, term.length()))
                  .append(REVERT_START_MARKER).reverse().toString()), externalIndex.getServer()
                  .getLuceneProperties().getMaxTermExpanded(), maxDoc);
            }
            LOGGER.debug("The query is a PrefixQuery: search for reversed field {} ", tQuery);
          } else {
            if (forSpan) {
              tQuery = new SpanRegexQuery(new Term(ftFieldName, token), externalIndex.getServer()
                  .getLuceneProperties().getMaxTermExpanded(), maxDoc);
            } else {
              tQuery = new LuceneRegexQuery(new Term(ftFieldName, token), externalIndex.getServer()
                  .getLuceneProperties().getMaxTermExpanded(), maxDoc);
            }
            LOGGER.debug("The query is a RegexQuery: {}", tQuery);
          }
        } else {
          if (forSpan) {
            tQuery = new SpanTermQuery(new Term(ftFieldName, token));
          } else {
            tQuery = new TermQuery(new Term(ftFieldName, token));
          }
          LOGGER.debug("The query is a normal TermQuery: {}", tQuery);
        }
        return tQuery;
      } else {
        Query tQuery;
        if (existsWildcard) {
          if (leadingWildcard) {
            tQuery = useLeadingWildcardIndex(ftFieldName, term, externalIndex, maxDoc, forSpan);
            LOGGER.debug("The query is a leadingWildcard query: {}", tQuery);
          } else {
            // May be a term which has a tail * in the end, for this case, we can
            // use Lucene PrefixQuery
            if (termIsPrefix(term)) {
              if (forSpan) {
                tQuery = new SpanPrefixQuery(new Term(ftFieldName, term.substring(0, term.length() - 1)), externalIndex
                    .getServer().getLuceneProperties().getMaxTermExpanded(), maxDoc);
              } else {
                tQuery = new LucenePrefixQuery(new Term(ftFieldName, term.substring(0, term.length() - 1)),
                    externalIndex.getServer().getLuceneProperties().getMaxTermExpanded(), maxDoc);
              }
              LOGGER.debug("The query is a PrefixQuery: {}", tQuery);
            } else {
              LuceneProperties props = externalIndex.getServer().getLuceneProperties();
              tQuery = reWriteWildcardQuery(ftFieldName, token, props.getMaxTermExpanded(), maxDoc, forSpan);
            }
          }
        } else {
          if (forSpan) {
            tQuery = new SpanTermQuery(new Term(ftFieldName, token));
          } else {
            tQuery = new TermQuery(new Term(ftFieldName, token));
          }
          LOGGER.debug("The query is a normal TermQuery: {}", tQuery);
        }
        return tQuery;
      }
    }
  }

  /**
   * Re-write wildcard query, we still use the Lucene PrefixQuery if possible,
   * other wise, we use RegexQuery.
   * 
   * @param field
   *          , field name
   * @param token
   *          , token of the term
   * @param num
   *          , maximal number of expanded terms
   * @param maxDoc
   *          maximal doc freq for regex query
   * @param forSpan
   *          whether for span query
   * @return the re-written query
   */
  private static Query reWriteWildcardQuery(String field, String token, int num, int maxDoc, boolean forSpan) {
    if (canRewriteToPrefixQuery(token)) {
      LOGGER.debug("Lucene PrefixQuery with field: {} with token: {}", field, token);
      if (forSpan) {
        return new SpanPrefixQuery(new Term(field, token.substring(0, token.length()
            - (WILDCARD_STRING_REPLACEMENT.length() + 1 + WILDCARD_STRING_REPLACEMENT.length()))), num, maxDoc);
      }
      return new LucenePrefixQuery(new Term(field, token.substring(0, token.length()
          - (WILDCARD_STRING_REPLACEMENT.length() + 1 + WILDCARD_STRING_REPLACEMENT.length()))), num, maxDoc);
    } else {
      LOGGER.debug("Lucene Regex query with field: {} with token: {} with expanded num: {} with maxFreq: {}", new Object[] { field, token, Integer.valueOf(num), Integer.valueOf(maxDoc) });
      if (forSpan) {
        return new SpanRegexQuery(new Term(field, token), num, maxDoc);
      }
      return new LuceneRegexQuery(new Term(field, token), num, maxDoc);
    }
  }

  /**
   * Check if can re-write the query to prefixQuery, we still use the Lucene
   * PrefixQuery if possible, other wise, we use RegexQuery.
   * 
   * @param term
   *          , term
   * @return boolean flag
   */
  private static boolean canRewriteToPrefixQuery(String term) {
    boolean canRewriteToPrefix = false;
    if (term.indexOf(WILDCARD_OPTIONAL_CHAR_REPLACEMENT) == -1
        && term.indexOf(WILDCARDS_NONE_EMPTY_STRING_REPLACEMENT) == -1
        && term.indexOf(WILDCARDS_DOT_AND_LEFT_CURLY_BRACE_RANGE_STRING) == -1
        && term.indexOf(WILDCARDS_RIGHT_CURLY_BRACE_RANGE_STRING) == -1
        && term.indexOf(WILDCARDS_COMMA_RANGE_STRING) == -1
        && term.endsWith(WILDCARD_STRING_REPLACEMENT + ROTATE_MARKER + WILDCARD_STRING_REPLACEMENT)) {
      canRewriteToPrefix = true;
    }
    if (!canRewriteToPrefix) {
      return false;
    } else {
      return term.substring(0,
          term.length() - (WILDCARD_STRING_REPLACEMENT.length() + 1 + WILDCARD_STRING_REPLACEMENT.length()))
          .indexOf(WILDCARD_STRING_REPLACEMENT) == -1
          && term.substring(0,
              term.length() - (WILDCARD_STRING_REPLACEMENT.length() + 1 + WILDCARD_STRING_REPLACEMENT.length()))
              .indexOf(WILDCARD_CHAR_REPLACEMENT) == -1;
    }
  }

  /**
   * Evaluate the term, the heavier the term is, the more accurate the term is.
   * Only the part before the first "?" or "*" wildcard counts: each rotate
   * marker weighs 1, every other character weighs 2.
   * 
   * @param term
   *          string to be evaluated
   * @return an int that indicate the weight
   */
  private static int evaluate(String term) {
    int eval = 0;
    for (int i = 0; i < term.length(); ++i) {
      int c = term.charAt(i);
      if (c == ROTATE_MARKER) {
        eval += 1;
      } else if (c != '\ufffe' && c != '\uffff') {
        eval += 2;
      } else {
        break;
      }
    }
    return eval;
  }

  /**
   * Derive the list of rotations of the term, each rotation having the rotate
   * marker at its rotate position, followed by the original term.
   * 
   * @param origTerm
   *          original term
   * @return list of rotated term
   */
  public static List<String> rotatedTermList(String origTerm) {
    int len = origTerm.length() + 1;
    String doubleTerm = ROTATE_MARKER + origTerm + ROTATE_MARKER + origTerm;
    List<String> termList = new ArrayList<String>(len);
    for (int i = 0; i < len; ++i) {
      termList.add(doubleTerm.substring(i, i + len));
    }
    termList.add(origTerm);
    return termList;
  }

  /**
   * Given a wildcard term, pick the rotation with the heaviest leading part
   * and create a TermQuery/PrefixQuery/RegexQuery for it according to the
   * wildcards left in that rotation.
   * 
   * @param wildcardTerm
   *          Wildcard Term
   * @param ftFieldName
   *          , fulltext index field name in Lucene
   * @param externalIndex
   *          , for getting index settings
   * @param forSpan
   *          whether for span query
   * @param maxDoc
   *          maximal doc freq for regex query
   * @return Query
   */
  private static Query useLeadingWildcardIndex(String ftFieldName, String wildcardTerm, LuceneExternalIndex externalIndex,
      int maxDoc, boolean forSpan) {
    // Find the rotation with the highest weight
    List<String> rotatedTermList = rotatedTermList(wildcardTerm);
    String bestTerm = rotatedTermList.get(0);
    int bestEval = evaluate(bestTerm);
    for (int i = 1; i < rotatedTermList.size(); ++i) {
      String term = rotatedTermList.get(i);
      int eval = evaluate(term);
      if (eval > bestEval) {
        bestEval = eval;
        bestTerm = term;
      }
    }
    boolean noCharWildcard = bestTerm.indexOf('\ufffe') == -1;
    boolean noRangeWildcard = bestTerm.indexOf('\u0002') == -1;
    boolean noNoneEmptyStringWildcard = bestTerm.indexOf('\u0001') == -1;
    boolean noOptionalCharWildcard = bestTerm.indexOf('\u0004') == -1;
    if (noCharWildcard && noRangeWildcard && noNoneEmptyStringWildcard && noOptionalCharWildcard) {
      int star = bestTerm.indexOf('\uffff');
      if (star == -1) {
        // Then it is definitely a TermQuery
        if (forSpan) {
          return new SpanTermQuery(new Term(ftFieldName, bestTerm));
        } else {
          return new TermQuery(new Term(ftFieldName, bestTerm));
        }
      }
      int last = bestTerm.length() - 1;
      if (star == last) {
        // Then it is definitely a PrefixQuery
        if (forSpan) {
          return new SpanPrefixQuery(new Term(ftFieldName, bestTerm.substring(0, last)), externalIndex.getServer().getLuceneProperties()
              .getMaxTermExpanded(), maxDoc);
        } else {
          return new LucenePrefixQuery(new Term(ftFieldName, bestTerm.substring(0, last)), externalIndex.getServer().getLuceneProperties()
              .getMaxTermExpanded(), maxDoc);
        }
      }
    }
    LuceneProperties props = externalIndex.getServer().getLuceneProperties();
    return reWriteWildcardQuery(ftFieldName, replaceWildcards(bestTerm).first, props.getMaxTermExpanded(), maxDoc, forSpan);
  }

  /**
   * Check if a term is a prefix
   * 
   * @param term
   *          , term of the token.
   * @return true if the term is a prefix, otherwise false
   */
  private static boolean termIsPrefix(String term) {
    return term.indexOf('\ufffe') == -1 && term.indexOf('\u0004') == -1
        && term.indexOf(REVERT_START_MARKER) == -1 && term.indexOf('\u0002') == -1
        && term.indexOf('\uffff') == term.length() - 1;
  }

  /**
   * Check if any of the terms is a suffix
   * 
   * @param terms
   *          Array of terms to be checked
   * @return true if a term is a suffix, otherwise false
   */
  private static boolean hasTermIsSuffix(List<FullTextTokenQueryWithOffset> terms) {
    for (Object term2 : terms) {
      FullTextTokenQuery term = (FullTextTokenQuery) term2;
      if (term.getQueryType() != QueryType.AMBIGUOUS && termIsSuffix(term.getToken())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Check if there is no prefix among terms
   * 
   * @param terms
   *          the terms to be checked.
   * @return true if there is no prefix among the terms, otherwise false
   */
  private static boolean noTermIsPrefix(List<FullTextTokenQueryWithOffset> terms) {
    for (Object term2 : terms) {
      FullTextTokenQuery term = (FullTextTokenQuery) term2;
      if (term.getQueryType() != QueryType.AMBIGUOUS && termIsPrefix(term.getToken())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Convert a PhraseQuery with its terms into a SpanPhraseQuery whose clauses
   * are span queries. To support wildCard & leadingWildCard search, this code
   * will convert every term to the matching span query.
   * 
   * @param p
   *          the minetra PhraseQuery
   * @param ftFieldName
   *          , fulltext index field name in Lucene
   * @param externalIndex
   *          , for getting index settings
   * @param maxDoc
   *          maximal doc freq for regex query
   * @return a Lucene Span Query
   */
  public static Query convertPhrase(PhraseQuery p, String ftFieldName, boolean leadingWildcard,
      LuceneExternalIndex externalIndex, int maxDoc) {
    LOGGER.debug("phrase query {}", p);
    String indexVersion = externalIndex.getVersion();
    List<FullTextTokenQueryWithOffset> terms = p.getTerms();
    int[] offsets = new int[terms.size()];
    SpanQuery[] multiTerms = new SpanQuery[terms.size()];
    int slop = p.getSlop();
    int i = 0;
    String field = ftFieldName + "";
    if ("1.0".equals(indexVersion)) {
      if (leadingWildcard && hasTermIsSuffix(terms) && noTermIsPrefix(terms)) {
        for (FullTextTokenQueryWithOffset ftTerm : terms) {
          offsets[i] = ftTerm.getOffset();
          if (ftTerm.getQueryType() == QueryType.AMBIGUOUS) {
            multiTerms[i] = makeSpanOrClauses(field, (AmbiguousQuery) ftTerm.getQuery(), true, externalIndex);
          } else if (ftTerm.getQueryType() == QueryType.FUZZY) {
            com.minetra.xquery.fts.search.FuzzyQuery fuzzyQuery = (com.minetra.xquery.fts.search.FuzzyQuery) ftTerm
                .getQuery();
            LuceneProperties luceneProperties = externalIndex.getServer().getLuceneProperties();
            multiTerms[i] = new SpanFuzzyQuery(new Term(ftFieldName, ftTerm.getToken()), fuzzyQuery
                .getMinimumSimilarity(), luceneProperties.getFuzzyQueryPrefixLength(), luceneProperties
                .getFuzzyTermsExpandedNumber());
          } else {
            String term = ftTerm.getToken();
            Pair<String, Boolean> result = replaceWildcards(term);
            String token = result.first;
            boolean hasWildcard = result.second;
            if (hasWildcard && termIsSuffix(term)) {
              multiTerms[i] = new SpanPrefixQuery(new Term(field, new StringBuilder(term
                  .substring(1, term.length())).append(REVERT_START_MARKER).reverse().toString()),
                  externalIndex.getServer().getLuceneProperties().getMaxTermExpanded(), maxDoc);
            } else {
              multiTerms[i] = new SpanTermQuery(new Term(field, new StringBuilder(token).append(REVERT_START_MARKER)
                  .reverse().toString()));
            }
          }
          i++;
        }
      } else {
        for (FullTextTokenQueryWithOffset ftTerm : terms) {
          offsets[i] = ftTerm.getOffset();
          if (ftTerm.getQueryType() == QueryType.AMBIGUOUS) {
            multiTerms[i] = makeSpanOrClauses(field, (AmbiguousQuery) ftTerm.getQuery(), false, externalIndex);
          } else if (ftTerm.getQueryType() == QueryType.FUZZY) {
            com.minetra.xquery.fts.search.FuzzyQuery fuzzyQuery = (com.minetra.xquery.fts.search.FuzzyQuery) ftTerm
                .getQuery();
            LuceneProperties luceneProperties = externalIndex.getServer().getLuceneProperties();
            multiTerms[i] = new SpanFuzzyQuery(new Term(ftFieldName, ftTerm.getToken()), fuzzyQuery
                .getMinimumSimilarity(), luceneProperties.getFuzzyQueryPrefixLength(), luceneProperties
                .getFuzzyTermsExpandedNumber());
          } else {
            String term = ftTerm.getToken();
            Pair<String, Boolean> result = replaceWildcards(term);
            String token = result.first;
            boolean existsWildcard = result.second;
            if (existsWildcard) {
              if (termIsPrefix(term)) {
                multiTerms[i] = new SpanPrefixQuery(new Term(field, term.substring(0, term.length() - 1)),
                    externalIndex.getServer().getLuceneProperties().getMaxTermExpanded(), maxDoc);
              } else {
                multiTerms[i] = new SpanRegexQuery(new Term(field, token), externalIndex.getServer()
                    .getLuceneProperties().getMaxTermExpanded(), maxDoc);
              }
            } else {
              multiTerms[i] = new SpanTermQuery(new Term(field, result.first));
            }
          }
          i++;
        }
      }
    } else {
      if (leadingWildcard) {
        for (FullTextTokenQueryWithOffset ftTerm : terms) {
          offsets[i] = ftTerm.getOffset();
          if (ftTerm.getQueryType() == QueryType.AMBIGUOUS) {
            multiTerms[i] = makeSpanOrClauses(field, (AmbiguousQuery) ftTerm.getQuery(), true, externalIndex);
          } else if (ftTerm.getQueryType() == QueryType.FUZZY) {
            com.minetra.xquery.fts.search.FuzzyQuery fuzzyQuery = (com.minetra.xquery.fts.search.FuzzyQuery) ftTerm
                .getQuery();
            LuceneProperties luceneProperties = externalIndex.getServer().getLuceneProperties();
            multiTerms[i] = new SpanFuzzyQuery(new Term(ftFieldName, ftTerm.getToken()), fuzzyQuery
                .getMinimumSimilarity(), luceneProperties.getFuzzyQueryPrefixLength(), luceneProperties
                .getFuzzyTermsExpandedNumber());
          } else {
            String term = ftTerm.getToken();
            Pair<String, Boolean> result = replaceWildcards(term);
            String token = result.first;
            boolean hasWildcard = result.second;
            if (hasWildcard) {
              multiTerms[i] = (SpanQuery) useLeadingWildcardIndex(field, term, externalIndex, maxDoc, true);
            } else {
              multiTerms[i] = new SpanTermQuery(new Term(field, token));
            }
          }
          i++;
        }
      } else {
        for (FullTextTokenQueryWithOffset ftTerm : terms) {
          offsets[i] = ftTerm.getOffset();
          if (ftTerm.getQueryType() == QueryType.AMBIGUOUS) {
            multiTerms[i] = makeSpanOrClauses(field, (AmbiguousQuery) ftTerm.getQuery(), false, externalIndex);
          } else if (ftTerm.getQueryType() == QueryType.FUZZY) {
            com.minetra.xquery.fts.search.FuzzyQuery fuzzyQuery = (com.minetra.xquery.fts.search.FuzzyQuery) ftTerm
                .getQuery();
            LuceneProperties luceneProperties = externalIndex.getServer().getLuceneProperties();
            multiTerms[i] = new SpanFuzzyQuery(new Term(ftFieldName, ftTerm.getToken()), fuzzyQuery
                .getMinimumSimilarity(), luceneProperties.getFuzzyQueryPrefixLength(), luceneProperties
                .getFuzzyTermsExpandedNumber());
          } else {
            String term = ftTerm.getToken();
            Pair<String, Boolean> result = replaceWildcards(term);
            String token = result.first;
            boolean existsWildcard = result.second;
            if (existsWildcard) {
              if (termIsPrefix(term)) {
                multiTerms[i] = new SpanPrefixQuery(new Term(field, term.substring(0, term.length() - 1)),
                    externalIndex.getServer().getLuceneProperties().getMaxTermExpanded(), maxDoc);
              } else {
                LuceneProperties props = externalIndex.getServer().getLuceneProperties();
                multiTerms[i] = (SpanQuery) reWriteWildcardQuery(ftFieldName, token, props.getMaxTermExpanded(),
                    maxDoc, true);
              }
            } else {
              multiTerms[i] = new SpanTermQuery(new Term(field, result.first));
            }
          }
          i++;
        }
      }
    }
    // Create the instance of SpanNearQuery in our subclass
    SpanPhraseQuery snQuery = new SpanPhraseQuery(multiTerms, offsets, slop);
    LOGGER.debug("The PhraseQuery has been converted to : {}", snQuery);
    return snQuery;
  }

  /**
   * Helper method for converting lemma queries to SpanQuery.
   * 
   * @param field
   *          field name
   * @param term
   *          term token
   * @param fuzzyValue
   *          for fuzzy query
   * @param externalIndex
   *          index settings
   * @return converted SpanQuery
   */
  private static SpanQuery convertAmbiguousQuery(String field, String term, float fuzzyValue,
      LuceneExternalIndex externalIndex) {
    if (fuzzyValue == Float.MIN_VALUE) {
      return new SpanTermQuery(new Term(field, term));
    } else {
      LuceneProperties luceneProperties = externalIndex.getServer().getLuceneProperties();
      return new SpanFuzzyQuery(new Term(field, term), fuzzyValue, luceneProperties.getFuzzyQueryPrefixLength(),
          luceneProperties.getFuzzyTermsExpandedNumber());
    }
  }

  /**
   * Helper method for converting lemma queries to SpanQuery.
   * 
   * @param field
   *          field name
   * @param query
   *          AmbiguousQuery
   * @param leadingWildcard
   *          leadingWildcard
   * @param externalIndex
   *          index values
   * @return converted SpanOrQuery
   */
  private static SpanOrQuery makeSpanOrClauses(String field, AmbiguousQuery query, boolean leadingWildcard,
      LuceneExternalIndex externalIndex) {
    String indexVersion = externalIndex.getVersion();
    List<TermWithPosition> termList = query.getXdbTerms();
    SpanQuery[] clauses = new SpanQuery[termList.size()];
    int idx = 0;
    for (TermWithPosition xdbTerm : termList) {
      if (leadingWildcard) {
        if ("1.0".equals(indexVersion)) {
          clauses[idx] = convertAmbiguousQuery(field, new StringBuilder(xdbTerm.getToken()).append(
              REVERT_START_MARKER).reverse().toString(), query.getFuzzyValue(), externalIndex);
        } else {
          clauses[idx] = convertAmbiguousQuery(field, xdbTerm.getToken(), query.getFuzzyValue(), externalIndex);
        }
      } else {
        clauses[idx] = convertAmbiguousQuery(field, xdbTerm.getToken(), query.getFuzzyValue(), externalIndex);
      }
      idx++;
    }
    return new SpanOrQuery(clauses);
  }

  /**
   * Replace wildcards among a token to Lucene counterpart
   * 
   * @param term
   *          for translating
   * @return translated string with a boolean to check if any translations were
   *         done.
   */
  public static Pair<String, Boolean> replaceWildcards(String term) {
    StringBuilder sb = new StringBuilder();
    char[] termArray = term.toCharArray();
    boolean existsWildcard = false;
    for (int i = 0; i < termArray.length; i++) {
      char c = termArray[i];
      // wildcard markers: \u0001 one or more chars, \u0002 range start,
      // \u0004 optional char, \ufffe single char, \uffff any string
      switch (c) {
      case '\u0001':
        sb.append(WILDCARDS_NONE_EMPTY_STRING_REPLACEMENT);
        existsWildcard = true;
        break;
      case '\u0002':
        i += replaceRangeString(termArray, i, sb) - 1;
        existsWildcard = true;
        break;
      case '\u0004':
        sb.append(WILDCARD_OPTIONAL_CHAR_REPLACEMENT);
        existsWildcard = true;
        break;
      case '\ufffe':
        sb.append(".");
        existsWildcard = true;
        break;
      case '\uffff':
        sb.append(".*");
        existsWildcard = true;
        break;
      default:
        sb.append(c);
        break;
      }
    }
    return new Pair<String, Boolean>(sb.toString(), existsWildcard);
  }

  /**
   * @param termArray the characters to be used
   * @param pos the position in the termArray where the token string starts
   * @param sb the token string as StringBuilder to where the result will be attached
   * @return the length of the token string for this range string
   */
  private static int replaceRangeString(char[] termArray, int pos, StringBuilder sb) {
    int i = pos;
    boolean firstDelimeter = true; // the first delimiter gives the comma, the second closes the range
    boolean end = false;
    while (!end) {
      char c = termArray[i++];
      switch (c) {
      case '\u0002':
        sb.append(WILDCARDS_DOT_AND_LEFT_CURLY_BRACE_RANGE_STRING);
        break;
      case '\u0003':
        if (firstDelimeter) {
          sb.append(WILDCARDS_COMMA_RANGE_STRING);
          firstDelimeter = false;
        } else {
          sb.append(WILDCARDS_RIGHT_CURLY_BRACE_RANGE_STRING);
          end = true;
        }
        break;
      default:
        sb.append(c);
        break;
      }
    }
    return i - pos; // return length of string
  }

  /**
   * Convert a BooleanQuery with its BooleanClauses objects into a Lucene
   * BooleanQuery
   * 
   * @param query
   *          : The BooleanQuery to be converted
   * @param ftFieldName
   *          : fulltext index field name in Lucene
   * @param externalIndex
   *          , for getting index settings
   * @param forSpan
   *          whether for span query
   * @param maxDoc
   *          maximal doc freq for regex query
   * 
   * @return a Lucene BooleanQuery
   */
  public static Query convertBoolean(BooleanQuery query, String ftFieldName, boolean includeStartEndFlags,
      boolean leadingWildcard, LuceneExternalIndex externalIndex, int maxDoc, boolean forSpan) {
    List<com.minetra.xquery.fts.search.BooleanClause> clauses = query.getClauses();
    org.apache.lucene.search.BooleanQuery bQuery = new org.apache.lucene.search.BooleanQuery();
    for (com.minetra.xquery.fts.search.BooleanClause c : clauses) {
      Query q = convertQueryObject(c.getQuery(), ftFieldName, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc, forSpan);
      if (c.isProhibited()) {
        bQuery.add(q, BooleanClause.Occur.MUST_NOT);
        bQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
      } else if (c.isRequired()) {
        bQuery.add(q, BooleanClause.Occur.MUST);
      } else {
        bQuery.add(q, BooleanClause.Occur.SHOULD);
      }
    }
    LOGGER.debug("The query is a BooleanQuery: {}", bQuery.toString());
    return bQuery;
  }

  /**
   * Convert an MildNotQuery with its searchQuery and notInQuery into xdb
   * SpanMildNotQuery
   * 
   * @param m
   *          MinetraMildNotQuery to be converted
   * @param ftFieldName
   *          : fulltext index field name in Lucene
   * @param externalIndex
   *          , for getting index settings
   * 
   * @return a Xdb SpanMildNotQuery
   */
  public static SpanMildNotQuery convertMildNot(MildNotQuery m, String ftFieldName, boolean includeStartEndFlags,
      boolean leadingWildcard, LuceneExternalIndex externalIndex, int maxDoc) {
    LOGGER.debug("The query is an MildNotQuery: ");
    return new SpanMildNotQuery(convertSpan(m.getSearchQuery(), ftFieldName, includeStartEndFlags, leadingWildcard,
        externalIndex, maxDoc), convertSpan(m.getNotInQuery(), ftFieldName, includeStartEndFlags, leadingWildcard,
        externalIndex, maxDoc));
  }

  /**
   * Create a SpanPositionalFilterQuery by a given query that supports
   * positional filters.
   * 
   * @param p
   *          The given PositionalQuery
   * @param ftFieldName
   *          : fulltext index field name in Lucene
   * 
   * @return a SpanPositionalFilterQuery instance
   */
  public static SpanQuery convertPositionalFilterQuery(PositionalFilterQuery p, String ftFieldName,
      boolean includeStartEndFlags, boolean leadingWildcard, LuceneExternalIndex externalIndex, int maxDoc) {
    LOGGER.debug("The query is a PositionalFilterQuery: ");
    List<PositionalQuery> children = p.getQueries();
    SpanQuery[] multiTerms = new SpanQuery[children.size()];
    int i = 0;
    int minDistance = p.getMinDistanceFilter();
    int maxDistance = p.getMaxDistanceFilter();
    int window = p.getWindowFilter();
    boolean ordered = p.getOrderedFilter();
    boolean atStart = p.getAtStartFilter();
    boolean atEnd = p.getAtEndFilter();
    boolean entireContent = p.getEntireContentFilter();
    boolean isOwnPosFilters = p.isOwnPosFilters();

    for (PositionalQuery ftTerm : children) {
      multiTerms[i++] = convertSpan(ftTerm, ftFieldName, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc);
    }
    return new SpanPositionalFilterQuery(multiTerms, window, minDistance, maxDistance, ordered, atStart, atEnd,
        entireContent, isOwnPosFilters, includeStartEndFlags);
  }

  /**
   * Create a SpanTimesFilterQuery by a given query that supports times
   * filters.
   * 
   * @param tfq
   *          The given TimesFilterQuery
   * @param ftFieldName
   *          : fulltext index field name in Lucene
   * 
   * @return a SpanTimesFilterQuery instance
   */
  public static SpanQuery convertTimesFilterQuery(TimesFilterQuery tfq, String ftFieldName,
      boolean includeStartEndFlags, boolean leadingWildcard, LuceneExternalIndex externalIndex, int maxDoc) {
    LOGGER.debug("The query is a TimesFilterQuery: ");
    PositionalQuery query = tfq.getPositionalQuery();
    Pair<Integer, Integer> timesFilter = tfq.getTimesFilter();
    SpanQuery q = convertSpan(query, ftFieldName, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc);
    return new SpanTimesFilterQuery(q, timesFilter);
  }

  /**
   * Convert MinetraQuery Object into Lucene SpanQuery Object
   * 
   * @param minetraQuery
   *          , MinetraQuery Object
   * @param ftFieldName
   *          , fulltext index field name in Lucene
   * @param includeStartEndFlags
   *          , whether the start end flags are enabled in Minetra
   * @param externalIndex
   *          , for getting index settings
   * @param maxDoc
   *          maximal doc freq for regex query
   * 
   * @return a corresponding Lucene SpanQuery
   */
  public static SpanQuery convertSpan(com.minetra.xquery.fts.search.Query minetraQuery, String ftFieldName,
      boolean includeStartEndFlags, boolean leadingWildcard, LuceneExternalIndex externalIndex, int maxDoc) {
    switch (minetraQuery.getQueryType()) {
    case TERM:
    case PREFIX:
    case WILDCARD:
    case FUZZY:
      String indexVersion = externalIndex.getVersion();
      if ("1.0".equals(indexVersion)) {
        FullTextTokenQuery tokenQ = (FullTextTokenQuery) minetraQuery;
        String term = tokenQ.getToken();
        Pair<String, Boolean> result = replaceWildcards(term);
        String token = result.first;
        boolean existsWildcard = result.second;
        if (minetraQuery.getQueryType() == QueryType.FUZZY) {
          com.minetra.xquery.fts.search.FuzzyQuery fuzzyQuery = (com.minetra.xquery.fts.search.FuzzyQuery) minetraQuery;
          LuceneProperties luceneProperties = externalIndex.getServer().getLuceneProperties();
          return new SpanFuzzyQuery(new Term(ftFieldName, token), fuzzyQuery.getMinimumSimilarity(), luceneProperties
              .getFuzzyQueryPrefixLength(), luceneProperties.getFuzzyTermsExpandedNumber());
        } else {
          if (existsWildcard) {
            if (termIsPrefix(term)) {
              return new SpanPrefixQuery(new Term(ftFieldName, term.substring(0, term.length() - 1)), externalIndex
                  .getServer().getLuceneProperties().getMaxTermExpanded(), maxDoc);
            } else if (termIsSuffix(term) && leadingWildcard) {
              return new SpanPrefixQuery(new Term(ftFieldName, new StringBuilder(term
                  .substring(1, term.length())).append(REVERT_START_MARKER).reverse().toString()),
                  externalIndex.getServer().getLuceneProperties().getMaxTermExpanded(), maxDoc);
            } else {
              return new SpanRegexQuery(new Term(ftFieldName, token), externalIndex.getServer().getLuceneProperties()
                  .getMaxTermExpanded(), maxDoc);
            }
          } else {
            return new SpanTermQuery(new Term(ftFieldName, token));
          }
        }
      } else {
        return (SpanQuery) convertTermWithWildcards((FullTextTokenQuery) minetraQuery, ftFieldName, leadingWildcard,
            externalIndex, maxDoc, true);
      }
    case PHRASE:
      return (SpanNearQuery) convertPhrase((PhraseQuery) minetraQuery, ftFieldName, leadingWildcard, externalIndex, maxDoc);
    case MILD_NOT:
      return convertMildNot((MildNotQuery) minetraQuery, ftFieldName, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc);
    case POSITIONAL_FILTER:
      return convertPositionalFilterQuery((PositionalFilterQuery) minetraQuery, ftFieldName, includeStartEndFlags,
          leadingWildcard, externalIndex, maxDoc);
    case TIMES_FILTER:
      return convertTimesFilterQuery((TimesFilterQuery) minetraQuery, ftFieldName, includeStartEndFlags, leadingWildcard,
          externalIndex, maxDoc);
    case AMBIGUOUS:
      return (SpanQuery) convertAmbiguousQuery((AmbiguousQuery) minetraQuery, ftFieldName, externalIndex, true);
    default:
      throw new MinetraException(2, MessageHelper.getFullMessage("UNKNOWN_QUERY"), String.valueOf(minetraQuery
          .getQueryType()));
    }
  }
}
