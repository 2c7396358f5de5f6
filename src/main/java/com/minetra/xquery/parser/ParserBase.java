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

public class ParserBase extends Parser {
    
    protected static final String CONTEXT_ITEM = "%.";
    protected static final String CONTEXT_POSITION = "%position";
    protected static final String CONTEXT_SIZE = "%size";
    
    protected static final QName CONTEXT_ITEM_QN     = new QName(CONTEXT_ITEM);
    protected static final QName CONTEXT_POSITION_QN = new QName(CONTEXT_POSITION);
    protected static final QName CONTEXT_SIZE_QN     = new QName(CONTEXT_SIZE);

    /**
     * The constructor unwraps it from a debug stream so the source switches reach the lazy stream
     * itself; any other stream type fails the cast.
     */
    private final LazyTokenStream lazyInput;
    
    private ParseContext parseContext;
    
    /**
     * Set by checkDuplicateEmptyOrderDecl after the first empty order declaration, so a second one
     * can be reported.
     */
    protected boolean emptyOrderDeclared;
    protected boolean emptyOrderGreatest;
    
    private XQueryXMLLexer xmlLexer;
    private XQueryLexer lexer;
   
    public ParserBase(TokenStream input) {
        this(input, new RecognizerSharedState());
    }

    public ParserBase(TokenStream input, RecognizerSharedState state) {
        super(input, state);
        
        // HACK: this allows us to switch the token stream during parsing
        if ((input instanceof DebugTokenStream))
            lazyInput = (LazyTokenStream) ((DebugTokenStream)input).input;        
        else
            lazyInput = (LazyTokenStream) input;
    }
    
    @Override
    public String getTokenErrorDisplay(Token t) {
        String text = super.getTokenErrorDisplay(t);
        // Token type -1 is ANTLR's end-of-file type and is shown as <EOF>. Other tokens get their
        // grammar name appended, as in 'x' (NCName).
        if (t.getType() == -1) return "<EOF>";
        String name = XQueryParser.tokenNames[t.getType()];
        return text + " (" + name + ")";
    }

    @Override
    public void displayRecognitionError(String[] tokenNames, RecognitionException e) {
        String msg = getErrorMessage(e, tokenNames);
        // Records the message as XPST0003 with the exception's line and zero-based column, which
        // ParseContext makes one-based, plus the lazy stream's current offset.
        parseContext.addError(e.line, e.charPositionInLine, lazyInput.getOffset(), "XPST0003", msg);
    }
    
    public void error(XQToken t, String message) {
        parseContext.addError(t, "XPST0003", message);
    }
    
    public void error(XQToken t, String code, String message) {
        parseContext.addError(t, code, message);
    }

    public void unsupported(String code, String message) {
        XQToken lt = (XQToken) this.input.LT(1);
        parseContext.addError(lt, code, message);
    }
    
    @Override
    protected Object getMissingSymbol(IntStream in, RecognitionException e, int expectedTokenType, BitSet follow) {
        CommonToken missingSymbol = (CommonToken) super.getMissingSymbol(in, e, expectedTokenType, follow);
        // Wraps the token ANTLR makes up during recovery in an XQToken, so that errors reported on
        // it carry the file name.
        return new XQToken(parseContext.getFileName(), missingSymbol);
    }
    
    protected void qNameCheck(XQToken n1, XQToken colon, XQToken n2) {
        // No colon means an unprefixed name, so there is nothing to check.
        if(colon == null) {
            return;
        }
        
        // A hidden predecessor on the colon or on the local part means hidden text, such as
        // whitespace, sat inside the name, as in "a :b".
        XQToken ws = colon.getHiddenPredecessor();
        if(ws != null) {
            error(ws, "whitespace not allowed within QNames " + lazyInput.toString(n1, n2));
        }
        
        ws = n2.getHiddenPredecessor();
        if(ws != null) {
            error(ws, "whitespace not allowed within QNames " + lazyInput.toString(n1, n2));
        }
    }
    
    /**
     * Assuming the token is "(# x:y z.q content #)" extracts the "x:y" prefix after the starting markup.
     * @param t With the full pragma token text.
     * @return The pragma QName.
     */
    protected String extractPragmaQName(String t) {
        // Extract the pragma name, i.e., the token up to the first white space.
        // Expected input: "(#" WhiteSpace+ PragmaQName PragmaContents? "#)"
        int startQName;
        // Skips whitespace after the two opening characters, then takes the run of non-space
        // characters without entering the last two: "(# a:b c #)" gives start 3, end 6 and "a:b".
        for (startQName = 2; startQName < t.length()-2 && XML11Char.isXML11Space(t.charAt(startQName)); startQName++);
        int endQName;
        for (endQName = startQName; endQName < t.length()-2 && !XML11Char.isXML11Space(t.charAt(endQName)); endQName++);
        return t.substring(startQName, endQName);
    }
    
    protected String extractPragmaContent(String t) {
        // Extract the pragma contents, i.e., the token starting with the first character after the first non-whitespace token after the first whitespace token.
        return extractTextAfterNCName(t).trim();
    }

    private String extractTextAfterNCName(String t) {
        // Extract the text after the name, i.e., after the first white space following the name.
        // Expected input: "(#" WhiteSpace+ PragmaQName PragmaContents? "#)"
        int endQName = 2;
        // Excludes the two closing characters. If the name runs up to them, no text follows and
        // the result is empty.
        int endContents = t.length()-2;
        for (; endQName < endContents && XML11Char.isXML11Space(t.charAt(endQName)); endQName++);

        // NCName cannot contain spaces.
        for (; endQName < endContents && !XML11Char.isXML11Space(t.charAt(endQName)); endQName++);

        // Collect the rest until the closing two characters.
        if (endQName+1 > endContents)
            return "";
        
        // Only the single whitespace character after the name is dropped. For "(# a:b c #)" this
        // is substring(7, 9), "c ", which extractPragmaContent trims to "c", while
        // extractPIContents keeps it as is.
        return t.substring(endQName+1, endContents);
    }
    
    protected String extractCommentContent(final XQToken t) {
        // Drops the four-character opener and the three-character closer, so "<!--x-->" gives "x".
        // Both checks only record errors, and the content is returned anyway.
        String comment = t.getText().substring(4, t.getText().length() - 3);
        if (comment.contains("--"))
            error(t, "illegal XML comment, must not contain two adjacent hyphens ('--').");
        if (comment.endsWith("-"))
            error(t, "illegal XML comment, must not contain end with a hyphen ('-').");
        return comment;
    }

    protected String extractCDataContent(final Token t) {
        // Drops the nine-character "<![CDATA[" opener and the "]]>" closer.
        return t.getText().substring(9, t.getText().length() - 3);
    }

    protected String extractPINCName(XQToken tok) {
        return extractPragmaQName(tok.getText());
    }
    
    protected String extractPIContents(XQToken tok) {
        return extractTextAfterNCName(tok.getText());
    }

    protected void checkWSBeforeOp(XQToken token) {
        if(token == null)
            return;
        
        if(token.getHiddenPredecessor() != null)
            return;
        
        // Reached only when no hidden token precedes the operator, so the previous token touches
        // it directly; a literal or name there, such as an IntegerLiteral right before div, is
        // reported.
        XQToken before = lazyInput.get(token.getTokenIndex() - 1);
        
        switch(before.getType()) {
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
    
    protected void checkDuplicateEmptyOrderDecl(XQToken t) {
        if (emptyOrderDeclared)
            parseContext.addError(t.createInfo(), "XQST0069", "Duplicate default empty order declaration");
        // The flag is set even on a duplicate, so every later declaration is reported too.
        emptyOrderDeclared = true;
    }
    
    public boolean pushXMLLexer() {
        // The XML lexer's state is saved before it becomes the source and restored by popXMLLexer
        // once the XQuery lexer is back, so each push needs a matching pop.
        xmlLexer.saveState();
        lazyInput.setSource(xmlLexer);
        return true;
    }
    
    public boolean popXMLLexer() {
        lazyInput.setSource(lexer);
        xmlLexer.restoreState();
        return true;
    }
    
    public boolean pushXQueryLexer() {
        // pushXQueryLexer and popXQueryLexer only switch the source and save no lexer state,
        // unlike the XML pair.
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
