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
 * Base class for the generated xquery lexers. This class holds helper functions shared by the lexer rules, ranging from text building and
 * character reference handling to name validation and token creation.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NM_SAME_SIMPLE_NAME_AS_SUPERCLASS", justification = "See above, no way to override Lexer parent class in ANTLR except for this hack")
public abstract class XQueryLexerBase extends Lexer {

    /**
     * Must be set through setParseContext before lexing, since every error report goes through it.
     */
    private ParseContext parseContext;

    private MinetraXQueryCompilerIf.XMLVersion xmlVersion;

    /**
     * Buffer used to build up the text of the current token.
     */
    private final StringBuilder textBuffer = new StringBuilder();

    /**
     * Start character of a token, used to build up token values for character strings and references.
     */
    private int refStart;

    /**
     * Start of name.
     */
    private int nameStart;

    public XQueryLexerBase() {
    }

    public XQueryLexerBase(CharStream input, RecognizerSharedState state) {
        super(input, state);
    }

    /**
     * Clear all text, use for starting a new string
     */
    protected final void clearText() {
        textBuffer.setLength(0);
    }

    protected final void setTextFromBuffer() {
        setText(textBuffer.toString());
    }

    /**
     * Save current position as start of a text value.
     */
    protected final void markRefStart() {
        refStart = input.index();
    }

    /**
     * Parse the decimal char ref as a number and append this unicode character(s)
     */
    protected final void appendDecimalCharRef() {
        // substring's stop index is inclusive, so getCharIndex() - 2 is the character before the
        // last one read. That last character is left out of the digits.
        String dec = input.substring(refStart, getCharIndex() - 2);
        try {
            int value = Integer.parseInt(dec);
            // An out-of-range character is reported but still appended, so lexing continues.
            // Digits that overflow an int throw, are reported as XPST0003, and append nothing.
            if (!isValidXmlChar(value, xmlVersion)) {
                parseContext.addError(getLine(), getCharPositionInLine(), getCharIndex(), "XQST0090", "illegal XML character reference '#" + value
                        + ";'");
            }
            append(value);
        } catch (NumberFormatException e) {
            error("illegal character reference " + dec);
        }
    }

    /**
     * Parse the hex char ref as a number and append this unicode character(s)
     */
    protected final void appendHexCharRef() {
        String hex = input.substring(refStart, getCharIndex() - 2);
        try {
            // Base-16 parse, for example "41" gives 65.
            int value = Integer.parseInt(hex, 16);
            if (!isValidXmlChar(value, xmlVersion)) {
                parseContext.addError(getLine(), getCharPositionInLine(), getCharIndex(), "XQST0090", "illegal XML character reference #" + value);
            }
            append(value);
        } catch (NumberFormatException e) {
            error("illegal character reference " + hex);
        }
    }

    /**
     * Append the last read character to the string buffer.
     */
    protected final void appendLastChar() {
        append(input.LA(-1));
    }

    /**
     * Append a character to the string buffer.
     */
    protected final void append(char c) {
        textBuffer.append(c);
    }

    /**
     * Append a number as a unicode character (in possibly multiple char code points)
     */
    protected final void append(int value) {
        // Values below 0x10000 are one char. Values below 0x110000 become a surrogate pair; for
        // example, 0x1F600 gives bits 0xF600, high 0xD83D and low 0xDE00.
        if (value < (1 << 16)) {
            textBuffer.append((char) value);
        } else if (value < (1 << 16) + (1 << 20)) {
            int bits = value - (1 << 16);
            textBuffer.append((char) (0xd800 + (bits >> 10)));
            textBuffer.append((char) (0xdc00 + (bits & 0x3ff)));
        } else {
            String message = "illegal character reference " + value;
            // Code points from 0x110000 up append nothing and record an error.
            error(message);
        }
    }

    private void error(String message) {
        parseContext.addError(getLine(), getCharPositionInLine(), getCharIndex(), "XPST0003", message);
    }

    /**
     * Overriden method to report an error via a parsecontext object.
     */
    @Override
    public void reportError(RecognitionException e) {
        // Lexer errors go to the parse context with the exception's line and column plus the
        // current char index.
        parseContext.addError(e.line, e.charPositionInLine, getCharIndex(), "XPST0003", getErrorMessage(e, getTokenNames()));
    }

    /**
     * Cast/wrap method allowing the parser to use downcasted XQTokens instead of <code>CommonTokens</code> in the parser.
     * 
     * @return the next XQToken
     */
    public XQToken nextXQToken() {
        // EOF is mapped to EMPTY_TOKEN. Any other token is cast, which relies on emit() always
        // creating an XQToken.
        Token token = super.nextToken();
        if (token.getType() == Token.EOF) {
            return XQToken.EMPTY_TOKEN;
        } else {
            return (XQToken) token;
        }
    }

    /**
     * Generate a new token with all cursor info filled, including start and stop offsets
     */
    @Override
    public Token emit() {

        // The stop offset is inclusive; getCharIndex() points one past the last consumed
        // character.
        Token t = new XQToken(parseContext.getFileName(), input, state.type, state.channel, state.tokenStartCharIndex, getCharIndex() - 1);

        t.setLine(state.tokenStartLine);
        t.setText(state.text);
        t.setCharPositionInLine(state.tokenStartCharPositionInLine);
        emit(t);

        return t;

    }

    public void setParseContext(ParseContext parseContext) {
        this.parseContext = parseContext;
        // The XML version is read once here and then used by all character and name checks.
        this.xmlVersion = parseContext.getXMLVersion();
    }

    /**
     * Start a name, used to check whether the name is valid
     */
    protected void markNameStart() {
        nameStart = input.index();
    }

    /**
     * End of a name, used to check whether the name is valid
     */
    protected void validateName() {
        // Names are checked only under XML 1.0; other versions skip the check. Checks run per
        // UTF-16 unit.
        if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML10) {
            String text = input.substring(nameStart, input.index() - 1);
            int c = text.charAt(0);
            if (!XMLChar.isNameStart(c)) {
                // Each bad character is reported separately and the scan continues.
                error(String.format("Not a legal XML name start character U+%04x", c));
            }
            for (int i = 1; i < text.length(); i++) {
                c = text.charAt(i);
                if (!XMLChar.isName(c)) {
                    error(String.format("Not a legal XML name character U+%04x", c));
                }
            }
        }
    }

    /**
     * Returns true if specified character is a valid XML character for the given XML version (for XML Names, see
     * {@link #isValidXmlNameChar(int,MinetraXQueryCompilerIf.XMLVersion)})
     * 
     * @param ch
     *            character to validate
     * @param xmlVersion
     *            the version of XML to check against
     * @return true if specified character is a valid XML char
     */
    public static boolean isValidXmlChar(int ch, MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
        // Any version other than XML11, including null, uses the XML 1.0 rules.
        if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11) {
            return XML11Char.isXML11Valid(ch);
        } else {
            return XMLChar.isValid(ch);
        }
    }

    /**
     * Returns true if specified character is a valid XML name character (valid inside a NCNAME) for the given XML version
     * 
     * @param ch
     *            character to validate
     * @param xmlVersion
     *            the version of XML to check against
     * @return true if specified character is a valid XML name char
     */
    public static boolean isValidXmlNameChar(int ch, MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
        // Here the default is reversed: any version other than XML10 uses the XML 1.1 rules.
        if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML10) {
            return XMLChar.isName(ch);
        } else {
            return XML11Char.isXML11Name(ch);
        }
    }

    /**
     * Returns true if specified character is a valid XML name start character (valid as starting char for a NCNAME) for the given XML version
     * 
     * @param ch
     *            character to validate
     * @param xmlVersion
     *            the version of XML to check against
     * @return true if specified character is a valid XML name start char
     */
    public static boolean isValidXmlNameStartChar(int ch, MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
        if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML10) {
            return XMLChar.isNameStart(ch);
        } else {
            return XML11Char.isXML11NameStart(ch);
        }
    }

    @Override
    public Token nextToken() {
        // Routes through nextXQToken, so the stream receives EMPTY_TOKEN where the base lexer
        // returns EOF.
        return nextXQToken();
    }

}
