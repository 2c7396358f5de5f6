/*
 * Splits the text of an element content model into tokens for an ANTLR parser: single punctuation
 * characters, the literal #PCDATA, and names. The inherited token loop calls mTokens, which looks
 * at one character to choose a rule. Each token rule matches its text and then records the token
 * type and channel in the shared recognizer state, from which the base class builds the token.
 * NAME is built from the fragment rules NAMESTART and NAMECHAR, which only consume characters and
 * set no type. There is no rule for whitespace, so any character outside these sets ends in an
 * exception.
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

@SuppressWarnings({"all", "warnings", "unchecked"})
public class EltDeclarationLexer extends Lexer {
    // Token type numbers shared with the parser that reads these tokens; NAMECHAR and NAMESTART
    // are fragment rules that never become tokens on their own.
    public static final int EOF=-1;
    // T__15 is the '(' token and T__16 the ')' token, as mT__15 and mT__16 show.
    public static final int T__15=15;
    public static final int T__16=16;
    public static final int ANY=4;
    public static final int COMMA=5;
    public static final int EMPTY=6;
    public static final int NAME=7;
    public static final int NAMECHAR=8;
    public static final int NAMESTART=9;
    public static final int PCDATA=10;
    public static final int PIPE=11;
    public static final int PLUS=12;
    public static final int QUESTION_MARK=13;
    public static final int TIMES=14;

    // Replaces the inherited recovery by throwing the exception that ANTLRUtil.mismatch builds, so
    // a caller of this hook gets an error instead of a repaired stream.
    protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow) throws RecognitionException {
    	throw ANTLRUtil.mismatch(this,input,ttype,follow);
    }

	// No imported grammars, so the delegate list is empty.
	public Lexer[] getDelegates() {
    	return new Lexer[] {};
	}

    // Sets no input stream here, so one has to be given to the base class before any token is
    // requested.
    public EltDeclarationLexer() {;} 
    public EltDeclarationLexer(CharStream input) {
        // A fresh shared state means this lexer keeps its token state apart from any other
        // recognizer.
        this(input, new RecognizerSharedState());
    }
    public EltDeclarationLexer(CharStream input, RecognizerSharedState state) {
        super(input,state);

    }
    public String getGrammarFileName() { return "com/minetra/core/parser/EltDeclaration.g"; }

    // $ANTLR start "T__15"
    public final void mT__15() throws RecognitionException {
        try {
            int _type = T__15;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            // Matches exactly one '(' character; any other character makes match throw.
            match('('); 

            }

            // The type and channel written to the shared state are what the base class reads when
            // it emits the token after mTokens returns.
            state.type = _type;
            state.channel = _channel;
        } finally {
        }
    }
    // $ANTLR end "T__15"

    // $ANTLR start "T__16"
    public final void mT__16() throws RecognitionException {
        try {
            int _type = T__16;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match(')'); 

            }

            state.type = _type;
            state.channel = _channel;
        } finally {
        }
    }
    // $ANTLR end "T__16"

    // $ANTLR start "QUESTION_MARK"
    public final void mQUESTION_MARK() throws RecognitionException {
        try {
            int _type = QUESTION_MARK;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match('?'); 

            }

            state.type = _type;
            state.channel = _channel;
        } finally {
        }
    }
    // $ANTLR end "QUESTION_MARK"

    // $ANTLR start "TIMES"
    public final void mTIMES() throws RecognitionException {
        try {
            int _type = TIMES;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match('*'); 

            }

            state.type = _type;
            state.channel = _channel;
        } finally {
        }
    }
    // $ANTLR end "TIMES"

    // $ANTLR start "PLUS"
    public final void mPLUS() throws RecognitionException {
        try {
            int _type = PLUS;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match('+'); 

            }

            state.type = _type;
            state.channel = _channel;
        } finally {
        }
    }
    // $ANTLR end "PLUS"

    // $ANTLR start "COMMA"
    public final void mCOMMA() throws RecognitionException {
        try {
            int _type = COMMA;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match(','); 

            }

            state.type = _type;
            state.channel = _channel;
        } finally {
        }
    }
    // $ANTLR end "COMMA"

    // $ANTLR start "PIPE"
    public final void mPIPE() throws RecognitionException {
        try {
            int _type = PIPE;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match('|'); 

            }

            state.type = _type;
            state.channel = _channel;
        } finally {
        }
    }
    // $ANTLR end "PIPE"

    // $ANTLR start "PCDATA"
    public final void mPCDATA() throws RecognitionException {
        try {
            int _type = PCDATA;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            // Matches the seven characters of #PCDATA in order; mTokens picks this rule on '#'
            // alone, so input such as #FOO fails here with a mismatch rather than in the dispatch.
            match("#PCDATA"); 


            }

            state.type = _type;
            state.channel = _channel;
        } finally {
        }
    }
    // $ANTLR end "PCDATA"

    // $ANTLR start "NAME"
    public final void mNAME() throws RecognitionException {
        try {
            int _type = NAME;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            // NAMESTART ( NAMECHAR )*
            {
            // The first character must come from the start set; digits, '-', '.' and the middle
            // dot are accepted only after it.
            mNAMESTART(); 
            loop1:
            do {
                int alt1=2;
                // Looks one character ahead and stops at the first character that cannot continue
                // a name, so a name is the longest such run; for example 'a1.b)' yields NAME
                // 'a1.b' and leaves ')' for the next token.
                int LA1_0 = input.LA(1);

                // Same set as in mNAMECHAR: 45-46 are '-' and '.', 48-58 are '0' to ':', 65-90 and
                // 97-122 the ASCII letters, plus '_', the middle dot and U+00C0 to U+FFFD; it must
                // stay in step with that test, or mNAMECHAR would throw on a character this loop
                // accepted.
                if ( ((LA1_0>=45 && LA1_0<=46)||(LA1_0>=48 && LA1_0<=58)||(LA1_0>=65 && LA1_0<=90)||LA1_0=='_'||(LA1_0>=97 && LA1_0<=122)||LA1_0=='·'||(LA1_0>=192 && LA1_0<=65533)) ) {
                    alt1=1;
                }


                switch (alt1) {
            	case 1 :
            	    {
            	    mNAMECHAR(); 

            	    }
            	    break;

            	default :
            	    break loop1;
                }
            } while (true);


            }

            state.type = _type;
            state.channel = _channel;
        } finally {
        }
    }
    // $ANTLR end "NAME"

    // $ANTLR start "NAMESTART"
    public final void mNAMESTART() throws RecognitionException {
        try {
            // ( ':' | 'A' .. 'Z' | '_' | 'a' .. 'z' | '\\u00C0' .. '\\uFFFD' )
            {
            // Consumes one character of the start set; anything else, digits and whitespace
            // included, raises a MismatchedSetException after recover has been called.
            if ( input.LA(1)==':'||(input.LA(1)>='A' && input.LA(1)<='Z')||input.LA(1)=='_'||(input.LA(1)>='a' && input.LA(1)<='z')||(input.LA(1)>='À' && input.LA(1)<='\uFFFD') ) {
                input.consume();

            }
            else {
                MismatchedSetException mse = new MismatchedSetException(null,input);
                recover(mse);
                throw mse;}


            }

        } finally {
        }
    }
    // $ANTLR end "NAMESTART"

    // $ANTLR start "NAMECHAR"
    public final void mNAMECHAR() throws RecognitionException {
        try {
            // ( '-' | '.' | '0' .. '9' | ':' | 'A' .. 'Z' | '_' | 'a' .. 'z' | '\\u00B7' | '\\u00C0' .. '\\uFFFD' )
            {
            // Fragment rule: consumes one name character and sets no token type, so it only runs
            // as part of mNAME.
            if ( (input.LA(1)>='-' && input.LA(1)<='.')||(input.LA(1)>='0' && input.LA(1)<=':')||(input.LA(1)>='A' && input.LA(1)<='Z')||input.LA(1)=='_'||(input.LA(1)>='a' && input.LA(1)<='z')||input.LA(1)=='·'||(input.LA(1)>='À' && input.LA(1)<='\uFFFD') ) {
                input.consume();

            }
            else {
                MismatchedSetException mse = new MismatchedSetException(null,input);
                recover(mse);
                throw mse;}


            }

        } finally {
        }
    }
    // $ANTLR end "NAMECHAR"

    public void mTokens() throws RecognitionException {
        // ( T__15 | T__16 | QUESTION_MARK | TIMES | PLUS | COMMA | PIPE | PCDATA | NAME )
        int alt2=9;
        // One character of lookahead is enough because every token kind begins with its own
        // character or character class.
        switch ( input.LA(1) ) {
        case '(':
            {
            alt2=1;
            }
            break;
        case ')':
            {
            alt2=2;
            }
            break;
        case '?':
            {
            alt2=3;
            }
            break;
        case '*':
            {
            alt2=4;
            }
            break;
        case '+':
            {
            alt2=5;
            }
            break;
        case ',':
            {
            alt2=6;
            }
            break;
        case '|':
            {
            alt2=7;
            }
            break;
        case '#':
            {
            alt2=8;
            }
            break;
        default:
            {
            // any name start character begins a NAME
            int LA2_0 = input.LA(1);
            // Anything not listed above can only start a NAME; whitespace, digits and other
            // symbols reach the NoViableAltException, which is thrown before any character is
            // consumed.
            if ( LA2_0==':'||(LA2_0>='A' && LA2_0<='Z')||LA2_0=='_'||(LA2_0>='a' && LA2_0<='z')||(LA2_0>='À' && LA2_0<='\uFFFD') ) {
                alt2=9;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 2, 0, input);

                throw nvae;
            }
            }
        }

        // Runs the chosen rule, which consumes the token's characters and fills in the token type.
        switch (alt2) {
            case 1 :
                {
                mT__15(); 

                }
                break;
            case 2 :
                {
                mT__16(); 

                }
                break;
            case 3 :
                {
                mQUESTION_MARK(); 

                }
                break;
            case 4 :
                {
                mTIMES(); 

                }
                break;
            case 5 :
                {
                mPLUS(); 

                }
                break;
            case 6 :
                {
                mCOMMA(); 

                }
                break;
            case 7 :
                {
                mPIPE(); 

                }
                break;
            case 8 :
                {
                mPCDATA(); 

                }
                break;
            case 9 :
                {
                mNAME(); 

                }
                break;

        }

    }

}
