/*
 * Tokenizes the inside of direct XML constructors for the XQuery parser through ANTLR's
 * TokenSource. Each nextXQToken call dispatches on the current mode: tag contents, element
 * content, or an apostrophe- or quote-delimited attribute value. Closing a tag with '>' or '/>'
 * switches to content, '<' in content switches back to tag mode, and quotes enter and leave
 * attribute values. saveState and restoreState let a caller push the mode, force tag mode, and
 * later pop it. Text runs are decoded into textBuffer, which becomes the text of CONTENT tokens,
 * while other tokens take their raw input slice. Character classes follow the XML version from the
 * parse context.
 */
package com.minetra.xquery.parser;

import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import java.util.ArrayList;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;
import org.apache.xerces.util.XML11Char;
import org.apache.xerces.util.XMLChar;

/**
 * The lexer which switches to XML mode inside XML constructs.
 */
public class XQueryXMLLexer implements TokenSource {

    private final CharStream input;
    private final ParseContext parseContext;
    /**
     * Current mode; it starts at ELEM_TAG and is replaced directly by the scanners, which never
     * push or pop it.
     */
    private State state = State.ELEM_TAG;
    /**
     * Modes saved by saveState and removed by restoreState, with the most recent last.
     */
    private final ArrayList<State> stateStack = new ArrayList<>();
    /**
     * Input index where the current token began; nextXQToken sets it, and makeToken and
     * makeTextToken use it as the token start.
     */
    private int start;
    /**
     * Decoded text of the current run, with references replaced, doubled braces and quotes
     * collapsed, and invalid characters dropped; it is cleared at each nextXQToken call.
     */
    private final StringBuilder textBuffer = new StringBuilder();
    private final MinetraXQueryCompilerIf.XMLVersion xmlVersion;

    /**
     * ELEM_CONTENT is text between tags, ELEM_TAG is the inside of a tag, and the ATTR modes are
     * an attribute value delimited by the named quote.
     */
    enum State {
        ELEM_CONTENT, ELEM_TAG, APOS_ATTR, QUOT_ATTR
    }

    public XQueryXMLLexer(CharStream input, ParseContext parseContext) {
        this.input = input;
        this.parseContext = parseContext;
        this.xmlVersion = parseContext.getXMLVersion();
    }

    @Override
    public String getSourceName() {
        return null;
    }

    /**
     * @return The next token.
     */
    public XQToken nextXQToken() {
        textBuffer.setLength(0);
        start = input.index();
        XQToken token = null;
        // Scanners return null after reporting an error and skipping input, so the loop scans
        // again in the current mode; start and textBuffer are not reset between attempts.
        while (token == null) {
            int la = lookAhead(1);
            // End of input yields XQToken.NONE in every mode before any scanner runs, so each
            // scanner sees at least one character.
            if (la == -1) {
                return XQToken.NONE;
            }
            switch (state) {
                case ELEM_CONTENT:
                    token = scanElementContent();
                    break;
                case ELEM_TAG:
                    token = scanElementTag();
                    break;
                case APOS_ATTR:
                    token = scanAttributeValue(true);
                    break;
                case QUOT_ATTR:
                    token = scanAttributeValue(false);
                    break;
            }
        }
        return token;
    }

    /**
     * Performs look ahead / peeking in the input stream.
     */
    private int lookAhead(int i) {
        return input.LA(i);
    }

    /**
     * Consumes {@code count} characters from the input.
     */
    private void consumeChars(int count) {
        for (int i = 0; i < count; i++) {
            input.consume();
        }
    }

    /**
     * Appends a code point as UTF-16. For example, 0x1F600 becomes 0xF600 after subtracting
     * 0x10000, giving the high surrogate 0xD800 + 0x3D = 0xD83D and the low surrogate 0xDC00 +
     * 0x200 = 0xDE00.
     */
    private void append(int value) {
        if (value < 0x10000) {
            textBuffer.append((char) value);
        } else if (value < 0x110000) {
            value -= 0x10000;
            textBuffer.append((char) (0xD800 + (value >> 10)));
            textBuffer.append((char) (0xDC00 + (value & 0x3FF)));
        } else {
            String message = "illegal character reference " + value;
            error(message);
        }
    }

    /**
     * Called with '&' at LA(1). Consumes the whole reference and appends its replacement. The
     * counts include the '&', so '&apos;' is 6 characters.
     */
    private void parseEntityReference() {
        // Dispatches on the character after '&'; each named case checks the remaining letters and
        // the semicolon with matchesAhead before consuming anything.
        switch (lookAhead(2)) {
            case 'a':
                if (matchesAhead(3, "pos;")) {
                    consumeChars(6);
                    textBuffer.append('\'');
                    return;
                } else if (matchesAhead(3, "mp;")) {
                    consumeChars(5);
                    textBuffer.append('&');
                    return;
                }
                break;
            case 'q':
                if (matchesAhead(3, "uot;")) {
                    consumeChars(6);
                    textBuffer.append('\"');
                    return;
                }
                break;
            case 'g':
                if (matchesAhead(3, "t;")) {
                    consumeChars(4);
                    textBuffer.append(">");
                    return;
                }
                break;
            case 'l':
                if (matchesAhead(3, "t;")) {
                    consumeChars(4);
                    textBuffer.append("<");
                    return;
                }
                break;
            case '#':
                // '&#x' takes three characters before the hex digits and '&#' takes two before the
                // decimal digits; the digit parsers consume the closing ';' themselves.
                if (lookAhead(3) == 'x') {
                    consumeChars(3);
                    int ch = parseHexCharRef();
                    append(ch);
                } else {
                    consumeChars(2);
                    int ch = parseDecimalCharRef();
                    append(ch);
                }
                return;
            default:
                break;
        }
        // An unknown name ends up here. After the report only the '&' is consumed, so the letters
        // that follow are scanned as ordinary text.
        reportUnexpected("illegal entity reference", lookAhead(2), "&amp;, &gt;, &lt;, &apos;, or a character reference");
        input.consume();
    }

    private int parseHexCharRef() {
        // Accumulates in a long so that a value past Integer.MAX_VALUE can be detected; for
        // example, '41;' gives 4, then 16 * 4 + 1 = 65.
        long value = 0;
        int c = lookAhead(1);
        // The do-while requires at least one digit: for '&#x;' the first character is ';', which
        // takes the error branch, is consumed, and yields '?'.
        do {
            int d;
            if (c >= '0' && c <= '9') {
                d = c - '0';
            } else if (c >= 'a' && c <= 'f') {
                d = c - 'a' + 10;
            } else if (c >= 'A' && c <= 'F') {
                d = c - 'A' + 10;
            } else {
                reportUnexpected("illegal hexadecimal character reference", c, "one of 0 to 9, A to F, or ;");
                input.consume();
                return '?';
            }
            input.consume();
            value = 16 * value + d;
            if (value > Integer.MAX_VALUE) {
                parseContext.addError(input.getLine(), input.getCharPositionInLine(), input.index(), "XQST0090",
                        "XML character reference to an illegal character, codepoint " + value);
            }
            c = lookAhead(1);
        } while (c != ';');
        // A codepoint that is not a valid XML character is reported but still returned, so the
        // caller appends it.
        if (!isValid((int) value)) {
            parseContext.addError(input.getLine(), input.getCharPositionInLine(), input.index(), "XQST0090",
                    "XML character reference to an illegal character, codepoint " + value);
        }
        // swallow final semicolon
        input.consume();
        return (int) value;
    }

    private int parseDecimalCharRef() {
        long value = 0;
        int c = lookAhead(1);
        // Each digit is consumed before the ';' check, so '65;' returns 65 with the semicolon
        // consumed; with no digits, as in '&#;', the loop is skipped.
        while (c >= '0' && c <= '9') {
            input.consume();
            value = 10 * value + (c - '0');
            if (value > Integer.MAX_VALUE) {
                parseContext.addError(input.getLine(), input.getCharPositionInLine(), input.index(), "XQST0090",
                        "XML character reference to an illegal character, codepoint " + value);
                // On overflow the remaining digits and the ';' stay in the input and are scanned
                // by the caller as content.
                return '?';
            }
            c = lookAhead(1);
            if (c == ';') {
                input.consume();
                if (!isValid((int) value)) {
                    parseContext.addError(input.getLine(), input.getCharPositionInLine(), input.index(), "XQST0090",
                            "XML character reference to an illegal character, codepoint " + value);
                }
                return (int) value;
            }
        }
        // Reached with no digits or with a non-digit before ';'; that character is consumed and
        // '?' stands for the reference.
        reportUnexpected("illegal character reference", c, "one of 0 to 9, or ;");
        input.consume();
        return '?';
    }

    /**
     * matchStart is a one-based look-ahead offset; 3 skips the '&' and the first letter, which the
     * caller has already switched on.
     */
    private boolean matchesAhead(int matchStart, String expected) {
        for (int i = 0; i < expected.length(); i++) {
            if (lookAhead(matchStart + i) != expected.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private XQToken scanElementContent() {
        // first is true only for the run's first character. There, '{', '}' and '<' produce their
        // own token; later in the run they end the text run and stay unconsumed for the next call.
        boolean first = true;
        boolean whitespace = true;
        contentloop:
        while (true) {
            int la = input.LA(1);
            switch (la) {
                case -1: // EOF
                    break contentloop;

                case '{':
                    // A doubled brace is an escape for one literal brace and counts as text.
                    if (input.LA(2) == '{') {
                        whitespace = false;
                        consumeChars(2);
                        textBuffer.append('{');
                        break;
                    } else if (first) {
                        input.consume();
                        // LCURLY leaves the mode at ELEM_CONTENT.
                        return makeToken(XQueryParser.LCURLY);
                    } else {
                        break contentloop;
                    }

                case '}':
                    if (input.LA(2) == '}') {
                        whitespace = false;
                        consumeChars(2);
                        textBuffer.append('}');
                        break;
                    } else if (first) {
                        // A lone '}' is reported but still returned as RCURLY.
                        error("Unexpected character '}'");
                        input.consume();
                        return makeToken(XQueryParser.RCURLY);
                    } else {
                        break contentloop;
                    }

                case '&':
                    whitespace = false;
                    parseEntityReference();
                    break;

                case '<':
                    if (first) {
                        XQToken tok;
                        // Each of these checks looks only at look-ahead before matching, so a null
                        // return without an error leaves the '<' for the next check.
                        if ((tok = scanCData()) != null) {
                            return tok;
                        }
                        if ((tok = scanComment()) != null) {
                            return tok;
                        }
                        if ((tok = scanProcessingInstruction()) != null) {
                            return tok;
                        }
                        // Any other '<' opens a tag: '</' gives CLOSE_TAG, otherwise OPEN_TAG is
                        // returned, and the mode becomes ELEM_TAG.
                        input.consume();
                        state = State.ELEM_TAG;
                        if (lookAhead(1) == '/') {
                            input.consume();
                            return makeToken(XQueryParser.CLOSE_TAG);
                        } else {
                            return makeToken(XQueryParser.OPEN_TAG);
                        }
                    } else {
                        break contentloop;
                    }

                case 0x9:
                case 0xA:
                case 0xD:
                case ' ':
                    // whitespace is appended to the buffer, but may not be the only thing in the text section
                    textBuffer.append((char) la);
                    input.consume();
                    break;

                default:
                    whitespace = false;
                    // Invalid characters are reported, consumed and left out of the text.
                    if (!isValid(la)) {
                        reportUnexpected("illegal character in XML content", la, null);
                    } else {
                        textBuffer.append((char) la);
                    }
                    input.consume();
                    break;
            }
            first = false;
        }
        // Character and entity references count as text even when they decode to whitespace, so
        // '&#32;' yields CONTENT_TEXT.
        if (whitespace) {
            return makeTextToken(XQueryParser.CONTENT_WS);
        } else {
            return makeTextToken(XQueryParser.CONTENT_TEXT);
        }
    }

    /**
     * Called with '<' at LA(1). All nine characters of '<![CDATA[' are checked before anything is
     * consumed.
     */
    private XQToken scanCData() {
        if (lookAhead(2) != '!') {
            return null;
        }
        if (lookAhead(3) != '[') {
            return null;
        }
        if (lookAhead(4) != 'C') {
            return null;
        }
        if (lookAhead(5) != 'D') {
            return null;
        }
        if (lookAhead(6) != 'A') {
            return null;
        }
        if (lookAhead(7) != 'T') {
            return null;
        }
        if (lookAhead(8) != 'A') {
            return null;
        }
        if (lookAhead(9) != '[') {
            return null;
        }
        // Six characters are consumed here, and the loop's consumes of 'T', 'A' and '[' reach the
        // content; for '<![CDATA[]]>' the loop stops right after '[' because ']]>' follows.
        consumeChars(6);
        do {
            input.consume();
            if (lookAhead(1) == -1) {
                error("unexpected end of file within CDATA section");
                return null;
            }
        } while (lookAhead(1) != ']'
                || lookAhead(2) != ']'
                || lookAhead(3) != '>');
        // First char is not consumed
        consumeChars(3);
        // The token text is the raw slice, including '<![CDATA[' and ']]>', because makeToken
        // ignores textBuffer.
        return makeToken(XQueryParser.CDATA);
    }

    /**
     * Uses the same scheme as scanCData: '<!--' is checked, three characters are consumed, and the
     * loop consumes the second '-', so '<!---->' stops at once on '-->'.
     */
    private XQToken scanComment() {
        if (lookAhead(2) != '!') {
            return null;
        }
        if (lookAhead(3) != '-') {
            return null;
        }
        if (lookAhead(4) != '-') {
            return null;
        }
        consumeChars(3);
        do {
            input.consume();
            if (lookAhead(1) == -1) {
                error("unexpected end of file within XML comment");
                return null;
            }
        } while (lookAhead(1) != '-' || lookAhead(2) != '-' || lookAhead(3) != '>');
        // First char is not consumed
        consumeChars(3);
        return makeToken(XQueryParser.DirCommentConstructor);
    }

    /**
     * Requires '<?' followed by an NCName target. A target followed directly by '?>' ends the
     * instruction; otherwise whitespace must separate the target from the content, which runs to
     * the first '?>'.
     */
    private XQToken scanProcessingInstruction() {
        if (lookAhead(2) != '?') {
            return null;
        }
        consumeChars(2);

        int la = lookAhead(1);
        // scan PITarget
        if (!isNCNameStart(la)) {
            // When this error is reported, '<?' has already been consumed and null is returned.
            reportUnexpected("unexpected character within processing instruction NCName", la, null);
            return null;
        }
        input.consume();
        while (isNCName(lookAhead(1))) {
            input.consume();
        }
        if (lookAhead(1) == '?' && lookAhead(2) == '>') {
            consumeChars(2);
            return makeToken(XQueryParser.DirPIConstructor);
        }
        if (!isWhitespace(lookAhead(1))) {
            reportUnexpected("error within processing instruction", lookAhead(1), "whitespace");
            return null;
        }
        do {
            input.consume();
            if (lookAhead(1) == -1) {
                error("unexpected end of file within XML comment");
                return null;
            }
        } while (lookAhead(1) != '?' || lookAhead(2) != '>');
        consumeChars(2);
        return makeToken(XQueryParser.DirPIConstructor);
    }

    private XQToken scanElementTag() {
        // In tag mode each call returns one token; a prefixed name such as 'a:b' comes out as
        // NCName, COLON, NCName.
        int la = input.LA(1);
        switch (la) {
            case -1: // EOF
                return XQToken.NONE;

            case '=':
                input.consume();
                return makeToken(XQueryParser.EQ);

            case ':':
                input.consume();
                return makeToken(XQueryParser.COLON);

            case '/':
                if (input.LA(2) != '>') {
                    // A '/' not followed by '>' is reported and consumed, and the null return
                    // makes nextXQToken scan again.
                    reportUnexpected("Lone slash in XML tag", input.LA(2), "/>");
                    input.consume();
                    return null;
                }
                input.consume();
                input.consume();
                // never auto pop from state
                state = State.ELEM_CONTENT;
                return makeToken(XQueryParser.EMPTY_CLOSE_TAG);

            case '>':
                input.consume();
                // never auto pop from state
                state = State.ELEM_CONTENT;
                return makeToken(XQueryParser.GT);

            case '\"':
                // never auto pop from state
                state = State.QUOT_ATTR;
                input.consume();
                return makeToken(XQueryParser.QUOT);

            case '\'':
                // never auto pop from state
                state = State.APOS_ATTR;
                input.consume();
                return makeToken(XQueryParser.APOS);

            case 0x9:
            case 0xA:
            case 0xD:
            case ' ':
                // A run of whitespace becomes a single S token.
                do {
                    input.consume();
                } while (isWhitespace(input.LA(1)));
                return makeToken(XQueryParser.S);

            default:
                if (isNCNameStart(la)) {
                    input.consume();

                    la = input.LA(1);
                    while (la != -1 && isNCName(la)) {
                        input.consume();
                        la = input.LA(1);
                    }
                    return makeToken(XQueryParser.NCName);
                } else {
                    reportUnexpected("Illegal character within XML tag", la, null);
                    input.consume();
                    return null;
                }
        }
    }

    private void error(String message) {
        // Every lexer error here is XPST0003 at the current input position, not at the token
        // start.
        parseContext.addError(input.getLine(), input.getCharPositionInLine(), input.index(), "XPST0003", message);
    }

    private void reportUnexpected(String explanation, int got, String expected) {
        StringBuilder msg = new StringBuilder(explanation);
        msg.append(": ");
        // A value of -2 leaves the character part out of the message, and -1 means end of input.
        if (got == -2) {
            // do nothing
        } else if (got == -1) {
            msg.append("unexpected end of file");
        } else {
            msg.append("unexpected '");
            msg.append((char) got);
            msg.append('\'');
        }
        if (expected != null) {
            msg.append(", expected ");
            msg.append(expected);
        }
        error(msg.toString());
    }

    /**
     * apos selects the delimiter and is true for an apostrophe-delimited value. As in content
     * scanning, first decides whether a delimiter or brace is its own token or ends the run.
     */
    private XQToken scanAttributeValue(boolean apos) {
        boolean first = true;
        attributeloop:
        while (true) {
            int la = input.LA(1);
            switch (la) {
                case -1:
                    break attributeloop;

                case '\"':
                    // A doubled delimiter stands for one literal quote. The delimiter alone as the
                    // first character closes the value, emits QUOT and returns to ELEM_TAG. The
                    // other kind of quote is plain text.
                    if (!apos) {
                        if (lookAhead(2) == '\"') {
                            consumeChars(2);
                            textBuffer.append('\"');
                            break;
                        } else if (first) {
                            input.consume();
                            state = State.ELEM_TAG;
                            return makeToken(XQueryParser.QUOT);
                        } else {
                            break attributeloop;
                        }
                    } else {
                        input.consume();
                        textBuffer.append('\"');
                        break;
                    }

                case '\'':
                    if (apos) {
                        if (lookAhead(2) == '\'') {
                            consumeChars(2);
                            textBuffer.append('\'');
                            break;
                        } else if (first) {
                            input.consume();
                            state = State.ELEM_TAG;
                            return makeToken(XQueryParser.APOS);
                        } else {
                            break attributeloop;
                        }
                    } else {
                        input.consume();
                        textBuffer.append('\'');
                        break;
                    }

                case '{':
                    if (input.LA(2) == '{') {
                        consumeChars(2);
                        textBuffer.append('{');
                        break;
                    } else if (first) {
                        input.consume();
                        return makeToken(XQueryParser.LCURLY);
                    } else {
                        break attributeloop;
                    }

                case '}':
                    if (input.LA(2) == '}') {
                        consumeChars(2);
                        textBuffer.append('}');
                        break;
                    } else if (first) {
                        error("unexpected closing curly brace '}' in attribute content");
                        input.consume();
                        return makeToken(XQueryParser.RCURLY);
                    } else {
                        break attributeloop;
                    }

                case '<':
                    // Falls through to default, where '<', being a valid character, is appended
                    // after the report.
                    reportUnexpected("< not allowed in attribute value, escape with &lt;", la, null);
                    // fall-through

                default:
                    if (!isValid(la)) {
                        reportUnexpected("illegal character in attribute", la, null);
                    } else {
                        textBuffer.append((char) la);
                    }

                    input.consume();
                    break;

                // Placed after default, yet still matched for '&', because switch matching does
                // not depend on the order of the cases.
                case '&':
                    parseEntityReference();
                    break;
            }
            first = false;
        }
        // Attribute text is never split into whitespace and text, and end of input also ends the
        // run.
        return makeTextToken(XQueryParser.CONTENT_TEXT);
    }

    private XQToken makeToken(int type) {
        // The span runs from start to the last consumed index inclusive, and the text is the raw
        // input slice; line and column are read after consuming, so they mark the token's end.
        XQToken t = new XQToken(parseContext.getFileName(), input, type, Token.DEFAULT_CHANNEL, start, input.index() - 1);
        t.setLine(input.getLine());
        t.setCharPositionInLine(input.getCharPositionInLine());
        t.setText(input.substring(start, input.index() - 1));
        return t;
    }

    private XQToken makeTextToken(int type) {
        // Same span and position as makeToken, but the text is the decoded textBuffer.
        XQToken t = new XQToken(parseContext.getFileName(), input, type, Token.DEFAULT_CHANNEL, start, input.index() - 1);
        t.setLine(input.getLine());
        t.setCharPositionInLine(input.getCharPositionInLine());
        t.setText(textBuffer.toString());
        return t;
    }

    /**
     * Requests this scanner to store the current state and set the state to default ElementTag mode.
     */
    public void saveState() {
        stateStack.add(state);
        state = State.ELEM_TAG;
    }

    public void restoreState() {
        // On an empty stack, with no matching saveState, this throws IndexOutOfBoundsException
        // from ArrayList.remove.
        state = stateStack.remove(stateStack.size() - 1);
    }

    private boolean isValid(int c) {
        // XML11 selects Xerces' XML 1.1 tables, and any other version uses XML 1.0.
        if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11) {
            return XML11Char.isXML11Valid(c);
        } else {
            return XMLChar.isValid(c);
        }
    }

    private boolean isNCNameStart(int c) {
        // LA returns -1 at end of input, which is rejected before reaching Xerces.
        if (c < 0) {
            return false;
        } else if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11) {
            return XML11Char.isXML11NCNameStart(c);
        } else {
            return XMLChar.isNCNameStart(c);
        }
    }

    private boolean isNCName(int c) {
        if (c < 0) {
            return false;
        } else if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11) {
            return XML11Char.isXML11NCName(c);
        } else {
            return XMLChar.isNCName(c);
        }
    }

    private boolean isWhitespace(int c) {
        if (c < 0) {
            return false;
        } else if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11) {
            return XML11Char.isXML11Space(c);
        } else {
            return XMLChar.isSpace(c);
        }
    }

    @Override
    public XQToken nextToken() {
        // ANTLR's TokenSource entry point, which returns the same token as nextXQToken.
        return nextXQToken();
    }
}
