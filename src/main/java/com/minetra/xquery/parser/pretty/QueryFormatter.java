/*
 * Formats an XQuery string by parsing it into a tree of RuleNode and TokenNode objects and then
 * walking that tree recursively. The static format method builds a fresh formatter around a
 * PrettyWriter, calls parse to get the tree, and then calls formatRule on the root. formatRule
 * dispatches on the rule name to a registered RuleHandler, or just formats the children when no
 * handler is registered. Tokens reach the writer through formatToken and writeSeparator, which
 * decide the spacing and the span class for each token. Several mutable fields are shared by all
 * handlers and carry context between sibling and nested rules, so handlers save and restore them
 * around their children.
 */
package com.minetra.xquery.parser.pretty;

import com.google.common.collect.Maps;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.query.interfaces.XQueryPrettyPrinter;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.xquery.parser.NewlineNormalizingStream;
import com.minetra.xquery.parser.ParseContext;
import com.minetra.xquery.parser.ParseTreeAdaptor;
import com.minetra.xquery.parser.XQueryTokenStream;
import com.minetra.xquery.parser.XQueryXMLLexer;
import com.minetra.xquery.parser.XQueryLexer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.antlr.runtime.RecognitionException;

/**
 * Query formatter.
 * Use strict indentation everywhere.
 * in complex syntax constructs: when possible put simple expressions on one line; otherwise break lines
 */
public final class QueryFormatter
{
  /**
   * Every piece of output goes through this writer; handlers call indent/unindent and
   * pushTabMark/popTabMark in matching pairs around child formatting.
   */
  private final PrettyWriter out;
  /**
   * Filled once in the constructor; formatRule falls back to formatting the children of any rule
   * whose name has no entry here.
   */
  private final HashMap<String, RuleHandler> ruleHandlers = Maps.newHashMap();

  /**
   * Used by writeSeparator: while this is null, no automatic or pending space is written, which is
   * how ClearContextRule and ClauseRule suppress a space.
   */
  private TokenNode lastToken;
  /**
   * Forces one space before the next separated token, overriding the allowsSpace tables, but only
   * once some token has already been written.
   */
  boolean pendingSpace;
  /**
   * True inside a direct constructor; writeSeparator then adds no spaces and tokens carry no
   * keyword or operator span.
   */
  boolean inMarkup;
  /**
   * Set by TextRule so that tokens accumulate in pendingText instead of being written one by one.
   */
  private boolean inRawText;
  /**
   * A one-shot flag that drops the very next separator; writeSeparator returns before consuming it
   * while inMarkup is true.
   */
  boolean skipSpace;
  /**
   * True between an element-open token and its close token; markup tokens are buffered into
   * pendingText while it is set.
   */
  boolean inXmlText;
  /**
   * Holds buffered raw token text until flushText writes it out and clears it.
   */
  private String pendingText = "";

  /**
   * Token text made only of letters and hyphens gets the keyword span, and anything else gets the
   * operator span; for example "return" is a keyword and "<=" is an operator.
   */
  private static final Pattern KEYWORD_PATTERN = Pattern.compile("[A-Za-z-]+");

  /**
   * Format a query in a pretty easy to read form.
   *
   * @param query the query
   * @return the formatted query
   */
  public static String format(String query)
  {
    // Delegates to the two-argument format with no formatter options.
    return format(query, Collections.<XQueryPrettyPrinter.FormatterOption, Object>emptyMap());
  }

  /**
   * Format a query in a pretty easy to read form.
   *
   * @param query the query
   * @param parameters map containing formatter options and their values
   * @return the formatted query
   */
  public static String format(String query, Map<XQueryPrettyPrinter.FormatterOption, ? extends Object> parameters)
  {
    StringWriter writer = new StringWriter();
    // The StringWriter collects the final text, while the PrettyWriter wrapping it receives the
    // caller's options.
    PrettyWriter filter = new PrettyWriter(writer, parameters);

    // A new instance is created per call because the formatting state fields are never reset.
    QueryFormatter prettyPrinter = new QueryFormatter(filter);
    try {
      ParseNode tree = parse(query, prettyPrinter);
      prettyPrinter.formatRule((RuleNode) tree);
      // The final newline and flush come before toString, so any output the filter still holds
      // reaches the StringWriter.
      filter.newline(false);
      filter.flush();
      return writer.toString();
    }
    catch (RecognitionException e) {
      throw new MinetraXQueryInternalException(null, e, "unexpected recognition exception");
    }
    catch (IOException e) {
      throw new MinetraException(2006, e, "IO error when trying to format an XQuery");
    }
    catch (MinetraException e) {
      // Rethrown unchanged so that the broader RuntimeException handler below does not rewrap it.
      throw e;
    }
    catch (RuntimeException e) {
      // Any other runtime failure during parsing or formatting is reported as a parse exception.
      throw new MinetraXQueryParseException(null, null, e, "Pretty printing failed");
    }
  }

  /**
   * Both lexers share one NewlineNormalizingStream and one ParseContext, and the parser builds its
   * tree through a ParseTreeBuilder that is handed this formatter.
   */
  private static ParseNode parse(String text, QueryFormatter pp) throws RecognitionException
  {
    NewlineNormalizingStream source = new NewlineNormalizingStream(text, MinetraXQueryCompilerIf.XMLVersion.XML11);
    ParseContext parseContext = new ParseContext("query", MinetraXQueryCompilerIf.XMLVersion.XML11);
    XQueryLexer lexer = new XQueryLexer(source);
    lexer.setParseContext(parseContext);
    XQueryXMLLexer xmlLexer = new XQueryXMLLexer(source, parseContext);
    XQueryTokenStream tokenStream = new XQueryTokenStream(lexer);
    ParseTreeBuilder builder = new ParseTreeBuilder(pp);
    QueryParser2 parser = new QueryParser2(tokenStream, builder);
    parser.setTreeAdaptor(new ParseTreeAdaptor(parseContext));
    parser.setLexer(lexer);
    parser.setXmlLexer(xmlLexer);
    parser.setParseContext(parseContext);
    // Errors recorded in the ParseContext become the thrown exception only after parseQuery
    // returns, and the built tree is then discarded.
    parser.parseQuery();
    ParseNode tree = builder.getRoot();
    if (parseContext.hasErrors()){
      throw parseContext.getParseException();
    }
    return tree;
  }

  /**
   * Private so that instances are created only by format; it registers every handler before any
   * formatting happens.
   */
  private QueryFormatter(PrettyWriter out)
  {
    this.out = out;
    // BlockRule(true) places the clause on its own lines and indents whatever follows its leading
    // tokens.
    ruleHandlers.put("thenClause", new BlockRule(true));
    ruleHandlers.put("elseClause", new BlockRule(true));
    ruleHandlers.put("tryClause", new BlockRule(true));
    ruleHandlers.put("catchClause", new BlockRule(true));
    ruleHandlers.put("elementBody", new RuleHandler()
    {
      @Override
      public void apply(RuleNode rule) throws IOException
      {
        // A single child of token type 52 stays inline; any other body puts each child on its own
        // indented line.
        boolean contentOnly = rule.children.size() == 1 && rule.children.get(0).getType() == 52;
        if (contentOnly){
          formatChildren(rule);
        }
        else {
          out.indent();
          for (ParseNode t : rule.children) {
            out.newline(false);
            formatNode(t);
            out.newline(false);
          }
          out.unindent();
        }
      }
    });
    ruleHandlers.put("pathExpr", new RuleHandler()
    {
      @Override
      public void apply(RuleNode rule) throws IOException
      {
        // Scans only the leading tokens up to the first rule child: a token of type 260 or 261
        // there forces a space before the path, even though allowsSpaceBefore refuses those types.
        boolean insertWS = false;
        for (ParseNode r : rule.children) {
          if (!r.isToken()){
            break;
          }
          if (r.getType() == 260 || r.getType() == 261){
            insertWS = true;
            break;
          }
        }
        if (insertWS){
          pendingSpace = true;
        }
        formatChildren(rule);
        // A trailing token of type 260 forces a space after the path as well.
        if (rule.children.size() > 0){
          ParseNode last = rule.children.get(rule.children.size() - 1);
          if (last.getType() == 260){
            pendingSpace = true;
          }
        }
      }
    });
    ruleHandlers.put("paramList", new RuleHandler()
    {
      @Override
      public void apply(RuleNode rule) throws IOException
      {
        // The tab mark brackets the whole parameter list so that its lines can align to it.
        out.pushTabMark();
        formatChildren(rule);
        out.popTabMark();
      }
    });
    ruleHandlers.put("functionCall", new RuleHandler()
    {
      @Override
      public void apply(RuleNode rule) throws IOException
      {
        // Expects at least one child. The first child is written before the mark is pushed, and
        // the mark is popped just before a child of type 245 is formatted.
        Iterator<ParseNode> it = rule.children.iterator();
        formatNode(it.next());
        out.pushTabMark();
        while (it.hasNext()) {
          ParseNode next = it.next();
          if (next.getType() == 245){
            out.popTabMark();
          }
          formatNode(next);
        }
      }
    });
    ruleHandlers.put("directConstructor", new RuleHandler()
    {
      @Override
      public void apply(RuleNode rule) throws IOException
      {
        // inMarkup is saved and restored so that nested constructors leave the outer state intact;
        // a leading space is written only when entering markup from code.
        boolean backup = inMarkup;
        if (!inMarkup){
          out.characters(" ");
        }
        out.addSpanOpen("xq-xml");
        inMarkup = true;
        for (ParseNode t : rule.children) {
          int type = t.getType();
          // Type 246 met while collecting element text ends the collection and flushes the buffer
          // before that token; element-open types start collecting.
          if (inXmlText && type == 246){
            inXmlText = false;
            flushText();
          }
          else if (!inXmlText && isElementOpen(type)){
            inXmlText = true;
          }
          formatNode(t);
          // An element-close token flushes the buffered text after it has been appended.
          if (isElementClose(type)){
            inXmlText = false;
            flushText();
          }
        }
        inMarkup = backup;
        out.addSpanClose();
      }
    });
    ruleHandlers.put("dirAttribute", new RuleHandler()
    {
      @Override
      public void apply(RuleNode rule) throws IOException
      {
        // An explicit space is needed before each attribute because writeSeparator adds none while
        // inMarkup is true.
        out.characters(" ");
        formatChildren(rule);
      }
    });
    ruleHandlers.put("elemEnclosedExpr", new RuleHandler()
    {
      @Override
      public void apply(RuleNode rule) throws IOException
      {
        // Leaving markup for an embedded expression: the buffered text is flushed, the xml span is
        // closed, and the first inner token gets no leading space. The text and markup state is
        // then restored and the span reopened.
        flushText();
        out.addSpanClose();
        skipSpace = true;
        inMarkup = false;
        boolean xmlText = inXmlText;
        inXmlText = false;
        formatChildren(rule);
        inXmlText = xmlText;
        out.addSpanOpen("xq-xml");
        inMarkup = true;
      }
    });

    // rules that reset the previous token while formatting their children
    ruleHandlers.put("argumentList", new ClearContextRule());
    ruleHandlers.put("kindTest", new ClearContextRule());
    ruleHandlers.put("sequenceType", new ClearContextRule());

    // FLWOR
    ruleHandlers.put("initialClause", new ClauseRule());
    // ListRule keeps each binding clause's head on one line and lays out the remaining parts on
    // indented lines.
    ruleHandlers.put("forClauseExt", new ListRule());
    ruleHandlers.put("letClauseExt", new ListRule());
    ruleHandlers.put("someExt", new ListRule());
    ruleHandlers.put("everyExt", new ListRule());
    // These clauses get their own lines without extra indentation, while the return clause also
    // indents its content.
    ruleHandlers.put("whereClause", new BlockRule(false));
    ruleHandlers.put("orderByClause", new BlockRule(false));
    ruleHandlers.put("groupByClause", new BlockRule(false));
    ruleHandlers.put("countClause", new BlockRule(false));
    ruleHandlers.put("returnClause", new BlockRule(true));

    // The delimiters (first and last child) stay at the outer level and everything between them is
    // indented.
    ruleHandlers.put("enclosedExpr", new ChildrenIndentRule());
    ruleHandlers.put("enclosedExprOpt", new ChildrenIndentRule());
    ruleHandlers.put("qNameOrIdent", new TextRule());
    ruleHandlers.put("constrQNameOrIdent", new TextRule());
    ruleHandlers.put("constrNCName", new TextRule());
    ruleHandlers.put("funcName", new TextRule()
    {
      @Override
      public void apply(RuleNode rule) throws IOException
      {
        // The function name is buffered by TextRule and flushed inside the xq-function span.
        out.addSpanOpen("xq-function");
        super.apply(rule);
        out.addSpanClose();
      }
    });
    ruleHandlers.put("literal", new TextRule()
    {
      @Override
      public void apply(RuleNode rule) throws IOException
      {
        out.addSpanOpen("xq-literal");
        super.apply(rule);
        out.addSpanClose();
      }
    });
    ruleHandlers.put("ncName", new TextRule());
  }

  boolean hasRule(String ruleName)
  {
    // hasRule and ruleNames expose the registered rule names; keySet is a live view of the handler
    // map.
    return ruleHandlers.containsKey(ruleName);
  }

  Set<String> ruleNames()
  {
    return ruleHandlers.keySet();
  }

  /**
   * writeSeparator adds an automatic space only when allowsSpaceAfter(lastToken) and
   * allowsSpaceBefore(next) are both true; for example, a previous token of type 24 never gets a
   * space after it.
   */
  boolean allowsSpaceBefore(TokenNode t)
  {
    switch(t.token.getType()){
      case 40:
      case 41:
      case 43:
      case 169:
      case 237:
      case 245:
      case 254:
      case 260:
      case 261: return false;
      default: return true;
    }
  }

  boolean allowsSpaceAfter(TokenNode t)
  {
    switch(t.token.getType()){
      case 24:
      case 40:
      case 41:
      case 82:
      case 169:
      case 176:
      case 204:
      case 260:
      case 261: return false;
      default: return true;
    }
  }

  final boolean isElementOpen(int type)
  {
    // Used by the directConstructor handler to start buffering element text.
    return type == 177 || type == 38;
  }

  final boolean isElementClose(int type)
  {
    // Used by the directConstructor handler to stop buffering and flush after the token.
    return type == 143 || type == 95;
  }

  final void flushText() throws IOException
  {
    out.characters(pendingText);
    pendingText  = "";
  }

  void formatRule(RuleNode tree) throws IOException
  {
    // Dispatches on the rule name: a registered handler takes over, otherwise children are
    // formatted in order.
    RuleHandler rule = ruleHandlers.get(tree.ruleName);
    if (rule == null){
      formatChildren(tree);
    }
    else {
      rule.apply(tree);
    }
  }

  private void formatChildren(RuleNode tree) throws IOException
  {
    for (ParseNode t : tree.children) {
      formatNode(t);
    }
  }

  private void formatNode(ParseNode t) throws IOException
  {
    if (t.isToken()){
      formatToken((TokenNode) t);
    }
    else {
      formatRule((RuleNode) t);
    }
  }

  private void formatToken(TokenNode t) throws IOException
  {
    String text = t.token.getText();
    // Tokens with null text are skipped entirely and leave lastToken unchanged.
    if (text == null){
      return;
    }
    switch(t.token.getType()) {
      // Types 53 and 246 are never printed; they produce only a line break, and only when their
      // raw text contains a newline, without updating lastToken.
      case 53:
      case 246:
        if (t.token.getRawText().indexOf('\n') != -1){
          breakLine();
        }
        break;
      // A token of type 316 is written as a comment in its own span and counts as the last token
      // for spacing.
      case 316:
        writeSeparator(t);
        out.addSpanOpen("xq-comment");
        out.comment(t.token.getRawText());
        out.addSpanClose();
        lastToken = t;
        break;
      default:
        writeSeparator(t);
        // Spans are applied only outside markup and raw text. Markup outside element text is
        // written directly, and everything else (raw text, or element text inside markup) is
        // buffered.
        if (!inRawText && !inMarkup) {
          if (KEYWORD_PATTERN.matcher(text).matches()) {
            out.addSpanOpen("xq-keyword");
            out.characters(t.token.getRawText());
            out.addSpanClose();
          }
          else {
            out.addSpanOpen("xq-operator");
            out.characters(t.token.getRawText());
            out.addSpanClose();
          }
        }
        else if(!inRawText && !inXmlText) {
          out.characters(t.token.getRawText());
        }
        else {
          pendingText  = pendingText + t.token.getRawText();
        }
        lastToken = t;
    }
  }

  private void writeSeparator(TokenNode t) throws IOException
  {
    // The order of checks matters: markup suppresses everything, then skipSpace consumes itself,
    // then pendingSpace outranks the token-type tables.
    if (inMarkup){
      return;
    }
    if (skipSpace){
      skipSpace = false;
      return;
    }
    if (pendingSpace) {
      pendingSpace = false;
      if (lastToken != null) {
        out.characters(" ");
      }
    }
    else if (lastToken != null && allowsSpaceAfter(lastToken) && allowsSpaceBefore(t)) {
      out.characters(" ");
    }
  }

  private void breakLine() throws IOException
  {
    out.newline(false);
  }

  /**
   * Handlers are inner classes, so they share and modify the formatter's state fields.
   */
  abstract class RuleHandler
  {
    public abstract void apply(RuleNode rule) throws IOException;
  }

  /**
   * Let format prepare for text elements that must be output literally.
   */
  class TextRule extends RuleHandler
  {
    @Override
    public void apply(RuleNode rule) throws IOException
    {
      // inRawText is restored afterwards, and the buffer is flushed only by the outermost text
      // rule outside element text; a TextRule nested inside another leaves flushing to the outer
      // one.
      boolean backup = inRawText;
      inRawText = true;
      formatChildren(rule);
      inRawText = backup;
      if (!inRawText && !inXmlText) {
        flushText();
      }
    }
  }

  /**
   * Put the rule on a new line; optionally indent the content.
   */
  private final class BlockRule extends RuleHandler
  {
    /**
     * When true, content starting at the first rule child is indented on a new line; when false,
     * children are formatted inline.
     */
    private final boolean indentAfterTokens;

    BlockRule(boolean indentAfterTokens)
    {
      this.indentAfterTokens = indentAfterTokens;
    }

    @Override
    public void apply(RuleNode tree) throws IOException
    {
      // Tokens before the first rule child stay on the clause line. Once indentation starts it
      // covers every later child, tokens included, and it is undone only if it happened.
      breakLine();
      boolean beforeRule = true;
      if (indentAfterTokens) {
        for (ParseNode t : tree.children) {
          if (beforeRule && !t.isToken()) {
            out.indent();
            out.addBreak();
            beforeRule = false;
          }
          if (t.isToken()) {
            formatToken((TokenNode) t);
          }
          else {
            formatRule((RuleNode) t);
          }
        }
        if (!beforeRule) {
          out.unindent();
        }
      }
      else {
        formatChildren(tree);
      }
      breakLine();
    }
  }

  private final class ChildrenIndentRule extends RuleHandler
  {
    @Override
    public void apply(RuleNode rule) throws IOException
    {
      // Needs at least two children, since the first and last are written outside the indentation.
      assert rule.children.size() >= 2;
      formatNode(rule.children.get(0));
      out.indent();
      for (int i = 1; i < rule.children.size() - 1; i++) {
        formatNode(rule.children.get(i));
      }
      out.unindent();
      formatNode(rule.children.get(rule.children.size() - 1));
    }
  }

  /**
   * Split the rule in one line for the main expression, and another line for each extension.
   */
  private final class ListRule extends RuleHandler
  {
    @Override
    public void apply(RuleNode rule) throws IOException
    {
      // Children up to and including the first type-43 token stay on the first line. The rest go
      // on a new line indented twice, and the child after each type-148 or type-42 token gets a
      // third indent level.
      Iterator<ParseNode> it = rule.children.iterator();
      while (it.hasNext()){
        ParseNode next = it.next();
        if (next.getType() == 43){
          formatNode(next);
          break;
        }
        formatNode(next);
      }
      out.indent();
      out.indent();
      out.newline(false);
      while (it.hasNext()){
        ParseNode next = it.next();
        formatNode(next);
        if (next.getType() == 148 || next.getType() == 42){
          out.indent();
          formatNode(it.next());
          out.unindent();
        }
      }
      out.unindent();
      out.unindent();
      out.newline(false);
    }
  }

  private final class ClearContextRule extends RuleHandler
  {
    @Override
    public void apply(RuleNode rule) throws IOException
    {
      Iterator<ParseNode> it = rule.children.iterator();
      while (it.hasNext()){
        ParseNode next = it.next();
        // Clearing lastToken before a type-176 child means no space precedes it, because
        // writeSeparator writes nothing while lastToken is null.
        if (next.getType() == 176){
          lastToken = null;
        }
        formatNode(next);
      }
    }
  }

  /**
   * Special rule to impement tabulation marks.
   */
  private final class ClauseRule extends RuleHandler
  {
    @Override
    public void apply(RuleNode rule) throws IOException
    {
      // Only the first type-148 or type-42 child sets a tab mark. A space is written and lastToken
      // is cleared so no second space follows, and the next child is indented. The mark is popped
      // once, after all children.
      breakLine();
      Iterator<ParseNode> it = rule.children.iterator();
      //Align the continuation lines and print the used TabStops
      boolean marked = false;
      while(it.hasNext()){
        ParseNode next = it.next();
        formatNode(next);
        if (!marked && (next.getType() == 148 || next.getType() == 42)){
          marked = true;
          out.characters(" ");
          lastToken = null;
          out.pushTabMark();
          out.indent();
          formatNode(it.next());
          out.unindent();
        }
      }
      if (marked){
        out.popTabMark();
      }
      breakLine();
    }
  }
}
