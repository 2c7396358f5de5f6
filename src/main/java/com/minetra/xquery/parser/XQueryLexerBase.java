/*
 * Helpers called by the generated lexer's actions while it scans XQuery. A string literal's text
 * is built in a buffer: it is cleared, then filled with characters and decoded character
 * references, then flushed into the token text. Character references and names are checked against
 * the XML version stored by setParseContext. Errors go to that context with XQuery error codes.
 * setParseContext must run before scanning, because error reporting, token emission and the
 * version checks all use what it stores. Tokens are created as XQToken carrying the file name, and
 * end of input becomes XQToken.NONE.
 */
package com.minetra.xquery.parser;

import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.apache.xerces.util.XML11Char;
import org.apache.xerces.util.XMLChar;

/**
 * Provides methods used in the actions of the XQuery lexer
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NM_SAME_SIMPLE_NAME_AS_SUPERCLASS", justification = "See above, no way to override Lexer parent class in ANTLR except for this hack")
public abstract class XQueryLexerBase extends Lexer {
    /**
     * Reused for every literal; clearText resets it between literals.
     */
    private final StringBuilder textBuffer = new StringBuilder();
    private ParseContext errorReporter;
    private MinetraXQueryCompilerIf.XMLVersion xmlVersion;
    /**
     * Input indices set by markTokenStart and markNameStart. They mark where a character
     * reference's digits and a name begin.
     */
    private int          tokenStart, nameStart;

    public XQueryLexerBase() {
        // Dummy
    }

    public XQueryLexerBase(CharStream input, RecognizerSharedState state) {
        super(input, state);
    }

    /**
     * Clears the buffer that is used to accumulate text of an XQuery StringLiteral
     */
    protected final void clearText() {
        textBuffer.setLength(0);
    }

    protected final void flushText() {
        setText(textBuffer.toString());
    }

    protected final void markTokenStart() {
        tokenStart = input.index();
    }

    protected final void appendDecimalCharRef() {
        // ANTLR stream substrings include their stop index, so this leaves off only the last
        // character consumed.
        String dec = input.substring(tokenStart, getCharIndex() - 2);
        try {
            // Digits too large for an int fail here and are reported as illegal. Values that parse
            // but exceed 0x10FFFF are reported by append instead.
            int value = Integer.parseInt(dec);
            if(!isValidXmlChar(value, xmlVersion)) {
                errorReporter.addError(getLine(), getCharPositionInLine(), getCharIndex(), "XQST0090", "illegal XML character reference '#" + value + ";'");
            }
            // The value is still appended after an XQST0090 report, so scanning continues with the
            // character in place.
            append(value);
        } catch (NumberFormatException e) {
            error("illegal character reference " + dec);
        }
    }

    protected final void appendHexCharRef() {
        String hex = input.substring(tokenStart, getCharIndex() - 2);
        try {
            // For example, the hex digits 41 give 65.
            int value = Integer.parseInt(hex, 16);
            if(!isValidXmlChar(value, xmlVersion)) {
                errorReporter.addError(getLine(), getCharPositionInLine(), getCharIndex(), "XQST0090", "illegal XML character reference #" + value);
            }
            append(value);
        } catch (NumberFormatException ex) {
            error("illegal character reference " + hex);
        }
    }

    protected final void appendLastChar() {
        // LA(-1) is the character just consumed.
        append(input.LA(-1));
    }

    /**
     * Adds a character to the token buffer that is used to construct the StringLiteral (is necessary
     * to resolve escaped quotes and character references)
     * @param c the character to be added
     */
    protected final void append(char c) {
        textBuffer.append(c);
    }
    
    protected final void append(int value) {
        // Values below 0x10000 fit in a single UTF-16 char.
        if (value < 0x010000) {
            // Output a native character.
            textBuffer.append((char) value);
        }
        else if (value < 0x110000) {
            // Output a surrogate pair value.
            int bits = value - 0x10000;
            // For example, 0x1F600 gives bits 0xF600, so the high surrogate is 0xD800+0x3D=0xD83D
            // and the low surrogate is 0xDC00+0x200=0xDE00.
            textBuffer.append((char) (0xD800 + (bits >> 10)));
            textBuffer.append((char) (0xDC00 + (bits & 0x3FF)));
        }
        else {
            // Nothing is appended for values at or above 0x110000.
            String message = "illegal character reference " + value;
            error(message);
        }
    }
        
    private void error(String message) {
        // Every lexer error reported here uses XPST0003 at the current line, column and index.
        errorReporter.addError(getLine(), getCharPositionInLine(), getCharIndex(), "XPST0003", message);
    }
    
    @Override
    public void reportError(RecognitionException e) {
        // Line and column come from the exception, but the index is the lexer's current position.
        errorReporter.addError(e.line, e.charPositionInLine, getCharIndex(), "XPST0003", getErrorMessage(e, getTokenNames()));
    }

    @Override
    public Token nextToken() {
        return nextXQToken();
    }

    public XQToken nextXQToken() {
        Token token = super.nextToken();
        // End of input is mapped to XQToken.NONE, so callers never receive an EOF token.
        if (token.getType() == Token.EOF) {
            return XQToken.NONE;
        }
        // The cast holds for tokens built by emit below, which creates only XQToken.
        return (XQToken) token;
    }

    @Override
    public Token emit() {
        // Replacement for super.emit(); that returns an XQToken rather than Token
        Token t = new XQToken(errorReporter.getFileName(),
                              input,
                              state.type,
                              state.channel,
                              state.tokenStartCharIndex,
                              getCharIndex() - 1);
        t.setLine(state.tokenStartLine);
        t.setText(state.text);
        t.setCharPositionInLine(state.tokenStartCharPositionInLine);

        // Storing the token through emit(t) is what makes the base nextToken return it.
        emit(t);
        return t;
    }

    public void setParseContext(ParseContext parseContext) {
        this.errorReporter = parseContext;
        // The version is read once here, and every later check uses this stored value.
        this.xmlVersion = parseContext.getXMLVersion(); 
    }

    protected void markNameStart() {
        nameStart = input.index();
    }

    protected void checkNameChars() {
        // Names are checked only under XML 1.0; any other version skips the check.
        if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML10) {
            // Covers from nameStart through the last character consumed.
            String text = input.substring(nameStart, input.index() - 1);
            int ch = text.charAt(0);
            if (!XMLChar.isNameStart(ch)) {
                // Each bad character gets its own error, and the loop keeps going.
                error(String.format("Not a legal XML name start character U+%04x", ch));
            }
            for (int i = 1; i < text.length(); i++) {
                ch = text.charAt(i);
                if (!XMLChar.isName(ch)) {
                    error(String.format("Not a legal XML name character U+%04x", ch));
                }                
            }
        }
    }
    
    public static boolean isValidXmlChar(int codePoint, MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
        if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11) {
            // Any version other than XML11, including null, falls back to the XML 1.0 rules.
            return XML11Char.isXML11Valid(codePoint);
        } 
        return XMLChar.isValid(codePoint);
    }

    public static boolean isXmlNameChar(int codePoint, MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
        // Unlike isValidXmlChar, this and isXmlNameStartChar apply the XML 1.1 rules to every
        // version except XML10.
        if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML10) {
            return XMLChar.isName(codePoint);
        } else {
            return XML11Char.isXML11Name(codePoint);
        }
    }

    public static boolean isXmlNameStartChar(int codePoint, MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
        if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML10) {
            return XMLChar.isNameStart(codePoint);
        } else {
            return XML11Char.isXML11NameStart(codePoint);            
        }
    }

}
