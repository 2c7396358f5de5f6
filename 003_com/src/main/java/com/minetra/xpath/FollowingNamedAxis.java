package com.minetra.xpath;

import com.minetra.dom.DomNodeLocation;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Selects the elements named expandedName, by local name and namespace, on the chain above the
 * context node up to rootNode.
 */
public class FollowingNamedAxis extends NamedNodeTest {

    private transient Vector<DomNodeLocation> matches;
    private transient Iterator<DomNodeLocation> matchIterator;

    public FollowingNamedAxis(QName2 name) {
        super(name);
    }

    @Override
    public DomNodeLocation firstNode() {
        return restart();
    }

    @Override
    public DomNodeLocation restart() {

        matches = new Vector<DomNodeLocation>();
        DomNodeLocation cNode;
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getOwner();
        } else if (contextNode.getNodeType() == 302) {
            cNode = contextNode.getContainer().getOwner();
        } else {
            cNode = contextNode.getParentWithin(rootNode);
        }
        // cNode is null when the context node has no parent within rootNode, and no matches are
        // collected.
        if (cNode != null) {
            resolveCodes(cNode.getNamePool());
        }
        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                if (((DomElement) cNode).getLocalNameCode() == localNameCode && ((DomElement) cNode).getNamespaceCode() == uriCode) {
                    // Inserting at the front turns the upward walk into document order, outermost
                    // element first.
                    matches.insertElementAt(cNode, 0);
                }
            }
            DomNodeLocation oldNode = cNode;
            cNode = cNode.getParentWithin(rootNode);
            // the name codes must be resolved again when moving into another container
            if (cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                resolveCodes(cNode.getNamePool());
            }
        }
        index = 0;
        matchIterator = matches.iterator();
        if (matchIterator.hasNext()) {
            currentNode = matchIterator.next();
        }

        if (currentNode != null) {
            // index starts at the number of matches and nextNode counts it down, e.g. 3 matches
            // give 3, 2, 1.
            index = matches.size();
        }
        return currentNode;
    }

    @Override
    public DomNodeLocation nextNode() {
        if (matchIterator.hasNext()) {
            currentNode = matchIterator.next();
            --index;
        } else {
            currentNode = null;
        }

        return currentNode;
    }

    @Override
    public int getSize() {
        int npfCode;
        int nnsCode;

        if (size != -1) {
            return size;
        }
        size = 0;

        npfCode = 0;
        nnsCode = 0;
        DomNodeLocation cNode = null;
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getOwner();
        } else if (contextNode.getNodeType() == 302) {
            cNode = contextNode.getContainer().getOwner();
        } else {
            cNode = contextNode.getParentWithin(rootNode);
        }
        if (cNode != null) {
            // getSize resolves its own codes and repeats restart's walk and refresh rule, so the
            // count matches without running restart.
            npfCode = cNode.getNamePool().get(expandedName.getLocalPart());
            nnsCode = cNode.getNamePool().get(expandedName.getNamespaceUri());
        }
        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                if (((DomElement) cNode).getLocalNameCode() == npfCode && ((DomElement) cNode).getNamespaceCode() == nnsCode) {
                    ++size;
                }
            }
            DomNodeLocation oldNode = cNode;
            cNode = cNode.getParentWithin(rootNode);
            if (cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                npfCode = cNode.getNamePool().get(expandedName.getLocalPart());
                nnsCode = cNode.getNamePool().get(expandedName.getNamespaceUri());
            }
        }
        return size;
    }

    @Override
    public NodeSet copy() {
        return new FollowingNamedAxis(expandedName);
    }

}
