/*
 * Splits a DTD-style content-model string into tokens: one character of lookahead in mTokens picks
 * a rule, and that rule consumes its characters and records its token type in the shared
 * recognizer state, always on the default channel. The token constants are also the node types
 * ContentModelSchemaWriter switches on. Only parentheses, ?, *, +, comma, bar, #PCDATA and names
 * have rules; any other character, whitespace included, ends lexing with an exception instead of
 * being skipped.
 */
package com.minetra.core.parser;

import com.minetra.xquery.parser.ANTLRUtil;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;

public class EltDeclarationLexer extends Lexer {
    /**
     * The schema writer compares tree node types against these values, so they must stay in step
     * with whatever builds that tree; mTokens never produces ANY, EMPTY, HASH or RESERVED_TOKEN.
     */
    public static final int EOF=-1;
    public static final int LPAREN=15;
    public static final int RPAREN=16;
    public static final int ANY=4;
    public static final int COMMA=5;
    public static final int EMPTY=6;
    public static final int NAME=7;
    public static final int HASH=8;
    public static final int RESERVED_TOKEN=9;
    public static final int PCDATA=10;
    public static final int OR=11;
    public static final int PLUS=12;
    public static final int OPTIONAL=13;
    public static final int TIMES=14;

	protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow) throws RecognitionException
	{  
		// Overrides the inherited recovery so a mismatched character is reported by throwing the
		// exception ANTLRUtil.mismatch builds instead of being skipped.
		throw ANTLRUtil.mismatch(this,input, ttype, follow);
	}
    public Lexer[] getDelegates() {
        return new Lexer[] {};
    }

    public EltDeclarationLexer() {}
    public EltDeclarationLexer(CharStream input) {
        // Starts with a fresh RecognizerSharedState; the two-argument form lets a caller supply
        // one to share.
        this(input, new RecognizerSharedState());
    }
    public EltDeclarationLexer(CharStream input, RecognizerSharedState state) {
        super(input,state);

    }
    public String getGrammarFileName() { return "com/minetra/core/parser/EltDeclaration.g"; }

    // $ANTLR start "LPAREN"
    public final void lexLParen() throws RecognitionException {
        try {
            {
            match('('); 

            // Setting state.type is how a rule reports its match; the base Lexer builds the
            // emitted token from it after mTokens returns.
            state.type = LPAREN;
            state.channel = DEFAULT_TOKEN_CHANNEL;

            }

        }
        finally {
        }
    }

    // $ANTLR end "LPAREN"

    // $ANTLR start "RPAREN"
    public final void lexRParen() throws RecognitionException {
        try {
            {
            match(')'); 

            state.type = RPAREN;
            state.channel = DEFAULT_TOKEN_CHANNEL;

            }

        }
        finally {
        }
    }

    // $ANTLR end "RPAREN"

    // $ANTLR start "OPTIONAL"
    public final void lexOptional() throws RecognitionException {
        try {
            {
            // ?, * and + become OPTIONAL, TIMES and PLUS, the repeaters the schema writer turns
            // into minOccurs and maxOccurs.
            match('?'); 

            state.type = OPTIONAL;
            state.channel = DEFAULT_TOKEN_CHANNEL;

            }

        }
        finally {
        }
    }

    // $ANTLR end "OPTIONAL"

    // $ANTLR start "TIMES"
    public final void lexStar() throws RecognitionException {
        try {
            {
            match('*'); 

            state.type = TIMES;
            state.channel = DEFAULT_TOKEN_CHANNEL;

            }

        }
        finally {
        }
    }

    // $ANTLR end "TIMES"

    // $ANTLR start "PLUS"
    public final void lexPlus() throws RecognitionException {
        try {
            {
            match('+'); 

            state.type = PLUS;
            state.channel = DEFAULT_TOKEN_CHANNEL;

            }

        }
        finally {
        }
    }

    // $ANTLR end "PLUS"

    // $ANTLR start "COMMA"
    public final void lexComma() throws RecognitionException {
        try {
            {
            match(','); 

            state.type = COMMA;
            state.channel = DEFAULT_TOKEN_CHANNEL;

            }

        }
        finally {
        }
    }

    // $ANTLR end "COMMA"

    // $ANTLR start "OR"
    public final void lexOr() throws RecognitionException {
        try {
            {
            match('|'); 

            state.type = OR;
            state.channel = DEFAULT_TOKEN_CHANNEL;

            }

        }
        finally {
        }
    }

    // $ANTLR end "OR"

    // $ANTLR start "PCDATA"
    public final void lexPcdata() throws RecognitionException {
        try {
            {
            // Matches the whole literal; because mTokens commits here on '#' alone, input such as
            // #FOO fails inside match instead of being tried as a name.
            match("#PCDATA"); 



            state.type = PCDATA;
            state.channel = DEFAULT_TOKEN_CHANNEL;

            }

        }
        finally {
        }
    }

    // $ANTLR end "PCDATA"

    // $ANTLR start "NAME"
    public final void lexName() throws RecognitionException {
        try {
            // name start character followed by any number of name characters
            {
            // At least one start character is required; the loop then takes name characters
            // greedily.
            matchNameStartChar(); 

            loop1:
            do {
                int alt1=2;
                int LA1_0 = input.LA(1);

                // Name characters are the start set plus '-', '.', digits and the middle dot, and
                // the range '0'..':' also covers ':'. For "a-b.c)" the start rule takes 'a', the
                // loop takes "-b.c" and stops at ')', giving NAME "a-b.c".
                if ( ((LA1_0>='-' && LA1_0<='.')||(LA1_0>='0' && LA1_0<=':')||(LA1_0>='A' && LA1_0<='Z')||LA1_0=='_'||(LA1_0>='a' && LA1_0<='z')||LA1_0=='\u00B7'||(LA1_0>='\u00C0' && LA1_0<='\uFFFD')) ) {
                    alt1=1;
                }


                switch (alt1) {
            	case 1 :
            	    {
            	    if ( (input.LA(1)>='-' && input.LA(1)<='.')||(input.LA(1)>='0' && input.LA(1)<=':')||(input.LA(1)>='A' && input.LA(1)<='Z')||input.LA(1)=='_'||(input.LA(1)>='a' && input.LA(1)<='z')||input.LA(1)=='\u00B7'||(input.LA(1)>='\u00C0' && input.LA(1)<='\uFFFD') ) {
            	        input.consume();

            	    }
            	    else {
            	        MismatchedSetException mse = new MismatchedSetException(null,input);
            	        recover(mse);
            	        throw mse;
            	    }


            	    }
            	    break;

            	default :
            	    // A character outside the set ends the loop unconsumed, leaving it as the
            	    // start of the next token.
            	    break loop1;
                }
            } while (true);



            state.type = NAME;
            state.channel = DEFAULT_TOKEN_CHANNEL;

            }

        }
        finally {
        }
    }

    // $ANTLR end "NAME"

    // $ANTLR start "matchNameStartChar"
    public final void matchNameStartChar() throws RecognitionException {
        try {
            // ( ':' | 'A' .. 'Z' | '_' | 'a' .. 'z' | '\\u00C0' .. '\\uFFFD' )
            {
            // Digits, '-', '.' and the middle dot are excluded here, so a name cannot begin with
            // them, while ':' can.
            if ( input.LA(1)==':'||(input.LA(1)>='A' && input.LA(1)<='Z')||input.LA(1)=='_'||(input.LA(1)>='a' && input.LA(1)<='z')||(input.LA(1)>='\u00C0' && input.LA(1)<='\uFFFD') ) {
                input.consume();

            }
            else {
                MismatchedSetException mse = new MismatchedSetException(null,input);
                // The inherited Lexer.recover consumes the offending character before the
                // exception is thrown.
                recover(mse);
                throw mse;
            }


            }

        }
        finally {
        }
    }

    // $ANTLR end "matchNameStartChar"

    // $ANTLR start "matchNameChar"
    public final void matchNameChar() throws RecognitionException {
        try {
            // ( name start character | '-' | '.' | '0' .. '9' | '\\u00B7' )
            {
            // Tests the same set as lexName's loop but consumes only one character.
            if ( (input.LA(1)>='-' && input.LA(1)<='.')||(input.LA(1)>='0' && input.LA(1)<=':')||(input.LA(1)>='A' && input.LA(1)<='Z')||input.LA(1)=='_'||(input.LA(1)>='a' && input.LA(1)<='z')||input.LA(1)=='\u00B7'||(input.LA(1)>='\u00C0' && input.LA(1)<='\uFFFD') ) {
                input.consume();

            }
            else {
                MismatchedSetException mse = new MismatchedSetException(null,input);
                recover(mse);
                throw mse;
            }


            }

        }
        finally {
        }
    }

    // $ANTLR end "matchNameChar"

    public void mTokens() throws RecognitionException {
        // ( LPAREN | RPAREN | OPTIONAL | TIMES | PLUS | COMMA | OR | PCDATA | NAME )
        int LA2_0 = input.LA(1);
        int alt2;
        // The rule is chosen from the first character alone.
        if ( LA2_0=='(' ) {
            alt2=1;
        }
        else if ( LA2_0==')' ) {
            alt2=2;
        }
        else if ( LA2_0=='?' ) {
            alt2=3;
        }
        else if ( LA2_0=='*' ) {
            alt2=4;
        }
        else if ( LA2_0=='+' ) {
            alt2=5;
        }
        else if ( LA2_0==',' ) {
            alt2=6;
        }
        else if ( LA2_0=='|' ) {
            alt2=7;
        }
        else if ( LA2_0=='#' ) {
            alt2=8;
        }
        else {
            // A character that cannot start a name, such as a digit, a space or '-', raises
            // NoViableAltException before any input is consumed.
            if ( LA2_0!=':' && (LA2_0<'A' || LA2_0>'Z') && LA2_0!='_' && (LA2_0<'a' || LA2_0>'z') && (LA2_0<'\u00C0' || LA2_0>'\uFFFD') ) {
                NoViableAltException nvae =
                    new NoViableAltException("", 2, 0, input);

                throw nvae;
            }
            alt2=9;
        }

        // Each case runs exactly one rule, so one call to mTokens yields one token.
        switch (alt2) {
            case 1 :
                {
                lexLParen(); 


                }
                break;
            case 2 :
                {
                lexRParen(); 


                }
                break;
            case 3 :
                {
                lexOptional(); 


                }
                break;
            case 4 :
                {
                lexStar(); 


                }
                break;
            case 5 :
                {
                lexPlus(); 


                }
                break;
            case 6 :
                {
                lexComma(); 


                }
                break;
            case 7 :
                {
                lexOr(); 


                }
                break;
            case 8 :
                {
                lexPcdata(); 


                }
                break;
            case 9 :
                {
                lexName(); 


                }
                break;

        }

    }


 

}
