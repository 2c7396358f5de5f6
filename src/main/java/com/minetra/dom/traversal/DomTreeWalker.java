package com.minetra.dom.traversal;

import com.minetra.dom.DomNode;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * The {@link org.w3c.dom.traversal.TreeWalker} object is used to navigate a document tree or
 * subtree.
 * <P>
 * A {@link org.w3c.dom.traversal.TreeWalker} may start at any of the nodes in a document.
 * <P>
 * The currentNode variable has to be checked for null : if it is null this means that the
 * treewalker is in an invalid state.
 */

/*
 * Nodes rejected by the filter are left out together with their subtrees. Nodes that are
 * skipped by the filter or not shown by the whatToShow mask are left out, but their
 * children are still considered. Sibling searches may move up through such left-out
 * parents, but never above the root.
 */

public class DomTreeWalker extends DomNodeNavigator implements TreeWalker
{

    /**
     * Field initializers run after the superclass constructor, so this picks up the root set
     * there.
     */
    private DomNode currentNode = root;

    public DomTreeWalker( final DomNode root,
                            final long whatToShow,
                            final NodeFilter nodeFilter,
                            final boolean expandEntityReferences )
    {
        super( root, whatToShow, nodeFilter, expandEntityReferences );
    }

    @Override
    public int getWhatToShow()
    { return super.getWhatToShow(); }

    @Override
    public NodeFilter getFilter()
    { return super.getFilter(); }

    @Override
    public boolean getExpandEntityReferences()
    { return super.getExpandEntityReferences(); }

    @Override
    public DomNode getRoot()
    { return super.getRoot(); }

    @Override
    public DomNode getCurrentNode()
    { return currentNode; }

    // contrary to the apidocs we return in case currentNode is null a DOMException with
    // an exception code of NOT_SUPPORTED_ERR
    @Override
    public void setCurrentNode( final Node currentNode )
    {
        if( currentNode == null )
        {
            throw new DOMException( DOMException.NOT_SUPPORTED_ERR,
                                    "Setting the currentNode to null is not allowed" );
        }
        // Any DomNode is accepted; it need not lie inside root or be valid. Other Node types fail
        // this cast.
        this.currentNode = ( DomNode ) currentNode;
    }

    /**
     * Climbs to the nearest valid ancestor, passing ancestors that are skipped, rejected or not
     * shown. Returns null from root, and when an invalid root is reached.
     */
    private DomNode getParentNode( DomNode aNode )
    {
        if( aNode == null )
        {
            return null;
        }
        // the trivial end condition: stop looking for a node if the aNode is root
        if( aNode.equals( root ) )
        {
            return null;
        }

        // Search parent node until the parent is valid.
        final DomNode parentNode = aNode.getOwnerNode();
        if( parentNode == null || isValid( parentNode ) )
        {
            return parentNode;
        } else
        {
            return getParentNode( parentNode );
        }
    }

    @Override
    public DomNode parentNode()
    {
        if( getCurrentNode() == null )
        {
            return null;
        }
        final DomNode parentNode = getParentNode( currentNode );
        if( parentNode != null ) // otherwise old node position stays
        {
            currentNode = parentNode;
        }
        return parentNode;
    }

    /**
     * Logical first child: the first accepted and shown node below aRootNode. It descends through
     * children that are skipped or not shown, and passes rejected children together with their
     * subtrees. Returns null for a rejected node or a collapsed entity reference.
     */
    private DomNode getFirstChild( final DomNode aRootNode )
    {
        if( ( aRootNode == null ) || isRejected( aRootNode )
            || hasCollapsedEntityReferences( aRootNode ) )
        {
            return null;
        }
        final DomNode aNode = aRootNode.getFirstChild();
        if( aNode == null )
        {
            return null;
        }
        final short filterValue = getFilterValue( aNode );
        if( ( filterValue == NodeFilter.FILTER_SKIP ) || !isShown( aNode ) )
        {
            // the node itself is left out, but its children are considered
            if( hasCollapsedEntityReferences( aNode ) )
            {
                return getNextSibling( aNode ); // collapsed entity has no children to
                // process
            }
            // descend into the children of the left-out node
            final DomNode firstchildOfNode = getFirstChild( aNode );

            if( firstchildOfNode == null ) // no child to be found
            {
                // A left-out child without usable descendants gives way to its siblings. That
                // search may climb back out through left-out parents.
                return getNextSibling( aNode ); // get its sibling
            } else
            {
                return firstchildOfNode;
            }
        } else if( filterValue == NodeFilter.FILTER_REJECT )
        {
            // the branch is rejected: take the next sibling
            return getNextSibling( aNode );
        } else
        { // the node is accepted
            return aNode;
        }
    }

    @Override
    public DomNode firstChild()
    {
        if( getCurrentNode() == null )
        {
            return null;
        }
        final DomNode firstChild = insideOf( getFirstChild( currentNode ), currentNode );
        if( firstChild != null ) // otherwise old node position stays
        {
            currentNode = firstChild;
        }
        return firstChild;
    }

    /**
     * Mirror of getFirstChild, working backwards from the last child.
     */
    private DomNode getLastChild( final DomNode aRootNode )
    {
        if( ( aRootNode == null ) || isRejected( aRootNode )
            || hasCollapsedEntityReferences( aRootNode ) )
        {
            return null;
        }
        final DomNode aNode = aRootNode.getLastChild();
        if( aNode == null )
        {
            return null;
        }
        final short filterValue = getFilterValue( aNode );
        if( ( filterValue == NodeFilter.FILTER_SKIP ) || !isShown( aNode ) )
        {
            // the node itself is left out, but its children are considered
            if( hasCollapsedEntityReferences( aNode ) )
            {
                return getPreviousSibling( aNode ); // collapsed entity has no children to
                // process
            } else
            { // find its siblings
                final DomNode lastChildOfNode = getLastChild( aNode );
                if( lastChildOfNode == null ) // no child to be found--> check sibling
                {
                    return getPreviousSibling( aNode );
                } else
                {
                    return lastChildOfNode;
                }
            }
        } else if( filterValue == NodeFilter.FILTER_REJECT )
        {
            // the branch is rejected: take the previous sibling
            return getPreviousSibling( aNode );
        } else
        { // the node is accepted
            return aNode;
        }
    }

    @Override
    public DomNode lastChild()
    {
        // getLastChild returns null for a null node, so an invalid walker needs no separate check.
        final DomNode lastChild = insideOf( getLastChild( currentNode ), currentNode );
        if( lastChild != null ) // otherwise old node position stays
        {
            currentNode = lastChild;
        }
        return lastChild;
    }

    // Returns node if it lies below ancestor, otherwise null.
    private DomNode insideOf( final DomNode node, final DomNode ancestor )
    {
        for( DomNode parent = node == null ? null : node.getOwnerNode(); parent != null;
             parent = parent.getOwnerNode() )
        {
            if( parent.equals( ancestor ) )
            {
                return node;
            }
        }
        return null;
    }

    // aNode cannot be null
    private DomNode getSeparatedPreviousSibling( final DomNode aNode )
    {
        // Climbs only through parents that are skipped or not shown, since their children count as
        // children of the next visible ancestor. It stops at root and at a shown, unskipped
        // parent, even a rejected one.
        final DomNode parentOfNode = aNode.getOwnerNode();
        if( ( parentOfNode == null ) || root.equals( parentOfNode ) )
        {
            return null;
        } else
        {
            if( !isSkipped( parentOfNode ) && isShown( parentOfNode ) )
            {
                return null;
            } else
            {
                if( parentOfNode.getPreviousSibling() != null )
                {
                    return parentOfNode.getPreviousSibling();
                } else
                {
                    return getSeparatedPreviousSibling( parentOfNode );
                }
            }
        }
    }

    // Warning: method has a tailrecursive implementation which is bad !
    // aNode can never be null
    private DomNode getPreviousSibling( final DomNode aNode )
    {
        DomNode previousAnc = aNode.getPreviousSibling();
        if( previousAnc == null )
        {
            previousAnc = getSeparatedPreviousSibling( aNode );
            if( previousAnc == null )
            {
                return null;
            }
        }
        final short filterValue = getFilterValue( previousAnc );
        // A rejected node that is not shown also lands here. getLastChild returns null for it, so
        // its subtree is still left out.
        if( ( filterValue == NodeFilter.FILTER_SKIP ) || !isShown( previousAnc ) )
        {
            // the node itself is left out, but its children are considered (backwards)
            if( hasCollapsedEntityReferences( previousAnc ) )
            {
                return getPreviousSibling( previousAnc ); // collapsed entity has
                // no children to
                // process
            } else
            {
                // A left-out sibling stands in for its children, so its last logical child is the
                // previous sibling.
                final DomNode previousSiblingOfNode = getLastChild( previousAnc );
                if( previousSiblingOfNode != null )
                {
                    return previousSiblingOfNode;
                } else
                {
                    return getPreviousSibling( previousAnc );
                }
            }
        } else if( filterValue == NodeFilter.FILTER_REJECT )
        {
            // now we need to process its previoussiblings as well
            return getPreviousSibling( previousAnc );
        } else
        { // the node is accepted
            return previousAnc;
        }
    }

    @Override
    public DomNode previousSibling()
    {
        if( getCurrentNode() == null )
        {
            return null;
        }
        // The root has no siblings in the walker's view, even when it has them in the document.
        if( currentNode.equals( root ) )
        {
            return null;
        } else
        {
            final DomNode previousSibling = getPreviousSibling( currentNode );
            if( previousSibling != null ) // otherwise old node position stays
            {
                currentNode = previousSibling;// potential new valid currentnode
            }
            return previousSibling;
        }
    }

    /**
     * Forward counterpart of getSeparatedPreviousSibling.
     */
    private DomNode getSeparatedNextSibling( final DomNode aNode )
    {
        if( aNode == null )
        {
            return null;
        }
        final DomNode parentOfNode = aNode.getOwnerNode();

        if( ( parentOfNode == null ) || root.equals( parentOfNode ) )
        {
            return null;
        } else
        {
            // do only continue traversing upwards if the node's parent
            // is skipped or not shown
            if( !isSkipped( parentOfNode ) && isShown( parentOfNode ) )
            {
                return null;
            } else
            {
                // check siblings of its parent
                if( parentOfNode.getNextSibling() != null )
                {
                    return parentOfNode.getNextSibling();
                } else
                {
                    return getSeparatedNextSibling( parentOfNode ); // check
                    // the next parent
                }
            }
        }
    }

    // Warning: method has a tailrecursive implementation which is bad !
    private DomNode getNextSibling( final DomNode aNode )
    {
        DomNode nextAncSibling = aNode.getNextSibling();

        if( nextAncSibling == null )
        {
            nextAncSibling = getSeparatedNextSibling( aNode );
            if( nextAncSibling == null )
            {
                return null;
            }
        }
        final short filterValue = getFilterValue( nextAncSibling );
        if( ( filterValue == NodeFilter.FILTER_SKIP ) || !isShown( nextAncSibling ) )
        {
            // the node itself is left out: descend into its children
            final DomNode firstchildOfNode = getFirstChild( nextAncSibling );

            // getFirstChild returns null for a collapsed entity reference, so it falls through to
            // the siblings without its own check.
            if( firstchildOfNode == null ) // no child to be found
            {
                return getNextSibling( nextAncSibling ); // check its sibling
            } else
            {
                return firstchildOfNode;
            }
        } else if( filterValue == NodeFilter.FILTER_REJECT )
        {
            // the branch is rejected: take the next sibling
            return getNextSibling( nextAncSibling );
        } else
        { // the node is accepted
            return nextAncSibling;
        }
    }

    @Override
    public DomNode nextSibling()
    {
        if( getCurrentNode() == null )
        {
            return null;
        }
        if( root.equals( currentNode ) )
        {
            return null;
        } else
        {
            final DomNode nextSibling = getNextSibling( currentNode );
            if( nextSibling != null ) // otherwise old node position stays
            {
                this.currentNode = nextSibling;// potential new valid currentnode
            }
            return nextSibling;
        }
    }

    /**
     * Uses the inherited searchPrevious, where rejected nodes hide their subtrees and skipped or
     * not-shown nodes are passed over.
     */
    @Override
    public DomNode previousNode()
    {
        if( getCurrentNode() == null )
        {
            return null;
        }
        // handle the result node and its previous
        final DomNode prevNode = searchPrevious( currentNode );
        if( prevNode != null ) // otherwise old node position stays
        {
            currentNode = prevNode;
        }
        return prevNode;
    }

    @Override
    public DomNode nextNode()
    {
        if( getCurrentNode() == null )
        {
            return null;
        }
        // handle the result node and its next step
        final DomNode nextNode = searchNext( currentNode );
        if( nextNode != null ) // otherwise old node position stays
        {
            currentNode = nextNode;
        }
        return nextNode;
    }

    /**
     * Pre-order search for the next node that is accepted and shown, never leaving root's subtree.
     * It descends unless a node is rejected, childless or a collapsed entity reference; otherwise
     * it continues past that subtree. It starts from refNode's own filter value, so an invalid
     * current node is still descended into.
     */
    @Override
    protected DomNode searchNext( final DomNode refNode )
    {
        DomNode node = refNode;

        // first determine the type of node
        short filterValue = getFilterValue( node ); // filtervalue

        do
        {
            if( ( filterValue == NodeFilter.FILTER_REJECT ) || ( node.getFirstChild() == null )
                || hasCollapsedEntityReferences( node ) )
            {
                // Once root cannot be descended into, the whole subtree is done.
                if( node.equals( root ) ) // no possible further steps
                { // reached the root of the subtree to be traversed
                    return null;
                }
                // The children of this node are not to be considered: take the
                // next sibling, or go higher in the hierarchy if there are no
                // siblings found
                node = getNextNodeUpwards( node );

                if( node == null ) // no node found
                {
                    return null;
                }
            } else
            { // the node is accepted or skipped: continue with its first child
                node = node.getFirstChild();
            }
            // The loop ends only on an accepted, shown node. Skipped and not-shown nodes are
            // passed over, but their children are still visited.
            filterValue = getFilterValue( node );

        } while( ( filterValue != NodeFilter.FILTER_ACCEPT ) || !isShown( node ) );

        return node;
    }

    /**
     * Without a filter every node counts as accepted, so only whatToShow decides.
     */
    private short getFilterValue( final DomNode node )
    { return getFilter() != null ? getFilter().acceptNode( node ) : NodeFilter.FILTER_ACCEPT; }
}
