package com.minetra.xDB_10_5_11;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraQueryResultIf;
import com.minetra.xpath.IdFunction2;
import com.minetra.xpath.IdFunction3;
import com.minetra.xpath.NamespaceBinding;
import com.minetra.xpath.XPointerPartExpression;
import com.minetra.xpath.parser.XPointerParser;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;

public final class XPointerEvaluator
{

  private XPointerEvaluator()
  {
    // UTILITY
  }

  /**
   * Evaluates an XPointer expression. The parts of the expression are tried in
   * order; the result of the first part that finds a location is returned.
   * 
   * @param expression The raw text expression for the XPointer query
   * @param contextNode The context node that is used as the current context in
   *          the dynamic context for the XPointer query evaluation.
   * @param context Provides the context for the evaluation.
   * @return An MinetraQueryResultIf object. This object holds information
   *         about the XPath evaluation, e.g. resultSet, evaluation XPath type.
   * @throws MinetraException if the expression can not be parsed or if no
   *           location is found
   */
  @SuppressWarnings("unchecked")
  public static MinetraQueryResultIf evaluate( String expression, Node contextNode,
          QueryContext context )
  {
    Assert.paramNotNull( context, "context" );
    // Parsing runs before the reset and outside the try, so a parse failure leaves the context's
    // namespaces untouched and is not wrapped as 1012.
    final ArrayList parsedQuery = XPointerParser.parseExpression( expression );
    // Bindings from an earlier evaluation are cleared, and "xml" is always bound to its fixed URI.
    context.resetNamespaces();
    context.addNamespace( "xml", "http://www.w3.org/XML/1998/namespace" );
    XPathQuery xpathQuery = null;
    try
    {
      for ( final Iterator parts = parsedQuery.iterator(); parts.hasNext(); )
      {
        final Object nextPart = parts.next();
        if ( nextPart instanceof XPathQuery )
        {
          xpathQuery = (XPathQuery)nextPart;
        }
        else if ( nextPart instanceof IdFunction3 )
        {
          xpathQuery = new XPathQuery( "" );
          xpathQuery.setParsedQuery( (IdFunction3)nextPart );
        }
        else if ( nextPart instanceof XPointerPartExpression )
        {
          xpathQuery = new XPathQuery( "" );
          xpathQuery.setParsedQuery( (XPointerPartExpression)nextPart );
        }
        else if ( nextPart instanceof IdFunction2 )
        {
          xpathQuery = new XPathQuery( "" );
          xpathQuery.setParsedQuery( (IdFunction2)nextPart );
        }
        else if ( nextPart instanceof NamespaceBinding )
        {
          final NamespaceBinding nsDecl = (NamespaceBinding)nextPart;
          // A declaration of the "xml" prefix is ignored, so it cannot be rebound.
          if ( !nsDecl.getPrefix().equals( "xml" ) )
          {
            context.addNamespace( nsDecl.getPrefix(), nsDecl.getNamespaceURI() );
          }
        }
        // xpathQuery keeps its last value, so after a namespace part the previous query part is
        // evaluated again with the new binding.
        if ( xpathQuery != null )
        {
          final MinetraQueryResultIf queryResult = xpathQuery.evaluate( contextNode, context,
                  true );
          final MinetraLocationIteratorIf locations = queryResult.getLocationSetValue();
          // The first part with at least one location wins. Parts that find nothing fall through
          // to the next part.
          if ( locations.size() > 0 )
          {
            return queryResult;
          }
        }
      }
    }
    catch ( final Exception e )
    {
      throw new MinetraException( 1012, e );
    }
    // No part found a location.
    throw new MinetraException( 1012 );
  }
}
