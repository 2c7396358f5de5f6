package com.minetra.xquery.fts.queryparser;

import com.minetra.core.index.TermWithPosition;
import com.minetra.core.index.fts.TermAttributeUtil;
import com.minetra.error.MinetraAnalyzerIOException;
import com.minetra.error.MinetraException;
import com.minetra.xquery.context.FunctionCallCache;
import com.minetra.xquery.fts.search.BooleanClause;
import com.minetra.xquery.fts.search.BooleanQuery;
import com.minetra.xquery.fts.search.FuzzyQuery;
import com.minetra.xquery.fts.search.PhraseQuery;
import com.minetra.xquery.fts.search.PrefixQuery;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.fts.search.WildcardQuery;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * Recursive-descent parser over the token kinds produced by QueryTokenManager. The static parse
 * method builds a fresh instance per query, so the token chain and choice-point marks never carry
 * over between queries.
 */
public class QueryParser implements QueryParserConstants {
    /**
     * Parses a query string.
     * @param query  Query string
     * @param analyzer  Analyzer used for the query terms
     * @param defaultOperator  "AND" or "OR"
     * @param analyzeWildcards  Whether or not to analyze the wildcard term(s)
     * @param tokenCache  Cache for analyzed terms, may be null
     * @return the result as a Query.
     * @throws ParseException if query parsing fails
     */
    public static Query parse(String query, Analyzer analyzer, String defaultOperator, boolean analyzeWildcards, FunctionCallCache tokenCache) throws ParseException {
        // The lexer reports bad characters with TokenMgrError, which is an Error. Wrapping it here
        // gives callers ParseException as the single failure type for malformed input.
        try {
            QueryParser parser = new QueryParser(analyzer, defaultOperator, analyzeWildcards, tokenCache);
            return parser.parseQuery(query);
        } catch (TokenMgrError tme) {
            throw new ParseException(tme.getMessage());
        }
    }

    private QueryParser(Analyzer analyzer, String defaultOperator, boolean analyzeWildcards, FunctionCallCache tokenCache) {
        // The empty reader only satisfies the stream constructor; parseQuery swaps in the real
        // input through ReInit before any token is read.
        this(new QueryCharStreamAdapter(new StringReader("")));
        this.analyzer = analyzer;
        this.tokenCache = tokenCache;

        // A null operator falls back to OR. Any value other than exactly "OR" or "AND"
        // (case-sensitive) fails with error 4001 before parsing starts.
        if (defaultOperator == null || "OR".equals(defaultOperator)) {
            this.defaultOperator = Operator.OR;
        } else if ("AND".equals(defaultOperator)) {
            this.defaultOperator = Operator.AND;
        } else {
            throw new MinetraException(MinetraException.FTS_QUERY_PARSE_ERROR, "fts-conjunction", defaultOperator);
        }
        this.analyzeWildcards = analyzeWildcards;
    }

    /** The default operator that parser uses to combine query terms */
    private Operator defaultOperator;

    private Analyzer analyzer;
    private boolean analyzeWildcards;
    private FunctionCallCache tokenCache;

    private final static int CONJ_NONE   = 0;
    private final static int CONJ_AND    = 1;
    private final static int CONJ_OR     = 2;

    private final static int MOD_NONE    = 0;
    private final static int MOD_NOT                 = 10;
    private final static int MOD_REQUIRED            = 11;

    private Query parseQuery(String query) throws ParseException, TokenMgrError {
        ReInit(new QueryCharStreamAdapter(new StringReader(query)));
        return parseQueryExpression();
    }

    /**
     * Called once per clause, in source order. AND and OR also change the required flag of the
     * clause already added, so clauses must be appended strictly in the order they were parsed.
     */
    private void addClause(List<BooleanClause> clauses, int conj, int mods, Query q) {

        // If this term is introduced by AND, make the preceding term required,
        // unless it's already prohibited
        if (clauses.size() > 0 && conj == CONJ_AND) {
            BooleanClause c = clauses.get(clauses.size() - 1);
            if (!c.isProhibited()) {
                c.setRequired(true);
            }
        }

        // Only under default AND; under default OR an OR leaves the preceding clause as it was.
        if (clauses.size() > 0 && defaultOperator == Operator.AND && conj == CONJ_OR) {
            // If this term is introduced by OR, make the preceding term optional,
            // unless it's prohibited (that means we leave -a OR b but +a OR b-->a OR b)
            // notice if the input is a OR b, first term is parsed as required; without
            // this modification a OR b would parsed as +a OR b
            BooleanClause c = clauses.get(clauses.size() - 1);
            if (!c.isProhibited()) {
                c.setRequired(false);
            }
        }

        // A null query only adjusts the preceding clause and adds nothing
        if (q == null) {
            return;
        }

        boolean required, prohibited;

        // Under OR a clause is required only if marked required or introduced by AND. For example,
        // "a b" gives two optional clauses and "a AND b" gives two required ones.
        if (defaultOperator == Operator.OR) {
            prohibited = (mods == MOD_NOT);
            required = (mods == MOD_REQUIRED);
            if (conj == CONJ_AND && !prohibited) {
                required = true;
            }
        } else { // in case we are a AND query
            // Under AND every clause that is not prohibited is required unless introduced by OR.
            // For example, "a b" gives +a +b, and "a OR b" gives two optional clauses because the
            // OR step above also clears a.
            prohibited = (mods == MOD_NOT);
            required = (!prohibited && conj != CONJ_OR);
        }

        if (required && prohibited) {
            throw new RuntimeException("Clause cannot be both required and prohibited");
        }

        clauses.add(new BooleanClause(q, required, prohibited));
    }

    // "normalize" all wildcards and try to check whether the analyzer will tokenize this wildcard
    private String normalizeTerm(String term) {
        // Without wildcard analysis or an analyzer, the term is returned unchanged.
        if (this.analyzeWildcards && analyzer != null) {
            String analyzerClass = analyzer.getClass().getName();
            if (this.tokenCache != null) {
                // The cache is keyed by analyzer class name and term; only the first cached token
                // is used.
                List<TermWithPosition> v = tokenCache.lookup(analyzerClass, term, null);
                if (v != null && v.size() > 0) {
                    return v.get(0).getToken();
                }
            }

            TokenStream source = null;
            try {
                source = analyzer.tokenStream(null, new StringReader(term));
                // Lucene requires reset before the first incrementToken.
                source.reset();

                final CharTermAttribute termAttribute = source.getAttribute(CharTermAttribute.class);
                if(termAttribute == null) return null;

                // Only the first token is kept; the rest of the stream is discarded.
                if (source.incrementToken()) {
                    final String term0 = TermAttributeUtil.getTerm(termAttribute);
                    if (this.tokenCache != null) {
                        this.tokenCache.store(analyzerClass, term0, null, Collections.singletonList(new TermWithPosition(term0, 0)));
                    }
                    source.end();
                    return term0;
                }
            } catch (IOException e) {
                // should not happen since we use a StringReader
                throw new MinetraAnalyzerIOException();
            } finally {
                // Runs on every exit, including the early null return, so the stream is always
                // closed.
                try {
                    if (source != null) {
                        source.close();
                    }
                } catch (IOException e) {
                    throw new MinetraAnalyzerIOException();
                }
            }
            // Null when the analyzer yields no token for the term.
            return null;
        } else {
            return term;
        }
    }

    private enum Operator { OR, AND };

  // Token kind AND introduces an AND conjunction, kind OR an OR conjunction
  final public int Conjunction() throws ParseException {
    int ret = CONJ_NONE;
    // lookaheadKind caches the next token's kind; -1 means not yet peeked. consumeToken and
    // advanceToken reset it.
    switch ((lookaheadKind == -1)?getNextTokenKind():lookaheadKind) {
    case AND:
    case OR:
      switch ((lookaheadKind == -1)?getNextTokenKind():lookaheadKind) {
      case AND:
        consumeToken(AND);
        ret = CONJ_AND;
        break;
      case OR:
        consumeToken(OR);
        ret = CONJ_OR;
        break;
      default:
        jj_la1[0] = tokenGeneration;
        consumeToken(-1);
        throw new ParseException();
      }
      break;
    default:
      // Marking this choice point with the current generation makes an error at this position list
      // kinds AND and OR as expected.
      jj_la1[1] = tokenGeneration;
      ;
    }
    return ret;
  }

  // Token kind PLUS makes a clause required, kinds NOT and MINUS prohibit it
  final public int Modifiers() throws ParseException {
    int ret = MOD_NONE;
    // Nothing is consumed when no modifier kind is next, and MOD_NONE is returned.
    switch ((lookaheadKind == -1)?getNextTokenKind():lookaheadKind) {
    case NOT:
    case PLUS:
    case MINUS:
      switch ((lookaheadKind == -1)?getNextTokenKind():lookaheadKind) {
      case NOT:
        consumeToken(NOT);
        ret = MOD_NOT;
        break;
      case PLUS:
        consumeToken(PLUS);
        ret = MOD_REQUIRED;
        break;
      case MINUS:
        consumeToken(MINUS);
        ret = MOD_NOT;
        break;
      default:
        jj_la1[2] = tokenGeneration;
        consumeToken(-1);
        throw new ParseException();
      }
      break;
    default:
      jj_la1[3] = tokenGeneration;
      ;
    }
        return ret;
  }

   /**
    * An expression is one clause followed by any number of clauses, each with an optional
    * conjunction and modifiers.
    */
   final public Query parseQueryExpression() throws ParseException {
        List<BooleanClause> clauses = new ArrayList<BooleanClause>();
        Query q, firstQuery = null;
        int mods, conj;
        mods = Modifiers();
        q = parseClause();
        addClause(clauses, CONJ_NONE, mods, q);
        // Only an unmodified first clause is remembered, so "+a" or "-a" alone still becomes a
        // one-clause BooleanQuery that keeps its flag.
        if (mods == MOD_NONE)
            firstQuery = q;
      label_1:
      while (true) {
        // Continue while the next token can start a conjunction, modifier or clause; any other
        // kind, such as the closing kind RPAREN, ends this expression.
        switch ((lookaheadKind == -1)?getNextTokenKind():lookaheadKind) {
        case AND:
        case OR:
        case NOT:
        case PLUS:
        case MINUS:
        case LPAREN:
        case QUOTED:
        case APOS_QUOTED:
        case TERM:
        case PREFIXTERM:
        case WILDTERM:
        case NUMBER:
          ;
          break;
        default:
          jj_la1[4] = tokenGeneration;
          break label_1;
        }
        conj = Conjunction();
        mods = Modifiers();
        q = parseClause();
        addClause(clauses, conj, mods, q);
      }
      // A lone unmodified clause is returned as-is instead of being wrapped in a BooleanQuery.
      if (clauses.size() == 1 && firstQuery != null)
          return firstQuery;
      BooleanQuery q2 = new BooleanQuery();
      for (int i = 0; i < clauses.size(); ++i) {
          q2.addClause(clauses.get(i));
      }
      return q2;
  }

   final public Query parseClause() throws ParseException {
      Query q;

    switch ((lookaheadKind == -1)?getNextTokenKind():lookaheadKind) {
    case LPAREN:
        // parenthesized sub-expression, closed by token kind RPAREN
        consumeToken(LPAREN);
        q = parseQueryExpression();
        // A missing closing kind raises ParseException from consumeToken.
        consumeToken(RPAREN);
        break;
    case QUOTED:
    case APOS_QUOTED:
    case TERM:
    case PREFIXTERM:
    case WILDTERM:
    case NUMBER:
        q = parsePrimary();
        break;
    default:
        jj_la1[5] = tokenGeneration;
        consumeToken(-1);
        throw new ParseException();
    }
      return q;
  }

   /**
    * Kinds TERM, PREFIXTERM, WILDTERM and NUMBER build a single-term query; kinds QUOTED and
    * APOS_QUOTED are quoted text analyzed as a phrase.
    */
   final public Query parsePrimary() throws ParseException {
        Token term;
        Query q;
        Token slop = null;
        boolean prefix = false;
        boolean wildcard = false;
        boolean fuzzy = false;
    switch ((lookaheadKind == -1)?getNextTokenKind():lookaheadKind) {
    case TERM:
    case PREFIXTERM:
    case WILDTERM:
    case NUMBER:
      switch ((lookaheadKind == -1)?getNextTokenKind():lookaheadKind) {
      case TERM:
        term = consumeToken(TERM);
        break;
      case PREFIXTERM:
        term = consumeToken(PREFIXTERM);
            prefix = true;
        break;
      case WILDTERM:
        term = consumeToken(WILDTERM);
            wildcard = true;
        break;
      case NUMBER:
        term = consumeToken(NUMBER);
        break;
      default:
        jj_la1[6] = tokenGeneration;
        consumeToken(-1);
        throw new ParseException();
      }
      // The fuzzy marker, kind FUZZY, may appear before or after the boost.
      switch ((lookaheadKind == -1)?getNextTokenKind():lookaheadKind) {
      case FUZZY:
        consumeToken(FUZZY);
            fuzzy = true;
        break;
      default:
        jj_la1[7] = tokenGeneration;
        ;
      }
      switch ((lookaheadKind == -1)?getNextTokenKind():lookaheadKind) {
      case CARAT:
        // boost: token kind CARAT followed by kind NUMBER; the value is not used
        consumeToken(CARAT);
        consumeToken(NUMBER);
        switch ((lookaheadKind == -1)?getNextTokenKind():lookaheadKind) {
        case FUZZY:
          consumeToken(FUZZY);
                    fuzzy = true;
          break;
        default:
          jj_la1[8] = tokenGeneration;
          ;
        }
        break;
      default:
        jj_la1[9] = tokenGeneration;
        ;
      }

            // The wildcard conversion happens before branching, so normalizeTerm and
            // parseSimpleQuery both see the converted image.
            String termImage = QueryBuilder.toInternalWildcards(term.image);
            // Wildcard wins over prefix, and prefix over fuzzy; a fuzzy marker on a wildcard or
            // prefix term has no effect.
            if (wildcard) {
                q = new WildcardQuery(
                        normalizeTerm(termImage));
            }
            else if (prefix) {
                // The final character of the converted image is dropped, so a 4-character image
                // yields a 3-character prefix.
                q = new PrefixQuery(normalizeTerm(termImage.substring(0,termImage.length()-1)));
            }
            else if (fuzzy) {
                q = new FuzzyQuery(normalizeTerm(termImage));
            }
            else {
                q = QueryBuilder.parseSimpleQuery(tokenCache,analyzer,termImage);
            }
      break;
    case QUOTED:
    case APOS_QUOTED:
      switch ((lookaheadKind == -1)?getNextTokenKind():lookaheadKind) {
      case QUOTED:
        term = consumeToken(QUOTED);
        break;
      case APOS_QUOTED:
        term = consumeToken(APOS_QUOTED);
        break;
      default:
        jj_la1[10] = tokenGeneration;
        consumeToken(-1);
        throw new ParseException();
      }
      switch ((lookaheadKind == -1)?getNextTokenKind():lookaheadKind) {
      case SLOP:
        slop = consumeToken(SLOP);
        break;
      default:
        jj_la1[11] = tokenGeneration;
        ;
      }
      switch ((lookaheadKind == -1)?getNextTokenKind():lookaheadKind) {
      case CARAT:
        consumeToken(CARAT);
        consumeToken(NUMBER);
        break;
      default:
        jj_la1[12] = tokenGeneration;
        ;
      }

                // strip starting and ending quotes
                String unquoted = term.image.substring(1,term.image.length()-1);
                // The unquoted text goes through the same wildcard conversion as plain terms.
                String noEscapes = QueryBuilder.toInternalWildcards(unquoted);

                q = QueryBuilder.parseSimpleQuery(tokenCache,analyzer,noEscapes);
                // Slop applies only when analysis yields a PhraseQuery; a quoted text that
                // analyzes to a single term ignores it.
                if (slop != null && q instanceof PhraseQuery) {
                    try {
                        // The first character of the slop image is skipped, and the rest is parsed
                        // as a float and truncated, so 2.7 gives slop 2. An unparsable value
                        // leaves the slop unchanged.
                        int s = Float.valueOf(slop.image.substring(1)).intValue();
                       ((PhraseQuery)q).setSlop(s);
                    } catch (Exception ignore) {}
                }
      break;
    default:
      jj_la1[13] = tokenGeneration;
      consumeToken(-1);
      throw new ParseException();
    }
      return q;
  }

  public QueryParser(CharStream2 stream) {
    tokenManager = new QueryTokenManager(stream);
    currentToken = new Token();
    lookaheadKind = -1;
    tokenGeneration = 0;
    // One entry per choice point; -1 means never visited.
    for (int i = 0; i < 14; i++) jj_la1[i] = -1;
  }
  public void ReInit(CharStream2 stream) {
    tokenManager.reInit(stream);
    currentToken = new Token();
    lookaheadKind = -1;
    tokenGeneration = 0;
    for (int i = 0; i < 14; i++) jj_la1[i] = -1;
  }
  public QueryParser(QueryTokenManager tm) {
    tokenManager = tm;
    currentToken = new Token();
    lookaheadKind = -1;
    tokenGeneration = 0;
    for (int i = 0; i < 14; i++) jj_la1[i] = -1;
  }
  public void ReInit(QueryTokenManager tm) {
    tokenManager = tm;
    currentToken = new Token();
    lookaheadKind = -1;
    tokenGeneration = 0;
    for (int i = 0; i < 14; i++) jj_la1[i] = -1;
  }
  /**
   * Reuses a token already peeked, otherwise reads a new one. On a mismatch the position is
   * restored before the error is built. Passing -1 never matches, so it only raises an error
   * listing the alternatives of the visited choice points.
   */
  private Token consumeToken(int kind) throws ParseException {
    Token oldToken;
    if ((oldToken = currentToken).next != null) currentToken = currentToken.next;
    else currentToken = currentToken.next = tokenManager.advanceToken();
    lookaheadKind = -1;
    if (currentToken.kind == kind) {
      // A new generation invalidates older choice-point marks, so errors list only alternatives
      // seen at the current token.
      tokenGeneration++;
      return currentToken;
    }
    else {
      currentToken = oldToken;
      expectedKind = kind;
      throw generateParseException();
    }
  }
  final public Token advanceToken() {
    if (currentToken.next != null) currentToken = currentToken.next;
    else currentToken = currentToken.next = tokenManager.advanceToken();
    lookaheadKind = -1;
    tokenGeneration++;
    return currentToken;
  }


/** Get the specific Token. */
  final public Token getToken(int index) {
    // Index 0 is the current token. Tokens read ahead here are linked into the chain, so later
    // consumes reuse them.
    Token t = currentToken;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = tokenManager.advanceToken();
    }
    return t;
  }

  /**
   * Peeks without consuming; the token is linked as currentToken.next so consumeToken picks it up.
   */
  private int getNextTokenKind() {
     if ((peekToken = currentToken.next) == null) {
       return lookaheadKind = (currentToken.next = tokenManager.advanceToken()).kind;
     } else {
       return lookaheadKind = peekToken.kind;
     }
  }

  public QueryTokenManager tokenManager;

  public Token currentToken;

  public Token peekToken;

  private int lookaheadKind;

  // Current generation number.
  private int tokenGeneration;

  // Each entry keeps track of the generation number where a choice point was "seen".
  // If it is seen in the same generation then we are not in a lookahead.
  private final int[] jj_la1 = new int[14];
  static private int[] jj_la1_0;
  static {
      initLookaheadMasks();
   }
   // Bit masks of the token kinds expected at each choice point
   private static void initLookaheadMasks() {
      jj_la1_0 = new int[] {384,384,3584,3584,7577472,7573504,7471104,262144,262144,16384,98304,524288,16384,7569408,};
   }

  // Builds a ParseException listing the token kinds expected at the current position
  public ParseException generateParseException() {
    queryExpectedTokenSequences.clear();
    // One slot per token kind 0 through 22; no mask in jj_la1_0 sets a higher bit.
    boolean[] la1tokens = new boolean[23];
    if (expectedKind >= 0) {
       la1tokens[expectedKind] = true;
       expectedKind = -1;
    }
    for (int i = 0; i < 14; i++) {
       // Only choice points marked at the current generation, the failing position, add expected
       // kinds.
       if (jj_la1[i] == tokenGeneration) {
          for (int j = 0; j < 32; j++) {
             if ((jj_la1_0[i] & (1<<j)) != 0) {
                la1tokens[j] = true;
             }
          }
       }
    }
    for (int i = 0; i < 23; i++) {
       if (la1tokens[i]) {
          expectedSequence = new int[1];
          expectedSequence[0] = i;
          queryExpectedTokenSequences.add(expectedSequence);
       }
    }
    int[][] exptokseq = new int[queryExpectedTokenSequences.size()][];
    for (int i = 0; i < queryExpectedTokenSequences.size(); i++) {
       exptokseq[i] = queryExpectedTokenSequences.get(i);
    }
    return new ParseException(currentToken, exptokseq, tokenImage);
  }

  private List<int[]> queryExpectedTokenSequences = new ArrayList<int[]>();
  private int[] expectedSequence;
  private int expectedKind = -1;

  /**
   * Tracing is not supported; both methods do nothing.
   */
  final public void enable_tracing() {
  }

  final public void disable_tracing() {
  }
}
