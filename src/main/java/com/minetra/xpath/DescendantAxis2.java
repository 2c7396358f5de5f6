/*
 * Enumerates, with no node test, every node that lies in document order between the first child of
 * each entry on the start node's oneUp chain and the next entry of that chain. restart maps the
 * context node to a start node, builds the chain outermost first and returns the first such node.
 * nextNode continues with nextInDocumentOrder and moves down to the next chain entry each time it
 * reaches endNode. getSize runs the same walk once to count the nodes and caches the count, and
 * index counts down from that count as nodes are returned.
 */
package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class DescendantAxis2 extends NodeSet {
    /**
     * Holds the start node and the nodes oneUp returns from it, outermost first. restart rebuilds
     * it and hands it on through ancestorIterator; being transient, Java serialization leaves it
     * out.
     */
    private transient Vector<DomLocation> ancestorStack;
    private transient Iterator<DomLocation> ancestorIterator;
    /**
     * Chain entry that closes the current stretch of the walk. It is never returned itself; on
     * reaching it the walk moves into its first child.
     */
    private transient DomLocation endNode;

    public DescendantAxis2() {
    }

    @Override
    public DomLocation firstNode() {
        return this.restart();
    }

    @Override
    public DomLocation restart() {
        // A root context has nothing before it to walk, so the set is empty.
        if (this.contextNode.equals(this.rootNode)) {
            this.currentNode = null;
            return this.currentNode;
        } else {
            // Nodes outside the regular child tree start from the node that holds them.
            DomLocation sentinel;
            if (this.contextNode.getNodeType() == 301) {
                sentinel = this.contextNode.getContNode();
            } else if (this.contextNode.getNodeType() == 302) {
                sentinel = this.contextNode.getStart().getContNode();
            } else if (this.contextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
                sentinel = ((DomAttr)this.contextNode).getOwnerElement();
            } else if (this.contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
                sentinel = (DomLocation)this.contextNode.getParentNode();
            } else {
                sentinel = this.contextNode;
            }

            // A start node equal to the root gives an empty set before any chain is built.
            if (sentinel.equals(this.rootNode)) {
                this.currentNode = null;
                return this.currentNode;
            } else {
                this.currentNode = sentinel;

                for(this.ancestorStack = new Vector<>(); this.currentNode != null; this.currentNode = this.currentNode.oneUp(this.rootNode)) {
                    this.ancestorStack.insertElementAt(this.currentNode, 0);
                }

                // index stays 0 when no node is found; otherwise it is set to getSize() below.
                this.index = 0;
                this.ancestorIterator = this.ancestorStack.iterator();
                if (this.ancestorIterator.hasNext()) {
                    this.currentNode = this.ancestorIterator.next();
                }

                // For each further entry, take the first child of the previous entry; if that
                // child is the entry itself, nothing precedes it at this level and the loop steps
                // down. Example: chain [P, B, C], P has children A then B, A has child A1, B has
                // children X then C; P's first child A is not B, so A is returned.
                for(; this.ancestorIterator.hasNext(); this.currentNode = this.endNode) {
                    this.endNode = this.ancestorIterator.next();
                    this.currentNode = (DomLocation)this.currentNode.getFirstChild();
                    if (!(this.endNode.equals(this.currentNode))) {
                        // In the example getSize gives 3 (A, A1, X), so index is 3 at A, 2 at A1
                        // and 1 at X.
                        this.index = this.getSize();
                        return this.currentNode;
                    }
                }

                this.currentNode = null;
                return this.currentNode;
            }
        }
    }

    @Override
    public DomLocation nextNode() {
        // Needs a prior restart that returned a node, since endNode and ancestorIterator come from
        // it. In the example, the step after A1 climbs to A and takes its next sibling B, which
        // equals endNode, so control drops to the else branch.
        this.currentNode = this.nextInDocumentOrder(this.currentNode);
        if (!(this.endNode.equals(this.currentNode))) {
            --this.index;
            return this.currentNode;
        } else {
            this.currentNode = this.endNode;

            // Same descent as in restart: B's first child X is not C, so X is returned; after X
            // the walk reaches C, the chain is used up and null ends the set.
            while(this.ancestorIterator.hasNext()) {
                this.endNode = this.ancestorIterator.next();
                this.currentNode = (DomLocation)this.currentNode.getFirstChild();
                if (!(this.endNode.equals(this.currentNode))) {
                    --this.index;
                    return this.currentNode;
                }
                this.currentNode = this.endNode;
            }

            this.currentNode = null;
            return this.currentNode;
        }
    }

    @Override
    public int getSize() {
        // A size of -1 means not yet counted; any other value is returned without walking.
        if (this.size != -1) {
            return this.size;
        } else if (this.contextNode.equals(this.rootNode)) {
            this.size = 0;
            return this.size;
        } else {
            this.size = 0;
            DomLocation start;
            if (this.contextNode.getNodeType() == 301) {
                start = this.contextNode.getContNode();
            } else if (this.contextNode.getNodeType() == 302) {
                start = this.contextNode.getStart().getContNode();
            } else if (this.contextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
                start = ((DomAttr)this.contextNode).getOwnerElement();
            } else if (this.contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
                start = (DomLocation)this.contextNode.getParentNode();
            } else {
                start = this.contextNode;
            }

            if (start.equals(this.rootNode)) {
                this.size = 0;
                return this.size;
            } else {
                DomLocation node = start;
                Vector<DomLocation> ancestors = new Vector<>();

                for(; node != null; node = node.oneUp(this.rootNode)) {
                    ancestors.insertElementAt(node, 0);
                }

                Iterator<DomLocation> ancestorIt = ancestors.iterator();
                if (ancestorIt.hasNext()) {
                    node = ancestorIt.next();
                }

                while(ancestorIt.hasNext()) {
                    DomLocation stopNode = ancestorIt.next();

                    // Counts every node from the first child up to, but not including, stopNode,
                    // the same nodes restart and nextNode return.
                    for(node = (DomLocation)node.getFirstChild(); !(stopNode.equals(node)); node = this.nextInDocumentOrder(node)) {
                        ++this.size;
                    }

                    node = stopNode;
                }

                return this.size;
            }
        }
    }

    // Next node in document order without leaving the subtree of the root node.
    private DomLocation nextInDocumentOrder(DomLocation node) {
        // A node with children goes on to its first child. Otherwise the loop climbs with oneUp
        // until a node has a next sibling and returns that sibling. It returns null once the climb
        // reaches rootNode, so the walk stays inside rootNode's subtree.
        if (node.hasChildNodes()) {
            return (DomLocation)node.getFirstChild();
        } else {
            while(!node.equals(this.rootNode)) {
                if (node.getNextSibling() != null) {
                    return (DomLocation)node.getNextSibling();
                }

                node = node.oneUp(this.rootNode);
            }

            return null;
        }
    }

    @Override
    public NodeSet copy() {
        // The copy carries no context, chain or cached size.
        return new DescendantAxis2();
    }
}
