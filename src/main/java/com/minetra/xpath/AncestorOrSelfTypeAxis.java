/*
 * Selects the nodes on the path from the context node up to the root whose node type equals the
 * type test mType, and returns them root-first. Two type codes are handled on their own: a test
 * for 302 never matches, and a test for 301 yields at most one node, taken from the context rather
 * than from a walk. A text test also accepts CDATA sections. getFirst fills the list and iterator
 * that getNext consumes, and getSize mirrors the same branches to count, caching the result in
 * size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class AncestorOrSelfTypeAxis
    extends TypeAxis
{
    private transient Vector<DomLocation> ancestors;
    private transient Iterator<DomLocation> ancestorsIterator;

    public AncestorOrSelfTypeAxis(short type)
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
        // A test for type 302 leaves the list empty, so getFirst returns null and getSize returns
        // 0.
        if(mType != 302){
            if(mType == 301){
                if(contextNode.getNodeType() == 301){
                    // For a 301 test, only a 301 context itself or the start location of a 302
                    // context can match; other contexts give an empty result, and no upward walk
                    // happens.
                    ancestors.add(contextNode);
                }
                else if(contextNode.getNodeType() == 302){
                    ancestors.add(contextNode.getStart());
                }
            }
            else{
                // For all other tests, a 301 or 302 context is replaced by its container node
                // before the walk up.
                if(contextNode.getNodeType() == 301){
                    cNode = contextNode.getContNode();
                }
                else if(contextNode.getNodeType() == 302){
                    cNode = contextNode.getStart().getContNode();
                }
                else{
                    cNode = contextNode;
                }
                while(cNode != null){
                    short cType = cNode.getNodeType();
                    // a text test also matches CDATA sections
                    if(mType == Node.TEXT_NODE){
                        if(cType == Node.TEXT_NODE
                                || cType == Node.CDATA_SECTION_NODE)
                        {
                            ancestors.insertElementAt(cNode, 0);
                        }
                    }
                    else if(cType == mType){
                        // Matches are prepended so the root-most one comes first.
                        ancestors.insertElementAt(cNode, 0);
                    }
                    cNode = cNode.oneUp(absoluteRoot);
                }
            }
        }
        // currentIndex starts at the number of matches and drops by one with each getNext; it is 0
        // when nothing matched.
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
        if(size != -1){
            return size;
        }
        size = 0;
        DomLocation cNode = null;

        if(mType != 302){
            if(mType == 301){
                // Counts 1 in exactly the cases where getFirst adds a node for a 301 test, which
                // keeps size in step with the iteration.
                if(contextNode.getNodeType() == 301){
                    size = 1;
                }
                else if(contextNode.getNodeType() == 302){
                    size = 1;
                }
            }
            else{
                if(contextNode.getNodeType() == 301){
                    cNode = contextNode.getContNode();
                }
                else if(contextNode.getNodeType() == 302){
                    cNode = contextNode.getStart().getContNode();
                }
                else{
                    cNode = contextNode;
                }
                while(cNode != null){
                    short cType = cNode.getNodeType();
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
            }
        }
        return size;
    }


    public NodeSet copy()
    {
        // The copy keeps only the type test.
        return new AncestorOrSelfTypeAxis(mType);
    }
}
