/*
 * Selects the nodes above the context node whose type equals the test mType, root-first, and a
 * text test also takes CDATA sections. getFirst walks oneUp from the start node, prepends each
 * match and opens the iterator that getNext reads from, so getNext needs getFirst first. getSize
 * repeats the walk with the same rules to count matches, and caches the result in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class AncestorTypeAxis
    extends TypeAxis
{
    private transient Vector<DomLocation> ancestors;
    private transient Iterator<DomLocation> ancestorsIterator;

    public AncestorTypeAxis(short type)
    {
        super(type);
    }

    public DomLocation getMin()
    {
        return getFirst();
    }

    public DomLocation getFirst()
    {
        ancestors = new Vector<DomLocation>();
        DomLocation cNode = null;
        // A 301 or 302 context hands over its container node, which is then tested itself; any
        // other context starts at its parent, so the context itself is excluded.
        if(contextNode.getNodeType() == 301){
            cNode = contextNode.getContNode();
        }
        else if(contextNode.getNodeType() == 302){
            cNode = contextNode.getStart().getContNode();
        }
        else{
            cNode = contextNode.oneUp(absoluteRoot);
        }
        while(cNode != null){
            short cType = cNode.getNodeType();
            // a text test also matches CDATA sections
            if(mType == Node.TEXT_NODE){
                if(cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE)
                {
                    ancestors.insertElementAt(cNode, 0);
                }
            }
            else if(cType == mType){
                // Prepending reverses the walk: a match at the parent and one at the root give
                // [root, parent].
                ancestors.insertElementAt(cNode, 0);
            }
            cNode = cNode.oneUp(absoluteRoot);
        }
        currentIndex = 0;
        ancestorsIterator = ancestors.iterator();
        currentNode = null;
        if(ancestorsIterator.hasNext()){
            currentNode = ancestorsIterator.next();
        }
        if(currentNode != null){
            // currentIndex runs down from the match count as getNext steps, and stays 0 when
            // nothing matched.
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
        if(size != -1){
            return size;
        }
        size = 0;
        DomLocation cNode = null;
        if(contextNode.getNodeType() == 301){
            cNode = contextNode.getContNode();
        }
        else if(contextNode.getNodeType() == 302){
            cNode = contextNode.getStart().getContNode();
        }
        else{
            cNode = contextNode.oneUp(absoluteRoot);
        }
        while(cNode != null){
            short cType = cNode.getNodeType();
            // This is the same test as in getFirst, so the count equals the number of nodes that
            // getFirst collects.
            if(mType == Node.TEXT_NODE){
                if(cType == Node.TEXT_NODE
                        || cType == Node.CDATA_SECTION_NODE){
                    size++;
                }
            }
            else if(cType == mType){
                size++;
            }
            cNode = cNode.oneUp(absoluteRoot);
        }
        return size;
    }

    public NodeSet copy()
    {
        // The copy keeps only the type test.
        return new AncestorTypeAxis(mType);
    }
}
