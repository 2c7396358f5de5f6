/*
 * Collects the elements whose href resolves to a target equal to a given node. This test replaces
 * the inherited one entirely, so neither the key and value filter nor the simple-or-extended check
 * applies, and any element with an href is a candidate.
 */
package com.minetra.dom.xlink;

import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

import org.w3c.dom.Node;

/**
 * A class for retrieving the elements linking to a given node in a DOM tree.
 * @minetra.intro The <b>XLinkingToFinder</b> class is an example of a DOM Traverser.
 * It retrieves all elements whose href resolves to the given node.
 * @minetra.threading This class is not thread-safe.
 */
public class XLinkingToFinder extends XLinkElementFinder {

    /**
     * The node to which matching elements have to connect.
     */
    private final Node linkedNode;

    /**
     * Creates a finder that matches all elements with an XLink that
     * refers to the given node.
     */
    public XLinkingToFinder(Node linkedNode) {
        this.linkedNode = linkedNode;
    }

    @Override
    public boolean test(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            DomElement element = (DomElement) node;
            if (element.hasHRef()) {
                // Targets are checked in order, and the scan stops at the first equal one. Null
                // targets are skipped, and a link that cannot be resolved yields no targets.
                for (IterableIterator<? extends MinetraLocationIf> iter = resolveLinkedResources(element); iter.hasNext();) {
                    MinetraLocationIf resource = iter.next();
                    if (resource != null && resource.equals(linkedNode)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void process(Node node) {
        addElement((DomElement) node);
    }

}
