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

public class XQueryParserBase extends Parser {
    
    /** QName for context item ("%."). */
    protected static final QName contextItemName = new QName("%.");
    /** QName for position ("%position"). */
    protected static final QName positionName = new QName("%position");
    /** QName for size ("%size"). */
    protected static final QName sizeName = new QName("%size");

    protected boolean emptyOrderDeclared;

    protected boolean inPathStep;

    private final XQTokenStream tokenStream;

    private ParseContext parseContext;
    private XQueryXMLLexer xmlLexer;
    private XQueryLexer lexer;

    public XQueryParserBase(TokenStream input) {
        this(input, new RecognizerSharedState());
    }
    
    public XQueryParserBase(TokenStream input, RecognizerSharedState state) {
        super(input, state);
        // Under a debugger ANTLR wraps the stream, so the real XQTokenStream is taken from inside
        // it; any other stream type fails the cast.
        if (input instanceof DebugTokenStream) {
            tokenStream = (XQTokenStream) ((DebugTokenStream) input).input;
        } else {
            tokenStream = (XQTokenStream) input;
        }
    }
    
    @Override
    public String getTokenErrorDisplay(Token t) {
        String text = super.getTokenErrorDisplay(t);
        if (t.getType() == Token.EOF) {
            return "<EOF>";
        } else {
            // Tokens other than EOF get their type name appended in parentheses after ANTLR's
            // usual display text.
            String name = XQueryTokenNames.tokenNames[t.getType()];
            return text + " (" + name + ")";
        }
    }
    
    @Override
    public void displayRecognitionError(String[] tokenNames, RecognitionException e) {
        String msg = getErrorMessage(e, tokenNames);
        // The offset comes from the token stream's current position, not from the exception.
        parseContext.addError(e.line, e.charPositionInLine, tokenStream.getOffset(), "XPST0003", msg);
    }

    public void reportError(XQToken t, String message) {
        parseContext.addError(t, "XPST0003", message);
    }

    public void reportCodedError(XQToken t, String code, String message) {
        parseContext.addError(t, code, message);
    }

    public void reportLookaheadError(String code, String message) {
        parseContext.addError((XQToken) input.LT(1), code, message);
    }

    @Override
    protected Object getMissingSymbol(IntStream in, RecognitionException e, int expectedTokenType, BitSet follow) {
        CommonToken missingSymbol = (CommonToken) super.getMissingSymbol(in, e, expectedTokenType, follow);
        // Wrapping the token that recovery invents as an XQToken gives it the file name, so errors
        // at that token can carry a location.
        return new XQToken(parseContext.getFileName(), missingSymbol);
    }

    /**
     * Reports hidden whitespace before the colon or before the local part of a prefixed QName.
     */
    protected void checkQNameWhitespace(XQToken qName, XQToken colon, XQToken qName2) {
        if (colon == null) {
            return; // no colon, unprefixed QName
        }
        // Any hidden token right before the colon or before the local part counts as whitespace
        // inside the QName.
        XQToken ws = colon.getHiddenPredecessor();
        if (ws != null) {
            reportError(ws, "whitespace not allowed within QNames " + tokenStream.toString(qName, qName2));
        }
        ws = qName2.getHiddenPredecessor();
        if (ws != null) {
            reportError(ws, "whitespace not allowed within QNames " + tokenStream.toString(qName, qName2));
        }
    }

    protected String extractPragmaName(String t) {
        int endQName, startQName;
        // Text is assumed to start and end with two delimiter characters; e.g. '(# a:b x #)' skips
        // the space at index 2, starts at 3 and stops at the space at 6, giving 'a:b'.
        for (startQName = 2; startQName < t.length() - 2 && XML11Char.isXML11Space(t.charAt(startQName)); startQName++)
            ;
        for (endQName = startQName; endQName < t.length() - 2 && !XML11Char.isXML11Space(t.charAt(endQName)); endQName++)
            ;
        return t.substring(startQName, endQName);
    }

    protected String extractPragmaContents(String t) {
        // Unlike getPragmaContents, this trims the surrounding whitespace.
        return skipPragmaName(t).trim();
    }

    private String skipPragmaName(String t) {
        int endQName, startQName;
        for (startQName = 2; startQName < t.length() - 2 && XML11Char.isXML11Space(t.charAt(startQName)); startQName++)
            ;
        for (endQName = startQName; endQName < t.length() - 2 && !XML11Char.isXML11Space(t.charAt(endQName)); endQName++)
            ;
        // With the same input the contents run from index 7 up to 9, giving 'x '; when the name
        // reaches the closing delimiter, as in '(# a:b#)', the result is empty.
        if (endQName + 1 > t.length() - 2) {
            return "";
        } else {
            return t.substring(endQName + 1, t.length() - 2);
        }
    }

    protected String getCommentText(XQToken t) {
        // Cuts the four-character opener and the three-character closer, e.g. '<!--ab-->' gives
        // 'ab'; a bad comment is reported but still returned.
        String comment = t.getText().substring(4, t.getText().length() - 3);
        if (comment.contains("--"))
            reportError(t, "illegal XML comment, must not contain two adjacent hyphens ('--').");
        if (comment.endsWith("-"))
            reportError(t, "illegal XML comment, must not contain end with a hyphen ('-').");
        return comment;
    }

    protected String getProcessingInstructionText(Token t) {
        return t.getText().substring(9, t.getText().length() - 3);
    }

    protected String getPragmaName(XQToken tok) {
        return extractPragmaName(tok.getText());
    }

    protected String getPragmaContents(XQToken tok) {
        return skipPragmaName(tok.getText());
    }

    /**
     * Check for required whitespace before div, idiv & mod.
     */
    protected void checkWhitespaceBeforeOperator(XQToken token) {
        if (token != null && token.getHiddenPredecessor() == null) { // no whitespace
            // With no hidden predecessor there is no whitespace, so the previous token is
            // inspected; a number literal or name directly before the operator is an error.
            final XQToken before = tokenStream.getTokenAt(token.getTokenIndex() - 1);
            // token types that must not directly precede these operators
            switch (before.getType()) {
            case XQueryParser.DecimalLiteral:
            case XQueryParser.DoubleLiteral:
            case XQueryParser.IntegerLiteral:
            case XQueryParser.NCName:
            case XQueryParser.QNAME:
                parseContext.addError(token, "XPST0003", "whitespace is required before div, idiv and mod operators");
                break;
            default:
                break;
            }
        }
    }

    protected void checkDuplicateEmptyOrder(XQToken t) {
        if (emptyOrderDeclared)
            parseContext.addError(t.createInfo(), "XQST0069", "Duplicate default empty order declaration");
        // The flag is set on every call, so the second and each later declaration report XQST0069.
        emptyOrderDeclared = true;
    }

    public boolean pushLexerState() {
        // State is saved before switching to the XML lexer; popLexerState switches back and
        // restores it, so calls must come in pairs.
        xmlLexer.saveState();
        tokenStream.setTokenSource(xmlLexer);
        return true;
    }

    public boolean popLexerState() {
        tokenStream.setTokenSource(lexer);
        xmlLexer.restoreState();
        return true;
    }

    public boolean useMainLexer() {
        // Unlike popLexerState, this and useXmlLexer switch the source without saving or restoring
        // XML lexer state; all four switching methods return true.
        tokenStream.setTokenSource(lexer);
        return true;
    }

    public boolean useXmlLexer() {
        tokenStream.setTokenSource(xmlLexer);
        return true;
    }

    public void setParseContext(ParseContext parseContext) {
        this.parseContext = parseContext;
    }

    public void setLexer(final XQueryLexer lexer2) {
        this.lexer = lexer2;
    }

    public void setXmlLexer(final XQueryXMLLexer lexer2) {
        this.xmlLexer = lexer2;
    }
}
