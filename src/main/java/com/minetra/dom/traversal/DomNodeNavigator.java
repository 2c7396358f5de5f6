package com.minetra.dom.traversal;

import com.minetra.dom.DomNode;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Shared document-order navigation for iterators and tree walkers, bounded by root. whatToShow
 * selects node types, nodeFilter refines the choice, and collapsed entity references hide their
 * children.
 */
public abstract class DomNodeNavigator
{

    private long whatToShow;
    private NodeFilter nodeFilter;
    private boolean expandEntityReferences;

    protected DomNode root;

    public DomNodeNavigator(
        final DomNode root,
        final long whatToShow,
        final NodeFilter nodeFilter,
        final boolean expandEntityReferences )
    {
        this.root = root;
        this.whatToShow = whatToShow;
        this.expandEntityReferences = expandEntityReferences;
        this.nodeFilter = nodeFilter;
    }

    public int getWhatToShow()
    { return ( int ) whatToShow; }

    public NodeFilter getFilter()
    { return nodeFilter; }

    public boolean getExpandEntityReferences()
    { return expandEntityReferences; }

    public DomNode getRoot()
    { return root; }

    /**
     * Returns the node following refNode's subtree: its next sibling, else the nearest ancestor's
     * next sibling. It never climbs past root and returns null there.
     */
    protected DomNode getNextNodeUpwards( final DomNode refNode )
    {
        // node and entityref.firstchild() must have been processed before
        // process sibling or parent

        // first check the sibling
        if( refNode.getNextSibling() != null )
        {
            return refNode.getNextSibling();
        }
        // no sibling: process parent first, so start looking for the parent's
        // sibling
        DomNode parent = refNode;
        while( ( parent = parent.getOwnerNode() ) != null )
        {
            if( parent.equals( root ) ) // reaching the root: end of search reached
            {
                return null;
            }

            // parent != root, so see if the parent node has a nextsibling
            if( parent.getNextSibling() != null )
            {
                return parent.getNextSibling();
            }
            // parent node has no sibling, so keep on going up and search for it
        }

        // parent was null: end of search reached
        return null;
    }

    /**
     * Pre-order successor of node within root, or null at the end.
     */
    protected DomNode getNextNode( final DomNode node )
    {
        // first check whether the children of the node may be visited
        if( ( node.getFirstChild() != null ) && !hideChildren( node ) )
        {
            return node.getFirstChild();
        }
        // the children are hidden: process the next node, which is either the next
        // sibling, or the parent or the parent's sibling and so on
        if( node.equals( root ) )
        {
            return null;
        }
        // no firstchild or entity found:
        return getNextNodeUpwards( node );
    }

    protected DomNode searchNext( final DomNode refNode )
    {
        DomNode node = refNode;
        while( ( node = getNextNode( node ) ) != null && !isValid( node ) )
        {}

        return node;
    }

    /**
     * Pre-order predecessor: the deepest last descendant of the previous sibling, descending only
     * where children are not hidden, else the parent. Returns null for root.
     */
    protected DomNode getPreviousNode( final DomNode node )
    {
        if( root.equals( node ) )
        { // end reached
            return null;
        }
        if( node.getPreviousSibling() != null )
        {
            DomNode siblingOfNode = node.getPreviousSibling();
            while( siblingOfNode.getLastChild() != null && !hideChildren( siblingOfNode ) )
            {
                siblingOfNode = siblingOfNode.getLastChild();
            }
            return siblingOfNode;
        }
        // no siblingnode: so the parent
        return node.getOwnerNode();

    }

    protected DomNode searchPrevious( final DomNode refNode )
    {
        DomNode node = refNode;
        while( ( node = getPreviousNode( node ) ) != null && !isValid( node ) )
        {}

        return node;
    }

    protected boolean isShown( final DomNode node )
    { return isShown( node, whatToShow ); }

    public static boolean isShown( final Node node, final long whatToShow )
    {
        // The SHOW_ constants in NodeFilter are powers of 2.
        // convert to the appropriate flag in bitvector whatToShow
        // Possible improvement is to change the nodetype according to this flag value;
        // Then you don't convert the nodetype in every method call
        final short scannerType = node.getNodeType();
        // Node types start at 1 and the SHOW_ flags are powers of two. ELEMENT_NODE 1 maps to 0x1
        // and TEXT_NODE 3 maps to 0x4.
        final long nodeTypeFlag = 1 << ( scannerType - 1 );
        return ( ( whatToShow & nodeTypeFlag ) != 0 );
    }

    protected boolean hasCollapsedEntityReferences( final DomNode node )
    { return ( node.getNodeType() == Node.ENTITY_REFERENCE_NODE ) && ( !getExpandEntityReferences() ); }

    protected boolean isFiltered( final DomNode node )
    {
        if( nodeFilter == null )
        {
            return false;
        }
        // acceptNode is called again on each of these checks, so a filter can see the same node
        // several times per step.
        final short filterValue = nodeFilter.acceptNode( node );
        // Both reject and skip make the node itself invalid; only hideChildren tells them apart.
        return ( filterValue == NodeFilter.FILTER_REJECT || filterValue == NodeFilter.FILTER_SKIP );
    }

    protected boolean isRejected( final DomNode node )
    {
        if( nodeFilter == null )
        {
            return false;
        }
        final short filtervalue = nodeFilter.acceptNode( node );
        return ( filtervalue == NodeFilter.FILTER_REJECT );
    }

    protected boolean isSkipped( final DomNode node )
    {
        if( nodeFilter == null )
        {
            return false;
        }
        final short filtervalue = nodeFilter.acceptNode( node );
        return ( filtervalue == NodeFilter.FILTER_SKIP );
    }

    protected boolean hideChildren( final DomNode node )
    { return ( isRejected( node ) || hasCollapsedEntityReferences( node ) ); }

    protected boolean isValid( final DomNode node )
    { return ( isShown( node ) && !isFiltered( node ) ); }

}
