/*
 * Wraps an XPath or XPointer expression, parses it once into a ParsedExpression and evaluates it
 * against a DOM node. execute always runs checkContext, parse, resolvePrefixes, bind and evaluate
 * in that order, then wraps the value in an XPointerQueryResult. A parsed form set through
 * setParsedQuery skips the text parse entirely.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomNode;
import com.minetra.dom.DomNode;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraQueryResultIf;
import com.minetra.xpath.LocationList;
import com.minetra.xpath.NameEnumeration;
import com.minetra.xpath.NodeContext;
import com.minetra.xpath.NodeRelations;
import com.minetra.xpath.NodeSetValue;
import com.minetra.xpath.ParsedExpression;
import com.minetra.xpath.QualifiedName;
import com.minetra.xpath.SList;
import com.minetra.xpath.XPathException;
import com.minetra.xpath.XPathValue;
import com.minetra.xpath.parser.LexerTokenSource;
import com.minetra.xpath.parser.XPathLexer;
import com.minetra.xpath.parser.XPathParser;
import com.minetra.xpath.parser.XPathTokenSource;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.TokenSource;
import org.w3c.dom.Node;

/**
 * Representation of a minetra query to be executed by the core.
 */
public class XPointerQuery {

  private String queryExpression;
  /**
   * Cached after the first parse and reused by later executions, so the xpointer flag only affects
   * the parse that fills it.
   */
  private ParsedExpression parsedQuery;

  /**
   * Create a query to be used wherever the core
   * expects a query.
   *
   * @param queryExpression
   */
  public XPointerQuery(String queryExpression) {
    this.queryExpression = queryExpression;
  }

  private void parse(boolean xpointer) {
    if (parsedQuery == null) {
      CharStream stream = new ANTLRStringStream(queryExpression);
      XPathLexer lexer = new XPathLexer(stream);
      TokenSource tokenStream = new XPathTokenSource(new LexerTokenSource(lexer));
      CommonTokenStream commonTokenStream = new CommonTokenStream(tokenStream);
      XPathParser parser = new XPathParser(commonTokenStream, xpointer);
      try {
        parsedQuery = parser.parseExpression();
      } catch (RecognitionException re) {
        String msg = parser.getErrorMessage(re, XPathParser.tokenNames);
        throw new MinetraException(1001, re, msg);
      } catch (XPathException xe) {
        throw new MinetraException(1001, xe, xe.getMessage());
      }
      // The qualified names the parser collected are attached here so resolvePrefixes can bind
      // them before each evaluation.
      parsedQuery.setQNames(parser.getQNames());
    }
  }

  private void resolvePrefixes(SList names, XPathContext context) {
    try {
      if (names != null) {
        NameEnumeration nameIterator = names.elements();
        while (nameIterator.hasMoreElements()) {
          QualifiedName name = (QualifiedName) nameIterator.nextElement();
          String prefix = name.getPrefix();
          // Unprefixed names get no namespace lookup. A prefix with no binding in the context
          // fails with 1013, naming the prefix.
          if (!prefix.equals("")) {
            String namespaceUri = context.lookupNamespaceUri(prefix);
            if (namespaceUri == null) {
              throw new MinetraException(1013, prefix);
            }
            // The URI is written into the cached parsed tree, so every execution rebinds the names
            // against its own context.
            name.setNamespaceUri(namespaceUri);
          }
        }
      }
    } catch (XPathException xe) {
      throw new MinetraException(2, xe);
    }
  }

  private void checkContext(Node contextNode, XPathContext context) {
    Assert.paramNotNull(context, "context");
    // Both nodes must be DomNode instances, otherwise the casts throw ClassCastException. A
    // context node outside the absolute root's subtree fails with 1010.
    if (!NodeRelations.isAncestorOrSelf((DomNode) context.getAbsoluteRoot(),
                                              (DomNode) contextNode)) {
      throw new MinetraException(1010);
    }
  }

  MinetraQueryResultIf execute(Node contextNode, XPathContext context, boolean xpointer) {
    checkContext(contextNode, context);
    parse(xpointer);
    resolvePrefixes(parsedQuery.getQNames(), context);
    DomNode absoluteRoot = (DomNode) context.getAbsoluteRoot();
    // Binding comes after prefix resolution, so the evaluation sees namespace URIs already set.
    parsedQuery.bind(context, (DomNode) contextNode, 1,
        new NodeContext((DomNode) contextNode), absoluteRoot);
    try {
      Object o = parsedQuery.evaluate();
      // A value of type 1 is rewrapped as a NodeSetValue over a LocationList built from its raw
      // value, which is the form XPointerQueryResult.getLocationSetValue reads.
      if (((XPathValue) o).getType() == 1) {
        o =
 new NodeSetValue(
            LocationList.from(((XPathValue) o).getRawValue()));
      }
      return new XPointerQueryResult((XPathValue) o);
    } catch (XPathException xpe) {
      throw new MinetraException(1007, xpe);
    }
  }

  /**
   * Evaluate with just a context node and a XPath context object.
   *
   * @param contextNode
   * @param context
   * @return <p>
   *         The result of the evaluation of the{@link MinetraQueryResultIf} with the specified
   *         contextNode.
   *         </p>
   * @throws MinetraException
   *                if the context node is not within the context's absolute root, or the
   *                query fails.
   */
  public MinetraQueryResultIf evaluate(Node contextNode, XPathContext context) {
    // Runs with the xpointer flag off, which only matters if the query has not been parsed yet.
    return execute(contextNode, context, false);
  }

  void setParsedQuery(ParsedExpression parsedQuery) {
    this.parsedQuery = parsedQuery;
  }
}
