package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;
import com.minetra.dom.DomLocation;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraQueryResultIf;
import com.minetra.xpath.SListIterator;
import com.minetra.xpath.SortedUniqueDoubleList;
import com.minetra.xpath.QName2;
import com.minetra.xpath.SList;
import com.minetra.xpath.SingleNodeSet;
import com.minetra.xpath.XPathException;
import com.minetra.xpath.XPathExpressionBase;
import com.minetra.xpath.NodeSetResult;
import com.minetra.xpath.XPathObject;
import com.minetra.xpath.XPathUtil;
import com.minetra.xpath.parser.TokenSourceWithLookahead;
import com.minetra.xpath.parser.XPathLexer;
import com.minetra.xpath.parser.XPathParser;
import com.minetra.xpath.parser.XPathTokenFilter;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.TokenSource;
import org.w3c.dom.Node;

/**
 * An XPath or XPointer query that is parsed once and can be evaluated more than once.
 */
public class XPathQuery
{
  /** A string containing the query expression */
  private String expression;

  /**
   * The expression converted to a tree to be able to evaluate the query more
   * than once
   */
  private XPathExpressionBase parsedQuery;

  /**
   * Constructs a query instance
   * 
   * @param queryExpression a string containing the query expression
   */
  public XPathQuery( String queryExpression )
  {
    this.expression = queryExpression;
  }

  /**
   * Parses the queryExpression and stores them into a tree for later reuse.
   * 
   * @param xpointer Indicates whether we are parsing an XPointer expression or
   *          an XPath expression.
   * @throws MinetraException if the XPath expression can not be parsed.
   */
  private void parseQuery( boolean xpointer )
  {
    // Parsing happens once. A later call with a different xpointer flag reuses the first tree, and
    // a tree given through setParsedQuery is never reparsed.
    if ( parsedQuery == null )
    {
      // Create a lexer for the expression
      final XPathLexer lexer = new XPathLexer( new ANTLRStringStream( expression ) );
      // wrap the lexer in a token source
      final TokenSource source = new XPathTokenFilter( new TokenSourceWithLookahead( lexer ) );
      // create a token stream based on the token source
      final CommonTokenStream stream = new CommonTokenStream( source );
      // create parser and pass the token stream
      final XPathParser parser = new XPathParser( stream, xpointer );
      // commence parsing
      try
      {
        this.parsedQuery = parser.parseQuery();
      }
      catch ( final RecognitionException re )
      {
        final String msg = parser.getErrorMessage( re, XPathParser.tokenNames );
        throw new MinetraException( 1001, re, msg );
      }
      catch ( final XPathException xe )
      {
        throw new MinetraException( 1001, xe, xe
                .getMessage() );
      }
      // The collected names are kept so their namespaces can be bound again on every evaluation.
      this.parsedQuery.setNames( parser.getCollectedNames() );
    }
  }

  /**
   * Bind the prefixed local names (element names and attribute names) in an
   * XPath or XPointer expression to namespace Uri's, using the active
   * namespace bindings.
   * 
   * @param names a list of names
   * @param context Provides the context for the evaluation, i.e. the current
   *          set of active namespace prefixes.
   * @throws MinetraException if a name could not bound to a namespace Uri
   */
  private void bindNamespaces( SList names, QueryContext context )
  {
    try
    {
      if ( names != null )
      {
        final SListIterator nameIterator = names.begin();
        while ( nameIterator.hasMoreElements() )
        {
          final QName2 name = (QName2)nameIterator.nextElement();
          final String prefix = name.getPrefix();
          // Unprefixed names are left unchanged. The prefix must not be null.
          if ( !prefix.equals( "" ) )
          {
            final String namespaceUri = context.getNamespaceUri( prefix );
            if ( namespaceUri == null )
            {
              throw new MinetraException( 1013, prefix );
            }
            // The URI is written into the shared parsed tree, so each evaluation overwrites the
            // bindings with those of its own context.
            name.setNamespaceUri( namespaceUri );
          }
        }
      }
    }
    catch ( final XPathException xe )
    {
      throw new MinetraException( 2, xe );
    }
  }

  /**
   * Checks that the DOM root object given in the QueryContext is an ancestor
   * or self of the context node given to evaluate().
   * 
   * @param contextNode a Node as specified in the evaluate() method
   * @param context a QueryContext object as specified in the evaluate() method
   * @throws MinetraException if contextNode is not in the DOMobject given by the
   *           QueryContext object.
   */
  private void checkContext( Node contextNode, QueryContext context )
  {
    Assert.paramNotNull( context, "context" );
    // The root must be an ancestor-or-self of the context node. Both are cast to DomNode, so other
    // Node implementations fail with ClassCastException.
    if ( !XPathUtil.isAncestorOrSelf( (DomNode)context.getRoot(), (DomNode)contextNode ) )
    {
      throw new MinetraException( 1010 );
    }
  }

  /**
   * Evaluates the XPath expression, parsing it first if needed.
   * 
   * @param contextNode The node in the database that is used as a start
   *          location for a query. This node is also used as the current
   *          context for the XPath query evaluation.
   * @param context Provides the context for the evaluation.
   * @param xpointer Indicates whether we are evaluating an XPointer expression
   *          or an XPath expression.
   * @return An MinetraQueryResultIf object. This object holds information about the
   *         XPath evaluation, e.g. resultSet, evaluation XPath type.
   * @throws MinetraException if the XPath expression can not be parsed.
   */
  MinetraQueryResultIf evaluate( Node contextNode, QueryContext context, boolean xpointer )
  {
    // Order matters: names must be bound before setContext and evaluate. Parse failures raise 1001
    // and evaluation failures raise 1007.
    checkContext( contextNode, context );
    parseQuery( xpointer );
    bindNamespaces( parsedQuery.getNames(), context );
    final DomNode absoluteRoot = (DomNode)context.getRoot();
    // Context position is 1, and the context set holds only the context node.
    parsedQuery.setContext( context, (DomLocation)contextNode, 1,
            new SingleNodeSet( (DomLocation)contextNode ), absoluteRoot );
    try
    {
      XPathObject result = parsedQuery.evaluate();
      // Results of type 1 are rebuilt over a NodeListSet, which QueryResult.getLocationSetValue
      // casts to.
      if ( result.getType() == 1 )
      {
        result = new NodeSetResult( SortedUniqueDoubleList.create( result.toNodeSet() ) );
      }
      return new QueryResult( result );
    }
    catch ( final XPathException xpe )
    {
      throw new MinetraException( 1007, xpe );
    }
  }

  /**
   * Evaluates the XPath expression as a plain XPath (not XPointer) query.
   * 
   * @param contextNode The node in the database that is used as a start
   *          location for a query. This node is also used as the current
   *          context for the XPath query evaluation.
   * @param context Provides the context for the evaluation.
   * @return An object that implements the MinetraQueryResultIf interface.
   *         This object holds information about the XPath evaluation, e.g.
   *         resultSet, evaluation XPath type.
   * @throws MinetraException if the XPath expression can not be parsed.
   */
  public MinetraQueryResultIf execute( Node contextNode, QueryContext context )
  {
    return evaluate( contextNode, context, false );
  }

  /**
   * Used by XPointer evaluation to set an already parsed query.
   * 
   * @param query The parsed query.
   */
  void setParsedQuery( XPathExpressionBase query )
  {
    // Once set, parseQuery skips parsing, and namespace binding uses the names stored in this
    // tree.
    this.parsedQuery = query;
  }
}
