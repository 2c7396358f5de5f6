/*
 * Collects the elements with a given expanded name on the chain from the context node up through
 * oneUp to the root, and serves them topmost first. restart does the whole walk at once and
 * buffers the matches in a Vector. nextNode only steps its iterator, so restart must run first.
 * getSize repeats the same walk but only counts matches. Names are matched by integer codes from
 * name bases, resolved at the starting node and again whenever the walk leaves a
 * MinetraLibraryChildIf whose locksWithParent() is false.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Elements with a given expanded name found walking up from the context node, returned in document order.
 */
public class NamedNodeAxis extends NamedNodeTest {

    /**
     * Matches of the last restart, topmost node first.
     */
    private transient Vector<DomLocation> matches;
    private transient Iterator<DomLocation> matchIterator;

    public NamedNodeAxis(QName2 anExpandedName) {
        super(anExpandedName);
    }

    @Override
    public DomLocation firstNode() {
        return restart();
    }

    @Override
    public DomLocation restart() {
        matches = new Vector<>();

        DomLocation cNode;

        // A type 301 context starts from its getStart() and a type 302 context from the container
        // node of its start; any other location starts from itself, so the context node is itself
        // tested.
        if (contextNode.getNodeType() == 301)
            cNode = contextNode.getStart();
        else if (contextNode.getNodeType() == 302)
            cNode = contextNode.getStart().getContNode();
        else
            cNode = contextNode;

        if (cNode != null) {
            resolveCodes(cNode.getNameBase());
        }

        while (cNode != null) {

            // inspect current node
            if (cNode.getNodeType() == Node.ELEMENT_NODE && ((DomElement) cNode).getNameBasePostfixCode() == localNameCode && ((DomElement) cNode).getNameBaseNamespaceURICode() == uriCode) {

                // Inserting at the front reverses the upward walk: with context c under b under a,
                // all matching, the visit order c, b, a becomes a, b, c.
                matches.insertElementAt(cNode, 0);
            }

            // get next node
            DomLocation oldNode = cNode;
            // rootNode is passed as the limit to oneUp, and the walk ends when it returns null.
            cNode = cNode.oneUp(rootNode);

            // manage name tables
            if (cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                resolveCodes(cNode.getNameBase());
            }
        }

        // index starts at the match count and nextNode lowers it by one per node, so three matches
        // give index 3, 2 and 1 in turn, and no match leaves it at 0.
        index = 0;
        matchIterator = matches.iterator();
        if (matchIterator.hasNext())
            currentNode = matchIterator.next();
        else
            currentNode = null;
        if (currentNode != null)
            index = matches.size();
        return currentNode;
    }

    @Override
    public DomLocation nextNode() {
        if (matchIterator.hasNext()) {
            currentNode = matchIterator.next();
            index--;
            return currentNode;
        }
        currentNode = null;
        return currentNode;
    }

    @Override
    public int getSize() {
        if (size != -1)
            return size;

        size = 0;

        DomLocation cNode;
        // The codes are local here, so getSize leaves the codes used by restart unchanged.
        int npfCode = 0;
        int nnsCode = 0;

        if (contextNode.getNodeType() == 301)
            cNode = contextNode.getStart();
        else if (contextNode.getNodeType() == 302)
            cNode = contextNode.getStart().getContNode();
        else
            cNode = contextNode;

        if (cNode != null) {
            npfCode = cNode.getNameBase().get(expandedName.getLocalPart());
            nnsCode = cNode.getNameBase().get(expandedName.getNamespaceUri());
        }

        while (cNode != null) {

            // inspect current node
            if (cNode.getNodeType() == Node.ELEMENT_NODE && ((DomElement) cNode).getNameBasePostfixCode() == npfCode && ((DomElement) cNode).getNameBaseNamespaceURICode() == nnsCode) {

                size++;
            }

            // get next node
            DomLocation oldNode = cNode;
            cNode = cNode.oneUp(rootNode);

            // manage name tables
            if (cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                // Same re-resolution as in restart: after leaving a node that does not lock with
                // its parent, codes come from the parent's name base.
                npfCode = cNode.getNameBase().get(expandedName.getLocalPart());
                nnsCode = cNode.getNameBase().get(expandedName.getNamespaceUri());
            }
        }

        return size;
    }

    @Override
    public NodeSet copy() {
        // The copy carries only the expanded name and starts with no buffered matches.
        return new NamedNodeAxis(expandedName);
    }

}
