/*
 * Collects the element nodes on the path from the context node up to the root whose namespace code
 * matches the one the axis name resolves to, and hands them out root-first. getFirst walks the
 * chain with oneUp, fills the ancestors vector and opens the iterator that getNext advances, so
 * getNext needs a prior getFirst. getSize repeats the walk only to count, and caches the result in
 * size. When the walk leaves a library child that does not lock with its parent, the namespace
 * code is looked up again in the next node's name base.
 */
package com.minetra.xpath;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class AncestorOrSelfNameSpaceAxis
    extends NameAxis
{
    /**
     * Matches from the last getFirst call, in root-first order; rebuilt on each getFirst call.
     */
    private transient Vector<DomLocation> ancestors;
    private transient Iterator<DomLocation> ancestorsIterator;

    public AncestorOrSelfNameSpaceAxis(QName name)
    {
        super(name);
    }

    public DomLocation getMin()
    {
        return getFirst();
    }
 
    public DomLocation getFirst()
    {
        ancestors = new Vector<DomLocation>();
        DomLocation cNode = null;
        // Context nodes of type 301 and 302 are not walked themselves: the walk starts from their
        // container node, which for 302 is reached through its start location.
        if(contextNode.getNodeType() == 301){
            cNode = contextNode.getContNode();
        }
        else if(contextNode.getNodeType() == 302){
            cNode = contextNode.getStart().getContNode();
        }
        else{
            cNode = contextNode;
        }
        if(cNode != null){
            // Resolves the name's namespace into nameBaseNamespaceURICode using the starting
            // node's name base, before any comparison is made.
            setCodes(cNode.getNameBase());
        }
        while(cNode != null){
            if(cNode.getNodeType() == Node.ELEMENT_NODE
                    && ((DomElement)cNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode)
            {
                // Inserting at index 0 reverses the upward walk, so the root-most match comes
                // first; walking c, b, a gives [a, b, c].
                ancestors.insertElementAt(cNode, 0);
            }
            DomLocation oldNode = cNode;
            cNode = cNode.oneUp(absoluteRoot);
            // a library child that does not lock with its parent has its own name base
            if(cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()){
                setCodes(cNode.getNameBase());
            }
        }
        // currentIndex starts at the match count and getNext lowers it by one per step, so 3
        // matches read 3, 2, 1 from root to context; with no match it stays 0 and null is
        // returned.
        currentIndex = 0;
        ancestorsIterator = ancestors.iterator();
        currentNode = null;
        if(ancestorsIterator.hasNext()){
            currentNode = ancestorsIterator.next();
        }
        if(currentNode != null){
            currentIndex = ancestors.size();
        }
        return currentNode;
    }

    public DomLocation getNext()
    {
        if(ancestorsIterator.hasNext())
        {
            currentNode = ancestorsIterator.next();
            currentIndex--;
            return currentNode;
        }
        else
        {
            currentNode = null;
            return currentNode;
        }
    }

    public int getSize()
    {
        // A size of -1 marks the count as not yet computed; any other value is returned without
        // walking.
        if(size != -1){
            return size;
        }
        size = 0;
        int nnsCode = 0;
        DomLocation cNode = null;
        if(contextNode.getNodeType() == 301){
            cNode = contextNode.getContNode();
        }
        else if(contextNode.getNodeType() == 302){
            cNode = contextNode.getStart().getContNode();
        }
        else{
            cNode = contextNode;
        }
        if(cNode != null){
            // Looks up the namespace code into a local instead of calling setCodes, so counting
            // leaves the codes that getFirst set unchanged.
            nnsCode = cNode.getNameBase().get(name.getNamespaceUri());
        }
        while(cNode != null){
            if(cNode.getNodeType() == Node.ELEMENT_NODE
                    && ((DomElement)cNode).getNameBaseNamespaceURICode() == nnsCode)
            {
                size++;
            }
            DomLocation oldNode = cNode;
            cNode = cNode.oneUp(absoluteRoot);
            if(cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()){
                nnsCode = cNode.getNameBase().get(name.getNamespaceUri());
            }
        }
        return size;
    }


    public NodeSet copy()
    {
        // The copy carries over only the name.
        return new AncestorOrSelfNameSpaceAxis(name);
    }
}
