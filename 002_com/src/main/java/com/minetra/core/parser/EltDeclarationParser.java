/*
 * Parses the content specification of an XML element-type declaration from a token stream and
 * builds an operator-rooted tree with the ANTLR runtime. The input is either the keyword EMPTY or
 * ANY, a mixed-content group, or a nested group of choices or sequences with optional ?, * or +
 * suffixes. contentspec is the entry point: it picks one of four alternatives by lookahead and
 * then requires EOF. mixed, children, choiceORseq, cp and name call one another recursively;
 * nested groups re-enter choiceORseq through cp. Every rule shares the input stream, the
 * RecognizerSharedState follow stack and the adaptor field, and returns a scope object that holds
 * its tree and its start and stop tokens.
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

public class EltDeclarationParser extends Parser {
    /**
     * The array is indexed by token type, so each name sits at the index of its constant below.
     * For example, PIPE=11 is at index 11, and types 15 and 16 are the literal '(' and ')'.
     * getTokenNames hands this array to the runtime, which uses the names when it describes
     * tokens.
     */
    public static final String[] tokenNames = new String[] {
        "<invalid>", "<EOR>", "<DOWN>", "<UP>", "ANY", "COMMA", "EMPTY", "NAME", "NAMECHAR", "NAMESTART", "PCDATA", "PIPE", "PLUS", "QUESTION_MARK", "TIMES", "'('", "')'"
    };
    /**
     * contentspec matches this type to require that all input is consumed, and mixed reads it in
     * lookahead to pick its second alternative.
     */
    public static final int EOF=-1;
    /**
     * These are the literal parentheses: T__15 is '(' and T__16 is ')', as the tokenNames entries
     * at those indexes show.
     */
    public static final int T__15=15;
    public static final int T__16=16;
    public static final int ANY=4;
    public static final int COMMA=5;
    /**
     * No rule matches EMPTY or ANY from the input; the keywords arrive as NAME tokens and are told
     * apart by their text. empty() and any() use these two types only to label the single node
     * they create.
     */
    public static final int EMPTY=6;
    public static final int NAME=7;
    public static final int NAMECHAR=8;
    public static final int NAMESTART=9;
    public static final int PCDATA=10;
    public static final int PIPE=11;
    public static final int PLUS=12;
    public static final int QUESTION_MARK=13;
    public static final int TIMES=14;

    // delegates
    public Parser[] getDelegates() {
        // No delegate parsers are involved; every rule is defined in this class.
        return new Parser[] {};
    }

    // constructor
    public EltDeclarationParser(TokenStream input) {
        // A fresh RecognizerSharedState holds the follow stack that pushFollow and state._fsp
        // manage. Use the two-argument constructor to parse with an existing state.
        this(input, new RecognizerSharedState());
    }
    /**
     * The state is passed to the Parser base class, so the follow stack and error flags live in
     * that object rather than in this class.
     */
    public EltDeclarationParser(TokenStream input, RecognizerSharedState state) {
        super(input, state);
         
    }
    

    /**
     * Every rule reads this field at the moment it creates or joins nodes. A replacement set
     * through setTreeAdaptor therefore affects only rule calls made after it.
     */
    protected TreeAdaptor adaptor = new CommonTreeAdaptor();

    public void setTreeAdaptor(TreeAdaptor adaptor) {
        this.adaptor = adaptor;
    }
    public TreeAdaptor getTreeAdaptor() {
        return adaptor;
    }

    /**
     * Returns the shared static array itself, so the runtime's token descriptions use the names
     * above.
     */
    public String[] getTokenNames() { return EltDeclarationParser.tokenNames; }
    /**
     * Returns a fixed path string; no file is read from it here.
     */
    public String getGrammarFileName() { return "com/minetra/core/parser/EltDeclaration.g"; }


    /**
     * Adds the built tree to the start and stop tokens inherited from ParserRuleReturnScope. The
     * tree field is set only by contentspec and read through getTree.
     */
    public static class contentspec_return extends ParserRuleReturnScope {
        Object tree;
        public Object getTree() { return tree; }
    };

    // $ANTLR start "contentspec"
    // contentspec : ( empty | any | mixed | children ) EOF ;
    public final EltDeclarationParser.contentspec_return contentspec() throws RecognitionException {
        // The start token is taken before anything is consumed, so it is the first token of
        // whichever alternative is chosen.
        EltDeclarationParser.contentspec_return retval = new EltDeclarationParser.contentspec_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token EOF5=null;
        EltDeclarationParser.empty_return empty1 = null;

        EltDeclarationParser.any_return any2 = null;

        EltDeclarationParser.mixed_return mixed3 = null;

        EltDeclarationParser.children_return children4 = null;


        Object EOF5_tree=null;

        try {
            // ( ( empty | any | mixed | children ) EOF )
            // ( empty | any | mixed | children ) EOF
            {
            // A nil root collects the chosen alternative's subtree as its only child until
            // post-processing collapses it.
            root_0 = (Object)adaptor.nil();

            // ( empty | any | mixed | children )
            int alt1=4;
            // The first token narrows the choice to two cases. A NAME can only be the EMPTY or ANY
            // keyword, and a '(' can only begin a mixed or children group.
            int LA1_0 = input.LA(1);

            if ( (LA1_0==NAME) ) {
                int LA1_1 = input.LA(2);

                // The keyword is recognised by token text, not by token type. A NAME reading
                // "EMPTY" picks alternative 1 and "ANY" picks alternative 2. Any other NAME, such
                // as an element name like "item", throws NoViableAltException for decision 1,
                // state 1, because a bare name is not a valid top-level content spec.
                if ( ("EMPTY".equals(input.LT(1).getText())) ) {
                    alt1=1;
                }
                else if ( ("ANY".equals(input.LT(1).getText())) ) {
                    alt1=2;
                }
                else {
                    NoViableAltException nvae =
                        new NoViableAltException("", 1, 1, input);

                    throw nvae;
                }
            }
            else if ( (LA1_0==T__15) ) {
                // After '(' the second token decides: PCDATA selects mixed, while NAME or another
                // '(' selects children. For example, "( a , b )" has NAME second and goes to
                // children, and "( ( a ) )" goes there too.
                int LA1_2 = input.LA(2);

                if ( (LA1_2==PCDATA) ) {
                    alt1=3;
                }
                else if ( (LA1_2==NAME||LA1_2==T__15) ) {
                    alt1=4;
                }
                else {
                    NoViableAltException nvae =
                        new NoViableAltException("", 1, 2, input);

                    throw nvae;
                }
            }
            else {
                // Any other first token throws here. This includes ')' and, for an empty token
                // stream, EOF itself, which fails at decision 1, state 0.
                NoViableAltException nvae =
                    new NoViableAltException("", 1, 0, input);

                throw nvae;
            }
            switch (alt1) {
                case 1 :
                    // empty
                    {
                    // pushFollow records which follow set applies while the sub-rule runs, and the
                    // decrement of state._fsp afterwards pops it. Each call to a sub-rule below
                    // follows the same pairing, so the stack depth is back to where it was before
                    // the call.
                    pushFollow(FOLLOW_empty_in_contentspec75);
                    empty1=empty();

                    state._fsp--;

                    // The sub-rule's tree becomes the single child of the nil root.
                    adaptor.addChild(root_0, empty1.getTree());

                    }
                    break;
                case 2 :
                    // any
                    {
                    pushFollow(FOLLOW_any_in_contentspec83);
                    any2=any();

                    state._fsp--;

                    adaptor.addChild(root_0, any2.getTree());

                    }
                    break;
                case 3 :
                    // mixed
                    {
                    pushFollow(FOLLOW_mixed_in_contentspec92);
                    mixed3=mixed();

                    state._fsp--;

                    adaptor.addChild(root_0, mixed3.getTree());

                    }
                    break;
                case 4 :
                    // children
                    {
                    pushFollow(FOLLOW_children_in_contentspec100);
                    children4=children();

                    state._fsp--;

                    adaptor.addChild(root_0, children4.getTree());

                    }
                    break;

            }


            // Requiring EOF checks the tokens after the chosen alternative instead of leaving them
            // in the stream unread. It is also why mixed may look ahead for EOF to choose its
            // second alternative.
            EOF5=(Token)match(input,EOF,FOLLOW_EOF_in_contentspec112); 

            }

            // LT(-1) is the last consumed token, here the one just before EOF.
            retval.stop = input.LT(-1);


             // CommonTreeAdaptor.rulePostProcessing collapses a nil root that has one child into
             // that child. The result is therefore the subtree the chosen rule returned, not a
             // wrapper.
             retval.tree = (Object)adaptor.rulePostProcessing(root_0);
                        // The token boundaries stamped on the tree come from retval.start and
                        // retval.stop, so the tree records the token range this rule spanned.
                        adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }

        catch (RecognitionException ex) {
        	// The exception is rethrown without reporting or recovery. A recognition error in any
        	// nested rule therefore propagates out of contentspec to the caller.
        	throw ex;
        } finally {
        }
        return retval;
    }
    // $ANTLR end "contentspec"

    public static class empty_return extends ParserRuleReturnScope {
        /**
         * Holds the single EMPTY node that empty() builds.
         */
        Object tree;
        public Object getTree() { return tree; }
    };

    // $ANTLR start "empty"
    // empty : {...}? NAME -> EMPTY ;
    public final EltDeclarationParser.empty_return empty() throws RecognitionException {
        // Creates the return scope and records the NAME token as the rule's start.
        EltDeclarationParser.empty_return retval = new EltDeclarationParser.empty_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token NAME6=null;

        Object NAME6_tree=null;
        RewriteRuleTokenStream stream_NAME=new RewriteRuleTokenStream(adaptor,"token NAME");
        try {
            // ({...}? NAME -> EMPTY )
            // {...}? NAME
            {
            // The text check is repeated here so that a direct call to empty() on a different NAME
            // throws FailedPredicateException named "empty" instead of consuming the token. When
            // called from contentspec, the same check has already chosen this rule.
            if ( !(("EMPTY".equals(input.LT(1).getText())) ) ) {
                throw new FailedPredicateException(input, "empty", " \"EMPTY\".equals(input.LT(1).getText()) ");
            }
            // The keyword NAME is consumed, but it does not appear in the rule's tree.
            NAME6=(Token)match(input,NAME,FOLLOW_NAME_in_empty128);  
            stream_NAME.add(NAME6);


            // AST REWRITE
            // rule labels: retval
            retval.tree = root_0;
            RewriteRuleSubtreeStream stream_retval=new RewriteRuleSubtreeStream(adaptor,"rule retval",retval!=null?retval.tree:null);

            root_0 = (Object)adaptor.nil();
            // -> EMPTY
            {
                // The result is a newly created node of type EMPTY with text "EMPTY", replacing
                // the input token.
                adaptor.addChild(root_0, adaptor.create(EMPTY, "EMPTY"));

            }

            // root_0 now holds the nil root with the EMPTY node as its only child, ready for
            // post-processing.
            retval.tree = root_0;

            }

            retval.stop = input.LT(-1);


             // Post-processing collapses the nil root, so the returned tree is the EMPTY node
             // alone. Its token boundaries are still set to the consumed NAME token.
             retval.tree = (Object)adaptor.rulePostProcessing(root_0);
                            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }

        catch (RecognitionException ex) {
        	// The FailedPredicateException and any match error reach the caller unchanged.
        	throw ex;
        } finally {
        }
        return retval;
    }
    // $ANTLR end "empty"

    public static class any_return extends ParserRuleReturnScope {
        /**
         * Holds the single ANY node that any() builds.
         */
        Object tree;
        public Object getTree() { return tree; }
    };

    // $ANTLR start "any"
    // any : {...}? NAME -> ANY ;
    public final EltDeclarationParser.any_return any() throws RecognitionException {
        EltDeclarationParser.any_return retval = new EltDeclarationParser.any_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token NAME7=null;

        Object NAME7_tree=null;
        RewriteRuleTokenStream stream_NAME=new RewriteRuleTokenStream(adaptor,"token NAME");
        try {
            // ({...}? NAME -> ANY )
            // {...}? NAME
            {
            // Mirrors empty(): a direct call on a NAME whose text is not "ANY" throws
            // FailedPredicateException named "any" before anything is consumed.
            if ( !(("ANY".equals(input.LT(1).getText())) ) ) {
                throw new FailedPredicateException(input, "any", " \"ANY\".equals(input.LT(1).getText()) ");
            }
            // The NAME carrying the ANY keyword is consumed; only the node created below
            // represents it.
            NAME7=(Token)match(input,NAME,FOLLOW_NAME_in_any147);  
            stream_NAME.add(NAME7);


            // AST REWRITE
            // rule labels: retval
            retval.tree = root_0;
            RewriteRuleSubtreeStream stream_retval=new RewriteRuleSubtreeStream(adaptor,"rule retval",retval!=null?retval.tree:null);

            root_0 = (Object)adaptor.nil();
            // -> ANY
            {
                // The tree is a new ANY node with text "ANY", built from nothing in the input.
                adaptor.addChild(root_0, adaptor.create(ANY, "ANY"));

            }

            retval.tree = root_0;

            }

            retval.stop = input.LT(-1);


             // After collapsing, retval.tree is the ANY node alone, with its boundaries set on the
             // consumed NAME.
             retval.tree = (Object)adaptor.rulePostProcessing(root_0);
                            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }

        catch (RecognitionException ex) {
        	throw ex;
        } finally {
        }
        return retval;
    }
    // $ANTLR end "any"

    public static class mixed_return extends ParserRuleReturnScope {
        /**
         * Holds the mixed-content tree: PCDATA alone, or a TIMES node above PCDATA and any
         * PIPE-joined names.
         */
        Object tree;
        public Object getTree() { return tree; }
    };

    // $ANTLR start "mixed"
    // mixed : ( '(' PCDATA ( PIPE^ name )* ')' TIMES^ | '(' PCDATA ')' );
    public final EltDeclarationParser.mixed_return mixed() throws RecognitionException {
        // The start token recorded here is the opening '(' that both alternatives begin with.
        EltDeclarationParser.mixed_return retval = new EltDeclarationParser.mixed_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token char_literal8=null;
        Token PCDATA9=null;
        Token PIPE10=null;
        Token char_literal12=null;
        Token TIMES13=null;
        Token char_literal14=null;
        Token PCDATA15=null;
        Token char_literal16=null;
        EltDeclarationParser.name_return name11 = null;


        Object char_literal8_tree=null;
        Object PCDATA9_tree=null;
        Object PIPE10_tree=null;
        Object char_literal12_tree=null;
        Object TIMES13_tree=null;
        Object char_literal14_tree=null;
        Object PCDATA15_tree=null;
        Object char_literal16_tree=null;

        try {
            // ( '(' PCDATA ( PIPE^ name )* ')' TIMES^ | '(' PCDATA ')' )
            int alt3=2;
            // Both alternatives start with '(' PCDATA, so up to four tokens are examined. A PIPE
            // as the third token selects alternative 1. If ')' is third, a TIMES fourth also
            // selects alternative 1, while EOF fourth selects alternative 2. For example, "(
            // PCDATA ) *" takes alternative 1 and "( PCDATA )" at the end of input takes
            // alternative 2.
            int LA3_0 = input.LA(1);

            if ( (LA3_0==T__15) ) {
                int LA3_1 = input.LA(2);

                if ( (LA3_1==PCDATA) ) {
                    int LA3_2 = input.LA(3);

                    if ( (LA3_2==PIPE) ) {
                        alt3=1;
                    }
                    else if ( (LA3_2==T__16) ) {
                        int LA3_3 = input.LA(4);

                        if ( (LA3_3==TIMES) ) {
                            alt3=1;
                        }
                        else if ( (LA3_3==EOF) ) {
                            alt3=2;
                        }
                        else {
                            // A ')' followed by something other than TIMES or EOF, such as PLUS,
                            // is rejected at decision 3, state 3.
                            NoViableAltException nvae =
                                new NoViableAltException("", 3, 3, input);

                            throw nvae;
                        }
                    }
                    else {
                        // A third token that is neither PIPE nor ')', for instance a COMMA, is
                        // rejected at state 2.
                        NoViableAltException nvae =
                            new NoViableAltException("", 3, 2, input);

                        throw nvae;
                    }
                }
                else {
                    // '(' not followed by PCDATA is rejected here. contentspec only calls mixed
                    // after seeing PCDATA, so this is reached only by direct calls.
                    NoViableAltException nvae =
                        new NoViableAltException("", 3, 1, input);

                    throw nvae;
                }
            }
            else {
                // A first token other than '(' is rejected here, again only on direct calls,
                // because contentspec routes only '(' to this rule.
                NoViableAltException nvae =
                    new NoViableAltException("", 3, 0, input);

                throw nvae;
            }
            switch (alt3) {
                case 1 :
                    // '(' PCDATA ( PIPE^ name )* ')' TIMES^
                    {
                    // A fresh nil root collects PCDATA and then any names joined by PIPE.
                    root_0 = (Object)adaptor.nil();

                    // The parentheses are matched but never added to the tree.
                    char_literal8=(Token)match(input,T__15,FOLLOW_15_in_mixed164); 
                    PCDATA9=(Token)match(input,PCDATA,FOLLOW_PCDATA_in_mixed167); 
                    // PCDATA becomes the first child, so it always ends up as the deepest,
                    // leftmost leaf under the PIPE chain.
                    PCDATA9_tree = (Object)adaptor.create(PCDATA9);
                    adaptor.addChild(root_0, PCDATA9_tree);

                    // ( PIPE^ name )*
                    loop2:
                    do {
                        int alt2=2;
                        int LA2_0 = input.LA(1);

                        // The loop continues only while the next token is PIPE. Zero iterations
                        // are allowed, which covers "( PCDATA ) *".
                        if ( (LA2_0==PIPE) ) {
                            alt2=1;
                        }


                        switch (alt2) {
                    	case 1 :
                    	    // PIPE^ name
                    	    {
                    	    PIPE10=(Token)match(input,PIPE,FOLLOW_PIPE_in_mixed170); 
                    	    PIPE10_tree = (Object)adaptor.create(PIPE10);
                    	    // becomeRoot makes the new PIPE node the parent of everything built so
                    	    // far, so repeated PIPEs nest to the left. For "( PCDATA | a | b ) *",
                    	    // the first pass yields (PIPE PCDATA a) and the second yields (PIPE
                    	    // (PIPE PCDATA a) b).
                    	    root_0 = (Object)adaptor.becomeRoot(PIPE10_tree, root_0);

                    	    pushFollow(FOLLOW_name_in_mixed173);
                    	    // Each alternative after a PIPE must be a single NAME; nested groups
                    	    // are not accepted inside mixed content.
                    	    name11=name();

                    	    state._fsp--;

                    	    adaptor.addChild(root_0, name11.getTree());

                    	    }
                    	    break;

                    	default :
                    	    break loop2;
                        }
                    } while (true);


                    // The closing ')' and a TIMES are both required in this alternative. Mixed
                    // content with names therefore always carries the * suffix.
                    char_literal12=(Token)match(input,T__16,FOLLOW_16_in_mixed177); 
                    TIMES13=(Token)match(input,TIMES,FOLLOW_TIMES_in_mixed180); 
                    TIMES13_tree = (Object)adaptor.create(TIMES13);
                    // TIMES becomes the outermost root. The example above finishes as (TIMES (PIPE
                    // (PIPE PCDATA a) b)), and with no names the result is (TIMES PCDATA).
                    root_0 = (Object)adaptor.becomeRoot(TIMES13_tree, root_0);


                    }
                    break;
                case 2 :
                    // '(' PCDATA ')'
                    {
                    // The second alternative starts its own nil root. Only PCDATA is added, so
                    // after post-processing the tree is that single node.
                    root_0 = (Object)adaptor.nil();

                    char_literal14=(Token)match(input,T__15,FOLLOW_15_in_mixed187); 
                    PCDATA15=(Token)match(input,PCDATA,FOLLOW_PCDATA_in_mixed190); 
                    PCDATA15_tree = (Object)adaptor.create(PCDATA15);
                    adaptor.addChild(root_0, PCDATA15_tree);

                    // This ')' is the last token of the rule; the EOF that the lookahead saw is
                    // left for contentspec to match.
                    char_literal16=(Token)match(input,T__16,FOLLOW_16_in_mixed192); 

                    }
                    break;

            }
            // stop is the last token consumed, either the TIMES or the ')' depending on the
            // alternative taken.
            retval.stop = input.LT(-1);


             // Post-processing collapses the nil root when it has a single child, which is the
             // case for the PCDATA-only result.
             retval.tree = (Object)adaptor.rulePostProcessing(root_0);
                        adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }

        catch (RecognitionException ex) {
        	// Errors are passed up to contentspec without being handled here.
        	throw ex;
        } finally {
        }
        return retval;
    }
    // $ANTLR end "mixed"

    public static class children_return extends ParserRuleReturnScope {
        /**
         * Holds the group tree, topped by its suffix node when a suffix is present.
         */
        Object tree;
        public Object getTree() { return tree; }
    };

    // $ANTLR start "children"
    // children : choiceORseq ( QUESTION_MARK | TIMES | PLUS )? ;
    public final EltDeclarationParser.children_return children() throws RecognitionException {
        // The start token recorded here is the '(' of the outer group.
        EltDeclarationParser.children_return retval = new EltDeclarationParser.children_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token QUESTION_MARK18=null;
        Token TIMES19=null;
        Token PLUS20=null;
        EltDeclarationParser.choiceORseq_return choiceORseq17 = null;


        Object QUESTION_MARK18_tree=null;
        Object TIMES19_tree=null;
        Object PLUS20_tree=null;

        try {
            // ( choiceORseq ( QUESTION_MARK | TIMES | PLUS )? )
            // choiceORseq ( QUESTION_MARK | TIMES | PLUS )?
            {
            // The nil root holds the group's tree until a suffix, if any, is placed above it.
            root_0 = (Object)adaptor.nil();

            pushFollow(FOLLOW_choiceORseq_in_children206);
            // A parenthesised choice or sequence is required. contentspec only calls this rule
            // when the input starts with '(' followed by NAME or '('.
            choiceORseq17=choiceORseq();

            state._fsp--;

            adaptor.addChild(root_0, choiceORseq17.getTree());
            // ( QUESTION_MARK | TIMES | PLUS )?
            int alt4=4;
            // The suffix is optional and decided by one token. Any token other than ?, * or +
            // leaves alt4 at 4, so nothing is consumed and the next token is left for contentspec
            // to match as EOF.
            switch ( input.LA(1) ) {
                case QUESTION_MARK:
                    {
                    alt4=1;
                    }
                    break;
                case TIMES:
                    {
                    alt4=2;
                    }
                    break;
                case PLUS:
                    {
                    alt4=3;
                    }
                    break;
            }

            switch (alt4) {
                case 1 :
                    // QUESTION_MARK
                    {
                    QUESTION_MARK18=(Token)match(input,QUESTION_MARK,FOLLOW_QUESTION_MARK_in_children209); 
                    QUESTION_MARK18_tree = (Object)adaptor.create(QUESTION_MARK18);
                    // The suffix node becomes the parent of the group. For example, "( a , b ) +"
                    // gives (PLUS (COMMA a b)). The TIMES and PLUS cases below work the same way.
                    root_0 = (Object)adaptor.becomeRoot(QUESTION_MARK18_tree, root_0);


                    }
                    break;
                case 2 :
                    // TIMES
                    {
                    TIMES19=(Token)match(input,TIMES,FOLLOW_TIMES_in_children214); 
                    TIMES19_tree = (Object)adaptor.create(TIMES19);
                    // TIMES wraps the whole group the same way as the question mark case, e.g.
                    // (TIMES (PIPE a b)).
                    root_0 = (Object)adaptor.becomeRoot(TIMES19_tree, root_0);


                    }
                    break;
                case 3 :
                    // PLUS
                    {
                    PLUS20=(Token)match(input,PLUS,FOLLOW_PLUS_in_children219); 
                    PLUS20_tree = (Object)adaptor.create(PLUS20);
                    // PLUS wraps the whole group the same way as the other two suffixes.
                    root_0 = (Object)adaptor.becomeRoot(PLUS20_tree, root_0);


                    }
                    break;

            }


            }

            retval.stop = input.LT(-1);


             // Without a suffix the nil root has the group as its only child and collapses to it,
             // so the returned tree is the group's own tree.
             retval.tree = (Object)adaptor.rulePostProcessing(root_0);
                        adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }

        catch (RecognitionException ex) {
        	throw ex;
        } finally {
        }
        return retval;
    }
    // $ANTLR end "children"

    public static class choice_return extends ParserRuleReturnScope {
        /**
         * Holds the PIPE-rooted tree of a choice group.
         */
        Object tree;
        public Object getTree() { return tree; }
    };

    // $ANTLR start "choice"
    // choice : '(' cp ( PIPE cp )+ ')' ;
    public final EltDeclarationParser.choice_return choice() throws RecognitionException {
        // The start token recorded here is the opening '('.
        EltDeclarationParser.choice_return retval = new EltDeclarationParser.choice_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token char_literal21=null;
        Token PIPE23=null;
        Token char_literal25=null;
        EltDeclarationParser.cp_return cp22 = null;

        EltDeclarationParser.cp_return cp24 = null;


        Object char_literal21_tree=null;
        Object PIPE23_tree=null;
        Object char_literal25_tree=null;

        try {
            // ( '(' cp ( PIPE cp )+ ')' )
            // '(' cp ( PIPE cp )+ ')'
            {
            root_0 = (Object)adaptor.nil();

            // The opening '(' is consumed and left out of the tree; the first content particle
            // follows it.
            char_literal21=(Token)match(input,T__15,FOLLOW_15_in_choice235); 
            pushFollow(FOLLOW_cp_in_choice239);
            cp22=cp();

            state._fsp--;

            // The first particle's tree is the first child, so it ends up as the leftmost leaf of
            // the PIPE chain.
            adaptor.addChild(root_0, cp22.getTree());
            // ( PIPE cp )+
            int cnt5=0;
            // cnt5 counts completed PIPE cp pairs. The default branch leaves the loop only after
            // at least one pair has been read. Otherwise it throws EarlyExitException for decision
            // 5, so "( a )" is not accepted as a choice.
            loop5:
            do {
                int alt5=2;
                int LA5_0 = input.LA(1);

                if ( (LA5_0==PIPE) ) {
                    alt5=1;
                }


                switch (alt5) {
            	case 1 :
            	    // PIPE cp
            	    {
            	    PIPE23=(Token)match(input,PIPE,FOLLOW_PIPE_in_choice242); 
            	    PIPE23_tree = (Object)adaptor.create(PIPE23);
            	    // Each PIPE becomes the root over the tree built so far, so "( a | b | c )"
            	    // builds (PIPE (PIPE a b) c).
            	    root_0 = (Object)adaptor.becomeRoot(PIPE23_tree, root_0);

            	    pushFollow(FOLLOW_cp_in_choice246);
            	    cp24=cp();

            	    state._fsp--;

            	    // The particle after each PIPE is added as the right child of the new PIPE
            	    // node.
            	    adaptor.addChild(root_0, cp24.getTree());

            	    }
            	    break;

            	default :
            	    if ( cnt5 >= 1 ) break loop5;
                        EarlyExitException eee =
                            new EarlyExitException(5, input);
                        throw eee;
                }
                cnt5++;
            } while (true);


            // The closing ')' is required once no more PIPEs follow.
            char_literal25=(Token)match(input,T__16,FOLLOW_16_in_choice251); 

            }

            retval.stop = input.LT(-1);


             // The PIPE chain has a single root, so post-processing returns that root directly.
             retval.tree = (Object)adaptor.rulePostProcessing(root_0);
                        adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }

        catch (RecognitionException ex) {
        	throw ex;
        } finally {
        }
        return retval;
    }
    // $ANTLR end "choice"

    public static class seq_return extends ParserRuleReturnScope {
        /**
         * Holds the COMMA-rooted tree of a sequence, or the single particle when there is no
         * comma.
         */
        Object tree;
        public Object getTree() { return tree; }
    };

    // $ANTLR start "seq"
    // seq : '(' cp ( COMMA cp )* ')' ;
    public final EltDeclarationParser.seq_return seq() throws RecognitionException {
        // The start token recorded here is the opening '('.
        EltDeclarationParser.seq_return retval = new EltDeclarationParser.seq_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token char_literal26=null;
        Token COMMA28=null;
        Token char_literal30=null;
        EltDeclarationParser.cp_return cp27 = null;

        EltDeclarationParser.cp_return cp29 = null;


        Object char_literal26_tree=null;
        Object COMMA28_tree=null;
        Object char_literal30_tree=null;

        try {
            // ( '(' cp ( COMMA cp )* ')' )
            // '(' cp ( COMMA cp )* ')'
            {
            root_0 = (Object)adaptor.nil();

            // The opening '(' is consumed and left out of the tree.
            char_literal26=(Token)match(input,T__15,FOLLOW_15_in_seq265); 
            pushFollow(FOLLOW_cp_in_seq268);
            cp27=cp();

            state._fsp--;

            adaptor.addChild(root_0, cp27.getTree());
            // ( COMMA cp )*
            loop6:
            do {
                // The loop repeats while the next token is COMMA. It may run zero times, in which
                // case "( a )" is accepted and post-processing reduces the result to the particle
                // a alone.
                int alt6=2;
                int LA6_0 = input.LA(1);

                if ( (LA6_0==COMMA) ) {
                    alt6=1;
                }


                switch (alt6) {
            	case 1 :
            	    // COMMA cp
            	    {
            	    COMMA28=(Token)match(input,COMMA,FOLLOW_COMMA_in_seq271); 
            	    COMMA28_tree = (Object)adaptor.create(COMMA28);
            	    // Commas nest to the left like PIPEs: "( a , b , c )" builds (COMMA (COMMA a
            	    // b) c).
            	    root_0 = (Object)adaptor.becomeRoot(COMMA28_tree, root_0);

            	    pushFollow(FOLLOW_cp_in_seq274);
            	    cp29=cp();

            	    state._fsp--;

            	    adaptor.addChild(root_0, cp29.getTree());

            	    }
            	    break;

            	default :
            	    break loop6;
                }
            } while (true);


            // Any token other than COMMA ends the loop, and it must then be the closing ')'.
            char_literal30=(Token)match(input,T__16,FOLLOW_16_in_seq279); 

            }

            retval.stop = input.LT(-1);


             retval.tree = (Object)adaptor.rulePostProcessing(root_0);
                        adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }

        catch (RecognitionException ex) {
        	throw ex;
        } finally {
        }
        return retval;
    }
    // $ANTLR end "seq"

    public static class choiceORseq_return extends ParserRuleReturnScope {
        /**
         * Holds the tree of a group whose separators are either all PIPE or all COMMA.
         */
        Object tree;
        public Object getTree() { return tree; }
    };

    // $ANTLR start "choiceORseq"
    // choiceORseq : '(' cp ( ( PIPE cp )+ | ( COMMA cp )* ) ')' ;
    public final EltDeclarationParser.choiceORseq_return choiceORseq() throws RecognitionException {
        // The start token recorded here is the opening '(' of the group.
        EltDeclarationParser.choiceORseq_return retval = new EltDeclarationParser.choiceORseq_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token char_literal31=null;
        Token PIPE33=null;
        Token COMMA35=null;
        Token char_literal37=null;
        EltDeclarationParser.cp_return cp32 = null;

        EltDeclarationParser.cp_return cp34 = null;

        EltDeclarationParser.cp_return cp36 = null;


        Object char_literal31_tree=null;
        Object PIPE33_tree=null;
        Object COMMA35_tree=null;
        Object char_literal37_tree=null;

        try {
            // ( '(' cp ( ( PIPE cp )+ | ( COMMA cp )* ) ')' )
            // '(' cp ( ( PIPE cp )+ | ( COMMA cp )* ) ')'
            {
            root_0 = (Object)adaptor.nil();

            // The first particle is parsed before the separator kind is known, because choices and
            // sequences share the prefix '(' cp.
            char_literal31=(Token)match(input,T__15,FOLLOW_15_in_choiceORseq295); 
            pushFollow(FOLLOW_cp_in_choiceORseq298);
            cp32=cp();

            state._fsp--;

            adaptor.addChild(root_0, cp32.getTree());
            // ( ( PIPE cp )+ | ( COMMA cp )* )
            int alt9=2;
            // The token after the first particle fixes the separator for the whole group. PIPE
            // selects the choice loop, and COMMA or ')' selects the sequence loop, which may run
            // zero times. Any other token throws NoViableAltException for decision 9. In "( a | b
            // , c )", the PIPE loop stops at the COMMA, which then meets the ')' match as a
            // mismatch, so the two separators cannot be mixed in one group.
            int LA9_0 = input.LA(1);

            if ( (LA9_0==PIPE) ) {
                alt9=1;
            }
            else if ( (LA9_0==COMMA||LA9_0==T__16) ) {
                alt9=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 9, 0, input);

                throw nvae;
            }
            switch (alt9) {
                case 1 :
                    // ( PIPE cp )+
                    {
                    // cnt7 counts PIPE cp pairs. The choice loop is entered only when the next
                    // token is PIPE, so its first pass always reads a pair.
                    int cnt7=0;
                    loop7:
                    do {
                        int alt7=2;
                        int LA7_0 = input.LA(1);

                        if ( (LA7_0==PIPE) ) {
                            alt7=1;
                        }


                        switch (alt7) {
                    	case 1 :
                    	    // PIPE cp
                    	    {
                    	    PIPE33=(Token)match(input,PIPE,FOLLOW_PIPE_in_choiceORseq303); 
                    	    PIPE33_tree = (Object)adaptor.create(PIPE33);
                    	    // Each PIPE becomes the root over the tree built so far, giving the
                    	    // same left-nested shape as choice(), e.g. (PIPE (PIPE a b) c).
                    	    root_0 = (Object)adaptor.becomeRoot(PIPE33_tree, root_0);

                    	    pushFollow(FOLLOW_cp_in_choiceORseq306);
                    	    cp34=cp();

                    	    state._fsp--;

                    	    adaptor.addChild(root_0, cp34.getTree());

                    	    }
                    	    break;

                    	default :
                    	    if ( cnt7 >= 1 ) break loop7;
                                EarlyExitException eee =
                                    new EarlyExitException(7, input);
                                throw eee;
                        }
                        cnt7++;
                    } while (true);


                    }
                    break;
                case 2 :
                    // ( COMMA cp )*
                    {
                    // When the token after the first particle is ')', this loop runs zero times
                    // and the group is just that particle. For example, "( a )" yields the single
                    // node a after post-processing.
                    loop8:
                    do {
                        int alt8=2;
                        int LA8_0 = input.LA(1);

                        if ( (LA8_0==COMMA) ) {
                            alt8=1;
                        }


                        switch (alt8) {
                    	case 1 :
                    	    // COMMA cp
                    	    {
                    	    COMMA35=(Token)match(input,COMMA,FOLLOW_COMMA_in_choiceORseq313); 
                    	    COMMA35_tree = (Object)adaptor.create(COMMA35);
                    	    // Each COMMA becomes the root over the tree built so far, giving the
                    	    // same left-nested shape as seq().
                    	    root_0 = (Object)adaptor.becomeRoot(COMMA35_tree, root_0);

                    	    pushFollow(FOLLOW_cp_in_choiceORseq316);
                    	    cp36=cp();

                    	    state._fsp--;

                    	    adaptor.addChild(root_0, cp36.getTree());

                    	    }
                    	    break;

                    	default :
                    	    break loop8;
                        }
                    } while (true);


                    }
                    break;

            }


            // The closing ')' ends the group whichever separator was used.
            char_literal37=(Token)match(input,T__16,FOLLOW_16_in_choiceORseq322); 

            }

            retval.stop = input.LT(-1);


             // Post-processing returns the PIPE or COMMA root directly, or the lone particle when
             // no separator was read.
             retval.tree = (Object)adaptor.rulePostProcessing(root_0);
                        adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }

        catch (RecognitionException ex) {
        	throw ex;
        } finally {
        }
        return retval;
    }
    // $ANTLR end "choiceORseq"

    public static class cp_return extends ParserRuleReturnScope {
        /**
         * Holds one content particle's tree, topped by its suffix node when a suffix is present.
         */
        Object tree;
        public Object getTree() { return tree; }
    };

    // $ANTLR start "cp"
    // cp : ( name | choiceORseq ) ( QUESTION_MARK | TIMES | PLUS )? ;
    public final EltDeclarationParser.cp_return cp() throws RecognitionException {
        // The start token recorded here is either a NAME or the '(' of a nested group.
        EltDeclarationParser.cp_return retval = new EltDeclarationParser.cp_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token QUESTION_MARK40=null;
        Token TIMES41=null;
        Token PLUS42=null;
        EltDeclarationParser.name_return name38 = null;

        EltDeclarationParser.choiceORseq_return choiceORseq39 = null;


        Object QUESTION_MARK40_tree=null;
        Object TIMES41_tree=null;
        Object PLUS42_tree=null;

        try {
            // ( ( name | choiceORseq ) ( QUESTION_MARK | TIMES | PLUS )? )
            // ( name | choiceORseq ) ( QUESTION_MARK | TIMES | PLUS )?
            {
            // The nil root holds the particle until a suffix, if any, becomes its parent.
            root_0 = (Object)adaptor.nil();

            // ( name | choiceORseq )
            int alt10=2;
            // A NAME is a single element name, and '(' starts a nested group parsed by recursing
            // into choiceORseq. Each level of parentheses in the input therefore adds one
            // choiceORseq and cp call to the Java call stack.
            int LA10_0 = input.LA(1);

            if ( (LA10_0==NAME) ) {
                alt10=1;
            }
            else if ( (LA10_0==T__15) ) {
                alt10=2;
            }
            else {
                // Any other token, such as a ')' right after a separator as in "( a , )", is
                // rejected at decision 10.
                NoViableAltException nvae =
                    new NoViableAltException("", 10, 0, input);

                throw nvae;
            }
            switch (alt10) {
                case 1 :
                    // name
                    {
                    pushFollow(FOLLOW_name_in_cp337);
                    // The name rule contributes a single NAME node as this particle's tree.
                    name38=name();

                    state._fsp--;

                    adaptor.addChild(root_0, name38.getTree());

                    }
                    break;
                case 2 :
                    // choiceORseq
                    {
                    pushFollow(FOLLOW_choiceORseq_in_cp341);
                    // The nested group's tree is added as this particle's child; it may itself
                    // carry suffixes from its own inner particles.
                    choiceORseq39=choiceORseq();

                    state._fsp--;

                    adaptor.addChild(root_0, choiceORseq39.getTree());

                    }
                    break;

            }

            // ( QUESTION_MARK | TIMES | PLUS )?
            int alt11=4;
            // The suffix is optional and decided by one token; any other token leaves alt11 at 4
            // and consumes nothing.
            switch ( input.LA(1) ) {
                case QUESTION_MARK:
                    {
                    alt11=1;
                    }
                    break;
                case TIMES:
                    {
                    alt11=2;
                    }
                    break;
                case PLUS:
                    {
                    alt11=3;
                    }
                    break;
            }

            switch (alt11) {
                case 1 :
                    // QUESTION_MARK
                    {
                    QUESTION_MARK40=(Token)match(input,QUESTION_MARK,FOLLOW_QUESTION_MARK_in_cp345); 
                    QUESTION_MARK40_tree = (Object)adaptor.create(QUESTION_MARK40);
                    // The suffix node becomes the parent of the particle: "a ?" gives
                    // (QUESTION_MARK a), and inside a sequence "( a ? , b )" gives (COMMA
                    // (QUESTION_MARK a) b).
                    root_0 = (Object)adaptor.becomeRoot(QUESTION_MARK40_tree, root_0);


                    }
                    break;
                case 2 :
                    // TIMES
                    {
                    TIMES41=(Token)match(input,TIMES,FOLLOW_TIMES_in_cp350); 
                    TIMES41_tree = (Object)adaptor.create(TIMES41);
                    // TIMES wraps the particle the same way, e.g. (TIMES a).
                    root_0 = (Object)adaptor.becomeRoot(TIMES41_tree, root_0);


                    }
                    break;
                case 3 :
                    // PLUS
                    {
                    PLUS42=(Token)match(input,PLUS,FOLLOW_PLUS_in_cp355); 
                    PLUS42_tree = (Object)adaptor.create(PLUS42);
                    // PLUS wraps the particle the same way, e.g. (PLUS a).
                    root_0 = (Object)adaptor.becomeRoot(PLUS42_tree, root_0);


                    }
                    break;

            }


            }

            retval.stop = input.LT(-1);


             // Without a suffix the particle's own tree is returned after the nil root collapses.
             retval.tree = (Object)adaptor.rulePostProcessing(root_0);
                        adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }

        catch (RecognitionException ex) {
        	throw ex;
        } finally {
        }
        return retval;
    }
    // $ANTLR end "cp"

    public static class name_return extends ParserRuleReturnScope {
        /**
         * Holds the single NAME node built by name().
         */
        Object tree;
        public Object getTree() { return tree; }
    };

    // $ANTLR start "name"
    // name : NAME ;
    public final EltDeclarationParser.name_return name() throws RecognitionException {
        // The start and stop tokens are both the one matched NAME.
        EltDeclarationParser.name_return retval = new EltDeclarationParser.name_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token NAME43=null;

        Object NAME43_tree=null;

        try {
            // ( NAME )
            // NAME
            {
            root_0 = (Object)adaptor.nil();

            // The NAME token is consumed and becomes the only node of this rule's tree. Unlike
            // empty() and any(), no text check is made, so any NAME is accepted.
            NAME43=(Token)match(input,NAME,FOLLOW_NAME_in_name373); 
            NAME43_tree = (Object)adaptor.create(NAME43);
            adaptor.addChild(root_0, NAME43_tree);


            }

            retval.stop = input.LT(-1);


             retval.tree = (Object)adaptor.rulePostProcessing(root_0);
                        // The returned tree carries the boundaries of the single NAME token.
                        adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }

        catch (RecognitionException ex) {
        	throw ex;
        } finally {
        }
        return retval;
    }
    // $ANTLR end "name"


 

    public static final BitSet FOLLOW_empty_in_contentspec75 = new BitSet(new long[]{0x0000000000000000L});
    /**
     * Each follow set is passed to match or pushFollow at the point in the rule named by the
     * field. The runtime keeps it on the follow stack for the time that token or sub-rule is being
     * matched. These values must stay in step with the token type constants above, because they
     * are sets of token types.
     */
    public static final BitSet FOLLOW_any_in_contentspec83 = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_mixed_in_contentspec92 = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_children_in_contentspec100 = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_EOF_in_contentspec112 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NAME_in_empty128 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NAME_in_any147 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_15_in_mixed164 = new BitSet(new long[]{0x0000000000000400L});
    public static final BitSet FOLLOW_PCDATA_in_mixed167 = new BitSet(new long[]{0x0000000000010800L});
    public static final BitSet FOLLOW_PIPE_in_mixed170 = new BitSet(new long[]{0x0000000000000080L});
    public static final BitSet FOLLOW_name_in_mixed173 = new BitSet(new long[]{0x0000000000010800L});
    public static final BitSet FOLLOW_16_in_mixed177 = new BitSet(new long[]{0x0000000000004000L});
    public static final BitSet FOLLOW_TIMES_in_mixed180 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_15_in_mixed187 = new BitSet(new long[]{0x0000000000000400L});
    public static final BitSet FOLLOW_PCDATA_in_mixed190 = new BitSet(new long[]{0x0000000000010000L});
    public static final BitSet FOLLOW_16_in_mixed192 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_choiceORseq_in_children206 = new BitSet(new long[]{0x0000000000007002L});
    public static final BitSet FOLLOW_QUESTION_MARK_in_children209 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_TIMES_in_children214 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_PLUS_in_children219 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_15_in_choice235 = new BitSet(new long[]{0x0000000000008080L});
    public static final BitSet FOLLOW_cp_in_choice239 = new BitSet(new long[]{0x0000000000000800L});
    public static final BitSet FOLLOW_PIPE_in_choice242 = new BitSet(new long[]{0x0000000000008080L});
    public static final BitSet FOLLOW_cp_in_choice246 = new BitSet(new long[]{0x0000000000010800L});
    public static final BitSet FOLLOW_16_in_choice251 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_15_in_seq265 = new BitSet(new long[]{0x0000000000008080L});
    public static final BitSet FOLLOW_cp_in_seq268 = new BitSet(new long[]{0x0000000000010020L});
    public static final BitSet FOLLOW_COMMA_in_seq271 = new BitSet(new long[]{0x0000000000008080L});
    public static final BitSet FOLLOW_cp_in_seq274 = new BitSet(new long[]{0x0000000000010020L});
    public static final BitSet FOLLOW_16_in_seq279 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_15_in_choiceORseq295 = new BitSet(new long[]{0x0000000000008080L});
    public static final BitSet FOLLOW_cp_in_choiceORseq298 = new BitSet(new long[]{0x0000000000010820L});
    public static final BitSet FOLLOW_PIPE_in_choiceORseq303 = new BitSet(new long[]{0x0000000000008080L});
    public static final BitSet FOLLOW_cp_in_choiceORseq306 = new BitSet(new long[]{0x0000000000010800L});
    public static final BitSet FOLLOW_COMMA_in_choiceORseq313 = new BitSet(new long[]{0x0000000000008080L});
    public static final BitSet FOLLOW_cp_in_choiceORseq316 = new BitSet(new long[]{0x0000000000010020L});
    public static final BitSet FOLLOW_16_in_choiceORseq322 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_name_in_cp337 = new BitSet(new long[]{0x0000000000007002L});
    public static final BitSet FOLLOW_choiceORseq_in_cp341 = new BitSet(new long[]{0x0000000000007002L});
    public static final BitSet FOLLOW_QUESTION_MARK_in_cp345 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_TIMES_in_cp350 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_PLUS_in_cp355 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NAME_in_name373 = new BitSet(new long[]{0x0000000000000002L});

}
