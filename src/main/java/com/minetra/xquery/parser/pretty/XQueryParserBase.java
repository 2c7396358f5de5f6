package com.minetra.xquery.parser.pretty;

import com.minetra.xquery.parser.XQToken;
import com.minetra.xquery.parser.XQueryXMLLexer;
import com.minetra.xquery.parser.XQTokenStream;
import com.minetra.xquery.parser.ParseContext;
import com.minetra.xquery.parser.XQueryLexer;
import com.minetra.xquery.parser.XQueryTokenNames;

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

public class XQueryParserBase extends DebugParser {
  XQueryParserBase(TokenStream input, DebugEventListener dbg) {
    super(input, dbg);
    // A DebugTokenStream wraps the real stream, and unwrapping it reaches the XQTokenStream used
    // for offsets, token lookup and lexer switching. Any other stream type fails the cast.
    if (input instanceof DebugTokenStream) {
      tokens = (XQTokenStream) ((DebugTokenStream) input).input;
    } else {
      tokens = (XQTokenStream) input;
    }
  }

  XQueryParserBase(TokenStream input, RecognizerSharedState state) {
    super(input, state);
    if (input instanceof DebugTokenStream) {
      tokens = (XQTokenStream) ((DebugTokenStream) input).input;
    } else {
      tokens = (XQTokenStream) input;
    }
  }

  @SuppressWarnings({"unchecked"})
  @Override
  public String getTokenErrorDisplay(Token t) {
    String ret = super.getTokenErrorDisplay(t);
    // EOF gets a fixed display, so its type is never used as an index into the token name table.
    if (t.getType() == Token.EOF) {
      return "<EOF>";
    }
    String typeName = XQueryTokenNames.tokenNames[t.getType()];
    return ret + " (" + typeName + ")";
  }

  protected boolean backtracking;

  /** Overridden to report an error to the ParseContext */
  public void displayRecognitionError(String[] lexerTokenNames, RecognitionException e) {
    String msg = getErrorMessage(e, lexerTokenNames);
    final String xpst0003 = "XPST0003";
    // Reports at the exception's line and column, plus the token stream's current offset.
    errorReporter.addError(e.line, e.charPositionInLine, tokens.getOffset(), xpst0003, msg);
  }

  @SuppressWarnings({"unchecked"})
  @Override
  protected Object getMissingSymbol(IntStream in, RecognitionException e,
      int expectedTokenType, BitSet follow) {
    CommonToken missingSymbol = (CommonToken) super.getMissingSymbol(in, e, expectedTokenType, follow);
    // Wraps the conjured token as an XQToken, so it matches the type that reportErrorAtNext casts
    // lookahead tokens to.
    return new XQToken(null, missingSymbol);
  }

  public void reportError(XQToken t, String message) {
    errorReporter.addError(t, "XPST0003", message);
  }

  public void reportErrorWithCode(XQToken t, String code, String message) {
    errorReporter.addError(t, code, message);
  }

  public void reportErrorAtNext(String code, String message) {
    // Reports at the lookahead token, the next one not yet consumed.
    errorReporter.addError((XQToken) input.LT(1), code, message);
  }

  protected void onToken(XQToken t) {
    // this is a hook for subclasses
  }

  protected void checkQNameWhitespace(XQToken n1, XQToken colon, XQToken n2) {
    // A null colon means an unprefixed name, so there is nothing to check. Otherwise whitespace
    // before the colon and whitespace before the local part are each reported, so one name can
    // yield two errors.
    if (colon == null) {
      return;
    }
    XQToken ws = colon.getHiddenPredecessor();
    if (ws != null) {
      reportError(ws, "whitespace not allowed within QNames " + tokens.toString(n1, n2));
    }
    ws = n2.getHiddenPredecessor();
    if (ws != null) {
      reportError(ws, "whitespace not allowed within QNames " + tokens.toString(n1, n2));
    }
  }

  protected String firstWord(String t) {
    // Ignores the first two and last two characters, skips whitespace, then returns the following
    // run of non-whitespace. For example, on "xx  foo bar yy" the contents end at index 12, the
    // whitespace ends at 4 and the word spans 4 to 7, giving "foo".
    int startQName = 2;
    int endContents = t.length() - 2;
    while (startQName < endContents && XML11Char.isXML11Space(t.charAt(startQName))) {
      startQName++;
    }
    int endQName = startQName;
    while (endQName < endContents && !XML11Char.isXML11Space(t.charAt(endQName))) {
      endQName++;
    }
    return t.substring(startQName, endQName);
  }

  private String remainderAfterFirstWord(String t) {
    int endQName = 2;
    int endContents = t.length() - 2;
    while (endQName < endContents && XML11Char.isXML11Space(t.charAt(endQName))) {
      endQName++;
    }
    while (endQName < endContents && !XML11Char.isXML11Space(t.charAt(endQName))) {
      endQName++;
    }
    // When the word reaches the end of the contents, no separator is left, so the remainder is
    // empty. In the example above the word ends at 7, so the result spans 8 to 12, "bar ".
    if (endQName + 1 > endContents) {
      return "";
    }
    return t.substring(endQName + 1, endContents);
  }

  protected String trimmedRemainder(String t) {
    String s = remainderAfterFirstWord(t);
    return s.trim();
  }

  protected String getCommentText(XQToken t) {
    // Strips four leading and three trailing characters, then reports double hyphens or a trailing
    // hyphen but still returns the content.
    String comment = t.getText().substring(4, t.getText().length() - 3);
    if (comment.contains("--")) {
      reportError(t, "illegal XML comment, must not contain two adjacent hyphens ('--').");
    }
    if (comment.endsWith("-")) {
      reportError(t, "illegal XML comment, must not contain end with a hyphen ('-').");
    }
    return comment;
  }

  protected String getPragmaContent(Token tok) {
    // strips a 9 character prefix and a 3 character suffix from the token text
    return tok.getText().substring(9, tok.getText().length() - 3);
  }

  protected String getPragmaName(XQToken tok) {
    return firstWord(tok.getText());
  }

  protected String getPragmaRemainder(XQToken tok) {
    return remainderAfterFirstWord(tok.getText());
  }

  protected void checkOperatorWhitespace(XQToken token) {
    // Applies only when no whitespace precedes the operator. It looks at the token directly before
    // by index and reports if that token is a numeric literal or a name.
    if (token != null && token.getHiddenPredecessor() == null) {
      XQToken before = tokens.getTokenAt(token.getTokenIndex() - 1);
      switch (before.getType()) {
      case XQueryParser.DecimalLiteral:
      case XQueryParser.DoubleLiteral:
      case XQueryParser.IntegerLiteral:
      case XQueryParser.NCName:
      case XQueryParser.QNAME:
        errorReporter.addError(token, "XPST0003", "whitespace is required before div, idiv and mod operators");
        break;
      }
    }
  }

  /**
   * Saves the XML lexer state and switches the token stream to the XML lexer.
   * @return always true
   */
  public boolean markXmlLexer() {
    // Saving before switching lets rewindXmlLexer restore the XML lexer to this point.
    xmlLexer.saveState();
    tokens.setTokenSource(xmlLexer);
    return true;
  }

  /**
   * Switches the token stream back to the main lexer and restores the XML lexer state.
   * @return always true
   */
  public boolean rewindXmlLexer() {
    tokens.setTokenSource(lexer);
    xmlLexer.restoreState();
    return true;
  }

  /**
   * Switches the token stream to the main lexer.
   * @return always true
   */
  public boolean releaseLexer() {
    // Unlike rewindXmlLexer, this switch leaves the XML lexer's state as it is.
    tokens.setTokenSource(lexer);
    return true;
  }

  /**
   * Switches the token stream to the XML lexer.
   * @return always true
   */
  public boolean releaseXmlLexer() {
    tokens.setTokenSource(xmlLexer);
    return true;
  }

  private XQTokenStream tokens;
  /**
   * Receives every reported error and must be set before parsing, since each error path calls it.
   */
  private ParseContext errorReporter;

  protected XQueryXMLLexer xmlLexer;
  protected XQueryLexer lexer;

  public void setErrorReporter(ParseContext errorReporter) {
    this.errorReporter = errorReporter;
  }

  public void setLexer(XQueryLexer lexer) {
    this.lexer = lexer;
  }

  public void setXmlLexer(XQueryXMLLexer xmlLexer) {
    this.xmlLexer = xmlLexer;
  }

}
