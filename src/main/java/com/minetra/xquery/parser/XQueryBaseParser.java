/*
 * Base class for the ANTLR parser that adds XQuery error reporting, lexer switching and token-text
 * helpers. Recognition errors and errors raised by grammar actions go to the ParseContext given
 * through setParseContext. That context must be set before parsing, and so must both lexers. The
 * token stream is unwrapped when it comes in a DebugTokenStream, so lookups and lexer switches
 * reach the real XQueryTokenStream. The lexer-switch methods return true, so they can be used
 * where the grammar expects a boolean.
 */
package com.minetra.xquery.parser;

import javax.xml.namespace.QName;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.debug.DebugTokenStream;
import org.apache.xerces.util.XML11Char;

public class XQueryBaseParser extends Parser {

	/**
	 * These names start with '%', which an XQuery variable name cannot contain, so these internal
	 * variables cannot clash with variables the user declares.
	 */
	protected static final String contextItemVarName = "%.";
	protected static final String positionVarName = "%position";
	protected static final String sizeVarName = "%size";

	protected static final QName contextItemQName = new QName(contextItemVarName);
	protected static final QName positionQName = new QName(positionVarName);
	protected static final QName sizeQName = new QName(sizeVarName);

	protected boolean defaultEmptyOrderSeen;
	protected boolean orderBoundFlag;

	private final XQueryTokenStream tokenStream;

	private ParseContext parseContext;
	public XQueryBaseParser(TokenStream input) {
		this(input, new RecognizerSharedState());
	}

	public XQueryBaseParser(TokenStream input, RecognizerSharedState state) {
		super(input, state);
		if (input instanceof DebugTokenStream) {
			tokenStream = (XQueryTokenStream) ((DebugTokenStream) input).input;
		} else {
			tokenStream = (XQueryTokenStream) input;
		}

	}

	@Override
	public String getTokenErrorDisplay(Token t) {
		String s = super.getTokenErrorDisplay(t);
		// Type -1 is ANTLR's EOF. It is handled before tokenNames is indexed, because -1 would be
		// out of range there.
		if(t.getType() == -1){
			return"<EOF>";
		}

		String tokenName = XQueryTokenNames.tokenNames[t.getType()];

		// Adds the grammar's token name in parentheses after ANTLR's usual display.
		return s+" ("+tokenName+")";
	}

	@Override
	public void displayRecognitionError(String[] tokenNames, RecognitionException e) {
		String msg = getErrorMessage(e, tokenNames);
		// The offset comes from the token stream's current position, not from the exception.
		parseContext.addError(e.line, e.charPositionInLine, tokenStream.getOffset(),
				"XPST0003", msg);
	}


	public void reportError(XQToken t, String message) {
		parseContext.addError(t, "XPST0003", message);
	}

	public void reportCodedError(XQToken t, String w3Code, String message) {
		parseContext.addError(t, w3Code, message);
	}

	/**
	 * Reports an error with the given code and message, using the next token for the error location.
	 * Therefore, call this method at the very beginning of a rule.
	 * @param w3cCode
	 * @param msg
	 */
	public void reportErrorAtNext(String w3cCode, String msg) {
		// LT(1) is the next unconsumed token, so the error is located at the start of the current
		// rule only if this is called before anything is consumed.
		XQToken tok = (XQToken) this.input.LT(1);
		parseContext.addError(tok, w3cCode, msg);
	}


	@Override
	protected Object getMissingSymbol(IntStream istream, RecognitionException e, int expectedTokenType,
			BitSet follow) {
		CommonToken t = (CommonToken) super.getMissingSymbol(istream, e, expectedTokenType, follow);
		// Wraps the token ANTLR makes up during error recovery in an XQToken with the current file
		// name, so it carries location like the real tokens do.
		return new XQToken(parseContext.getFileName(), t);
	}

	protected void checkQNameWhitespace(XQToken n1, XQToken colon, XQToken n2) {
		if (colon == null) {
			return;
		}
		// A hidden token before the colon or before the local part means whitespace inside the
		// QName. Each position is checked separately, so "a : b" reports two errors.
		XQToken ws = colon.getHiddenPredecessor();
		if (ws != null) {
			reportError(ws, "whitespace not allowed within QNames " + tokenStream.toString(n1, n2));
		}
		ws = n2.getHiddenPredecessor();
		if (ws != null) {
			reportError(ws, "whitespace not allowed within QNames " + tokenStream.toString(n1, n2));
		}
	}

	/**
	 * Extracts the QName from pragma text of the form '(#' S? QName S contents '#)'.
	 * @param text
	 * @return
	 */
	protected String extractPragmaName(String text) {
		// Starts at 2 to skip "(#" and stops 2 before the end to leave out "#)". For "(# ext:p x
		// #)", i skips the space to 3, j stops at the space at 8, and the result is "ext:p".
		int i = 2;
		while (i < text.length() - 2 && XML11Char.isXML11Space(text.charAt(i))) {
			i++;
		}
		int j = i;
		while (j < text.length() - 2 && !XML11Char.isXML11Space(text.charAt(j))) {
			j++;
		}
		return text.substring(i, j);
	}

	protected String extractPragmaContents(String text) {
		return this.extractPragmaBody(text).trim();
	}

	private String extractPragmaBody(String text) {
		int i = 2;
		int end = text.length() - 2;
		while (i < end && XML11Char.isXML11Space(text.charAt(i))) {
			i++;
		}
		while (i < end && !XML11Char.isXML11Space(text.charAt(i))) {
			i++;
		}
		// i has run past the name; one whitespace character is then skipped. For "(# ext:p x #)",
		// i is 8 and end is 11, giving "x ", which extractPragmaContents trims to "x". A name that
		// runs to the end gives "".
		if (i + 1 > end) {
			return "";
		}
		return text.substring(i + 1, end);
	}

	protected String getCommentText(XQToken t) {
		// Cuts off the 4 characters of "<!--" and the 3 of "-->". Both checks can report an error
		// for the same comment.
		String s = t.getText().substring(4, t.getText().length() - 3);
		if (s.contains("--")) {
			reportError(t, "illegal XML comment, must not contain two adjacent hyphens ('--').");
		}
		if (s.endsWith("-")) {
			reportError(t, "illegal XML comment, must not contain end with a hyphen ('-').");
		}
		return s;
	}

	protected String getCDataText(Token t) {
		// Cuts off the 9 characters of "<![CDATA[" and the 3 of "]]>".
		return t.getText().substring(9, t.getText().length() - 3);
	}

	protected String getPragmaName(XQToken tok) {
		return this.extractPragmaName(tok.getText());
	}

	protected String getPragmaBody(XQToken tok) {
		return this.extractPragmaBody(tok.getText());
	}


	/**
	 * Reports an error when the operator token has no whitespace before it and follows
	 * a token of one of the listed types.
	 * @param tok
	 */
	protected void checkWhitespaceBeforeOperator(XQToken tok) {
		if (tok == null) {
			return;
		}
		if (tok.getHiddenPredecessor() != null) {//Whitespace before token, ok!
			return;
		}
		// Only the token directly before the operator matters, and an error is reported only for
		// the listed token types.
		XQToken prevTok = tokenStream.getTokenAt(tok.getTokenIndex() - 1);
		switch (prevTok.getType()) {
		case 86:
		case 90:
		case 159:
		case 188:
		case 234:
			parseContext.addError(tok, "XPST0003",
            "whitespace is required before div, idiv and mod operators");
			break;
		default:
			break;
        }
    }

    protected void checkDuplicateEmptyOrder(XQToken t) {
        // The first call only sets the flag. Each later call reports XQST0069, since nothing in
        // this class clears the flag.
        if (defaultEmptyOrderSeen) {
            parseContext.addError(t.createInfo(), "XQST0069", "Duplicate default empty order declaration");
        }
        defaultEmptyOrderSeen = true;
	}

	private XQueryXMLLexer xmlLexer;
	private XQueryLexer mainLexer;
	/**
	 * If called, the token source for the token stream will be the XML Lexer, since xml content
	 * needs a different tokenization.
	 * After encountering the end of the xml content, the exitXmlLexer method is called.
	 * @return
	 */
	public boolean enterXmlLexer() {
		// The XML lexer state is saved before switching and restored by exitXmlLexer after
		// switching back, so calls to the two methods should be paired.
		xmlLexer.saveState();
		tokenStream.setTokenSource(xmlLexer);
		return true;
	}

	public boolean exitXmlLexer() {
        tokenStream.setTokenSource(mainLexer);
        xmlLexer.restoreState();
        return true;
    }

    public boolean useMainLexer() {
        // Unlike enterXmlLexer and exitXmlLexer, this method and useXmlLexer switch the token
        // source without saving or restoring the XML lexer state.
        tokenStream.setTokenSource(mainLexer);
        return true;
    }

    public boolean useXmlLexer() {
        tokenStream.setTokenSource(xmlLexer);
        return true;
    }

    public void setParseContext(ParseContext parseContext) {
        this.parseContext = parseContext;
    }

    public void setMainLexer(XQueryLexer mainLexer) {
        this.mainLexer = mainLexer;
    }

    public void setXmlLexer(XQueryXMLLexer xmlLexer) {
        this.xmlLexer = xmlLexer;
    }
}
