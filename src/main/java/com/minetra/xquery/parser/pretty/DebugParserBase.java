package com.minetra.xquery.parser.pretty;

import com.minetra.xquery.parser.LazyTokenStream;
import com.minetra.xquery.parser.ParseContext;
import com.minetra.xquery.parser.XQToken;
import com.minetra.xquery.parser.XQueryLexer;
import com.minetra.xquery.parser.XQueryParser;
import com.minetra.xquery.parser.XQueryXMLLexer;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.debug.DebugEventListener;
import org.antlr.runtime.debug.DebugParser;
import org.antlr.runtime.debug.DebugTokenStream;
import org.apache.xerces.util.XML11Char;

public class DebugParserBase extends DebugParser {

	/**
	 * The undecorated token stream, kept apart from input because input may be a DebugTokenStream
	 * wrapper, while offsets, indexed token lookup and source switching need the LazyTokenStream
	 * itself.
	 */
	private LazyTokenStream lazyInput;
	protected static final String CONTEXT_ITEM = "%.";
	protected boolean emptyOrderGreatest;
	protected XQueryXMLLexer xmlLexer;
	protected XQueryLexer lexer;
	private ParseContext parseContext;

	DebugParserBase(TokenStream input, DebugEventListener dbg) {
		super(input, dbg);
		// A DebugTokenStream is unwrapped to its inner stream; in both branches the cast requires
		// a LazyTokenStream underneath, otherwise construction throws ClassCastException.
		if (input instanceof DebugTokenStream)
			lazyInput = (LazyTokenStream) ((DebugTokenStream) input).input;
		else
			lazyInput = (LazyTokenStream) input;
	}

	DebugParserBase(TokenStream input, RecognizerSharedState state) {
		super(input, state);
		if (input instanceof DebugTokenStream)
			lazyInput = (LazyTokenStream) ((DebugTokenStream) input).input;
		else
			lazyInput = (LazyTokenStream) input;
	}

	@Override
	public String getTokenErrorDisplay(Token t) {
		String text = super.getTokenErrorDisplay(t);
		if (t.getType() == CharStream.EOF)
			return "<EOF>";
		// Appends the grammar's token name to the default display, so a token shown as 'foo'
		// becomes 'foo' (NCName); EOF is handled above because it has no entry to look up.
		String name = XQueryParser.tokenNames[t.getType()];
		return text + " (" + name + ")";
	}

	@Override
	public void displayRecognitionError(String[] names, RecognitionException e) {
		String msg = getErrorMessage(e, names);
		// Errors are stored in the parse context under code XPST0003 with the lazy stream's
		// current offset instead of being printed, and parsing carries on.
		parseContext.addError(e.line, e.charPositionInLine, lazyInput.getOffset(), "XPST0003", msg);
	}

	@Override
	protected Object getMissingSymbol(IntStream in, RecognitionException e, int expectedTokenType, BitSet follow) {
		// The token ANTLR conjures during error recovery is wrapped as an XQToken, so code that
		// casts consumed tokens to XQToken, such as ParseTreeBuilder.consumeToken, still works.
		CommonToken missingSymbol = (CommonToken) super.getMissingSymbol(in, e, expectedTokenType, follow);
		return new XQToken(null, missingSymbol);
	}

	public void error(XQToken t, String message) {
		parseContext.addError(t, "XPST0003", message);
	}

	public void error(XQToken t, String code, String message) {
		parseContext.addError(t, code, message);
	}

	public void unsupported(String code, String message) {
		// The error is attached to the next lookahead token, the first one not yet consumed.
		parseContext.addError((XQToken) input.LT(1), code, message);
	}

	// Reports whitespace before or after the colon of a prefixed QName.
	protected void qNameCheck(XQToken n1, XQToken colon, XQToken n2) {
		// An unprefixed name has no colon token, so there is nothing to check.
		if (colon == null)
			return;

		XQToken ws;
		// A hidden predecessor is the skipped token directly before a token; for "a : b" both gaps
		// are reported, each message quoting the text from n1 to n2.
		if ((ws = colon.getHiddenPredecessor()) != null)
			error(ws, "whitespace not allowed within QNames " + lazyInput.toString(n1, n2));
		if ((ws = n2.getHiddenPredecessor()) != null)
			error(ws, "whitespace not allowed within QNames " + lazyInput.toString(n1, n2));
	}

	/**
	 * Skips the two-character opener and any whitespace, then reads up to the next whitespace,
	 * never scanning the last two characters; for "(# foo bar #)" the start moves from 2 to 3 and
	 * the end stops at 6, giving "foo".
	 */
	protected String extractPragmaQName(String t) {
		int startQName = 2;
		while (startQName < t.length() - 2 && XML11Char.isXML11Space(t.charAt(startQName)))
			++startQName;
		int endQName = startQName;
		while (endQName < t.length() - 2 && !XML11Char.isXML11Space(t.charAt(endQName)))
			++endQName;
		return t.substring(startQName, endQName);
	}

	protected String extractPragmaContent(String t) {
		return extractTextAfterNCName(t).trim();
	}

	/**
	 * Finds the name the same way, then skips exactly one character after it; for "(# foo bar #)"
	 * (length 13) endContents is 11, the name ends at 6, and "bar " is returned, which
	 * extractPragmaContent trims but extractPIContents keeps.
	 */
	private String extractTextAfterNCName(String t) {
		int endQName = 2;
		int endContents = t.length() - 2;
		while (endQName < endContents && XML11Char.isXML11Space(t.charAt(endQName)))
			++endQName;
		while (endQName < endContents && !XML11Char.isXML11Space(t.charAt(endQName)))
			++endQName;
		// When the name runs up to the closer, as in "<?foo?>" where both indexes reach 5, there
		// is no content and "" is returned.
		if (endQName + 1 > endContents)
			return "";
		return t.substring(endQName + 1, endContents);
	}

	protected String extractCommentContent(XQToken t) {
		// Drops the 4-character "<!--" opener and the 3-character "-->" closer.
		String comment = t.getText().substring(4, t.getText().length() - 3);
		// Both checks only record errors; the content is still returned to the caller.
		if (comment.contains("--"))
			error(t, "illegal XML comment, must not contain two adjacent hyphens ('--').");
		if (comment.endsWith("-"))
			error(t, "illegal XML comment, must not contain end with a hyphen ('-').");
		return comment;
	}

	protected String extractCDataContent(Token t) {
		// Drops the 9-character "<![CDATA[" opener and the 3-character "]]>" closer.
		return t.getText().substring(9, t.getText().length() - 3);
	}

	protected String extractPINCName(XQToken tok) {
		return extractPragmaQName(tok.getText());
	}

	protected String extractPIContents(XQToken tok) {
		return extractTextAfterNCName(tok.getText());
	}

	protected void checkWSBeforeOp(XQToken token) {
		// Any hidden token before the operator already separates it, and a null token means there
		// is no operator to check.
		if (token == null || token.getHiddenPredecessor() != null)
			return;

		// Otherwise the token directly before the operator in the stream is inspected; a numeric
		// literal or name adjoining it is reported, while every other type falls into the empty
		// default.
		XQToken before = lazyInput.get(token.getTokenIndex() - 1);
		// token types that must be separated from the operator by whitespace
		switch (before.getType()) {
		case XQueryParser.DecimalLiteral:
		case XQueryParser.DoubleLiteral:
		case XQueryParser.IntegerLiteral:
		case XQueryParser.NCName:
		case XQueryParser.QNAME:
			parseContext.addError(token, "XPST0003", "whitespace is required before div, idiv and mod operators");
		default:
		}
	}

	protected void checkDuplicateEmptyOrderDecl(XQToken t) {
	}

	public boolean pushXMLLexer() {
		// The XML lexer's state is saved before it becomes the source so popXMLLexer can restore
		// it; each push must be matched by a pop.
		xmlLexer.saveState();
		lazyInput.setSource(xmlLexer);
		return true;
	}

	public boolean popXMLLexer() {
		lazyInput.setSource(lexer);
		xmlLexer.restoreState();
		return true;
	}

	/**
	 * Unlike the XML pair, switching to and from the XQuery lexer only changes the source and
	 * saves no lexer state.
	 */
	public boolean pushXQueryLexer() {
		lazyInput.setSource(lexer);
		return true;
	}

	public boolean popXQueryLexer() {
		lazyInput.setSource(xmlLexer);
		return true;
	}

	public void setParseContext(ParseContext parseContext) {
		this.parseContext = parseContext;
	}

    public void setLexer(XQueryLexer lexer) {
        this.lexer = lexer;
        
    }

    public void setXmlLexer(XQueryXMLLexer xmlLexer) {
        this.xmlLexer = xmlLexer;
    }
}
