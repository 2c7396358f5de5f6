/*
 * Turns a full-text query string into a Query tree by recursive descent. The static parse method
 * builds a parser, resets its token manager on the input and calls parseClauses, which alternates
 * optional conjunction and modifier tokens with primaries and folds them into BooleanClauses
 * through addClause. parsePrimary either recurses into a nested clause list or hands off to
 * parseTerm, which builds phrase, wildcard, prefix, fuzzy or plain queries using the Analyzer and
 * the shared TokenCache. All grammar methods share one token cursor: getNextTokenKind peeks and
 * caches the next kind, consumeToken advances and clears that cache, and lastTokenStates with
 * tokenMasks supply the expected-token list of each ParseException.
 */
package com.minetra.xquery.fts.queryparser;

import com.minetra.core.index.fts.TermTextUtil;
import com.minetra.core.index.TermWithPosition;
import com.minetra.error.MinetraException;
import com.minetra.xquery.context.TokenCache;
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

public class QueryParser implements QueryParserConstants {
    /**
     * Either OR or AND, fixed at construction; it decides how addClause marks clauses that carry
     * no explicit conjunction.
     */
    private Operator defaultOperator;
    private Analyzer analyzer;
    /**
     * When false, analyzeTerm hands wildcard, prefix and fuzzy terms back unchanged.
     */
    private boolean analyzeWildcards;
    private TokenCache tokenCache;
    public TokenManager tokenManager;
    /**
     * Last consumed token; its next link holds any peeked token, so tokens form a singly linked
     * chain that consumeToken walks forward.
     */
    public Token currentToken;
    public Token peekToken;
    /**
     * Cached kind of the next token, or -1 when it must be fetched again; every grammar method
     * tests for -1 before calling getNextTokenKind.
     */
    private int nextTokenKind;
    /**
     * Count of tokens consumed so far; choice points record it in lastTokenStates so that an error
     * can tell which alternatives were still open at the failing position.
     */
    private int tokenCount;

    /**
     * A fresh parser is built for each call, so no token state carries over between queries; lexer
     * errors are rethrown as ParseException with the same message.
     */
    public static Query parse(String query, Analyzer analyzer, String operator, boolean analyzeWildcards, TokenCache tokenCache) throws ParseException {
        try {
            QueryParser parser = new QueryParser(analyzer, operator, analyzeWildcards, tokenCache);
            return parser.parseQuery(query);
        } catch (TokenMgrError tme) {
            throw new ParseException(tme.getMessage());
        }
    }

    private QueryParser(Analyzer analyzer, String conjunction, boolean analyzeWildcards, TokenCache tokenCache) {
        // Delegates with an empty stream only so that the token manager exists; parseQuery
        // re-initialises it on the real input.
        this(new CharStreamAdapter(new StringReader("")));
        this.analyzer = analyzer;
        this.tokenCache = tokenCache;
        // A null conjunction or "OR" gives OR, "AND" gives AND, and any other string is rejected;
        // the comparison is case-sensitive, so "and" is rejected too.
        if (conjunction != null && !"OR".equals(conjunction)) {
            if (!"AND".equals(conjunction)) {
                throw new MinetraException(4001, "fts-conjunction", conjunction);
            }

            this.defaultOperator = Operator.AND;
        } else {
            this.defaultOperator = Operator.OR;
        }

        this.analyzeWildcards = analyzeWildcards;
    }

    private Query parseQuery(String query) throws ParseException, TokenMgrError {
        // Resets the token chain, cached kind, count and choice-point records before parsing
        // begins.
        this.reInit(new CharStreamAdapter(new StringReader(query)));
        return this.parseClauses();
    }

    // conj: 1 = AND, 2 = OR; mods: 10 = prohibited, 11 = required
    private void addClause(List<BooleanClause> clauses, int conj, int mods, Query q) {
        BooleanClause c;
        if (clauses.size() > 0 && conj == 1) {
            c = clauses.get(clauses.size() - 1);
            if (!c.isProhibited()) {
                c.setRequired(true);
            }
        }

        if (clauses.size() > 0 && this.defaultOperator == Operator.AND && conj == 2) {
            c = clauses.get(clauses.size() - 1);
            if (!c.isProhibited()) {
                c.setRequired(false);
            }
        }

        if (q != null) {
            boolean required;
            boolean prohibited;
            // Under OR a clause is required only through modifier 11 or a preceding AND; under AND
            // every clause is required unless it is prohibited or joined by OR.
            if (this.defaultOperator == Operator.OR) {
                prohibited = mods == 10;
                required = mods == 11;
                if (conj == 1 && !prohibited) {
                    required = true;
                }
            } else {
                prohibited = mods == 10;
                required = !prohibited && conj != 2;
            }

            if (required && prohibited) {
                throw new RuntimeException("Clause cannot be both required and prohibited");
            } else {
                clauses.add(new BooleanClause(q, required, prohibited));
            }
        }
    }

    /**
     * Reduces a wildcard, prefix or fuzzy term to the first token the Analyzer produces, so it can
     * match analyzed index terms. It returns null when analysis yields no token or reading fails.
     */
    private String analyzeTerm(String term) {
        if (this.analyzeWildcards && this.analyzer != null) {
            String analyzerClass = this.analyzer.getClass().getName();
            String term0;
            if (this.tokenCache != null) {
                // The cache key is the analyzer class name plus the text; only the first cached
                // token is used.
                List<TermWithPosition> v = this.tokenCache.lookup(analyzerClass, term, null);
                if (v != null && v.size() > 0) {
                    term0 = v.get(0).getToken();
                    return term0;
                }
            }

            // Only one token is read, so any further tokens from a multi-token term are dropped.
            TokenStream source = this.analyzer.tokenStream((String)null, new StringReader(term));
            CharTermAttribute termAttribute = (CharTermAttribute)source.getAttribute(CharTermAttribute.class);
            if (termAttribute != null) {
                try {
                    if (source.incrementToken()) {
                        term0 = TermTextUtil.termText(termAttribute);
                        if (this.tokenCache != null) {
                            this.tokenCache.store(analyzerClass, term0, null, Collections.singletonList(new TermWithPosition(term0, 0)));
                        }
                        return term0;
                    }
                } catch (IOException e) {
                    return null;
                }
            }

            return null;
        } else {
            return term;
        }
    }

    /**
     * Optional conjunction: token kind 7 yields 1 and kind 8 yields 2; any other kind is left
     * unconsumed and yields 0, meaning no conjunction was written.
     */
    public final int Conjunction() throws ParseException {
        int ret = 0;
        switch (this.nextTokenKind == -1 ? this.getNextTokenKind() : this.nextTokenKind) {
            case 7:
            case 8:
                switch (this.nextTokenKind == -1 ? this.getNextTokenKind() : this.nextTokenKind) {
                    case 7:
                        this.consumeToken(7);
                        ret = 1;
                        return ret;
                    case 8:
                        this.consumeToken(8);
                        ret = 2;
                        return ret;
                    default:
                        this.lastTokenStates[0] = this.tokenCount;
                        this.consumeToken(-1);
                        throw new ParseException();
                }
            default:
                // Records the position where this optional token was skipped, so its alternatives
                // are listed if parsing fails at the same position.
                this.lastTokenStates[1] = this.tokenCount;
                return ret;
        }
    }

    /**
     * Optional modifier: kinds 9 and 11 both yield 10 (prohibited), kind 10 yields 11 (required),
     * and any other kind yields 0 without being consumed.
     */
    public final int Modifiers() throws ParseException {
        int ret = 0;
        switch (this.nextTokenKind == -1 ? this.getNextTokenKind() : this.nextTokenKind) {
            case 9:
            case 10:
            case 11:
                switch (this.nextTokenKind == -1 ? this.getNextTokenKind() : this.nextTokenKind) {
                    case 9:
                        this.consumeToken(9);
                        ret = 10;
                        return ret;
                    case 10:
                        this.consumeToken(10);
                        ret = 11;
                        return ret;
                    case 11:
                        this.consumeToken(11);
                        ret = 10;
                        return ret;
                    default:
                        this.lastTokenStates[2] = this.tokenCount;
                        this.consumeToken(-1);
                        throw new ParseException();
                }
            default:
                this.lastTokenStates[3] = this.tokenCount;
                return ret;
        }
    }

    /**
     * Parses a first clause, then keeps looping while the next token can begin another clause.
     * Because a primary can start a clause directly, terms written side by side are joined with
     * conjunction 0 and take the default operator.
     */
    public final Query parseClauses() throws ParseException {
        List<BooleanClause> clauses = new ArrayList<>();
        Query firstQuery = null;
        int mods = this.Modifiers();
        Query q = this.parsePrimary();
        this.addClause(clauses, 0, mods, q);
        // Only an unmodified first clause may later be returned bare.
        if (mods == 0) {
            firstQuery = q;
        }

        while(true) {
            switch (this.nextTokenKind == -1 ? this.getNextTokenKind() : this.nextTokenKind) {
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 15:
                case 16:
                case 17:
                case 20:
                case 21:
                case 22:
                    int conj = this.Conjunction();
                    mods = this.Modifiers();
                    q = this.parsePrimary();
                    this.addClause(clauses, conj, mods, q);
                    break;
                default:
                    this.lastTokenStates[4] = this.tokenCount;
                    // A single unmodified clause is returned as its own query rather than wrapped.
                    // Otherwise a BooleanQuery is built from the clause list, which has no clauses
                    // if the only primary yielded null.
                    if (clauses.size() == 1 && firstQuery != null) {
                        return firstQuery;
                    }

                    BooleanQuery query = new BooleanQuery();

                    for(int i = 0; i < clauses.size(); ++i) {
                        query.addClause(clauses.get(i));
                    }

                    return query;
            }
        }
    }

    /**
     * A primary is either a nested clause list opened by kind 12 and closed by kind 13, or a term;
     * the nested result is returned as is, so a group keeps its own BooleanQuery or bare query.
     */
    public final Query parsePrimary() throws ParseException {
        Token fieldToken = null;
        switch (this.nextTokenKind == -1 ? this.getNextTokenKind() : this.nextTokenKind) {
            case 12:
                this.consumeToken(12);
                Query q = this.parseClauses();
                // Throws a ParseException if the group is not closed by kind 13.
                this.consumeToken(13);
                return q;
            case 15:
            case 16:
            case 17:
            case 20:
            case 21:
            case 22:
                return this.parseTerm();
            default:
                this.lastTokenStates[5] = this.tokenCount;
                this.consumeToken(-1);
                throw new ParseException();
        }
    }

    /**
     * Kinds 15 and 16 carry an enclosed text whose outer characters are stripped, with optional
     * slop and boost tokens. Kinds 17 and 20 to 22 are single terms with an optional fuzzy marker
     * before or after the boost.
     */
    public final Query parseTerm() throws ParseException {
        Token boost = null;
        Token slop = null;
        boolean prefix = false;
        boolean wildcard = false;
        boolean fuzzy = false;
        Query q;
        Token term;
        switch (this.nextTokenKind == -1 ? this.getNextTokenKind() : this.nextTokenKind) {
            case 15:
            case 16:
                switch (this.nextTokenKind == -1 ? this.getNextTokenKind() : this.nextTokenKind) {
                    case 15:
                        term = this.consumeToken(15);
                        break;
                    case 16:
                        term = this.consumeToken(16);
                        break;
                    default:
                        this.lastTokenStates[10] = this.tokenCount;
                        this.consumeToken(-1);
                        throw new ParseException();
                }

                switch (this.nextTokenKind == -1 ? this.getNextTokenKind() : this.nextTokenKind) {
                    case 19:
                        slop = this.consumeToken(19);
                        break;
                    default:
                        this.lastTokenStates[11] = this.tokenCount;
                }

                switch (this.nextTokenKind == -1 ? this.getNextTokenKind() : this.nextTokenKind) {
                    case 14:
                        this.consumeToken(14);
                        boost = this.consumeToken(22);
                        break;
                    default:
                        this.lastTokenStates[12] = this.tokenCount;
                }

                // Drops the first and last characters, so an image of length n keeps n - 2
                // characters; escapes are removed only after that.
                String unquoted = term.image.substring(1, term.image.length() - 1);
                String noEscapes = QueryFactory.discardEscapeChars(unquoted);
                q = QueryFactory.createQuery(this.tokenCache, this.analyzer, noEscapes);
                // Slop is applied only when the factory returned a PhraseQuery. The first
                // character of the slop image is skipped and the rest is parsed as a float and
                // truncated, so a remainder of 2.7 gives slop 2. An unparsable value is ignored
                // and the default slop is kept.
                if (slop != null && q instanceof PhraseQuery) {
                    try {
                        int s = Float.valueOf(slop.image.substring(1)).intValue();
                        ((PhraseQuery)q).setSlop(s);
                    } catch (Exception e1) {
                    }
                }
                break;
            case 17:
            case 20:
            case 21:
            case 22:
                switch (this.nextTokenKind == -1 ? this.getNextTokenKind() : this.nextTokenKind) {
                    case 17:
                        term = this.consumeToken(17);
                        break;
                    case 20:
                        term = this.consumeToken(20);
                        prefix = true;
                        break;
                    case 21:
                        term = this.consumeToken(21);
                        wildcard = true;
                        break;
                    case 22:
                        term = this.consumeToken(22);
                        break;
                    default:
                        this.lastTokenStates[6] = this.tokenCount;
                        this.consumeToken(-1);
                        throw new ParseException();
                }

                // A fuzzy marker may follow the term directly.
                switch (this.nextTokenKind == -1 ? this.getNextTokenKind() : this.nextTokenKind) {
                    case 18:
                        this.consumeToken(18);
                        fuzzy = true;
                        break;
                    default:
                        this.lastTokenStates[7] = this.tokenCount;
                }

                switch (this.nextTokenKind == -1 ? this.getNextTokenKind() : this.nextTokenKind) {
                    case 14:
                        this.consumeToken(14);
                        boost = this.consumeToken(22);
                        // The fuzzy marker is also accepted after the boost, so it can appear on
                        // either side of it.
                        switch (this.nextTokenKind == -1 ? this.getNextTokenKind() : this.nextTokenKind) {
                            case 18:
                                this.consumeToken(18);
                                fuzzy = true;
                                break;
                            default:
                                this.lastTokenStates[8] = this.tokenCount;
                        }
                        break;
                    default:
                        this.lastTokenStates[9] = this.tokenCount;
                }

                String termImage = QueryFactory.discardEscapeChars(term.image);
                // Wildcard takes precedence over prefix, and both take precedence over fuzzy, so a
                // fuzzy marker on a wildcard or prefix term has no effect. Plain terms go through
                // QueryFactory rather than analyzeTerm.
                if (wildcard) {
                    q = new WildcardQuery(this.analyzeTerm(termImage));
                } else if (prefix) {
                    // Drops the last character before analysis, so a five-character image keeps
                    // its first four.
                    q = new PrefixQuery(this.analyzeTerm(termImage.substring(0, termImage.length() - 1)));
                } else if (fuzzy) {
                    q = new FuzzyQuery(this.analyzeTerm(termImage));
                } else {
                    q = QueryFactory.createQuery(this.tokenCache, this.analyzer, termImage);
                }
                break;
            default:
                this.lastTokenStates[13] = this.tokenCount;
                this.consumeToken(-1);
                throw new ParseException();
        }

        return q;
    }

    /**
     * One slot per choice point, holding the tokenCount at which that point last took its default
     * branch, or -1 after a reset.
     */
    private final int[] lastTokenStates = new int[14];
    /**
     * One bit mask of acceptable token kinds per choice point, aligned index by index with
     * lastTokenStates.
     */
    private static int[] tokenMasks;

    private static void initTokenMaps() {
        tokenMasks = new int[]{384, 384, 3584, 3584, 7577472, 7573504, 7471104, 262144, 262144, 16384, 98304, 524288, 16384, 7569408};
    }

    /**
     * Leaves the analyzer, token cache and default operator unset; the private constructor used by
     * parse fills them in afterwards.
     */
    public QueryParser(CharStream2 stream) {
        this.tokenManager = new TokenManager(stream);
        this.currentToken = new Token();
        this.nextTokenKind = -1;
        this.tokenCount = 0;

        for(int i = 0; i < 14; ++i) {
            this.lastTokenStates[i] = -1;
        }

    }

    public void reInit(CharStream2 stream) {
        this.tokenManager.reInit(stream);
        this.currentToken = new Token();
        this.nextTokenKind = -1;
        this.tokenCount = 0;

        for(int i = 0; i < 14; ++i) {
            this.lastTokenStates[i] = -1;
        }

    }

    /**
     * Advances to the next token, reusing a peeked one when present, and clears the cached kind.
     * On a kind mismatch the cursor is rolled back and a ParseException naming the expected kinds
     * is thrown. tokenCount rises only on success.
     */
    private Token consumeToken(int kind) throws ParseException {
        Token oldToken;
        if ((oldToken = this.currentToken).next != null) {
            this.currentToken = this.currentToken.next;
        } else {
            this.currentToken = this.currentToken.next = this.tokenManager.getNextToken();
        }

        this.nextTokenKind = -1;
        if (this.currentToken.kind == kind) {
            ++this.tokenCount;
            return this.currentToken;
        } else {
            this.currentToken = oldToken;
            this.nextExpectedKind = kind;
            throw this.generateParseException();
        }
    }

    /**
     * Peeks without consuming: a freshly read token is linked as currentToken.next, so the
     * following consumeToken reuses it instead of reading again.
     */
    private int getNextTokenKind() {
        if ((this.peekToken = this.currentToken.next) == null) {
            return this.nextTokenKind = (this.currentToken.next = this.tokenManager.getNextToken()).kind;
        } else {
            return this.nextTokenKind = this.peekToken.kind;
        }
    }

    private List<int[]> expectedSequences = new ArrayList<>();
    private int[] tempSequence;
    private int nextExpectedKind = -1;

    /**
     * Collects every kind that was acceptable at the failure: the kind consumeToken just asked
     * for, plus the masks of every choice point whose recorded count equals tokenCount, meaning it
     * declined at this same position. Each kind becomes a one-element sequence in the
     * ParseException.
     */
    public ParseException generateParseException() {
        this.expectedSequences.clear();
        boolean[] la1tokens = new boolean[23];
        if (this.nextExpectedKind >= 0) {
            la1tokens[this.nextExpectedKind] = true;
            // Cleared so that a later error cannot report a stale expected kind.
            this.nextExpectedKind = -1;
        }

        for(int i = 0; i < 14; ++i) {
            if (this.lastTokenStates[i] == this.tokenCount) {
                for(int j = 0; j < 32; ++j) {
                    if ((tokenMasks[i] & 1 << j) != 0) {
                        la1tokens[j] = true;
                    }
                }
            }
        }

        for(int i = 0; i < 23; ++i) {
            if (la1tokens[i]) {
                this.tempSequence = new int[1];
                this.tempSequence[0] = i;
                this.expectedSequences.add(this.tempSequence);
            }
        }

        int[][] exptokseq = new int[this.expectedSequences.size()][];

        for(int i = 0; i < this.expectedSequences.size(); ++i) {
            exptokseq[i] = this.expectedSequences.get(i);
        }

        return new ParseException(this.currentToken, exptokseq, tokenImage);
    }

    static {
        // The masks are filled once when the class loads, before any parser can build an error.
        initTokenMaps();
    }

    private enum Operator {
        OR,
        AND
    }
}
