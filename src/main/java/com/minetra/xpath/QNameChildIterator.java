/*
 * Returns, in document order, the element siblings before the context node that pass the
 * qualified-name test given to the constructor. Matching compares only each element's namespace
 * code against a code from the name base. restart calls resolveCodes with the context's name base
 * before comparing against uriCode, then scans from the parent's first child. nextNode continues
 * along getNextSibling, and both stop at the context node. getSize looks up its own code, counts
 * backwards from the context and caches the result.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * Produces the preceding-sibling:: axis where the node test has the form prefix:localpart
 */
public class QNameChildIterator extends NamedNodeTest {


    public QNameChildIterator(QName2 expandedName) {
        super(expandedName);
    }

    /** {@inheritDoc} */
    @Override
    public DomLocation firstNode() {
        return restart();
    }
    /** {@inheritDoc} */
    @Override
    public DomLocation restart() {
        // Called before the early exits, so it runs on every restart, even one whose result is
        // empty.
        resolveCodes(contextNode.getNameBase());
        index = 0;
        // Attributes, namespace nodes and types 301 and 302 have no siblings on this axis, so the
        // result is empty.
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE ||
            contextNode.getNodeType() == 301 ||
            contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE ||
            contextNode.getNodeType() == 302) {
            currentNode = null;
            return currentNode;
        }

        if (contextNode.equals(rootNode)) {
            currentNode = null;
            return currentNode;
        }

        DomElement node;

        currentNode = (DomLocation)contextNode.oneUp(rootNode).getFirstChild();

        while (!contextNode.equals(currentNode)) {
            // The type check guards the cast to DomElement.
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                node = (DomElement) currentNode;
                if (node.getNameBaseNamespaceURICode() == uriCode) {
                    // index starts at the total count and drops by one per later match, ending at
                    // 1 for the sibling nearest the context.
                    index = getSize();
                    return currentNode;
                }
            }
            currentNode = (DomLocation)currentNode.getNextSibling();
        }

        currentNode = null;
        return currentNode;
    }

    /** {@inheritDoc} */
    @Override
    public DomLocation nextNode() {
        // Call only after a non-null result, since currentNode is dereferenced here.
        currentNode = (DomLocation)currentNode.getNextSibling();
        while (!contextNode.equals(currentNode)) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                DomElement node = (DomElement) currentNode;
                if (node.getNameBaseNamespaceURICode() == uriCode) {
                    index--;
                    return currentNode;
                }
            }
            currentNode = (DomLocation)currentNode.getNextSibling();
        }
        currentNode = null;
        return currentNode;
    }

    /** {@inheritDoc} */
    @Override
    public int getSize() {
        if (size != -1) {
            return size;
        }
        size = 0;

        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE ||
            contextNode.getNodeType() == 301 ||
            contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE ||
            contextNode.getNodeType() == 302) {
            return size;
        }

        if (contextNode.equals(rootNode)) {
            return size;
        }
        // The code is looked up from the name base and expandedName rather than read from uriCode,
        // so the count does not depend on restart having run.
        int code = contextNode.getNameBase().get(expandedName.getNamespaceUri());
        DomLocation node = (DomLocation)contextNode.getPreviousSibling();
        while (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE && ((DomElement) node).getNameBaseNamespaceURICode() == code) {
                size++;
            }
            node = (DomLocation)node.getPreviousSibling();
        }

        return size;
    }

    /** {@inheritDoc} */
    @Override
    public NodeSet copy() {
        // Keeps the qualified name; nothing else from this instance passes to the copy.
        return new QNameChildIterator(expandedName);
    }

}
