package com.minetra.xquery.parser;

import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.apache.xerces.util.XML11Char;
import org.apache.xerces.util.XMLChar;

/**
 * The superclass has the same simple name; the findbugs warning about that is suppressed on
 * purpose.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="NM_SAME_SIMPLE_NAME_AS_SUPERCLASS", justification="See above, no way to override Lexer parent class in ANTLR except for this hack")
public abstract class Lexer extends org.antlr.runtime.Lexer {
    private ParseContext parseContext;
    private MinetraXQueryCompilerIf.XMLVersion xmlVersion;

    public Lexer() {
    }

    public Lexer(CharStream input, RecognizerSharedState state) {
        super(input, state);
    }

    // StringBuilder to use in 'literal' rules.
    private final StringBuilder stringLiteralText = new StringBuilder();
    private int refStart;
    private int ncNameStart;

    // helper method, call this at the beginning of a 'literal' rule.
    protected final void clearText() {
        stringLiteralText.setLength(0);
    }

    // helper method, call this at the end of a 'literal' rule.
    protected final void setText() {
        setText(stringLiteralText.toString());
    }

    /**
     * Marks the beginning of a character reference
     * Should be called immediately after matching the characters '&amp;', '#', 
     * and 'x', if it is a hex reference, or '&amp;' and '#' otherwise.
     */
    protected final void markRefStart() {
        refStart = input.index(); //position after the &#
    }

    /**
     * Appends a decimal character reference to the literal text
     * input.index() should point directly behind the &amp;#
     * of the reference.
     */
    protected final void appendDecimal() {
        // The end index is inclusive and getCharIndex() is just past the ';', so minus 2 stops at
        // the last digit. For "&#65;" read from index 0, refStart is 2, getCharIndex() is 5 and
        // the substring is "65".
        String dec = input.substring(refStart, getCharIndex() - 2);
        try {
            int value = Integer.parseInt(dec);
            // An invalid character is reported but still appended, so lexing continues and later
            // errors are collected as well.
            if (!isValid(value, xmlVersion)) {
                parseContext.addError(getLine(), getCharPositionInLine(), getCharIndex(), "XQST0090", "illegal XML character reference '#" + value + ";'");
            }
            append(value);
        }
        catch (NumberFormatException e) {
            error("illegal character reference " + dec);
        }
    }
    
    /**
     * Appends a hexadecimal character reference to the literal text
     * input.index() should point directly behind the &amp;#
     * of the reference.
     */
    protected final void appendHex() {
        // Same inclusive bounds as appendDecimal: the ';' is left out.
        String hex = input.substring(refStart, getCharIndex() - 2);
        try {
            int value = Integer.parseInt(hex, 16);
            if (!isValid(value, xmlVersion)) {
                parseContext.addError(getLine(), getCharPositionInLine(), getCharIndex(), "XQST0090", "illegal XML character reference #" + value);
            }
            append(value);
        }
        catch (NumberFormatException e) {
            error("illegal character reference " + hex);
        }
    }

    /**
     * Appends the current character to the literal text.
     */
    protected final void append() {
        // LA(-1) is the character most recently consumed.
        append(input.LA(-1));
    }

    /**
     * Appends a character to the literal text.
     */
    protected final void append(char c) {
        stringLiteralText.append(c);
    }

    /**
     * Appends a unicode character to the literal text.
     */
    protected final void append(int value) {
        // Code points above the BMP become a UTF-16 surrogate pair. For 0x1F600, minus 0x10000 is
        // 0xF600, which gives 0xD83D then 0xDE00. Values from 0x110000 up are reported and not
        // appended.
        if (value < 0x10000) {
            stringLiteralText.append((char)value);
        }
        else if (value < 0x110000) {
            value -= 0x10000;
            stringLiteralText.append((char) (0xD800 + (value >> 10)));
            stringLiteralText.append((char) (0xDC00 + (value & 0x3FF)));
        }
        else {
            String message = "illegal character reference " + value;
            error(message);
        }
    }
    
    private void error(String message) {
        parseContext.addError(getLine(), getCharPositionInLine(), getCharIndex(), "XPST0003", message);
    }

    @Override
    public void reportError(RecognitionException e) {
        parseContext.addError(e.line, e.charPositionInLine, getCharIndex(), "XPST0003", getErrorMessage(e, getTokenNames()));
    }

    @Override
    public XQToken nextToken() {
        // Every non-EOF token is built by emit() below, so the cast holds; EOF is replaced by the
        // shared XQ_EOF_TOKEN.
        Token token = super.nextToken();
        if (token.getType() == Token.EOF) {
            return XQToken.NONE;
        }
        return (XQToken)token;
    }

    @Override
    public Token emit() {
        //creates an XQToken that carries the file name of the parse context
        Token t = new XQToken(parseContext.getFileName(), input, state.type, state.channel, state.tokenStartCharIndex, getCharIndex() - 1);
        t.setLine(state.tokenStartLine);
        t.setText(state.text);
        t.setCharPositionInLine(state.tokenStartCharPositionInLine);
        emit(t);
        return t;
    }

    /**
     * Must be called before lexing starts: errors go to this context, and the XML version is read
     * once here.
     */
    public void setParseContext(ParseContext parseContext) {
        this.parseContext = parseContext;
        xmlVersion = parseContext.getXMLVersion();
    }

    protected void markNCNameStart() {
        ncNameStart = input.index(); 
    }

    /**
     * Only XML 1.0 names are checked here, one UTF-16 unit at a time. The check runs from the mark
     * set by markNCNameStart to the last consumed character.
     */
    protected void checkXmlName() {
        if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML10) {
            String text = input.substring(ncNameStart, input.index() - 1);
            int c = text.charAt(0);
            if (!XMLChar.isNameStart(c)) {
                error(String.format("Not a legal XML name start character U+%04x", c));
            }
            for (int i=1; i < text.length(); i++) {
                c = text.charAt(i);
                if (!XMLChar.isName(c)) {
                    error(String.format("Not a legal XML name character U+%04x", c));
                }
            }
        }
    }

    /**
     * Any version other than XML11 uses XML 1.0 rules here, while isName and isNameStart below use
     * XML 1.1 rules for anything other than XML10.
     */
    public static boolean isValid(int c, MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
        if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11) {
            return XML11Char.isXML11Valid(c);
        }
        return XMLChar.isValid(c);
    }

    public static boolean isName(int c, MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
        if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML10) {
            return XMLChar.isName(c);
        }
        return XML11Char.isXML11Name(c);
    }

    public static boolean isNameStart(int c, MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
        if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML10) {
            return XMLChar.isNameStart(c);
        }
        return XML11Char.isXML11NameStart(c);
    }

}
