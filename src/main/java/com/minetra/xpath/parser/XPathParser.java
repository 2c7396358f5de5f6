/*
 * Parses an XPath token stream into a tree of XPathEvaluator and NodeSet objects, with one method
 * per grammar rule and query as the entry point. In XPointer mode it also accepts range-to steps.
 * Each binary level parses one operand and then loops while the lookahead is one of its operators,
 * collecting entries in an SList; it builds a wrapper node only when at least one operator was
 * seen. Two stacks carry state between rules. resultTypeScope_stack holds the ResultType and
 * BoolWrap that expression rules update and that predicate and call builders read.
 * relativeLocationPath_stack holds the justChildren flag, which axisSpecifier clears and rlp1
 * reads. Node tests, predicates and calls are built by create and get methods inherited from
 * AbstractXPathParser, and a mismatched token ends the parse with an exception.
 */
package com.minetra.xpath.parser;

import com.minetra.xpath.AbsoluteLocationPath;
import com.minetra.xpath.AdditiveExpr;
import com.minetra.xpath.AndExpr;
import com.minetra.xpath.BoolWrap;
import com.minetra.xpath.DescendantOrSelfNodeAxis;
import com.minetra.xpath.Div;
import com.minetra.xpath.Equal;
import com.minetra.xpath.EqualityExpr;
import com.minetra.xpath.Filter;
import com.minetra.xpath.GreaterThan;
import com.minetra.xpath.GreaterThanOrEqual;
import com.minetra.xpath.Invert;
import com.minetra.xpath.LessThan;
import com.minetra.xpath.LessThanOrEqual;
import com.minetra.xpath.Literal;
import com.minetra.xpath.Minus;
import com.minetra.xpath.Mod;
import com.minetra.xpath.Mult;
import com.minetra.xpath.MultiplicativeExpr;
import com.minetra.xpath.NodeSet;
import com.minetra.xpath.NodeSetAdaptor;
import com.minetra.xpath.NotEqual;
import com.minetra.xpath.NumberRes;
import com.minetra.xpath.OrExpr;
import com.minetra.xpath.ParentNodeAxis;
import com.minetra.xpath.Plus;
import com.minetra.xpath.Predicate;
import com.minetra.xpath.QName;
import com.minetra.xpath.RangeTo;
import com.minetra.xpath.RelationalExpr;
import com.minetra.xpath.RelativeLocationPath;
import com.minetra.xpath.ResultType;
import com.minetra.xpath.Root;
import com.minetra.xpath.SList;
import com.minetra.xpath.SelfNodeAxis;
import com.minetra.xpath.UnionExpr;
import com.minetra.xpath.VariableReference;
import com.minetra.xpath.XPathEvaluator;
import com.minetra.xpath.XPathException;
import com.minetra.xquery.parser.ANTLRUtil;

import java.util.Stack;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.FailedPredicateException;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * Recursive-descent XPath parser that builds XPathEvaluator trees. Precedence runs from orExpr,
 * the loosest, through and, equality, relational, additive, multiplicative, unary and union down
 * to pathExpr. The rules compare lookahead against the token constants below, so the constants
 * and tokenNames must match the token types the token stream produces. The scope stacks are
 * instance fields, so one instance must not run two parses at once.
 */
public class XPathParser extends AbstractXPathParser {

    /**
     * Indexed by token type. The first four entries are reserved, so tokenNames[29] is "OR" and OR
     * is 29. A new token's name must sit at the index equal to its number.
     */
    public static final String[] tokenNames = {
        "<invalid>",
        "<EOR>",
        "<DOWN>",
        "<UP>",
        "AND",
        "AT",
        "COLON",
        "COLONCOLON",
        "COMMA",
        "DIV",
        "DOLLAR",
        "DOT",
        "DOTDOT",
        "EQ",
        "FUNCNAME",
        "GE",
        "GT",
        "LBRACKET",
        "LE",
        "LITERAL",
        "LPAREN",
        "LT",
        "MINUS",
        "MOD",
        "MULTIPLY",
        "NCNAME",
        "NE",
        "NODETYPE",
        "NUMBER",
        "OR",
        "PLUS",
        "RBRACKET",
        "RPAREN",
        "SLASH",
        "SLASHSLASH",
        "STAR",
        "UNION"
    };
    /**
     * EOF is -1, the value the ANTLR runtime's token streams return from LA once the input is used
     * up. It is not in tokenNames, which starts at 0. Several lookahead tests below list EOF among
     * the tokens allowed to end a step or a name, so a path can close an expression that ends the
     * input.
     */
    public static final int EOF = -1;
    /**
     * Each value equals the index of its name in tokenNames. Many rules test ranges, such as
     * GE..GT (15 and 16), SLASH..SLASHSLASH (33 and 34), DOLLAR..DOTDOT (10 to 12) and
     * LT..MULTIPLY (21 to 24). These numbers must therefore stay consecutive in this order.
     * Inserting a token between two of them changes, without any error, the set of tokens a range
     * admits.
     */
    public static final int AND = 4;
    public static final int AT = 5;
    public static final int COLON = 6;
    public static final int COLONCOLON = 7;
    public static final int COMMA = 8;
    public static final int DIV = 9;
    public static final int DOLLAR = 10;
    public static final int DOT = 11;
    public static final int DOTDOT = 12;
    public static final int EQ = 13;
    public static final int FUNCNAME = 14;
    public static final int GE = 15;
    public static final int GT = 16;
    public static final int LBRACKET = 17;
    public static final int LE = 18;
    public static final int LITERAL = 19;
    public static final int LPAREN = 20;
    public static final int LT = 21;
    public static final int MINUS = 22;
    public static final int MOD = 23;
    public static final int MULTIPLY = 24;
    public static final int NCNAME = 25;
    public static final int NE = 26;
    public static final int NODETYPE = 27;
    public static final int NUMBER = 28;
    public static final int OR = 29;
    public static final int PLUS = 30;
    public static final int RBRACKET = 31;
    public static final int RPAREN = 32;
    public static final int SLASH = 33;
    public static final int SLASHSLASH = 34;
    public static final int STAR = 35;
    public static final int UNION = 36;

    /**
     * Returns a new empty array on every call, so this parser delegates no rules to any other
     * parser.
     */
    public AbstractXPathParser[] getDelegates()
    {
        return (new AbstractXPathParser[] {
        });
    }

    /**
     * Gives the parser a fresh RecognizerSharedState, so its follow stack and error fields start
     * empty. The two-argument form lets a caller supply a state object it already holds.
     */
    public XPathParser(TokenStream input)
    {
        this(input, new RecognizerSharedState());
    }

    public XPathParser(TokenStream input, RecognizerSharedState state)
    {
        super(input, state);
        // resultTypeScope_stack has no initializer at its declaration, so every constructor must
        // create it; without it the first push in query() throws NullPointerException.
        resultTypeScope_stack = new Stack();
    }

    /**
     * Returns the static array itself rather than a copy, so a caller that writes into it changes
     * the names that every instance reports.
     */
    public String[] getTokenNames()
    {
        return tokenNames;
    }

    /**
     * Returns a fixed path string. No rule in this class calls it; it only gives the runtime a
     * name to put in its messages.
     */
    public String getGrammarFileName()
    {
        return "com/minetra/xpath/parser/XPathParser.g";
    }

    /**
     * The flag goes to the superclass. The range-to branches below are taken only when
     * isXPointer() returns true.
     */
    public XPathParser(TokenStream tokens, boolean xpointer)
    {
        super(tokens, xpointer);
        resultTypeScope_stack = new Stack();
    }

    /**
     * One frame of the result-type stack. query, rangeTo, stepPredicateList, filterPredicate and
     * funArg each push a frame and pop it in finally; every other rule writes into whichever frame
     * is on top. Calling expr() or a lower rule directly, without such a frame, makes the first
     * peek() throw EmptyStackException.
     */
    protected static class resultTypeScope_scope
    {

        /**
         * A mutable object. Rules change it through setValue and setConstant and never replace it
         * after the frame is set up. The rule that pushed the frame therefore sees every change
         * made by rules below it, and the same object handed to createFunctionCall stays tied to
         * this frame.
         */
        ResultType resultType;
        /**
         * positionAsked is handed to createFunctionCall as the BoolWrap object itself, not its
         * value, so the rule that pushed the frame can read it back after the expression.
         */
        BoolWrap positionAsked;
    }

    /**
     * A raw java.util.Stack of resultTypeScope_scope frames, so each peek needs the cast seen
     * throughout. Stack extends Vector with the top at index size() - 1, and funArg relies on that
     * to reach the frame just below the top by index.
     */
    protected Stack resultTypeScope_stack;

    /**
     * Never returns a recovered token. The exception from ANTLRUtil.mismatch is thrown, so a
     * missing or extra token ends the parse instead of being inserted or skipped.
     */
    protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow)
        throws RecognitionException
    {
        // Overriding this hook means the runtime's match never resumes after a wrong token. The
        // follow set that match supplies is passed to ANTLRUtil.mismatch together with the
        // expected type, and that helper builds the exception thrown here.
        throw ANTLRUtil.mismatch(this, input, ttype, follow);
    }

    /**
     * Entry point for a whole expression. It pushes the outermost result-type frame, parses one
     * expression and then requires the end of input. The frame is popped before returning, so the
     * type computed for the expression is not returned; only the tree is. For "1 + 2",
     * additiveExpr writes 4 into this frame, and the caller gets AdditiveExpr over [1, Plus, 2].
     */
    public final XPathEvaluator query()
        throws RecognitionException
    {
        resultTypeScope_stack.push(new resultTypeScope_scope());
        XPathEvaluator result = null;
        XPathEvaluator expr1 = null;
        ((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType = new ResultType((short)1);
        ((resultTypeScope_scope)resultTypeScope_stack.peek()).positionAsked = new BoolWrap(false);
        try
        {
            // Every rule call is bracketed by pushFollow and state._fsp--, which keeps the follow
            // stack balanced. A new call needs both.
            pushFollow(FOLLOW_expr_in_query65);
            expr1 = expr();
            state._fsp--;
            // Requiring EOF makes trailing tokens an error: "a b" fails here instead of returning
            // "a".
            match(input, EOF, FOLLOW_EOF_in_query67);
            result = expr1;
        }
        finally
        {
            // Popping in finally leaves the stack as it was before the call even after a syntax
            // error, so the instance can parse again.
            resultTypeScope_stack.pop();
        }
        return result;
    }

    /**
     * Single step down to orExpr. query, rangeTo, predicate, primaryExpr and funArg all call expr
     * rather than orExpr, so the top of the precedence chain is named in one place.
     */
    public final XPathEvaluator expr()
        throws RecognitionException
    {
        XPathEvaluator result = null;
        XPathEvaluator orExpr2 = null;
        try
        {
            pushFollow(FOLLOW_orExpr_in_expr86);
            orExpr2 = orExpr();
            state._fsp--;
            result = orExpr2;
            return result;
        }
        catch(Throwable e)
        {
            // The catch rethrows the same exception unchanged and adds no handling. Because e is
            // never reassigned, Java's precise rethrow lets the method keep declaring only
            // RecognitionException. The same pattern repeats in the rules below.
            throw e;
        }
    }

    /**
     * Trace for "a or b". andExpr yields a, LA(1) is OR, so alt2 becomes 1 and the list starts as
     * [a]. The first pass matches OR, parses b and raises cnt1 to 1. The second pass sees EOF and
     * takes the default branch with cnt1 at 1, which writes type 2 and returns OrExpr([a, b]).
     * Without an OR, the switch has no matching case and the single operand is returned after the
     * try.
     */
    public final XPathEvaluator orExpr()
        throws RecognitionException
    {
        XPathEvaluator result = null;
        XPathEvaluator e1 = null;
        XPathEvaluator e2 = null;
        int alt2;
        try
        {
            pushFollow(FOLLOW_andExpr_in_orExpr112);
            e1 = andExpr();
            state._fsp--;
            result = e1;
            // Starting at 2 selects no case in the switch below, so the method falls through to
            // return the single operand. Only an OR in LA(1) moves it to 1. The same
            // default-then-test pattern appears at every binary level.
            alt2 = 2;
            int LA2_0 = input.LA(1);
            if(LA2_0 == OR)
                alt2 = 1;
            switch(alt2)
            {
            case 1: // '\001'
                // The list starts with the first operand and takes one more per OR: "a or b or c"
                // gives OrExpr over [a, b, c]. A single operand is returned as it is, with no
                // OrExpr and no change to the result type.
                SList list = new SList(result);
                int cnt1 = 0;
                do
                {
                    int alt1 = 2;
                    int LA1_0 = input.LA(1);
                    if(LA1_0 == OR)
                        alt1 = 1;
                    switch(alt1)
                    {
                    case 1: // '\001'
                        match(input, OR, FOLLOW_OR_in_orExpr132);
                        pushFollow(FOLLOW_andExpr_in_orExpr136);
                        e2 = andExpr();
                        state._fsp--;
                        list.add(e2);
                        break;

                    default:
                        // The loop is entered only after an OR was seen, so cnt1 is at least 1
                        // when it ends and this EarlyExitException is not reached from here.
                        if(cnt1 >= 1)
                        {
                            ((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType.setValue((short)2);
                            result = new OrExpr(list);
                            return result;
                        }
                        EarlyExitException eee = new EarlyExitException(1, input);
                        throw eee;
                    }
                    cnt1++;
                } while(true);
            }
        }
        catch(Throwable e)
        {
            throw e;
        }
        return result;
    }

    /**
     * Each operand is an equalityExpr, so "a = b and c" gives AndExpr([EqualityExpr([a, Equal,
     * b]), c]). AND binds tighter than OR because orExpr calls this rule for each of its operands:
     * "a or b and c" gives OrExpr([a, AndExpr([b, c])]).
     */
    public final XPathEvaluator andExpr()
        throws RecognitionException
    {
        XPathEvaluator result = null;
        XPathEvaluator e1 = null;
        XPathEvaluator e2 = null;
        int alt4;
        try
        {
            pushFollow(FOLLOW_equalityExpr_in_andExpr180);
            e1 = equalityExpr();
            state._fsp--;
            result = e1;
            alt4 = 2;
            int LA4_0 = input.LA(1);
            if(LA4_0 == AND)
                alt4 = 1;
            switch(alt4)
            {
            case 1: // '\001'
                // Same shape as orExpr: "a and b and c" gives AndExpr over [a, b, c].
                SList list = new SList(result);
                int cnt3 = 0;
                do
                {
                    int alt3 = 2;
                    int LA3_0 = input.LA(1);
                    if(LA3_0 == AND)
                        alt3 = 1;
                    switch(alt3)
                    {
                    case 1: // '\001'
                        match(input, AND, FOLLOW_AND_in_andExpr200);
                        pushFollow(FOLLOW_equalityExpr_in_andExpr204);
                        e2 = equalityExpr();
                        state._fsp--;
                        list.add(e2);
                        break;

                    default:
                        if(cnt3 >= 1)
                        {
                            ((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType.setValue((short)2);
                            result = new AndExpr(list);
                            return result;
                        }
                        EarlyExitException eee = new EarlyExitException(3, input);
                        throw eee;
                    }
                    cnt3++;
                } while(true);
            }
        }
        catch(Throwable e)
        {
            throw e;
        }
        return result;
    }

    /**
     * Unlike the lists in orExpr and andExpr, which hold only operands, this list also holds the
     * operator objects, because each gap may hold either Equal or NotEqual. The list length is
     * always odd: n operators give 2n + 1 entries, so "a = b" gives three entries.
     */
    public final XPathEvaluator equalityExpr()
        throws RecognitionException
    {
        XPathEvaluator result = null;
        XPathEvaluator e1 = null;
        XPathEvaluator e2 = null;
        int alt7;
        try
        {
            pushFollow(FOLLOW_relationalExpr_in_equalityExpr248);
            e1 = relationalExpr();
            state._fsp--;
            result = e1;
            alt7 = 2;
            int LA7_0 = input.LA(1);
            if(LA7_0 == EQ || LA7_0 == NE)
                alt7 = 1;
            switch(alt7)
            {
            case 1: // '\001'
                // Operators are stored between their operands: "a = b != c" gives [a, Equal, b,
                // NotEqual, c].
                SList list = new SList(result);
                int cnt6 = 0;
                do
                {
                    int alt6 = 2;
                    int LA6_0 = input.LA(1);
                    if(LA6_0 == EQ || LA6_0 == NE)
                        alt6 = 1;
                    switch(alt6)
                    {
                    case 1: // '\001'
                        // The loop test already admitted only EQ or NE, so one of the first two
                        // branches always applies. The NoViableAltException below cannot be
                        // reached from this loop. EQ adds Equal and NE adds NotEqual before the
                        // next operand is parsed.
                        int alt5 = 2;
                        int LA5_0 = input.LA(1);
                        if(LA5_0 == EQ)
                        {
                            alt5 = 1;
                        } else
                        if(LA5_0 == NE)
                        {
                            alt5 = 2;
                        } else
                        {
                            NoViableAltException nvae = new NoViableAltException("", 5, 0, input);
                            throw nvae;
                        }
                        switch(alt5)
                        {
                        case 1: // '\001'
                            match(input, EQ, FOLLOW_EQ_in_equalityExpr270);
                            list.add(new Equal());
                            break;

                        case 2: // '\002'
                            match(input, NE, FOLLOW_NE_in_equalityExpr276);
                            list.add(new NotEqual());
                            break;
                        }
                        pushFollow(FOLLOW_relationalExpr_in_equalityExpr292);
                        e2 = relationalExpr();
                        state._fsp--;
                        list.add(e2);
                        break;

                    default:
                        // Inner levels finish first, so the outermost operator writes the result
                        // type last. In "1 + 2 = 3", additiveExpr sets 4 and then this level sets
                        // 2.
                        if(cnt6 >= 1)
                        {
                            ((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType.setValue((short)2);
                            result = new EqualityExpr(list);
                            return result;
                        }
                        EarlyExitException eee = new EarlyExitException(6, input);
                        throw eee;
                    }
                    cnt6++;
                } while(true);
            }
        }
        catch(Throwable e)
        {
            throw e;
        }
        return result;
    }

    /**
     * Each side is an additiveExpr, so "1 + 2 < 4" gives RelationalExpr([AdditiveExpr([1, Plus,
     * 2]), LessThan, 4]). While parsing it, the frame's type is first 4, written by additiveExpr,
     * and becomes 2 when this level finishes. An equality above it would write 2 again.
     */
    public final XPathEvaluator relationalExpr()
        throws RecognitionException
    {
        XPathEvaluator result = null;
        XPathEvaluator e1 = null;
        XPathEvaluator e2 = null;
        int alt10;
        try
        {
            pushFollow(FOLLOW_additiveExpr_in_relationalExpr342);
            e1 = additiveExpr();
            state._fsp--;
            result = e1;
            alt10 = 2;
            int LA10_0 = input.LA(1);
            // GE..GT covers types 15 and 16. LE and LT are tested separately because LBRACKET (17)
            // lies between them, and a "[" must not be taken as a comparison.
            if(LA10_0 >= GE && LA10_0 <= GT || LA10_0 == LE || LA10_0 == LT)
                alt10 = 1;
            switch(alt10)
            {
            case 1: // '\001'
                // "a < b >= c" gives RelationalExpr over [a, LessThan, b, GreaterThanOrEqual, c].
                SList list = new SList(result);
                int cnt9 = 0;
                do
                {
                    int alt9 = 2;
                    int LA9_0 = input.LA(1);
                    if(LA9_0 >= GE && LA9_0 <= GT || LA9_0 == LE || LA9_0 == LT)
                        alt9 = 1;
                    switch(alt9)
                    {
                    case 1: // '\001'
                        int alt8;
                        // alt8 numbers follow the order in which the grammar lists the operators
                        // (LT, GT, LE, GE), not the token values. The second switch maps them back
                        // to LessThan, GreaterThan, LessThanOrEqual and GreaterThanOrEqual.
                        switch(input.LA(1))
                        {
                        case LT:
                            alt8 = 1;
                            break;

                        case GT:
                            alt8 = 2;
                            break;

                        case LE:
                            alt8 = 3;
                            break;

                        case GE:
                            alt8 = 4;
                            break;

                        // The test above admitted only LT, GT, LE and GE, so none of these types
                        // can occur here; they share the error branch.
                        case LBRACKET:
                        case LITERAL:
                        case LPAREN:
                        case MINUS:
                        case MOD:
                        case MULTIPLY:
                        case NCNAME:
                        case NE:
                        case NODETYPE:
                        case NUMBER:
                        case OR:
                        case PLUS:
                        case RBRACKET:
                        case RPAREN:
                        case SLASH:
                        case SLASHSLASH:
                        case STAR:
                        case UNION:
                        default:
                            NoViableAltException nvae = new NoViableAltException("", 8, 0, input);
                            throw nvae;
                        }
                        switch(alt8)
                        {
                        case 1: // '\001'
                            match(input, LT, FOLLOW_LT_in_relationalExpr364);
                            list.add(new LessThan());
                            break;

                        case 2: // '\002'
                            match(input, GT, FOLLOW_GT_in_relationalExpr378);
                            list.add(new GreaterThan());
                            break;

                        case 3: // '\003'
                            match(input, LE, FOLLOW_LE_in_relationalExpr392);
                            list.add(new LessThanOrEqual());
                            break;

                        case 4: // '\004'
                            match(input, GE, FOLLOW_GE_in_relationalExpr406);
                            list.add(new GreaterThanOrEqual());
                            break;
                        }
                        pushFollow(FOLLOW_additiveExpr_in_relationalExpr430);
                        e2 = additiveExpr();
                        state._fsp--;
                        list.add(e2);
                        break;

                    default:
                        if(cnt9 >= 1)
                        {
                            ((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType.setValue((short)2);
                            result = new RelationalExpr(list);
                            return result;
                        }
                        EarlyExitException eee = new EarlyExitException(9, input);
                        throw eee;
                    }
                    cnt9++;
                } while(true);
            }
        }
        catch(Throwable e)
        {
            throw e;
        }
        return result;
    }

    /**
     * "5 - 2 - 1" yields one flat AdditiveExpr over [5, Minus, 2, Minus, 1] and no nested
     * AdditiveExpr. The source order of that list is the only record of how the terms group. Each
     * operand is a multiplicativeExpr, so "1 + 2 * 3" gives [1, Plus, MultiplicativeExpr([2, Mult,
     * 3])].
     */
    public final XPathEvaluator additiveExpr()
        throws RecognitionException
    {
        XPathEvaluator result = null;
        XPathEvaluator e1 = null;
        XPathEvaluator e2 = null;
        int alt13;
        try
        {
            pushFollow(FOLLOW_multiplicativeExpr_in_additiveExpr480);
            e1 = multiplicativeExpr();
            state._fsp--;
            result = e1;
            alt13 = 2;
            int LA13_0 = input.LA(1);
            // A MINUS that follows a complete operand is taken here as subtraction. unaryExpr
            // treats MINUS as negation only where an operand is expected. So "a - b" subtracts,
            // and "a - -b" subtracts Invert(b), because the second multiplicativeExpr reaches
            // unaryExpr with MINUS as its first token.
            if(LA13_0 == MINUS || LA13_0 == PLUS)
                alt13 = 1;
            switch(alt13)
            {
            case 1: // '\001'
                // "1 + 2 - 3" gives AdditiveExpr over [1, Plus, 2, Minus, 3].
                SList list = new SList(result);
                int cnt12 = 0;
                do
                {
                    int alt12 = 2;
                    int LA12_0 = input.LA(1);
                    if(LA12_0 == MINUS || LA12_0 == PLUS)
                        alt12 = 1;
                    switch(alt12)
                    {
                    case 1: // '\001'
                        int alt11 = 2;
                        int LA11_0 = input.LA(1);
                        if(LA11_0 == PLUS)
                        {
                            alt11 = 1;
                        } else
                        if(LA11_0 == MINUS)
                        {
                            alt11 = 2;
                        } else
                        {
                            NoViableAltException nvae = new NoViableAltException("", 11, 0, input);
                            throw nvae;
                        }
                        switch(alt11)
                        {
                        case 1: // '\001'
                            match(input, PLUS, FOLLOW_PLUS_in_additiveExpr502);
                            list.add(new Plus());
                            break;

                        case 2: // '\002'
                            match(input, MINUS, FOLLOW_MINUS_in_additiveExpr508);
                            list.add(new Minus());
                            break;
                        }
                        pushFollow(FOLLOW_multiplicativeExpr_in_additiveExpr524);
                        e2 = multiplicativeExpr();
                        state._fsp--;
                        list.add(e2);
                        break;

                    // Result type 4 set here is replaced if an enclosing comparison or boolean
                    // operator follows.
                    default:
                        if(cnt12 >= 1)
                        {
                            ((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType.setValue((short)4);
                            result = new AdditiveExpr(list);
                            return result;
                        }
                        EarlyExitException eee = new EarlyExitException(12, input);
                        throw eee;
                    }
                    cnt12++;
                } while(true);
            }
        }
        catch(Throwable e)
        {
            throw e;
        }
        return result;
    }

    /**
     * Operands are unaryExpr, so negation binds tighter than multiplication: "-2 * 3" gives
     * MultiplicativeExpr([Invert(2), Mult, 3]). Result type 4 is written only when at least one of
     * "*", div or mod was consumed; a lone operand keeps the type its own rule set.
     */
    public final XPathEvaluator multiplicativeExpr()
        throws RecognitionException
    {
        XPathEvaluator result = null;
        XPathEvaluator e1 = null;
        XPathEvaluator e2 = null;
        int alt16;
        try
        {
            pushFollow(FOLLOW_unaryExpr_in_multiplicativeExpr574);
            e1 = unaryExpr();
            state._fsp--;
            result = e1;
            alt16 = 2;
            int LA16_0 = input.LA(1);
            // MOD..MULTIPLY covers types 23 and 24. STAR (35) is outside that range, so a star
            // that arrives as STAR is never treated as multiplication here; it can only be a name
            // test further down.
            if(LA16_0 == DIV || LA16_0 >= MOD && LA16_0 <= MULTIPLY)
                alt16 = 1;
            switch(alt16)
            {
            case 1: // '\001'
                // "6 * 2 div 3" gives MultiplicativeExpr over [6, Mult, 2, Div, 3].
                SList list = new SList(result);
                int cnt15 = 0;
                do
                {
                    int alt15 = 2;
                    int LA15_0 = input.LA(1);
                    if(LA15_0 == DIV || LA15_0 >= MOD && LA15_0 <= MULTIPLY)
                        alt15 = 1;
                    switch(alt15)
                    {
                    case 1: // '\001'
                        int alt14;
                        // Alternative numbers follow the grammar's order MULTIPLY, DIV, MOD, so
                        // DIV maps to 2 and MULTIPLY to 1 whatever their token values are. The
                        // second switch turns them into Mult, Div and Mod.
                        switch(input.LA(1))
                        {
                        case DIV:
                            alt14 = 2;
                            break;

                        case MOD:
                            alt14 = 3;
                            break;

                        case MULTIPLY:
                            alt14 = 1;
                            break;

                        case DOLLAR:
                        case DOT:
                        case DOTDOT:
                        case EQ:
                        case FUNCNAME:
                        case GE:
                        case GT:
                        case LBRACKET:
                        case LE:
                        case LITERAL:
                        case LPAREN:
                        case LT:
                        case MINUS:
                        default:
                            NoViableAltException nvae = new NoViableAltException("", 14, 0, input);
                            throw nvae;
                        }
                        switch(alt14)
                        {
                        case 1: // '\001'
                            match(input, MULTIPLY, FOLLOW_MULTIPLY_in_multiplicativeExpr596);
                            list.add(new Mult());
                            break;

                        case 2: // '\002'
                            match(input, DIV, FOLLOW_DIV_in_multiplicativeExpr610);
                            list.add(new Div());
                            break;

                        case 3: // '\003'
                            match(input, MOD, FOLLOW_MOD_in_multiplicativeExpr624);
                            list.add(new Mod());
                            break;
                        }
                        pushFollow(FOLLOW_unaryExpr_in_multiplicativeExpr648);
                        e2 = unaryExpr();
                        state._fsp--;
                        list.add(e2);
                        break;

                    default:
                        if(cnt15 >= 1)
                        {
                            ((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType.setValue((short)4);
                            result = new MultiplicativeExpr(list);
                            return result;
                        }
                        EarlyExitException eee = new EarlyExitException(15, input);
                        throw eee;
                    }
                    cnt15++;
                } while(true);
            }
        }
        catch(Throwable e)
        {
            throw e;
        }
        return result;
    }

    /**
     * Negation binds looser than "|". In "-a | b", the operand of MINUS is parsed by this same
     * rule, which reaches unionExpr and consumes the whole union before returning. The result is
     * Invert(UnionExpr([a, b])), not a union that contains Invert(a).
     */
    public final XPathEvaluator unaryExpr()
        throws RecognitionException
    {
        XPathEvaluator result = null;
        XPathEvaluator e1 = null;
        XPathEvaluator unionExpr3 = null;
        int alt17;
        try
        {
            int LA17_0 = input.LA(1);
            // These are the tokens that can start a union expression. A MINUS recurses instead, so
            // "--1" becomes Invert(Invert(1)) and leaves result type 4.
            if(LA17_0 == AT || LA17_0 >= DOLLAR && LA17_0 <= DOTDOT || LA17_0 == FUNCNAME || LA17_0 >= LITERAL && LA17_0 <= LPAREN || LA17_0 == NCNAME || LA17_0 >= NODETYPE && LA17_0 <= NUMBER || LA17_0 >= SLASH && LA17_0 <= STAR)
            {
                alt17 = 1;
            } else
            if(LA17_0 == MINUS)
            {
                alt17 = 2;
            } else
            {
                NoViableAltException nvae = new NoViableAltException("", 17, 0, input);
                throw nvae;
            }
            switch(alt17)
            {
            case 1: // '\001'
                pushFollow(FOLLOW_unionExpr_in_unaryExpr696);
                unionExpr3 = unionExpr();
                state._fsp--;
                result = unionExpr3;
                break;

            case 2: // '\002'
                match(input, MINUS, FOLLOW_MINUS_in_unaryExpr704);
                pushFollow(FOLLOW_unaryExpr_in_unaryExpr708);
                e1 = unaryExpr();
                state._fsp--;
                ((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType.setValue((short)4);
                // Invert wraps whatever the operand produced, a path included. Type 4 is written
                // after the operand has been parsed, so it replaces any type the operand set. For
                // "-a", pathExpr first writes 1 and clears the constant flag; this line then
                // writes 4 but leaves the flag cleared.
                result = new Invert(e1);
                break;
            }
        }
        catch(Throwable e)
        {
            throw e;
        }
        return result;
    }

    /**
     * Operands come straight from pathExpr, so arithmetic or comparisons inside a union need
     * parentheses. In "a | 1 + 2", the union takes a and 1, stops at PLUS and returns
     * UnionExpr([a, 1]), and additiveExpr then adds 2 to that union.
     */
    public final XPathEvaluator unionExpr()
        throws RecognitionException
    {
        XPathEvaluator result = null;
        XPathEvaluator e1 = null;
        XPathEvaluator e2 = null;
        int alt19;
        try
        {
            pushFollow(FOLLOW_pathExpr_in_unionExpr738);
            e1 = pathExpr();
            state._fsp--;
            result = e1;
            alt19 = 2;
            int LA19_0 = input.LA(1);
            if(LA19_0 == UNION)
                alt19 = 1;
            switch(alt19)
            {
            case 1: // '\001'
                SList list = new SList(result);
                int cnt18 = 0;
                do
                {
                    int alt18 = 2;
                    int LA18_0 = input.LA(1);
                    if(LA18_0 == UNION)
                        alt18 = 1;
                    switch(alt18)
                    {
                    case 1: // '\001'
                        match(input, UNION, FOLLOW_UNION_in_unionExpr758);
                        pushFollow(FOLLOW_pathExpr_in_unionExpr762);
                        e2 = pathExpr();
                        state._fsp--;
                        list.add(e2);
                        break;

                    default:
                        // Only an explicit "|" sets result type 1 here; a single path keeps
                        // whatever pathExpr set.
                        if(cnt18 >= 1)
                        {
                            ((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType.setValue((short)1);
                            result = new UnionExpr(list);
                            return result;
                        }
                        EarlyExitException eee = new EarlyExitException(18, input);
                        throw eee;
                    }
                    cnt18++;
                } while(true);
            }
        }
        catch(Throwable e)
        {
            throw e;
        }
        return result;
    }

    /**
     * Chooses between a location path and a filter expression from the first token alone. For a
     * filter, it then allows one trailing path. "a" gives NodeSetAdaptor(a). "(a)/b" gives
     * Filter(NodeSetAdaptor(a), b), because the parenthesised expression is parsed as a filterExpr
     * and its trailing "/b" as a relative path.
     */
    public final XPathEvaluator pathExpr()
        throws RecognitionException
    {
        XPathEvaluator result = null;
        NodeSet p1 = null;
        NodeSet p2 = null;
        NodeSet locationPath4 = null;
        XPathEvaluator filterExpr5 = null;
        int alt22;
        try
        {
            // alt22 starts at 2, but every case of the switch below assigns it or throws, so the
            // starting value is never used as it is.
            alt22 = 2;
            // AT, DOT, DOTDOT, NCNAME, NODETYPE, SLASH, SLASHSLASH and STAR start a location path.
            // DOLLAR, LITERAL, LPAREN and NUMBER start a filter expression.
            switch(input.LA(1))
            {
            case AT:
            case DOT:
            case DOTDOT:
            case NCNAME:
            case NODETYPE:
            case SLASH:
            case SLASHSLASH:
            case STAR:
                alt22 = 1;
                break;

            case DOLLAR:
            case LITERAL:
            case LPAREN:
            case NUMBER:
                alt22 = 2;
                break;

            // A FUNCNAME starts a location path only in XPointer mode and only when its text is
            // exactly "range-to"; otherwise it is a function call. The same test appears in
            // locationPath, absoluteLocationPath and step. All four must stay in step, or a path
            // chosen here fails with NoViableAltException further down.
            case FUNCNAME:
                input.LA(2);
                if(!isXPointer() || !"range-to".equals(input.LT(1).getText()))
                {
                    alt22 = 2;
                    break;
                }
                alt22 = 1;
                break;

            case EQ:
            case GE:
            case GT:
            case LBRACKET:
            case LE:
            case LT:
            case MINUS:
            case MOD:
            case MULTIPLY:
            case NE:
            default:
                NoViableAltException nvae = new NoViableAltException("", 22, 0, input);
                throw nvae;
            }
            switch(alt22)
            {
            case 1: // '\001'
                pushFollow(FOLLOW_locationPath_in_pathExpr799);
                locationPath4 = locationPath();
                state._fsp--;
                // Any bare location path marks the current frame non-constant, and funArg passes
                // that on to the enclosing call.
                ResultType rt = ((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType;
                rt.setValue((short)1);
                rt.setConstant(false);
                // NodeSetAdaptor lets the NodeSet returned by locationPath be returned where this
                // rule must produce an XPathEvaluator. The filter branch needs no wrapper, because
                // filterExpr already returns an XPathEvaluator.
                result = new NodeSetAdaptor(locationPath4);
                break;

            case 2: // '\002'
                pushFollow(FOLLOW_filterExpr_in_pathExpr811);
                filterExpr5 = filterExpr();
                state._fsp--;
                result = filterExpr5;
                // At most one "/" or "//" is taken here, and the relative path that follows
                // collects every later step. "$x/a" becomes Filter($x, a). "$x//a" inserts a
                // descendant-or-self step, giving Filter($x,
                // RelativeLocationPath(descendant-or-self, a, false)).
                int alt21 = 2;
                int LA21_0 = input.LA(1);
                // Only one "/" or "//" is tested here. Any later separators are consumed inside
                // relativeLocationPath, so "$x/a/b" gives Filter($x, RelativeLocationPath(a, b,
                // true)) with a single Filter.
                if(LA21_0 >= SLASH && LA21_0 <= SLASHSLASH)
                    alt21 = 1;
                switch(alt21)
                {
                case 1: // '\001'
                    int alt20;
                    int LA20_0 = input.LA(1);
                    if(LA20_0 == SLASH)
                    {
                        alt20 = 1;
                    } else
                    if(LA20_0 == SLASHSLASH)
                    {
                        alt20 = 2;
                    } else
                    {
                        NoViableAltException nvae20 = new NoViableAltException("", 20, 0, input);
                        throw nvae20;
                    }
                    switch(alt20)
                    {
                    case 1: // '\001'
                        match(input, SLASH, FOLLOW_SLASH_in_pathExpr827);
                        pushFollow(FOLLOW_relativeLocationPath_in_pathExpr831);
                        p1 = relativeLocationPath();
                        state._fsp--;
                        result = new Filter(result, p1);
                        break;

                    case 2: // '\002'
                        match(input, SLASHSLASH, FOLLOW_SLASHSLASH_in_pathExpr852);
                        pushFollow(FOLLOW_relativeLocationPath_in_pathExpr856);
                        p2 = relativeLocationPath();
                        state._fsp--;
                        // Unlike the "/" form, the path is nested one level deeper under a
                        // descendant-or-self step. That outer node gets false as its third
                        // argument whatever the parsed steps were.
                        result = new Filter(result, new RelativeLocationPath(new DescendantOrSelfNodeAxis(), p2, false));
                        break;
                    }
                    break;
                }
                break;
            }
        }
        catch(Throwable e)
        {
            throw e;
        }
        return result;
    }

    /**
     * Dispatches on the first token. "/" or "//" leads to absoluteLocationPath, and a token that
     * starts a step leads to relativeLocationPath. A relative path comes back exactly as rlp1
     * built it, so "a" is the bare node test and "a/b" is one RelativeLocationPath.
     */
    public final NodeSet locationPath()
        throws RecognitionException
    {
        NodeSet result = null;
        NodeSet absoluteLocationPath6 = null;
        NodeSet relativeLocationPath7 = null;
        int alt23;
        try
        {
            int LA23_0 = input.LA(1);
            // SLASH..SLASHSLASH covers types 33 and 34. Both go to absoluteLocationPath, whose own
            // test separates them.
            if(LA23_0 >= SLASH && LA23_0 <= SLASHSLASH)
            {
                alt23 = 1;
            } else
            if(LA23_0 == AT || LA23_0 >= DOT && LA23_0 <= DOTDOT || LA23_0 == NCNAME || LA23_0 == NODETYPE || LA23_0 == STAR)
            {
                alt23 = 2;
            } else
            if(LA23_0 == FUNCNAME && isXPointer() && "range-to".equals(input.LT(1).getText()))
            {
                alt23 = 2;
            } else
            {
                NoViableAltException nvae = new NoViableAltException("", 23, 0, input);
                throw nvae;
            }
            switch(alt23)
            {
            case 1: // '\001'
                pushFollow(FOLLOW_absoluteLocationPath_in_locationPath898);
                absoluteLocationPath6 = absoluteLocationPath();
                state._fsp--;
                result = absoluteLocationPath6;
                break;

            case 2: // '\002'
                pushFollow(FOLLOW_relativeLocationPath_in_locationPath906);
                relativeLocationPath7 = relativeLocationPath();
                state._fsp--;
                result = relativeLocationPath7;
                break;
            }
        }
        catch(Throwable e)
        {
            throw e;
        }
        return result;
    }

    /**
     * Examples: "/a/b" gives AbsoluteLocationPath(RelativeLocationPath(a, b, true)), since a and b
     * use the implied child axis. "//a" gives
     * AbsoluteLocationPath(RelativeLocationPath(descendant-or-self, a, false)). A lone "/" gives
     * Root with no wrapper.
     */
    public final NodeSet absoluteLocationPath()
        throws RecognitionException
    {
        NodeSet result = null;
        NodeSet relativeLocationPath8 = null;
        NodeSet relativeLocationPath9 = null;
        int alt25;
        try
        {
            int LA25_0 = input.LA(1);
            if(LA25_0 == SLASH)
            {
                alt25 = 1;
            } else
            if(LA25_0 == SLASHSLASH)
            {
                alt25 = 2;
            } else
            {
                NoViableAltException nvae = new NoViableAltException("", 25, 0, input);
                throw nvae;
            }
            switch(alt25)
            {
            case 1: // '\001'
                match(input, SLASH, FOLLOW_SLASH_in_absoluteLocationPath927);
                // After "/", the next token decides. A token that can start a step gives an
                // AbsoluteLocationPath. A token that can follow a complete expression (EOF, an
                // operator, ",", "]", ")" or "|") gives Root alone. So "/" is Root and "/a" is
                // AbsoluteLocationPath(a). A STAR here is always a name test, because
                // multiplication arrives as the separate MULTIPLY token. "[" is in neither set, so
                // "/[1]" fails.
                int alt24 = 2;
                int LA24_0 = input.LA(1);
                if(LA24_0 == AT || LA24_0 >= DOT && LA24_0 <= DOTDOT || LA24_0 == NCNAME || LA24_0 == NODETYPE || LA24_0 == STAR)
                {
                    alt24 = 1;
                } else
                if(LA24_0 == EOF || LA24_0 == AND || LA24_0 >= COMMA && LA24_0 <= DIV || LA24_0 == EQ || LA24_0 >= GE && LA24_0 <= GT || LA24_0 == LE || LA24_0 >= LT && LA24_0 <= MULTIPLY || LA24_0 == NE || LA24_0 >= OR && LA24_0 <= RPAREN || LA24_0 == UNION)
                    alt24 = 2;
                else
                if(LA24_0 == FUNCNAME && isXPointer() && "range-to".equals(input.LT(1).getText()))
                    alt24 = 1;
                else
                {
                    NoViableAltException nvae = new NoViableAltException("", 24, 0, input);
                    throw nvae;
                }
                switch(alt24)
                {
                case 1: // '\001'
                    pushFollow(FOLLOW_relativeLocationPath_in_absoluteLocationPath935);
                    relativeLocationPath8 = relativeLocationPath();
                    state._fsp--;
                    result = new AbsoluteLocationPath(relativeLocationPath8);
                    break;

                case 2: // '\002'
                    // Root is built only in this branch, when "/" is followed by a token that ends
                    // an expression. So "/ or x" parses as OrExpr over the Root adaptor and x, and
                    // the lone "/" consumes no further token.
                    result = new Root();
                    break;
                }
                break;

            case 2: // '\002'
                match(input, SLASHSLASH, FOLLOW_SLASHSLASH_in_absoluteLocationPath969);
                pushFollow(FOLLOW_relativeLocationPath_in_absoluteLocationPath971);
                relativeLocationPath9 = relativeLocationPath();
                state._fsp--;
                // "//a" is expanded into a descendant-or-self step followed by a, and that step
                // always gets false whatever justChildren holds.
                result = new AbsoluteLocationPath(new RelativeLocationPath(new DescendantOrSelfNodeAxis(), relativeLocationPath9, false));
                break;
            }
        }
        catch(Throwable e)
        {
            throw e;
        }
        return result;
    }

    /**
     * One frame per relative path while it is being built. Its only field is the justChildren flag
     * that rlp1 passes as the third argument of each RelativeLocationPath join.
     */
    protected static class relativeLocationPath_scope
    {

        /**
         * Created true in relativeLocationPath. Only axisSpecifier sets it to false, and only rlp1
         * reads it. Because it is a BoolWrap object, changes made during nested step calls are
         * seen by the rlp1 calls that read it later.
         */
        BoolWrap justChildren;
    }

    /**
     * Unlike resultTypeScope_stack, this stack is created at its declaration, so every constructor
     * gets it without extra code.
     */
    protected Stack relativeLocationPath_stack = new Stack();

    /**
     * Called from locationPath, absoluteLocationPath and pathExpr, each time with a fresh frame.
     * In "a[b/ancestor::c]/d", the inner path clears only its own flag, and the outer join of a
     * and d still gets true.
     */
    public final NodeSet relativeLocationPath()
        throws RecognitionException
    {
        // Each path starts with justChildren true in its own frame, so a path nested in a
        // predicate cannot clear the outer one's flag. The finally pop keeps the stack balanced
        // when parsing fails.
        relativeLocationPath_stack.push(new relativeLocationPath_scope());
        NodeSet result = null;
        NodeSet rlp110 = null;
        ((relativeLocationPath_scope)relativeLocationPath_stack.peek()).justChildren = new BoolWrap(true);
        try
        {
            pushFollow(FOLLOW_rlp1_in_relativeLocationPath1003);
            rlp110 = rlp1();
            state._fsp--;
            result = rlp110;
        }
        finally
        {
            relativeLocationPath_stack.pop();
        }
        return result;
    }

    public final NodeSet rlp1()
        throws RecognitionException
    {
        NodeSet result = null;
        NodeSet e1 = null;
        NodeSet e2 = null;
        NodeSet step11 = null;
        NodeSet result2 = null;
        int alt27;
        try
        {
            // Right-recursive, with one nested call per step. "a/b/c" becomes
            // RelativeLocationPath(a, RelativeLocationPath(b, c, f), f). A single step is returned
            // unwrapped.
            pushFollow(FOLLOW_step_in_rlp11027);
            step11 = step();
            state._fsp--;
            result = step11;
            alt27 = 2;
            int LA27_0 = input.LA(1);
            // Any token other than "/" or "//" ends the path here, for example the "]" of an
            // enclosing predicate or a "|". That token is left for the enclosing rule, and the
            // single step is returned without a RelativeLocationPath around it.
            if(LA27_0 >= SLASH && LA27_0 <= SLASHSLASH)
                alt27 = 1;
            switch(alt27)
            {
            case 1: // '\001'
                int alt26;
                int LA26_0 = input.LA(1);
                if(LA26_0 == SLASH)
                {
                    alt26 = 1;
                } else
                if(LA26_0 == SLASHSLASH)
                {
                    alt26 = 2;
                } else
                {
                    NoViableAltException nvae = new NoViableAltException("", 26, 0, input);
                    throw nvae;
                }
                switch(alt26)
                {
                case 1: // '\001'
                    match(input, SLASH, FOLLOW_SLASH_in_rlp11043);
                    pushFollow(FOLLOW_rlp1_in_rlp11047);
                    e1 = rlp1();
                    state._fsp--;
                    result2 = e1;
                    break;

                case 2: // '\002'
                    match(input, SLASHSLASH, FOLLOW_SLASHSLASH_in_rlp11067);
                    pushFollow(FOLLOW_rlp1_in_rlp11071);
                    e2 = rlp1();
                    state._fsp--;
                    // "a//b" becomes a joined to a descendant-or-self step that wraps b. The inner
                    // node always gets false.
                    result2 = new RelativeLocationPath(new DescendantOrSelfNodeAxis(), e2, false);
                    break;
                }
                // The flag is read only after the rest of the path has been parsed, so every
                // RelativeLocationPath built for one path sees its final value. In
                // "a/b/ancestor::c" both joins get false, even though "a" and "b" use the child
                // axis. Paths inside a step's predicates push their own relativeLocationPath frame
                // and do not change this one.
                result = new RelativeLocationPath(result, result2, ((relativeLocationPath_scope)relativeLocationPath_stack.peek()).justChildren.getValue());
                break;
            }
        }
        catch(Throwable e)
        {
            throw e;
        }
        return result;
    }

    public final NodeSet step()
        throws RecognitionException
    {
        NodeSet result = null;
        AbstractXPathParser.AxisName axisSpecifier12 = null;
        NodeSet nodeTest13 = null;
        NodeSet stepPredicateList14 = null;
        NodeSet rangeTo15 = null;
        int alt29;
        try
        {
            // alt29 starts at 4, but every branch of the if chain below assigns it or throws, so
            // the starting value is never used as it is.
            alt29 = 4;
            int LA29_0 = input.LA(1);
            // "." and ".." take no axis and no predicates here, so a "[" after them is left for
            // the caller.
            if(LA29_0 == AT || LA29_0 == NCNAME || LA29_0 == NODETYPE || LA29_0 == STAR)
                alt29 = 1;
            else
            if(LA29_0 == DOT)
                alt29 = 2;
            else
            if(LA29_0 == DOTDOT)
                alt29 = 3;
            else
            if(LA29_0 == FUNCNAME && isXPointer() && "range-to".equals(input.LT(1).getText()))
                alt29 = 4;
            else
            {
                NoViableAltException nvae = new NoViableAltException("", 29, 0, input);
                throw nvae;
            }
            switch(alt29)
            {
            case 1: // '\001'
                pushFollow(FOLLOW_axisSpecifier_in_step1122);
                axisSpecifier12 = axisSpecifier();
                state._fsp--;
                pushFollow(FOLLOW_nodeTest_in_step1124);
                // The axis is passed down so the node test is built for it: "@*" gives
                // createWildCardAxis with ATTRIBUTE.
                nodeTest13 = nodeTest(axisSpecifier12);
                state._fsp--;
                result = nodeTest13;
                int alt28 = 2;
                int LA28_0 = input.LA(1);
                if(LA28_0 == LBRACKET)
                    alt28 = 1;
                switch(alt28)
                {
                case 1: // '\001'
                    pushFollow(FOLLOW_stepPredicateList_in_step1139);
                    stepPredicateList14 = stepPredicateList(result);
                    state._fsp--;
                    result = stepPredicateList14;
                    break;
                }
                break;

            case 2: // '\002'
                match(input, DOT, FOLLOW_DOT_in_step1151);
                // "." produces a SelfNodeAxis built with no arguments, so no node test or name is
                // attached to it. ".." is handled the same way with ParentNodeAxis.
                result = new SelfNodeAxis();
                break;

            case 3: // '\003'
                match(input, DOTDOT, FOLLOW_DOTDOT_in_step1163);
                result = new ParentNodeAxis();
                break;

            case 4: // '\004'
                if(isXPointer() && "range-to".equals(input.LT(1).getText()))
                {
                    pushFollow(FOLLOW_rangeTo_in_step1178);
                    rangeTo15 = rangeTo();
                    state._fsp--;
                    result = rangeTo15;
                    break;
                }
                // This re-checks the condition the decision above already tested, so it fails only
                // if the two tests diverge.
                throw new FailedPredicateException(input, "step", " (isXPointer() && \"range-to\".equals(input.LT(1).getText())) ");
            }
        }
        catch(Throwable e)
        {
            throw e;
        }
        return result;
    }

    /**
     * Example "range-to(b)[1]": FUNCNAME and "(" are matched, b is parsed as a full expression in
     * this rule's own frame, ")" is matched, and stepPredicateList wraps RangeTo(b) with [1].
     * Without a following "[", RangeTo(b) is returned as it is.
     */
    public final NodeSet rangeTo()
        throws RecognitionException
    {
        // Its own frame keeps the argument's result type out of the enclosing path. Predicates
        // after "range-to(...)" wrap the RangeTo. FUNCNAME is matched without checking its text
        // again, because callers pick this rule only after the range-to test.
        resultTypeScope_stack.push(new resultTypeScope_scope());
        NodeSet result = null;
        XPathEvaluator expr16 = null;
        NodeSet stepPredicateList17 = null;
        ((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType = new ResultType((short)1);
        ((resultTypeScope_scope)resultTypeScope_stack.peek()).positionAsked = new BoolWrap(false);
        try
        {
            match(input, FUNCNAME, FOLLOW_FUNCNAME_in_rangeTo1212);
            match(input, LPAREN, FOLLOW_LPAREN_in_rangeTo1214);
            pushFollow(FOLLOW_expr_in_rangeTo1216);
            expr16 = expr();
            state._fsp--;
            match(input, RPAREN, FOLLOW_RPAREN_in_rangeTo1218);
            // The argument is kept only as an XPathEvaluator inside RangeTo. Unlike a function
            // call, it does not go through createFunctionCall, and the frame's result type is
            // never read before the frame is popped.
            result = new RangeTo(expr16);
            int alt30 = 2;
            int LA30_0 = input.LA(1);
            if(LA30_0 == LBRACKET)
                alt30 = 1;
            switch(alt30)
            {
            case 1: // '\001'
                pushFollow(FOLLOW_stepPredicateList_in_rangeTo1232);
                stepPredicateList17 = stepPredicateList(result);
                state._fsp--;
                result = stepPredicateList17;
                break;
            }
        }
        finally
        {
            resultTypeScope_stack.pop();
        }
        return result;
    }

    public final NodeSet stepPredicateList(NodeSet axisResult)
        throws RecognitionException
    {
        // One frame is pushed for the whole list, not one per predicate. Nothing here resets
        // resultType or positionAsked between predicates, so a value set while parsing the first
        // predicate is still there when the second is wrapped. filterPredicate, by contrast,
        // pushes a fresh frame for every predicate.
        resultTypeScope_stack.push(new resultTypeScope_scope());
        NodeSet result = null;
        XPathEvaluator predicate18 = null;
        ((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType = new ResultType((short)1);
        ((resultTypeScope_scope)resultTypeScope_stack.peek()).positionAsked = new BoolWrap(false);
        // Starts from the unfiltered step, so the first predicate wraps axisResult itself and each
        // later one wraps the previous result.
        result = axisResult;
        try
        {
            int cnt31 = 0;
            do
            {
                int alt31 = 2;
                int LA31_0 = input.LA(1);
                if(LA31_0 == LBRACKET)
                    alt31 = 1;
                switch(alt31)
                {
                case 1: // '\001'
                    pushFollow(FOLLOW_predicate_in_stepPredicateList1268);
                    predicate18 = predicate();
                    state._fsp--;
                    // rt is the frame's object itself, not a copy, so every createPredicateResult
                    // call for one list receives the same ResultType object. pa, by contrast, is
                    // the boolean value read at this moment.
                    ResultType rt = ((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType;
                    boolean pa = ((resultTypeScope_scope)resultTypeScope_stack.peek()).positionAsked.getValue();
                    // Each predicate wraps the result so far. "a[1][2]" becomes
                    // createPredicateResult(rt, [2], createPredicateResult(rt, [1], a, pa), pa),
                    // with rt and pa taken from the shared frame at the time each predicate ends.
                    result = createPredicateResult(rt, predicate18, result, pa);
                    break;

                default:
                    // At least one predicate is required. Callers enter only after seeing "[", so
                    // the EarlyExitException is reached only if a caller skips that check.
                    if(cnt31 >= 1)
                        return result;
                    EarlyExitException eee = new EarlyExitException(31, input);
                    throw eee;
                }
                cnt31++;
            } while(true);
        }
        finally
        {
            resultTypeScope_stack.pop();
        }
    }

    public final AbstractXPathParser.AxisName axisSpecifier()
        throws RecognitionException
    {
        AbstractXPathParser.AxisName axis = null;
        Token NCNAME19 = null;
        int alt32;
        try
        {
            alt32 = 3;
            // alt32 starts at 3, but every case of the switch below assigns it or throws, so the
            // starting value is never used as it is.
            switch(input.LA(1))
            {
            case AT:
                alt32 = 2;
                break;

            // NODETYPE and "*" never name an axis, so the child axis is implied without consuming
            // a token.
            case NODETYPE:
            case STAR:
                alt32 = 3;
                break;

            case NCNAME:
                // An NCNAME names an axis only when it is followed by "::" and isAxisName accepts
                // its text. When it is followed by a token that can end a name test (including
                // ":", "[", "/" or an operator), nothing is consumed and the child axis is
                // assumed, leaving the NCNAME for nameTest. "foo::x" with an unknown axis name
                // matches neither and fails here.
                int LA32_4 = input.LA(2);
                if(LA32_4 == COLONCOLON && isAxisName(input.LT(1).getText()))
                    alt32 = 1;
                else
                if(LA32_4 == EOF || LA32_4 == AND || LA32_4 == COLON || LA32_4 >= COMMA && LA32_4 <= DIV || LA32_4 == EQ || LA32_4 >= GE && LA32_4 <= LE || LA32_4 >= LT && LA32_4 <= MULTIPLY || LA32_4 == NE || LA32_4 >= OR && LA32_4 <= SLASHSLASH || LA32_4 == UNION)
                    alt32 = 3;
                else
                {
                    NoViableAltException nvae = new NoViableAltException("", 32, 1, input);
                    throw nvae;
                }
                break;

            default:
                NoViableAltException nvae = new NoViableAltException("", 32, 0, input);
                throw nvae;
            }
            switch(alt32)
            {
            case 1: // '\001'
                // The decision above has already called isAxisName on this same text. This second
                // call throws FailedPredicateException only if the two calls answer differently.
                if(!isAxisName(input.LT(1).getText()))
                    throw new FailedPredicateException(input, "axisSpecifier", " isAxisName(input.LT(1).getText()) ");
                NCNAME19 = (Token)match(input, NCNAME, FOLLOW_NCNAME_in_axisSpecifier1303);
                match(input, COLONCOLON, FOLLOW_COLONCOLON_in_axisSpecifier1305);
                // getAxisName turns the matched text into the AxisName that this method returns
                // and compares below. The "::" has been consumed by now, so nodeTest starts at the
                // token after it.
                axis = getAxisName(NCNAME19 == null ? null : NCNAME19.getText());
                // Only an explicitly named axis other than attribute, child or self clears
                // justChildren. The abbreviations "@", "." and "..", the implied child axis and
                // "//" never reach this line, so ".." leaves the flag true. peek() needs a
                // relativeLocationPath frame; step is called only from rlp1, which runs under
                // relativeLocationPath.
                if(axis != AbstractXPathParser.AxisName.ATTRIBUTE && axis != AbstractXPathParser.AxisName.CHILD && axis != AbstractXPathParser.AxisName.SELF)
                    ((relativeLocationPath_scope)relativeLocationPath_stack.peek()).justChildren.setValue(false);
                break;

            case 2: // '\002'
                // "@" is the abbreviated attribute axis and leaves justChildren unchanged.
                match(input, AT, FOLLOW_AT_in_axisSpecifier1317);
                axis = AbstractXPathParser.AxisName.ATTRIBUTE;
                break;

            case 3: // '\003'
                axis = AbstractXPathParser.AxisName.CHILD;
                break;
            }
        }
        catch(Throwable e)
        {
            throw e;
        }
        return axis;
    }

    /**
     * Examples: "a" and "*" go to nameTest. With a NODETYPE token whose text is t, "t()" gives
     * createTypeAxis(axis, getNodeType(t)), and "t('x')" gives createPiAxis(axis, text of the
     * literal). The axis from axisSpecifier is passed to whichever of these is called.
     */
    public final NodeSet nodeTest(AbstractXPathParser.AxisName axis)
        throws RecognitionException
    {
        NodeSet result = null;
        Token NODETYPE21 = null;
        Token LITERAL22 = null;
        NodeSet nameTest20 = null;
        int alt33;
        try
        {
            // Three tokens of lookahead separate "type()" from "type(literal)". Anything else
            // after a NODETYPE fails. The literal form is accepted for any NODETYPE text, because
            // only the token sequence is checked here.
            alt33 = 3;
            int LA33_0 = input.LA(1);
            if(LA33_0 == NCNAME || LA33_0 == STAR)
            {
                alt33 = 1;
            } else
            if(LA33_0 == NODETYPE)
            {
                int LA33_2 = input.LA(2);
                if(LA33_2 == LPAREN)
                {
                    int LA33_3 = input.LA(3);
                    if(LA33_3 == RPAREN)
                        alt33 = 2;
                    else
                    if(LA33_3 == LITERAL)
                        alt33 = 3;
                    else
                    {
                        NoViableAltException nvae = new NoViableAltException("", 33, 3, input);
                        throw nvae;
                    }
                } else
                {
                    NoViableAltException nvae = new NoViableAltException("", 33, 2, input);
                    throw nvae;
                }
            } else
            {
                NoViableAltException nvae = new NoViableAltException("", 33, 0, input);
                throw nvae;
            }
            switch(alt33)
            {
            case 1: // '\001'
                pushFollow(FOLLOW_nameTest_in_nodeTest1343);
                nameTest20 = nameTest(axis);
                state._fsp--;
                result = nameTest20;
                break;

            case 2: // '\002'
                NODETYPE21 = (Token)match(input, NODETYPE, FOLLOW_NODETYPE_in_nodeTest1356);
                match(input, LPAREN, FOLLOW_LPAREN_in_nodeTest1358);
                match(input, RPAREN, FOLLOW_RPAREN_in_nodeTest1360);
                // The token's text passes through getNodeType before createTypeAxis receives it.
                // The axis is passed unchanged, so an "@" before the node type keeps the ATTRIBUTE
                // axis for this test.
                result = createTypeAxis(axis, getNodeType(NODETYPE21 == null ? null : NODETYPE21.getText()));
                break;

            case 3: // '\003'
                match(input, NODETYPE, FOLLOW_NODETYPE_in_nodeTest1372);
                match(input, LPAREN, FOLLOW_LPAREN_in_nodeTest1374);
                LITERAL22 = (Token)match(input, LITERAL, FOLLOW_LITERAL_in_nodeTest1376);
                match(input, RPAREN, FOLLOW_RPAREN_in_nodeTest1378);
                // The LITERAL token's text is passed to createPiAxis unchanged; its text is not
                // checked here.
                result = createPiAxis(axis, LITERAL22 == null ? null : LITERAL22.getText());
                break;
            }
        }
        catch(Throwable e)
        {
            throw e;
        }
        return result;
    }

    public final NodeSet nameTest(AbstractXPathParser.AxisName axis)
        throws RecognitionException
    {
        NodeSet result = null;
        Token NCNAME23 = null;
        QName qName24 = null;
        int alt34;
        try
        {
            // "*" alone is a wildcard, and "p:*" is a namespace wildcard built as QName(p, "*").
            // "p:n" and "n" go through qName. An NCNAME followed by ":" and then anything other
            // than "*" or an NCNAME fails.
            alt34 = 3;
            int LA34_0 = input.LA(1);
            if(LA34_0 == STAR)
            {
                alt34 = 1;
            } else
            if(LA34_0 == NCNAME)
            {
                // An NCNAME with no ":" after it must be followed by a token that can end a step.
                // "(" is not one of them, so a name directly followed by "(" fails here, and calls
                // are parsed only from FUNCNAME tokens.
                int LA34_2 = input.LA(2);
                if(LA34_2 == COLON)
                {
                    int LA34_3 = input.LA(3);
                    if(LA34_3 == STAR)
                        alt34 = 2;
                    else
                    if(LA34_3 == NCNAME)
                        alt34 = 3;
                    else
                    {
                        NoViableAltException nvae = new NoViableAltException("", 34, 3, input);
                        throw nvae;
                    }
                } else
                if(LA34_2 == EOF || LA34_2 == AND || LA34_2 >= COMMA && LA34_2 <= DIV || LA34_2 == EQ || LA34_2 >= GE && LA34_2 <= LE || LA34_2 >= LT && LA34_2 <= MULTIPLY || LA34_2 == NE || LA34_2 >= OR && LA34_2 <= SLASHSLASH || LA34_2 == UNION)
                    alt34 = 3;
                else
                {
                    NoViableAltException nvae = new NoViableAltException("", 34, 2, input);
                    throw nvae;
                }
            } else
            {
                NoViableAltException nvae = new NoViableAltException("", 34, 0, input);
                throw nvae;
            }
            switch(alt34)
            {
            case 1: // '\001'
                match(input, STAR, FOLLOW_STAR_in_nameTest1402);
                result = createWildCardAxis(axis);
                break;

            case 2: // '\002'
                NCNAME23 = (Token)match(input, NCNAME, FOLLOW_NCNAME_in_nameTest1414);
                match(input, COLON, FOLLOW_COLON_in_nameTest1416);
                match(input, STAR, FOLLOW_STAR_in_nameTest1418);
                // NCNAME23 supplies the prefix. The axis is passed through, so "@p:*" builds the
                // namespace wildcard on ATTRIBUTE.
                result = createNameSpaceAxis(axis, new QName(NCNAME23 == null ? null : NCNAME23.getText(), "*"));
                break;

            case 3: // '\003'
                pushFollow(FOLLOW_qName_in_nameTest1430);
                qName24 = qName();
                state._fsp--;
                // Same axis, with the QName from qName. The wildcard and namespace-wildcard
                // branches above never reach qName, so qName here always sees an NCNAME first.
                result = createNameAxis(axis, qName24);
                break;
            }
        }
        catch(Throwable e)
        {
            throw e;
        }
        return result;
    }

    /**
     * Pushes no frame. The caller must already have pushed one for the bracketed expression to
     * write into.
     */
    public final XPathEvaluator predicate()
        throws RecognitionException
    {
        XPathEvaluator result = null;
        XPathEvaluator expr25 = null;
        try
        {
            // Example "[1]": "[" is matched, expr yields NumberRes(1) and writes 4 into the
            // caller's frame, and "]" is matched. The brackets leave no node in the returned tree,
            // which is just the inner expression.
            match(input, LBRACKET, FOLLOW_LBRACKET_in_predicate1453);
            pushFollow(FOLLOW_expr_in_predicate1455);
            expr25 = expr();
            state._fsp--;
            match(input, RBRACKET, FOLLOW_RBRACKET_in_predicate1457);
            result = expr25;
        }
        catch(Throwable e)
        {
            throw e;
        }
        return result;
    }

    /**
     * Predicates on a primary expression are built here by filterPredicate as Predicate objects,
     * with a new frame for each one. Predicates on an axis step go through stepPredicateList and
     * createPredicateResult instead, with one frame shared by the whole list.
     */
    public final XPathEvaluator filterExpr()
        throws RecognitionException
    {
        XPathEvaluator result = null;
        XPathEvaluator primaryExpr26 = null;
        XPathEvaluator filterPredicate27 = null;
        try
        {
            pushFollow(FOLLOW_primaryExpr_in_filterExpr1480);
            primaryExpr26 = primaryExpr();
            state._fsp--;
            result = primaryExpr26;
            // Zero or more predicates, each wrapping the previous result: "$x[1][2]" gives
            // Predicate([2], Predicate([1], $x)).
            do
            {
                int alt35 = 2;
                int LA35_0 = input.LA(1);
                if(LA35_0 == LBRACKET)
                    alt35 = 1;
                switch(alt35)
                {
                case 1: // '\001'
                    pushFollow(FOLLOW_filterPredicate_in_filterExpr1494);
                    filterPredicate27 = filterPredicate(result);
                    state._fsp--;
                    result = filterPredicate27;
                    break;

                default:
                    return result;
                }
            } while(true);
        }
        catch(Throwable e)
        {
            throw e;
        }
    }

    public final XPathEvaluator filterPredicate(XPathEvaluator primaryResult)
        throws RecognitionException
    {
        // Each predicate on a primary expression gets a fresh frame, so the type and constant flag
        // handed to Predicate come from that predicate alone.
        resultTypeScope_stack.push(new resultTypeScope_scope());
        XPathEvaluator result = null;
        XPathEvaluator predicate28 = null;
        ((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType = new ResultType((short)1);
        ((resultTypeScope_scope)resultTypeScope_stack.peek()).positionAsked = new BoolWrap(false);
        try
        {
            pushFollow(FOLLOW_predicate_in_filterPredicate1538);
            predicate28 = predicate();
            state._fsp--;
            ResultType rt = ((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType;
            // Predicate receives the type value and the constant flag as plain values read at this
            // point, so later changes to rt cannot reach it. For "$x[a]", pathExpr sets the fresh
            // frame to 1 and non-constant, giving Predicate(NodeSetAdaptor(a), $x, 1, false).
            result = new Predicate(predicate28, primaryResult, rt.getValue(), rt.isConstant());
        }
        finally
        {
            resultTypeScope_stack.pop();
        }
        return result;
    }

    /**
     * Only five tokens can start a primary expression: "$", a literal, "(", a number and a
     * function name. Variables, literals and numbers write the frame's type themselves.
     * Parentheses leave it to the inner rules, and a call leaves it to createFunctionCall, which
     * receives the frame's objects.
     */
    public final XPathEvaluator primaryExpr()
        throws RecognitionException
    {
        XPathEvaluator result = null;
        Token LITERAL31 = null;
        Token NUMBER32 = null;
        QName qName29 = null;
        XPathEvaluator expr30 = null;
        XPathEvaluator functionCall33 = null;
        int alt36;
        try
        {
            alt36 = 5;
            // The token types map to alternatives 1, 3, 2, 4 and 5 because the numbers follow the
            // grammar's order: variable, parentheses, literal, number, call. Any other token
            // throws NoViableAltException.
            switch(input.LA(1))
            {
            case DOLLAR:
                alt36 = 1;
                break;

            case LITERAL:
                alt36 = 3;
                break;

            case LPAREN:
                alt36 = 2;
                break;

            case NUMBER:
                alt36 = 4;
                break;

            case FUNCNAME:
                alt36 = 5;
                break;

            default:
                NoViableAltException nvae = new NoViableAltException("", 36, 0, input);
                throw nvae;
            }
            switch(alt36)
            {
            case 1: // '\001'
                match(input, DOLLAR, FOLLOW_DOLLAR_in_primaryExpr1561);
                pushFollow(FOLLOW_qName_in_primaryExpr1563);
                qName29 = qName();
                state._fsp--;
                // The type written to the frame comes from getType on the VariableReference just
                // built for this name.
                result = new VariableReference(qName29);
                ((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType.setValue(result.getType());
                break;

            case 2: // '\002'
                // Parentheses push no frame, so the inner expression writes straight into the
                // current one: "(1 + 2)" leaves result type 4, just as "1 + 2" would.
                match(input, LPAREN, FOLLOW_LPAREN_in_primaryExpr1575);
                pushFollow(FOLLOW_expr_in_primaryExpr1577);
                expr30 = expr();
                state._fsp--;
                match(input, RPAREN, FOLLOW_RPAREN_in_primaryExpr1579);
                result = expr30;
                break;

            case 3: // '\003'
                LITERAL31 = (Token)match(input, LITERAL, FOLLOW_LITERAL_in_primaryExpr1591);
                // The LITERAL token's text is stored unchanged in Literal, and 3 is written as the
                // frame's type.
                result = new Literal(LITERAL31 == null ? null : LITERAL31.getText());
                ((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType.setValue((short)3);
                break;

            case 4: // '\004'
                NUMBER32 = (Token)match(input, NUMBER, FOLLOW_NUMBER_in_primaryExpr1603);
                // The token text goes through Double.parseDouble, so "12.5" gives NumberRes(12.5).
                // Text that parseDouble rejects is reported as XPathException code 1 instead of
                // NumberFormatException.
                try
                {
                    double value = Double.parseDouble(NUMBER32 == null ? null : NUMBER32.getText());
                    result = new NumberRes(value);
                }
                catch(NumberFormatException e)
                {
                    throw new XPathException(1, "INVALID NUMBER ENCOUNTERED");
                }
                ((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType.setValue((short)4);
                break;

            case 5: // '\005'
                pushFollow(FOLLOW_functionCall_in_primaryExpr1615);
                functionCall33 = functionCall();
                state._fsp--;
                result = functionCall33;
                break;
            }
        }
        catch(Throwable e)
        {
            throw e;
        }
        return result;
    }

    /**
     * Example "p:n": NCNAME is followed by COLON, so alt37 becomes 1, the prefix becomes p, n is
     * matched, and QName(p, n) is returned. For "n" alone, alt37 stays 2 and only one NCNAME is
     * matched.
     */
    public final QName qName()
        throws RecognitionException
    {
        QName name = null;
        Token pre = null;
        Token local = null;
        String prefix = "";
        int alt37;
        try
        {
            // NCNAME followed by ":" means a prefix is present. Without it, the QName gets the
            // initial prefix string set above. If the first token is not an NCNAME, the match
            // below reports the mismatch.
            alt37 = 2;
            int LA37_0 = input.LA(1);
            if(LA37_0 == NCNAME)
            {
                int LA37_1 = input.LA(2);
                if(LA37_1 == COLON)
                    alt37 = 1;
            }
            switch(alt37)
            {
            case 1: // '\001'
                pre = (Token)match(input, NCNAME, FOLLOW_NCNAME_in_qName1647);
                match(input, COLON, FOLLOW_COLON_in_qName1649);
                prefix = pre == null ? null : pre.getText();
                break;
            }
            local = (Token)match(input, NCNAME, FOLLOW_NCNAME_in_qName1672);
            name = new QName(prefix, local == null ? null : local.getText());
        }
        catch(Throwable e)
        {
            throw e;
        }
        return name;
    }

    /**
     * Example "concat(a, 'b')": the name and "(" are matched, funArg parses a, the comma leads to
     * a second funArg for 'b', and ")" is matched. createFunctionCall then receives the name, the
     * list [NodeSetAdaptor(a), Literal('b')] and the current frame's ResultType and BoolWrap.
     */
    public final XPathEvaluator functionCall()
        throws RecognitionException
    {
        XPathEvaluator result = null;
        Token FUNCNAME34 = null;
        // One list is shared with every funArg call, and each call appends to it, so the arguments
        // stay in source order.
        SList argList = new SList();
        int alt39;
        try
        {
            // A "range-to" in XPointer mode never gets here through pathExpr, because pathExpr
            // sends that token to locationPath. Outside XPointer mode it is parsed here as an
            // ordinary call named "range-to".
            FUNCNAME34 = (Token)match(input, FUNCNAME, FOLLOW_FUNCNAME_in_functionCall1700);
            match(input, LPAREN, FOLLOW_LPAREN_in_functionCall1702);
            alt39 = 2;
            int LA39_0 = input.LA(1);
            // The tokens that can start an argument: those that start a union expression, plus
            // MINUS. Any other token means an empty argument list, so "f()" gives an empty
            // argList, while "f(,a)" fails at the RPAREN match. "f(a,)" fails inside funArg.
            if(LA39_0 == AT || LA39_0 >= DOLLAR && LA39_0 <= DOTDOT || LA39_0 == FUNCNAME || LA39_0 >= LITERAL && LA39_0 <= LPAREN || LA39_0 == MINUS || LA39_0 == NCNAME || LA39_0 >= NODETYPE && LA39_0 <= NUMBER || LA39_0 >= SLASH && LA39_0 <= STAR)
                alt39 = 1;
            switch(alt39)
            {
            case 1: // '\001'
                pushFollow(FOLLOW_funArg_in_functionCall1705);
                funArg(argList);
                state._fsp--;
                // Runs once per comma. Any other token ends the loop, and the RPAREN match below
                // must then succeed.
                do
                {
                    int alt38 = 2;
                    int LA38_0 = input.LA(1);
                    if(LA38_0 == COMMA)
                        alt38 = 1;
                    switch(alt38)
                    {
                    case 1: // '\001'
                        match(input, COMMA, FOLLOW_COMMA_in_functionCall1709);
                        pushFollow(FOLLOW_funArg_in_functionCall1711);
                        funArg(argList);
                        state._fsp--;
                        continue;

                    default:
                        break;
                    }
                    break;
                } while(true);
                break;
            }
            match(input, RPAREN, FOLLOW_RPAREN_in_functionCall1718);
            // The frame passed here is the one on top when the call started, not the funArg
            // frames, which are already popped. Directly inside a predicate this is the
            // predicate's frame. Its BoolWrap is the same object stepPredicateList reads after the
            // predicate, so a value set through it is seen there.
            result = createFunctionCall(FUNCNAME34 == null ? null : FUNCNAME34.getText(), argList, ((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType, ((resultTypeScope_scope)resultTypeScope_stack.peek()).positionAsked);
        }
        catch(Throwable e)
        {
            throw e;
        }
        return result;
    }

    public final void funArg(SList argList)
        throws RecognitionException
    {
        // Each argument gets its own frame, so a literal or number inside it cannot overwrite the
        // result type of the enclosing expression. The frame just below is the one functionCall
        // was using, so this method needs at least two frames on the stack. When parsing starts at
        // query() that always holds, because functionCall runs under a frame pushed by query,
        // rangeTo, stepPredicateList, filterPredicate or an outer funArg.
        resultTypeScope_stack.push(new resultTypeScope_scope());
        XPathEvaluator expr35 = null;
        ((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType = new ResultType((short)1);
        ((resultTypeScope_scope)resultTypeScope_stack.peek()).positionAsked = new BoolWrap(false);
        try
        {
            pushFollow(FOLLOW_expr_in_funArg1748);
            expr35 = expr();
            state._fsp--;
            // Example "count(a)": pathExpr marks this frame non-constant, so before this frame is
            // popped the frame below it, which belongs to the caller, is also set non-constant.
            // For "f(1)", the argument frame stays as constructed and the caller's flag is left
            // untouched.
            argList.add(expr35);
            if(!((resultTypeScope_scope)resultTypeScope_stack.peek()).resultType.isConstant())
            {
                // A non-constant argument makes the enclosing call's result non-constant too.
                Stack resultTypes = resultTypeScope_stack;
                ((resultTypeScope_scope)resultTypes.get(resultTypes.size() - 2)).resultType.setConstant(false);
            }
        }
        finally
        {
            resultTypeScope_stack.pop();
        }
    }

    /**
     * Follow sets passed to pushFollow and match. Each is a bit set over the token types above,
     * named after the element and the rule it appears in.
     */
    public static final BitSet FOLLOW_expr_in_query65 = new BitSet(new long[] {
        0L
    });
    /**
     * Passed by query to match together with EOF. In the ANTLR runtime, a failed match hands this
     * set to recoverFromMismatchedToken, and here that goes on to ANTLRUtil.mismatch.
     */
    public static final BitSet FOLLOW_EOF_in_query67 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_orExpr_in_expr86 = new BitSet(new long[] {
        2L
    });
    /**
     * Each FOLLOW_ constant is named after the one call site that uses it. This set is pushed
     * while andExpr parses the first operand of orExpr and is removed by the state._fsp-- that
     * follows the call.
     */
    public static final BitSet FOLLOW_andExpr_in_orExpr112 = new BitSet(new long[] {
        0x20000002L
    });
    public static final BitSet FOLLOW_OR_in_orExpr132 = new BitSet(new long[] {
        0xe1a585c20L
    });
    public static final BitSet FOLLOW_andExpr_in_orExpr136 = new BitSet(new long[] {
        0x20000002L
    });
    public static final BitSet FOLLOW_equalityExpr_in_andExpr180 = new BitSet(new long[] {
        18L
    });
    public static final BitSet FOLLOW_AND_in_andExpr200 = new BitSet(new long[] {
        0xe1a585c20L
    });
    public static final BitSet FOLLOW_equalityExpr_in_andExpr204 = new BitSet(new long[] {
        18L
    });
    public static final BitSet FOLLOW_relationalExpr_in_equalityExpr248 = new BitSet(new long[] {
        0x4002002L
    });
    public static final BitSet FOLLOW_EQ_in_equalityExpr270 = new BitSet(new long[] {
        0xe1a585c20L
    });
    public static final BitSet FOLLOW_NE_in_equalityExpr276 = new BitSet(new long[] {
        0xe1a585c20L
    });
    public static final BitSet FOLLOW_relationalExpr_in_equalityExpr292 = new BitSet(new long[] {
        0x4002002L
    });
    public static final BitSet FOLLOW_additiveExpr_in_relationalExpr342 = new BitSet(new long[] {
        0x258002L
    });
    public static final BitSet FOLLOW_LT_in_relationalExpr364 = new BitSet(new long[] {
        0xe1a585c20L
    });
    public static final BitSet FOLLOW_GT_in_relationalExpr378 = new BitSet(new long[] {
        0xe1a585c20L
    });
    public static final BitSet FOLLOW_LE_in_relationalExpr392 = new BitSet(new long[] {
        0xe1a585c20L
    });
    public static final BitSet FOLLOW_GE_in_relationalExpr406 = new BitSet(new long[] {
        0xe1a585c20L
    });
    public static final BitSet FOLLOW_additiveExpr_in_relationalExpr430 = new BitSet(new long[] {
        0x258002L
    });
    public static final BitSet FOLLOW_multiplicativeExpr_in_additiveExpr480 = new BitSet(new long[] {
        0x40400002L
    });
    public static final BitSet FOLLOW_PLUS_in_additiveExpr502 = new BitSet(new long[] {
        0xe1a585c20L
    });
    public static final BitSet FOLLOW_MINUS_in_additiveExpr508 = new BitSet(new long[] {
        0xe1a585c20L
    });
    public static final BitSet FOLLOW_multiplicativeExpr_in_additiveExpr524 = new BitSet(new long[] {
        0x40400002L
    });
    public static final BitSet FOLLOW_unaryExpr_in_multiplicativeExpr574 = new BitSet(new long[] {
        0x1800202L
    });
    public static final BitSet FOLLOW_MULTIPLY_in_multiplicativeExpr596 = new BitSet(new long[] {
        0xe1a585c20L
    });
    public static final BitSet FOLLOW_DIV_in_multiplicativeExpr610 = new BitSet(new long[] {
        0xe1a585c20L
    });
    public static final BitSet FOLLOW_MOD_in_multiplicativeExpr624 = new BitSet(new long[] {
        0xe1a585c20L
    });
    public static final BitSet FOLLOW_unaryExpr_in_multiplicativeExpr648 = new BitSet(new long[] {
        0x1800202L
    });
    public static final BitSet FOLLOW_unionExpr_in_unaryExpr696 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_MINUS_in_unaryExpr704 = new BitSet(new long[] {
        0xe1a585c20L
    });
    public static final BitSet FOLLOW_unaryExpr_in_unaryExpr708 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_pathExpr_in_unionExpr738 = new BitSet(new long[] {
        0x1000000002L
    });
    public static final BitSet FOLLOW_UNION_in_unionExpr758 = new BitSet(new long[] {
        0xe1a185c20L
    });
    public static final BitSet FOLLOW_pathExpr_in_unionExpr762 = new BitSet(new long[] {
        0x1000000002L
    });
    public static final BitSet FOLLOW_locationPath_in_pathExpr799 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_filterExpr_in_pathExpr811 = new BitSet(new long[] {
        0x600000002L
    });
    public static final BitSet FOLLOW_SLASH_in_pathExpr827 = new BitSet(new long[] {
        0x80a005820L
    });
    public static final BitSet FOLLOW_relativeLocationPath_in_pathExpr831 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_SLASHSLASH_in_pathExpr852 = new BitSet(new long[] {
        0x80a005820L
    });
    public static final BitSet FOLLOW_relativeLocationPath_in_pathExpr856 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_absoluteLocationPath_in_locationPath898 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_relativeLocationPath_in_locationPath906 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_SLASH_in_absoluteLocationPath927 = new BitSet(new long[] {
        0x80a005822L
    });
    public static final BitSet FOLLOW_relativeLocationPath_in_absoluteLocationPath935 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_SLASHSLASH_in_absoluteLocationPath969 = new BitSet(new long[] {
        0x80a005820L
    });
    public static final BitSet FOLLOW_relativeLocationPath_in_absoluteLocationPath971 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_rlp1_in_relativeLocationPath1003 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_step_in_rlp11027 = new BitSet(new long[] {
        0x600000002L
    });
    public static final BitSet FOLLOW_SLASH_in_rlp11043 = new BitSet(new long[] {
        0x80a005820L
    });
    public static final BitSet FOLLOW_rlp1_in_rlp11047 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_SLASHSLASH_in_rlp11067 = new BitSet(new long[] {
        0x80a005820L
    });
    public static final BitSet FOLLOW_rlp1_in_rlp11071 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_axisSpecifier_in_step1122 = new BitSet(new long[] {
        0x80a000000L
    });
    public static final BitSet FOLLOW_nodeTest_in_step1124 = new BitSet(new long[] {
        0x20002L
    });
    public static final BitSet FOLLOW_stepPredicateList_in_step1139 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_DOT_in_step1151 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_DOTDOT_in_step1163 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_rangeTo_in_step1178 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_FUNCNAME_in_rangeTo1212 = new BitSet(new long[] {
        0x100000L
    });
    public static final BitSet FOLLOW_LPAREN_in_rangeTo1214 = new BitSet(new long[] {
        0xe1a585c20L
    });
    public static final BitSet FOLLOW_expr_in_rangeTo1216 = new BitSet(new long[] {
        0x100000000L
    });
    public static final BitSet FOLLOW_RPAREN_in_rangeTo1218 = new BitSet(new long[] {
        0x20002L
    });
    public static final BitSet FOLLOW_stepPredicateList_in_rangeTo1232 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_predicate_in_stepPredicateList1268 = new BitSet(new long[] {
        0x20002L
    });
    public static final BitSet FOLLOW_NCNAME_in_axisSpecifier1303 = new BitSet(new long[] {
        128L
    });
    public static final BitSet FOLLOW_COLONCOLON_in_axisSpecifier1305 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_AT_in_axisSpecifier1317 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_nameTest_in_nodeTest1343 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_NODETYPE_in_nodeTest1356 = new BitSet(new long[] {
        0x100000L
    });
    public static final BitSet FOLLOW_LPAREN_in_nodeTest1358 = new BitSet(new long[] {
        0x100000000L
    });
    public static final BitSet FOLLOW_RPAREN_in_nodeTest1360 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_NODETYPE_in_nodeTest1372 = new BitSet(new long[] {
        0x100000L
    });
    public static final BitSet FOLLOW_LPAREN_in_nodeTest1374 = new BitSet(new long[] {
        0x80000L
    });
    public static final BitSet FOLLOW_LITERAL_in_nodeTest1376 = new BitSet(new long[] {
        0x100000000L
    });
    public static final BitSet FOLLOW_RPAREN_in_nodeTest1378 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_STAR_in_nameTest1402 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_NCNAME_in_nameTest1414 = new BitSet(new long[] {
        64L
    });
    public static final BitSet FOLLOW_COLON_in_nameTest1416 = new BitSet(new long[] {
        0x800000000L
    });
    public static final BitSet FOLLOW_STAR_in_nameTest1418 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_qName_in_nameTest1430 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_LBRACKET_in_predicate1453 = new BitSet(new long[] {
        0xe1a585c20L
    });
    public static final BitSet FOLLOW_expr_in_predicate1455 = new BitSet(new long[] {
        0x80000000L
    });
    public static final BitSet FOLLOW_RBRACKET_in_predicate1457 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_primaryExpr_in_filterExpr1480 = new BitSet(new long[] {
        0x20002L
    });
    public static final BitSet FOLLOW_filterPredicate_in_filterExpr1494 = new BitSet(new long[] {
        0x20002L
    });
    public static final BitSet FOLLOW_predicate_in_filterPredicate1538 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_DOLLAR_in_primaryExpr1561 = new BitSet(new long[] {
        0x2000000L
    });
    public static final BitSet FOLLOW_qName_in_primaryExpr1563 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_LPAREN_in_primaryExpr1575 = new BitSet(new long[] {
        0xe1a585c20L
    });
    public static final BitSet FOLLOW_expr_in_primaryExpr1577 = new BitSet(new long[] {
        0x100000000L
    });
    public static final BitSet FOLLOW_RPAREN_in_primaryExpr1579 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_LITERAL_in_primaryExpr1591 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_NUMBER_in_primaryExpr1603 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_functionCall_in_primaryExpr1615 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_NCNAME_in_qName1647 = new BitSet(new long[] {
        64L
    });
    public static final BitSet FOLLOW_COLON_in_qName1649 = new BitSet(new long[] {
        0x2000000L
    });
    public static final BitSet FOLLOW_NCNAME_in_qName1672 = new BitSet(new long[] {
        2L
    });
    public static final BitSet FOLLOW_FUNCNAME_in_functionCall1700 = new BitSet(new long[] {
        0x100000L
    });
    /**
     * Passed to match for the "(" of a function call. It is a separate constant from the sets used
     * for "(" in rangeTo and primaryExpr, because each call site has its own.
     */
    public static final BitSet FOLLOW_LPAREN_in_functionCall1702 = new BitSet(new long[] {
        0xf1a585c20L
    });
    public static final BitSet FOLLOW_funArg_in_functionCall1705 = new BitSet(new long[] {
        0x100000100L
    });
    public static final BitSet FOLLOW_COMMA_in_functionCall1709 = new BitSet(new long[] {
        0xe1a585c20L
    });
    public static final BitSet FOLLOW_funArg_in_functionCall1711 = new BitSet(new long[] {
        0x100000100L
    });
    public static final BitSet FOLLOW_RPAREN_in_functionCall1718 = new BitSet(new long[] {
        2L
    });
    /**
     * Pushed by funArg before it calls expr and popped right after, so it is on the follow stack
     * only while one argument is being parsed.
     */
    public static final BitSet FOLLOW_expr_in_funArg1748 = new BitSet(new long[] {
        2L
    });

}
