/*
 * Collects the elements whose name codes match expandedName along the chain of nodes reached by
 * repeated oneUp calls from the context, ending when oneUp returns null. restart builds the whole
 * list eagerly into matches, outermost match first, and serves it through matchIterator; nextNode
 * only advances that iterator. Name codes come from a node's name base and are resolved again
 * whenever the walk leaves a child that does not lock with its parent. getSize repeats the walk
 * with local codes and leaves localNameCode and uriCode untouched.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class FollowingNamedAxis extends NamedNodeTest {

    /**
     * Matches from the last restart, outermost first; rebuilt on every restart.
     */
    private transient Vector<DomLocation> matches;
    private transient Iterator<DomLocation> matchIterator;

    public FollowingNamedAxis(QName2 name) {
        super(name);
    }

    @Override
    public DomLocation firstNode() {
        return restart();
    }

    @Override
    public DomLocation restart() {

        matches = new Vector<DomLocation>();
        DomLocation cNode;
        // A type 301 context starts at its getContNode, which is itself tested, and type 302 uses
        // getStart().getContNode(). Any other context starts one step up, so that context node is
        // never included.
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getContNode();
        } else if (contextNode.getNodeType() == 302) {
            cNode = contextNode.getStart().getContNode();
        } else {
            cNode = contextNode.oneUp(rootNode);
        }
        if (cNode != null) {
            resolveCodes(cNode.getNameBase());
        }
        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                if (((DomElement) cNode).getNameBasePostfixCode() == localNameCode && ((DomElement) cNode).getNameBaseNamespaceURICode() == uriCode) {
                    // Inserting at the front reverses the upward walk; a walk meeting c, then b,
                    // then a yields the order a, b, c.
                    matches.insertElementAt(cNode, 0);
                }
            }
            DomLocation oldNode = cNode;
            cNode = cNode.oneUp(rootNode);
            // the name codes must be resolved again when moving into another container
            if (cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                resolveCodes(cNode.getNameBase());
            }
        }
        index = 0;
        matchIterator = matches.iterator();
        if (matchIterator.hasNext()) {
            currentNode = matchIterator.next();
        } else {
            currentNode = null;
        }

        if (currentNode != null) {
            // index starts at the match count and drops by one on each nextNode, so three matches
            // are numbered 3, 2, 1.
            index = matches.size();
        }
        return currentNode;
    }

    @Override
    public DomLocation nextNode() {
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
        DomLocation cNode = null;
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getContNode();
        } else if (contextNode.getNodeType() == 302) {
            cNode = contextNode.getStart().getContNode();
        } else {
            cNode = contextNode.oneUp(rootNode);
        }
        if (cNode != null) {
            // Local codes are taken from the start node's name base and refreshed at the same
            // container changes as in restart.
            npfCode = cNode.getNameBase().get(expandedName.getLocalPart());
            nnsCode = cNode.getNameBase().get(expandedName.getNamespaceUri());
        }
        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                if (((DomElement) cNode).getNameBasePostfixCode() == npfCode && ((DomElement) cNode).getNameBaseNamespaceURICode() == nnsCode) {
                    ++size;
                }
            }
            DomLocation oldNode = cNode;
            cNode = cNode.oneUp(rootNode);
            if (cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                npfCode = cNode.getNameBase().get(expandedName.getLocalPart());
                nnsCode = cNode.getNameBase().get(expandedName.getNamespaceUri());
            }
        }
        return size;
    }

    @Override
    public NodeSet copy() {
        // Only the expanded name is carried over; matches and codes are rebuilt after setContext.
        return new FollowingNamedAxis(expandedName);
    }

}
