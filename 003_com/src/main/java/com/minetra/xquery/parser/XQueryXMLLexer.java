/*
 * Splits the XML parts of an XQuery source into tokens, one per call, guided by a lexical state:
 * element content, inside a tag, or inside a single- or double-quoted attribute value. lexToken
 * picks readContentText, readTagToken or readAttributeValue by state, and those methods change the
 * state when they meet '<', '>', '/>' or a quote. Entity and character references are decoded into
 * a shared buffer that text tokens carry, while delimiter and name tokens carry raw source text.
 * Callers handle nesting through saveState, restoreState and enterContent, and errors are reported
 * to the ParseContext while lexing goes on.
 */
package com.minetra.xquery.parser;

import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import java.util.ArrayList;

import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;
import org.apache.xerces.util.XML11Char;
import org.apache.xerces.util.XMLChar;

/**
 * The XML Lexer
 *
 */
public class XQueryXMLLexer implements TokenSource {
    /**
     * ELEM_CONTENT is text between tags, ELEM_TAG is inside a start or end tag, and APOS_ATTR and
     * QUOT_ATTR are attribute values quoted with ' and " respectively.
     */
    enum State {
        ELEM_CONTENT, ELEM_TAG, APOS_ATTR, QUOT_ATTR
    }

    /**
     * The source stream
     */
    private final NewlineNormalizingStream input;
    /**
     * The parse context that receives the errors
     */
    private final ParseContext parseContext;
    /**
     * The current lexical state
     */
    private State state = State.ELEM_TAG;

    /**
     * Stack of saved lexical states
     */
    private final ArrayList<State> stateStack = new ArrayList<>();

    /**
     * Stream index where the token being built begins, set once per lexToken call and used as the
     * start of every token range made in that call.
     */
    private int start;

    /**
     * Decoded text of the current text token, where references such as "&amp;" are already
     * replaced; it is cleared at the start of each lexToken call.
     */
    private final StringBuilder textBuffer = new StringBuilder();

    /**
     * Read once from the context, it selects XML 1.0 or XML 1.1 character rules in every
     * character-class helper below.
     */
    private final MinetraXQueryCompilerIf.XMLVersion xmlVersion;

    /**
     * Construct a lexer over a character stream under a given context.
     *
     * @param input        the character stream
     * @param parseContext the context
     */
    public XQueryXMLLexer(NewlineNormalizingStream input, ParseContext parseContext) {
        this.input = input;
        this.parseContext = parseContext;
        this.xmlVersion = parseContext.getXMLVersion();
    }

    @Override
    public String getSourceName() {
        return null;
    }

    /**
     * Get the next token.
     *
     * @return the next token found inside an XML fragment
     */
    public XQToken lexToken() {
        // Both the buffer and the start index are reset once, before the loop, so a token returned
        // after a skipped bad character also covers that character's range.
        textBuffer.setLength(0);
        start = input.index();
        XQToken token = null;
        // readTagToken returns null after reporting and consuming a bad character, so the loop
        // retries until some token is produced.
        while (token == null) {
            final int la = LA(1);
            // At end of input NONE is returned in every state, including inside an unfinished
            // attribute value.
            if (la == -1) {
                return XQToken.NONE;
            }
            switch (state) {
                case ELEM_CONTENT:
                    token = readContentText();
                    break;
                case ELEM_TAG:
                    token = readTagToken();
                    break;
                case APOS_ATTR:
                    token = readAttributeValue(true);
                    break;
                case QUOT_ATTR:
                    token = readAttributeValue(false);
                    break;
                default:
            }
        }
        return token;
    }

    /**
     * Lookahead with 1 as the next unconsumed character; -1 marks the end of input.
     */
    private int LA(int i) {
        return input.LA(i);
    }

    /**
     * Consumes exactly count characters, for example 4 for "&lt;", without checking what they are.
     */
    private void consumeChars(int count) {
        for (int i = 0; i < count; i++) {
            input.consume();
        }
    }

    private void append(int value) {
        // Code points below 0x10000 fit in one char; larger ones up to 0x10FFFF become a surrogate
        // pair.
        if (value < 0x10000) {
            textBuffer.append((char) value);
        } else if (value < 0x110000) {
            // For 0x1F600, bits is 0xF600, giving high 0xD800 + 0x3D = 0xD83D and low 0xDC00 +
            // 0x200 = 0xDE00.
            int bits = value - 0x10000;
            textBuffer.append((char) (0xd800 + (bits >> 10)));
            textBuffer.append((char) (0xdc00 + (bits & 0x3ff)));
        } else {
            // At or above 0x110000 nothing is appended and only an error is reported.
            String message = "illegal character reference " + value;
            error(message);
        }
    }

    /**
     * Expects LA(1) to be '&'. On success it consumes the whole reference including ';' (for
     * example, 4 characters for "&lt;") and appends the decoded text. An unknown name is reported
     * and only the '&' is consumed, so the rest is read as ordinary text.
     */
    private void readEntityRef() {
        // LA(2) selects the candidate reference by its first letter; matchesAt then checks the
        // rest, so "&lt;" needs 'l' at LA(2) and "t;" at LA(3) and LA(4).
        switch (LA(2)) {
            case 'l':
                if (matchesAt(3, "t;")) {
                    consumeChars(4);
                    textBuffer.append("<");
                    return;
                }
                break;
            case 'a':
                if (matchesAt(3, "pos;")) {
                    consumeChars(6);
                    textBuffer.append('\'');
                    return;
                } else if (matchesAt(3, "mp;")) {
                    consumeChars(5);
                    textBuffer.append('&');
                    return;
                }
                break;
            case 'g':
                if (matchesAt(3, "t;")) {
                    consumeChars(4);
                    textBuffer.append(">");
                    return;
                }
                break;
            case 'q':
                if (matchesAt(3, "uot;")) {
                    consumeChars(6);
                    textBuffer.append('"');
                    return;
                }
                break;
            case '#':
                // Character reference
                if (LA(3) == 'x') {
                    consumeChars(3);
                    append(readHexCharRef());
                    return;
                } else {
                    // "&#65;" consumes "&#" here and the decimal reader takes "65;".
                    consumeChars(2);
                    append(readDecimalCharRef());
                    return;
                }
        }

        // Reached for an unknown name or a prefix that did not match, such as "&lx;"; only '&' is
        // consumed so the rest is lexed as text.
        unexpectedInput("illegal entity reference", LA(2), "&amp;, &gt;, &lt;, &apos;, or a character reference");
        input.consume();
    }

    /**
     * Read a hexadecimal character reference
     *
     * @return the single character
     */
    private int readHexCharRef() {
        // At least one hex digit is required before ';', so "&#x;" is reported and yields '?'; the
        // value is kept in a long so large inputs can be detected before the int cast.
        long value = 0;
        int c = LA(1);

        while (true) {
            int d;
            if (c >= '0' && c <= '9') {
                d = c - '0';
            } else if (c >= 'a' && c <= 'f') {
                d = c - 'a' + 10;
            } else if (c >= 'A' && c <= 'F') {
                d = c - 'A' + 10;
            } else {
                // The offending character is consumed as well, and '?' stands in for the
                // reference.
                unexpectedInput("illegal hexadecimal character reference", c, "one of 0 to 9, A to F, or ;");
                input.consume();
                return '?';
            }
            input.consume();
            value = value * 16 + d;
            // Reported each time the running value passes the int range; reading continues until
            // ';' or a non-hex character.
            if (value > Integer.MAX_VALUE) {
                parseContext.addPositionError(input.getLine(), input.getCharPositionInLine(), input.index(), "XQST0090", "XML character reference to an illegal character, codepoint " + value);
            }
            c = LA(1);
            if (c == ';') {
                break;
            }
        }
        // The code point is checked against the configured XML version's character rules; an
        // invalid one is reported but still returned.
        if (!isValid((int) value)) {
            parseContext.addPositionError(input.getLine(), input.getCharPositionInLine(), input.index(), "XQST0090",
                    "XML character reference to an illegal character, codepoint " + value);
        }
        // Consumes the closing ';'.
        input.consume();
        return (int) value;
    }

    /**
     * Read a decimal character reference
     *
     * @return the single character
     */
    private int readDecimalCharRef() {
        // Digits are accumulated until ';'; "&#65;" yields 65, while "&#;" never enters the loop
        // and is reported as illegal.
        long value = 0;
        int c = LA(1);

        while (c >= '0' && c <= '9') {
            input.consume();
            value = value * 10 + (c - '0');

            // On overflow '?' is returned at once, leaving the remaining digits and ';' in the
            // stream to be read as text.
            if (value > Integer.MAX_VALUE) {
                parseContext.addPositionError(input.getLine(), input.getCharPositionInLine(), input.index(), "XQST0090", "XML character reference to an illegal character, codepoint " + value);
                return '?';
            }
            c = LA(1);
            if (c == ';') {
                input.consume();
                if (!isValid((int) value)) {
                    parseContext.addPositionError(input.getLine(), input.getCharPositionInLine(), input.index(), "XQST0090",
                            "XML character reference to an illegal character, codepoint " + value);
                }
                return (int) value;
            }
        }

        // Reached when a non-digit other than ';' follows, or when no digit is present; that
        // character is consumed.
        unexpectedInput("illegal character reference", c, "one of 0 to 9, or ;");
        input.consume();
        return '?';
    }

    /**
     * Compares expected against lookahead starting at position matchStart without consuming, so
     * matchesAt(3, "t;") tests LA(3) == 't' and LA(4) == ';'.
     */
    private boolean matchesAt(int matchStart, String expected) {
        for (int index = 0; index < expected.length(); index++) {
            if (LA(matchStart + index) != expected.charAt(index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Read some text within an XML fragment
     *
     * @return the text token
     */
    private XQToken readContentText() {
        // True only while no character has been read in this call; a lone '{', '}' or '<' becomes
        // its own token only then, otherwise it ends the text and is lexed by the next call.
        boolean first = true;
        // Only literal whitespace keeps this true. A reference such as "&#32;" clears it even
        // though it decodes to a space, so whitespace-only text gets a different token type than
        // other text.
        boolean whitespace = true;
        loop:
        while (true) {
            final int la = input.LA(1);
            switch (la) {
                case -1:
                    break loop;
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                    textBuffer.append((char) la);
                    input.consume();
                    break;
                case '{':
                    // A doubled "{{" is the escape for a literal '{' in content, and likewise "}}"
                    // for '}'.
                    if (input.LA(2) == '{') {
                        whitespace = false;
                        consumeChars(2);
                        textBuffer.append('{');
                        break;
                    } else if (first) {
                        //always send back a delimiter for { and }.
                        input.consume();
                        return makeToken(170);
                    }
                    // Text has already been gathered, so it is returned first and the brace is
                    // left for the next call.
                    break loop;
                case '}':
                    if (input.LA(2) == '}') {
                        whitespace = false;
                        consumeChars(2);
                        textBuffer.append('}');
                        break;
                    } else if (first) {
                        // The lone '}' is still reported and returned as a token, so the caller
                        // gets a delimiter to work with.
                        error("Unexpected character '}'");
                        //always send back a delimiter for { and }.
                        input.consume();
                        return makeToken(238);
                    }
                    break loop;
                case '&':
                    whitespace = false;
                    // References are decoded into the buffer; the raw characters are not kept in
                    // the token text.
                    readEntityRef();
                    break;
                case '<':
                    if (first) {

                        XQToken tok;
                        //if no text, then read CDATA, xml comment, or PI instead
                        if ((tok = readCData()) != null) {
                            return tok;
                        }
                        if ((tok = readXmlComment()) != null) {
                            return tok;
                        }
                        if ((tok = readPI()) != null) {
                            return tok;
                        }

                        //or we may have an element tag
                        input.consume();
                        state = State.ELEM_TAG;
                        if (LA(1) == '/') {
                            input.consume();
                            return makeToken(38);
                        }
                        return makeToken(204);
                    }
                    break loop;

                default:
                    whitespace = false;
                    if (!isValid(la)) {
                        unexpectedInput("illegal character in XML content", la, null);
                    } else {
                        textBuffer.append((char) la);
                    }
                    input.consume();
            }
            first = false;
        }
        // Whitespace-only text gets its own token type so it can be told apart from other text.
        if (whitespace) {
            return makeTextToken(53);
        }
        return makeTextToken(52);
    }


    /**
     * Read a CData section within an XML fragment
     *
     * @return the CData token
     */
    private XQToken readCData() {
        // Requires the full "<![CDATA[" opening; the token text is the raw section including its
        // delimiters.
        if (LA(2) == '!' && LA(3) == '[' && LA(4) == 'C' && LA(5) == 'D' && LA(6) == 'A' && LA(7) == 'T' && LA(8) == 'A' && LA(9) == '[') {
            // Six characters are consumed here and the loop consumes the remaining "TA[" before
            // testing for "]]>", so "<![CDATA[]]>" ends with empty content.
            consumeChars(6);
            for (; ; ) {
                input.consume();
                if (LA(1) == -1) {
                    error("unexpected end of file within CDATA section");
                    return null;
                }
                if (LA(1) == ']' && LA(2) == ']' && LA(3) == '>') {
                    break;
                }
            }
            consumeChars(3);
            return makeToken(36);
        } else {
            return null;
        }
    }

    /**
     * Read an XML comment within an XML fragment
     *
     * @return the comment token
     */
    private XQToken readXmlComment() {
        // The loop consumes the second '-' before it first tests for "-->", so "<!---->" is
        // accepted as an empty comment.
        if (LA(2) == '!' && LA(3) == '-' && LA(4) == '-') {
            consumeChars(3);
            for (; ; ) {
                input.consume();
                if (LA(1) == -1) {
                    error("unexpected end of file within XML comment");
                    return null;
                }
                if (LA(1) == '-' && LA(2) == '-' && LA(3) == '>') {
                    break;
                }
            }
            consumeChars(3);
            return makeToken(88);
        } else {
            return null;
        }
    }

    /**
     * Read an XML processing instruction within an XML fragment
     *
     * @return the PI token
     */
    private XQToken readPI() {
        // The target must be an NCName, followed either directly by "?>" or by whitespace and then
        // any text up to "?>".
        if (LA(2) == '?') {
            consumeChars(2);
            int la = LA(1);
            if (!isNCNameStart(la)) {
                unexpectedInput("unexpected character within processing instruction NCName", la, null);
                return null;
            }
            input.consume();      // consume the start character

            while (isNCName(LA(1)))
                input.consume(); // consume the rest of the NCName

            if (LA(1) == '?' && LA(2) == '>') {
                consumeChars(2);
                return makeToken(89);
            } else if (isWhitespace(LA(1))) {
                for (; ; ) {
                    input.consume();
                    if (LA(1) == -1) {
                        error("unexpected end of file within XML comment");
                        return null;
                    }
                    if (LA(1) == '?' && LA(2) == '>') {
                        break;
                    }
                }
                consumeChars(2);
                return makeToken(89);
            } else {
                unexpectedInput("error within processing instruction", LA(1), "whitespace");
                return null;
            }
        } else {
            return null;
        }
    }


    /**
     * Read an XML Element Tag token in an XML Fragment
     *
     * @return the token read
     */
    private XQToken readTagToken() {
        // One call returns one tag token and, on a valid character, never reads past it; an
        // invalid character is reported, consumed, and null is returned.
        final int la = input.LA(1);
        switch (la) {
            //we've reached the end, but from here on we should keep sending back EOF.
            case -1:
                return XQToken.NONE;

            case '>':
                input.consume();
                state = State.ELEM_CONTENT;
                return makeToken(143);

            case '/':
                // "/>" closes an empty element and, like '>', switches to content; a lone '/' is
                // reported and skipped.
                if (input.LA(2) == '>') {
                    input.consume();
                    input.consume();
                    state = State.ELEM_CONTENT;
                    return makeToken(95);
                } else {
                    unexpectedInput("Lone slash in XML tag", input.LA(2), "/>");
                    input.consume();
                    return null;
                }

            // An opening quote is returned as its own token and selects the matching attribute
            // state, so the value is read by readAttributeValue.
            case '"':
                state = State.QUOT_ATTR;
                input.consume();
                return makeToken(235);

            case '\'':
                state = State.APOS_ATTR;
                input.consume();
                return makeToken(15);

            case '=':
                input.consume();
                return makeToken(101);

            // ':' is a separate token, so a prefixed name such as a:b arrives as name, ':' and
            // name.
            case ':':
                input.consume();
                return makeToken(40);

            // A whole run of whitespace, such as "  \n", becomes one token.
            case ' ':
            case '\t':
            case '\r':
            case '\n':
                do {
                    input.consume();
                } while (isWhitespace(input.LA(1)));
                return makeToken(246);

            default:
                // Lexes a full NCName; the -1 check stops the scan at end of input.
                if (isNCNameStart(la)) {               // consume the start character
                    input.consume();

                    int ca = input.LA(1);
                    while (ca != -1 && isNCName(ca)) { // consume the rest of the NCName
                        input.consume();
                        ca = input.LA(1);
                    }
                    return makeToken(188);
                } else {
                    unexpectedInput("Illegal character within XML tag", la, null);
                    input.consume();
                    return null;
                }
        }
    }


    private void error(String message) {
        parseContext.addPositionError(input.getLine(), input.getCharPositionInLine(), input.index(), "XPST0003", message);
    }

    private void unexpectedInput(String explanation, int got, String expected) {
        // The message is built as "explanation: unexpected 'c', expected ..."; the character is
        // cast to char for display.
        StringBuilder msg = new StringBuilder(explanation).append(": ");
        // -1 is the end of the input, -2 means no character is reported
        if (got == -1) {
            msg.append("unexpected end of file");
        } else if (got != -2) {
            msg.append("unexpected '").append((char) got).append('\'');
        }
        if (expected != null) {
            msg.append(", expected ").append(expected);
        }
        error(msg.toString());
    }

    /**
     * Read the value of an XML attribute
     *
     * @param apos if true, the value is quoted with '; otherwise with "
     * @return the attribute text or delimiter token
     */
    private XQToken readAttributeValue(boolean apos) {

        // Same first-character rule as content text: a closing quote or lone brace becomes a token
        // only when no text precedes it in this call.
        boolean first = true;
        loop:
        while (true) {
            final int la = input.LA(1);
            switch (la) {
                case -1:
                    break loop;
                case '\'':
                    // In a single-quoted value "''" is an escaped quote; a lone ' ends the value
                    // and returns the state to ELEM_TAG.
                    if (apos) {
                        if (LA(2) == '\'') {
                            consumeChars(2);
                            textBuffer.append('\'');
                            break;
                        }

                        if (first) {
                            input.consume();
                            state = State.ELEM_TAG;
                            return makeToken(15);
                        } else {
                            break loop;
                        }
                    }
                    input.consume();
                    textBuffer.append('\'');
                    break;
                case '"':
                    // The other quote character is ordinary text inside a single-quoted value.
                    if (apos) {
                        input.consume();
                        textBuffer.append('"');
                        break;
                    }
                    if (LA(2) == '"') {
                        consumeChars(2);
                        textBuffer.append('"');
                        break;
                    }
                    if (first) {
                        input.consume();
                        state = State.ELEM_TAG;
                        return makeToken(235);
                    } else {
                        break loop;
                    }

                case '&':
                    readEntityRef();
                    break;
                case '{':
                    if (input.LA(2) == '{') {
                        consumeChars(2);
                        textBuffer.append('{');
                        break;
                    } else if (first) {
                        //always send back a delimiter for { and }.
                        input.consume();
                        return makeToken(170);
                    }
                    break loop;
                case '}':
                    if (input.LA(2) == '}') {
                        consumeChars(2);
                        textBuffer.append('}');
                        break;
                    } else if (first) {
                        // Reported, but the '}' is still consumed and returned as a delimiter
                        // token.
                        error("unexpected closing curly brace '}' in attribute content");
                        input.consume();
                        return makeToken(238);
                    }
                    break loop;
                case '<':
                    // After the report, control falls into the default case, where '<' passes the
                    // validity check and is appended and consumed like text.
                    unexpectedInput("< not allowed in attribute value, escape with &lt;", la, null);
                    //no break here
                default:
                    if (!isValid(la)) {
                        unexpectedInput("illegal character in attribute", la, null);
                    } else {
                        textBuffer.append((char) la);
                    }
                    input.consume();
            }
            first = false;
        }
        // Attribute text always uses the non-whitespace text type, even for a value made only of
        // spaces.
        return makeTextToken(52);
    }

    private XQToken makeToken(int type) {
        // The range runs from start to the last consumed character, and the text is the raw source
        // in that range.
        XQToken t = new XQToken(parseContext.getFileName(), input, type, Token.DEFAULT_CHANNEL, start, input.index() - 1);
        // Line and column come from the stream's current position, which is just after the token
        // rather than at its start.
        t.setLine(input.getLine());
        t.setCharPositionInLine(input.getCharPositionInLine());
        t.setText(input.substring(start, input.index() - 1));

        return t;
    }

    /**
     * Same range as makeToken, but the text is the decoded buffer, so "&lt;" yields "<".
     */
    private XQToken makeTextToken(int type) {
        XQToken t = new XQToken(parseContext.getFileName(), input, type, Token.DEFAULT_CHANNEL, start, input.index() - 1);
        t.setLine(input.getLine());
        t.setCharPositionInLine(input.getCharPositionInLine());
        t.setText(textBuffer.toString());

        return t;
    }

    public void saveState() {
        stateStack.add(state);
        // The saved state is pushed and lexing restarts inside a tag, so a nested element can be
        // lexed and the previous state restored afterwards.
        state = State.ELEM_TAG;
    }

    public void restoreState() {
        // Must pair with an earlier saveState; on an empty stack remove(-1) throws
        // IndexOutOfBoundsException.
        state = stateStack.remove(stateStack.size() - 1);
    }

    /**
     * Move the lexical context to the element content.
     */
    void enterContent() {
        // Lets a caller switch to content lexing without going through a '>' token.
        state = State.ELEM_CONTENT;
    }

    // Character class helpers for the configured xml version

    private boolean isValid(int c) {
        if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11) {
            return XML11Char.isXML11Valid(c);
        } else {
            return XMLChar.isValid(c);
        }
    }

    private boolean isNCNameStart(int c) {
        // Negative input, such as -1 at end of input, is rejected before the character tables are
        // consulted.
        if (c < 0) {
            return false;
        }
        if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11) {
            return XML11Char.isXML11NCNameStart(c);
        } else {
            return XMLChar.isNCNameStart(c);
        }
    }

    private boolean isNCName(int c) {
        if (c < 0) {
            return false;
        }
        if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11) {
            return XML11Char.isXML11NCName(c);
        } else {
            return XMLChar.isNCName(c);
        }
    }

    private boolean isWhitespace(int c) {
        if (c < 0) {
            return false;
        }
        if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11) {
            return XML11Char.isXML11Space(c);
        } else {
            return XMLChar.isSpace(c);
        }
    }

    @Override
    public Token nextToken() {
        // Adapts lexToken to the TokenSource interface.
        return lexToken();
    }

}
