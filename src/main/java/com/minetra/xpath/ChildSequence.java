/*
 * Resolves a child sequence: a list of 1-based positions that, starting at absoluteRoot, selects
 * at each step the nth element child of the node reached so far. go returns a single-node set for
 * the final node, or an empty set when some position exceeds the element children.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

public class ChildSequence extends XPathEvaluator {
    private SListIterator intListIterator;

    public ChildSequence(SList intList) {
        intListIterator = intList.begin();
    }

    private static Node getChildElementByIndex(Node parent, int index) {
        Node pointer = parent.getFirstChild();
        // Only element nodes advance i, so with children text, a, text, b an index of 2 stops at
        // b; if the index is never reached the loop runs off the end and null is returned.
        for (int i = 0; pointer != null;) {
            if (pointer.getNodeType() == Node.ELEMENT_NODE) {
                if (++i == index)
                    break;
            }
            pointer = pointer.getNextSibling();
        }
        return pointer;
    }

    public static DomLocation resolveChildSequence(Node root, SListIterator sequenceIterator) {
        Node currentNode = root;
        // The iterator is built once in the constructor, so it is rewound before each resolution.
        sequenceIterator.reset();
        while (currentNode != null && sequenceIterator.hasMoreElements())
            currentNode = getChildElementByIndex(currentNode, ((Integer)sequenceIterator.nextElement()).intValue());
        return (DomLocation)currentNode;
    }

    public XPathResult go() {
        DomLocation result = resolveChildSequence((Node)absoluteRoot, intListIterator);
        if (result != null)
            return new XPathNodeSetResult(new SingleNodeSet(result));
        else
            return new XPathNodeSetResult(new EmptyNodeSet());
    }
}
