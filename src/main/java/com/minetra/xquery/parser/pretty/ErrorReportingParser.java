package com.minetra.xquery.parser.pretty;

import com.minetra.xquery.parser.XQueryLexer;
import com.minetra.xquery.parser.ParseContext;
import com.minetra.xquery.parser.XQToken;
import com.minetra.xquery.parser.XQueryTokenNames;
import com.minetra.xquery.parser.XQueryTokenStream;
import com.minetra.xquery.parser.XQueryXMLLexer;

import org.antlr.runtime.BitSet;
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

/** Extends and enhances ANTLR's functionality as opposed to actual generated parsing code,
 * for example for error reporting
 */
@SuppressWarnings("deprecation")
public class ErrorReportingParser extends DebugParser {
    protected boolean ignoreWhitespace;
    /**
     * The real XQueryTokenStream, unwrapped from a DebugTokenStream when present, so offsets,
     * token lookup and source switching reach the underlying stream.
     */
    private XQueryTokenStream tokenStream;
    protected static final String PRAGMA_PREFIX = "%.";
    protected XQueryXMLLexer xmlLexer;
    protected XQueryLexer lexer;
    private ParseContext parseContext;

    ErrorReportingParser(TokenStream input, DebugEventListener dbg) {
        super(input, dbg);
        if (input instanceof DebugTokenStream)
            this.tokenStream = (XQueryTokenStream) ((DebugTokenStream) input).input;
        else
            this.tokenStream = (XQueryTokenStream) input;
    }

    ErrorReportingParser(TokenStream input, RecognizerSharedState state) {
        super(input, state);
        if (input instanceof DebugTokenStream)
            this.tokenStream = (XQueryTokenStream) ((DebugTokenStream) input).input;
        else
            this.tokenStream = (XQueryTokenStream) input;
    }

    /** Best attempt at getting some sensible output. Don't rely on this. */
    @Override
    public String getTokenErrorDisplay(Token t) {
        String text = super.getTokenErrorDisplay(t);
        // The EOF type -1 has no entry in the token names table, so it is answered before the
        // table is indexed.
        if (t.getType() == -1)
            return "<EOF>";
        // The result is ANTLR's default display text followed by the token name in parentheses.
        String name = XQueryTokenNames.tokenNames[t.getType()];
        return text + " (" + name + ")";
    }

    @Override
    public void displayRecognitionError(String[] names, RecognitionException e) {
        String msg = getErrorMessage(e, names);
        // Line and column come from the exception, while the offset is the token stream's current
        // offset.
        parseContext.addError(e.line, e.charPositionInLine, tokenStream.getOffset(), "XPST0003", msg);
    }

    /** Override to use our own token class */
    @Override
    protected Object getMissingSymbol(IntStream in, RecognitionException e, int expectedTokenType, BitSet follow) {
        // ANTLR builds the placeholder token used when it recovers by assuming a missing token; it
        // is wrapped so later code that casts tokens to XQToken keeps working.
        CommonToken missingSymbol = (CommonToken) super.getMissingSymbol(in, e, expectedTokenType, follow);
        return new XQToken(null, missingSymbol);
    }

    public void reportError(XQToken t, String message) {
        parseContext.addError(t, "XPST0003", message);
    }

    public void reportCodeError(XQToken t, String code, String message) {
        parseContext.addError(t, code, message);
    }

    public void reportErrorAtNext(String code, String message) {
        // LT(1) is the next unconsumed token, so the error is placed where parsing continues.
        parseContext.addError((XQToken) input.LT(1), code, message);
    }

    protected void checkQNameWhitespace(XQToken n1, XQToken colon, XQToken n2) {
        if (colon == null)
            return;
        // Whitespace before the colon or before the local part means the QName was split; each gap
        // is reported at its own location, quoting the text from n1 to n2.
        XQToken ws = colon.getHiddenPredecessor(); // Report the errors at the actual locations of any whitespace
        if (ws != null)
            reportError(ws, "whitespace not allowed within QNames " + tokenStream.toString(n1, n2));
        ws = n2.getHiddenPredecessor();
        if (ws != null)
            reportError(ws, "whitespace not allowed within QNames " + tokenStream.toString(n1, n2));
    }

    protected String extractPragmaName(String t) {
        // The text starts with "(#" and ends with "#)", so scanning starts at index 2 and stops
        // two characters short of the end. Example: "(# ns:p x #)" skips the space at 2, stops at
        // the space at 7 and returns "ns:p".
        int startQName = 2; // starting at "(#"
        while (startQName < t.length() - 2 && XML11Char.isXML11Space(t.charAt(startQName)))
            ++startQName;
        int endQName = startQName;
        while (endQName < t.length() - 2 && !XML11Char.isXML11Space(t.charAt(endQName)))
            ++endQName;
        return t.substring(startQName, endQName);
    }

    /** Returns the trimmed contents of a pragma (excluding the name and the trailing '#)') */
    protected String extractPragmaContents(String t) {
        return skipPragmaName(t).trim();
    }

    /** Returns the contents of a pragma, including leading whitespace but excluding the trailing '#)' */
    private String skipPragmaName(String t) {
        int endQName = 2; // starting at "(#"
        int endContents = t.length() - 2; // and discarding '#)'
        // Find the end of the qname (leading whitespace is possible)
        while (endQName < endContents && XML11Char.isXML11Space(t.charAt(endQName)))
            ++endQName;
        while (endQName < endContents && !XML11Char.isXML11Space(t.charAt(endQName)))
            ++endQName;
        // Whitespace must follow immediately after the qname
        if (endQName + 1 > endContents)
            return "";
        // Skips the one whitespace character after the name. Example: "(# ns:p x #)" has its name
        // end at 7 and yields "x " (trimmed to "x" by extractPragmaContents), while "(#p#)" has
        // its name reach the closing pair and yields "".
        return t.substring(endQName + 1, endContents);
    }

    protected String extractComment(XQToken t) {
        // Removes the 4-character "<!--" opener and 3-character "-->" closer, so "<!-- a -->"
        // gives " a "; both checks only add errors, and the text is returned either way.
        String comment = t.getText().substring(4, t.getText().length() - 3);
        if (comment.contains("--")) {
            reportError(t, "illegal XML comment, must not contain two adjacent hyphens ('--').");
        }
        if (comment.endsWith("-")) {
            reportError(t, "illegal XML comment, must not contain end with a hyphen ('-').");
        }
        return comment;
    }

    protected String extractCdataContent(Token t) {
        // Removes the 9-character "<![CDATA[" opener and the 3-character "]]>" closer.
        return t.getText().substring(9, t.getText().length() - 3);
    }

    protected String extractPragmaName(XQToken tok) {
        return extractPragmaName(tok.getText());
    }

    protected String skipPragmaName(XQToken tok) {
        return skipPragmaName(tok.getText());
    }

    protected void checkWhitespaceBeforeOperator(XQToken token) {
        // Nothing is checked when the operator is null or already has whitespace before it.
        if (token == null || token.getHiddenPredecessor() != null)
            return; // Whitespace exists
        // Looks at the token directly before the operator in the stream; an error is added only
        // for the listed preceding token types.
        XQToken before = tokenStream.getTokenAt(token.getTokenIndex() - 1);
        switch (before.getType()) {
            case 86:
            case 90:
            case 159:
            case 188:
            case 234:
                parseContext.addError(token, "XPST0003", "whitespace is required before div, idiv and mod operators");
        }
    }

    /** Hook for subclasses; does nothing by default */
    protected void onToken(XQToken t) {
    }

    /** Saves the XML lexer state and switches the token source to the XML lexer */
    public boolean enterBacktrack() {
        // Saving before the switch lets exitBacktrack restore the XML lexer after the speculative
        // parse, so the two calls must be made in pairs.
        xmlLexer.saveState();
        tokenStream.setTokenSource(xmlLexer);
        return true;
    }

    /** Switches the token source back to the regular lexer and restores the XML lexer state */
    public boolean exitBacktrack() {
        tokenStream.setTokenSource(lexer);
        xmlLexer.restoreState();
        return true;
    }

    /**
     * Unlike exitBacktrack, these switch the source without touching the XML lexer's saved state.
     */
    public boolean resetParserInput() {
        tokenStream.setTokenSource(lexer);
        return true;
    }

    public boolean resetLexerInput() {
        tokenStream.setTokenSource(xmlLexer);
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
