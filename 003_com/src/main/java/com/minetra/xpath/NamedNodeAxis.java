package com.minetra.xpath;

import com.minetra.dom.DomNodeLocation;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;
import java.util.Vector;

/**
 * Elements with a given expanded name found walking up from the context node, returned in document order.
 */
public class NamedNodeAxis extends NamedNodeTest {

    private transient Vector<DomNodeLocation> matches;
    private transient Iterator<DomNodeLocation> matchIterator;

    public NamedNodeAxis(QName2 anExpandedName) {
        super(anExpandedName);
    }

    @Override
    public DomNodeLocation firstNode() {
        return restart();
    }

    /**
     * Walks from the context node up through its parents within rootNode. Each match is inserted
     * at the front, so the list ends in document order with the outermost match first.
     */
    @Override
    public DomNodeLocation restart() {
        matches = new Vector<>();

        DomNodeLocation cNode;

        // For type 301 the walk begins at its container, and for type 302 at the container of its
        // start point.
        if (contextNode.getNodeType() == 301)
            cNode = contextNode.getContainer();
        else if (contextNode.getNodeType() == 302)
            cNode = contextNode.startPointOf().getContainer();
        else
            cNode = contextNode;

        if (cNode != null) {
            // Name codes belong to a name table, so they must be resolved against the table of the
            // nodes being tested.
            resolveNameCodes(cNode.getNameTable());
        }

        while (cNode != null) {

            // inspect current node
            if (cNode.getNodeType() == 1 && ((DomElement) cNode).getLocalNameCode() == localNameCode && ((DomElement) cNode).getNamespaceCode() == namespaceCode) {

                matches.insertElementAt(cNode, 0);
            }

            // get next node
            DomNodeLocation oldNode = cNode;
            cNode = cNode.getParentWithin(rootNode);

            // manage name tables
            if (cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                resolveNameCodes(cNode.getNameTable());
            }
        }

        index = 0;
        matchIterator = matches.iterator();
        if (matchIterator.hasNext())
            currentNode = matchIterator.next();
        // index starts at the match count and drops by one with each nextNode.
        if (currentNode != null)
            index = matches.size();
        return currentNode;
    }

    @Override
    public DomNodeLocation nextNode() {
        // Needs a prior restart, since matchIterator is created there.
        if (matchIterator.hasNext()) {
            currentNode = matchIterator.next();
            index--;
            return currentNode;
        }
        currentNode = null;
        return currentNode;
    }

    /**
     * Repeats the walk of restart but only counts. Local codes keep the codes used for iteration
     * unchanged.
     */
    @Override
    public int getSize() {
        if (size != -1)
            return size;

        size = 0;

        DomNodeLocation cNode;
        int npfCode = 0;
        int nnsCode = 0;

        if (contextNode.getNodeType() == 301)
            cNode = contextNode.getContainer();
        else if (contextNode.getNodeType() == 302)
            cNode = contextNode.startPointOf().getContainer();
        else
            cNode = contextNode;

        if (cNode != null) {
            npfCode = cNode.getNameTable().get(expandedName.getLocalPart());
            nnsCode = cNode.getNameTable().get(expandedName.getNamespaceUri());
        }

        while (cNode != null) {

            // inspect current node
            if (cNode.getNodeType() == 1 && ((DomElement) cNode).getLocalNameCode() == npfCode && ((DomElement) cNode).getNamespaceCode() == nnsCode) {

                size++;
            }

            // get next node
            DomNodeLocation oldNode = cNode;
            cNode = cNode.getParentWithin(rootNode);

            // manage name tables
            if (cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                npfCode = cNode.getNameTable().get(expandedName.getLocalPart());
                nnsCode = cNode.getNameTable().get(expandedName.getNamespaceUri());
            }
        }

        return size;
    }

    @Override
    public NodeSet copy() {
        return new NamedNodeAxis(expandedName);
    }

}
