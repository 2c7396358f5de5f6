/*
 * Builds the two DOM traversal objects for a given root node. The root is checked for null first,
 * then handed to a new DomNodeIterator or DomTreeWalker along with the show mask, filter and
 * entity-expansion flag.
 */
package com.minetra.dom.traversal;

import com.minetra.dom.DomNode;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;

public class DomDocumentTraversal implements DocumentTraversal
{

  // contrary to the apidocs we return in case root is null a 
  // DOMException with an exception code of NOT_SUPPORTED_ERR
  @Override
  public DomNodeIterator createNodeIterator( final Node root,
                                             final int whatToShow,
                                             final NodeFilter nodeFilter,
                                             final boolean entityReferenceExpansion )
  {
    if( root == null )
    {
      throw new DOMException( DOMException.NOT_SUPPORTED_ERR,
                              "Creating a NodeIterator with root node null is not allowed" );
    }

    // The root must be a DomNode, or the cast throws ClassCastException. The int whatToShow widens
    // to long, so SHOW_ALL (0xFFFFFFFF, i.e. -1) becomes a long with every bit set and still
    // matches each node-type flag.
    return new DomNodeIterator( ( DomNode ) root, whatToShow, nodeFilter, entityReferenceExpansion );
  }

  @Override
  public DomTreeWalker createTreeWalker( final Node root,
                                         final int whatToShow,
                                         final NodeFilter nodeFilter,
                                         final boolean entityReferenceExpansion )
  {
    if( root == null )
    {
      throw new DOMException( DOMException.NOT_SUPPORTED_ERR,
                              "Creating a TreeWalker with root node null is not allowed" );
    }

    // The same cast and widening apply here, and the new walker starts with the root as its
    // current node.
    return new DomTreeWalker( ( DomNode ) root, whatToShow, nodeFilter, entityReferenceExpansion );
  }

}
