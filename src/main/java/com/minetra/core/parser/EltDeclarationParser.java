/*
 * Parses the content model of an ELEMENT declaration from a token stream and builds a tree through
 * a replaceable TreeAdaptor. elementDeclaration is the entry point: it peeks at one or two tokens
 * to pick the empty, any, mixed or children rule, and then demands EOF, so the whole input must be
 * one declaration. children and cp call choiceOrSeq, which calls cp again, so nested groups
 * recurse down to name at the leaves. Every rule returns a small scope object carrying its
 * subtree, which the caller adds under its own root, and operator tokens such as PIPE, COMMA,
 * TIMES, PLUS and QUESTION_MARK are raised to roots over what was built before them. The rules
 * share the input stream, the adaptor field and the follow-set stack in the shared state, and
 * every nested rule call is bracketed by pushFollow and a pop of state._fsp.
 */
package com.minetra.core.parser;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.FailedPredicateException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTreeAdaptor;
import org.antlr.runtime.tree.RewriteRuleSubtreeStream;
import org.antlr.runtime.tree.RewriteRuleTokenStream;
import org.antlr.runtime.tree.TreeAdaptor;

/**
 * Parser for ELEMENT content declarations.
 * EMPTY and ANY are recognized by predicates on NAME tokens.
 */
public class EltDeclarationParser extends Parser
{
    /**
     * Indexed by token type, so the display name of a type is tokenNames[type]. For example, ANY
     * is 4 and tokenNames[4] is "ANY", and LPAREN is 15 and maps to "'('". Entries 0 to 3 are the
     * runtime's reserved types, so this array must stay in step with the constants below.
     */
    public static final String[] tokenNames =
    {
    "<invalid>", "<EOR>", "<DOWN>", "<UP>", "ANY", "COMMA", "EMPTY", "NAME", "NAMECHAR", "NAMESTART", "PCDATA", "PIPE", "PLUS",
    "QUESTION_MARK", "TIMES", "'('", "')'"
    };

    public static final int EOF = -1;
    /**
     * The values of these constants are the indexes into tokenNames. The rules compare them
     * against input.LA results and pass them to match.
     */
    public static final int LPAREN = 15;
    public static final int RPAREN = 16;
    public static final int ANY = 4;
    public static final int COMMA = 5;
    public static final int EMPTY = 6;
    public static final int NAME = 7;
    public static final int NAMECHAR = 8;
    public static final int NAMESTART = 9;
    public static final int PCDATA = 10;
    public static final int PIPE = 11;
    public static final int PLUS = 12;
    public static final int QUESTION_MARK = 13;
    public static final int TIMES = 14;

    // delegates
    public Parser[] getDelegates()
    {
        // No other grammars are combined into this one, so a new empty array is returned on each
        // call.
        return new Parser[]
        {
        };
    }

    /**
     * Starts with a fresh RecognizerSharedState, so the error flags and the follow stack are not
     * shared with another recognizer.
     */
    public EltDeclarationParser(TokenStream input)
    {
        this(input, new RecognizerSharedState());
    }

    /**
     * Pass an existing state here to let several recognizers share one follow stack and one set of
     * error flags.
     */
    public EltDeclarationParser(TokenStream input, RecognizerSharedState state)
    {
        super(input, state);
    }

    /**
     * Every rule reads this field as it runs, to create nodes, add children and raise roots, and
     * the default builds CommonTree nodes. Call setTreeAdaptor before elementDeclaration, because
     * swapping it in the middle of a parse would mix node kinds in one tree.
     */
    protected TreeAdaptor adaptor = new CommonTreeAdaptor();

    public void setTreeAdaptor(TreeAdaptor adaptor)
    {
        this.adaptor = adaptor;
    }

    public TreeAdaptor getTreeAdaptor()
    {
        return adaptor;
    }

    public String[] getTokenNames()
    {
        return EltDeclarationParser.tokenNames;
    }

    public String getGrammarFileName()
    {
        // The runtime uses this grammar path only as text in messages; nothing here opens it.
        return "com/minetra/core/parser/EltDeclaration.g";
    }

    /**
     * Result of elementDeclaration: the start and stop tokens come from ParserRuleReturnScope, and
     * the tree field is filled in just before the rule returns normally.
     */
    public static class ElementDeclarationReturn extends ParserRuleReturnScope
    {
        Object tree;

        @Override
        public Object getTree()
        {
            return tree;
        }
    };

    // elementDeclaration : ( empty | any | mixed | children ) EOF ;
    public final EltDeclarationParser.ElementDeclarationReturn elementDeclaration() throws RecognitionException
    {
        EltDeclarationParser.ElementDeclarationReturn retval = new EltDeclarationParser.ElementDeclarationReturn();
        // Records the first token before anything is consumed, so setTokenBoundaries can later
        // mark the span the tree covers.
        retval.start = input.LT(1);

        Object root_0 = null;

        ParserRuleReturnScope empty1 = null;
        ParserRuleReturnScope any2 = null;
        ParserRuleReturnScope mixed3 = null;
        ParserRuleReturnScope children4 = null;

        try
        {
            // A nil root is a list placeholder. The chosen sub-rule's tree goes under it, and
            // rulePostProcessing later unwraps it when it holds a single child.
            root_0 = adaptor.nil();

            // The starting value 4 never selects a branch by itself: every path of the switch
            // below either sets alt1 or throws.
            int alt1 = 4;
            // The first token decides most of the choice. A NAME can only be EMPTY or ANY, told
            // apart by its text, while a '(' needs the second token to separate mixed content from
            // a children group.
            switch (input.LA(1))
            {
                case NAME:
                {
                    int LA1_2 = input.LA(2);

                    // This text test matches the predicate inside empty and any, so a NAME spelled
                    // EMPTY goes to empty and ANY goes to any. Any other name, such as "foo",
                    // takes the error branch, because a bare name is not a valid content model at
                    // this level.
                    if (("EMPTY".equals(input.LT(1).getText())))
                    {
                        alt1 = 1;
                    }
                    else if (("ANY".equals(input.LT(1).getText())))
                    {
                        alt1 = 2;
                    }
                    else
                    {
                        // Marks the stream and consumes one token so the exception records the
                        // token after the NAME. The finally block then rewinds to the mark before
                        // the exception leaves, so the stream is back where the rule started.
                        int nvaeMark = input.mark();
                        try
                        {
                            input.consume();
                            NoViableAltException nvae = new NoViableAltException("", 1, 1, input);

                            throw nvae;
                        }
                        finally
                        {
                            input.rewind(nvaeMark);
                        }
                    }

                    break;
                }
                case LPAREN:
                {
                    int LA1_3 = input.LA(2);

                    // A '(' followed by PCDATA is mixed content, as in ( PCDATA | a )*. A '('
                    // followed by a NAME or another '(' opens a children group, as in ( a , b ) or
                    // ( ( a | b ) , c ).
                    if ((LA1_3 == PCDATA))
                    {
                        alt1 = 3;
                    }
                    else if ((LA1_3 == LPAREN || LA1_3 == NAME))
                    {
                        alt1 = 4;
                    }
                    else
                    {
                        // Any other second token, for example ')' in "()", is reported as having
                        // no viable alternative at that token. The mark and rewind leave the
                        // stream unmoved.
                        int nvaeMark = input.mark();
                        try
                        {
                            input.consume();
                            NoViableAltException nvae = new NoViableAltException("", 1, 2, input);

                            throw nvae;
                        }
                        finally
                        {
                            input.rewind(nvaeMark);
                        }
                    }

                    break;
                }
                default:
                    // The first token is neither NAME nor '(', for example EOF on empty input, so
                    // the exception reports the current token without consuming anything.
                    NoViableAltException nvae = new NoViableAltException("", 1, 0, input);
                    throw nvae;
            }

            switch (alt1)
            {
                case 1:
                {
                    // pushFollow puts a follow set on the state stack for the runtime's recovery
                    // inside the sub-rule. state._fsp-- pops it once the sub-rule returns
                    // normally, which keeps the stack balanced for the next call.
                    pushFollow(followEmpty);
                    empty1 = empty();
                    state._fsp--;

                    // The sub-rule's finished tree becomes a child of this rule's nil root; the
                    // other three cases do the same with their own result.
                    adaptor.addChild(root_0, empty1.getTree());

                    break;
                }
                case 2:
                {
                    pushFollow(followAny);
                    any2 = any();
                    state._fsp--;

                    adaptor.addChild(root_0, any2.getTree());

                    break;
                }
                case 3:
                {
                    pushFollow(followMixed);
                    mixed3 = mixed();
                    state._fsp--;

                    adaptor.addChild(root_0, mixed3.getTree());

                    break;
                }
                case 4:
                {
                    pushFollow(followChildren);
                    children4 = children();
                    state._fsp--;

                    adaptor.addChild(root_0, children4.getTree());

                    break;
                }

            }

            // Requiring EOF after the chosen content means trailing tokens, as in "( a ) b", are
            // not silently left unread.
            match(input, EOF, followEof);

            retval.stop = input.LT(-1);

            // rulePostProcessing turns a nil root with one child into that child, so the caller
            // gets, for example, the EMPTY node itself rather than a list wrapping it.
            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }
        catch (RecognitionException re)
        {
            // This catch neither reports nor recovers; like the other rules, it hands the
            // RecognitionException to the caller unchanged.
            throw re;
        }
        finally
        {
        }
        return retval;
    }

    /**
     * Result of empty: the tree field holds the single EMPTY node after a successful match.
     */
    public static class EmptyReturn extends ParserRuleReturnScope
    {
        Object tree;

        @Override
        public Object getTree()
        {
            return tree;
        }
    };

    // empty : {"EMPTY"}? NAME -> EMPTY ;
    public final EltDeclarationParser.EmptyReturn empty() throws RecognitionException
    {
        EltDeclarationParser.EmptyReturn retval = new EltDeclarationParser.EmptyReturn();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token NAME6 = null;

        // The matched NAME is collected here, but the rewrite below builds a new node from the
        // EMPTY type rather than taking the token from this stream.
        RewriteRuleTokenStream stream_NAME = new RewriteRuleTokenStream(adaptor, "token NAME");

        try
        {
            // The text is checked before match, so a NAME with other text fails with a
            // FailedPredicateException that names rule empty and consumes nothing.
            if (!(( "EMPTY".equals(input.LT(1).getText()) )))
            {
                throw new FailedPredicateException(input, "empty",
                        " \"EMPTY\".equals(input.LT(1).getText()) ");
            }
            NAME6 = (Token)match(input, NAME, emptyName);
            stream_NAME.add(NAME6);

            // AST rewrite: NAME -> EMPTY
            {
                // Stores the current root before the rewrite opens a fresh nil root for the rule's
                // output.
                retval.tree = root_0;
                RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(adaptor, "rule retval",
                        retval != null ? retval.getTree() : null);

                root_0 = adaptor.nil();
                // Creates a node of type EMPTY (6) with text "EMPTY". The consumed NAME token does
                // not appear in the tree, so callers can test the node type alone.
                adaptor.addChild(root_0, adaptor.create(EMPTY, "EMPTY"));

                retval.tree = root_0;
            }

            retval.stop = input.LT(-1);

            // The nil root holding one EMPTY child collapses to that node, and setTokenBoundaries
            // ties it to the NAME token's span.
            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        finally
        {
        }
        return retval;
    }

    /**
     * Result of any: the tree field holds the single ANY node after a successful match.
     */
    public static class AnyReturn extends ParserRuleReturnScope
    {
        Object tree;

        @Override
        public Object getTree()
        {
            return tree;
        }
    };

    // any : {"ANY"}? NAME -> ANY ;
    public final EltDeclarationParser.AnyReturn any() throws RecognitionException
    {
        EltDeclarationParser.AnyReturn retval = new EltDeclarationParser.AnyReturn();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token NAME7 = null;

        RewriteRuleTokenStream stream_NAME = new RewriteRuleTokenStream(adaptor, "token NAME");

        try
        {
            // Works like empty but tests for the text ANY; a failed test raises a
            // FailedPredicateException that names rule any.
            if (!(( "ANY".equals(input.LT(1).getText()) )))
            {
                throw new FailedPredicateException(input, "any", " \"ANY\".equals(input.LT(1).getText()) ");
            }
            NAME7 = (Token)match(input, NAME, anyName);
            stream_NAME.add(NAME7);

            // AST rewrite: NAME -> ANY
            {
                retval.tree = root_0;
                RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(adaptor, "rule retval",
                        retval != null ? retval.getTree() : null);

                root_0 = adaptor.nil();
                // The result node has type ANY (4) and text "ANY" instead of the NAME token's
                // type, which separates it from an element name in the tree.
                adaptor.addChild(root_0, adaptor.create(ANY, "ANY"));

                retval.tree = root_0;
            }

            retval.stop = input.LT(-1);

            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        finally
        {
        }
        return retval;
    }

    /**
     * Result of mixed: the tree is either a lone PCDATA node or a TIMES node over the
     * PCDATA-and-names list.
     */
    public static class MixedReturn extends ParserRuleReturnScope
    {
        Object tree;

        @Override
        public Object getTree()
        {
            return tree;
        }
    };

    // mixed : LPAREN PCDATA ( PIPE name )* RPAREN TIMES
    //       | LPAREN PCDATA RPAREN ;
    public final EltDeclarationParser.MixedReturn mixed() throws RecognitionException
    {
        EltDeclarationParser.MixedReturn retval = new EltDeclarationParser.MixedReturn();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token PCDATA9 = null;
        Token PIPE10 = null;
        Token TIMES13 = null;
        Token PCDATA15 = null;
        ParserRuleReturnScope name11 = null;

        Object PCDATA9_tree = null;
        Object PIPE10_tree = null;
        Object TIMES13_tree = null;
        Object PCDATA15_tree = null;

        try
        {
            // The bare "( PCDATA )" form is only chosen when it is followed by EOF
            int alt3 = 2;
            // Looks up to four tokens ahead without consuming, because both alternatives start
            // with '(' PCDATA and may share the ')' as well.
            int LA3_0 = input.LA(1);

            if ((LA3_0 == LPAREN))
            {
                int LA3_1 = input.LA(2);

                if ((LA3_1 == PCDATA))
                {
                    int LA3_2 = input.LA(3);

                    if ((LA3_2 == RPAREN))
                    {
                        int LA3_3 = input.LA(4);

                        // For '(' PCDATA ')', the fourth token settles the choice: TIMES selects
                        // the starred alternative, and EOF selects the bare one.
                        if ((LA3_3 == TIMES))
                        {
                            alt3 = 1;
                        }
                        else if ((LA3_3 == EOF))
                        {
                            alt3 = 2;
                        }
                        else
                        {
                            // Any other fourth token, such as a NAME, is reported at that token.
                            // Three consumes move the stream there for the exception, and the
                            // rewind then undoes them.
                            int nvaeMark = input.mark();
                            try
                            {
                                for (int nvaeConsume = 0; nvaeConsume < 3; nvaeConsume++)
                                {
                                    input.consume();
                                }
                                NoViableAltException nvae = new NoViableAltException("", 3, 3, input);

                                throw nvae;
                            }
                            finally
                            {
                                input.rewind(nvaeMark);
                            }
                        }
                    }
                    else if ((LA3_2 == PIPE))
                    {
                        // A PIPE as the third token means names follow, which only the starred
                        // alternative allows.
                        alt3 = 1;
                    }
                    else
                    {
                        // After '(' PCDATA, a third token other than ')' or PIPE fails at that
                        // token; two consumes position the exception before the rewind.
                        int nvaeMark = input.mark();
                        try
                        {
                            for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++)
                            {
                                input.consume();
                            }
                            NoViableAltException nvae = new NoViableAltException("", 3, 2, input);

                            throw nvae;
                        }
                        finally
                        {
                            input.rewind(nvaeMark);
                        }
                    }
                }
                else
                {
                    // A '(' not followed by PCDATA is not mixed content. elementDeclaration
                    // already checked this, but the rule still reports it if it is called
                    // directly.
                    int nvaeMark = input.mark();
                    try
                    {
                        input.consume();
                        NoViableAltException nvae = new NoViableAltException("", 3, 1, input);

                        throw nvae;
                    }
                    finally
                    {
                        input.rewind(nvaeMark);
                    }
                }
            }
            else
            {
                // The rule was entered on a token other than '(', so the exception reports the
                // current token.
                NoViableAltException nvae = new NoViableAltException("", 3, 0, input);
                throw nvae;
            }
            switch (alt3)
            {
                case 1:
                {
                    root_0 = adaptor.nil();

                    match(input, LPAREN, mixedOpen);
                    PCDATA9 = (Token)match(input, PCDATA, mixedPcdata);
                    PCDATA9_tree = adaptor.create(PCDATA9);
                    adaptor.addChild(root_0, PCDATA9_tree);

                    // Runs zero or more times, once for each PIPE name pair, and exits on the
                    // first token that is not PIPE.
                    loop2: do
                    {
                        int alt2 = 2;
                        int LA2_0 = input.LA(1);

                        if ((LA2_0 == PIPE))
                        {
                            alt2 = 1;
                        }

                        switch (alt2)
                        {
                            case 1:
                            {
                                PIPE10 = (Token)match(input, PIPE, mixedPipe);
                                PIPE10_tree = adaptor.create(PIPE10);
                                // Each PIPE becomes the new root over everything so far, so the
                                // list nests to the left. Trace for ( PCDATA | a | b )*: the first
                                // pass gives (| PCDATA a), the second gives (| (| PCDATA a) b),
                                // and the TIMES step then wraps that.
                                root_0 = adaptor.becomeRoot(PIPE10_tree, root_0);

                                pushFollow(mixedName);
                                name11 = name();
                                state._fsp--;

                                // The name subtree is added as the second child of the PIPE that
                                // was just raised.
                                adaptor.addChild(root_0, name11.getTree());

                                break;
                            }

                            default:
                                break loop2;
                        }
                    }
                    while (true);

                    match(input, RPAREN, mixedClose);
                    // TIMES is required in this alternative, so ( PCDATA | a ) without it is a
                    // mismatch at this match.
                    TIMES13 = (Token)match(input, TIMES, mixedStar);
                    TIMES13_tree = adaptor.create(TIMES13);
                    // Raises TIMES over the whole list, so ( PCDATA )* becomes (* PCDATA) and the
                    // example above becomes (* (| (| PCDATA a) b)).
                    root_0 = adaptor.becomeRoot(TIMES13_tree, root_0);

                    break;
                }
                case 2:
                {
                    root_0 = adaptor.nil();

                    // In the bare form the tree is only the PCDATA node; the parentheses leave no
                    // nodes.
                    match(input, LPAREN, pcdataOpen);
                    PCDATA15 = (Token)match(input, PCDATA, pcdataToken);
                    PCDATA15_tree = adaptor.create(PCDATA15);
                    adaptor.addChild(root_0, PCDATA15_tree);

                    match(input, RPAREN, pcdataClose);

                    break;
                }

            }

            retval.stop = input.LT(-1);

            // In the bare form the nil root holding PCDATA collapses to that node; in the starred
            // form the TIMES root is already a single node.
            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        finally
        {
        }
        return retval;
    }

    /**
     * Result of children: a group tree, possibly wrapped in a repetition node.
     */
    public static class ChildrenReturn extends ParserRuleReturnScope
    {
        Object tree;

        @Override
        public Object getTree()
        {
            return tree;
        }
    };

    // children : choiceOrSeq ( QUESTION_MARK | TIMES | PLUS )? ;
    public final EltDeclarationParser.ChildrenReturn children() throws RecognitionException
    {
        EltDeclarationParser.ChildrenReturn retval = new EltDeclarationParser.ChildrenReturn();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token QUESTION_MARK18 = null;
        Token TIMES19 = null;
        Token PLUS20 = null;
        ParserRuleReturnScope choiceOrSeq17 = null;

        Object QUESTION_MARK18_tree = null;
        Object TIMES19_tree = null;
        Object PLUS20_tree = null;

        try
        {
            root_0 = adaptor.nil();

            pushFollow(childrenStart);
            // The group is parsed first, and its tree becomes the only child of root_0 until a
            // suffix is found.
            choiceOrSeq17 = choiceOrSeq();
            state._fsp--;

            adaptor.addChild(root_0, choiceOrSeq17.getTree());
            // alt4 stays 4 when the next token is not QUESTION_MARK, TIMES or PLUS. The switch
            // below has no case 4, so no suffix is consumed and the group tree is returned alone.
            int alt4 = 4;
            switch (input.LA(1))
            {
                case QUESTION_MARK:
                {
                    alt4 = 1;
                    break;
                }
                case TIMES:
                {
                    alt4 = 2;
                    break;
                }
                case PLUS:
                {
                    alt4 = 3;
                    break;
                }
            }

            switch (alt4)
            {
                case 1:
                {
                    QUESTION_MARK18 = (Token)match(input, QUESTION_MARK, childrenOptional);
                    QUESTION_MARK18_tree = adaptor.create(QUESTION_MARK18);
                    // The suffix node becomes the parent of the group, so ( a , b )+ yields (+ (,
                    // a b)). Only one suffix is read, and a second one is left for the caller,
                    // where elementDeclaration's EOF match rejects it.
                    root_0 = adaptor.becomeRoot(QUESTION_MARK18_tree, root_0);

                    break;
                }
                case 2:
                {
                    TIMES19 = (Token)match(input, TIMES, childrenStar);
                    TIMES19_tree = adaptor.create(TIMES19);
                    root_0 = adaptor.becomeRoot(TIMES19_tree, root_0);

                    break;
                }
                case 3:
                {
                    PLUS20 = (Token)match(input, PLUS, childrenPlus);
                    PLUS20_tree = adaptor.create(PLUS20);
                    root_0 = adaptor.becomeRoot(PLUS20_tree, root_0);

                    break;
                }

            }

            retval.stop = input.LT(-1);

            // With no suffix, the nil root holding the group collapses to the group's own tree.
            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        finally
        {
        }
        return retval;
    }

    /**
     * Result of choice: a left-nested tree of PIPE nodes.
     */
    public static class ChoiceReturn extends ParserRuleReturnScope
    {
        Object tree;

        @Override
        public Object getTree()
        {
            return tree;
        }
    };

    // choice : LPAREN cp ( PIPE cp )+ RPAREN ;
    public final EltDeclarationParser.ChoiceReturn choice() throws RecognitionException
    {
        EltDeclarationParser.ChoiceReturn retval = new EltDeclarationParser.ChoiceReturn();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token PIPE23 = null;
        ParserRuleReturnScope cp22 = null;
        ParserRuleReturnScope cp24 = null;

        Object PIPE23_tree = null;

        try
        {
            root_0 = adaptor.nil();

            // Parses '(' cp and at least one PIPE cp, then ')'. choiceOrSeq covers the same input
            // together with sequences.
            match(input, LPAREN, choiceOpen);

            pushFollow(choiceFirst);
            cp22 = cp();
            state._fsp--;

            adaptor.addChild(root_0, cp22.getTree());
            // cnt5 counts PIPE passes, and the loop may only stop after at least one, so ( a )
            // with no PIPE raises EarlyExitException instead of being taken as a one-item choice.
            int cnt5 = 0;
            loop5: do
            {
                int alt5 = 2;
                int LA5_0 = input.LA(1);

                if ((LA5_0 == PIPE))
                {
                    alt5 = 1;
                }

                switch (alt5)
                {
                    case 1:
                    {
                        PIPE23 = (Token)match(input, PIPE, choicePipe);
                        PIPE23_tree = adaptor.create(PIPE23);
                        // Raising each PIPE over the tree so far nests to the left: ( a | b | c )
                        // gives (| (| a b) c).
                        root_0 = adaptor.becomeRoot(PIPE23_tree, root_0);

                        pushFollow(choiceNext);
                        cp24 = cp();
                        state._fsp--;

                        adaptor.addChild(root_0, cp24.getTree());

                        break;
                    }

                    default:
                        if (cnt5 >= 1)
                        {
                            break loop5;
                        }
                        // Reached only when the first token after the first cp is not PIPE; the
                        // exception records decision 5 and the current token.
                        EarlyExitException eee = new EarlyExitException(5, input);
                        throw eee;
                }
                cnt5++;
            }
            while (true);

            // The closing ')' must follow the last alternative directly; a COMMA there is a
            // mismatch for this match.
            match(input, RPAREN, choiceClose);

            retval.stop = input.LT(-1);

            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        finally
        {
        }
        return retval;
    }

    /**
     * Result of seq: a left-nested tree of COMMA nodes, or a single particle.
     */
    public static class SeqReturn extends ParserRuleReturnScope
    {
        Object tree;

        @Override
        public Object getTree()
        {
            return tree;
        }
    };

    // seq : LPAREN cp ( COMMA cp )* RPAREN ;
    public final EltDeclarationParser.SeqReturn seq() throws RecognitionException
    {
        EltDeclarationParser.SeqReturn retval = new EltDeclarationParser.SeqReturn();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token COMMA28 = null;
        ParserRuleReturnScope cp27 = null;
        ParserRuleReturnScope cp29 = null;

        Object COMMA28_tree = null;

        try
        {
            root_0 = adaptor.nil();

            // Parses '(' cp, then zero or more COMMA cp pairs, then ')'. choiceOrSeq covers the
            // same input together with choices.
            match(input, LPAREN, seqOpen);

            pushFollow(seqFirst);
            cp27 = cp();
            state._fsp--;

            adaptor.addChild(root_0, cp27.getTree());
            // Zero passes are allowed, so ( a ) is a valid one-item sequence whose tree is just
            // the tree of a.
            loop6: do
            {
                int alt6 = 2;
                int LA6_0 = input.LA(1);

                if ((LA6_0 == COMMA))
                {
                    alt6 = 1;
                }

                switch (alt6)
                {
                    case 1:
                    {
                        COMMA28 = (Token)match(input, COMMA, seqComma);
                        COMMA28_tree = adaptor.create(COMMA28);
                        // Each COMMA becomes the root over the tree so far, so ( a , b , c ) gives
                        // (, (, a b) c).
                        root_0 = adaptor.becomeRoot(COMMA28_tree, root_0);

                        pushFollow(seqNext);
                        cp29 = cp();
                        state._fsp--;

                        adaptor.addChild(root_0, cp29.getTree());

                        break;
                    }

                    default:
                        break loop6;
                }
            }
            while (true);

            match(input, RPAREN, seqClose);

            retval.stop = input.LT(-1);

            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        finally
        {
        }
        return retval;
    }

    /**
     * Result of choiceOrSeq: a tree of PIPE nodes, COMMA nodes or a lone particle.
     */
    public static class ChoiceOrSeqReturn extends ParserRuleReturnScope
    {
        Object tree;

        @Override
        public Object getTree()
        {
            return tree;
        }
    };

    // choiceOrSeq : LPAREN cp ( ( PIPE cp )+ | ( COMMA cp )* ) RPAREN ;
    public final EltDeclarationParser.ChoiceOrSeqReturn choiceOrSeq() throws RecognitionException
    {
        EltDeclarationParser.ChoiceOrSeqReturn retval = new EltDeclarationParser.ChoiceOrSeqReturn();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token PIPE33 = null;
        Token COMMA35 = null;
        ParserRuleReturnScope cp32 = null;
        ParserRuleReturnScope cp34 = null;
        ParserRuleReturnScope cp36 = null;

        Object PIPE33_tree = null;
        Object COMMA35_tree = null;

        try
        {
            root_0 = adaptor.nil();

            // Merges choice and seq into one rule, so the single token after the first particle
            // picks the form and no backtracking is needed.
            match(input, LPAREN, groupOpen);

            pushFollow(groupFirst);
            cp32 = cp();
            state._fsp--;

            adaptor.addChild(root_0, cp32.getTree());
            // A PIPE after the first particle selects the choice form. A COMMA or ')' selects the
            // sequence form, where ')' means a one-item group.
            int alt9 = 2;
            int LA9_0 = input.LA(1);

            if ((LA9_0 == PIPE))
            {
                alt9 = 1;
            }
            else if ((LA9_0 == COMMA || LA9_0 == RPAREN))
            {
                alt9 = 2;
            }
            else
            {
                // Any other token here, such as a NAME in "( a b )", has no viable alternative and
                // is reported at that token.
                NoViableAltException nvae = new NoViableAltException("", 9, 0, input);

                throw nvae;
            }
            switch (alt9)
            {
                case 1:
                {
                    // cnt7 requires at least one pass. Once inside the PIPE branch a COMMA is not
                    // accepted, so "( a | b , c )" stops the loop and then fails at the closing
                    // ')' match.
                    int cnt7 = 0;
                    loop7: do
                    {
                        int alt7 = 2;
                        int LA7_0 = input.LA(1);

                        if ((LA7_0 == PIPE))
                        {
                            alt7 = 1;
                        }

                        switch (alt7)
                        {
                            case 1:
                            {
                                PIPE33 = (Token)match(input, PIPE, groupPipe);
                                PIPE33_tree = adaptor.create(PIPE33);
                                // Builds the same left-nested PIPE tree as choice, e.g. (| (| a b)
                                // c) for ( a | b | c ).
                                root_0 = adaptor.becomeRoot(PIPE33_tree, root_0);

                                pushFollow(groupNext);
                                cp34 = cp();
                                state._fsp--;

                                adaptor.addChild(root_0, cp34.getTree());

                                break;
                            }

                            default:
                                if (cnt7 >= 1)
                                {
                                    break loop7;
                                }
                                // The branch was entered only because LA(1) was PIPE, so this
                                // throw is not reached on the first pass.
                                EarlyExitException eee = new EarlyExitException(7, input);
                                throw eee;
                        }
                        cnt7++;
                    }
                    while (true);

                    break;
                }
                case 2:
                {
                    // Zero or more COMMA passes; a PIPE after a COMMA ends the loop and is then a
                    // mismatch at the ')'.
                    loop8: do
                    {
                        int alt8 = 2;
                        int LA8_0 = input.LA(1);

                        if ((LA8_0 == COMMA))
                        {
                            alt8 = 1;
                        }

                        switch (alt8)
                        {
                            case 1:
                            {
                                COMMA35 = (Token)match(input, COMMA, groupComma);
                                COMMA35_tree = adaptor.create(COMMA35);
                                // Builds the same left-nested COMMA tree as seq, e.g. (, (, a b)
                                // c) for ( a , b , c ).
                                root_0 = adaptor.becomeRoot(COMMA35_tree, root_0);

                                pushFollow(groupCommaNext);
                                cp36 = cp();
                                state._fsp--;

                                adaptor.addChild(root_0, cp36.getTree());

                                break;
                            }

                            default:
                                break loop8;
                        }
                    }
                    while (true);

                    break;
                }

            }

            // Both forms share this closing ')', so groups nested through cp close in
            // innermost-first order.
            match(input, RPAREN, groupClose);

            retval.stop = input.LT(-1);

            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        finally
        {
        }
        return retval;
    }

    /**
     * Result of cp: one particle, possibly wrapped in a repetition node.
     */
    public static class CpReturn extends ParserRuleReturnScope
    {
        Object tree;

        @Override
        public Object getTree()
        {
            return tree;
        }
    };

    // cp : ( name | choiceOrSeq ) ( QUESTION_MARK | TIMES | PLUS )? ;
    public final EltDeclarationParser.CpReturn cp() throws RecognitionException
    {
        EltDeclarationParser.CpReturn retval = new EltDeclarationParser.CpReturn();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token QUESTION_MARK40 = null;
        Token TIMES41 = null;
        Token PLUS42 = null;
        ParserRuleReturnScope name38 = null;
        ParserRuleReturnScope choiceOrSeq39 = null;

        Object QUESTION_MARK40_tree = null;
        Object TIMES41_tree = null;
        Object PLUS42_tree = null;

        try
        {
            root_0 = adaptor.nil();

            // The first token picks the particle: NAME is an element name, and '(' is a nested
            // group.
            int alt10 = 2;
            int LA10_0 = input.LA(1);

            if ((LA10_0 == NAME))
            {
                alt10 = 1;
            }
            else if ((LA10_0 == LPAREN))
            {
                alt10 = 2;
            }
            else
            {
                // Any other token, such as the ')' in "( )", cannot start a particle and is
                // reported here.
                NoViableAltException nvae = new NoViableAltException("", 10, 0, input);

                throw nvae;
            }
            switch (alt10)
            {
                case 1:
                {
                    pushFollow(cpName);
                    name38 = name();
                    state._fsp--;

                    adaptor.addChild(root_0, name38.getTree());

                    break;
                }
                case 2:
                {
                    pushFollow(cpGroup);
                    // This is the recursive step: a nested group re-enters choiceOrSeq, which
                    // calls cp again for its members, so nesting depth follows the input.
                    choiceOrSeq39 = choiceOrSeq();
                    state._fsp--;

                    adaptor.addChild(root_0, choiceOrSeq39.getTree());

                    break;
                }

            }

            // Works the same way as the suffix in children, but it binds to this particle only: (
            // a* , b ) yields (, (* a) b), and when alt11 stays 4 no suffix is read.
            int alt11 = 4;
            switch (input.LA(1))
            {
                case QUESTION_MARK:
                {
                    alt11 = 1;
                    break;
                }
                case TIMES:
                {
                    alt11 = 2;
                    break;
                }
                case PLUS:
                {
                    alt11 = 3;
                    break;
                }
            }

            switch (alt11)
            {
                case 1:
                {
                    QUESTION_MARK40 = (Token)match(input, QUESTION_MARK, cpOptional);
                    QUESTION_MARK40_tree = adaptor.create(QUESTION_MARK40);
                    // The suffix becomes the parent of the particle's tree, e.g. (? a) for a?.
                    root_0 = adaptor.becomeRoot(QUESTION_MARK40_tree, root_0);

                    break;
                }
                case 2:
                {
                    TIMES41 = (Token)match(input, TIMES, cpStar);
                    TIMES41_tree = adaptor.create(TIMES41);
                    root_0 = adaptor.becomeRoot(TIMES41_tree, root_0);

                    break;
                }
                case 3:
                {
                    PLUS42 = (Token)match(input, PLUS, cpPlus);
                    PLUS42_tree = adaptor.create(PLUS42);
                    root_0 = adaptor.becomeRoot(PLUS42_tree, root_0);

                    break;
                }

            }

            retval.stop = input.LT(-1);

            // Without a suffix, the nil root holding the name or group tree collapses to that
            // tree, so callers never see a wrapper list.
            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        finally
        {
        }
        return retval;
    }

    /**
     * Result of name: the single node made from the matched NAME token.
     */
    public static class NameReturn extends ParserRuleReturnScope
    {
        Object tree;

        @Override
        public Object getTree()
        {
            return tree;
        }
    };

    // name : NAME ;
    public final EltDeclarationParser.NameReturn name() throws RecognitionException
    {
        EltDeclarationParser.NameReturn retval = new EltDeclarationParser.NameReturn();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token NAME43 = null;

        Object NAME43_tree = null;

        try
        {
            root_0 = adaptor.nil();

            // The NAME token itself becomes the node, so its text and position come straight from
            // the input.
            NAME43 = (Token)match(input, NAME, nameToken);
            NAME43_tree = adaptor.create(NAME43);
            adaptor.addChild(root_0, NAME43_tree);

            retval.stop = input.LT(-1);

            // The nil root holding one NAME node collapses to that node for the caller.
            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        finally
        {
        }
        return retval;
    }

    /**
     * Each set below is passed to match or pushFollow at one step of a rule and is named after
     * that step, for example followEof for the EOF match and cpName for the name call in cp. The
     * runtime consults them when it handles a mismatched token.
     */
    public static final BitSet followEmpty = new BitSet(new long[]
    {
        0x0000000000000000L
    });
    public static final BitSet followAny = new BitSet(new long[]
    {
        0x0000000000000000L
    });
    public static final BitSet followMixed = new BitSet(new long[]
    {
        0x0000000000000000L
    });
    public static final BitSet followChildren = new BitSet(new long[]
    {
        0x0000000000000000L
    });
    public static final BitSet followEof = new BitSet(new long[]
    {
        0x0000000000000002L
    });
    public static final BitSet emptyName = new BitSet(new long[]
    {
        0x0000000000000002L
    });
    public static final BitSet anyName = new BitSet(new long[]
    {
        0x0000000000000002L
    });
    public static final BitSet mixedOpen = new BitSet(new long[]
    {
        0x0000000000000400L
    });
    public static final BitSet mixedPcdata = new BitSet(new long[]
    {
        0x0000000000010800L
    });
    public static final BitSet mixedPipe = new BitSet(new long[]
    {
        0x0000000000000080L
    });
    public static final BitSet mixedName = new BitSet(new long[]
    {
        0x0000000000010800L
    });
    public static final BitSet mixedClose = new BitSet(new long[]
    {
        0x0000000000004000L
    });
    public static final BitSet mixedStar = new BitSet(new long[]
    {
        0x0000000000000002L
    });
    public static final BitSet pcdataOpen = new BitSet(new long[]
    {
        0x0000000000000400L
    });
    public static final BitSet pcdataToken = new BitSet(new long[]
    {
        0x0000000000010000L
    });
    public static final BitSet pcdataClose = new BitSet(new long[]
    {
        0x0000000000000002L
    });
    public static final BitSet childrenStart = new BitSet(new long[]
    {
        0x0000000000007002L
    });
    public static final BitSet childrenOptional = new BitSet(new long[]
    {
        0x0000000000000002L
    });
    public static final BitSet childrenStar = new BitSet(new long[]
    {
        0x0000000000000002L
    });
    public static final BitSet childrenPlus = new BitSet(new long[]
    {
        0x0000000000000002L
    });
    public static final BitSet choiceOpen = new BitSet(new long[]
    {
        0x0000000000008080L
    });
    public static final BitSet choiceFirst = new BitSet(new long[]
    {
        0x0000000000000800L
    });
    public static final BitSet choicePipe = new BitSet(new long[]
    {
        0x0000000000008080L
    });
    public static final BitSet choiceNext = new BitSet(new long[]
    {
        0x0000000000010800L
    });
    public static final BitSet choiceClose = new BitSet(new long[]
    {
        0x0000000000000002L
    });
    public static final BitSet seqOpen = new BitSet(new long[]
    {
        0x0000000000008080L
    });
    public static final BitSet seqFirst = new BitSet(new long[]
    {
        0x0000000000010020L
    });
    public static final BitSet seqComma = new BitSet(new long[]
    {
        0x0000000000008080L
    });
    public static final BitSet seqNext = new BitSet(new long[]
    {
        0x0000000000010020L
    });
    public static final BitSet seqClose = new BitSet(new long[]
    {
        0x0000000000000002L
    });
    public static final BitSet groupOpen = new BitSet(new long[]
    {
        0x0000000000008080L
    });
    public static final BitSet groupFirst = new BitSet(new long[]
    {
        0x0000000000010820L
    });
    public static final BitSet groupPipe = new BitSet(new long[]
    {
        0x0000000000008080L
    });
    public static final BitSet groupNext = new BitSet(new long[]
    {
        0x0000000000010800L
    });
    public static final BitSet groupComma = new BitSet(new long[]
    {
        0x0000000000008080L
    });
    public static final BitSet groupCommaNext = new BitSet(new long[]
    {
        0x0000000000010020L
    });
    public static final BitSet groupClose = new BitSet(new long[]
    {
        0x0000000000000002L
    });
    public static final BitSet cpName = new BitSet(new long[]
    {
        0x0000000000007002L
    });
    public static final BitSet cpGroup = new BitSet(new long[]
    {
        0x0000000000007002L
    });
    public static final BitSet cpOptional = new BitSet(new long[]
    {
        0x0000000000000002L
    });
    public static final BitSet cpStar = new BitSet(new long[]
    {
        0x0000000000000002L
    });
    public static final BitSet cpPlus = new BitSet(new long[]
    {
        0x0000000000000002L
    });
    public static final BitSet nameToken = new BitSet(new long[]
    {
        0x0000000000000002L
    });

}
