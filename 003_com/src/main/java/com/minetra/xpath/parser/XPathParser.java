/*
 * Parses a token stream of XPath into an expression tree by recursive descent, with one method per
 * grammar rule, each picking its branch from up to three tokens of lookahead; an XPointer range-to
 * step is also accepted when isXPointer() is true. Control runs from parseQuery down the
 * precedence ladder expr, or_expr, and_expr, equality_expr, rel_expr, additive_expr, mult_expr,
 * unary_expr, union_expr to path_expr. There it splits into location paths (location_path, step,
 * axis_specifier, node_test) or filter expressions (filter_expr, primary_expr, function_call). Two
 * stacks carry shared state: exprStates holds the result type and flag of the innermost expression
 * scope, and pathStates holds one flag per relative path. Every rule that pushes onto either stack
 * pops in a finally block, and a mismatched token ends the parse with an exception rather than
 * recovery.
 */
package com.minetra.xpath.parser;

import com.minetra.xpath.SList;
import com.minetra.xpath.XPathException;
import com.minetra.xpath.AbsoluteLocationPath;
import com.minetra.xpath.AdditiveExpression;
import com.minetra.xpath.DescendantOrSelfAxis;
import com.minetra.xpath.DivOperator;
import com.minetra.xpath.EqualOperator;
import com.minetra.xpath.EqualityExpression;
import com.minetra.xpath.FilteredExpression;
import com.minetra.xpath.GreaterThanOperator;
import com.minetra.xpath.GreaterOrEqualOperator;
import com.minetra.xpath.NegateExpression;
import com.minetra.xpath.LessThanOperator;
import com.minetra.xpath.LessOrEqualOperator;
import com.minetra.xpath.StringLiteral;
import com.minetra.xpath.MinusOperator;
import com.minetra.xpath.ModuloOperator;
import com.minetra.xpath.MultiplyOperator;
import com.minetra.xpath.MultiplicativeExpression;
import com.minetra.xpath.NodeSet;
import com.minetra.xpath.PathExpression;
import com.minetra.xpath.NotEqualOperator;
import com.minetra.xpath.NumberLiteral;
import com.minetra.xpath.OrExpression;
import com.minetra.xpath.SelfStep;
import com.minetra.xpath.PlusOperator;
import com.minetra.xpath.PredicatedExpression;
import com.minetra.xpath.QName2;
import com.minetra.xpath.RangeToStep;
import com.minetra.xpath.RelationalExpression;
import com.minetra.xpath.PathStep2;
import com.minetra.xpath.ResultType;
import com.minetra.xpath.ContextNodeSet;
import com.minetra.xpath.NonRangeNodeTest;
import com.minetra.xpath.UnionExpression;
import com.minetra.xpath.VariableReference;
import com.minetra.xpath.XPathExpressionBase;
import com.minetra.xpath.AndExpression;
import com.minetra.xpath.BoolWrap;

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

public class XPathParser extends AbstractXPathParser
{
    /**
     * Display names indexed by token type: each constant below must equal its name's position in
     * this array, for example AND is 4 and tokenNames[4] is "AND". getTokenNames returns this
     * array itself.
     */
    public static final String tokenNames[] =
        { "<invalid>", "<EOR>", "<DOWN>", "<UP>", "AND", "AT", "COLON",
        "COLONCOLON", "COMMA", "DIV", "DOLLAR", "DOT", "DOTDOT", "EQ",
        "FUNCNAME", "GE", "GT", "LBRACKET", "LE", "LITERAL", "LPAREN", "LT",
        "MINUS", "MOD", "MULTIPLY", "NCNAME", "NE", "NODETYPE", "NUMBER", "OR",
        "PLUS", "RBRACKET", "RPAREN", "SLASH", "SLASHSLASH", "STAR", "UNION" };

    /**
     * Token type constants. Lookahead tests compare ranges such as SLASH..SLASHSLASH, GE..GT,
     * MOD..MULTIPLY and DOLLAR..DOTDOT, so the numbering matters: renumbering, or inserting a type
     * between neighbours, silently changes which tokens those tests accept. EOF is -1, which lies
     * outside every range test.
     */
    public static final int EOF=-1;
    public static final int AND=4;
    public static final int AT=5;
    public static final int COLON=6;
    public static final int COLONCOLON=7;
    public static final int COMMA=8;
    public static final int DIV=9;
    public static final int DOLLAR=10;
    public static final int DOT=11;
    public static final int DOTDOT=12;
    public static final int EQ=13;
    public static final int FUNCNAME=14;
    public static final int GE=15;
    public static final int GT=16;
    public static final int LBRACKET=17;
    public static final int LE=18;
    public static final int LITERAL=19;
    public static final int LPAREN=20;
    public static final int LT=21;
    public static final int MINUS=22;
    public static final int MOD=23;
    public static final int MULTIPLY=24;
    public static final int NCNAME=25;
    public static final int NE=26;
    public static final int NODETYPE=27;
    public static final int NUMBER=28;
    public static final int OR=29;
    public static final int PLUS=30;
    public static final int RBRACKET=31;
    public static final int RPAREN=32;
    public static final int SLASH=33;
    public static final int SLASHSLASH=34;
    public static final int STAR=35;
    public static final int UNION=36;

    /**
     * Returns a new empty array on every call, so this parser reports no sub-parsers.
     */
    public AbstractXPathParser[] getSubParsers() {
        return new AbstractXPathParser[0];
    }

    /* Per-rule state: the result type of the expression and a flag handed to function creation. */
    protected static class ExprState {
        /**
         * Result type code of the innermost expression scope. Rules overwrite it with setValue
         * after their operands are parsed, so the outermost operator writes last. For example, in
         * "1 + 2 = 3" additive_expr writes 4 and equality_expr then writes 2. path_expr and
         * argument also clear its constant flag.
         */
        ResultType exprContext;
        /**
         * Flag handed by function_call to createFunction and read by step_predicate for
         * createPredicateStep. Every push starts it at false, and no rule in this class sets it
         * afterwards, so any other value must come from code that receives the object.
         */
        BoolWrap exprFlag;
    }

    /**
     * Stack of expression scopes. parseQuery, range_to, step_predicate, filter_predicate and
     * argument each push a fresh state and pop it in finally. Rules such as or_expr call peek()
     * without a guard, so calling expr() on a parser whose stack is empty throws
     * EmptyStackException.
     */
    protected Stack<ExprState> exprStates = new Stack<ExprState>();

    /**
     * Starts with a fresh RecognizerSharedState; the two-argument form lets the caller supply a
     * shared one.
     */
    public XPathParser(TokenStream input) {
        this(input, new RecognizerSharedState());
    }
    public XPathParser(TokenStream input, RecognizerSharedState state) {
        super(input, state);
    }

    @Override
    public String[] getTokenNames() {
        return tokenNames;
    }

    @Override
    public String getGrammarFileName() {
        return "com/minetra/xpath/parser/XPathParser.g";
    }

    /**
     * Passes the xpointer switch to the base class. The range-to branches in path_expr,
     * location_path, absolute_location_path and step all test isXPointer(); when it is false, a
     * range-to name takes the ordinary function-call path.
     */
    public XPathParser(TokenStream tokens, boolean xpointer) {
        super(tokens, xpointer);
    }

    /**
     * Replaces the runtime's single-token insertion or deletion recovery with an immediate throw
     * of whatever ParserErrors.mismatchedTokenException returns. As a result, every match()
     * against the wrong token type aborts the whole parse.
     */
    @Override
    protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow) throws RecognitionException
    {
        throw com.minetra.xquery.parser.ParserErrors.mismatchedTokenException(this, input, ttype, follow);
    }

    /**
     * Entry point: opens the outermost expression scope, parses one expression and returns its
     * tree. The scope is popped in finally, so exprStates is empty again whether parsing succeeds
     * or throws.
     */
    public final XPathExpressionBase parseQuery() throws RecognitionException {
        exprStates.push(new ExprState());
        // Type code 1 and flag false are the starting values used by every scope push in this
        // class.
        exprStates.peek().exprContext = new ResultType((short) 1);
        exprStates.peek().exprFlag = new BoolWrap(false);

        XPathExpressionBase result;
        try {
            // pushFollow records the set of tokens that may follow this call on state.following,
            // and the state._fsp-- after the call pops it. The same pairing brackets every rule
            // call in this class and must stay balanced, or later follow sets will be misaligned.
            pushFollow(followParseExpr);
            XPathExpressionBase e = expr();

            state._fsp--;

            // Requiring EOF makes leftover tokens an error rather than something silently ignored;
            // for example, the ")" in "a)" fails this match.
            match(input, EOF, followEof);
            result = e;
        }
        finally {
            exprStates.pop();
        }
        return result;
    }

    /**
     * Delegates straight to or_expr, so predicates, parentheses, range-to and function arguments
     * all get the full expression grammar.
     */
    public final XPathExpressionBase expr() throws RecognitionException {
        pushFollow(followOrExpr);
        XPathExpressionBase e = or_expr();

        state._fsp--;

        return e;
    }

    /**
     * Parses and_expr operands separated by OR. With a single operand, that operand is returned
     * unwrapped and the scope's type code is left alone. With two or more, all operands go into
     * one flat SList, so "a or b or c" gives one OrExpression over three operands rather than
     * nested pairs.
     */
    public final XPathExpressionBase or_expr() throws RecognitionException {
        pushFollow(followAndExpr);
        XPathExpressionBase e = and_expr();

        state._fsp--;

        XPathExpressionBase result = e;
        // The outer test has already seen OR, so the first loop pass always takes case 1. cnt1
        // counts the operands added after the first, and the loop stops at the first token that is
        // not OR.
        if (input.LA(1) == OR) {
            SList list = new SList(result);
            int cnt1 = 0;
            loop1:
            do {
                int alt1 = 2;
                if (input.LA(1) == OR) {
                    alt1 = 1;
                }
                switch (alt1) {
                case 1:
                    match(input, OR, followOrOperator);
                    pushFollow(followOrOperand);
                    XPathExpressionBase f = and_expr();

                    state._fsp--;

                    list.add(f);
                    break;
                default:
                    if (cnt1 >= 1) break loop1;
                    EarlyExitException eee = new EarlyExitException(1, input);
                    throw eee;
                }
                cnt1++;
            } while (true);

            // Written after all operands are parsed, so it overrides what the operands wrote into
            // the same scope. For example, in "1 + 2 or x", additive_expr writes 4, path_expr
            // writes 1 for x, and this line finally writes 2.
            exprStates.peek().exprContext.setValue((short) 2);
            result = new OrExpression(list);
        }
        return result;
    }

    /**
     * Same shape as or_expr one level down: equality_expr operands joined by AND into one
     * AndExpression, or the lone operand returned as it is.
     */
    public final XPathExpressionBase and_expr() throws RecognitionException {
        pushFollow(followEqualityExpr);
        XPathExpressionBase e = equality_expr();

        state._fsp--;

        XPathExpressionBase result = e;
        if (input.LA(1) == AND) {
            SList list = new SList(result);
            int cnt3 = 0;
            loop3:
            do {
                int alt3 = 2;
                if (input.LA(1) == AND) {
                    alt3 = 1;
                }
                switch (alt3) {
                case 1:
                    match(input, AND, followAndOperator);
                    pushFollow(followAndOperand);
                    XPathExpressionBase f = equality_expr();

                    state._fsp--;

                    list.add(f);
                    break;
                default:
                    if (cnt3 >= 1) break loop3;
                    EarlyExitException eee = new EarlyExitException(3, input);
                    throw eee;
                }
                cnt3++;
            } while (true);

            exprStates.peek().exprContext.setValue((short) 2);
            result = new AndExpression(list);
        }
        return result;
    }

    /**
     * Builds an alternating SList of operand, operator, operand: "a = b != c" yields [a,
     * EqualOperator, b, NotEqualOperator, c] in one EqualityExpression, leaving any grouping to
     * that class. Without EQ or NE after the first operand, the operand is returned unchanged.
     */
    public final XPathExpressionBase equality_expr() throws RecognitionException {
        pushFollow(followRelationalExpr);
        XPathExpressionBase e = rel_expr();

        state._fsp--;

        XPathExpressionBase result = e;
        int LA7_0 = input.LA(1);
        if (LA7_0 == EQ || LA7_0 == NE) {
            SList list = new SList(result);
            int cnt6 = 0;
            loop6:
            do {
                int alt6 = 2;
                int LA6_0 = input.LA(1);
                if (LA6_0 == EQ || LA6_0 == NE) {
                    alt6 = 1;
                }
                switch (alt6) {
                case 1:
                    // The operator node is added before the right operand is parsed, which keeps
                    // the list alternating between operands and operators.
                    int LA5_0 = input.LA(1);
                    if (LA5_0 == EQ) {
                        match(input, EQ, followEqOperator);
                        list.add(new EqualOperator());
                    }
                    else if (LA5_0 == NE) {
                        match(input, NE, followNeOperator);
                        list.add(new NotEqualOperator());
                    }
                    else {
                        NoViableAltException nvae = new NoViableAltException("", 5, 0, input);
                        throw nvae;
                    }
                    pushFollow(followRelationalOperand);
                    XPathExpressionBase f = rel_expr();

                    state._fsp--;

                    list.add(f);
                    break;
                default:
                    if (cnt6 >= 1) break loop6;
                    EarlyExitException eee = new EarlyExitException(6, input);
                    throw eee;
                }
                cnt6++;
            } while (true);

            exprStates.peek().exprContext.setValue((short) 2);
            result = new EqualityExpression(list);
        }
        return result;
    }

    /**
     * Same alternating list as equality_expr, for LT, GT, LE and GE. The entry test uses the
     * GE..GT range plus LE and LT, so it relies on GE and GT being adjacent type numbers. "1 < 2
     * <= 3" becomes one RelationalExpression over [1, LessThanOperator, 2, LessOrEqualOperator,
     * 3].
     */
    public final XPathExpressionBase rel_expr() throws RecognitionException {
        pushFollow(followAdditiveExpr);
        XPathExpressionBase e = additive_expr();

        state._fsp--;

        XPathExpressionBase result = e;
        int LA10_0 = input.LA(1);
        if ((LA10_0 >= GE && LA10_0 <= GT) || LA10_0 == LE || LA10_0 == LT) {
            SList list = new SList(result);
            int cnt9 = 0;
            loop9:
            do {
                int alt9 = 2;
                int LA9_0 = input.LA(1);
                if ((LA9_0 >= GE && LA9_0 <= GT) || LA9_0 == LE || LA9_0 == LT) {
                    alt9 = 1;
                }
                switch (alt9) {
                case 1:
                    switch (input.LA(1)) {
                    case LT:
                        match(input, LT, followLtOperator);
                        list.add(new LessThanOperator());
                        break;
                    case GT:
                        match(input, GT, followGtOperator);
                        list.add(new GreaterThanOperator());
                        break;
                    case LE:
                        match(input, LE, followLeOperator);
                        list.add(new LessOrEqualOperator());
                        break;
                    case GE:
                        match(input, GE, followGeOperator);
                        list.add(new GreaterOrEqualOperator());
                        break;
                    default:
                        NoViableAltException nvae = new NoViableAltException("", 8, 0, input);
                        throw nvae;
                    }
                    pushFollow(followAdditiveOperand);
                    XPathExpressionBase f = additive_expr();

                    state._fsp--;

                    list.add(f);
                    break;
                default:
                    if (cnt9 >= 1) break loop9;
                    EarlyExitException eee = new EarlyExitException(9, input);
                    throw eee;
                }
                cnt9++;
            } while (true);

            exprStates.peek().exprContext.setValue((short) 2);
            result = new RelationalExpression(list);
        }
        return result;
    }

    /**
     * Alternating list of mult_expr operands with PlusOperator or MinusOperator between them; "a -
     * b + c" yields [a, MinusOperator, b, PlusOperator, c] in one AdditiveExpression. When any
     * operator is present, it writes type code 4 rather than the 2 used by the comparison and
     * logical levels.
     */
    public final XPathExpressionBase additive_expr() throws RecognitionException {
        pushFollow(followMultiplicativeExpr);
        XPathExpressionBase e = mult_expr();

        state._fsp--;

        XPathExpressionBase result = e;
        int LA13_0 = input.LA(1);
        if (LA13_0 == MINUS || LA13_0 == PLUS) {
            SList list = new SList(result);
            int cnt12 = 0;
            loop12:
            do {
                int alt12 = 2;
                int LA12_0 = input.LA(1);
                if (LA12_0 == MINUS || LA12_0 == PLUS) {
                    alt12 = 1;
                }
                switch (alt12) {
                case 1:
                    int LA11_0 = input.LA(1);
                    if (LA11_0 == PLUS) {
                        match(input, PLUS, followPlusOperator);
                        list.add(new PlusOperator());
                    }
                    else if (LA11_0 == MINUS) {
                        match(input, MINUS, followMinusOperator);
                        list.add(new MinusOperator());
                    }
                    else {
                        NoViableAltException nvae = new NoViableAltException("", 11, 0, input);
                        throw nvae;
                    }
                    pushFollow(followMultiplicativeOperand);
                    XPathExpressionBase f = mult_expr();

                    state._fsp--;

                    list.add(f);
                    break;
                default:
                    if (cnt12 >= 1) break loop12;
                    EarlyExitException eee = new EarlyExitException(12, input);
                    throw eee;
                }
                cnt12++;
            } while (true);

            exprStates.peek().exprContext.setValue((short) 4);
            result = new AdditiveExpression(list);
        }
        return result;
    }

    /**
     * Same pattern for MULTIPLY, DIV and MOD. The entry test accepts DIV and the MOD..MULTIPLY
     * range, so MOD and MULTIPLY must stay adjacent. Operands are unary_expr, so in "2 * -3" the
     * minus is parsed inside the right operand.
     */
    public final XPathExpressionBase mult_expr() throws RecognitionException {
        pushFollow(followUnaryExpr);
        XPathExpressionBase e = unary_expr();

        state._fsp--;

        XPathExpressionBase result = e;
        int LA16_0 = input.LA(1);
        if (LA16_0 == DIV || (LA16_0 >= MOD && LA16_0 <= MULTIPLY)) {
            SList list = new SList(result);
            int cnt15 = 0;
            loop15:
            do {
                int alt15 = 2;
                int LA15_0 = input.LA(1);
                if (LA15_0 == DIV || (LA15_0 >= MOD && LA15_0 <= MULTIPLY)) {
                    alt15 = 1;
                }
                switch (alt15) {
                case 1:
                    switch (input.LA(1)) {
                    case MULTIPLY:
                        match(input, MULTIPLY, followMultiplyOperator);
                        list.add(new MultiplyOperator());
                        break;
                    case DIV:
                        match(input, DIV, followDivOperator);
                        list.add(new DivOperator());
                        break;
                    case MOD:
                        match(input, MOD, followModOperator);
                        list.add(new ModuloOperator());
                        break;
                    default:
                        NoViableAltException nvae = new NoViableAltException("", 14, 0, input);
                        throw nvae;
                    }
                    pushFollow(followUnaryOperand);
                    XPathExpressionBase f = unary_expr();

                    state._fsp--;

                    list.add(f);
                    break;
                default:
                    if (cnt15 >= 1) break loop15;
                    EarlyExitException eee = new EarlyExitException(15, input);
                    throw eee;
                }
                cnt15++;
            } while (true);

            exprStates.peek().exprContext.setValue((short) 4);
            result = new MultiplicativeExpression(list);
        }
        return result;
    }

    /**
     * Parses either a union_expr, or a leading MINUS followed recursively by another unary_expr.
     * So "--x" becomes NegateExpression(NegateExpression(x)) and writes code 4 twice. A token that
     * can neither start a path or primary nor be MINUS throws NoViableAltException before anything
     * is consumed.
     */
    public final XPathExpressionBase unary_expr() throws RecognitionException {
        XPathExpressionBase result;

        int alt17;
        int LA17_0 = input.LA(1);

        // These are the start tokens of union_expr: AT, DOLLAR, DOT, DOTDOT, FUNCNAME, LITERAL,
        // LPAREN, NCNAME, NODETYPE, NUMBER, SLASH, SLASHSLASH and STAR, written as ranges over the
        // type numbers.
        if ( (LA17_0==AT||(LA17_0>=DOLLAR && LA17_0<=DOTDOT)||LA17_0==FUNCNAME||(LA17_0>=LITERAL && LA17_0<=LPAREN)||LA17_0==NCNAME||(LA17_0>=NODETYPE && LA17_0<=NUMBER)||(LA17_0>=SLASH && LA17_0<=STAR)) ) {
            alt17=1;
        }
        else if ( (LA17_0==MINUS) ) {
            alt17=2;
        }
        else {
            NoViableAltException nvae =
                new NoViableAltException("", 17, 0, input);

            throw nvae;
        }
        switch (alt17) {
            case 1 :
                {
                pushFollow(followUnionExpr);
                XPathExpressionBase union_expr1 = union_expr();

                state._fsp--;

                result = union_expr1;
                }
                break;
            default :
                {
                match(input,MINUS,followUnaryMinus);
                pushFollow(followUnaryRest);
                XPathExpressionBase f = unary_expr();

                state._fsp--;

                exprStates.peek().exprContext.setValue((short) 4);
                result = new NegateExpression(f);
                }
                break;
        }
        return result;
    }

    /**
     * Collects path_expr operands separated by UNION into one UnionExpression. When at least one
     * UNION is present, it resets the scope's type code to 1, the value path_expr writes for a
     * location path.
     */
    public final XPathExpressionBase union_expr() throws RecognitionException {
        pushFollow(followPathExpr);
        XPathExpressionBase e = path_expr();

        state._fsp--;

        XPathExpressionBase result = e;
        if (input.LA(1) == UNION) {
            SList list = new SList(result);
            int cnt18 = 0;
            loop18:
            do {
                int alt18 = 2;
                if (input.LA(1) == UNION) {
                    alt18 = 1;
                }
                switch (alt18) {
                case 1:
                    match(input, UNION, followUnionOperator);
                    pushFollow(followPathOperand);
                    XPathExpressionBase f = path_expr();

                    state._fsp--;

                    list.add(f);
                    break;
                default:
                    if (cnt18 >= 1) break loop18;
                    EarlyExitException eee = new EarlyExitException(18, input);
                    throw eee;
                }
                cnt18++;
            } while (true);

            exprStates.peek().exprContext.setValue((short) 1);
            result = new UnionExpression(list);
        }
        return result;
    }

    /**
     * Picks a location path or a filter expression from the first token. Step-starting tokens go
     * to location_path, which yields a PathExpression and marks the scope with code 1 and
     * non-constant. Primary tokens go to filter_expr, which may be followed by '/' or '//' and a
     * relative path; for example, "$x//y" becomes FilteredExpression($x,
     * PathStep2(DescendantOrSelfAxis, y, false)).
     */
    public final XPathExpressionBase path_expr() throws RecognitionException {
        XPathExpressionBase result;

        int alt22;
        switch ( input.LA(1) ) {
        case AT:
        case DOT:
        case DOTDOT:
        case NCNAME:
        case NODETYPE:
        case SLASH:
        case SLASHSLASH:
        case STAR:
            alt22=1;
            break;
        case DOLLAR:
        case LITERAL:
        case LPAREN:
        case NUMBER:
            alt22=2;
            break;
        // Decided by the token's text rather than its type, since range-to arrives as an ordinary
        // FUNCNAME token.
        case FUNCNAME:
            input.LA(2);
            // range-to(...) starts a location path only in XPointer mode
            if (isXPointer() && "range-to".equals(input.LT(1).getText())) {
                alt22=1;
            }
            else {
                alt22=2;
            }
            break;
        default:
            NoViableAltException nvae =
                new NoViableAltException("", 22, 0, input);

            throw nvae;
        }

        switch (alt22) {
            case 2 :
                {
                pushFollow(followFilterExpr);
                XPathExpressionBase e = filter_expr();

                state._fsp--;

                result = e;
                int LA21_0 = input.LA(1);
                // Only a following SLASH or SLASHSLASH continues the filter into a path; any other
                // token ends the rule with the filter result alone, as for "$x[1]".
                if (LA21_0 >= SLASH && LA21_0 <= SLASHSLASH) {
                    int alt20;
                    if (LA21_0 == SLASH) {
                        alt20 = 1;
                    }
                    else if (LA21_0 == SLASHSLASH) {
                        alt20 = 2;
                    }
                    else {
                        NoViableAltException nvae = new NoViableAltException("", 20, 0, input);
                        throw nvae;
                    }
                    switch (alt20) {
                        case 2 :
                            {
                            match(input,SLASHSLASH,followSlashSlashOperator);
                            pushFollow(followRelativeAfterSlashSlash);
                            NodeSet g = relative_location_path();

                            state._fsp--;

                            // '//' inserts a descendant-or-self step ahead of the relative path.
                            // Its third PathStep2 argument is fixed at false rather than taken
                            // from pathStates.
                            result = new FilteredExpression(result,
                                new PathStep2(new DescendantOrSelfAxis(), g, false));
                            }
                            break;
                        default :
                            {
                            match(input,SLASH,followSlashOperator);
                            pushFollow(followRelativeAfterSlash);
                            NodeSet f = relative_location_path();

                            state._fsp--;

                            result = new FilteredExpression(result, f);
                            }
                            break;
                    }
                }
                }
                break;
            default :
                {
                pushFollow(followLocationPath);
                NodeSet l = location_path();

                state._fsp--;

                // This updates the scope's own ResultType object, so clearing the constant flag is
                // seen by argument, which propagates it outward, and by filter_predicate, which
                // passes it to PredicatedExpression.
                ResultType flag = exprStates.peek().exprContext;
                flag.setValue((short) 1);
                flag.setConstant(false);
                result = new PathExpression(l);
                }
                break;
        }
        return result;
    }

    /**
     * Sends SLASH or SLASHSLASH to absolute_location_path and step starts to
     * relative_location_path. For any other token, including a FUNCNAME that is not an XPointer
     * range-to, alt23 keeps its initial value 2, and step then throws FailedPredicateException.
     */
    public final NodeSet location_path() throws RecognitionException {
        NodeSet result = null;

        int alt23=2;
        int LA23_0 = input.LA(1);

        if ( ((LA23_0>=SLASH && LA23_0<=SLASHSLASH)) ) {
            alt23=1;
        }
        else if ( !(LA23_0==AT||(LA23_0>=DOT && LA23_0<=DOTDOT)||LA23_0==NCNAME||LA23_0==NODETYPE||LA23_0==STAR) ) {
            if ( LA23_0==FUNCNAME && isXPointer() && "range-to".equals(input.LT(1).getText()) ) {
                alt23=2;
            }
        }
        else {
            alt23=2;
        }
        switch (alt23) {
            case 1 :
                {
                pushFollow(followAbsoluteLocationPath);
                NodeSet a = absolute_location_path();

                state._fsp--;

                result = a;
                }
                break;
            case 2 :
                {
                pushFollow(followRelativeLocationPath);
                NodeSet r = relative_location_path();

                state._fsp--;

                result = r;
                }
                break;
        }
        return result;
    }

    /**
     * Three outcomes. '//' plus a relative path yields an AbsoluteLocationPath over a
     * descendant-or-self PathStep2. '/' plus a step yields an AbsoluteLocationPath over that
     * relative path. A lone '/' yields a ContextNodeSet.
     */
    public final NodeSet absolute_location_path() throws RecognitionException {
        NodeSet result;

        int alt25;
        int LA25_0 = input.LA(1);

        if ( (LA25_0==SLASH) ) {
            alt25=1;
        }
        else if ( (LA25_0==SLASHSLASH) ) {
            alt25=2;
        }
        else {
            NoViableAltException nvae =
                new NoViableAltException("", 25, 0, input);

            throw nvae;
        }
        switch (alt25) {
            case 2 :
                {
                match(input,SLASHSLASH,followAbsoluteSlashSlash);
                pushFollow(followAbsoluteSlashSlashRelative);
                NodeSet c = relative_location_path();

                state._fsp--;

                result = new AbsoluteLocationPath(
                    new PathStep2(new DescendantOrSelfAxis(), c, false));
                }
                break;
            default :
                {
                match(input,SLASH,followAbsoluteSlash);
                int alt24;
                int LA24_0 = input.LA(1);

                // After '/', a step start (or an XPointer range-to) means a relative path follows;
                // anything else is treated as a lone slash.
                if ( !(LA24_0==AT||(LA24_0>=DOT && LA24_0<=DOTDOT)||LA24_0==NCNAME||LA24_0==NODETYPE||LA24_0==STAR) ) {
                    if ( LA24_0==FUNCNAME && isXPointer() && "range-to".equals(input.LT(1).getText()) ) {
                        alt24=1;
                    }
                    else {
                        // a lone "/" may only be followed by what may follow a whole expression
                        if ( LA24_0!=EOF && LA24_0!=AND && (LA24_0<COMMA || LA24_0>DIV) && LA24_0!=EQ
                                && (LA24_0<GE || LA24_0>GT) && LA24_0!=LE && (LA24_0<LT || LA24_0>MULTIPLY)
                                && LA24_0!=NE && (LA24_0<OR || LA24_0>RPAREN) && LA24_0!=UNION ) {
                            // For example, "/ = $x" is accepted as a lone slash compared with $x,
                            // while "/ (" or "/ $x" throws here with the stream positioned on the
                            // token after the slash.
                            NoViableAltException nvae =
                                new NoViableAltException("", 24, 0, input);

                            throw nvae;
                        }
                        alt24=2;
                    }
                }
                else {
                    alt24=1;
                }
                switch (alt24) {
                    case 2 :
                        // A lone slash returns ContextNodeSet, not an AbsoluteLocationPath.
                        result = new ContextNodeSet();
                        break;
                    default :
                        {
                        pushFollow(followAbsoluteRelative);
                        NodeSet b = relative_location_path();

                        state._fsp--;

                        result = new AbsoluteLocationPath(b);
                        }
                        break;
                }
                }
                break;
        }
        return result;
    }

    /**
     * Holds the flag for one relative location path. axis_specifier sets it false when a step uses
     * an axis other than attribute, child or self, and relative_location_entry passes it to each
     * PathStep2 it builds.
     */
    protected static class PathState {
        BoolWrap pathFlag;
    }

    /**
     * One entry per relative path being parsed, including paths nested inside predicates, so an
     * axis inside a predicate clears only its own path's flag. axis_specifier peeks without a
     * guard, so step may only be reached through relative_location_path.
     */
    protected Stack<PathState> pathStates = new Stack<PathState>();

    /**
     * Opens a path scope with its flag set to true, parses the chain of steps, and pops the scope
     * in finally.
     */
    public final NodeSet relative_location_path() throws RecognitionException {
        pathStates.push(new PathState());
        pathStates.peek().pathFlag = new BoolWrap(true);

        NodeSet result;
        try {
            pushFollow(followRelativeEntry);
            NodeSet r = relative_location_entry();

            state._fsp--;

            result = r;
        }
        finally {
            pathStates.pop();
        }
        return result;
    }

    /**
     * Parses one step and, if '/' or '//' follows, the rest of the path by recursion, building
     * right-nested nodes: "a/b/c" gives PathStep2(a, PathStep2(b, c, f), f). The flag f is read
     * only after the recursive call returns, so every node of one path gets the final value. If
     * step b names an axis other than attribute, child or self, both nodes get false, even though
     * step a uses the child axis.
     */
    public final NodeSet relative_location_entry() throws RecognitionException {
        pushFollow(followStep);
        NodeSet r = step();

        state._fsp--;

        NodeSet result = r;
        int LA27_0 = input.LA(1);

        if ( ((LA27_0>=SLASH && LA27_0<=SLASHSLASH)) ) {
            int alt26;
            int LA26_0 = input.LA(1);
            if (LA26_0 == SLASH) {
                alt26 = 1;
            }
            else if (LA26_0 == SLASHSLASH) {
                alt26 = 2;
            }
            else {
                NoViableAltException nvae = new NoViableAltException("", 26, 0, input);
                throw nvae;
            }
            NodeSet f;
            switch (alt26) {
                case 2 :
                    {
                    match(input,SLASHSLASH,followStepSlashSlash);
                    pushFollow(followStepSlashSlashRest);
                    NodeSet rest = relative_location_entry();

                    state._fsp--;

                    // '//' wraps the rest of the path in a descendant-or-self PathStep2 whose flag
                    // is fixed at false, while '/' uses the rest directly as the right-hand part.
                    f = new PathStep2(new DescendantOrSelfAxis(), rest, false);
                    }
                    break;
                default :
                    {
                    match(input,SLASH,followStepSlash);
                    pushFollow(followStepSlashRest);
                    f = relative_location_entry();

                    state._fsp--;
                    }
                    break;
            }
            result = new PathStep2(result, f, pathStates.peek().pathFlag.getValue());
        }
        return result;
    }

    /**
     * Dispatches on the first token. AT, NCNAME, NODETYPE and STAR start an axis specifier plus
     * node test with optional predicates; DOT gives NonRangeNodeTest; DOTDOT gives SelfStep; an
     * XPointer range-to goes to range_to. Any other token also lands in alt 4, because alt29
     * starts at 4.
     */
    public final NodeSet step() throws RecognitionException {
        NodeSet result = null;

        int alt29=4;
        int LA29_0 = input.LA(1);

        if ( LA29_0!=AT && LA29_0!=NCNAME && LA29_0!=NODETYPE && LA29_0!=STAR ) {
            if ( LA29_0==DOT ) {
                alt29=2;
            }
            else if ( LA29_0==DOTDOT ) {
                alt29=3;
            }
            else if ( LA29_0==FUNCNAME && isXPointer() && "range-to".equals(input.LT(1).getText()) ) {
                alt29=4;
            }
        }
        else {
            alt29=1;
        }

        switch (alt29) {
            case 1 :
                {
                pushFollow(followAxisSpecifier);
                AxisName c1 = axis_specifier();

                state._fsp--;

                pushFollow(followNodeTest);
                NodeSet n = node_test(c1);

                state._fsp--;

                result = n;
                // Predicates are only tried after an axis step or a range-to. DOT and DOTDOT take
                // none, so in ".[1]" the '[' is left unconsumed and the EOF match in parseQuery
                // throws.
                if ( input.LA(1)==LBRACKET ) {
                    pushFollow(followStepPredicate);
                    NodeSet s = step_predicate(result);

                    state._fsp--;

                    result = s;
                }
                }
                break;
            case 2 :
                {
                match(input,DOT,followDotStep);
                result = new NonRangeNodeTest();
                }
                break;
            case 3 :
                {
                match(input,DOTDOT,followDotDotStep);
                result = new SelfStep();
                }
                break;
            case 4 :
                {
                // Re-checks the condition that selected this branch, so a token that reached alt 4
                // only because nothing else matched throws FailedPredicateException here, naming
                // the rule step.
                if ( !(isXPointer() && "range-to".equals(input.LT(1).getText())) ) {
                    throw new FailedPredicateException(input, "step",
                        " (isXPointer() && \"range-to\".equals(input.LT(1).getText())) ");
                }
                pushFollow(followRangeTo);
                NodeSet r = range_to();

                state._fsp--;

                result = r;
                }
                break;
        }
        return result;
    }

    /**
     * Parses range-to ( expr ) inside its own expression scope, so type writes from the inner
     * expression do not reach the enclosing scope. The result is wrapped in RangeToStep, and any
     * trailing predicates are then applied to it.
     */
    public final NodeSet range_to() throws RecognitionException {
        exprStates.push(new ExprState());
        exprStates.peek().exprContext = new ResultType((short) 1);
        exprStates.peek().exprFlag = new BoolWrap(false);

        NodeSet result;
        try {
            // FUNCNAME is matched without checking its text, because step has already confirmed it
            // is "range-to" in XPointer mode.
            match(input,FUNCNAME,followRangeToKeyword);
            match(input,LPAREN,followRangeToOpen);
            pushFollow(followRangeToExpr);
            XPathExpressionBase e = expr();

            state._fsp--;

            match(input,RPAREN,followRangeToClose);
            result = new RangeToStep(e);
            if ( input.LA(1)==LBRACKET ) {
                pushFollow(followRangeToPredicate);
                NodeSet s = step_predicate(result);

                state._fsp--;

                result = s;
            }
        }
        finally {
            exprStates.pop();
        }
        return result;
    }

    /**
     * Applies one or more bracketed predicates in order, each createPredicateStep call wrapping
     * the previous result. "a[1][2]" yields the step for a, wrapped by predicate 1 and then by
     * predicate 2. One scope is pushed for the whole run, so in "a[1][last()]" the code 4 written
     * by the first predicate is still there for the second, unless createFunction changes it.
     */
    public final NodeSet step_predicate(NodeSet axisResult) throws RecognitionException {
        exprStates.push(new ExprState());
        exprStates.peek().exprContext = new ResultType((short) 1);
        exprStates.peek().exprFlag = new BoolWrap(false);

        NodeSet result = axisResult;
        try {
            int cnt31=0;
            loop31:
            do {
                int alt31=2;
                int LA31_0 = input.LA(1);

                if ( (LA31_0==LBRACKET) ) {
                    alt31=1;
                }

                switch (alt31) {
                case 1 :
                    {
                    pushFollow(followPredicateLoop);
                    XPathExpressionBase e = predicate();

                    state._fsp--;

                    // Read after the predicate's expression is parsed, so the context reflects the
                    // last type write made inside that predicate.
                    ResultType context = exprStates.peek().exprContext;
                    boolean flag = exprStates.peek().exprFlag.getValue();
                    result = createPredicateStep(context, e, result, flag);
                    }
                    break;

                default :
                    // Both callers enter only when '[' is next, so at least one predicate is
                    // always parsed; the loop ends at the first token that is not '['.
                    if ( cnt31 >= 1 ) break loop31;
                    EarlyExitException eee =
                        new EarlyExitException(31, input);
                    throw eee;
                }
                cnt31++;
            } while (true);
        }
        finally {
            exprStates.pop();
        }
        return result;
    }

    /**
     * Returns the axis for the next step and consumes its syntax. '@' gives ATTRIBUTE, and a name
     * accepted by isAxisName followed by '::' gives the axis from lookupAxisName. A plain name,
     * node type or '*' gives CHILD without consuming anything, leaving the token for node_test.
     */
    public final AxisName axis_specifier() throws RecognitionException {
        int alt32;
        switch ( input.LA(1) ) {
        case AT:
            alt32=2;
            break;
        case NCNAME:
            {
            int LA32_1 = input.LA(2);

            // Both conditions are needed: a name that isAxisName rejects but that is followed by
            // '::' falls through to the check below. There '::' is not an allowed follower, so
            // NoViableAltException is thrown.
            if ( LA32_1==COLONCOLON && isAxisName(input.LT(1).getText()) ) {
                alt32=1;
                break;
            }
            // A name used as an abbreviated step must be followed by COLON (a prefixed name) or by
            // a token that can end a step or expression. "foo $x", for example, fails here.
            if ( LA32_1!=EOF && LA32_1!=AND && LA32_1!=COLON && (LA32_1<COMMA || LA32_1>DIV) && LA32_1!=EQ
                    && (LA32_1<GE || LA32_1>LE) && (LA32_1<LT || LA32_1>MULTIPLY) && LA32_1!=NE
                    && (LA32_1<OR || LA32_1>SLASHSLASH) && LA32_1!=UNION ) {
                // Consumes the name before building the exception, so the exception records the
                // second token as the offending one. It then rewinds to the mark, leaving the
                // stream where the rule started.
                int nvaeMark = input.mark();
                try {
                    input.consume();
                    NoViableAltException nvae =
                        new NoViableAltException("", 32, 1, input);

                    throw nvae;
                } finally {
                    input.rewind(nvaeMark);
                }
            }
            alt32=3;
            }
            break;
        case NODETYPE:
        case STAR:
            alt32=3;
            break;
        default:
            NoViableAltException nvae =
                new NoViableAltException("", 32, 0, input);

            throw nvae;
        }

        AxisName result;
        switch (alt32) {
            case 1 :
                {
                if ( !isAxisName(input.LT(1).getText()) ) {
                    throw new FailedPredicateException(input, "axisSpecifier", " isAxisName(input.LT(1).getText()) ");
                }
                Token a = (Token)match(input,NCNAME,followAxisNameToken);
                match(input,COLONCOLON,followAxisColonColon);
                result = lookupAxisName((a!=null?a.getText():null));
                // Any axis other than attribute, child and self clears the flag of the innermost
                // relative path; relative_location_entry later passes that flag to PathStep2 for
                // every step of the path.
                if (result != AxisName.ATTRIBUTE
                    && result != AxisName.CHILD
                    && result != AxisName.SELF) {
                   pathStates.peek().pathFlag.setValue(false);
                }
                }
                break;
            case 3 :
                result = AxisName.CHILD;
                break;
            default :
                {
                match(input,AT,followAttributeAxis);
                result = AxisName.ATTRIBUTE;
                }
                break;
        }
        return result;
    }

    /**
     * Handles three forms. A name or '*' is delegated to name_test. A node type with empty
     * parentheses goes through lookupNodeType to createNodeTypeTest. A node type with a single
     * literal argument passes the literal's token text to createProcessingInstructionTest. A node
     * type not followed by '(' and then ')' or a literal throws NoViableAltException.
     */
    public final NodeSet node_test(AxisName c1) throws RecognitionException {
        int alt33;
        int LA33_0 = input.LA(1);

        if ( LA33_0!=NCNAME && LA33_0!=STAR ) {
            if ( LA33_0!=NODETYPE ) {
                NoViableAltException nvae =
                    new NoViableAltException("", 33, 0, input);

                throw nvae;
            }
            int LA33_2 = input.LA(2);
            if ( LA33_2!=LPAREN ) {
                // Steps past the node type so the exception points at the token that should have
                // been '(', then rewinds.
                int nvaeMark = input.mark();
                try {
                    input.consume();
                    NoViableAltException nvae =
                        new NoViableAltException("", 33, 2, input);

                    throw nvae;
                } finally {
                    input.rewind(nvaeMark);
                }
            }
            int LA33_3 = input.LA(3);
            if ( LA33_3==RPAREN ) {
                alt33=2;
            }
            else {
                if ( LA33_3!=LITERAL ) {
                    int nvaeMark = input.mark();
                    try {
                        // Steps past the node type and '(' so the exception points at the token
                        // that is neither ')' nor a literal, then rewinds to the mark.
                        for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
                            input.consume();
                        }
                        NoViableAltException nvae =
                            new NoViableAltException("", 33, 3, input);

                        throw nvae;
                    } finally {
                        input.rewind(nvaeMark);
                    }
                }
                alt33=3;
            }
        }
        else {
            alt33=1;
        }

        NodeSet result;
        switch (alt33) {
            case 1 :
                {
                pushFollow(followNameTestChoice);
                NodeSet a = name_test(c1);

                state._fsp--;

                result = a;
                }
                break;
            case 3 :
                {
                match(input,NODETYPE,followLiteralNodeType);
                match(input,LPAREN,followLiteralOpen);
                Token literal = (Token)match(input,LITERAL,followLiteralToken);
                match(input,RPAREN,followLiteralClose);
                result = createProcessingInstructionTest(c1, (literal!=null?literal.getText():null));
                }
                break;
            default :
                {
                Token nodeType = (Token)match(input,NODETYPE,followNodeTypeToken);
                match(input,LPAREN,followNodeTypeOpen);
                match(input,RPAREN,followNodeTypeClose);
                result = createNodeTypeTest(c1, lookupNodeType((nodeType!=null?nodeType.getText():null)));
                }
                break;
        }
        return result;
    }

    /**
     * Four forms. '*' gives createAxis(c1). Prefix, COLON, STAR gives createAxisStep with a QName2
     * of that prefix and "*". Prefix, COLON, NCNAME, or a bare name, goes through qName to
     * createAxisStepAlt. The third token of lookahead is what tells "p:*" apart from "p:name".
     */
    public final NodeSet name_test(AxisName c1) throws RecognitionException {
        int alt34;
        int LA34_0 = input.LA(1);

        if ( LA34_0==STAR ) {
            alt34=1;
        }
        else {
            if ( LA34_0!=NCNAME ) {
                NoViableAltException nvae =
                    new NoViableAltException("", 34, 0, input);

                throw nvae;
            }
            int LA34_2 = input.LA(2);
            if ( LA34_2==COLON ) {
                int LA34_3 = input.LA(3);
                if ( LA34_3==STAR ) {
                    alt34=2;
                }
                else {
                    if ( LA34_3!=NCNAME ) {
                        int nvaeMark = input.mark();
                        try {
                            for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
                                input.consume();
                            }
                            NoViableAltException nvae =
                                new NoViableAltException("", 34, 3, input);

                            throw nvae;
                        } finally {
                            input.rewind(nvaeMark);
                        }
                    }
                    alt34=3;
                }
            }
            else {
                // A bare name must be followed by a token that can end a step or expression. This
                // is the same set axis_specifier checks, minus COLON, which is handled above.
                if ( LA34_2!=EOF && LA34_2!=AND && (LA34_2<COMMA || LA34_2>DIV) && LA34_2!=EQ
                        && (LA34_2<GE || LA34_2>LE) && (LA34_2<LT || LA34_2>MULTIPLY) && LA34_2!=NE
                        && (LA34_2<OR || LA34_2>SLASHSLASH) && LA34_2!=UNION ) {
                    int nvaeMark = input.mark();
                    try {
                        input.consume();
                        NoViableAltException nvae =
                            new NoViableAltException("", 34, 2, input);

                        throw nvae;
                    } finally {
                        input.rewind(nvaeMark);
                    }
                }
                alt34=3;
            }
        }

        NodeSet result;
        switch (alt34) {
            case 2 :
                {
                Token ncname4 = (Token)match(input,NCNAME,followPrefixToken);
                match(input,COLON,followPrefixColon);
                match(input,STAR,followPrefixStar);
                result = createAxisStep(c1, new QName2((ncname4!=null?ncname4.getText():null), "*"));
                }
                break;
            case 3 :
                {
                pushFollow(followQName);
                QName2 qName5 = qName();

                state._fsp--;

                result = createAxisStepAlt(c1, qName5);
                }
                break;
            default :
                {
                match(input,STAR,followStarTest);
                result = createAxis(c1);
                }
                break;
        }
        return result;
    }

    /**
     * Matches '[' expr ']' and returns only the inner expression; the caller owns the scope that
     * the inner rules write into.
     */
    public final XPathExpressionBase predicate() throws RecognitionException {
        match(input,LBRACKET,followPredicateOpen);
        pushFollow(followPredicateExpr);
        XPathExpressionBase e = expr();

        state._fsp--;

        match(input,RBRACKET,followPredicateClose);
        return e;
    }

    /**
     * Parses a primary and then any number of predicates, zero included, each wrapping the
     * previous result. So "$x[1][2]" becomes a PredicatedExpression for 2 around a
     * PredicatedExpression for 1 around $x.
     */
    public final XPathExpressionBase filter_expr() throws RecognitionException {
        pushFollow(followPrimaryExpr);
        XPathExpressionBase e = primary_expr();

        state._fsp--;

        XPathExpressionBase result = e;
        loop35:
        do {
            int alt35=2;
            int LA35_0 = input.LA(1);

            if ( (LA35_0==LBRACKET) ) {
                alt35=1;
            }

            switch (alt35) {
            case 1 :
                {
                pushFollow(followFilterPredicate);
                XPathExpressionBase f = filter_predicate(result);

                state._fsp--;

                result = f;
                }
                break;

            default :
                break loop35;
            }
        } while (true);
        return result;
    }

    /**
     * Unlike step_predicate, each call handles exactly one predicate in a fresh scope, then passes
     * that scope's type code and constant flag to PredicatedExpression. For example, "$x[1]"
     * passes code 4, while "$x[a]" passes code 1 with constant false.
     */
    public final XPathExpressionBase filter_predicate(XPathExpressionBase primaryResult) throws RecognitionException {
        exprStates.push(new ExprState());
        exprStates.peek().exprContext = new ResultType((short) 1);
        exprStates.peek().exprFlag = new BoolWrap(false);

        XPathExpressionBase result;
        try {
            pushFollow(followFilterPredicateEnd);
            XPathExpressionBase e = predicate();

            state._fsp--;

            ResultType context = exprStates.peek().exprContext;
            result = new PredicatedExpression(e, primaryResult,
                context.getValue(), context.isConstant());
        }
        finally {
            exprStates.pop();
        }
        return result;
    }

    /**
     * Dispatches on one token: DOLLAR starts a variable, LPAREN a parenthesized expression, and
     * LITERAL, NUMBER or FUNCNAME the matching primary. Literals and variables write their type
     * into the current scope. A parenthesized expression writes nothing itself, leaving whatever
     * its inner rules wrote.
     */
    public final XPathExpressionBase primary_expr() throws RecognitionException {
        int alt36;
        switch ( input.LA(1) ) {
        case DOLLAR:
            alt36=1;
            break;
        case FUNCNAME:
            alt36=5;
            break;
        case LITERAL:
            alt36=3;
            break;
        case LPAREN:
            alt36=2;
            break;
        case NUMBER:
            alt36=4;
            break;
        default:
            NoViableAltException nvae =
                new NoViableAltException("", 36, 0, input);

            throw nvae;
        }

        XPathExpressionBase result;
        switch (alt36) {
            case 2 :
                {
                match(input,LPAREN,followParenOpen);
                pushFollow(followParenExpr);
                XPathExpressionBase e = expr();

                state._fsp--;

                match(input,RPAREN,followParenClose);
                result = e;
                }
                break;
            case 3 :
                {
                Token LITERAL7 = (Token)match(input,LITERAL,followLiteralPrimary);
                result = new StringLiteral((LITERAL7!=null?LITERAL7.getText():null));
                exprStates.peek().exprContext.setValue((short) 3);
                }
                break;
            case 4 :
                {
                Token NUMBER8 = (Token)match(input,NUMBER,followNumberPrimary);
                try {
                    // Number text is converted with Double.parseDouble; text it rejects is
                    // rethrown as an XPathException instead of a NumberFormatException.
                    double value = Double.parseDouble((NUMBER8!=null?NUMBER8.getText():null));
                    result = new NumberLiteral(value);
                }
                catch (NumberFormatException e) {
                    throw new XPathException(1, "INVALID NUMBER ENCOUNTERED");
                }
                exprStates.peek().exprContext.setValue((short) 4);
                }
                break;
            case 5 :
                {
                pushFollow(followFunctionCall);
                XPathExpressionBase function_call9 = function_call();

                state._fsp--;

                result = function_call9;
                }
                break;
            default :
                {
                match(input,DOLLAR,followVariableRef);
                pushFollow(followVariableName);
                QName2 name = qName();

                state._fsp--;

                result = new VariableReference(name);
                // The variable's type code is taken from the VariableReference node itself, not
                // from a fixed value.
                exprStates.peek().exprContext.setValue(result.getType());
                }
                break;
        }
        return result;
    }

    /**
     * Reads an optional prefix and COLON, then a local name, into a QName2. The prefix branch is
     * taken only when NCNAME is immediately followed by COLON; otherwise prefix keeps its initial
     * value and a single NCNAME is required.
     */
    public final QName2 qName() throws RecognitionException {
        String prefix = "";

        int alt37=2;
        int LA37_0 = input.LA(1);

        if ( (LA37_0==NCNAME) ) {
            int LA37_1 = input.LA(2);

            if ( (LA37_1==COLON) ) {
                alt37=1;
            }
        }
        switch (alt37) {
            case 1 :
                {
                Token p = (Token)match(input,NCNAME,followQNamePrefix);
                match(input,COLON,followQNameColon);
                prefix = (p!=null?p.getText():null);
                }
                break;
        }

        Token l = (Token)match(input,NCNAME,followQNameLocal);
        QName2 result = new QName2(prefix, (l!=null?l.getText():null));
        return result;
    }

    /**
     * Matches name '(' zero or more comma-separated arguments ')'. It hands the name, the argument
     * list, and the current scope's ResultType and flag objects to createFunction. Each argument
     * is parsed in its own scope, so by the time createFunction runs, the scope on top is the
     * caller's, not an argument's.
     */
    public final XPathExpressionBase function_call() throws RecognitionException {
        SList list = new SList();

        Token FUNCNAME10 = (Token)match(input,FUNCNAME,followFunctionName);
        match(input,LPAREN,followFunctionOpen);
        int alt39=2;
        int LA39_0 = input.LA(1);

        // Arguments are parsed only if the token after '(' can start an expression, which is the
        // union_expr start set plus MINUS; "f()" goes straight to the ')' match.
        if ( (LA39_0==AT||(LA39_0>=DOLLAR && LA39_0<=DOTDOT)||LA39_0==FUNCNAME||(LA39_0>=LITERAL && LA39_0<=LPAREN)||LA39_0==MINUS||LA39_0==NCNAME||(LA39_0>=NODETYPE && LA39_0<=NUMBER)||(LA39_0>=SLASH && LA39_0<=STAR)) ) {
            alt39=1;
        }
        switch (alt39) {
            case 1 :
                {
                pushFollow(followArgument);
                argument(list);

                state._fsp--;

                loop38:
                do {
                    int alt38=2;
                    int LA38_0 = input.LA(1);

                    if ( (LA38_0==COMMA) ) {
                        alt38=1;
                    }

                    switch (alt38) {
                    case 1 :
                        {
                        match(input,COMMA,followArgumentComma);
                        pushFollow(followArgumentRest);
                        argument(list);

                        state._fsp--;
                        }
                        break;

                    default :
                        break loop38;
                    }
                } while (true);
                }
                break;
        }

        match(input,RPAREN,followFunctionClose);
        XPathExpressionBase result = createFunction((FUNCNAME10!=null?FUNCNAME10.getText():null), list,
            exprStates.peek().exprContext, exprStates.peek().exprFlag);
        return result;
    }

    /**
     * Parses one argument expression in a fresh scope and appends it to the caller's list, so
     * argument order matches source order.
     */
    public final void argument(SList list) throws RecognitionException {
        exprStates.push(new ExprState());
        exprStates.peek().exprContext = new ResultType((short) 1);
        exprStates.peek().exprFlag = new BoolWrap(false);

        try {
            pushFollow(followArgumentExpr);
            XPathExpressionBase e = expr();

            state._fsp--;

            list.add(e);
            // a disabled argument also disables the enclosing expression
            if (!exprStates.peek().exprContext.isConstant()) {
                // Index size()-2 is the scope directly below this argument's, which is the calling
                // expression's scope. For example, in "f(a)" the path a clears constant in the
                // argument scope, and this line then clears it in the scope createFunction will
                // receive.
                exprStates.get(exprStates.size()-2).exprContext.setConstant(false);
            }
        }
        finally {
            exprStates.pop();
        }
    }

    /**
     * Follow sets, one for each match or pushFollow call above and named for it. Each is a BitSet
     * indexed by the token type constants, so they must change together with any renumbering.
     * Because recoverFromMismatchedToken throws, these sets are only passed along on the error
     * path and are never used to skip tokens.
     */
    public static final BitSet followParseExpr = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet followEof = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followOrExpr = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followAndExpr = new BitSet(new long[]{0x0000000020000002L});
    public static final BitSet followOrOperator = new BitSet(new long[]{0x0000000E1A585C20L});
    public static final BitSet followOrOperand = new BitSet(new long[]{0x0000000020000002L});
    public static final BitSet followEqualityExpr = new BitSet(new long[]{0x0000000000000012L});
    public static final BitSet followAndOperator = new BitSet(new long[]{0x0000000E1A585C20L});
    public static final BitSet followAndOperand = new BitSet(new long[]{0x0000000000000012L});
    public static final BitSet followRelationalExpr = new BitSet(new long[]{0x0000000004002002L});
    public static final BitSet followEqOperator = new BitSet(new long[]{0x0000000E1A585C20L});
    public static final BitSet followNeOperator = new BitSet(new long[]{0x0000000E1A585C20L});
    public static final BitSet followRelationalOperand = new BitSet(new long[]{0x0000000004002002L});
    public static final BitSet followAdditiveExpr = new BitSet(new long[]{0x0000000000258002L});
    public static final BitSet followLtOperator = new BitSet(new long[]{0x0000000E1A585C20L});
    public static final BitSet followGtOperator = new BitSet(new long[]{0x0000000E1A585C20L});
    public static final BitSet followLeOperator = new BitSet(new long[]{0x0000000E1A585C20L});
    public static final BitSet followGeOperator = new BitSet(new long[]{0x0000000E1A585C20L});
    public static final BitSet followAdditiveOperand = new BitSet(new long[]{0x0000000000258002L});
    public static final BitSet followMultiplicativeExpr = new BitSet(new long[]{0x0000000040400002L});
    public static final BitSet followPlusOperator = new BitSet(new long[]{0x0000000E1A585C20L});
    public static final BitSet followMinusOperator = new BitSet(new long[]{0x0000000E1A585C20L});
    public static final BitSet followMultiplicativeOperand = new BitSet(new long[]{0x0000000040400002L});
    public static final BitSet followUnaryExpr = new BitSet(new long[]{0x0000000001800202L});
    public static final BitSet followMultiplyOperator = new BitSet(new long[]{0x0000000E1A585C20L});
    public static final BitSet followDivOperator = new BitSet(new long[]{0x0000000E1A585C20L});
    public static final BitSet followModOperator = new BitSet(new long[]{0x0000000E1A585C20L});
    public static final BitSet followUnaryOperand = new BitSet(new long[]{0x0000000001800202L});
    public static final BitSet followUnionExpr = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followUnaryMinus = new BitSet(new long[]{0x0000000E1A585C20L});
    public static final BitSet followUnaryRest = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followPathExpr = new BitSet(new long[]{0x0000001000000002L});
    public static final BitSet followUnionOperator = new BitSet(new long[]{0x0000000E1A185C20L});
    public static final BitSet followPathOperand = new BitSet(new long[]{0x0000001000000002L});
    public static final BitSet followLocationPath = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followFilterExpr = new BitSet(new long[]{0x0000000600000002L});
    public static final BitSet followSlashOperator = new BitSet(new long[]{0x000000080A005820L});
    public static final BitSet followRelativeAfterSlash = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followSlashSlashOperator = new BitSet(new long[]{0x000000080A005820L});
    public static final BitSet followRelativeAfterSlashSlash = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followAbsoluteLocationPath = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followRelativeLocationPath = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followAbsoluteSlash = new BitSet(new long[]{0x000000080A005822L});
    public static final BitSet followAbsoluteRelative = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followAbsoluteSlashSlash = new BitSet(new long[]{0x000000080A005820L});
    public static final BitSet followAbsoluteSlashSlashRelative = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followRelativeEntry = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followStep = new BitSet(new long[]{0x0000000600000002L});
    public static final BitSet followStepSlash = new BitSet(new long[]{0x000000080A005820L});
    public static final BitSet followStepSlashRest = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followStepSlashSlash = new BitSet(new long[]{0x000000080A005820L});
    public static final BitSet followStepSlashSlashRest = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followAxisSpecifier = new BitSet(new long[]{0x000000080A000000L});
    public static final BitSet followNodeTest = new BitSet(new long[]{0x0000000000020002L});
    public static final BitSet followStepPredicate = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followDotStep = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followDotDotStep = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followRangeTo = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followRangeToKeyword = new BitSet(new long[]{0x0000000000100000L});
    public static final BitSet followRangeToOpen = new BitSet(new long[]{0x0000000E1A585C20L});
    public static final BitSet followRangeToExpr = new BitSet(new long[]{0x0000000100000000L});
    public static final BitSet followRangeToClose = new BitSet(new long[]{0x0000000000020002L});
    public static final BitSet followRangeToPredicate = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followPredicateLoop = new BitSet(new long[]{0x0000000000020002L});
    public static final BitSet followAxisNameToken = new BitSet(new long[]{0x0000000000000080L});
    public static final BitSet followAxisColonColon = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followAttributeAxis = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followNameTestChoice = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followNodeTypeToken = new BitSet(new long[]{0x0000000000100000L});
    public static final BitSet followNodeTypeOpen = new BitSet(new long[]{0x0000000100000000L});
    public static final BitSet followNodeTypeClose = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followLiteralNodeType = new BitSet(new long[]{0x0000000000100000L});
    public static final BitSet followLiteralOpen = new BitSet(new long[]{0x0000000000080000L});
    public static final BitSet followLiteralToken = new BitSet(new long[]{0x0000000100000000L});
    public static final BitSet followLiteralClose = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followStarTest = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followPrefixToken = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet followPrefixColon = new BitSet(new long[]{0x0000000800000000L});
    public static final BitSet followPrefixStar = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followQName = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followPredicateOpen = new BitSet(new long[]{0x0000000E1A585C20L});
    public static final BitSet followPredicateExpr = new BitSet(new long[]{0x0000000080000000L});
    public static final BitSet followPredicateClose = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followPrimaryExpr = new BitSet(new long[]{0x0000000000020002L});
    public static final BitSet followFilterPredicate = new BitSet(new long[]{0x0000000000020002L});
    public static final BitSet followFilterPredicateEnd = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followVariableRef = new BitSet(new long[]{0x0000000002000000L});
    public static final BitSet followVariableName = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followParenOpen = new BitSet(new long[]{0x0000000E1A585C20L});
    public static final BitSet followParenExpr = new BitSet(new long[]{0x0000000100000000L});
    public static final BitSet followParenClose = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followLiteralPrimary = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followNumberPrimary = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followFunctionCall = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followQNamePrefix = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet followQNameColon = new BitSet(new long[]{0x0000000002000000L});
    public static final BitSet followQNameLocal = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followFunctionName = new BitSet(new long[]{0x0000000000100000L});
    /**
     * followFunctionOpen belongs to the '(' match in function_call, the one place where ')' may
     * follow '(' directly for an empty argument list.
     */
    public static final BitSet followFunctionOpen = new BitSet(new long[]{0x0000000F1A585C20L});
    public static final BitSet followArgument = new BitSet(new long[]{0x0000000100000100L});
    public static final BitSet followArgumentComma = new BitSet(new long[]{0x0000000E1A585C20L});
    public static final BitSet followArgumentRest = new BitSet(new long[]{0x0000000100000100L});
    public static final BitSet followFunctionClose = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet followArgumentExpr = new BitSet(new long[]{0x0000000000000002L});

}
