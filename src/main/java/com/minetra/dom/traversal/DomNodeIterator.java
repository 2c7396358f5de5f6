package com.minetra.dom.traversal;

import com.minetra.core.util.WeakLinkedList;
import com.minetra.dom.DomNode;
import com.minetra.kernel.Session;
import com.minetra.kernel.SessionLocal;

import java.util.Collection;

import org.w3c.dom.DOMException;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * The {@link DomNodeIterator} allows one to represent a flattened view of a document tree.
 * It has a pointer to the current node.  You may move this pointer with the {@link
 * #nextNode()} and {@link #previousNode()} methods.
 * <P>
 * When an iterator is created, the current is the root node.  When the root
 * node is first iterated, the root itself is returned.
 */

public class DomNodeIterator extends DomNodeNavigator implements NodeIterator
{

  /**
   * Live iterators per session. A node removal can then move the reference node of each one; see
   * notifyNodeIterators.
   */
  private final static SessionLocal<Collection<DomNodeIterator>> ITERATORS = SessionLocal.newSessionLocal();

  private DomNode refNode;
  private boolean isDetached;
  /**
   * False until the first nextNode, so that call returns the root itself rather than the node
   * after it.
   */
  private boolean forward = false;

  public DomNodeIterator( final DomNode root,
                          final long whatToShow,
                          final NodeFilter nodeFilter,
                          final boolean expandEntityReferences )
  {
    super( root, whatToShow, nodeFilter, expandEntityReferences );
    refNode = root;
    // An iterator over a null root starts detached and is never registered.
    isDetached = ( root == null );
    setEventListener();
  }

  /**
   * Only collapsed entity references hide children here, so for the iterator FILTER_REJECT acts
   * like FILTER_SKIP.
   */
  @Override
  protected boolean hideChildren( final DomNode node )
  { return hasCollapsedEntityReferences( node ); }

  @Override
  public DomNode nextNode()
  {
    if( isDetached )
    {
      throw new DOMException( DOMException.INVALID_STATE_ERR, "Node iterator is detached" );
    }
    DomNode node;
    // On a change of direction the reference node is returned again if it is valid, since the
    // position lies between nodes.
    if( !forward )
    {
      forward = true;
      if( isValid( refNode ) )
      { return refNode; }
    }
    // search the next node
    node = searchNext( refNode );
    // At the end refNode stays on the last node, so previousNode can still walk back.
    if( node != null )
    {
      refNode = node;
    }

    return node;
  }

  @Override
  public DomNode previousNode()
  {
    if( isDetached )
    {
      throw new DOMException( DOMException.INVALID_STATE_ERR, "Node iterator is detached" );
    }
    DomNode node;
    if( forward )
    { // change direction
      forward = false;
      if( isValid( refNode ) )
      {
        return refNode;
      }
    }
    node = searchPrevious( refNode );
    if( node != null )
    {
      refNode = node;
    }

    return node;
  }

  /**
   * Moves refNode off a node being removed. Going forward, it moves to the node before it in
   * document order. Going backward, it moves to the next node past its subtree; if none exists, it
   * switches to forward and takes the node before it. It reads the removed node's siblings and
   * parent, so it must run while that node is still linked.
   */
  private void setRefNode( final DomNode removedNode )
  {
    DomNode node = removedNode;
    if( forward )
    { // moving forward: the reference becomes the node before the removed one
      refNode = getPreviousNode( node );
    } else
    {
      node = getNextNodeUpwards( node );
      if( node == null )
      { // no more siblings found
        // from now on traverse in the forward direction
        forward = true;
        setRefNode( removedNode );
      } else
      {
        refNode = node;
      }
    }
  }

  @Override
  public void detach()
  {
    if( !isDetached )
    {
      isDetached = true;
      unregisterNodeIterator( root.getSession(), this );
    }
  }

  private void setEventListener()
  {
    if( !isDetached )
    {
      registerNodeIterator( root.getSession(), this );
    }
  }

  public void notify( final DomNode removedNode )
  {
    // check current node and move up the tree to see if it has to be set
    // due to the removal of a node. Stop checking when the root has
    // been reached. The order of the stop condition is of importance.
    DomNode node = refNode;
    // refNode moves only when it is the removed node or lies inside its subtree.
    while( node != null )
    {
      if( node.equals( root ) )
      { // removal occurs out of the root subtree
        break;
      } else if( node.equals( removedNode ) )
      {
        setRefNode( node );
        break;
      }
      node = node.getOwnerNode();
    }
  }

  private static void registerNodeIterator( final Session session, final DomNodeIterator iterator )
  {
    Collection<DomNodeIterator> list = ITERATORS.get( session );
    if( list == null )
    {
      list = new WeakLinkedList<>();
      ITERATORS.set( session, list );
    }
    list.add( iterator );
  }

  private static void unregisterNodeIterator( final Session session, final DomNodeIterator iterator )
  {
    final Collection<DomNodeIterator> list = ITERATORS.get( session );
    if( list != null )
    {
      list.remove( iterator );
    }
  }

  public static void notifyNodeIterators( final DomNode removedNode )
  {
    final Collection<DomNodeIterator> list = ITERATORS.get( removedNode.getSession() );
    if( list != null && !list.isEmpty() )
    {
      for(final DomNodeIterator iter : list)
      {
        // Entries can come back null from the collection and are skipped.
        if( iter != null )
        {
          iter.notify( removedNode );
        }
      }
    }
  }

}
