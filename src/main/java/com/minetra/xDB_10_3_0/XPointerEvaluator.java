package com.minetra.xDB_10_3_0;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraQueryResultIf;
import com.minetra.xpath.ElementPointer;
import com.minetra.xpath.NamespaceDeclaration;
import com.minetra.xpath.ShorthandPointer;
import com.minetra.xpath.XPointerSchemeExpression;
import com.minetra.xpath.parser.XPointerParser;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * XPointer evaluation utility.
 *
 */
public final class XPointerEvaluator {
    
  private XPointerEvaluator() {
  }

  /**
   * Evaluate a xpointer with the provided context and XPathContext object. The
   * default namespace uri = prefix association <code>"xml"</code> is already
   * defined. Example use:
   *
   * <pre><code>
   * String xpointer = &quot;xpointer(//element[@attribute='value'])&quot;;
   * MinetraQueryResultIf result = XPointerEvaluator.evaluateXPointer(xpointer,
   *         aDocument, aContext);
   * short resultType = result.getType();
   * </code></pre>
   */
  public static MinetraQueryResultIf evaluateXPointer(String expression, Node contextNode,
          XPathContext context) {
    Assert.paramNotNull(context, "context");
    // Parts are tried in order; the first whose result holds at least one location is returned.
    ArrayList parsedQuery = XPointerParser.parseParts(expression);
    // clear the namespace bindings declared peviously
    context.clearNamespaces();
    // declare the default XML namespace.
    context.declareNamespace("xml", "http://www.w3.org/XML/1998/namespace");
    XPointerQuery xpathQuery = null;
    try {
    for (Iterator queryIterator = parsedQuery.iterator(); queryIterator.hasNext();) {
      Object nextQuery = queryIterator.next();
      if (nextQuery instanceof XPointerQuery) {
        xpathQuery = (XPointerQuery) nextQuery;
      } else if (nextQuery instanceof ShorthandPointer) {
        xpathQuery = new XPointerQuery("");
        xpathQuery.setParsedQuery((ShorthandPointer) nextQuery);
      } else if (nextQuery instanceof ElementPointer) {
        xpathQuery = new XPointerQuery("");
        xpathQuery.setParsedQuery((ElementPointer) nextQuery);
      } else if (nextQuery instanceof XPointerSchemeExpression) {
        xpathQuery = new XPointerQuery("");
        xpathQuery.setParsedQuery((XPointerSchemeExpression) nextQuery);
      } else if (nextQuery instanceof NamespaceDeclaration) {
        NamespaceDeclaration nsDecl = (NamespaceDeclaration) nextQuery;
        if (!nsDecl.getPrefix().equals("xml"))
          context.declareNamespace(nsDecl.getPrefix(), nsDecl.getNamespaceURI());
      }
      // xpathQuery is not reset after each part, so a namespace part that follows a query runs
      // that query again with the new binding in place.
      if (xpathQuery != null) {
        // Found a xpath query, lets find out if there is anything at this moment:
        MinetraQueryResultIf queryResult = xpathQuery.execute(contextNode, context, true);
        MinetraLocationIteratorIf locations = queryResult.getLocationSetValue();
        if (locations.size() > 0)
          return queryResult;
      }
    }
    } catch (Exception e) {
      // Every failure, including MinetraExceptions from execution, is rethrown as 1012.
      throw new MinetraException(1012, e);  
    }
    // Reached when no part produced any location, including when there are no parts.
    throw new MinetraException(1012);
  }
}
